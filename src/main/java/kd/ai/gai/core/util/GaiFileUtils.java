/*
 * Copies a local file into the platform temporary file cache under its base file name, then
 * deletes the local file and returns the cache URL; an IOException is rethrown wrapped in
 * RuntimeException.
 */
package kd.ai.gai.core.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class GaiFileUtils {
    public static String uploadFileToTempFileCache(String filePath) {
        try {
            File file = new File(filePath);
            byte[] bytes = FileUtils.readFileToByteArray(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(bytes);
            ByteArrayInputStream bin = new ByteArrayInputStream(out.toByteArray());
            out.close();
            TempFileCache tfc = CacheFactory.getCommonCacheFactory().getTempFileCache();
            String url = tfc.saveAsUrl(FilenameUtils.getName(filePath), bin, 300);
            // Deletion happens only after saveAsUrl succeeds, so a failed save leaves the local
            // file in place.
            FileUtils.forceDelete(file);

            return url;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
