/*
 * Labels sources by a localized business name and a business number that starts equal to the
 * constant's own name, e.g. PROCESS has bizNum PROCESS.
 */
package kd.ai.gai.core.enuz;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 来源编码
 */
public enum SourceCodeEnum {

    /**
     * 工作流
     */
    PROCESS(new MultiLangEnumBridge("任务流", "SourceCodeEnum_0","ai-gai-core"), "PROCESS"),
    /**
     * 智能体
     */
    AGENT(new MultiLangEnumBridge("智能体", "SourceCodeEnum_1","ai-gai-core"), "AGENT"),
    /**
     * 提示词
     */
    PROMPT(new MultiLangEnumBridge("提示词", "SourceCodeEnum_2","ai-gai-core"), "PROMPT"),
    /**
     * 旧文档数据
     */
    OLDREPODOC(new MultiLangEnumBridge("老文档新知识库", "SourceCodeEnum_3","ai-gai-core"), "OLDREPODOC"),
    /**
     * 老的结构化数据
     */
    OLDREPOSTRUCTURED(new MultiLangEnumBridge("老结构化知识库", "SourceCodeEnum_4","ai-gai-core"), "OLDREPOSTRUCTURED"),
	
    /**
     * 新文档
     */
    NEWREPO(new MultiLangEnumBridge("新知识库", "SourceCodeEnum_5","ai-gai-core"), "NEWREPO"),
    ;

    private MultiLangEnumBridge bizName;
    private String bizNum;

    private SourceCodeEnum(MultiLangEnumBridge bizName, String bizNum) {
        this.bizName = bizName;
        this.bizNum = bizNum;
    }

    public String getBizName() {
        return bizName.loadKDString();
    }

    /**
     * Replaces the bridge on the shared constant, so every later getBizName call by any caller
     * sees the new text; the new bridge has an empty resource key under the same project.
     */
    public void setBizName(String bizName) {
        this.bizName = new MultiLangEnumBridge(bizName,"","ai-gai-core");
    }

    public String getBizNum() {
        return bizNum;
    }

    /**
     * Also mutates shared enum state, after which bizNum no longer has to equal the constant name.
     */
    public void setBizNum(String bizNum) {
        this.bizNum = bizNum;
    }
}
