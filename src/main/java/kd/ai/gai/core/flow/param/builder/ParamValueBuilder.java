/*
 * Lets callers fill in a value shaped by a ParamDefinition tree through nested lambdas, then turns
 * it into nested Maps and Lists. While values are being set, Builder keeps one current
 * BuildContext (a path plus the definition at that path) and checks each call against that
 * definition. Leaf values go into a flat map keyed by path, such as "user.tags[0]". The object and
 * array methods swap in a child context, run the consumer and then restore the old one;
 * ArrayItemsBuilder shares the Builder's context, flat map and per-path index counters. build()
 * walks the definition again and reads the flat map by path to assemble the result.
 */
package kd.ai.gai.core.flow.param.builder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.MessageParamDefinition;
import kd.ai.gai.core.flow.param.define.ObjectParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.bos.dataentity.resource.ResManager;

/**
 * 参数值扁平化构建器
 * <p>
 * 作用：让用户直接通过"参数定义"就能按层级嵌套地构造值，内部将其拍平成 Map<"分级key", 值>。
 * <p>
 * 支持链式调用，自动根据参数定义校验字段和类型。
 * <p>
 * 例如：
 * <pre>
 * {@code
 * Object value = ParamValueBuilder.forDefinition(definition)
 *     .setValue("name", "test")
 *     .array("skills", arr -> arr
 *         .item("java")
 *         .item("js")
 *     )
 *     .array("tags", arr -> arr
 *         .item("tag1")
 *         .item("tag2")
 *     )
 *     .build();
 * }
 * </pre>
 */
public class ParamValueBuilder {

    /**
     * 为指定的参数定义最外层，返回构造器。
     */
    public static Builder forDefinition(ParamDefinition definition) {
        // Starts at the root context with an empty path, so the root definition decides which
        // calls are valid first: field methods need an object root, and the no-argument array()
        // needs an array root.
        return new Builder(definition);
    }

    /**
     * 构建上下文，包含当前构建的路径和当前定义信息
     */
    private static class BuildContext {
        /**
         * Empty at the root. Fields append ".name" (no dot at the root) and array items append
         * "[i]", which gives keys like "skills[1]", or "[0].name" under a root array.
         */
        private final String path;
        private final ParamDefinition definition;

        private BuildContext(String path, ParamDefinition definition) {
            this.path = path;
            this.definition = definition;
        }

        static BuildContext root(ParamDefinition definition) {
            return new BuildContext("", definition);
        }

        BuildContext field(String fieldName, ParamDefinition fieldDef) {
            // Example: root field "user" gives "user"; inside it, field "name" gives "user.name".
            String newPath = this.path.isEmpty() ? fieldName : this.path + "." + fieldName;
            return new BuildContext(newPath, fieldDef);
        }

        BuildContext arrayItem(int index, ParamDefinition itemDef) {
            // Example: index 2 of "skills" gives "skills[2]"; index 2 of a root array gives "[2]".
            String newPath = this.path + "[" + index + "]";
            return new BuildContext(newPath, itemDef);
        }

        /**
         * 获取定义类型的中文名称
         */
        String getDefinitionTypeName() {
            // Only Basic, Object and Array definitions get a localized label. Any other subclass,
            // MessageParamDefinition included, is reported by its simple class name.
            if (this.definition instanceof BasicParamDefinition) {
                return ResManager.loadKDString("基本类型", "ParamValueBuilder_0", "ai-gai-core");
            } else if (this.definition instanceof ObjectParamDefinition) {
                return ResManager.loadKDString("对象类型", "ParamValueBuilder_1", "ai-gai-core");
            } else if (this.definition instanceof ArrayParamDefinition) {
                return ResManager.loadKDString("数组类型", "ParamValueBuilder_2", "ai-gai-core");
            } else {
                return this.definition.getClass().getSimpleName();
            }
        }

        /**
         * 判断当前定义是否为值类型（BasicParamDefinition）
         */
        boolean isValueType() {
            // Only BasicParamDefinition counts as a value type here, so the setValue methods
            // reject every other definition.
            return this.definition instanceof BasicParamDefinition;
        }
    }

