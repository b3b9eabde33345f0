/*
 * Resolves an attachment primary key passed in the "fileUrl" parameter to that attachment's stored
 * resource path. The path is written back into the same map under the same key.
 */
package kd.ai.gai.core.agent.tool.action;

import java.util.Map;

import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentDto;
import kd.bos.servicehelper.AttachmentServiceHelper;

/**
 * @description This action is used to query and return the full storage path
 * 		        of the attachment based on the attachment ID.
 **/

public class AttachmentDocUrlAction implements IGPTAction {
    private static final Log logger = LogFactory.getLog(AttachmentDocUrlAction.class);
    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> param) {
        logger.info("AttachmentDocUrlAction,当前操作：{},请求参数:{}", action, param);
        // Get the attachment ID.
        String attPkId = param.get("fileUrl");
        // Get attachment details
        AttachmentDto attachmentDto = AttachmentServiceHelper.getAttachmentInfoByAttPk(attPkId);
        // Attachment file storage path.
        String filePath = attachmentDto.getResourcePath();
        // Overwrites the input value in place, so the map returned is the caller's own map, with
        // every other entry passing through unchanged.
        param.put("fileUrl", filePath);

        return param;
    }
}
