/*
 * Writes agent monitoring messages to the platform log at the level the caller names. Long
 * messages are first split by getMsgList into tagged chunks, then each chunk is logged with the
 * GAILOG_PREFIX pattern carrying level and request id.
 */
package kd.ai.gai.core.service.agent;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.agent.entity.AgentRequestBizParams;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;

public class GaiAgentLogService {

    private static final Log logger = LogFactory.getLog(GaiAgentLogService.class);

    public static final String GAILOG_PREFIX = "[GAILog] level:{} requestId:{} \n {}";


    /**
     * Chunk size in characters. It is public and non-final, so changing it at runtime changes how
     * every later message is split.
     */
    public static int LOG_MAX_LENGTH = 5000;

    /**
     * Level matching is exact and case-sensitive: an unrecognised level logs nothing, yet a
     * success result with an empty JSON object is still returned. A null level makes the String
     * switch throw NullPointerException.
     */
    public static BaseResult agentMonitorLogSave(AgentRequestBizParams bizParams) {
        String logLevel = bizParams.getLevel();
        String logMsg = bizParams.getMsg();
        String requestId = bizParams.getRequestId();
        /*
         * 消息本身太长时，分割消息，记录
         *
         * 编号-序号 日志内容
         * */
        List<String> msgList = getMsgList(logMsg);

        switch (logLevel) {
            case "ERROR":
                if (logger.isErrorEnabled()) {
                    for (String msgItem : msgList) {
                        logger.error(GAILOG_PREFIX, logLevel, requestId, msgItem);
                    }
                }
                break;
            case "WARN":
                if (logger.isWarnEnabled()) {
                    for (String msgItem : msgList) {
                        logger.warn(GAILOG_PREFIX, logLevel, requestId, msgItem);
                    }
                }
                break;
            case "DEBUG":
                if (logger.isDebugEnabled()) {
                    for (String msgItem : msgList) {
                        logger.debug(GAILOG_PREFIX, logLevel, requestId, msgItem);
                    }
                }
                break;
            case "INFO":
                if (logger.isInfoEnabled()) {
                    for (String msgItem : msgList) {
                        logger.info(GAILOG_PREFIX, logLevel, requestId, msgItem);
                    }
                }
                break;
            default:
                break;
        }
        return new BaseResult(new JSONObject());
    }

    /**
     * A null msg gives an empty list, so nothing is logged, and a msg of at most LOG_MAX_LENGTH is
     * kept whole and untagged. For 12000 characters with a limit of 5000, the chunks are 5000,
     * 5000 and 2000 characters, tagged with indices 1, 2 and 3.
     */
    private static List<String> getMsgList(String msg) {
        List<String> msgList = new ArrayList<>();
        if (msg != null) {
            if (msg.length() <= LOG_MAX_LENGTH) {
                msgList.add(msg);
            } else {
                // One random three-digit number is shared by all chunks of a message so they can
                // be grouped in the log; different messages may draw the same number.
                String number = RandomStringUtils.randomNumeric(3);
                int index = 1;
                do {
                    if (msg != null && msg.length() > LOG_MAX_LENGTH) {
                        String item = msg.substring(0, LOG_MAX_LENGTH);
                        item = String.format(ResManager.loadKDString("[编号%1$s-%2$s]%3$s", "GaiAgentLogService_0", "ai-gai-core", new Object[0]), number, index, item);
                        msg = msg.substring(LOG_MAX_LENGTH);
                        msgList.add(item);
                    } else {
                        msg = String.format(ResManager.loadKDString("[编号%1$s-%2$s]%3$s", "GaiAgentLogService_0", "ai-gai-core", new Object[0]), number, index, msg);
                        msgList.add(msg);
                        // Clearing msg ends the loop. For exactly 10000 characters, the second
                        // pass takes the else branch with 5000 characters left, so no empty
                        // trailing chunk is produced.
                        msg = null;
                    }
                    index++;
                } while (StringUtils.isNotEmpty(msg));
            }
        }
        return msgList;
    }
}
