/*
 * Pairs a raw model reply string with a flag that says whether it came from a stream, so a parser
 * can choose how to read it; the no-arg constructor leaves stream false and result null.
 */
package kd.ai.gai.core.domain.llm.base;

/**
 * 待解析的大模型返回：是否流式，以及原始文本（流式时为一行数据）。
 */
public class ModelResultParam {

    private boolean stream;
    private String result;

    public ModelResultParam() {
    }

    public ModelResultParam(boolean stream, String result) {
        this.stream = stream;
        this.result = result;
    }

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
