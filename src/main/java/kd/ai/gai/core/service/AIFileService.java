/*
 * Opens the content of a stored attachment through the platform's attachment file service. Every
 * failure, whether a blank path, a null stream or a runtime error from the service, surfaces as a
 * KDBizException built from ATT_FILE_ERR, so callers handle a single error type.
 */
package kd.ai.gai.core.service;

import java.io.InputStream;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 知识库文件的读取：文件存放在平台的附件文件服务中，按文件路径（或其下载地址）读取。
 */
public final class AIFileService {

    private static final Log log = LogFactory.getLog(AIFileService.class);

    private AIFileService() {
    }

    /**
     * The content of an attachment file; the caller closes the stream. A blank path or a file the
     * service cannot read is a business error.
     */
    public static InputStream getAttachmentFileInputStream(String filePath) {
        if (StringUtils.isEmpty(filePath)) {
            throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.ATT_FILE_ERR));
        }
        try {
            InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(filePath);
            if (in == null) {
                throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.ATT_FILE_ERR));
            }
            return in;
        } catch (KDBizException e) {
            throw e;
        } catch (RuntimeException e) {
            log.error("read attachment file failed: " + filePath, e);
            throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.ATT_FILE_ERR));
        }
    }
}
