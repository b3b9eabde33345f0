/*
 * Holds the steps shared by the planners that extend it: fetching text chunks from knowledge
 * bases, building an unsaved assistant message for the current turn from the session's cached
 * context, and running one skill chosen by the model. runSkill does most of the work. It creates
 * an in-progress run step and pushes it, then dispatches through ToolService.functionCall and
 * turns the outcome into an observation string. Finally it saves the step and a step message and
 * pushes the step again with that observation. The only field is the logger, so session state
 * lives in FlowCacheData, RunService and MessageService.
 */
package kd.ai.gai.core.engine.agent.plan;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.domain.dto.agent.RunStep;
import kd.ai.gai.core.domain.dto.agent.RunStepMessage;
import kd.ai.gai.core.domain.vo.RepoVO;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.agent.AgentMessage;
import kd.ai.gai.core.engine.agent.result.AgentAction;
import kd.ai.gai.core.engine.agent.tool.ToolService;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.ResultActionType;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.RunStepStatusEnum;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.service.RepoService;
import kd.ai.gai.core.service.agent.MessageService;
import kd.ai.gai.core.service.agent.RunService;
import kd.ai.gai.core.service.embedding.EmbeddingServiceFactory;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.ai.gai.core.util.StrUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * 各规划器共用的能力：知识库检索，为这一轮回复预先组装助手消息，以及执行大模型选中的技能。
 */
public class AgentCommonService {

    private static final Log log = LogFactory.getLog(AgentCommonService.class);

    public AgentCommonService() {
        // stateless
    }

    /**
     * 在各知识库中检索与文本相近的文本块，每个知识库用它自己的向量模型与度量方式；
     * 结果按知识库顺序合并，最多返回 top 个文本块的内容。没有知识库、文本为空或 top 不大于 0 时返回空列表。
     */
    public List<String> retrive(List<Long> repoIds, String text, int top) {
        // The capacity is clamped at zero because ArrayList rejects a negative initial capacity,
        // which would throw before the guard below could return the empty list for top <= 0.
        List<String> result = new ArrayList<>(Math.max(top, 0));
        if (repoIds == null || repoIds.isEmpty() || StringUtils.isBlank(text) || top <= 0) {
            return result;
        }
        for (Long repoId : repoIds) {
            // Once top chunks are collected, the loop uses continue rather than break, so it still
            // walks the remaining ids but runs no more searches. Null ids are skipped the same
            // way.
            if (repoId == null || result.size() >= top) {
                continue;
            }
            RepoVO repoInfo = RepoService.getRepoInfo(repoId);
            if (repoInfo == null) {
                log.info("知识库{}不存在，跳过检索", repoId);
                continue;
            }
            // Each search gets a single-repo list because each repo picks its own executor from
            // its model and metric type, so repos with different settings cannot share one query.
            List<Long> repos = new ArrayList<>(1);
            repos.add(repoId);
            // Every repo is asked for up to top chunks, and the inner loop stops at the overall
            // limit. With repos A and B and top 3, if A yields 2 non-empty chunks, B can fill only
            // 1 more slot.
            List<Chunk> chunks = EmbeddingServiceFactory.getExecutor(repoInfo.getLlm(), repoInfo.getVectorMetricType())
                    .search(repos, text, top);
            log.info("从知识库{}中检索到{}个文本块", repoId, chunks == null ? 0 : chunks.size());
            if (chunks == null) {
                continue;
            }
            for (Chunk chunk : chunks) {
                if (result.size() >= top) {
                    break;
                }
                // Chunks with empty text are dropped without taking a slot, so they do not count
                // toward top.
                if (StringUtils.isNotEmpty(chunk.getChunk())) {
                    result.add(chunk.getChunk());
                }
            }
        }
        return result;
    }

    /**
     * 组装（不保存）这一轮的助手回复消息：主键为预先分配的 assistantMessageId，归属会话与运行，
     * 技能、对话链路与链路标识取自会话缓存的上下文。userMessageId 为触发这一轮的用户消息。
     */
    public Message createNewAssistantMessage(String chatSessionId, Long userMessageId, long assistantMessageId, String runId) {
        Message message = new Message();
        message.setMessageId(assistantMessageId);
        message.setChatSessionId(chatSessionId);
        message.setType(ChatMessageTypeEnum.ASSISTANT.getId());
        // A run id that is not all digits is stored as 0. isNumeric is false for null and empty
        // strings, so those become 0 as well.
        message.setRunId(StringUtils.isNumeric(runId) ? Long.valueOf(runId) : 0L);
        message.setRunStepId(0L);
        message.setEnable(EnableEnum.YES.getKeyStr());
        message.setContentTag("");
        // Without a cached context, the message keeps no trace ids and no skill fields.
        Context context = FlowCacheData.getContext(chatSessionId);
        if (context != null) {
            message.setChatTraceId(context.getChatTraceId());
            message.setTraceId(context.getTraceId());
            Skill skill = context.getCurrentSkill();
            if (skill != null) {
                // The skill id is copied only when it is numeric, so a non-numeric id leaves
                // skillId unset while type and source are still filled.
                if (StringUtils.isNumeric(skill.getId())) {
                    message.setSkillId(Long.valueOf(skill.getId()));
                }
                message.setSkillType(skill.getType() == null ? null : skill.getType().name());
                message.setSkillSrc(skill.getSkillSrc() == null ? null : skill.getSkillSrc().name());
            }
        }
        log.info("new assistant message {} for user message {} in run {}", assistantMessageId, userMessageId, runId);
        return message;
    }

