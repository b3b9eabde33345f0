// Stand-in for the host platform class kd.bos.fileservice.FileService.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * Stores files on the local disk (see {@link FileUrls}). A file is named by its path; every
 * method also takes one of the file's addresses in place of the path.
 */
public class FileService {
    private final String kind;
    private final FileServiceExt ext = new FileServiceExt();

    FileService(String kind) {
        this.kind = kind;
    }

    /** "attachment" or "image". */
    public String getKind() {
        return kind;
    }

    /** Stores the item's content and answers the path it is stored under. */
    public String upload(FileItem item) {
        String requested = item.getPath() == null || item.getPath().trim().isEmpty()
                ? "/" + item.getFileName() : item.getPath();
        String path = FileUrls.normalize(requested);
        if (item.isCreateNewFileWhenExists()) {
            path = freePath(path);
        }
        Path file = FileUrls.filesRoot().resolve(path.substring(1));
        try (InputStream in = item.getInputStream()) {
            Files.createDirectories(file.getParent());
            if (in == null) {
                Files.write(file, new byte[0]);
            } else {
                Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("cannot store " + path, e);
        }
        return path;
    }

    public InputStream getInputStream(String pathOrUrl) {
        Path file = FileUrls.toFile(pathOrUrl);
        if (file == null || !Files.isRegularFile(file)) {
            throw new KDException(BosErrorCode.downloadFailed, pathOrUrl);
        }
        try {
            return Files.newInputStream(file);
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.downloadFailed, pathOrUrl);
        }
    }

    public boolean exists(String pathOrUrl) {
        Path file = FileUrls.toFile(pathOrUrl);
        return file != null && Files.isRegularFile(file);
    }

    /** The size in bytes; 0 when there is no such file. */
    public long getFileSize(String pathOrUrl) {
        Path file = FileUrls.toFile(pathOrUrl);
        try {
            return file != null && Files.isRegularFile(file) ? Files.size(file) : 0L;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void delete(String pathOrUrl) {
        Path file = FileUrls.toFile(pathOrUrl);
        if (file == null) {
            return;
        }
        try {
            Files.deleteIfExists(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FileServiceExt getFileServiceExt() {
        return ext;
    }

    /** path itself when free, else the first free "name_n.ext" beside it. */
    private static String freePath(String path) {
        Path root = FileUrls.filesRoot();
        if (!Files.exists(root.resolve(path.substring(1)))) {
            return path;
        }
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        String stem = dot > slash ? path.substring(0, dot) : path;
        String suffix = dot > slash ? path.substring(dot) : "";
        for (int n = 1;; n++) {
            String candidate = stem + "_" + n + suffix;
            if (!Files.exists(root.resolve(candidate.substring(1)))) {
                return candidate;
            }
        }
    }
}
