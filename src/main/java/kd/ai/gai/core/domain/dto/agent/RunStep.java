/*
 * Records one step of a run, linked to its Run by runId and identified by runStepId; its details
 * and status are plain strings that are written and read elsewhere.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.io.Serializable;

/**
 * 运行中的一个步骤：所属运行、步骤类型（工具名，可为 "名称|操作名"）、智能体技能类型、步骤明细与状态。
 */
public class RunStep implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long runId;
    private Long runStepId;
    private String type;
    private String agentSkillType;
    private String stepDetailsTag;
    private String stepStatus;

    public RunStep() {
    }

    public Long getRunId() {
        return runId;
    }

    public void setRunId(Long runId) {
        this.runId = runId;
    }

    public Long getRunStepId() {
        return runStepId;
    }

    public void setRunStepId(Long runStepId) {
        this.runStepId = runStepId;
    }

    /**
     * The tool name, possibly followed by a bar and an operation name, as in "weather|forecast"; a
     * value with no bar names the tool alone.
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAgentSkillType() {
        return agentSkillType;
    }

    public void setAgentSkillType(String agentSkillType) {
        this.agentSkillType = agentSkillType;
    }

    /**
     * Step details as text, not parsed here, so malformed content goes unnoticed until someone
     * parses it.
     */
    public String getStepDetailsTag() {
        return stepDetailsTag;
    }

    public void setStepDetailsTag(String stepDetailsTag) {
        this.stepDetailsTag = stepDetailsTag;
    }

    public String getStepStatus() {
        return stepStatus;
    }

    public void setStepStatus(String stepStatus) {
        this.stepStatus = stepStatus;
    }
}
