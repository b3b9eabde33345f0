/*
 * Builds and runs a three-node flow whose single input variable is a nested person object and
 * whose single output is a nested result object, then checks that the runtime state survives a
 * JSON round trip. main calls createFlow, which registers both parameter definitions as flow
 * variables. createInputData then builds a matching person value, the runtime executes it, and
 * ProcessApplication.invoke reads the person map and writes a result map. testSerialization must
 * run after execute, because it compares the executed runtime's person variable and first output
 * with those of a runtime rebuilt from runtime.toJson().
 */
package kd.ai.gai.core.flow.param.example;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.ai.gai.core.flow.param.builder.ParamDefinitionBuilder;
import kd.ai.gai.core.flow.param.builder.ParamValueBuilder;
import kd.ai.gai.core.flow.param.define.ObjectParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.FC;
import kd.ai.gai.flow.flow.core.Flow;
import kd.ai.gai.flow.flow.core.FlowBuilder;
import kd.ai.gai.flow.flow.core.FlowRuntime;
import kd.ai.gai.flow.flow.core.Transition;
import kd.ai.gai.flow.flow.core.VariableScope;
import kd.ai.gai.flow.flow.core.plugin.Application;
import kd.bos.dataentity.resource.ResManager;

/**
 * 使用ParamDefinition的流程示例
 * 演示如何使用灵活的参数定义构建嵌套参数结构
 */
public class ParamDefinitionFlowExample {

    /**
     * 主方法，程序入口
     */
    public static void main(String[] args) {
        // 创建流程
        Flow flow = createFlow();
        
        // 创建流程实例
        FlowRuntime runtime = flow.newInstance("instance-1");
        
        // 创建输入数据
        Object inputData = createInputData();
        
        // 执行流程，传入输入数据
        System.out.println(ResManager.loadKDString("执行流程...", "ParamDefinitionFlowExample_15095781", "ai-gai-core", new Object[0]));
        // The value built by createInputData is handed to the instance as input; invoke later
        // reads it back under the name person, the only name passed to addInput.
        runtime.execute(inputData);
        
        // 获取输出数据
        Object result = runtime.getOutput().get(0);
        // Index 0 picks the result value because createFlow registers a single output, result; the
        // "\n" argument fills %1$s so a line break precedes the label, and the result object fills
        // %2$s.
        System.out.println(ResManager.loadKDString("%1$s执行结果: %2$s", "ParamDefinitionFlowExample_15095782", "ai-gai-core", new Object[]{"\n", result}));
        
        // 测试序列化和反序列化
        testSerialization(flow, runtime);
    }
    
    /**
     * 创建流程定义
     */
    private static Flow createFlow() {
        System.out.println(ResManager.loadKDString("创建流程定义...", "ParamDefinitionFlowExample_15095783", "ai-gai-core", new Object[0]));
        
        FlowBuilder fb = FC.getFactory().newInstance("complexParamFlow", ResManager.loadKDString("复杂参数流程示例", "ParamDefinitionFlowExample_15095784", "ai-gai-core", new Object[0]));
        
        // 创建参数定义
        ParamDefinition personParam = createPersonParamDefinition();
        // Each variable gets its own freshly built definition; on the result side no property is
        // marked required, while person requires name and both contact fields.
        ParamDefinition resultParam = createResultParamDefinition();
        
        // 创建变量
        fb.variable("v1", "person", ResManager.loadKDString("人员信息", "ParamDefinitionFlowExample_15095785", "ai-gai-core", new Object[0]), personParam);
        fb.variable("v2", "result", ResManager.loadKDString("处理结果", "ParamDefinitionFlowExample_15095786", "ai-gai-core", new Object[0]), resultParam);
        
        // 设置变量作用域
        fb.addInput("person");
        // Inputs and outputs are named by the variables' names (person, result), the same keys
        // that invoke uses with e.get and e.set and that testSerialization reads back.
        fb.addOutput("result");
        
        // 添加节点
        fb.node("start", ResManager.loadKDString("开始节点", "ParamDefinitionFlowExample_15095787", "ai-gai-core", new Object[0])).asStart();
        // Only this middle node carries behaviour, a new ProcessApplication; the start and end
        // nodes are only flagged with asStart and asEnd.
        fb.node("process", ResManager.loadKDString("处理节点", "ParamDefinitionFlowExample_15095788", "ai-gai-core", new Object[0])).biz(new ProcessApplication());
        fb.node("end", ResManager.loadKDString("结束节点", "ParamDefinitionFlowExample_15095789", "ai-gai-core", new Object[0])).asEnd();
        
        // 设置节点连接
        fb.transition("t1", ResManager.loadKDString("开始到处理", "ParamDefinitionFlowExample_15095790", "ai-gai-core", new Object[0]), "start", "process", Transition.Type.NORMAL);
        // The two NORMAL transitions connect the nodes by id into the single path start, process,
        // end, with no branches, so every run passes through the process node.
        fb.transition("t2", ResManager.loadKDString("处理到结束", "ParamDefinitionFlowExample_15095791", "ai-gai-core", new Object[0]), "process", "end", Transition.Type.NORMAL);
        
        return fb.end();
    }
    
