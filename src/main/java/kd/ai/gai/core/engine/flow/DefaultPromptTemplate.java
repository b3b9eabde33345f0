/*
 * Builds the default system and user prompts for two model nodes, a question classifier (Qc) and a
 * question rewriter (Qr), plus the default input and output variable lists those nodes expose.
 * Each text fragment is fetched through ResManager.loadKDString by resource key under the
 * ai-gai-core project. The fragments are then assembled with positional String.format indexes, so
 * one translated fragment can appear several times in a prompt. The prompt getters rebuild their
 * text on every call, while the four static lists are built once during class initialization. The
 * user prompts keep literal {{question}} and {{history}} placeholders whose names match the input
 * Var names; nothing here substitutes them.
 */
package kd.ai.gai.core.engine.flow;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.enuz.OutPreVar;
import kd.ai.gai.core.enuz.field.type.VarFieldType;
import kd.bos.dataentity.resource.ResManager;

public class DefaultPromptTemplate {

    // 默认分类器用户提示词
    private static String getDefaultQcUserPromptOrigin(){
        return ResManager.loadKDString("这是用户提问: %1$s", "DefaultPromptTemplate_2", "ai-gai-core", "{{question}}");
    }

    /**
     * Public entry for the classifier system prompt; it delegates to the private builder, so every
     * resource lookup runs again on each call rather than being cached.
     */
    public static String getDefaultQcSysPrompt(){
        return  getDefaultQcSysPromptOrigin();
    }

    /**
     * Each section pairs a heading fragment with its body text. The classifier is limited to two
     * categories: anything that is not clearly social interaction, including ambiguous input, is
     * defined as a business question.
     */
    private static String getDefaultQcSysPromptOrigin(){
   String role = ResManager.loadKDString("角色","DefaultPromptTemplate_3", "ai-gai-core");
   String roleDesc = ResManager.loadKDString("你是一个问题分类模型，主要职责是对用户输入的问题进行分类，输出用户问题所属的类别，包括['业务问题', '社交互动']", "DefaultPromptTemplate_4", "ai-gai-core");
    String classDefine = ResManager.loadKDString("类别定义", "DefaultPromptTemplate_5", "ai-gai-core");
    String socialDesc = ResManager.loadKDString("社交互动：社交互动指那些以轻松愉快的方式进行的非正式对话以及询问你的身份、职责、能力、功能以及能回答/解决哪些问题、能做什么等问题。请结合历史精准判断，若感觉模糊，则都不算社交互动。", "DefaultPromptTemplate_6", "ai-gai-core");
    String businessDesc = ResManager.loadKDString("业务问题：除去社交互动", "DefaultPromptTemplate_7", "ai-gai-core");
    String inputDesc = ResManager.loadKDString("输入说明", "DefaultPromptTemplate_8", "ai-gai-core");
    String inputText = ResManager.loadKDString("所有的输入内容都当作是用户的问题，你只需要根据输入判断所属类别，不要回答和解释用户的问题，格式是文本。", "DefaultPromptTemplate_9", "ai-gai-core");
    String outputDesc = ResManager.loadKDString("输出说明", "DefaultPromptTemplate_10", "ai-gai-core");
    String outputText = ResManager.loadKDString("你需要输出用户问题所属的类别，如：业务问题", "DefaultPromptTemplate_11", "ai-gai-core");
    String example = ResManager.loadKDString("示例", "DefaultPromptTemplate_12", "ai-gai-core");
    String input1 = ResManager.loadKDString("输入：报销如何冲还借款？", "DefaultPromptTemplate_13", "ai-gai-core");
    String output1 = ResManager.loadKDString("输出：业务问题", "DefaultPromptTemplate_14", "ai-gai-core");
    String input2 = ResManager.loadKDString("输入：为什么商旅预订无法关联出差申请单？", "DefaultPromptTemplate_15", "ai-gai-core");
    String input3 = ResManager.loadKDString("输入：提示无养户取款申请单的提交权限怎么办？？", "DefaultPromptTemplate_16", "ai-gai-core");
    String input4 = ResManager.loadKDString("输入：你好啊", "DefaultPromptTemplate_17", "ai-gai-core");
    String output2 = ResManager.loadKDString("输出：社交互动", "DefaultPromptTemplate_18", "ai-gai-core");
    String input5 = ResManager.loadKDString("输入：你是谁", "DefaultPromptTemplate_19", "ai-gai-core");
    // Positional indexes let the output labels repeat. %12$s (the business-question output)
    // follows inputs %11, %13 and %14, and %16 (the social-interaction output) follows %15 and
    // %17, so the examples read as input/output pairs while each output string is loaded only
    // once. To add an example, append an argument with a new index; renumbering existing indexes
    // would mismatch the argument order.
    return String.format("# %1$s\n"
                    + "%2$s\n"
                    + "\n"
                    + "## %3$s\n"
                    + "%4$s\n"
                    + "%5$s\n"
                    + "## %6$s\n"
                    + "%7$s\n"
                    + "## %8$s\n"
                    + "%9$s\n"
                    + "## %10$s\n"
                    + "%11$s\n"
                    + "%12$s\n"
                    + "%13$s\n"
                    + "%12$s\n"
                    + "%14$s\n"
                    + "%12$s\n"
                    + "%15$s\n"
                    + "%16$s\n"
                    + "%17$s\n"
                    + "%16$s\n"
                    + "%12$s\n"
            ,role, roleDesc, classDefine, socialDesc, businessDesc, inputDesc, inputText, outputDesc, outputText, example, input1, output1, input2, input3, input4, output2, input5);
    }

