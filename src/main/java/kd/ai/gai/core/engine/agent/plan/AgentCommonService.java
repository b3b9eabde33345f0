package kd.ai.gai.core.engine.agent.plan;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.domain.vo.RepoVO;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.service.RepoService;
import kd.ai.gai.core.service.embedding.EmbeddingServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * 各规划器共用的能力：知识库检索，以及为这一轮回复预先组装助手消息。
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
        List<String> result = new ArrayList<>(Math.max(top, 0));
        if (repoIds == null || repoIds.isEmpty() || StringUtils.isBlank(text) || top <= 0) {
            return result;
        }
        for (Long repoId : repoIds) {
            if (repoId == null || result.size() >= top) {
                continue;
            }
            RepoVO repoInfo = RepoService.getRepoInfo(repoId);
            if (repoInfo == null) {
                log.info("知识库{}不存在，跳过检索", repoId);
                continue;
            }
            List<Long> repos = new ArrayList<>(1);
            repos.add(repoId);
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
        message.setRunId(StringUtils.isNumeric(runId) ? Long.valueOf(runId) : 0L);
        message.setRunStepId(0L);
        message.setEnable(EnableEnum.YES.getKeyStr());
        message.setContentTag("");
        Context context = FlowCacheData.getContext(chatSessionId);
        if (context != null) {
            message.setChatTraceId(context.getChatTraceId());
            message.setTraceId(context.getTraceId());
            Skill skill = context.getCurrentSkill();
            if (skill != null) {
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
}
