// Stand-in for the host platform class kd.bos.attachment.util.BillFileMappingWriter.
package kd.bos.attachment.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.mservice.attachment.AttachmentInfo;

/**
 * Records which bill each stored file belongs to (the host checks downloads against it). Kept in
 * this process.
 */
public final class BillFileMappingWriter {
    private static final List<AttachmentInfo> MAPPINGS = new ArrayList<>();

    private BillFileMappingWriter() {
    }

    public static void write(List<AttachmentInfo> attachments) {
        if (attachments == null) {
            return;
        }
        for (AttachmentInfo a : attachments) {
            if (a.getFileName() == null || a.getFileName().isEmpty()) {
                throw new IllegalArgumentException("an attachment mapping needs a file name");
            }
        }
        synchronized (MAPPINGS) {
            MAPPINGS.addAll(attachments);
        }
    }
}
