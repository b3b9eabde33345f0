/*
 * Names the action types a response carries; the constants hold no fields, so each one's identity
 * is only its name and ordinal.
 */
package kd.ai.gai.core.enuz;

/**
 * 响应时action的类型
 */
public enum ResultActionType {
    /**
     * Names mix camelCase and snake_case (think_chat); name() and toString() return them exactly
     * as written, so renaming a constant changes its text and reordering changes its ordinal.
     */
    initial,
    simpleChatInitial,
    generateHtmlChatInitial,
    processList,
    think_chat,
    chat,
    openWorkFlow,
    multiMsg,
    error,
    fakeOk,
    ok,
    streamStart,
    streamDone,
    stopStream,
    confirmCard,
    forward,
    injectInfo,
    getChatInfo,
    waiting,
    waitingDone,
    chatBottom,
    // 结束输出
    endOutput,
    // 更改配置信息
    changeConfig,
    selectProcess,
    userAgree,
    saveFileResult,
    newChat,
    getChatInfoList,
    getChatItemList,
    userChat,
    runStepChat,
    initAgentPlayground,
    getAgentList,
    renameChat,
    deleteChat,
    saveMsgFeedback,
    queryTraceLogs,
    agentEdit,
    identifySkill,
    preSaveSkillList,
    recommendQuestion,
    historyInit,
    openAudio,
	// 图片信息检测
	vision,
	// 文件解析
	fileParse,
    // 重新刷新表头的流程配置
    refreshFLowConfig,
    // 更新会话工具标签
    updateChatSessionTag,
    // 指标检测
    indicatorList,
    // word列表
    generateWord;
}
