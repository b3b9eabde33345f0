package kd.ai.gai.core.enuz;

/**
 * 引用附件类型：参考资料卡片中每一项的来源。Constant names are sent to the client as they are
 * (the annotation type is AttType.document.name()), so they stay lower case.
 */
public enum AttType {
    // 文档
    document,
    // 单据
    bill,
    // 代码
    code,
    // 知识（网页、外部知识等链接）
    knowledge,
}
