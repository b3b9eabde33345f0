/*
 * Defines the labels used when describing tool calls. Each constant pairs a lookup key with
 * localized text.
 */
package kd.ai.gai.core.engine.agent.tool;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 工具调用参数
 *
 */
public enum ToolParamDesc {


	NAME("name", new MultiLangEnumBridge("名称: ", "ToolParamDesc_0", "ai-gai-core")),
	DESC("desc", new MultiLangEnumBridge("描述: ", "ToolParamDesc_1", "ai-gai-core")),
	PARAM("param", new MultiLangEnumBridge("参数： ", "ToolParamDesc_2", "ai-gai-core")),
	NULL("NULL", new MultiLangEnumBridge("工具调用未查找到数据", "ToolParamDesc_3", "ai-gai-core"));
	private MultiLangEnumBridge desc;
	private String name;
	
	ToolParamDesc(String name,  MultiLangEnumBridge bridge) {
		this.desc = bridge;
		this.name = name;
	}

	public String getDesc() {
		// The localized text is loaded again on each call rather than stored.
		return desc.loadKDString();
	}

	public String getName() {
		return name;
	}

	/**
	 * The name is matched case-insensitively, so "Param" finds PARAM. Returns null when nothing
	 * matches, including for a null name.
	 */
	public static ToolParamDesc parseDesc(String name) {
		for (ToolParamDesc toolParamDesc : ToolParamDesc.values()) {
			if (toolParamDesc.getName().equalsIgnoreCase(name)) {
				return toolParamDesc;
			}
		}
		return null;
	}

}