    public static class Builder {
        private final ParamDefinition rootDefinition;
        /**
         * Leaf values keyed by full path. build() reads only this map, so anything not written
         * here never appears in the result.
         */
        private final Map<String, Object> flatData = new HashMap<>();
        /**
         * The current nesting level. It is replaced on entering an object field, array field or
         * array item and restored afterwards, so nested builder calls must be made while the
         * matching level is current.
         */
        private BuildContext context;
        /**
         * Next free index for each array path. It is created at 0 when an array is entered and
         * removed when the array is left.
         */
        private final Map<String, Integer> arrayIndexCounters = new HashMap<>();

        private Builder(ParamDefinition definition) {
            this.rootDefinition = definition;
            this.context = BuildContext.root(definition);
        }

        /**
         * 设置当前上下文（叶子节点的值）
         * 要求：当前上下文必须是值类型
         */
        public Builder setValue(Object value) {
            // Every nested context is an object or array definition, so only a Basic root passes
            // this check. Its value is stored under key "", which build() reads back for that
            // root.
            if (!context.isValueType()) {
                throw new IllegalArgumentException(
                    ResManager.loadKDString("当前上下文不是基本类型或消息类型，无法直接设置值。当前类型: %1$s，路径: %2$s",
                        "ParamValueBuilder_3", "ai-gai-core", context.getDefinitionTypeName(), context.path));
            }
            flatData.put(context.path, value);
            return this;
        }

        /**
         * 设置字段值
         * 要求：当前上下文必须是对象类型，字段定义必须是值类型
         */
        public Builder setValue(String fieldName, Object value) {
            // Throws unless the current context is an object that declares fieldName.
            ParamDefinition fieldDef = getFieldDefinition(fieldName);
            if (!new BuildContext("", fieldDef).isValueType()) {
                throw new IllegalArgumentException(
                    ResManager.loadKDString("字段 '%1$s' 不是基本类型或消息类型，请使用object或array方法。字段类型: %2$s",
                        "ParamValueBuilder_25", "ai-gai-core", fieldName, new BuildContext("", fieldDef).getDefinitionTypeName()));
            }

            // 构建字段路径
            String fieldPath = context.path.isEmpty() ? fieldName : context.path + "." + fieldName;
            // Example: inside object("user"), setValue("age", 3) stores "user.age" → 3. Repeating
            // the call for the same field overwrites the earlier value.
            flatData.put(fieldPath, value);
            return this;
        }

        /**
         * 设置对象类型的字段
         * 要求：字段定义必须是对象类型
         */
        public Builder object(String fieldName, Consumer<Builder> objectBuilder) {
            ParamDefinition fieldDef = getFieldDefinition(fieldName);
            // Calls made inside the consumer address this field's path. An object given no values
            // writes no key, yet build() still emits an empty map for it.
            if (!(fieldDef instanceof ObjectParamDefinition)) {
                throw new IllegalArgumentException(
                    ResManager.loadKDString("字段 '%1$s' 不是对象类型。字段类型: %2$s",
                        "ParamValueBuilder_26", "ai-gai-core", fieldName, new BuildContext("", fieldDef).getDefinitionTypeName()));
            }

            // 保存当前上下文
            BuildContext oldContext = this.context;

            // 创建新的上下文进入字段
            this.context = oldContext.field(fieldName, fieldDef);

            // 执行构建逻辑
            objectBuilder.accept(this);

            // 恢复上下文
            this.context = oldContext;

            return this;
        }

        /**
         * 设置数组类型字段值
         * 要求：字段定义必须是数组类型
         */
        public Builder array(String fieldName, Consumer<ArrayItemsBuilder> arrayBuilder) {
            ParamDefinition fieldDef = getFieldDefinition(fieldName);
            if (!(fieldDef instanceof ArrayParamDefinition)) {
                throw new IllegalArgumentException(
                    ResManager.loadKDString("字段 '%1$s' 不是数组类型。字段类型: %2$s",
                        "ParamValueBuilder_8", "ai-gai-core", fieldName, new BuildContext("", fieldDef).getDefinitionTypeName()));
            }

            // 保存当前上下文
            BuildContext oldContext = this.context;

            // 创建新的上下文进入字段
            this.context = oldContext.field(fieldName, fieldDef);

            // 初始化数组构建器
            String arrayPath = this.context.path;
            // Resets the counter for this path, so items added by the consumer are numbered from
            // 0.
            arrayIndexCounters.put(arrayPath, 0);
            // The items builder writes through this Builder and reads its array definition from
            // the context set just above.
            ArrayItemsBuilder itemsBuilder = new ArrayItemsBuilder(this, arrayPath);

            // 执行构建逻辑
            arrayBuilder.accept(itemsBuilder);

            // 清理状态
            arrayIndexCounters.remove(arrayPath);
            // Restoring the outer context after the counter is removed lets later calls address
            // the enclosing object again.
            this.context = oldContext;

            return this;
        }

