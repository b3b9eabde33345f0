/*
 * Defines how a workflow node callback message exposes its results as a map that fastjson is told
 * not to serialize.
 */
package kd.ai.gai.core.engine.message.llmcallback;

import com.alibaba.fastjson.annotation.JSONField;

import java.beans.Transient;
import java.util.Map;

/**
 * <h1>工作流节点回调函数消息接口函数</h1>
 */
public interface IFlowActionCallBackMessage {

    @Transient
    @JSONField(serialize = false)
    public Map<String, ?> getFlowOutput();

}
