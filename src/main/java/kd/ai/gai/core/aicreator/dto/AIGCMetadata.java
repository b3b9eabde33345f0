/*
 * Holds the seven identification fields attached to generated content: a label, a producer code
 * and id, a propagator code and id, and two reserved extension slots. Values are set through the
 * constructors or setters. They are read back either as a debug string or as a flat JSON object
 * whose keys match the capitalized field names exactly. Every field starts as an empty string, so
 * an object built with the no-argument or one-argument constructor still renders every key, each
 * with an empty value.
 */
package kd.ai.gai.core.aicreator.dto;

import java.io.Serializable;

/**
 * 生成内容的标识元数据。
 */
public class AIGCMetadata implements Serializable {

    /**
     * A fixed serialVersionUID keeps Java serialization from rejecting stored instances after
     * compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 合成标识。
     */
    private String Label = "";
    /**
     * 内容制作方编码。
     */
    private String ContentProducer = "";

    /**
     * 内容制作编号。
     */
    private String ProduceID = "";

    /**
     * 预留字段1，扩展内容
     */
    private String ReservedCode1 = "";

    /**
     * 内容传播方编码。
     */
    private String ContentPropagator = "";

    /**
     * 内容传播编号。
     */
    private String PropagateID = "";

    /**
     * 预留字段2，扩展内容
     */
    private String ReservedCode2 = "";

    public AIGCMetadata() {
    }

    /**
     * Sets only ReservedCode1; the other six fields keep their empty-string defaults.
     */
    public AIGCMetadata(String reservedCode1) {
        ReservedCode1 = reservedCode1;
    }

    /**
     * Each argument goes to the field of the same name. Passing null replaces the empty default,
     * and both string outputs then show the word null for that field.
     */
    public AIGCMetadata(String label, String contentProducer, String produceID, String reservedCode1, String contentPropagator, String propagateID, String reservedCode2) {
        Label = label;
        ContentProducer = contentProducer;
        ProduceID = produceID;
        ReservedCode1 = reservedCode1;
        ContentPropagator = contentPropagator;
        PropagateID = propagateID;
        ReservedCode2 = reservedCode2;
    }

    public String getLabel() {
        return Label;
    }

    public void setLabel(String label) {
        Label = label;
    }

    public String getContentProducer() {
        return ContentProducer;
    }

    public void setContentProducer(String contentProducer) {
        ContentProducer = contentProducer;
    }

    public String getProduceID() {
        return ProduceID;
    }

    public void setProduceID(String produceID) {
        ProduceID = produceID;
    }

    public String getReservedCode1() {
        return ReservedCode1;
    }

    public void setReservedCode1(String reservedCode1) {
        ReservedCode1 = reservedCode1;
    }

    public String getContentPropagator() {
        return ContentPropagator;
    }

    public void setContentPropagator(String contentPropagator) {
        ContentPropagator = contentPropagator;
    }

    public String getPropagateID() {
        return PropagateID;
    }

    public void setPropagateID(String propagateID) {
        PropagateID = propagateID;
    }

    public String getReservedCode2() {
        return ReservedCode2;
    }

    public void setReservedCode2(String reservedCode2) {
        ReservedCode2 = reservedCode2;
    }

    @Override
    public String toString() {
        // The text starts with ContentPropagateBean rather than this class name, so log searches
        // must look for that prefix.
        return "ContentPropagateBean{" +
                "Label='" + Label + '\'' +
                ", ContentProducer='" + ContentProducer + '\'' +
                ", ProduceID='" + ProduceID + '\'' +
                ", ReservedCode1='" + ReservedCode1 + '\'' +
                ", ContentPropagator='" + ContentPropagator + '\'' +
                ", PropagateID='" + PropagateID + '\'' +
                ", ReservedCode2='" + ReservedCode2 + '\'' +
                '}';
    }

    /**
     * Builds the JSON by plain concatenation, with each value placed between quotes verbatim and
     * no escaping. A value must therefore contain no quote, backslash or control character for the
     * output to parse. Key order is fixed: a default instance gives
     * {"Label":"","ContentProducer":"", and so on, ending with "ReservedCode2":""}.
     */
    public String toJSONString() {
        return "{" +
                "\"Label\":\"" + Label +  "\"," +
                "\"ContentProducer\":\"" + ContentProducer +  "\"," +
                "\"ProduceID\":\"" +  ProduceID +  "\"," +
                "\"ReservedCode1\":\"" + ReservedCode1 +  "\"," +
                "\"ContentPropagator\":\"" + ContentPropagator +  "\"," +
                "\"PropagateID\":\"" + PropagateID +  "\"," +
                "\"ReservedCode2\":\"" + ReservedCode2 +  "\"" +
                "}";
    }
}