        /**
         * 设置根数组类型参数
         * 要求：根参数定义必须是数组类型
         */
        public Builder array(Consumer<ArrayItemsBuilder> arrayBuilder) {
            // 校验根参数类型
            if (!(rootDefinition instanceof ArrayParamDefinition)) {
                throw new IllegalArgumentException(
                    ResManager.loadKDString("根参数不是数组类型，无法使用此方法。根参数类型: %s",
                        "ParamValueBuilder_27", "ai-gai-core", new BuildContext("", rootDefinition).getDefinitionTypeName()));
            }

            // 初始化数组构建器（使用空路径）
            String arrayPath = "";
            // A root array uses the empty path, so its items are keyed "[0]", "[1]" and so on. The
            // context stays at the root, whose definition is this array.
            arrayIndexCounters.put(arrayPath, 0);
            ArrayItemsBuilder itemsBuilder = new ArrayItemsBuilder(this, arrayPath);

            // 执行构建逻辑
            arrayBuilder.accept(itemsBuilder);

            // 清理状态
            arrayIndexCounters.remove(arrayPath);

            return this;
        }

        /**
         * 构建最终的有组织结构对象
         * 例如：{ "name": "value", "obj": {"a":1, "b":2}, "arr": [1, {}, []] }
         */
        public Object build() {
            // Ignores the current context and rebuilds from the root definition. Values whose path
            // does not follow the definition's properties are never read.
            Object result = buildFromFlatData(rootDefinition, flatData, "");
            // The assembled Map, List or leaf value is passed to the root definition's narrow, and
            // that call's return is the result.
            return rootDefinition.narrow(result);
        }

        /**
         * 获取字段定义
         * 校验上下文和字段名的合法性
         */
        private ParamDefinition getFieldDefinition(String fieldName) {
            // Field names resolve only against an object context. Every other context type ends in
            // a distinct exception that names the method the caller should use instead.
            if (context.definition instanceof ObjectParamDefinition) {
                ObjectParamDefinition objDef = (ObjectParamDefinition) context.definition;
                ParamDefinition fieldDef = objDef.getProperty(fieldName);
                if (fieldDef == null) {
                    throw new IllegalArgumentException(
                        ResManager.loadKDString("在对象中找不到字段: %s", "ParamValueBuilder_10", "ai-gai-core", fieldName));
                }
                return fieldDef;
            } else if (context.definition instanceof ArrayParamDefinition) {
                // 当前上下文是数组，不能直接设置字段，需要提示用户
                throw new IllegalArgumentException(
                    ResManager.loadKDString("当前上下文是数组类型 (%s)，不能直接设置字段。如果要操作数组项，请使用对应的数组方法。如果当前是根级数组，请使用无参数的 array() 方法。",
                        "ParamValueBuilder_14", "ai-gai-core", context.path));
            } else if (context.isValueType()) {
                throw new IllegalArgumentException(
                    ResManager.loadKDString("当前上下文是基本类型或消息类型 (%1$s)，不能设置字段 '%2$s'。请直接使用 setValue() 方法。",
                        "ParamValueBuilder_19", "ai-gai-core", context.getDefinitionTypeName(), fieldName));
            } else {
                throw new IllegalArgumentException(
                    ResManager.loadKDString("当前上下文类型 (%s) 不支持设置字段。", "ParamValueBuilder_21", "ai-gai-core", context.getDefinitionTypeName()));
            }
        }
    }

    /**
     * 数组项构建器
     */
    public static class ArrayItemsBuilder {
        private final Builder builder;
        private final String arrayPath;

        private ArrayItemsBuilder(Builder builder, String arrayPath) {
            this.builder = builder;
            this.arrayPath = arrayPath;
        }

