// Stand-in for the host platform class kd.bos.servicehelper.AttachmentServiceHelper.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.FileUrls;
import kd.bos.id.ID;

/**
 * The attachment panels of bills, kept in this process: each attachment is a stored file
 * (attachment file service) listed under a form, a bill id and a panel key, with its own id.
 */
public final class AttachmentServiceHelper {
    private static final class Att {
        long attPkId;
        String formId;
        String billPkId;
        String attachKey;
        String name;
        String path;
        long size;
        long lastModified;
        String description;
    }

    private static final Map<Long, Att> ATTACHMENTS = new LinkedHashMap<>();

    private AttachmentServiceHelper() {
    }

    /**
     * Lists files under the panel attachKey of the bill. Each map names one file: "url" (a stored
     * path or address, or a temp-file address, whose file is then stored), "name", and optionally
     * "size", "lastModified", "description". Each map gets the new attachment's id under "id"
     * (unless it has one).
     */
    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        if (attachments == null) {
            return;
        }
        FileService fs = FileServiceFactory.getAttachmentFileService();
        for (Map<String, Object> item : attachments) {
            String url = item.get("url") == null ? null : item.get("url").toString();
            String name = item.get("name") == null ? null : item.get("name").toString();
            String path = storedPath(fs, url, name, formId, pkId);
            Att a = new Att();
            a.attPkId = ID.genLongId();
            a.formId = formId;
            a.billPkId = String.valueOf(pkId);
            a.attachKey = attachKey;
            a.name = name != null ? name : path.substring(path.lastIndexOf('/') + 1);
            a.path = path;
            a.size = item.get("size") instanceof Number && ((Number) item.get("size")).longValue() > 0
                    ? ((Number) item.get("size")).longValue() : fs.getFileSize(path);
            a.lastModified = item.get("lastModified") instanceof Number
                    ? ((Number) item.get("lastModified")).longValue() : System.currentTimeMillis();
            a.description = item.get("description") == null ? null : item.get("description").toString();
            synchronized (ATTACHMENTS) {
                ATTACHMENTS.put(a.attPkId, a);
            }
            item.putIfAbsent("id", a.attPkId);
        }
    }

    /**
     * The attachments of one bill's panel, oldest first: "attPkId" (Long), "uid", "name", "type"
     * (file extension), "size" (Long), "url" (download address), "previewurl", "lastModified"
     * (Long), "description", "entityNum", "billPkId". Addresses are the same with or without
     * temporary access.
     */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey, boolean tempAccess) {
        List<Map<String, Object>> out = new ArrayList<>();
        String bill = String.valueOf(pkId);
        synchronized (ATTACHMENTS) {
            for (Att a : ATTACHMENTS.values()) {
                if (same(formId, a.formId) && bill.equals(a.billPkId) && same(attachKey, a.attachKey)) {
                    out.add(toMap(a));
                }
            }
        }
        return out;
    }

    /** The attachments of several bills' panels, by bill id (as text); bills without any are left out. */
    public static Map<String, List<Map<String, Object>>> getAttachments(String formId, Object[] pkIds, String attachKey, boolean tempAccess) {
        Map<String, List<Map<String, Object>>> out = new LinkedHashMap<>();
        if (pkIds == null) {
            return out;
        }
        for (Object pk : pkIds) {
            List<Map<String, Object>> list = getAttachments(formId, pk, attachKey, tempAccess);
            if (!list.isEmpty()) {
                out.put(String.valueOf(pk), list);
            }
        }
        return out;
    }

    /** The attachment with this id (a number or its text); null when there is none. */
    public static AttachmentDto getAttachmentInfoByAttPk(Object attPkId) {
        if (attPkId == null) {
            return null;
        }
        long id;
        try {
            id = attPkId instanceof Number ? ((Number) attPkId).longValue() : Long.parseLong(attPkId.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
        Att a;
        synchronized (ATTACHMENTS) {
            a = ATTACHMENTS.get(id);
        }
        return a == null ? null : new AttachmentDto(a.attPkId, a.name, a.path);
    }

    private static String storedPath(FileService fs, String url, String name, String formId, Object pkId) {
        if (url != null && fs.exists(url)) {
            return FileUrls.toPath(url);
        }
        TempFileCache temp = CacheFactory.getCommonCacheFactory().getTempFileCache();
        if (url != null && temp.exists(url)) {
            String fileName = name != null ? name : "file";
            try (InputStream in = temp.getInputStream(url)) {
                return fs.upload(new FileItem(fileName, "/attachment/" + formId + "/" + pkId + "/" + fileName, in));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        throw new KDException(BosErrorCode.fileIsExistFailed, url);
    }

    private static Map<String, Object> toMap(Att a) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("attPkId", a.attPkId);
        m.put("uid", "att-" + a.attPkId);
        m.put("name", a.name);
        int dot = a.name.lastIndexOf('.');
        m.put("type", dot >= 0 ? a.name.substring(dot + 1).toLowerCase() : "");
        m.put("size", a.size);
        m.put("url", FileUrls.downloadUrl(a.path));
        m.put("previewurl", FileUrls.previewUrl(a.path));
        m.put("lastModified", a.lastModified);
        m.put("description", a.description);
        m.put("entityNum", a.formId);
        m.put("billPkId", a.billPkId);
        return m;
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }
}
