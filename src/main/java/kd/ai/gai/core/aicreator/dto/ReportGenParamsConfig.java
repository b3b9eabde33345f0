/*
 * Carries report-generation settings: whether copying a report also copies its process, and
 * whether the process configuration page can be edited. It also holds the ids of three processes,
 * used for outline parsing, report generation and highlighting. Each new instance starts with
 * fixed default ids and flags, which setters may override per instance.
 */
package kd.ai.gai.core.aicreator.dto;

public class ReportGenParamsConfig {
    // 复制报表时，是否携带流程
    private Boolean copyProcess = true;

    /**
     * The process ids are primitive longs and always have a value; the two flags are Boolean
     * wrappers and can be set to null.
     */
    private long outlineParseProcessId = 2464051657407752192L;

    private long reportGenProcessId = 2464051778581195776L;

    private long highLightProcessId = 2464051884663532544L;

    // 流程配置页面是否、可填写、可调整流程
    private Boolean processCfgVisible = false;

    public Boolean getCopyProcess() {
        return copyProcess;
    }

    public void setCopyProcess(Boolean copyProcess) {
        this.copyProcess = copyProcess;
    }

    public Boolean getProcessCfgVisible() {
        return processCfgVisible;
    }

    public void setProcessCfgVisible(Boolean processCfgVisible) {
        this.processCfgVisible = processCfgVisible;
    }

    public long getOutlineParseProcessId() {
        return outlineParseProcessId;
    }

    public void setOutlineParseProcessId(long outlineParseProcessId) {
        this.outlineParseProcessId = outlineParseProcessId;
    }

    public long getReportGenProcessId() {
        return reportGenProcessId;
    }

    public void setReportGenProcessId(long reportGenProcessId) {
        this.reportGenProcessId = reportGenProcessId;
    }

    public long getHighLightProcessId() {
        return highLightProcessId;
    }

    public void setHighLightProcessId(long highLightProcessId) {
        this.highLightProcessId = highLightProcessId;
    }
}
