/*
 * Demonstrates on standard output how ParamPathBuilder turns a node id and an output parameter
 * name, plus chained property, index and wildcard segments, into a NodeParamPath or a reference
 * string. main runs three demos in a fixed order: building paths, producing reference strings and
 * parsing one back, and passing reference strings into ParamDefinitionBuilder. The demos share no
 * state, and each builds its own paths from literal names. Every label is fetched through
 * ResManager.loadKDString with its own key and the ai-gai-core group, then concatenated with the
 * value being shown.
 */
package kd.ai.gai.core.flow.param.example;

import kd.ai.gai.core.flow.param.builder.ParamDefinitionBuilder;
import kd.ai.gai.core.flow.param.builder.ParamPathBuilder;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.helper.ParamPathHelper;
import kd.bos.dataentity.resource.ResManager;

/**
 * ParamPathBuilder使用示例
 */
public class ParamPathBuilderExample {
    
    /**
     * Creates one instance and calls the three demos in sequence. The order only decides the order
     * of the console output, since no demo depends on another.
     */
    public static void main(String[] args) {
        ParamPathBuilderExample example = new ParamPathBuilderExample();
        example.basicPathBuilding();
        example.referenceStringExample();
        example.paramDefinitionExample();
    }
    
    /**
     * Builds six NodeParamPath values from least to most nested and prints each one through string
     * concatenation, which relies on NodeParamPath's toString.
     */
    public void basicPathBuilding() {
        System.out.println(ResManager.loadKDString("=== 基本路径构建示例 ===", "ParamPathBuilderExample_15095856", "ai-gai-core", new Object[0]));
        
        // 简单路径
        NodeParamPath simplePath = ParamPathBuilder
            .from("userNode", "userData")
            .build();
        System.out.println(ResManager.loadKDString("简单路径: ", "ParamPathBuilderExample_15095857", "ai-gai-core", new Object[0]) + simplePath);
        
        // 属性路径
        NodeParamPath propertyPath = ParamPathBuilder
            .from("userNode", "userData")
            .property("profile")
            .property("name")
            .build();
        System.out.println(ResManager.loadKDString("属性路径: ", "ParamPathBuilderExample_15095858", "ai-gai-core", new Object[0]) + propertyPath);
        
        // 数组索引路径
        NodeParamPath arrayIndexPath = ParamPathBuilder
            .from("orderNode", "orders")
            .index(0)
            .property("items")
            .index(2)
            .property("price")
            .build();
        // index and property calls alternate here, so the path picks one element of orders, then
        // its items property, then one element of that array, and finally price.
        System.out.println(ResManager.loadKDString("数组索引路径: ", "ParamPathBuilderExample_15095859", "ai-gai-core", new Object[0]) + arrayIndexPath);
        
        // 通配符路径
        NodeParamPath wildcardPath = ParamPathBuilder
            .from("orderNode", "orders")
            .allItems()
            .build();
        System.out.println(ResManager.loadKDString("通配符路径: ", "ParamPathBuilderExample_15095860", "ai-gai-core", new Object[0]) + wildcardPath);
        
        // 通配符属性路径
        NodeParamPath wildcardPropertyPath = ParamPathBuilder
            .from("userNode", "users")
            .allItemsProperty("email")
            .build();
        // allItemsProperty takes a property name in the same call, while allItems takes none, so
        // these two wildcard demos differ in that argument.
        System.out.println(ResManager.loadKDString("通配符属性路径: ", "ParamPathBuilderExample_15095861", "ai-gai-core", new Object[0]) + wildcardPropertyPath);
        
        // 复杂嵌套路径
        NodeParamPath complexPath = ParamPathBuilder
            .from("companyNode", "departments")
            .allItems()
            .property("employees")
            .allItemsProperty("skills")
            .allItems()
            .build();
        // complexPath applies wildcards at three levels: every department, every employee's
        // skills, and then every item of skills.
        System.out.println(ResManager.loadKDString("复杂嵌套路径: ", "ParamPathBuilderExample_15095862", "ai-gai-core", new Object[0]) + complexPath);
    }
    