        /**
         * 添加基本类型数组项
         * 要求：数组项定义必须是基本类型或消息类型
         */
        public ArrayItemsBuilder item(Object value) {
            // Takes the next index and advances the counter before the item type is checked. The
            // cast below reads the shared context, so this must run while this array's context is
            // current, inside its consumer.
            int index = builder.arrayIndexCounters.getOrDefault(arrayPath, 0);
            builder.arrayIndexCounters.put(arrayPath, index + 1);

            // 校验数组项定义
            ArrayParamDefinition arrayDef = (ArrayParamDefinition) builder.context.definition;
            ParamDefinition itemDef = arrayDef.getItemDefinition();
            // Unlike setValue, item accepts MessageParamDefinition items as well as Basic ones.
            if (!(itemDef instanceof BasicParamDefinition) && !(itemDef instanceof MessageParamDefinition)) {
                throw new IllegalArgumentException(
                    ResManager.loadKDString("数组项不是基本类型或消息类型，请使用object或array方法。数组项类型: %1$s",
                        "ParamValueBuilder_28", "ai-gai-core", new BuildContext("", itemDef).getDefinitionTypeName()));
            }

            // Example: the third item("js") added to "skills" stores "skills[2]". A null value is
            // stored, but build() drops it.
            builder.flatData.put(arrayPath + "[" + index + "]", value);
            return this;
        }

        /**
         * 添加多个基本类型数组项（便利方法）
         */
        public ArrayItemsBuilder items(Iterable<?> values) {
            // Each value gets the next index in turn; an empty iterable adds nothing.
            for (Object value : values) {
                item(value);
            }
            return this;
        }

        /**
         * 添加对象类型数组项
         * 要求：数组项定义必须是对象类型
         */
        public ArrayItemsBuilder object(Consumer<Builder> objectBuilder) {
            int index = builder.arrayIndexCounters.getOrDefault(arrayPath, 0);
            builder.arrayIndexCounters.put(arrayPath, index + 1);

            // 校验数组项定义
            ArrayParamDefinition arrayDef = (ArrayParamDefinition) builder.context.definition;
            ParamDefinition itemDef = arrayDef.getItemDefinition();
            // An object item requires an ObjectParamDefinition item type, so the consumer gets an
            // object context where setValue(field, value) works.
            if (!(itemDef instanceof ObjectParamDefinition)) {
                throw new IllegalArgumentException(
                    ResManager.loadKDString("数组项不是对象类型，请使用item方法。数组项类型: %1$s",
                        "ParamValueBuilder_29", "ai-gai-core", new BuildContext("", itemDef).getDefinitionTypeName()));
            }

            // 保存当前上下文并创建新的上下文进入数组项
            BuildContext oldContext = builder.context;
            // Fields set in the consumer land under keys like "users[0].name". An object item that
            // gets no values writes no key, so build() never sees its index and leaves it out.
            builder.context = oldContext.arrayItem(index, itemDef);

            // 执行构建逻辑
            objectBuilder.accept(builder);

            // 恢复上下文
            builder.context = oldContext;

            return this;
        }

        /**
         * 添加多维数组项
         * 要求：数组项定义必须是数组类型
         */
        public ArrayItemsBuilder array(Consumer<ArrayItemsBuilder> arrayItemBuilder) {
            // Consumes an index of the outer array for the whole nested array, the same way an
            // object item does.
            int index = builder.arrayIndexCounters.getOrDefault(arrayPath, 0);
            builder.arrayIndexCounters.put(arrayPath, index + 1);

            // 校验数组项定义
            ArrayParamDefinition arrayDef = (ArrayParamDefinition) builder.context.definition;
            ParamDefinition itemDef = arrayDef.getItemDefinition();
            if (!(itemDef instanceof ArrayParamDefinition)) {
                throw new IllegalArgumentException(
                    ResManager.loadKDString("数组项不是数组类型，请使用适当的方法。数组项类型: %1$s",
                        "ParamValueBuilder_30", "ai-gai-core", new BuildContext("", itemDef).getDefinitionTypeName()));
            }

            // 保存当前上下文并创建新的上下文进入数组项
            BuildContext oldContext = builder.context;
            builder.context = oldContext.arrayItem(index, itemDef);

            // 初始化嵌套数组构建器
            String nestedArrayPath = builder.context.path;
            // The nested array keeps its own counter, so "matrix[1]" numbers its items from 0 and
            // gives keys "matrix[1][0]", "matrix[1][1]".
            builder.arrayIndexCounters.put(nestedArrayPath, 0);
            ArrayItemsBuilder nestedBuilder = new ArrayItemsBuilder(builder, nestedArrayPath);

            // 执行构建逻辑
            arrayItemBuilder.accept(nestedBuilder);

            // 清理状态
            builder.arrayIndexCounters.remove(nestedArrayPath);
            // The outer counter was never touched, so the next outer item continues after this
            // index.
            builder.context = oldContext;

            return this;
        }
    }