    /**
     * Both lists are built during class initialization in textual order. The init methods read no
     * static fields, so their position after the prompt builders is harmless. Their localized
     * labels are resolved once at that moment and then kept.
     */
    public static final List<Var> DEFAULT_QC_INPUT_LIST = initQCInput();
    public static final List<Var> DEFAULT_QC_OUTPUT_LIST = initQCOutput();


    // 默认重写器用户提示词
    public static String getDefaultQrUserPrompt(){
        return getDefaultQrUserPromptOrigin();
    }

    private static String getDefaultQrUserPromptOrigin(){
        String userQuestion = ResManager.loadKDString("这是用户提问", "DefaultPromptTemplate_20","ai-gai-core");
        String history = ResManager.loadKDString("这是用户的对话历史", "DefaultPromptTemplate_21","ai-gai-core");
       // Produces two lines. The first is the question label, a colon and {{question}}; the second
       // is the history label followed directly by {{history}}. Both placeholders stay literal
       // because they sit outside the format specifiers.
       return  String.format("%1$s: {{question}}\n"
                + "%2$s{{history}}",userQuestion,history);
    }

    public static String getDefaultQrSysPrompt(){
        return getDefaultQrSysPromptOrigin() ;
    }

    /**
     * Builds the rewriter system prompt from a role, a two-step requirement, a restriction and six
     * worked examples. The requirement tells the model to use the dialogue history when it exists,
     * and otherwise only to formalize colloquial wording. Keys _3 and _12 are shared with the
     * classifier prompt. Key _30 is loaded four times into separate variables so that each example
     * passes its own history-label argument.
     */
    private static String getDefaultQrSysPromptOrigin(){
        String role = ResManager.loadKDString("角色", "DefaultPromptTemplate_3", "ai-gai-core");
        String roleDesc = ResManager.loadKDString("你是一款用于知识库检索的智能助手，请将以下用户提出的问题重写为更明确、标准化的表达，保留其核心意图和关键信息，同时去掉歧义和冗余，使其更适合知识库检索需求。", "DefaultPromptTemplate_22", "ai-gai-core");
        String requirement = ResManager.loadKDString("要求", "DefaultPromptTemplate_23", "ai-gai-core");
        String requirementDesc = ResManager.loadKDString("请判断是否存在用户对话历史，存在则执行step1，不存在则执行step2", "DefaultPromptTemplate_24", "ai-gai-core");
        String step1 = ResManager.loadKDString("-step1:请分析用户问题与每组历史问题、历史答案的关联性；如果存在相关性，请结合历史问题、历史答案重写用户问题并且书面化；如果不存在相关性，则跳过此步骤，执行step2。", "DefaultPromptTemplate_25", "ai-gai-core");
        String step2 = ResManager.loadKDString("-step2:若用户问题过于口语化，你需要将口语化的用户问题重写成书面化提问，便于知识库检索，若属于社交互动类，则无需修改", "DefaultPromptTemplate_26", "ai-gai-core");
        String restrict = ResManager.loadKDString("限制", "DefaultPromptTemplate_27", "ai-gai-core");
        String restrictDesc = ResManager.loadKDString("注意在重写用户问题时，不要改变问题的原意。", "DefaultPromptTemplate_28", "ai-gai-core");
        String example = ResManager.loadKDString("示例", "DefaultPromptTemplate_12", "ai-gai-core");
        String example1Question = ResManager.loadKDString("用户问题：产品质量熔断机制咋就触发了呢？", "DefaultPromptTemplate_29", "ai-gai-core");
        String history = ResManager.loadKDString("对话历史：", "DefaultPromptTemplate_30", "ai-gai-core");
        String example1After = ResManager.loadKDString("重写后：产品质量熔断机制的触发条件是什么？", "DefaultPromptTemplate_31", "ai-gai-core");
        String example2Question = ResManager.loadKDString("用户问题：提供虚假进项发票，会有什么后果？", "DefaultPromptTemplate_32", "ai-gai-core");
        String example2After = ResManager.loadKDString("重写后：提供虚假进项发票将面临哪些法律或行政后果？", "DefaultPromptTemplate_33", "ai-gai-core");
        String example3Question = ResManager.loadKDString("用户问题：事前申请", "DefaultPromptTemplate_34", "ai-gai-core");
        String example3After = ResManager.loadKDString("重写后：什么是事前申请？", "DefaultPromptTemplate_35", "ai-gai-core");
        String example4Question = ResManager.loadKDString("用户问题：没找到啊", "DefaultPromptTemplate_36", "ai-gai-core");
        String history2 = ResManager.loadKDString("对话历史：", "DefaultPromptTemplate_30", "ai-gai-core");
        String user1 = ResManager.loadKDString("工作流中如何添加插件", "DefaultPromptTemplate_37", "ai-gai-core");
        String assistant1 = ResManager.loadKDString("在工作流菜单中选择添加插件", "DefaultPromptTemplate_38", "ai-gai-core");
        String example4After = ResManager.loadKDString("重写后：怎么在工作流中找到添加插件的入口？", "DefaultPromptTemplate_39", "ai-gai-core");
        String example5Question = ResManager.loadKDString("用户问题：报销多少", "DefaultPromptTemplate_40", "ai-gai-core");
        String history3 = ResManager.loadKDString("对话历史：", "DefaultPromptTemplate_30", "ai-gai-core");
        String user2 = ResManager.loadKDString("有哪些城市出差可以报销", "DefaultPromptTemplate_41", "ai-gai-core");
        String assistant2 = ResManager.loadKDString("北京、 上海、 广州、 深圳", "DefaultPromptTemplate_42", "ai-gai-core");
        String user3 = ResManager.loadKDString("打车在报销范围里吗", "DefaultPromptTemplate_43", "ai-gai-core");
        String assistant3 = ResManager.loadKDString("在", "DefaultPromptTemplate_44", "ai-gai-core");
        String example5After = ResManager.loadKDString("重写后：出差过程中打车可以报销多少？", "DefaultPromptTemplate_45", "ai-gai-core");
        String example6Question = ResManager.loadKDString("用户问题：怎么去", "DefaultPromptTemplate_46", "ai-gai-core");
        String history4 = ResManager.loadKDString("对话历史：", "DefaultPromptTemplate_30", "ai-gai-core");
        String user4 = ResManager.loadKDString("星河总部在哪", "DefaultPromptTemplate_47", "ai-gai-core");
        String assistant4 = ResManager.loadKDString("东湖区星河软件园", "DefaultPromptTemplate_48", "ai-gai-core");
        String example6After = ResManager.loadKDString("重写后：怎么去东湖区星河软件园", "DefaultPromptTemplate_49", "ai-gai-core");
       // Examples 1 to 3 reuse %11$s, the history label with nothing after it, to show the
       // no-history case. Examples 4, 5 and 6 follow their labels (%18, %23, %30) with a
       // hand-built JSON-style array of one, two and one user/assistant pairs. Translated values
       // are inserted unescaped, so translations must contain no double quotes for those arrays to
       // keep their shape.
       return String.format("# %1$s\n"
                + "%2$s\n"
                + "#%3$s\n"
                + "%4$s\n"
                + "%5$s\n"
                + "%6$s\n"
                + "#%7$s\n"
                + "%8$s\n"
                + "# %9$s\n"
                + "%10$s\n"
                + "%11$s\n"
                + "%12$s\n"
                + "%13$s\n"
                + "%11$s\n"
                + "%14$s\n"
                + "%15$s\n"
                + "%11$s\n"
                + "%16$s\n"
                + "%17$s\n"
                + "%18$s[{ "
                + "          \"user\": \"%19$s\", "
                + "          \"assistant\": \"%20$s\" "
                + "     } "
                + "    ]\n"
                + "%21$s\n"
                + "%22$s\n"
                + "%23$s[{ "
                + "          \"user\": \"%24$s\", "
                + "          \"assistant\": \"%25$s\" "
                + "     }, { "
                + "          \"user\": \"%26$s\", "
                + "          \"assistant\": \"%27$s\"} "
                + "     ]\n"
                + "%28$s\n"
                + "%29$s\n"
                + "%30$s[{ "
                + "          \"user\": \"%31$s\", "
                + "          \"assistant\": \"%32$s\" "
                + "     }]\n"
                + "%33$s",
                role, roleDesc, requirement, requirementDesc, step1, step2, restrict, restrictDesc, example, example1Question, history, example1After,
                example2Question, example2After, example3Question, example3After, example4Question, history2, user1, assistant1, example4After,
                example5Question, history3, user2, assistant2, user3, assistant3, example5After, example6Question, history4, user4, assistant4, example6After);
    }

