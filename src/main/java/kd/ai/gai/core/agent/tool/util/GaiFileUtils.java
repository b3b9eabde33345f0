/*
 * Resolves a gai file ID through FileService.queryFileUrl to the stored file's URL, then either
 * downloads its bytes or reads the path query parameter from that URL. Downloading goes through a
 * temporary file that is deleted whether the copy succeeds or fails. URL parse failures and I/O
 * failures become KDBizException with localized messages. The String overload of getGaiFilePath
 * does the same parameter lookup on a URL the caller already holds.
 */
package kd.ai.gai.core.agent.tool.util;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

import kd.ai.gai.core.domain.dto.agent.FileInfo;
import kd.ai.gai.core.service.agent.FileService;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;

public class GaiFileUtils {

    private static final Log logger = LogFactory.getLog(GaiFileUtils.class);

    /**
     * Copies the URL's content into a temp file and returns the whole file as a byte array, so the
     * full content is held in memory.
     */
    public static byte[] downloadFile(Long fileId) {
        logger.info("gai file id:{}", fileId);
        FileInfo fileInfo = FileService.queryFileUrl(fileId);
        logger.info("gai fileInfo:{}", JSONObject.toJSONString(fileInfo));
        String url = fileInfo.getFileUrl();
        try {
            URL uri = new URL(url);
            String fileType = fileInfo.getFileType();
            String suffix = "";
            if(!StringUtils.isEmpty(fileType) && fileType.contains("/")){
                // Uses the text after the last slash of the MIME-style file type as the extension:
                // "application/pdf" gives ".pdf", and a type without a slash gives none.
                suffix =  "." + fileType.substring(fileType.lastIndexOf("/") + 1);
            }
            // createTempFile adds a unique part to the "tmp_" plus millis prefix, so calls made in
            // the same millisecond get different files.
            File tmpFile = File.createTempFile(String.format("tmp_%s", System.currentTimeMillis()), suffix);
            try {
                FileUtils.copyURLToFile(uri, tmpFile);
                return FileUtils.readFileToByteArray(tmpFile);
            } finally {
                // Runs after success or failure alike, so no temp file is left behind.
                FileUtils.deleteQuietly(tmpFile);
            }
        } catch (MalformedURLException e) {
            // MalformedURLException is a subclass of IOException, so this catch must stay before
            // the IOException one to keep its own message.
            throw new KDBizException(ResManager.loadKDString("通过gai文件id获取文件url出现异常。",
                    "GaiFileUtils_0", "ai-gai-core",
                    new Object[0]));
        } catch (IOException e) {
            throw new KDBizException(ResManager.loadKDString("通过gai文件id下载文件出现异常。",
                    "GaiFileUtils_1", "ai-gai-core",
                    new Object[0]));
        }
    }

    /**
     * Returns the value of the first query parameter named path, compared without regard to case,
     * or "" when there is none. A URL ending in "?PATH=/a/b.pdf&v=1" gives "/a/b.pdf". A missing
     * file record raises KDBizException.
     */
    public static String getGaiFilePath(Long fileId) {
        logger.info("gai file id:{}", fileId);
        FileInfo fileInfo = FileService.queryFileUrl(fileId);
        logger.info("gai fileInfo:{}", JSONObject.toJSONString(fileInfo));
        if (fileInfo == null) {
            throw new KDBizException(ResManager.loadKDString("无法找到gai文件id对应的文件url。",
                    "GaiFileUtils_2", "ai-gai-core",
                    new Object[0]));
        }
        String url = fileInfo.getFileUrl();
        String path = "";
        try {
            URIBuilder builder = new URIBuilder(url);
            List<NameValuePair> pairList = builder.getQueryParams();
            // 遍历所有参数名和参数值
            if (pairList != null && !pairList.isEmpty()) {
                for (NameValuePair pair : pairList) {
                    String name = pair.getName();
                    String value = pair.getValue();
                    if (StringUtils.equalsIgnoreCase(name, "path")) {
                        path = value;
                        break;
                    }
                }
            }
        } catch (URISyntaxException e) {
            throw new KDBizException(ResManager.loadKDString("通过gai文件id获取文件url出现异常。",
                    "GaiFileUtils_0", "ai-gai-core",
                    new Object[0]));
        }
        logger.info("gai file id:{},path:{}", fileId, path);
        return path;
    }

    public static String getGaiFilePath(String url) {
        String path = "";
        try {
            URIBuilder builder = new URIBuilder(url);
            List<NameValuePair> pairList = builder.getQueryParams();
            // 遍历所有参数名和参数值
            if (pairList != null && !pairList.isEmpty()) {
                for (NameValuePair pair : pairList) {
                    String name = pair.getName();
                    String value = pair.getValue();
                    if (StringUtils.equalsIgnoreCase(name, "path")) {
                        path = value;
                        break;
                    }
                }
            }
        } catch (URISyntaxException e) {
            throw new KDBizException(ResManager.loadKDString("通过gai文件id获取文件url出现异常。",
                    "GaiFileUtils_0", "ai-gai-core",
                    new Object[0]));
        }
        logger.info("gai file path:{}", path);
        return path;
    }

}