    /**
     * Shows buildReferenceString as the string form of a built path, then parses a hand-written
     * string and rebuilds it to show a round trip.
     */
    public void referenceStringExample() {
        System.out.println("\n" + ResManager.loadKDString("=== 引用字符串示例 ===", "ParamPathBuilderExample_15095863", "ai-gai-core", new Object[0]));
        
        // 构建路径后输出引用字符串
        String simpleRef = ParamPathBuilder.from("userNode", "userData")
            .property("profile")
            .buildReferenceString();
        System.out.println(ResManager.loadKDString("简单引用字符串: ", "ParamPathBuilderExample_15095864", "ai-gai-core", new Object[0]) + simpleRef);
        
        // 数组引用字符串
        String arrayRef = ParamPathBuilder.from("orderNode", "items")
            .index(1)
            .property("details")
            .buildReferenceString();
        System.out.println(ResManager.loadKDString("数组引用字符串: ", "ParamPathBuilderExample_15095865", "ai-gai-core", new Object[0]) + arrayRef);
        
        // 通配符引用字符串
        String wildcardRef = ParamPathBuilder.from("userNode", "users")
            .allItemsProperty("email")
            .buildReferenceString();
        System.out.println(ResManager.loadKDString("通配符引用字符串: ", "ParamPathBuilderExample_15095866", "ai-gai-core", new Object[0]) + wildcardRef);
        
        // 解析引用字符串
        String complexRefString = "companyNode.departments[*].employees[*].name";
        // The literal string uses dot separators and [*] wildcards, and parseReferenceString turns
        // it back into a NodeParamPath whose parts are printed below.
        NodeParamPath parsedPath = ParamPathBuilder.parseReferenceString(complexRefString);
        System.out.println(ResManager.loadKDString("解析的路径节点ID: ", "ParamPathBuilderExample_15095867", "ai-gai-core", new Object[0]) + parsedPath.getNodeId());
        System.out.println(ResManager.loadKDString("解析的路径参数名: ", "ParamPathBuilderExample_15095868", "ai-gai-core", new Object[0]) + parsedPath.getOutputParamName());
        // Counts only the entries that getPropertyPath returns, which do not include the node id
        // or the output parameter name printed above.
        System.out.println(ResManager.loadKDString("解析的路径段数量: ", "ParamPathBuilderExample_15095869", "ai-gai-core", new Object[0]) + parsedPath.getPropertyPath().size());
        
        // 重建引用字符串
        String reBuiltString = ParamPathHelper.toString(parsedPath);
        System.out.println(ResManager.loadKDString("重建的引用字符串: ", "ParamPathBuilderExample_15095870", "ai-gai-core", new Object[0]) + reBuiltString);
        // The round-trip check is only printed as true or false, so a mismatch does not stop the
        // demo.
        System.out.println(ResManager.loadKDString("与原始字符串一致: ", "ParamPathBuilderExample_15095871", "ai-gai-core", new Object[0]) + complexRefString.equals(reBuiltString));
    }
    
    /**
     * Each ParamDefinitionBuilder factory takes the parameter name, receives a reference string
     * built inline, and is finished with build().
     */
    public void paramDefinitionExample() {
        System.out.println("\n" + ResManager.loadKDString("=== 参数定义中使用路径示例 ===", "ParamPathBuilderExample_15095872", "ai-gai-core", new Object[0]));
        
        // 在参数定义中直接使用引用字符串
        ParamDefinition userNameParam = ParamDefinitionBuilder.string("userName")
            .reference(ParamPathBuilder.from("userNode", "userData")
                .property("name")
                .buildReferenceString())
            .build();
        System.out.println(ResManager.loadKDString("用户名参数引用: ", "ParamPathBuilderExample_15095873", "ai-gai-core", new Object[0]) + userNameParam.getReferencePath());
        
        // The object factory is paired with a path that ends at a single array index, one element
        // of orders.
        ParamDefinition firstOrderParam = ParamDefinitionBuilder.object("firstOrder")
            .reference(ParamPathBuilder.from("orderNode", "orders")
                .index(0)
                .buildReferenceString())
            .build();
        System.out.println(ResManager.loadKDString("第一个订单参数引用: ", "ParamPathBuilderExample_15095874", "ai-gai-core", new Object[0]) + firstOrderParam.getReferencePath());
        
        // This reference is built from the node id and output name alone, with no property, index
        // or wildcard segments.
        ParamDefinition allUserEmailsParam = ParamDefinitionBuilder.stringArray("allUserEmails")
            .reference(ParamPathBuilder.from("123", "user")
                .buildReferenceString())
            .build();
        System.out.println(ResManager.loadKDString("所有用户邮箱参数引用: ", "ParamPathBuilderExample_15095875", "ai-gai-core", new Object[0]) + allUserEmailsParam.getReferencePath());
    }
}
