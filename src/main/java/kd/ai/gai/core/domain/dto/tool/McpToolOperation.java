package kd.ai.gai.core.domain.dto.tool;

/**
 * MCP工具操作定义
 */
public class McpToolOperation extends ToolOperation {

}