    /**
     * 创建人员参数定义
     */
    private static ParamDefinition createPersonParamDefinition() {
        // 创建联系方式定义
        ObjectParamDefinition contactDef = ParamDefinitionBuilder.object("contact")
                .property(ParamDefinitionBuilder.string("type").required(true).build())
                .property(ParamDefinitionBuilder.string("value").required(true).build())
                .build();
        
        // 创建人员定义
        return ParamDefinitionBuilder.object("person")
                .asInput()
                .required(true)
                .property(ParamDefinitionBuilder.string("name").required(true).build())
                .property(ParamDefinitionBuilder.integer("age").build())
                .property(ParamDefinitionBuilder.array("contacts", contactDef).build())
                .build();
    }
    
    /**
     * 创建结果参数定义
     */
    private static ParamDefinition createResultParamDefinition() {
        // 创建处理后的联系方式定义
        ObjectParamDefinition contactDef = ParamDefinitionBuilder.object("contact")
                .property(ParamDefinitionBuilder.string("type").build())
                .property(ParamDefinitionBuilder.string("value").build())
                .build();
        
        // 创建结果定义
        return ParamDefinitionBuilder.object("result")
                .asOutput()
                .property(ParamDefinitionBuilder.bool("success").build())
                .property(ParamDefinitionBuilder.string("message").build())
                .property(ParamDefinitionBuilder.string("processedName").build())
                .property(ParamDefinitionBuilder.array("processedContacts", contactDef).build())
                .property(ParamDefinitionBuilder.date("processTime").build())
                .build();
    }
    
    /**
     * 创建输入数据
     */
    private static Object createInputData() {
        System.out.println(ResManager.loadKDString("创建输入数据...", "ParamDefinitionFlowExample_15095792", "ai-gai-core", new Object[0]));
        
        // A fresh person definition is built here instead of reusing the one from createFlow; the
        // values set below line up with its properties name, age and contacts, including the
        // required type and value of each contact.
        return ParamValueBuilder.forDefinition(createPersonParamDefinition())
                .setValue("name", ResManager.loadKDString("张三", "ParamDefinitionFlowExample_15095793", "ai-gai-core", new Object[0]) + "")
                .setValue("age", 30)
                .array("contacts", contacts -> {
                    // Each contacts.object call appends one element, so the two calls give a
                    // contacts list of size 2, which invoke turns into two processed contacts.
                    contacts.object(c -> c
                        .setValue("type", "PHONE")
                        .setValue("value", "13800138000"));
                    
                    contacts.object(c -> c
                        .setValue("type", "EMAIL")
                        .setValue("value", "example@example.com"));
                })
                .build();
    }
    
    /**
     * 应用实现，处理流程中的数据
     */
    static class ProcessApplication implements Application {
        /**
         * compile does nothing, so the application keeps no state and does all its work in invoke.
         */
        @Override
        public void compile(VariableScope scope) {
            // 编译时不需要特殊处理
        }
        
