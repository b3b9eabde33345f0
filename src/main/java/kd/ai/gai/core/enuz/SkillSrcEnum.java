/*
 * Identifies how a skill was chosen, by the user or automatically, each constant pairing a
 * lowercase string id with a localized label read through getName().
 */
package kd.ai.gai.core.enuz;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum SkillSrcEnum {
	USER("user",new MultiLangEnumBridge("用户选择",  "SkillSrcEnum_0", "ai-gai-core")), AUTO("auto",new MultiLangEnumBridge("中控命中",  "SkillSrcEnum_1", "ai-gai-core")),;

	private final String id;
    private final MultiLangEnumBridge name;

	private SkillSrcEnum(String id, MultiLangEnumBridge bridge) {
		this.id = id;
		this.name = bridge;
	}
	
	public String getId() {
		return id;
	}
	
	public String getName() {
		return name.loadKDString();
	}

}
