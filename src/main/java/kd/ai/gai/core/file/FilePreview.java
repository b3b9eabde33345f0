/*
 * Builds the attachment-panel style map that the form layer uses to preview a file item, and can
 * display it. The map holds name, size, type, preview and download URLs, a uid and an optional
 * visible flag. The constructor validates the item and picks one of two builders. Uploaded files
 * are read from the gai_file attachment panel. Other files get their URLs from FilePreviewService
 * and their metadata from a cache entry or from the t_gai_repo_doc_manage table. Both paths append
 * fId=gai_file_preview_new to the URLs and apply the download rule. The map is built once during
 * construction, and preview() only shows it when a view was supplied.
 */
package kd.ai.gai.core.file;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.FilePreviewParams;
import kd.ai.gai.core.domain.vo.ContextData;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.service.FilePreviewService;
import kd.ai.gai.core.util.AgentAppParamsUtils;
import kd.ai.gai.core.util.GaiUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;

/**
 * @Description 文件预览
 */
public class FilePreview {

    // 日志
    private static final Log logger = LogFactory.getLog(FilePreview.class);

    /**
     * This viewType value sends the item to the attachment-panel builder instead of the
     * repository-document builder.
     */
    private static final String PREVIEW_BY_UPLOAD = "byUpload";

    private static final String GAI_FILE= "gai_file";

    public static final String ATTACHMENT_KEY="attachmentpanelap";

    public static final String FILED_OWNLOAD="filedownload";

    public static final String VISIBLE ="visible";

    public static final String DISABLE_DOWNLOAD_NUM ="1011";

    public static final String PREVIEWURL ="previewurl";
    // 预览附件的时候，传递的fid
    public static final String GAI_FILE_PREVIEW_NEW = "gai_file_preview_new";

    private final ContextData.Item item;

    private IFormView view;

    private Map<String, Object> previewConfig;

    /**
     * 文件预览
     */
    public FilePreview(ContextData.Item item, IFormView view) {
        // Both constructors reject a null item or an empty file id with KDBizException before
        // building, so every constructed instance has previewConfig set.
        if (item == null) {
            throw new KDBizException("item is empty");
        }
        if (StringUtils.isEmpty(item.getFileId())) {
            throw new KDBizException("FileId is empty");
        }
        this.item = item;
        this.view = view;
        buildPreviewConfig();
    }

    /**
     * For callers that only need getPreviewConfig(); no view is stored.
     */
    public FilePreview(ContextData.Item item) {
        if (item == null) {
            throw new KDBizException("item is empty");
        }
        if (StringUtils.isEmpty(item.getFileId())) {
            throw new KDBizException("FileId is empty");
        }
        this.item = item;
        buildPreviewConfig();
    }

    /**
     * 构建文件预览配置
     */
    private void buildPreviewConfig() {
        Map<String, Object> map;
        if (PREVIEW_BY_UPLOAD.equals(item.getViewType())) {
            map = buildUploadPreviewConfig();
        } else {
            map = buildFilePreviewConfig();
        }
        this.previewConfig = map;
    }

