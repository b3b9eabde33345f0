/*
 * Names the agent run modes. Three carry a translatable label and FUNCTIONCALL carries the fixed
 * text "FunctionCall".
 */
package kd.ai.gai.core.enuz.agent;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.util.StringUtils;

public enum RoleModeEnum {

    REACT("react",new MultiLangEnumBridge("标准ReAct","RoleModeEnum_0", "ai-gai-core")),
    BY_ORDER("by_order",new MultiLangEnumBridge("顺序执行","RoleModeEnum_1", "ai-gai-core")),
    FUNCTIONCALL("functioncall","FunctionCall"),
    PLAN_AND_ACT("plan_and_act",new MultiLangEnumBridge("规划执行","RoleModeEnum_2", "ai-gai-core"));

    private final String id;
    private  String name;
    /**
     * Fields are not final because each constructor fills only one of name and bridge, leaving the
     * other null.
     */
    private MultiLangEnumBridge bridge;

    RoleModeEnum(String id, String name) {
        this.id = id;
        this.name = name;
    }

    RoleModeEnum(String id, MultiLangEnumBridge bridge) {
        this.id = id;
        this.bridge = bridge;
    }


    public String getId() {
        return id;
    }

    /**
     * A non-empty name wins and otherwise the bridge is used, so a constant built with the String
     * constructor needs a non-empty name.
     */
    public String getName() {
        if(StringUtils.isEmpty(name)){
            return bridge.loadKDString();
        }
        return name;
    }


}
