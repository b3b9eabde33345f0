/*
 * Runnable walkthrough that first describes parameter shapes with ParamDefinitionBuilder, then
 * fills them with ParamValueBuilder and prints what comes back. Each demo follows the same order:
 * build the definitions (nested definitions first, since a parent takes the finished child through
 * property or array), start a value builder with forDefinition, set leaves with setValue, open
 * nested objects and arrays through lambdas that receive a child builder, and call build last. The
 * results are read back by casting object values to Map and array values to List, so the printing
 * code depends on build returning those shapes. The five demos share no state and can run in any
 * order.
 */
package kd.ai.gai.core.flow.param.example;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.flow.param.builder.ParamDefinitionBuilder;
import kd.ai.gai.core.flow.param.builder.ParamValueBuilder;
import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.ObjectParamDefinition;
import kd.bos.dataentity.resource.ResManager;

/**
 * 参数值构建器 Lambda 风格使用示例
 * 展示如何使用 Lambda 表达式构建复杂的参数值结构
 */
public class ParamValueBuilderExample {

    /**
     * Calls the five demos one after another; each creates its own definitions and values, so
     * removing or reordering a call does not affect the others.
     */
    public static void main(String[] args) {
        // 基本类型构建示例
        basicParamExample();
        
        // 对象参数构建示例
        objectExample();
        
        // 数组参数构建示例
        arrayExample();
        
        // 嵌套结构构建示例
        nestedStructureExample();
        
        // 动态构建示例
        dynamicBuildingExample();
    }
    
    /**
     * 基本类型参数构建示例
     */
    public static void basicParamExample() {
        // Console labels go through ResManager.loadKDString with a key and the ai-gai-core project
        // name, so the printed heading can differ from the Chinese default text under another
        // language setting.
        System.out.println(ResManager.loadKDString("=== 基本类型参数示例 ===" , "ParamValueBuilderExample_15095876", "ai-gai-core", new Object[0]));
        
        // 创建字符串参数
        BasicParamDefinition stringDef = ParamDefinitionBuilder.string("message")
                .description(ResManager.loadKDString("消息内容", "ParamValueBuilderExample_15095877", "ai-gai-core", new Object[0]) + "")
                .required(true)
                .build();
        
        // A value builder is bound to one definition from the start; for a basic definition the
        // single-argument setValue supplies the whole value, and build returns it as a plain
        // Object.
        Object stringValue = ParamValueBuilder.forDefinition(stringDef)
                .setValue("Hello Lambda World!")
                .build();
        
        // The built value is joined to the label by string concatenation, so it prints through its
        // own toString.
        System.out.println(ResManager.loadKDString("字符串参数: ", "ParamValueBuilderExample_15095878", "ai-gai-core", new Object[0]) + stringValue);
        
        // 创建整数参数
        BasicParamDefinition integerDef = ParamDefinitionBuilder.integer("count")
                .description(ResManager.loadKDString("计数", "ParamValueBuilderExample_15095879", "ai-gai-core", new Object[0]) + "")
                .required(true)
                .build();
        
        // A fresh builder is created from integerDef again below, so the same definition object
        // can serve several independent builds.
        Object integerValue = ParamValueBuilder.forDefinition(integerDef)
                .setValue(42)
                .build();
        
        // Prints 42 here; the next build reuses integerDef with the text "100" to show the
        // contrast between a typed and a textual input.
        System.out.println(ResManager.loadKDString("整数参数: ", "ParamValueBuilderExample_15095880", "ai-gai-core", new Object[0]) + integerValue);
        
        // 类型转换示例
        Object convertedValue = ParamValueBuilder.forDefinition(integerDef)
                .setValue("100")  // 字符串会被转换为整数
                .build();
        
        // getClass is called on the result, so a null from build would throw NullPointerException
        // here; printing the simple class name exposes the runtime type that the conversion
        // produced instead of relying on how the value looks.
        System.out.println(ResManager.loadKDString("转换后的整数: ", "ParamValueBuilderExample_15095881", "ai-gai-core", new Object[0]) + convertedValue + 
                          " (" + convertedValue.getClass().getSimpleName() + ")");
    }
    
