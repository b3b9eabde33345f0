/*
 * Implements the Aspose.Words warning callback. Each non-null warning's type and description is
 * written at warn level, and nothing is thrown, so loading goes on.
 */
package kd.ai.gai.core.rag.parser;

import com.aspose.words.IWarningCallback;
import com.aspose.words.WarningInfo;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Logs the warnings Aspose.Words raises while loading a document (mostly missing fonts that it
 * substitutes); they do not stop the parse.
 */
public class AsposeFontWarningCallback implements IWarningCallback {

    private static final Log LOGGER = LogFactory.getLog(AsposeFontWarningCallback.class);

    @Override
    public void warning(WarningInfo info) {
        if (info != null) {
            LOGGER.warn("【知识库-文档处理】aspose warning, type:" + info.getWarningType() + ", " + info.getDescription());
        }
    }
}