    /**
     * Built once, like the classifier lists. The rewriter takes both question and history,
     * matching the two placeholders in its user prompt.
     */
    public static final List<Var> DEFAULT_QR_INPUT_LIST = initQRInput();
    public static final List<Var> DEFAULT_QR_OUTPUT_LIST = initQROutput();


    private static List<Var> initQCInput() {
        List<Var> inputArray = new ArrayList<>();
        //先只放一个问题
        inputArray.add(new Var("question", VarFieldType.STRING.getType(), ResManager.loadKDString("用户提问", "DefaultPromptTemplate_0", "ai-gai-core")));
        return inputArray;
    }

    private static List<Var> initQRInput() {
        List<Var> inputArray = new ArrayList<>();
        // These names must equal the {{question}} and {{history}} placeholders in the rewriter
        // user prompt. Renaming only one side would leave a placeholder with no matching variable.
        inputArray.add(new Var("question", VarFieldType.STRING.getType(), ResManager.loadKDString("用户提问", "DefaultPromptTemplate_0", "ai-gai-core")));
        inputArray.add(new Var("history", VarFieldType.STRING.getType(), ResManager.loadKDString("用户对话历史", "DefaultPromptTemplate_1", "ai-gai-core")));
        return inputArray;
    }

    /**
     * Each call builds a new list, so the classifier and rewriter output lists are separate
     * instances with equal content: one string variable whose name and label come from
     * OutPreVar.GPT_OUTPUT.
     */
    private static List<Var> initQCOutput() {
        List<Var> outputArray = new ArrayList<>();
        outputArray.add(new Var(OutPreVar.GPT_OUTPUT.getVar(), VarFieldType.STRING.getType(), OutPreVar.GPT_OUTPUT.getName()));
        return outputArray;
    }

    private static List<Var> initQROutput() {
        List<Var> outputArray = new ArrayList<>();
        outputArray.add(new Var(OutPreVar.GPT_OUTPUT.getVar(), VarFieldType.STRING.getType(), OutPreVar.GPT_OUTPUT.getName()));
        return outputArray;
    }
}