    /**
     * 对象参数构建示例
     */
    public static void objectExample() {
        // This heading adds the leading newline by concatenation, while the later demos pass the
        // newline as the argument for a %s placeholder in the localized text.
        System.out.println("\n" + ResManager.loadKDString("=== 对象参数示例 ===" , "ParamValueBuilderExample_15095882", "ai-gai-core", new Object[0]));
        
        // 定义地址对象结构
        ObjectParamDefinition addressDef = ParamDefinitionBuilder.object("address")
                .property(ParamDefinitionBuilder.string("street").required(true).build())
                .property(ParamDefinitionBuilder.string("city").required(true).build())
                .property(ParamDefinitionBuilder.string("zipCode").build())
                .build();
        
        // 定义用户对象结构
        ObjectParamDefinition userDef = ParamDefinitionBuilder.object("user")
                .property(ParamDefinitionBuilder.string("name").required(true).build())
                .property(ParamDefinitionBuilder.integer("age").build())
                .property(ParamDefinitionBuilder.string("email").build())
                .property(addressDef)
                .build();
        
        // 使用Lambda构建用户对象
        Object userValue = ParamValueBuilder.forDefinition(userDef)
                .setValue("name", "John Doe")
                .setValue("age", 30)
                .setValue("email", "john@example.com")
                .object("address", address -> address
                        .setValue("street", "123 Main St")
                        .setValue("city", "Anytown")
                        .setValue("zipCode", "12345")
                )
                .build();
        
        // The nested address definition must be built before userDef because property receives the
        // finished definition; the value tree built above mirrors that nesting through the
        // object("address", ...) lambda.
        System.out.println(ResManager.loadKDString("用户对象: ", "ParamValueBuilderExample_15095883", "ai-gai-core", new Object[0]) + userValue);
        
        // 验证结果
        Map<String, Object> user = (Map<String, Object>) userValue;
        // The unchecked cast to Map<String, Object> only holds if build returns a map for an
        // object definition; any other type would throw ClassCastException here.
        System.out.println(ResManager.loadKDString("用户名: ", "ParamValueBuilderExample_15095884", "ai-gai-core", new Object[0]) + user.get("name"));
        
        // The nested object is read back as its own map under the property name; if no address had
        // been set, get would return null and the next line would fail with NullPointerException.
        Map<String, Object> address = (Map<String, Object>) user.get("address");
        // Only street and city are printed; zipCode was set but is not required by the definition
        // and is not shown.
        System.out.println(ResManager.loadKDString("地址: ", "ParamValueBuilderExample_15095885", "ai-gai-core", new Object[0]) + address.get("street") + ", " + address.get("city"));
    }
    
    /**
     * 数组参数构建示例
     */
    public static void arrayExample() {
        // The newline is supplied as an argument to the localized format text rather than
        // concatenated in front of it.
        System.out.println(ResManager.loadKDString("%s=== 数组参数示例 ===" , "ParamValueBuilderExample_15095886", "ai-gai-core", new Object[]{"\n"}));
        
        // 创建字符串数组参数
        ArrayParamDefinition tagsArrayDef = ParamDefinitionBuilder.stringArray("tags")
                .description(ResManager.loadKDString("标签列表", "ParamValueBuilderExample_15095887", "ai-gai-core", new Object[0]))
                .build();
        
        // 使用Lambda构建标签数组
        Object tagsValue = ParamValueBuilder.forDefinition(tagsArrayDef)
                .array(array -> array
                        .item("java")
                        .item("spring")
                        .item("database")
                )
                .build();
        
        // Items are added one per item call inside the array lambda, three in this case.
        System.out.println(ResManager.loadKDString("标签数组: ", "ParamValueBuilderExample_15095888", "ai-gai-core", new Object[0]) + tagsValue);
        
        // 使用集合构建
        List<String> technologies = Arrays.asList("cloud", "microservice", "docker", "kubernetes");
        // tagsArrayDef is reused, and items adds every element of the collection in one call, so
        // the four technology strings end up in one array value without a loop.
        Object techsValue = ParamValueBuilder.forDefinition(tagsArrayDef)
                .array(array -> array.items(technologies))
                .build();
        
        // Both arrays come from the same definition but from separate builders, so the second
        // result does not contain the first three tags.
        System.out.println(ResManager.loadKDString("技术标签数组: ", "ParamValueBuilderExample_15095889", "ai-gai-core", new Object[0]) + techsValue);
    }
    