        /**
         * Expects person to be a Map with a String name and a contacts entry that is null or a
         * List of Maps; any other shape fails with a ClassCastException, and a null person fails
         * with a NullPointerException on the first get.
         */
        @Override
        public void invoke(Execution e) {
            System.out.println(ResManager.loadKDString("处理数据...", "ParamDefinitionFlowExample_15095814", "ai-gai-core", new Object[0]));
            
            // 获取输入数据 - 直接作为Map处理
            @SuppressWarnings("unchecked")
            Map<String, Object> person = (Map<String, Object>) e.get("person");
            String name = (String) person.get("name");
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> contacts = (List<Map<String, Object>>) person.get("contacts");
            
            // 处理数据
            Object result = ParamValueBuilder.forDefinition(createResultParamDefinition())
                    .setValue("success", true == true)
                    .setValue("message", ResManager.loadKDString("处理成功", "ParamDefinitionFlowExample_15095815", "ai-gai-core", new Object[0]))
                    .setValue("processedName", ResManager.loadKDString("处理后: %1$s", "ParamDefinitionFlowExample_15095816", "ai-gai-core", new Object[]{name}))
                    .setValue("processTime", new java.util.Date())
                    .array("processedContacts", resultContacts -> {
                        // A null contacts list adds no processed entries rather than failing, so a
                        // person with only a name still gets a full result.
                        if (contacts != null) {
                            for (Map<String, Object> contact : contacts) {
                                // Each input contact yields one output contact, with type copied
                                // unchanged and value wrapped in the localized verified text; for
                                // example, the PHONE and EMAIL inputs give two processed entries
                                // with the same types in the same order.
                                resultContacts.object(c -> c
                                    .setValue("type", contact.get("type"))
                                    .setValue("value", ResManager.loadKDString("已验证: %1$s", "ParamDefinitionFlowExample_15095817", "ai-gai-core", new Object[]{contact.get("value")})));
                            }
                        }
                    })
                    .build();
            
            // 设置输出数据
            e.set("result", result);
        }
    }

