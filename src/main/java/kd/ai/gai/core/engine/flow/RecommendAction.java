/*
 * Holds the settings of a recommendation node: whether it is on, the question, how and how many
 * items to recommend, repository ids, a similarity value, the model, a prompt and model
 * parameters. The nested GenerateWay enum maps the stored strings "qa" and "llm" to constants with
 * localized descriptions. The action keeps generateWay as the raw string, so callers convert it
 * with parseByValue.
 */
package kd.ai.gai.core.engine.flow;

import java.util.List;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

import org.apache.commons.lang3.StringUtils;

public class RecommendAction extends Action {

    private static final long serialVersionUID = 8036144950254250437L;

    public enum GenerateWay {
        QA("qa", new MultiLangEnumBridge("QA库读取", "RecommendAction_0", "ai-gai-core")),
        LLM("llm", new MultiLangEnumBridge("大模型生成", "RecommendAction_1", "ai-gai-core"));
        private final String value;
        private final MultiLangEnumBridge desc;

        GenerateWay(String value, MultiLangEnumBridge desc) {
            this.value = value;
            this.desc = desc;
        }

        /**
         * Compares with StringUtils.equals, which is null-safe and case-sensitive. Example: "qa"
         * gives QA, while "QA", null or any other string falls through the loop and returns null.
         */
        public static GenerateWay parseByValue(String value) {
            GenerateWay[] values = GenerateWay.values();
            for (GenerateWay generateWay : values) {
                if (StringUtils.equals(generateWay.getValue(), value)) {
                    return generateWay;
                }
            }
            return null;
        }

        public String getValue() {
            return value;
        }

        /**
         * Loads the localized text through the bridge on every call.
         */
        public String getDesc() {
            return desc.loadKDString();
        }

        /**
         * Prints desc through its own toString, not the localized text that getDesc returns.
         */
        @Override
        public String toString() {
            return "GenerateWay{" +
                    "value='" + value + '\'' +
                    ", desc='" + desc + '\'' +
                    '}';
        }
    }

    /**
     * 相似度
     */
    private Float similarity;

    /**
     * Boxed types, so each of these may be null, and unboxing one into a primitive would throw
     * NullPointerException.
     */
    private Boolean             enable;            //	是否启用
    private String              question;          //	用户提问文本
    /**
     * Holds the raw value. GenerateWay.parseByValue turns it into a constant and returns null when
     * it is neither "qa" nor "llm".
     */
    private String              generateWay;       //	推荐方式
    private Integer             generateNum;       //	推荐个数
    private List<Long>          repoIdList;        //	文件库Id
    private String              llmNumber;         //	语言模型
    private String              userPrompt;        //	用户提示词
    /**
     * 模型参数
     */
    private  String modelParams;
    public Float getSimilarity() {
        return similarity;
    }

    public void setSimilarity(Float similarity) {
        this.similarity = similarity;
    }

    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getGenerateWay() {
        return generateWay;
    }

    public void setGenerateWay(String generateWay) {
        this.generateWay = generateWay;
    }

    public Integer getGenerateNum() {
        return generateNum;
    }

    public void setGenerateNum(Integer generateNum) {
        this.generateNum = generateNum;
    }

    public List<Long> getRepoIdList() {
        return repoIdList;
    }

    public void setRepoIdList(List<Long> repoIdList) {
        this.repoIdList = repoIdList;
    }

    public String getLlmNumber() {
        return llmNumber;
    }

    public void setLlmNumber(String llmNumber) {
        this.llmNumber = llmNumber;
    }

    public String getUserPrompt() {
        return userPrompt;
    }

    public void setUserPrompt(String userPrompt) {
        this.userPrompt = userPrompt;
    }

    public String getModelParams(){
        return modelParams;
    }

    public void setModelParams(String modelParams){
        this.modelParams = modelParams;
    }

    /**
     * Includes the inherited id and name, but leaves out modelParams.
     */
    @Override
    public String toString() {
        return "RecommendAction{" +
                "enable=" + enable +
                ", question='" + question + '\'' +
                ", generateWay='" + generateWay + '\'' +
                ", generateNum=" + generateNum +
                ", repoIdList=" + repoIdList +
                ", similarity=" + similarity +
                ", llmNumber='" + llmNumber + '\'' +
                ", userPrompt='" + userPrompt + '\'' +
                ", id=" + id +
                ", name='" + name + '\'' +
                '}';
    }
}