    /**
     * 嵌套结构构建示例
     */
    public static void nestedStructureExample() {
        // The array definitions take their element definition as the second argument, so
        // contactDef and projectDef must be complete before contactsArrayDef and projectsArrayDef
        // are built.
        System.out.println(ResManager.loadKDString("%s=== 嵌套结构示例 ===" , "ParamValueBuilderExample_15095890", "ai-gai-core", new Object[]{"\n"}));
        
        // 定义联系方式对象
        ObjectParamDefinition contactDef = ParamDefinitionBuilder.object("contact")
                .property(ParamDefinitionBuilder.string("type").required(true).build())
                .property(ParamDefinitionBuilder.string("value").required(true).build())
                .build();
        
        // 定义联系方式数组
        ArrayParamDefinition contactsArrayDef = ParamDefinitionBuilder.array("contacts", contactDef)
                .description(ResManager.loadKDString("联系方式列表", "ParamValueBuilderExample_15095891", "ai-gai-core", new Object[0]) + "")
                .build();
        
        // 定义项目对象
        ObjectParamDefinition projectDef = ParamDefinitionBuilder.object("project")
                .property(ParamDefinitionBuilder.string("name").required(true).build())
                .property(ParamDefinitionBuilder.string("description").build())
                .property(ParamDefinitionBuilder.date("startDate").required(true).build())
                .build();
        
        // 定义项目数组
        ArrayParamDefinition projectsArrayDef = ParamDefinitionBuilder.array("projects", projectDef)
                .description(ResManager.loadKDString("项目列表", "ParamValueBuilderExample_15095892", "ai-gai-core", new Object[0]) + "")
                .build();
        
        // 定义人员对象
        ObjectParamDefinition profileDef = ParamDefinitionBuilder.object("profile")
                .property(ParamDefinitionBuilder.string("id").required(true).build())
                .property(ParamDefinitionBuilder.string("name").required(true).build())
                .property(ParamDefinitionBuilder.string("title").build())
                .property(ParamDefinitionBuilder.integer("experience").build())
                .property(ParamDefinitionBuilder.stringArray("skills").build())
                .property(contactsArrayDef)
                .property(projectsArrayDef)
                .build();
        
        // 使用Lambda构建复杂嵌套结构
        Object profileValue = ParamValueBuilder.forDefinition(profileDef)
                .setValue("id", "EMP-12345")
                .setValue("name", "Jane Smith")
                .setValue("title", "Senior Developer")
                .setValue("experience", 8)
                .array("skills", array -> array.items(Arrays.asList("Java", "Spring", "React", "Docker")))
                .array("contacts", array -> array
                        .object(contact -> contact
                                .setValue("type", "email")
                                .setValue("value", "jane@example.com")
                        )
                        .object(contact -> contact
                                .setValue("type", "phone")
                                .setValue("value", "123-456-7890")
                        )
                        .object(contact -> contact
                                .setValue("type", "linkedin")
                                .setValue("value", "linkedin.com/in/janesmith")
                        )
                )
                .array("projects", array -> array
                        .object(project -> project
                                .setValue("name", ResManager.loadKDString("微服务转型", "ParamValueBuilderExample_15095893", "ai-gai-core", new Object[0]) + "")
                                .setValue("description", ResManager.loadKDString("将单体应用迁移到微服务架构", "ParamValueBuilderExample_15095894", "ai-gai-core", new Object[0]) + "")
                                .setValue("startDate", new Date(System.currentTimeMillis() - 180L * 24 * 60 * 60 * 1000)) // 6个月前
                        )
                        .object(project -> project
                                .setValue("name", ResManager.loadKDString("DevOps实施", "ParamValueBuilderExample_15095895", "ai-gai-core", new Object[0]) + "")
                                .setValue("description", ResManager.loadKDString("实施自动化CI/CD流程", "ParamValueBuilderExample_15095896", "ai-gai-core", new Object[0]) + "")
                                .setValue("startDate", new Date(System.currentTimeMillis() - 90L * 24 * 60 * 60 * 1000)) // 3个月前
                        )
                )
                .build();
        
        // Reaching this line only shows that build returned without throwing; the field checks
        // below confirm the content.
        System.out.println(ResManager.loadKDString("人员资料对象构建成功!", "ParamValueBuilderExample_15095897", "ai-gai-core", new Object[0]));
        
        // 验证关键字段
        Map<String, Object> profile = (Map<String, Object>) profileValue;
        // Reads a top-level string property straight from the map produced for profileDef.
        System.out.println(ResManager.loadKDString("姓名: ", "ParamValueBuilderExample_15095898", "ai-gai-core", new Object[0]) + profile.get("name"));
        // title is optional in profileDef; if it had not been set this would print null rather
        // than fail.
        System.out.println(ResManager.loadKDString("职位: ", "ParamValueBuilderExample_15095899", "ai-gai-core", new Object[0]) + profile.get("title"));
        
        // skills was filled from a list of four strings, so the cast to List<String> matches what
        // was supplied.
        List<String> skills = (List<String>) profile.get("skills");
        // String.join needs every element to be a CharSequence and a non-null list; a null skills
        // entry or a non-string element would throw here.
        System.out.println(ResManager.loadKDString("技能: ", "ParamValueBuilderExample_15095900", "ai-gai-core", new Object[0]) + String.join(", ", skills));
        
        // Each object added inside the contacts array lambda comes back as one map in the list, so
        // the element type is List<Map<String, Object>>.
        List<Map<String, Object>> contacts = (List<Map<String, Object>>) profile.get("contacts");
        // Three object calls were made inside the contacts lambda, so 3 is the count expected here
        // if each call adds one element.
        System.out.println(ResManager.loadKDString("联系方式数量: ", "ParamValueBuilderExample_15095901", "ai-gai-core", new Object[0]) + contacts.size());
        // Iterates in list order, which is the order the object calls were made if the builder
        // appends them.
        for (Map<String, Object> contact : contacts) {
            // type and value are both required in contactDef and were set on every contact, so
            // neither prints as null.
            System.out.println("- " + contact.get("type") + ": " + contact.get("value"));
        }
        
        // Projects are read the same way as contacts; their startDate values are Date objects but
        // are not printed in this loop.
        List<Map<String, Object>> projects = (List<Map<String, Object>>) profile.get("projects");
        // Two project objects were added, so the expected count is 2.
        System.out.println(ResManager.loadKDString("项目数量: ", "ParamValueBuilderExample_15095902", "ai-gai-core", new Object[0]) + projects.size());
        // Only name and description are printed for each project.
        for (Map<String, Object> project : projects) {
            // Both printed fields were filled from localized strings, so their text follows the
            // active language.
            System.out.println("- " + project.get("name") + ": " + project.get("description"));
        }
    }
    
