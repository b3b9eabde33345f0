/*
 * Stores generated or uploaded files as records of the gai_file entity and keeps their bytes in
 * the attachment file service, then reads them back as FileInfo or Attachment objects with
 * session-signed links. save creates and saves the record and picks an input stream. It passes
 * that stream to upload, which writes the bytes and registers them in the attachmentpanelap panel.
 * save then caches temp-file parameters, re-reads the record through queryFileUrl and writes a
 * bill-file mapping. The query methods read the first attachment of each record in that panel and
 * append CSRF, account and optionally guest-session parameters to its URL. Two static distributed
 * caches are shared by every call and are written only by cacheTempFileParam.
 */
package kd.ai.gai.core.service.agent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.ai.gai.core.domain.dto.agent.FileInfo;
import kd.ai.gai.core.domain.vo.Attachment;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.bos.attachment.util.BillFileMappingWriter;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.TempFileCache;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.UrlUtil;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.AttachmentInfo;
import kd.bos.mservice.attachment.AttachmentType;
import kd.bos.mservice.attachment.FieldType;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.AttachmentDto;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.session.GuestUtiils;
import kd.bos.session.SessionManager;
import kd.bos.util.RevProxyUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * Desc: 文件处理相关服务
 */

public class FileService {

    private static final Log log = LogFactory.getLog(FileService.class);
    private static final String KEY_ATTACHMENTPANELAP = "attachmentpanelap";
    private static final String KEY_ENTITY = "gai_file";
    /**
     * Both caches are shared across threads and requests; cacheTempFileParam stores entries in
     * them with a 7200-second lifetime, keyed by the temp-file id.
     */
    private static DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));
    private static DistributeSessionlessCache fileInfoRedisCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("FILEINFO", new DistributeCacheHAPolicy(true, true));

    public static FileInfo save(FileInfo fileInfo) {

        String fileName = fileInfo.getName();
        Long fileSize = fileInfo.getFileSize();
        String source = fileInfo.getSource();
        Long sourceId = fileInfo.getSourceId();
        String fileType = fileInfo.getFileType();
        String description = fileInfo.getDescription();
        String purpose = fileInfo.getPurpose();
        String fileUrl = fileInfo.getFileUrl();

        // The current organisation id is written below as the record's org, createorg and useorg
        // alike.
        RequestContext rc = RequestContext.get();
        long orgId = rc.getOrgId();

        DynamicObject attachmentDo = BusinessDataServiceHelper.newDynamicObject(KEY_ENTITY);

        //根据实体编码到编码规则服务获取指定单据当前的编码
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(
                attachmentDo.getDataEntityType().getName(), attachmentDo, null);
        // The number comes from the code rule for the gai_file entity and is evaluated on the new,
        // still mostly empty object, before any field is set.
        String number = CodeRuleServiceHelper.getNumber(codeRule, attachmentDo);
        long id = ID.genLongId();
        attachmentDo.set("id", id);
        attachmentDo.set("number", number);
        attachmentDo.set("name", fileName);
        attachmentDo.set("enable", EnableEnum.YES.getKeyStr());
        attachmentDo.set("filetype", fileType);
        attachmentDo.set("filesize", fileSize);
        attachmentDo.set("purpose", purpose);
        //附件生成的来源
        attachmentDo.set("source", source);
        attachmentDo.set("sourceid", sourceId);
        attachmentDo.set("org", orgId);
        attachmentDo.set("createorg", orgId);
        attachmentDo.set("useorg", orgId);
        attachmentDo.set("ctrlstrategy", "5");
        attachmentDo.set("creator", UserServiceHelper.getCurrentUser("id"));

        // masterid is set to the record's own freshly generated id.
        attachmentDo.set("masterid", id);
        InputStream in = null;
        try {
            in = fileInfo.getInputStream();
            // A non-empty fileUrl takes priority over the stream carried in fileInfo: that stream
            // is closed and replaced by one from the stored realUrl if present, otherwise from the
            // temp-file cache keyed by fileUrl.
            if (fileUrl != null && fileUrl.length() > 0) {
                if (in != null) {
                    safeClose(in);
                }
                if (fileInfo.getRealUrl() != null) {
                    kd.bos.fileservice.FileService fs = FileServiceFactory.getAttachmentFileService();
                    in = fs.getInputStream(fileInfo.getRealUrl());
                } else {
                    in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(fileUrl);
                }
            }
            // The result is discarded; if no stream was supplied and fileUrl is empty, in is null
            // here and the NullPointerException escapes, because only IOException is caught.
            in.available();
            attachmentDo.set("filesize", fileSize);
            // The record is saved before the bytes are uploaded, so when upload fails below the
            // gai_file record stays saved while null is returned.
            SaveServiceHelper.save(new DynamicObject[]{attachmentDo});
            BaseDataServiceHelper.baseDataAddnewHandler(attachmentDo, orgId);

            //上传文件到资源系统，保存至附件面板中
            Map<String, Object> upload = upload(attachmentDo, in, fileSize, fileName, description);

            // upload leaves status unset when writing to the file service throws, which makes save
            // return null.
            if (upload.get("status") == null || !"success".equals(upload.get("status"))) {
                return null;
            }

            cacheTempFileParam(upload, fileUrl);

            // Re-reading with temporary access disabled fills createtime, number and the signed
            // URLs that the bill-file mapping below needs.
            fileInfo = queryFileUrl(id, false);

            List<AttachmentInfo> attachmentInfos = buildBillFileMapping(fileInfo, upload);
            BillFileMappingWriter.write(attachmentInfos);
            return fileInfo;
        } catch (IOException e) {
            log.error("error:" + e.getMessage(), e);
            return null;
        } finally {
            if (in != null) {
                safeClose(in);
            }
        }
    }


    /**
     * Builds a single attachment-panel mapping entry that links the gai_file record (entity
     * number, primary key, bill number) to the stored resource; the record's creation time is also
     * used as its modification time.
     */
    private static List<AttachmentInfo> buildBillFileMapping(FileInfo fileInfo, Map<String, Object> upload) {
        AttachmentInfo attachmentInfo = new AttachmentInfo();

        //附件名称(不能为空)
        attachmentInfo.setFileName(fileInfo.getName());
        //创建时间
        attachmentInfo.setCreateTime(fileInfo.getCreateTime());
        //上传人ID
        attachmentInfo.setCreateUserId(RequestContext.get().getCurrUserId() + "");
        //附件原始链接
        attachmentInfo.setDownloadUrl(fileInfo.getFileUrl());
        //附件来源类型
        attachmentInfo.setAttSourceType(AttachmentType.attachmentpanel);
        //附件大小
        attachmentInfo.setFileSize(fileInfo.getFileSize());
        //预览链接
        attachmentInfo.setPreviewUrl(fileInfo.getPreviewUrl());
        //附件格式，后缀
        attachmentInfo.setExt(fileInfo.getFileType());
        //附件标识码，同fieldkey(附件面板没有，但要给默认值)
        attachmentInfo.setAttKey(KEY_ATTACHMENTPANELAP);
        //唯一标识码，附件服务器对资源文件标识的唯一ID
        attachmentInfo.setAttPkId((Long) upload.get("id"));
        // 附件修改时间
        attachmentInfo.setModifyTime(fileInfo.getCreateTime());
        // 附件所属单据关联的实体Number
        attachmentInfo.setEntityNum(KEY_ENTITY);
        // 附件所属单据主键
        attachmentInfo.setBillPkId(fileInfo.getId() + "");
        // 客户端标识
        attachmentInfo.setClient("web");

        // The bill number is the code-rule number assigned in save.
        attachmentInfo.setBillno(fileInfo.getNumber());

        //所在AppId
        attachmentInfo.setAppId("gai");

        //附件字段类型
        attachmentInfo.setFieldType(FieldType.AttachmentPanel);

        //附件相应实体字段标识码，如果图片位于某个实体单据中，通过fieldKey标识字段中的唯一性
        attachmentInfo.setFieldKey(KEY_ATTACHMENTPANELAP);

        return Collections.singletonList(attachmentInfo);
    }

    /**
     * Null is ignored and a failing close is swallowed, so callers such as the finally block in
     * save never see an exception from here.
     */
    public static void safeClose(InputStream fis) {
        if (fis != null) {
            try {
                fis.close();
            } catch (IOException e) {
            }
        }
    }


    /**
     * 为链接追加访客会话、CSRF票据与账套参数
     * @param url
     * @param timeOut
     * @return
     */
    private static String encryptHttpUrlSession(String url, int timeOut) {
        // Builds "guestSessionId~~currentMillis", Base64-encodes its UTF-8 bytes and URL-encodes
        // the result as the kdedcba parameter, then adds the CSRF ticket of the global session and
        // the account id as kdcdc. The separator after url is chosen by RevProxyUtil from the url
        // itself.
        RequestContext rc = RequestContext.get();
        String visitorSessionid = GuestUtiils.getGuestUserSessionId();
        long current = System.currentTimeMillis();
        String value = visitorSessionid + "~~" + current;
        Base64.Encoder encoder = Base64.getEncoder();
        try {
            String encodeValue = encoder.encodeToString(value.getBytes("UTF-8"));
            StringBuilder addition = new StringBuilder();
            addition.append(url).append(RevProxyUtil.getHttpParamCollectFlag(url));

            // This parameter follows the separator directly, so each later parameter begins with
            // &.
            addition.append("kdedcba" + "=").append(URLEncoder.encode(encodeValue, "UTF-8"));
            String csrfTokenValue = SessionManager.getCSRFTokenValue(RequestContext.get().getGlobalSessionId());
            addition.append(String.format("&kd_cs_ticket=%s", csrfTokenValue));
            addition.append(String.format("&kdcdc=%s", rc.getAccountId()));
            return addition.toString();
        } catch (UnsupportedEncodingException e) {
            // If UTF-8 is reported unsupported, the link is returned without any added parameters.
            return url;
        }
    }

    /**
     * Same CSRF ticket and account parameters as encryptHttpUrlSession but without the
     * guest-session value; a null or blank url yields "" rather than null.
     */
    private static String encryptHttpUrl(String url) {
        if (StringUtils.isNotBlank(url)) {
            RequestContext rc = RequestContext.get();
            StringBuilder addition = new StringBuilder();
            addition.append(url).append(RevProxyUtil.getHttpParamCollectFlag(url));
            String csrfTokenValue = SessionManager.getCSRFTokenValue(RequestContext.get().getGlobalSessionId());
            addition.append(String.format("kd_cs_ticket=%s", csrfTokenValue));
            addition.append(String.format("&kdcdc=%s", rc.getAccountId()));
            return addition.toString();
        }
        return "";
    }
    /**
     * 查询对应的文件列表
     * @param fileIdList
     * @return
     */
    public static List<FileInfo> queryFileList(List<Long> fileIdList) {

        // Returns null only when the query itself yields null; an id list matching nothing gives
        // an empty list.
        List<FileInfo> fileInfos = null;

        QFilter qFilter = new QFilter("id", "in", fileIdList);

        QFilter[] qFilters = new QFilter[]{qFilter};
        String selectFields = "id,name,number,filesize,filetype,purpose";

        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(KEY_ENTITY, selectFields, qFilters);
        if (dynamicObjects == null) {
            return fileInfos;
        }
        fileInfos = new ArrayList<>();

        for (DynamicObject dynamicObject : dynamicObjects) {
            FileInfo fileInfo = new FileInfo();
            String name = dynamicObject.getString("name");
            String number = dynamicObject.getString("number");
            Long fileSize = dynamicObject.getLong("filesize");
            String fileType = dynamicObject.getString("filetype");
            Long fileId = dynamicObject.getLong("id");

            // Only the first attachment of each record is used; a record with none gets null url
            // and preview.
            List<Map<String, Object>> list = AttachmentServiceHelper.getAttachments(KEY_ENTITY, fileId, KEY_ATTACHMENTPANELAP, false);

            String previewUrl = null;
            String url = null;
            if (list.size() > 0) {
                url = (String) list.get(0).get("url");
                url = encryptHttpUrlSession(url, 3600 * 2);
                // Only JPEG, PNG, PDF, plain text and xlsx files take the service's preview link;
                // any other type keeps previewUrl null and falls back to the download url below.
                if ("image/jpeg".equals(fileType) || "image/png".equals(fileType) ||
                        "application/pdf".equals(fileType) || "text/plain".equals(fileType) ||
                        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".equals(fileType)) {
                    previewUrl = (String) list.get(0).get("previewurl");
                    if (previewUrl != null) {
                        previewUrl = encryptHttpUrlSession(previewUrl, 3600 * 2);
                    }
                }
            }
            fileInfo.setId(fileId);
            fileInfo.setName(name);
            fileInfo.setFileType(fileType);
            // Example: a docx file with url U gets previewUrl U as well.
            fileInfo.setPreviewUrl(previewUrl == null ? url : previewUrl);
            fileInfo.setFileUrl(url);
            fileInfo.setFileSize(fileSize);
            fileInfo.setNumber(number);
            fileInfos.add(fileInfo);
        }
        return fileInfos;
    }

    /**
     * 查询文件链接地址
     * @param fileId
     * @param enableTempAccess
     * @return
     */
    public static FileInfo queryFileUrl(Long fileId, boolean enableTempAccess) {

        // Null, with a warning logged, when no gai_file record has this id.
        FileInfo fileInfo = null;

        QFilter qFilter = new QFilter("id", "=", fileId);

        QFilter[] qFilters = new QFilter[]{qFilter};
        String selectFields = "id,name,number,filesize,filetype,purpose,createtime";

        DynamicObject dynamicObject = QueryServiceHelper.queryOne(KEY_ENTITY, selectFields, qFilters);
        if (dynamicObject == null) {
            log.warn("file is not exist");
            return fileInfo;
        }
        fileInfo = new FileInfo();
        String name = dynamicObject.getString("name");
        String number = dynamicObject.getString("number");
        Long fileSize = dynamicObject.getLong("filesize");
        String fileType = dynamicObject.getString("filetype");
        Date createTime = dynamicObject.getDate("createtime");

        List<Map<String, Object>> list = AttachmentServiceHelper.getAttachments(KEY_ENTITY, fileId, KEY_ATTACHMENTPANELAP, enableTempAccess);

        if (!list.isEmpty()) {
            // The same signed link serves as realUrl and fileUrl; save reopens the stored bytes
            // through realUrl. A missing previewurl turns into "" via encryptHttpUrl.
            String newurl = encryptHttpUrl((String) list.get(0).get("url"));
            fileInfo.setRealUrl(newurl);
            fileInfo.setPreviewUrl(encryptHttpUrl((String) list.get(0).get("previewurl")));
            fileInfo.setFileUrl(newurl);
        }
        fileInfo.setId(fileId);
        fileInfo.setName(name);
        fileInfo.setFileType(fileType);
        fileInfo.setCreateTime(createTime);
        fileInfo.setFileSize(fileSize);
        fileInfo.setNumber(number);
        return fileInfo;
    }

    /**
     * Allows temporary access when fetching attachment links, unlike the call inside save.
     */
    public static FileInfo queryFileUrl(Long fileId) {
        return queryFileUrl(fileId, true);
    }


    /**
     * Returns a map that holds status "success" only if the file service accepted the bytes; on
     * any exception the error is logged and the map is returned as filled so far.
     */
    private static Map<String, Object> upload(DynamicObject attachmentDo, InputStream inputStream, Long size, String fileName, String desc) {
        RequestContext rc = RequestContext.get();
        Map<String, Object> uploadFileMap = new HashMap<>(8);
        try {
            String today = DateFormatUtils.format(KDDateUtils.now(), "yyyyMMdd");

            // Example path: tenant T, account A, 20240101-style date, record pk 7 and file a.txt
            // give "T/A/<yyyyMMdd>/7/a.txt".
            String uploadPath = String.format("%s/%s/%s/%s/%s", rc.getTenantId(),
                    rc.getAccountId(), today, attachmentDo.getPkValue(), fileName);

            kd.bos.fileservice.FileService fs = FileServiceFactory.getAttachmentFileService();
            FileItem fi = new FileItem(fileName, uploadPath, inputStream);

            // The path returned by the file service replaces the requested one and is what gets
            // stored as the url.
            uploadPath = fs.upload(fi);

            // A zero or negative size is replaced by the stored file's actual size and the record
            // is saved again; a null size throws here and is caught, leaving the map without
            // status.
            if (size <= 0) {
                size = fs.getFileSize(uploadPath);
                if (size > 0) {
                    attachmentDo.set("filesize", size);
                    SaveServiceHelper.save(new DynamicObject[]{attachmentDo});
                }
            }
            uploadFileMap.put("entityNum", attachmentDo.getDynamicObjectType().getName());
            uploadFileMap.put("billPkId", attachmentDo.get("id"));
            uploadFileMap.put("lastModified", KDDateUtils.now().getTime());
            uploadFileMap.put("name", fileName);
            uploadFileMap.put("url", uploadPath);
            uploadFileMap.put("size", size);
            uploadFileMap.put("description", desc);
            // Status is set before the attachment-panel registration, so if that call throws the
            // map still reports success to save.
            uploadFileMap.put("status", "success");
            List<Map<String, Object>> attachments = new ArrayList<>();
            attachments.add(uploadFileMap);
            AttachmentServiceHelper.upload(attachmentDo.getDynamicObjectType().getName(), attachmentDo.getPkValue(), "attachmentpanelap", attachments);
        } catch (Exception e) {
            log.error("error:" + e.getMessage(), e);
        }
        return uploadFileMap;
    }


    /**
     * Acts only on a successful upload whose fileUrl points at the temp-file download endpoint;
     * the temp-file id is read from the url's id parameter.
     */
    public static void cacheTempFileParam(Map<String, Object> attach, String fileUrl) {
        if ("success".equals(attach.get("status")) && StringUtils.contains(fileUrl, "tempfile/download.do?configKey")) {
            String tempFileId = UrlUtil.getParam(fileUrl, "id");
            Map<String, Object> refEntitiyMap = new HashMap<>(4);
            refEntitiyMap.put("entityNum", attach.get("entityNum").toString());
            refEntitiyMap.put("appId", "gai");
            // The check entry carries billPkId 0 and appId gai, while the second entry stores the
            // whole upload map as JSON.
            refEntitiyMap.put("billPkId", 0L);
            redisCache.put("TempFileCheckId:" + tempFileId, SerializationUtils.toJsonString(refEntitiyMap), 7200);
            fileInfoRedisCache.put("FileInfo:" + tempFileId, SerializationUtils.toJsonString(attach), 7200);
        }
    }


    /**
     * Each id must have at least one attachment in the panel, otherwise get(0) throws; attPkId
     * must be a Long for the cast to succeed.
     */
    public static List<Long> queryAttPkIdList(List<String> fileIdList) {
        List<Long> attPkIdList = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(fileIdList)) {
            for (String fileId : fileIdList) {
                List<Map<String, Object>> list = AttachmentServiceHelper.getAttachments(GaiFormIdEnum.GAI_FILE.getId(), fileId, KEY_ATTACHMENTPANELAP, false);
                Map<String, Object> attrMap = list.get(0);
                long attPkId = (long) attrMap.get("attPkId");
                attPkIdList.add(attPkId);
            }
        }
        return attPkIdList;
    }

    /**
     * Maps attPkId to the numeric file id; a non-numeric id throws NumberFormatException, and if
     * two ids share an attPkId the later one wins.
     */
    public static Map<Long, Long> queryAttPkIdMap(List<String> fileIdList) {
        Map<Long, Long> attPkIdList = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(fileIdList)) {
            for (String fileId : fileIdList) {
                List<Map<String, Object>> list = AttachmentServiceHelper.getAttachments(GaiFormIdEnum.GAI_FILE.getId(), fileId, KEY_ATTACHMENTPANELAP, false);
                Map<String, Object> attrMap = list.get(0);
                long attPkId = (long) attrMap.get("attPkId");
                attPkIdList.put(attPkId, Long.valueOf(fileId));
            }
        }
        return attPkIdList;
    }

    public static String queryAttachment(Long attPkId) {
        AttachmentDto attachmentDto = AttachmentServiceHelper.getAttachmentInfoByAttPk(attPkId);
        String resourcePath = attachmentDto.getResourcePath();
        // Guarantees a leading slash: "a/b.txt" becomes "/a/b.txt"; a null resource path throws
        // here.
        if (!resourcePath.startsWith("/")) {
            resourcePath = "/" + resourcePath;
        }
        return resourcePath;
    }


    public static List<Attachment> queryAttachmentList(List<String> fileIdList) {
        List<Attachment> attachmentList = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(fileIdList)) {
            for (String fileId : fileIdList) {
                List<Map<String, Object>> list = AttachmentServiceHelper.getAttachments(GaiFormIdEnum.GAI_FILE.getId(), fileId, KEY_ATTACHMENTPANELAP, false);
                // Unlike queryAttPkIdList, ids without an attachment are skipped rather than
                // failing.
                if (CollectionUtils.isNotEmpty(list)) {
                    Map<String, Object> attrMap = list.get(0);
                    String fileUrl = (String) list.get(0).get("url");
                    fileUrl = encryptHttpUrlSession(fileUrl, 3600 * 2);
                    Attachment attachment = new Attachment();
                    Object attPkId = attrMap.get("attPkId");
                    attachment.setAttPk(String.valueOf(attPkId));
                    attachment.setFileName((String) attrMap.get("name"));
                    attachment.setFileType((String) attrMap.get("type"));
                    attachment.setFileSize((Long) attrMap.get("size"));
                    attachment.setFileUrl(fileUrl);
                    // A second lookup by attPkId supplies the resource path, stored without the
                    // slash normalisation done in queryAttachment.
                    AttachmentDto attachmentDto = AttachmentServiceHelper.getAttachmentInfoByAttPk(attPkId);
                    attachment.setFilePath(attachmentDto.getResourcePath());
                    attachmentList.add(attachment);
                }
            }
        }
        return attachmentList;
    }

    /**
     * On an I/O failure the error is logged and the map is returned with whatever keys were
     * already put, possibly none.
     */
    public static Map<String, Object> uploadStringToCacheFile(String fileName, String content) {
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        int size = 0;
        Map<String, Object> attaMap = new HashMap<>();
        try {
            InputStream in = IOUtils.toInputStream(content, StandardCharsets.UTF_8);
            // The stream is in-memory over the UTF-8 bytes, so available() is the byte count:
            // "abc" gives 3, a two-byte character adds 2.
            size = in.available();
            // The temp file expires after 7200 seconds, the same lifetime used by
            // cacheTempFileParam.
            String url = cache.saveAsUrl(fileName, in, 60 * 60 * 2);
            String prefix = RequestContext.get().getClientFullContextPath();
            // Ensures exactly one slash joins the context path and the relative url returned by
            // the cache.
            if (!prefix.endsWith("/")) {
                prefix = prefix + "/";
            }
            url = prefix + url;

            log.info("文件 " + fileName + " 已上传至临时文件服务器, 其临时存储路径: " + url);

            attaMap.put("name", fileName);
            attaMap.put("size", size);
            String fileType = "";
            // The type is the text after the last dot: "report.final.md" splits into three parts
            // and gives "md"; "README" has one part, so the type stays "" and an error is logged.
            String[] fileNames = fileName.trim().split("\\.");
            if (fileNames.length < 2) {
                log.error("获取文件类型失败");
            } else {
                fileType = fileNames[fileNames.length - 1];
            }
            attaMap.put("type", fileType);
            // Example uid: "rc-upload-" plus current epoch milliseconds plus "-" and a random
            // number from 0 to 999.
            attaMap.put("uid", "rc-upload-" + new Date().getTime() + "-" + RandomUtils.nextInt(0, 1000));
            attaMap.put("url", url);
            attaMap.put("status", "success");
            attaMap.put("entityNum", GaiFormIdEnum.GAI_PROCESS.getId());
            attaMap.put("client", "web");
            long time = new Date().getTime();
            attaMap.put("createdate", time);
            attaMap.put("lastModified", time);

        } catch (FileNotFoundException e) {
            log.error("文件不存在:{},", e.getMessage(), e);
        } catch (IOException e) {
            log.error("上传文件异常:{},", e.getMessage(), e);
        }
        return attaMap;
    }

    /**
     * Replaces each [gaiimg]id[/gaiimg] tag with a Markdown image whose alt text is the record id
     * and whose target is its signed file url; tags whose record is missing stay unchanged.
     */
    public static String replaceGaiimg2MarkdownPic(String content){
        if (StringUtils.isNotEmpty(content)) {
            String regex = "\\[gaiimg\\](.*?)\\[/gaiimg\\]";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(content);
            // The matcher scans the original text, so replacements do not disturb it;
            // content.replace swaps every copy of a tag at once, and a later match on the same id
            // finds nothing left to replace.
            while (matcher.find()) {
                String id = matcher.group(1);
                // A non-numeric or empty id between the tags throws NumberFormatException.
                // Example: "[gaiimg]42[/gaiimg]" becomes "![42](url)".
                FileInfo fileInfo = queryFileUrl(Long.valueOf(id));
                if (fileInfo != null) {
                    content = content.replace("[gaiimg]" + id + "[/gaiimg]", String.format("![%s](%s)", fileInfo.getId(), fileInfo.getFileUrl()));
                }
            }
        }
        return content;
    }
}