    /**
     * 递归地从扁平数据构建层级结构
     */
    private static Object buildFromFlatData(ParamDefinition definition, Map<String, Object> flatData,
        String currentPath) {
        // Any definition that is neither an object nor an array is read as a leaf straight from
        // the flat map at its path, which gives null when that key is absent.
        if (definition instanceof ObjectParamDefinition) {
            return buildObjectFromFlatData((ObjectParamDefinition) definition, flatData, currentPath);
        } else if (definition instanceof ArrayParamDefinition) {
            return buildArrayFromFlatData((ArrayParamDefinition) definition, flatData, currentPath);
        } else {
            // 基本类型
            return flatData.get(currentPath);
        }
    }

    /**
     * 从扁平数据构建对象结构
     */
    private static Map<String, Object> buildObjectFromFlatData(ObjectParamDefinition definition,
        Map<String, Object> flatData, String currentPath) {
        Map<String, Object> result = new HashMap<>();

        // Walks the declared properties, not the flat keys, so keys for undeclared names are never
        // read.
        for (ParamDefinition property : definition.getProperties()) {
            String propertyName = property.getName();
            String propertyPath = currentPath.isEmpty() ? propertyName : currentPath + "." + propertyName;

            Object propertyValue = buildFromFlatData(property, flatData, propertyPath);

            // 只有非空值或者必需字段才添加到结果中
            if (propertyValue != null || property.isRequired()) {
                // Nested objects and arrays always come back as a non-null Map or List, so they
                // are always included, possibly empty. A missing leaf is kept as a null entry only
                // when the property is required.
                result.put(propertyName, propertyValue);
            }
        }

        return result;
    }

    /**
     * 从扁平数据构建数组结构
     */
    private static List<Object> buildArrayFromFlatData(ArrayParamDefinition definition, Map<String, Object> flatData,
        String currentPath) {
        List<Object> result = new ArrayList<>();
        ParamDefinition itemDef = definition.getItemDefinition();

        // 收集所有相关的数组索引
        Map<Integer, Boolean> indexes = new HashMap<>();
        // Scans every flat key with the prefix path + "[". Deeper keys such as "arr[1].x" or
        // "arr[1][0]" also supply their first index.
        for (String key : flatData.keySet()) {
            if (key.startsWith(currentPath + "[")) {
                // Searches from just after the "[". Example: for path "arr" and key "arr[12][0]",
                // the search starts at 4, finds ']' at 6 and parses "12".
                int closeBracket = key.indexOf(']', currentPath.length() + 1);
                // indexOf gives -1 when no ']' follows, and such keys are skipped.
                if (closeBracket > 0) {
                    try {
                        String indexStr = key.substring(currentPath.length() + 1, closeBracket);
                        int index = Integer.parseInt(indexStr);
                        // The map serves as a set, so an index seen in several keys counts once.
                        indexes.put(index, true);
                    } catch (NumberFormatException ignored) {
                        // 忽略非数字索引
                    }
                }
            }
        }

        // 按索引顺序构建数组
        List<Integer> sortedIndexes = new ArrayList<>(indexes.keySet());
        // Sorted numerically, so index 10 comes after 9.
        Collections.sort(sortedIndexes);

        for (int index : sortedIndexes) {
            String indexPath = currentPath + "[" + index + "]";
            Object itemValue = buildFromFlatData(itemDef, flatData, indexPath);
            // Null items are skipped and the list is compacted. Example: with indexes {0, 2}
            // present and item 0 null, the result holds only item 2, at position 0.
            if (itemValue != null) {
                result.add(itemValue);
            }
        }

        return result;
    }
}