    /**
     * 测试序列化和反序列化功能
     */
    private static void testSerialization(Flow flow, FlowRuntime runtime) {
        System.out.println("\n" + ResManager.loadKDString("测试序列化和反序列化...", "ParamDefinitionFlowExample_15095794", "ai-gai-core", new Object[0]));
        
        // Any exception from toJson, fromJson or the casts below is caught, printed with its stack
        // trace and not rethrown, so main still ends normally when the round trip fails.
        try {
            // 序列化流程状态
            java.util.Map<String, Object> serializedState = runtime.toJson();
            System.out.println(ResManager.loadKDString("已序列化流程状态", "ParamDefinitionFlowExample_15095795", "ai-gai-core", new Object[0]));
            
            // 反序列化流程状态
            FlowRuntime restoredRuntime = flow.fromJson(serializedState);
            System.out.println(ResManager.loadKDString("已反序列化为新的流程实例", "ParamDefinitionFlowExample_15095796", "ai-gai-core", new Object[0]));
            
            // 验证反序列化后的数据
            Object originalPerson = runtime.get("person");
            // Both runtimes are read by the same variable name, and Objects.equals then treats two
            // nulls as equal and otherwise defers to the stored value's equals method.
            Object restoredPerson = restoredRuntime.get("person");
            
            System.out.println(ResManager.loadKDString("验证person变量序列化/反序列化:", "ParamDefinitionFlowExample_15095797", "ai-gai-core", new Object[0]));
            System.out.println(ResManager.loadKDString("- 原始person: ", "ParamDefinitionFlowExample_15095798", "ai-gai-core", new Object[0]) + originalPerson);
            System.out.println(ResManager.loadKDString("- 恢复后person: ", "ParamDefinitionFlowExample_15095799", "ai-gai-core", new Object[0]) + restoredPerson);
            
            // 验证是否一致
            boolean personEquals = Objects.equals(originalPerson, restoredPerson);
            System.out.println(ResManager.loadKDString("person对象一致性: ", "ParamDefinitionFlowExample_15095800", "ai-gai-core", new Object[0]) + personEquals);
            
            // 如果不一致，深入比较内部数据
            if (!personEquals && originalPerson instanceof Map && restoredPerson instanceof Map) {
                // The field-by-field breakdown runs only when the two persons differ and both are
                // Maps; in any other case only the overall flag is printed.
                Map<?, ?> origMap = (Map<?, ?>) originalPerson;
                Map<?, ?> restMap = (Map<?, ?>) restoredPerson;
                
                // name and age are compared separately so that a mismatch can be traced to a
                // single field.
                System.out.println(ResManager.loadKDString("详细比较:", "ParamDefinitionFlowExample_15095801", "ai-gai-core", new Object[0]));
                System.out.println(ResManager.loadKDString("- 名称一致: ", "ParamDefinitionFlowExample_15095802", "ai-gai-core", new Object[0]) + Objects.equals(origMap.get("name"), restMap.get("name")));
                System.out.println(ResManager.loadKDString("- 年龄一致: ", "ParamDefinitionFlowExample_15095803", "ai-gai-core", new Object[0]) + Objects.equals(origMap.get("age"), restMap.get("age")));
                
                // 比较contacts列表
                List<?> origContacts = (List<?>) origMap.get("contacts");
                // Both casts require contacts to be a List or null; any other type throws
                // ClassCastException, which ends up in the outer catch.
                List<?> restContacts = (List<?>) restMap.get("contacts");
                
                boolean contactsEqual = Objects.equals(origContacts, restContacts);
                System.out.println(ResManager.loadKDString("- 联系方式一致: %s", "ParamDefinitionFlowExample_15095804", "ai-gai-core", new Object[]{contactsEqual}));
                
                // The per-element comparison is skipped when either list is null, since size() and
                // get() would throw on it.
                if (!contactsEqual && origContacts != null && restContacts != null) {
                    System.out.println(ResManager.loadKDString("%1$s联系方式数量: 原始=%2$s, 恢复=%3$s", "ParamDefinitionFlowExample_15095805", "ai-gai-core", new Object[]{"  ", origContacts.size(), restContacts.size()}));
                    // Looping only to the shorter size avoids an IndexOutOfBoundsException; extra
                    // elements in the longer list show up only in the printed counts, so sizes 2
                    // and 1 compare index 0 alone.
                    for (int i = 0; i < Math.min(origContacts.size(), restContacts.size()); i++) {
                        Object origItem = origContacts.get(i);
                        Object restItem = restContacts.get(i);
                        System.out.println(ResManager.loadKDString("%1$s联系方式[%2$s]一致: %3$s", "ParamDefinitionFlowExample_15095808", "ai-gai-core", new Object[]{"  ", i, Objects.equals(origItem, restItem)}));
                    }
                }
            }
            
            // 验证结果
            Object originalResult = runtime.getOutput().get(0);
            // The restored runtime's first output is compared the same way as person, but with no
            // breakdown, so a mismatch here shows only as false.
            Object restoredResult = restoredRuntime.getOutput().get(0);
            
            boolean resultEquals = Objects.equals(originalResult, restoredResult);
            // The final verdict below reports success only when both personEquals and resultEquals
            // are true.
            System.out.println(ResManager.loadKDString("result对象一致性: ", "ParamDefinitionFlowExample_15095809", "ai-gai-core", new Object[0]) + resultEquals);
            
            // 最终结论
            System.out.println(ResManager.loadKDString("序列化/反序列化测试", "ParamDefinitionFlowExample_15095810", "ai-gai-core", new Object[0]) + (personEquals && resultEquals ? ResManager.loadKDString("成功", "ParamDefinitionFlowExample_15095812", "ai-gai-core", new Object[0]) : ResManager.loadKDString("失败", "ParamDefinitionFlowExample_15095811", "ai-gai-core", new Object[0])));
            
        } catch (Exception e) {
            System.err.println(ResManager.loadKDString("序列化/反序列化测试失败: %1$s", "ParamDefinitionFlowExample_15095813", "ai-gai-core", new Object[]{e.getMessage()}));
            e.printStackTrace();
        }
    }
}
