/*
 * Defines the operations applied to a variable, override, clear or append, each with a code that
 * matches its constant name and a localized label.
 */
package kd.ai.gai.core.enuz;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum VariableOpEnum {
	override("override",new MultiLangEnumBridge("覆盖",  "VariableOpEnum_0", "ai-gai-core")),
	clear("clear",new MultiLangEnumBridge("清空",  "VariableOpEnum_1", "ai-gai-core")),
	append("append",new MultiLangEnumBridge("追加",  "VariableOpEnum_2", "ai-gai-core"));
	
	private String code;
	private MultiLangEnumBridge op;

	private VariableOpEnum(String id,MultiLangEnumBridge bridge) {
		this.code = id;
		this.op = bridge;
	}
	
	public String getCode() {
		return code;
	}
	
	/**
	 * Changes the code on the single shared constant, visible to all callers afterwards.
	 */
	public void setCode(String id) {
		this.code = id;
	}

	public String getOp() {
		return op.loadKDString();
	}
}