    /**
     * 动态构建示例
     */
    public static void dynamicBuildingExample() {
        // Here the contents are decided at run time: the array lambda loops over plain Java data
        // and filters it, showing that a builder lambda can hold any control flow.
        System.out.println(ResManager.loadKDString("%s=== 动态构建示例 ===" , "ParamValueBuilderExample_15095903", "ai-gai-core", new Object[]{"\n"}));
        
        // 定义商品对象结构
        ObjectParamDefinition productDef = ParamDefinitionBuilder.object("product")
                .property(ParamDefinitionBuilder.string("id").required(true).build())
                .property(ParamDefinitionBuilder.string("name").required(true).build())
                .property(ParamDefinitionBuilder.ffloat("price").required(true).build())
                .property(ParamDefinitionBuilder.integer("stock").build())
                .property(ParamDefinitionBuilder.stringArray("categories").build())
                .build();
        
        // 定义商品目录结构
        ObjectParamDefinition catalogDef = ParamDefinitionBuilder.object("catalog")
                .property(ParamDefinitionBuilder.string("id").required(true).build())
                .property(ParamDefinitionBuilder.string("name").required(true).build())
                .property(ParamDefinitionBuilder.date("lastUpdated").required(true).build())
                .property(ParamDefinitionBuilder.array("products", productDef).build())
                .build();
        
        // 模拟商品数据
        List<ProductData> productsData = Arrays.asList(
            new ProductData("P-001", ResManager.loadKDString("笔记本电脑", "ParamValueBuilderExample_15095906", "ai-gai-core", new Object[0]), 5999.99, 15, Arrays.asList(ResManager.loadKDString("电子产品", "ParamValueBuilderExample_15095905", "ai-gai-core", new Object[0]), ResManager.loadKDString("电脑", "ParamValueBuilderExample_15095904", "ai-gai-core", new Object[0]))),
            new ProductData("P-002", ResManager.loadKDString("无线鼠标", "ParamValueBuilderExample_15095909", "ai-gai-core", new Object[0]), 129.99, 50, Arrays.asList(ResManager.loadKDString("电脑配件", "ParamValueBuilderExample_15095908", "ai-gai-core", new Object[0]), ResManager.loadKDString("外设", "ParamValueBuilderExample_15095907", "ai-gai-core", new Object[0]))),
            new ProductData("P-003", ResManager.loadKDString("显示器", "ParamValueBuilderExample_15095912", "ai-gai-core", new Object[0]), 1299.00, 10, Arrays.asList(ResManager.loadKDString("电子产品", "ParamValueBuilderExample_15095911", "ai-gai-core", new Object[0]), ResManager.loadKDString("电脑配件", "ParamValueBuilderExample_15095910", "ai-gai-core", new Object[0]))),
            new ProductData("P-004", ResManager.loadKDString("机械键盘", "ParamValueBuilderExample_15095915", "ai-gai-core", new Object[0]), 399.00, 30, Arrays.asList(ResManager.loadKDString("电脑配件", "ParamValueBuilderExample_15095914", "ai-gai-core", new Object[0]), ResManager.loadKDString("外设", "ParamValueBuilderExample_15095913", "ai-gai-core", new Object[0]))),
            new ProductData("P-005", ResManager.loadKDString("移动硬盘", "ParamValueBuilderExample_15095918", "ai-gai-core", new Object[0]), 499.00, 20, Arrays.asList(ResManager.loadKDString("存储设备", "ParamValueBuilderExample_15095917", "ai-gai-core", new Object[0]), ResManager.loadKDString("电脑配件", "ParamValueBuilderExample_15095916", "ai-gai-core", new Object[0])))
        );
        
        // 使用Lambda动态构建目录对象
        Object catalogValue = ParamValueBuilder.forDefinition(catalogDef)
                .setValue("id", "CAT-2025-01")
                .setValue("name", ResManager.loadKDString("电子产品目录", "ParamValueBuilderExample_15095919", "ai-gai-core", new Object[0]) + "")
                .setValue("lastUpdated", new Date())  // 直接设置日期
                .array("products", array -> {
                    // The lambda body runs when array is called on the builder, and productsData
                    // must be effectively final to be captured; it is never reassigned after its
                    // declaration.
                    for (ProductData data : productsData) {
                        // 根据条件筛选商品
                        if (data.stock >= 20) { // 仅选择库存充足的商品
                            // Each pass of the enhanced for loop gets its own data variable, so
                            // every nested lambda captures the product of that pass. With the
                            // threshold of 20, P-002 (50), P-004 (30) and P-005 (20) are added,
                            // while P-001 (15) and P-003 (10) are skipped.
                            array.object(product -> product
                                    .setValue("id", data.id)
                                    .setValue("name", data.name)
                                    .setValue("price", data.price)
                                    .setValue("stock", data.stock)
                                    .array("categories", cat -> cat.items(data.categories))
                            );
                        }
                    }
                })
                .build();
        
        // The success message is printed unconditionally once build returns.
        System.out.println(ResManager.loadKDString("动态构建的目录对象成功!", "ParamValueBuilderExample_15095920", "ai-gai-core", new Object[0]));
        
        // 验证动态构建的内容
        Map<String, Object> catalog = (Map<String, Object>) catalogValue;
        // This label and the next two are literal Chinese strings concatenated directly, not
        // looked up through ResManager.
        System.out.println("目录ID: " + catalog.get("id"));
        // name was set from a localized string plus an empty string, which only forces a String
        // result.
        System.out.println("目录名称: " + catalog.get("name"));
        // SimpleDateFormat.format(Object) accepts a Date or a Number and throws
        // IllegalArgumentException for anything else, so this depends on lastUpdated being kept as
        // the Date that was set.
        System.out.println("最后更新: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(catalog.get("lastUpdated")));
        
        // The filtered products come back as a list of maps, one per object call made in the loop.
        List<Map<String, Object>> products = (List<Map<String, Object>>) catalog.get("products");
        // Given the sample data and the stock filter, this prints 3.
        System.out.println(ResManager.loadKDString("筛选后产品数量: ", "ParamValueBuilderExample_15095921", "ai-gai-core", new Object[0]) + products.size());
        
        // Prints each kept product in the order the loop added it: P-002, P-004, then P-005.
        for (Map<String, Object> product : products) {
            // name and price are passed as numbered format arguments to the localized text, while
            // stock is appended after the lookup by plain concatenation.
            System.out.println(ResManager.loadKDString("- %1$s: ¥%2$s, 库存: ", "ParamValueBuilderExample_15095922", "ai-gai-core", new Object[]{product.get("name"), product.get("price")}) + 
                              product.get("stock"));
            
            // categories was filled with items(data.categories), so each product holds the two
            // category strings from its ProductData.
            List<String> categories = (List<String>) product.get("categories");
            // The two-space indent is passed as the first format argument, which places it in
            // front of the category label.
            System.out.println(ResManager.loadKDString("%1$s分类: %2$s", "ParamValueBuilderExample_15095923", "ai-gai-core", new Object[]{"  ", String.join(", ", categories)}));
        }
    }
    
    /**
     * 模拟产品数据类
     */
    static class ProductData {
        /**
         * Fields are package-private and are read directly by the lambdas in
         * dynamicBuildingExample, with no getters.
         */
        String id;
        String name;
        /**
         * A primitive double, passed to setValue for the property defined with ffloat; values such
         * as 129.99 are written as double literals.
         */
        double price;
        /**
         * The stock filter compares this field against 20, so a product with exactly 20 is
         * included.
         */
        int stock;
        /**
         * Holds the list passed to the constructor; every sample product here receives a
         * fixed-size list from Arrays.asList.
         */
        List<String> categories;
        
        /**
         * Assigns its arguments unchanged, with no null or range checks; the constructor stores
         * the references it receives.
         */
        public ProductData(String id, String name, double price, int stock, List<String> categories) {
            this.id = id;
            this.name = name;
            this.price = price;
            this.stock = stock;
            // The category list is stored as given, not copied, so later changes to the caller's
            // list would be visible through this field.
            this.categories = categories;
        }
    }
}
