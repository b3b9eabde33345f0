/*
 * Picks the planner for an agent's planning mode and defines what every planner does: supply the
 * prompt template parameters, build the prompt for one model request, and handle each model
 * callback. getInstance matches the mode string without regard to case and returns a new object
 * each time. Any mode other than the three it knows ends in a business exception.
 */
package kd.ai.gai.core.engine.agent;

import java.util.Map;

import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.agent.plan.FunctionCallPlanner;
import kd.ai.gai.core.engine.agent.plan.RagPlanner;
import kd.ai.gai.core.engine.agent.plan.ReActPlanner;
import kd.ai.gai.core.enuz.agent.RoleModeEnum;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * 智能体的规划方式：为一轮对话组装提示词与参数，并处理大模型的回调。
 * AgentHandler 在发出请求与收到回调时各按智能体的规划方式取一次规划器。
 */
public interface Planner {

    /**
     * 知识库问答的规划方式。AgentHandler 在智能体没有配置工具、提示词与流程时改用它；它不是 RoleModeEnum 中的取值。
     */
    String RAG = "Rag";

    /**
     * 按规划方式取规划器（忽略大小写），每次返回新实例：Rag 为知识库问答，react 为 ReAct，functioncall 为函数调用。
     * 其余方式（by_order、plan_and_act）没有规划器，抛出业务异常。
     */
    static Planner getInstance(String roleMode) {
        // RAG is checked before the enum ids, so "rag" in any case yields RagPlanner. A null
        // roleMode fails all three equalsIgnoreCase checks and reaches the exception, whose
        // message then shows "null".
        if (RAG.equalsIgnoreCase(roleMode)) {
            return new RagPlanner();
        }
        if (RoleModeEnum.REACT.getId().equalsIgnoreCase(roleMode)) {
            return new ReActPlanner();
        }
        if (RoleModeEnum.FUNCTIONCALL.getId().equalsIgnoreCase(roleMode)) {
            return new FunctionCallPlanner();
        }
        throw new KDBizException(new ErrorCode("gai.agent.planner.unsupported",
                String.format(ResManager.loadKDString("不支持的智能体规划方式：%s", "Planner_0", "ai-gai-core"), roleMode)));
    }

    /**
     * 填充提示词模板的参数。
     */
    Map<String, String> getPromptParam(AgentMessage agentMessage);

    /**
     * 这一轮发给大模型的提示词（模型服务、记忆条数、模板文本）。
     */
    Prompt buildPrompt(Context context, AgentMessage agentMessage);

    /**
     * 处理大模型的一次回调（流式片段或结束）。
     */
    Result callback(Context context, AgentCallBackMessage callBackMessage);
}
