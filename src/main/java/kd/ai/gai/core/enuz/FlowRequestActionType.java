/*
 * A plain enum with no fields whose lowerCamelCase constant names are the strings that name()
 * returns and valueOf accepts.
 */
package kd.ai.gai.core.enuz;

public enum FlowRequestActionType {

    /**
     * init and initial are separate constants. valueOf matches the exact, case-sensitive name, so
     * "init" and "initial" resolve to different values.
     */
    init,
    editFlow,

    newNode,
    delNode,
    editNode,
    //保存
    saveFlow,
    exitFlow,

    loadFlowTemplate,

    preSaveNodeCheck,
    preSaveNodeCheckEnd,

    // 批量操作节点
    batchNode,
    // 提示框
    showToast,
    initial,
    refreshChat,

    chat,
    newChat,
    stopStream,
    keepAlive,
    preview,

    showBillForm,
    forward,
    //文件保存
    saveFile,
    showNotification,
    showAgreement,
    //预启动
    preStartFlowDebug,

    /**
     * The debug constants start, stop, quit and query a flow debug session. preStartFlowDebug is
     * declared separately above them.
     */
    startFlowDebug,
    stopFlowDebug,
    quitFlowDebug,
    queryDebugConciseInfo,
    queryDebugCompleteInfo,
    checkFlowExecution,

    lockFlowEdit,
    unlockFlowEdit,

    confirmCard,

    /**
     * The codeEdit constants are grouped by a shared prefix. Nothing in this enum enforces an
     * order between them.
     */
    codeEditInit,
    codeEditClose,
    codeEditExecute,
    codeEditFillInput,
    codeEditParseToOutput,
    codeEditSendGetData,
    codeEditGetData,

    conditionSaveNotice,
    conditionSave,

}
