// Stand-in for the host platform class kd.bos.fileservice.FileServiceFactory.
package kd.bos.fileservice;

/**
 * The host's file services. Attachments and images share one local store (see {@link FileUrls}),
 * so an address handed out by either reads back through both.
 */
public final class FileServiceFactory {
    private static final FileService ATTACHMENT = new FileService("attachment");
    private static final FileService IMAGE = new FileService("image");

    private FileServiceFactory() {
    }

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }

    public static FileService getImageFileService() {
        return IMAGE;
    }
}
