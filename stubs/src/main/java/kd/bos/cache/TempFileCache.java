// Stand-in for the host platform class kd.bos.cache.TempFileCache.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileUrls;

/**
 * Files kept for a while on the local disk (FileUrls.tempRoot()). saveAsUrl answers an address
 * relative to the context path, "tempfile/download.do?configKey=tempfile&id={id}"; the other
 * methods take that address, with or without a base in front and further parameters after.
 * A file is gone once its timeout has passed.
 */
public class TempFileCache {
    private static final class Item {
        final Path file;
        final long expiresAt;

        Item(Path file, long expiresAt) {
            this.file = file;
            this.expiresAt = expiresAt;
        }
    }

    private final Map<String, Item> items = new ConcurrentHashMap<>();

    TempFileCache() {
    }

    public String saveAsUrl(String fileName, InputStream in, int timeoutSeconds) {
        String id = UUID.randomUUID().toString().replace("-", "");
        String name = fileName == null || fileName.trim().isEmpty() ? id : Path.of(fileName.trim()).getFileName().toString();
        Path file = FileUrls.tempRoot().resolve(id).resolve(name);
        try {
            Files.createDirectories(file.getParent());
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        long expiresAt = timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : Long.MAX_VALUE;
        items.put(id, new Item(file, expiresAt));
        return "tempfile/download.do?configKey=tempfile&id=" + id;
    }

    public boolean exists(String url) {
        return live(url) != null;
    }

    public InputStream getInputStream(String url) {
        Item item = live(url);
        if (item == null) {
            throw new KDException(BosErrorCode.downloadFailed, url);
        }
        try {
            return Files.newInputStream(item.file);
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.downloadFailed, url);
        }
    }

    private Item live(String url) {
        String id = FileUrls.queryParam(url, "id");
        if (id == null) {
            return null;
        }
        Item item = items.get(id);
        if (item == null) {
            return null;
        }
        if (System.currentTimeMillis() >= item.expiresAt || !Files.isRegularFile(item.file)) {
            items.remove(id);
            try {
                Files.deleteIfExists(item.file);
            } catch (IOException e) {
                // already gone
            }
            return null;
        }
        return item;
    }
}
