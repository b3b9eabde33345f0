// Stand-in for the host platform's file service extension (FileService.getFileServiceExt()).
package kd.bos.fileservice;

/**
 * Extra answers of a file service.
 */
public class FileServiceExt {

    FileServiceExt() {
    }

    /** The stored-file path behind a path or address (download, preview or image address). */
    public String getRealPath(String pathOrUrl) {
        return FileUrls.toPath(pathOrUrl);
    }
}
