// Stand-in for the host platform class kd.bos.coderule.api.CodeRuleInfo: an entity's numbering rule
// (prefix, date part, sequence length).
package kd.bos.coderule.api;

public class CodeRuleInfo {
    private String entityNumber;
    private String prefix;
    private String datePattern = "yyyyMMdd";
    private int seqLength = 6;

    public CodeRuleInfo() {
    }

    public CodeRuleInfo(String entityNumber, String prefix) {
        this.entityNumber = entityNumber;
        this.prefix = prefix;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getDatePattern() {
        return datePattern;
    }

    public void setDatePattern(String datePattern) {
        this.datePattern = datePattern;
    }

    public int getSeqLength() {
        return seqLength;
    }

    public void setSeqLength(int seqLength) {
        this.seqLength = seqLength;
    }
}
