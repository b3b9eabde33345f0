/*
 * Builds the workflow input parameters for a report-generation agent and merges the many assistant
 * and process messages of one report run into a single assistant message. The write path finds the
 * latest user message's runId and loads that run's enabled messages. It folds them through
 * doAggregate, inserts an aggregated message, disables the originals by SQL, then deletes expired
 * indicator history on another thread. The read path runs the same doAggregate over messages
 * already loaded. It returns at most the first USER message plus one synthesized assistant DTO.
 * hasAggregatedMessage lets callers tell whether a stored aggregated message is already present.
 */
package kd.ai.gai.core.service.agent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.gai.core.aicreator.dto.IndicatorResult;
import kd.ai.gai.core.domain.dto.agent.ChatMessageDTO;
import kd.ai.gai.core.domain.dto.agent.ChatSessionDTO;
import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.domain.dto.agent.PageResult;
import kd.ai.gai.core.domain.dto.agent.annotations.BaseAnnotation;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.flow.UniversalRepoConfig;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.enuz.agent.RunStepStatusEnum;
import kd.ai.gai.core.service.config.GaiParamConfigService;
import kd.ai.gai.core.trace.util.ThreadUtils;
import kd.ai.gai.core.util.StrUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class ReportGenAgentService {
    private static final Log log = LogFactory.getLog(ReportGenAgentService.class);

    /**
     * Field of the agent record passed unchanged to the workflow as attachmentContent.
     */
    private static final String REFER_DOC_CONTENT_TAG = "referdoccontent_tag";
    /**
     * Key written into the config of every aggregated message; hasAggregatedMessage detects
     * aggregation by a plain substring search for this text in config_tag.
     */
    private static final String REPORT_AGGREGATED = "reportAggregated";
    private static final String REPORT_PROCESS = "reportProcess";

    /**
     * Parameter key and fallback read by cleanExpiredIndicatorHistory; with no configured value,
     * history older than 30 days is deleted.
     */
    private static final String PARAM_RG_INDICATOR_HIS_RETAIN_DAYS = "rg_indicator_his_retain_days";
    private static final int DEFAULT_INDICATOR_HIS_RETAIN_DAYS = 30;

    /**
     * A trimmed process message that starts with any of the first three tags is kept as a
     * report-process line. A process message containing TAG_GAIREPODOC anywhere is appended to the
     * report as a citation.
     */
    private static final String TAG_GAIREPORTPROCESS = "[gaireportprocess]";
    private static final String TAG_GAIREPORTSTEPPROCESS = "[gaireportstepprocess]";
    private static final String TAG_GAIREPORTSTEPITEMPROCESS = "[gaireportstepitemprocess]";
    private static final String TAG_GAIREPODOC = "[gairepodoc]";

    /**
     * 获取报告工作流入参
     *
     * @param reportGenAgentId 报告Agent id
     * @return java.util.Map<java.lang.String, java.lang.String>
     */
    public static Map<String, String> getReportGenAgentInParams(long reportGenAgentId) {
        // Loads the agent record together with its askuser and outline entry rows, which are read
        // below.
        DynamicObject reportGenAgentDo = BusinessDataServiceHelper.loadSingle(reportGenAgentId, GaiFormIdEnum.GAI_AGENT_REPORT_GEN.getId());
        // 用户澄清
        DynamicObjectCollection askUserDoc = reportGenAgentDo.getDynamicObjectCollection("gai_agent_report_askuser");
        // Stays an empty list when there are no clarification rows, so user_clarification is
        // serialized as "[]". Rows with no askuserformid are dropped, and each other row
        // contributes the referenced form's number.
        List<String> askUserFormIdList = new ArrayList<>(1);
        if (!askUserDoc.isEmpty()) {
            askUserFormIdList = askUserDoc.stream()
                    .filter(askUser -> askUser.getDynamicObject("askuserformid") != null)
                    .map(askUser -> askUser.getDynamicObject("askuserformid").getString("number"))
                    .collect(Collectors.toList());
        }

        // 报告大纲
        JSONObject contentJo = new JSONObject();
        contentJo.put("language", reportGenAgentDo.getString("language"));
        contentJo.put("scene", reportGenAgentDo.getString("scene"));
        contentJo.put("title", reportGenAgentDo.getString("title"));

        // The outline rows arrive flat, with id and pid, and are turned into a nested children
        // tree under contentJo.
        DynamicObjectCollection reportOutlineDoc = reportGenAgentDo.getDynamicObjectCollection("gai_agent_report_outline");
        List<Map<String, Object>> rootNodes = new ArrayList<>(10);

        if (!reportOutlineDoc.isEmpty()) {
            // 存储所有节点，便于构建树结构
            Map<Long, Map<String, Object>> nodeMap = new HashMap<>(10);

            // The tree is built in one pass: each node is registered in nodeMap and then attached
            // to its parent only if that parent was already seen. Rows (id 1, pid 0), (id 2, pid
            // 1) give root 1 with child 2. In the reverse order, row 2 finds no parent and drops
            // out, leaving only root 1.
            for (DynamicObject outlineDo : reportOutlineDoc) {
                long id = outlineDo.getLong("id");
                long pid = outlineDo.getLong("pid");
                String title = outlineDo.getString("outlinetitle");
                String outlineCfg = outlineDo.getString("outlinecfg_tag");
                String require = null;
                List<String> indicatorList = new ArrayList<>(1);

                JSONObject datasourceconfigJo = new JSONObject();
                if (StringUtils.isNotEmpty(outlineCfg)) {
                    // outlinecfg_tag is JSON holding the node's require text, an indicator string
                    // array and a datasourceconfig object.
                    JSONObject outlineCfgJo = JSONObject.parseObject(outlineCfg);
                    require = outlineCfgJo.getString("require");
                    JSONArray indicatorJa = outlineCfgJo.getJSONArray("indicator");
                    if (indicatorJa != null) {
                        indicatorList = indicatorJa.toJavaList(String.class);
                    }

                    datasourceconfigJo = outlineCfgJo.getJSONObject("datasourceconfig");
                }

                // 知识库
                JSONObject nodeKnowledgeBaseInfoJo = new JSONObject();
                JSONArray nodeKnowledgeBasesJa = new JSONArray();

                if (datasourceconfigJo != null && !datasourceconfigJo.isEmpty()) {
                    String repoType = datasourceconfigJo.getString("repoType");
                    JSONArray universalRepoConfigsJa = datasourceconfigJo.getJSONArray("universalRepoConfigs");

                    // 多知识库
                    if (StringUtils.equals("universal", repoType) && universalRepoConfigsJa != null && !universalRepoConfigsJa.isEmpty()) {
                        List<UniversalRepoConfig> repoConfigs = universalRepoConfigsJa.toJavaList(UniversalRepoConfig.class);
                        List<Long> repoIdList = repoConfigs.stream()
                                .map(UniversalRepoConfig::getKmManagerId)
                                .collect(Collectors.toList());

                        // One query per outline node. Ids that match no knowledge-manager record
                        // simply add nothing to the list.
                        DynamicObject[] repoDoArr = BusinessDataServiceHelper.load(GaiFormIdEnum.AIKM_KNL_MANAGER.getId(),
                                "id,number,name,desc", new QFilter("id", "in", repoIdList).toArray());
                        for (DynamicObject repoDo : repoDoArr) {
                            JSONObject knowledgeBaseJo = new JSONObject();
                            knowledgeBaseJo.put("id", repoDo.getPkValue());
                            knowledgeBaseJo.put("name", repoDo.getString("name"));
                            knowledgeBaseJo.put("desc", repoDo.getString("desc"));

                            nodeKnowledgeBasesJa.add(knowledgeBaseJo);
                        }
                    }

                }

                // outlineId ties the knowledge bases back to the outline row they were configured
                // on.
                nodeKnowledgeBaseInfoJo.put("outlineId", id);
                nodeKnowledgeBaseInfoJo.put("knowledge_bases", nodeKnowledgeBasesJa);

                // 构建包含所有字段的节点
                Map<String, Object> node = new HashMap<>();
                // Nulls become "" so every node serializes title and requirement as strings.
                node.put("title", StringUtils.defaultString(title, ""));
                node.put("requirement", StringUtils.defaultString(require, ""));
                node.put("indicator", indicatorList);
                // A node without resolved knowledge bases gets an empty object rather than an
                // outlineId with an empty list.
                node.put("knowledge_base_info", nodeKnowledgeBasesJa.isEmpty() ? new JSONObject() : nodeKnowledgeBaseInfoJo);
                node.put("children", new ArrayList<>(1));

                nodeMap.put(id, node);

                // pid 0 marks a top-level outline section.
                if (pid == 0) {
                    rootNodes.add(node);
                } else {
                    Map<String, Object> parentNode = nodeMap.get(pid);
                    if (parentNode != null) {
                        ((List<Map<String, Object>>) parentNode.get("children")).add(node);
                    }
                }
            }
        }

        contentJo.put("children", rootNodes);

        // Every value is a string; content and user_clarification carry JSON text.
        Map<String, String> inParams = new HashMap<>(6);
        inParams.put("attachmentContent", reportGenAgentDo.getString(REFER_DOC_CONTENT_TAG));
        // WriteMapNullValue keeps null-valued keys such as language, scene or title in the output
        // instead of omitting them.
        inParams.put("content", JSON.toJSONString(contentJo, SerializerFeature.WriteMapNullValue));
        inParams.put("report_type", reportGenAgentDo.getString("reporttype"));
        inParams.put("user_clarification", JSON.toJSONString(askUserFormIdList));
        inParams.put("reportGenAgentId", String.valueOf(reportGenAgentId));

        return inParams;
    }

    // ========== 存储逻辑（write path）==========

    /**
     * 报告流程结束后，将同一轮次的多条 assistant+process 消息聚合为一条消息。
     *
     * <p>本方法执行：</p>
     * <ol>
     *   <li>获取最后一条用户提问消息并取得 runId</li>
     *   <li>以 runId 查找同轮次全部启用消息：含 assistant Markdown 正文 + process 追溯引用行</li>
     *   <li>组合正文 + 追溯引用 → 聚合内容</li>
     *   <li>保存聚合后的消息，并禁用同轮原始消息</li>
     * </ol>
     *
     * @param context 请求上下文
     */
    public static void aggregateReportMessages(Context context) {
        // 1. 未启用报告编辑时直接返回
        if (!context.isEnableReportEdit()) {
            return;
        }

        // Aggregation is keyed by runId, not by session; the session id is used only to find the
        // user message and to insert the result.
        String chatSessionId = context.getChatSessionId();

        try {
            // 2. 获取一轮问答的用户提问消息（最后一条 USER 消息），用于提取 runId
            Message userMessage = MessageService.getLastUserMessage(chatSessionId, null);
            if (userMessage == null || userMessage.getRunId() == null) {
                log.warn("aggregateReportMessages: no user message found for session {}", chatSessionId);
                return;
            }

            Long runId = userMessage.getRunId();

            // 3. 以 runId 查找同轮次全部消息
            DynamicObject[] allMsgs = loadMessagesByRunId(runId);
            if (allMsgs == null || allMsgs.length == 0) {
                return;
            }

            // 4. 遍历消息，提取正文 Markdown 和追溯引用
            AggregateResult aggResult = doAggregate(allMsgs);
            // When no assistant message had content, nothing is saved and the original messages
            // stay enabled.
            if (StringUtils.isEmpty(aggResult.reportContent)) {
                return;
            }

            // 5. 保存聚合后的消息
            // 含全量追溯信息
            JSONObject configJo = new JSONObject();
            configJo.put(REPORT_AGGREGATED, true);
            configJo.put(REPORT_PROCESS, aggResult.reportProcess);

            Skill skill = context.getCurrentSkill();
            Message aggMsg = MessageService.insertMessage(chatSessionId, aggResult.reportContent, null,
                    configJo.toJSONString(), skill, ChatMessageTypeEnum.ASSISTANT,
                    EnableEnum.YES);

            // Originals are disabled only once the insert returns an id. That id is excluded so
            // the new message survives the update even if it shares the runId.
            if (aggMsg != null && aggMsg.getMessageId() != null) {
                disableOriginalMessages(runId, aggMsg.getMessageId());
                log.info("aggregateReportMessages: aggregated {} messages for runId={}, aggMsgId={}",
                        allMsgs.length, runId, aggMsg.getMessageId());
            }

            // 异步清理超过保留天数的旧指标历史记录
            ThreadUtils.execute(ReportGenAgentService::cleanExpiredIndicatorHistory);
        } catch (Exception e) {
            // Errors are logged and swallowed so the caller's flow continues. A message inserted
            // before the error remains in place.
            log.error("aggregateReportMessages failed for session {}", chatSessionId, e);
        }
    }

    /**
     * 清理超过配置保留天数的指标历史记录
     */
    static void cleanExpiredIndicatorHistory() {
        try {
            String configVal = GaiParamConfigService.getConfigValue(PARAM_RG_INDICATOR_HIS_RETAIN_DAYS,
                    String.valueOf(DEFAULT_INDICATOR_HIS_RETAIN_DAYS));
            // A non-numeric value throws NumberFormatException, which is caught below, so nothing
            // is deleted. With "7", the cutoff is now minus 7 days, and records created strictly
            // before it are removed.
            int retainDays = Integer.parseInt(configVal.trim());
            Date cutoffDate = KDDateUtils.addDays(KDDateUtils.now(), -retainDays);

            QFilter qFilter = new QFilter("createtime", "<", cutoffDate);
            // The filter is on createtime only, so expired history of every chat trace is deleted,
            // not just the current one.
            int deleted = DeleteServiceHelper.delete(GaiFormIdEnum.GAI_RG_INDICATOR_HIS.getId(),
                    qFilter.toArray());

            log.info("cleanExpiredIndicatorHistory: deleted {} records older than {} days",
                    deleted, retainDays);
        } catch (Exception e) {
            log.error("cleanExpiredIndicatorHistory failed", e);
        }
    }

    // ========== 读取逻辑（read path）==========

    /**
     * 读取历史消息时的聚合接口。
     *
     * <ol>
     *   <li>取第一条用户提问消息</li>
     *   <li>拼接全部 assistant 消息的 content_tag 正文 Markdown</li>
     *   <li>从 process 消息中取 [gairepodoc] 追溯引用行及报告过程信息</li>
     *   <li>组装聚合后的 ChatMessageDTO</li>
     * </ol>
     *
     * @param chatSessionId   会话ID
     * @param chatSessionDTO  会话元数据
     * @param chatMessageDoArr 聚合前原始消息列表
     * @return PageResult<ChatMessageDTO> 聚合后的消息列表（最多2条：用户提问 + 聚合答案）
     */
    public static PageResult<ChatMessageDTO> aggregateReportMessagesOnRead(String chatSessionId,
                                                                           ChatSessionDTO chatSessionDTO,
                                                                           DynamicObject[] chatMessageDoArr) {
        // Read-path counterpart of aggregateReportMessages: it builds DTOs in memory and writes
        // nothing back.
        PageResult<ChatMessageDTO> result = new PageResult<>();
        List<ChatMessageDTO> list = new ArrayList<>();

        if (chatMessageDoArr == null || chatMessageDoArr.length == 0) {
            result.setList(list);
            return result;
        }

        // 1. 提取一轮问答中的用户提问（USER），聚合答案紧跟其后（保证消息类别交替）
        for (DynamicObject msg : chatMessageDoArr) {
            long type = msg.getLong("type");

            // 取用户提问消息，然后聚合答案紧跟其后（类别交替）
            if (type == ChatMessageTypeEnum.USER.getId()) {
                ChatMessageDTO userMsg = transSingleMessageDTO(chatSessionId, msg);
                list.add(userMsg);
                break;
            }
        }

        // 2. 聚合：遍历全部消息，提取正文 Markdown 和追溯引用
        AggregateResult aggResult = doAggregate(chatMessageDoArr);
        // With no report content, the result holds only the user message, or nothing if the array
        // had none.
        if (StringUtils.isEmpty(aggResult.reportContent)) {
            result.setList(list);
            return result;
        }

        // 构建聚合答案 DTO
        ChatMessageDTO reportMsg = new ChatMessageDTO();
        // The id field holds the session id, matching what transSingleMessageDTO sets for the user
        // entry.
        reportMsg.setId(chatSessionId);
        reportMsg.setSessionId(chatSessionDTO.getSessionId());
        reportMsg.setMessage(aggResult.reportContent);
        reportMsg.setType(ChatMessageTypeEnum.ASSISTANT.getId());
        reportMsg.setStream(false);
        reportMsg.setCancelled(false);

        // 从最后一条含内容的 assistant 消息提取字段
        DynamicObject lastContentMsg = aggResult.lastContentMsg;
        // If the content came only from citation lines, no assistant message was seen. In that
        // case messageId, the run fields, createTime, runStatus and config all stay unset.
        if (lastContentMsg != null) {
            reportMsg.setMessageId(StrUtils.longAsString((Long) lastContentMsg.getPkValue()));

            String runId = StrUtils.longAsString(lastContentMsg.getLong("runid"));
            reportMsg.setTaskId(runId);
            reportMsg.setRunId(runId);
            reportMsg.setAssistantId(StrUtils.longAsString(lastContentMsg.getLong("assistantid")));
            reportMsg.setChatTraceId(lastContentMsg.getString("chattraceid"));

            java.util.Date createTime = lastContentMsg.getDate("createtime");
            if (createTime != null) {
                reportMsg.setCreateTime(KDDateFormatUtils.getDateTimeFormat().format(createTime));
            }

            // Status comes from the latest USER message of the run. Anything other than COMPLETED,
            // compared ignoring case, is reported as IN_PROGRESS, including a missing status.
            String msgStatus = getMsgStatusByRunId(lastContentMsg.getLong("runid"));
            boolean reportComplete = StringUtils.equalsIgnoreCase(msgStatus, RunStepStatusEnum.COMPLETED.getId());
            reportMsg.setRunStatus(reportComplete ? RunStepStatusEnum.COMPLETED.getId() : RunStepStatusEnum.IN_PROGRESS.getId());

            // 手动设置 config.reportAggregated 和 config.reportProcess
            JSONObject configJo = new JSONObject();
            configJo.put(REPORT_AGGREGATED, true);
            configJo.put(REPORT_PROCESS, aggResult.reportProcess);
            reportMsg.setConfig(configJo);
        }

        // 解析消息标注
        List<BaseAnnotation> annotations = AnnotationService.parseMessageAnnotations(aggResult.reportContent);
        reportMsg.setAnnotations(annotations);

        list.add(reportMsg);
        result.setList(list);

        return result;
    }

    // ========== 判断方法 ==========

    /**
     * 判断消息数组是否已经被聚合过（第一条 assistant 消息的 config 中含有 reportAggregated）
     *
     * @param chatMessageDoArr 消息列表
     * @return true = 已聚合，不重复处理
     */
    public static boolean hasAggregatedMessage(DynamicObject[] chatMessageDoArr) {
        if (chatMessageDoArr == null || chatMessageDoArr.length == 0) {
            return false;
        }
        // Only the first ASSISTANT message decides: the method returns on it whether or not the
        // flag is present. Because the test is a substring match, a config such as
        // {"reportAggregated":false} still counts as aggregated.
        for (DynamicObject msg : chatMessageDoArr) {
            long type = msg.getLong("type");
            // 只检查 assistant 消息的 config_tag
            if (type == ChatMessageTypeEnum.ASSISTANT.getId()) {
                String configTag = msg.getString("config_tag");
                return StringUtils.isNotEmpty(configTag) && configTag.contains(REPORT_AGGREGATED);
            }
        }
        return false;
    }

    // ========== 私有工具方法 ==========

    private static class AggregateResult {
        String reportContent;
        JSONArray reportProcess;
        DynamicObject lastContentMsg;
    }

    /**
     * 聚合：遍历消息，提取正文 Markdown + 追溯引用 → 聚合内容
     *
     * <ol>
     *   <li>遍历全部消息，取 assistant 消息的 content_tag 正文</li>
     *   <li>取 [gairepodoc] 追溯引用行</li>
     *   <li>组合正文 + 追溯引用</li>
     * </ol>
     *
     * @param allMsgs 消息列表
     * @return AggregateResult 含 reportContent 和 reportProcess
     */
    private static AggregateResult doAggregate(DynamicObject[] allMsgs) {
        AggregateResult result = new AggregateResult();
        StringBuilder reportBody = new StringBuilder();
        StringBuilder citations = new StringBuilder();
        JSONArray reportProcess = new JSONArray();

        // A message with an empty content_tag is skipped entirely, whatever its type.
        for (DynamicObject msg : allMsgs) {
            long type = msg.getLong("type");
            String contentTag = msg.getString("content_tag");
            if (StringUtils.isEmpty(contentTag)) {
                continue;
            }
            // The trimmed copy is used for the tag tests and stored in reportProcess. Body and
            // citations keep the untrimmed text.
            String trimmedContent = contentTag.trim();

            // 取 assistant 消息的 content_tag 正文 Markdown
            if (type == ChatMessageTypeEnum.ASSISTANT.getId()) {
                // The separator goes only between parts: contents "A" and "B" become "A\n\nB".
                if (reportBody.length() > 0) {
                    reportBody.append("\n\n");
                }
                reportBody.append(contentTag);
                // Overwritten on each assistant message, so it ends as the last one in array
                // order.
                result.lastContentMsg = msg;
            }
            // 从 process 消息中提取 [gairepodoc] 追溯引用行及报告过程信息
            else if (type == ChatMessageTypeEnum.PROCESS.getId()) {
                // Citation texts are concatenated with no separator between them.
                if (trimmedContent.contains(TAG_GAIREPODOC)) {
                    citations.append(contentTag);
                }
                // One process message can be both a citation and a report-process line.
                if (trimmedContent.startsWith(TAG_GAIREPORTPROCESS)
                        || trimmedContent.startsWith(TAG_GAIREPORTSTEPPROCESS)
                        || trimmedContent.startsWith(TAG_GAIREPORTSTEPITEMPROCESS)) {
                    reportProcess.add(trimmedContent);
                }
            }
        }

        // 组合正文 + 追溯引用 → 聚合内容
        if (citations.length() > 0) {
            reportBody.append(citations);
        }

        result.reportContent = reportBody.toString();
        result.reportProcess = reportProcess;

        return result;
    }

    /**
     * 以 runId 查找同轮次全部启用消息
     */
    private static DynamicObject[] loadMessagesByRunId(Long runId) {
        // Disabled rows are excluded, so originals disabled by an earlier aggregation are not
        // loaded again.
        QFilter qFilter = new QFilter("runid", "=", runId)
                .and("enable", "=", EnableEnum.YES.getKeyStr());

        return BusinessDataServiceHelper.load(
                GaiFormIdEnum.GAI_CHAT_MESSAGE.getId(),
                "id,sessionid,type,content_tag,config_tag,runid,assistantid,skillid,skilltype,createtime,chattraceid,msgstatus",
                qFilter.toArray(),
                "id asc");
    }

    /**
     * 禁用同轮原始消息（enable=0），排除聚合消息本身及 type 为 0 的消息
     */
    private static void disableOriginalMessages(Long runId, Long excludeMessageId) {
        try {
            // Updates the table directly on the aidb route. It sets fenable to '0' for every row
            // of the run except the aggregated message and rows whose ftype is 0.
            String sql = "update t_gai_chat_message set fenable = '0' where frunid = ? and fid != ? and ftype != 0";
            int updateCount = DB.update(DBRoute.of("aidb"), sql, new Object[]{runId, excludeMessageId});
            log.info("disableOriginalMessages: disabled {} messages for runId={}", updateCount, runId);
        } catch (Exception e) {
            // Failures are logged only, so after an error the originals stay enabled beside the
            // aggregated message.
            log.error("disableOriginalMessages failed for runId={}", runId, e);
        }
    }

    /**
     * 报告编辑完成后，更新消息的 content_tag（report content）字段
     *
     * @param messageId  消息主键 ID
     * @param content    编辑后的报告 Markdown 内容
     * @throws IllegalArgumentException messageId 为空、content 为空或消息不存在
     */
    public static void updateReportContent(Long messageId, String content) {
        // Null or "" content is rejected, but whitespace-only content is accepted and saved.
        if (messageId == null || StringUtils.isEmpty(content)) {
            throw new IllegalArgumentException("messageId and content must not be empty");
        }
        DynamicObject msgDo = BusinessDataServiceHelper.loadSingle(messageId,
                GaiFormIdEnum.GAI_CHAT_MESSAGE.getId());
        if (msgDo == null) {
            throw new IllegalArgumentException("message not found: " + messageId);
        }
        // Replaces the whole stored content; the other fields of the message keep their values.
        msgDo.set("content_tag", content);
        SaveServiceHelper.save(new DynamicObject[]{msgDo});
        log.info("updateReportContent: messageId={} updated", messageId);
    }

    /**
     * 根据 chatTraceId 和命中的指标 ID 列表，加载指标历史记录中存储的指标结果。
     *
     * @param chatTraceId 对话的 chatTraceId
     * @param indicatorIds 指标 ID 列表，为空时不按指标过滤
     * @return 匹配的 IndicatorResult 列表，无记录或出错时返回 null
     */
    public static List<IndicatorResult> loadIndicatorHistory(String chatTraceId, List<Long> indicatorIds) {
        // An empty trace id yields null, not an empty list. Callers must treat null as "no
        // history".
        if (StringUtils.isEmpty(chatTraceId)) {
            return null;
        }
        try {
            QFilter qFilter = new QFilter("chattraceid", "=", chatTraceId);
            // A null or empty id list loads the history of every indicator recorded for the trace.
            if (indicatorIds != null && !indicatorIds.isEmpty()) {
                qFilter.and("indicator", "in", indicatorIds);
            }
            DynamicObject[] hisDos = BusinessDataServiceHelper.load(
                    GaiFormIdEnum.GAI_RG_INDICATOR_HIS.getId(),
                    "id,indicator,indicatorlist_tag",
                    qFilter.toArray());
            if (hisDos == null || hisDos.length == 0) {
                return null;
            }
            List<IndicatorResult> result = new ArrayList<>(hisDos.length);
            for (DynamicObject hisDo : hisDos) {
                String indicatorJson = hisDo.getString("indicatorlist_tag");
                // Rows with empty JSON are skipped. If none parse, null is returned, and a parse
                // error also ends in null through the catch.
                if (org.apache.commons.lang3.StringUtils.isNotEmpty(indicatorJson)) {
                    result.add(JSONObject.parseObject(indicatorJson, IndicatorResult.class));
                }
            }
            return result.isEmpty() ? null : result;
        } catch (Exception e) {
            log.error("loadIndicatorHistory failed for chatTraceId={}", chatTraceId, e);
            return null;
        }
    }

    /**
     * Returns IN_PROGRESS for a null or non-positive runId or when the run has no USER message.
     * Otherwise it returns the stored msgstatus as is, which may itself be null.
     */
    private static String getMsgStatusByRunId(Long runId) {
        if (runId == null || runId <= 0) {
            return RunStepStatusEnum.IN_PROGRESS.getId();
        }
        // Sorted by id descending with a limit of 1, so only the newest USER message of the run is
        // read.
        DynamicObject[] msgArr = BusinessDataServiceHelper.load(
                GaiFormIdEnum.GAI_CHAT_MESSAGE.getId(),
                "id,msgstatus",
                new QFilter("runid", "=", runId)
                        .and("type", "=", ChatMessageTypeEnum.USER.getId())
                        .toArray(),
                "id desc",
                1);
        if (msgArr != null && msgArr.length > 0) {
            return msgArr[0].getString("msgstatus");
        }
        return RunStepStatusEnum.IN_PROGRESS.getId();
    }

    /**
     * 将单条 DynamicObject 消息转换为 ChatMessageDTO
     */
    private static ChatMessageDTO transSingleMessageDTO(String chatSessionId, DynamicObject chatMessageDo) {
        // Used for the user entry of the read path and copies one stored row into a DTO.
        ChatMessageDTO dto = new ChatMessageDTO();
        dto.setId(chatSessionId);
        dto.setSessionId(StrUtils.longAsString(chatMessageDo.getLong("sessionid")));
        dto.setMessageId(StrUtils.longAsString((Long) chatMessageDo.getPkValue()));
        dto.setMessage(chatMessageDo.getString("content_tag"));
        dto.setType(chatMessageDo.getLong("type"));

        String runId = StrUtils.longAsString(chatMessageDo.getLong("runid"));
        dto.setTaskId(runId);
        dto.setRunId(runId);
        dto.setAssistantId(StrUtils.longAsString(chatMessageDo.getLong("assistantid")));
        dto.setStream(false);
        dto.setChatTraceId(chatMessageDo.getString("chattraceid"));

        String runStatus = chatMessageDo.getString("msgstatus");
        // Cancelled is true only when the stored status equals CANCELLED, ignoring case.
        dto.setCancelled(StringUtils.equalsIgnoreCase(runStatus, RunStepStatusEnum.CANCELLED.getId()));

        java.util.Date createTime = chatMessageDo.getDate("createtime");
        if (createTime != null) {
            dto.setCreateTime(KDDateFormatUtils.getDateTimeFormat().format(createTime));
        }

        List<BaseAnnotation> annotations = AnnotationService.parseMessageAnnotations(dto.getMessage());
        dto.setAnnotations(annotations);

        String configTag = chatMessageDo.getString("config_tag");
        // Config stays unset when config_tag is empty. Text that is not a JSON object makes
        // JSON.parseObject throw out of this method.
        if (StringUtils.isNotEmpty(configTag)) {
            dto.setConfig(JSON.parseObject(configTag));
        }

        return dto;
    }
}
