package kd.ai.gai.core.enuz;

/**
 * 转发类型：告诉前端转发动作由谁处理。toString (the constant name) is what the forward payload
 * carries as "type".
 */
public enum ForwardType {
    // 由 Java 插件节点处理
    javaAction,
}
