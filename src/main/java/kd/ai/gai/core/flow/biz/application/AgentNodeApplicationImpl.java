package kd.ai.gai.core.flow.biz.application;

/**
 * 代理节点执行器
 */
public class AgentNodeApplicationImpl {}