    /**
     * 调用大模型选中的一个技能（ToolService.functionCall）：保存执行步骤与步骤消息并推送，返回交给大模型的观察结果。
     * details 为执行步骤的详情（大模型输出的原文），thought 为调用前的思考。
     */
    protected String runSkill(Context context, AgentMessage agentMessage, AgentAction action, String thought, String details) {
        String chatSessionId = agentMessage.getChatSessionId();
        // A run id that does not parse as a long becomes null, and both the run step and the step
        // message then carry a null run id.
        Long runId = StrUtils.isLong(agentMessage.getRunId()) ? Long.valueOf(agentMessage.getRunId()) : null;
        RunStep runStep = new RunStep();
        runStep.setRunId(runId);
        runStep.setRunStepId(ID.genLongId());
        runStep.setType(action.getName());
        runStep.setStepStatus(RunStepStatusEnum.IN_PROGRESS.getId());
        runStep.setStepDetailsTag(details);
        // The first push reports the step as in progress, with the thought as its text, before the
        // skill runs.
        pushStep(context, runStep, thought);

        String observation;
        BaseResult result;
        // Any exception is turned into a failure result carrying the exception message. A broken
        // skill therefore becomes an observation the model can react to, instead of ending the
        // turn.
        try {
            result = ToolService.functionCall(chatSessionId, agentMessage.getAgent(), action, runStep);
        } catch (Exception e) {
            log.error("agent skill {} failed", action.getName(), e);
            result = BaseResult.fail(e.getMessage());
        }
        // A null result is treated as an unknown skill name, and the observation asks the model to
        // pick from the tool list.
        if (result == null) {
            observation = String.format(ResManager.loadKDString("没有名为%s的工具，请从工具列表中选择。", "AgentCommonService_0", "ai-gai-core"),
                    action.getName());
            runStep.setStepStatus(RunStepStatusEnum.FAILED.getId());
        } else if (BaseResult.SUCCESS.equals(result.getErrCode())) {
            Object data = result.getData();
            // String data is passed through as is, other objects become JSON text, and null
            // becomes an empty observation.
            observation = data == null ? "" : (data instanceof String ? (String) data : JSON.toJSONString(data));
            runStep.setStepStatus(RunStepStatusEnum.COMPLETED.getId());
        } else {
            observation = String.format(ResManager.loadKDString("调用失败：%s", "AgentCommonService_1", "ai-gai-core"),
                    StringUtils.defaultString(result.getErrMsg(), result.getErrCode()));
            runStep.setStepStatus(RunStepStatusEnum.FAILED.getId());
        }
        // The step is saved only after its final status is set. The second push then carries the
        // observation together with that completed or failed status.
        RunService.saveRunStep(runStep);
        Message stepMessage = new Message();
        stepMessage.setMessageId(ID.genLongId());
        stepMessage.setType(ChatMessageTypeEnum.RUNSTEP.getId());
        stepMessage.setRunId(runId);
        stepMessage.setRunStepId(runStep.getRunStepId());
        stepMessage.setContentTag(observation);
        stepMessage.setThought(thought);
        MessageService.saveJavaMessage(chatSessionId, stepMessage);
        pushStep(context, runStep, observation);
        return observation;
    }

    /**
     * Builds a non-streaming run-step push keyed by the chat session id. The step type also serves
     * as its display name, and the run id doubles as the task id.
     */
    protected void pushStep(Context context, RunStep runStep, String message) {
        RunStepMessage runStepMessage = new RunStepMessage();
        runStepMessage.setId(context.getChatSessionId());
        runStepMessage.setStepType(runStep.getType());
        runStepMessage.setStepTypeName(runStep.getType());
        runStepMessage.setRunId(StrUtils.longAsString(runStep.getRunId()));
        runStepMessage.setRunStepId(StrUtils.longAsString(runStep.getRunStepId()));
        runStepMessage.setTaskId(StrUtils.longAsString(runStep.getRunId()));
        runStepMessage.setType(ChatMessageTypeEnum.RUNSTEP.getId());
        runStepMessage.setStream(Boolean.FALSE);
        runStepMessage.setStepStatus(runStep.getStepStatus());
        runStepMessage.setAgentSkillType(runStep.getAgentSkillType());
        runStepMessage.setMessage(message);
        PushMsgService.pushResult(context, ResultActionType.runStepChat.name(), runStepMessage);
    }
}
