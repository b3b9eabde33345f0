/*
 * Updates a chat session's tag, and optionally its display name, then copies the tag to the
 * assistant record and pushes it to the front end. invokeAction reads chatSessionId, tag and title
 * from the input map and loads the session row by chatsessionid. It saves the row, and only after
 * a non-empty save result calls AssistantService and then PushMsgService. On normal return the
 * output map holds "status" as "true" or "false"; any exception along the way surfaces as a
 * KDBizException instead.
 */
package kd.ai.gai.core.aicreator.action;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.constant.agent.AgentConstants;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.service.AssistantService;
import kd.ai.gai.core.service.PushMsgService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateChatSessionInfoAction implements IGPTAction {
	private static final Log logger = LogFactory.getLog(UpdateChatSessionInfoAction.class);
	private static final Logger log = LoggerFactory.getLogger(UpdateChatSessionInfoAction.class);

	@Override
	public Map<String, String> invokeAction(String action, Map<String, String> map) {
		Map<String, String> mapOutput = new HashMap<>();
		try {
			String chatSessionId = map.get("chatSessionId");
			String tag = map.get("tag");
			String title = map.get("title");
			boolean status = false;
			// Nothing is loaded or changed without a tag: an empty or missing tag leaves status
			// false even when a title is supplied.
			if (StringUtils.isNotEmpty(tag)) {
				// 查询会话记录
				DynamicObject chatSessionDo = BusinessDataServiceHelper.loadSingle(GaiFormIdEnum.GAI_CHAT_SESSION.getId(),
						new QFilter("chatsessionid", "=", chatSessionId).toArray());
				
				// An unknown chatSessionId also ends with status false rather than an error.
				if (chatSessionDo != null) {
					// 更新会话记录
					if (StringUtils.isNotEmpty(tag)) {
						chatSessionDo.set("tag", tag);
					}
					if (StringUtils.isNotEmpty(title)) {
						// 1. 截取 title 长度
						if (StringUtils.length(title) > AgentConstants.TITLE_MAX_LENGTH) {
							title = StringUtils.substring(title, 0, AgentConstants.TITLE_MAX_LENGTH);
						}
						chatSessionDo.set("name", title);
					} else {
						// Without a new title the stored name is read back, so the push below
						// still carries the session's current name.
						title = chatSessionDo.getString("name");
					}
					
					
					Object[] save = SaveServiceHelper.save(new DynamicObject[] { chatSessionDo });
					// An empty save result counts as failure: the assistant update and the
					// front-end push are skipped and status stays false.
					if (save.length > 0) {
						// 保存成功
						// 1. 更新主会话表
						AssistantService.updateChatSessionTag(chatSessionDo.getLong("assistantid"), tag);
						// 2. 推送前端更新标签
						Context context = FlowCacheData.getContext(chatSessionId);
						PushMsgService.pushUpdateChatSessionTag(context, tag, title);
						status = true;
					}
				}
			}

			mapOutput.put("status", String.valueOf(status));
		} catch (Exception e) {
			log.error("update chat session info error", e);
			// The cause is logged here before it is replaced by a coded business error, so the
			// original exception is visible only in the log.
			throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.UPDATE_CHAT_SESSION_INFO_ERROR), new Object[0]);
		}
		return mapOutput;
	}

}