    /**
     * 根据文件内容构建预览配置
     */
    private Map<String, Object> buildFilePreviewConfig() {
        Map<String, Object> map = new HashMap<>();
        map.put("status", "success");
        map.put("uid", System.currentTimeMillis());

        RequestContext rc = RequestContext.get();
        String previewPath = FilePreviewService.getPreviewUrl(item.getContent());
        String downloadPath = FilePreviewService.getDownloadUrl(item.getContent());
        // Appends the account id and fId, choosing & or ? by whether a query string already
        // exists; "/preview?id=9" becomes
        // "/preview?id=9&kdcdc=<account>&fId=gai_file_preview_new".
        previewPath = String.format("%1s%2s%3s%4s",previewPath, previewPath.contains("?") ? "&kdcdc=" : "?kdcdc=", rc.getAccountId(),"&fId="+GAI_FILE_PREVIEW_NEW);
        downloadPath = String.format("%1s%2s%3s%4s",downloadPath, downloadPath.contains("?") ? "&kdcdc=" : "?kdcdc=", rc.getAccountId(),"&fId="+GAI_FILE_PREVIEW_NEW);
        map.put("previewurl", previewPath);
        map.put("url", downloadPath);

        buildDownloadPerm(map);

        // Metadata is read from the file cache entry keyed "filePreview" plus the file id, which
        // holds FilePreviewParams as JSON; on a miss the code falls back to the database.
        String cachedFileParam = EngineCache.getAppCacheForFile().get("filePreview" + item.getFileId(),String.class);
        if(StringUtils.isNotEmpty(cachedFileParam)){
            FilePreviewParams fileParams = JSON.parseObject(cachedFileParam,FilePreviewParams.class);
            map.put("name", fileParams.getFileName());
            map.put("size", fileParams.getSize());
            map.put("type", fileParams.getFileType());
        } else {
            StringBuilder sqlBuild = new StringBuilder();
            sqlBuild.append("SELECT A.fid,A.ffilename, A.ffilesize,A.ffiletype,A.ffilepath");
            sqlBuild.append(" FROM t_gai_repo_doc_manage A");
            sqlBuild.append(" WHERE A.fentryid = ?");
            // The file id is parsed as a Long to match fentryid, so a non-numeric id throws
            // NumberFormatException; when several rows match, the last row's values stay in the
            // map.
            DB.query(DBRoute.of("aidb"), sqlBuild.toString(), new Object[] { Long.valueOf(item.getFileId()) }, resultSet -> {
                while (resultSet.next()) {
                    map.put("name", resultSet.getString("ffilename"));
                    map.put("size", resultSet.getString("ffilesize"));
                    // A stored type of "text" is reported as "txt"; every other type passes
                    // through unchanged.
                    map.put("type", resultSet.getString("ffiletype").equals("text") ? "txt" : resultSet.getString("ffiletype"));
                }
                return null;
            });
        }
        return map;
    }

    // 附件是否可下载
    private void buildDownloadPerm(Map<String, Object> map){
        Map<String, Object> appParam = AgentAppParamsUtils.getAppParam();
        // When the app parameter filedownload is true, visible is set to DISABLE_DOWNLOAD_NUM;
        // when it is false the map gets no visible key.
        boolean isDownloaded = (boolean)appParam.get(FILED_OWNLOAD);
        if(isDownloaded){
            map.put(VISIBLE,DISABLE_DOWNLOAD_NUM);
        }
    }


    /**
     * 本地文件预览
     */
    private Map<String, Object> buildUploadPreviewConfig() {
        // Only the first attachment in the gai_file panel for this file id is used; an empty or
        // null list raises KDBizException.
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(GAI_FILE,  item.getFileId(), ATTACHMENT_KEY, false);
        if (attachments == null || attachments.isEmpty()) {
            throw new KDBizException("File is empty");
        }
        Map<String, Object> atta = attachments.get(0);
        // The attachment map returned by the helper is changed in place and becomes the config
        // itself.
        atta.put("uid", System.currentTimeMillis());
        buildDownloadPerm(atta);
        // 预览和下载地址追加 fId=GAI_FILE_PREVIEW_NEW
        String previewurl = atta.get("previewurl")+"";
        String url = atta.get("url")+"";
        previewurl = previewurl.contains("?") ? (previewurl+"&fId="+GAI_FILE_PREVIEW_NEW) : (previewurl+"?fId="+GAI_FILE_PREVIEW_NEW);
        url = url.contains("?") ? (url+"&fId="+GAI_FILE_PREVIEW_NEW) : (url+"?fId="+GAI_FILE_PREVIEW_NEW);
        atta.put("previewurl", previewurl);
        atta.put("url", url);
        return atta;
    }

    /**
     * 预览
     */
    public void preview() {
        // Display needs a form view, so a config built with the one-argument constructor is never
        // shown here.
        if (view != null) {
            GaiUtils.preViewFile(view, previewConfig);
        }
    }

    /**
     * 获取预览配置
     */
    public Map<String, Object> getPreviewConfig() {
        return previewConfig;
    }

}
