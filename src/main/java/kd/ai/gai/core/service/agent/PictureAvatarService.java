/*
 * Moves agent avatar images into the tenant's image file service and reads them back as data URIs.
 * Preset pictures are fetched over HTTP from the domain context url, and base64 data URIs are
 * decoded. Both paths end in uploadImage, which stores the file under a tenant, account and date
 * path. updatePictureFromPictureLib fills empty picture fields from gai_picturelib records and
 * saves the entities. ImageToBase64 works the other way, reading from an http url or the image
 * service and encoding the bytes.
 */
package kd.ai.gai.core.service.agent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.enuz.agent.SystemAgentEnum;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.url.UrlService;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

public class PictureAvatarService {

    private static final Log logger = LogFactory.getLog(PictureAvatarService.class);

    /**
     * Agent names not matched by SystemAgentEnum get the common avatar. Returns the uploaded file
     * path, or null if the picture could not be fetched.
     */
    public static String getPictureByAgentName(String agentName) {
        SystemAgentEnum systemAgentEnum = SystemAgentEnum.fromAgentName(agentName);
        String picture="/kingdee/gai/images/pc/agent/avatar/common_agent.png";
        if (systemAgentEnum!=null){
            picture = systemAgentEnum.getPicture();
        }
        String pictureUrl = getDomainContextUrl() + picture;
        return uploadPresetPicture2ImageServer(pictureUrl);
    }

    /**
     * Drops one trailing slash so that appending a picture path that starts with / does not
     * produce a double slash.
     */
    public static String getDomainContextUrl() {
        String host = UrlService.getDomainContextUrl();
        if(StringUtils.endsWithIgnoreCase(host,"/")){
            host = host.substring(0, host.length()-1);
        }
        return host;
    }

    /**
     * Returns "" for empty input. For data:image/png;base64,AAAA the mime type is image/png, so
     * the file is named upload<id>.png. Input without a data: header gets the extension
     * .octet-stream. Invalid base64 makes the decoder throw IllegalArgumentException.
     */
    public static String uploadPresetPicture2ImageServerByBase64(String base64Image){
        if (StringUtils.isEmpty(base64Image)){
            return "";
        }
        String fileName="upload"+ID.genLongId();
        String mimetype = getMimeType(base64Image);
        String ext;
        int slashIndex = mimetype.indexOf('/');
        if(slashIndex>0){
            ext="."+mimetype.substring(slashIndex+1);
        }else{
            ext="."+mimetype;
        }
        fileName=fileName+ext;
        InputStream inputStream=convertBase64ToStream(base64Image);

        return uploadImage(inputStream,fileName);
    }

    /**
     * Takes the text between the 5-character "data:" prefix and the first ';'.
     */
    private static String getMimeType(String base64String) {
        if (base64String.startsWith("data:")) {
            int semicolonIndex = base64String.indexOf(';');
            if (semicolonIndex != -1) {
                return base64String.substring(5, semicolonIndex);
            }
        }
        return "application/octet-stream";
    }

    /**
     * Drops a data-URI header by keeping the text after the comma. Bare base64 is decoded whole
     * with the basic decoder.
     */
    private static InputStream convertBase64ToStream(String base64String) {
        String base64Data = base64String;
        if (base64String.contains(",")) {
            base64Data = base64String.split(",")[1];
        }

        byte[] imageBytes = java.util.Base64.getDecoder().decode(base64Data);

        return new java.io.ByteArrayInputStream(imageBytes);
    }


    /**
     * Relative paths are prefixed with the host. After the stream is opened, the host is removed
     * and the last path segment becomes the file name, so /images/a/b.png uploads as b.png. An
     * IOException is logged and null is returned.
     */
    public static String uploadPresetPicture2ImageServer(String pictureUrl){
        String pic = null;
        try {
            String host = getDomainContextUrl();
            if(!StringUtils.startsWithIgnoreCase(pictureUrl, "http")){
                pictureUrl = String.format("%s%s",host, pictureUrl);
            }
            InputStream inputStream = new URL(pictureUrl).openStream();
            pictureUrl=pictureUrl.replace(host,"");
            String fileName = pictureUrl.substring(pictureUrl.lastIndexOf('/')+1);
            pic = uploadImage(inputStream, fileName);
        } catch (IOException e) {
            logger.error("error:"+e.getMessage(),e);
        }
        return pic;
    }

    /**
     * The file is stored at /<tenant>/<account>/<yyyyMM>/<yyyyMMdd>/gai/<GAI_AGENT
     * id>/images/<name>. A leading slash on the name is removed so the path has no double slash.
     * Returns whatever the image file service reports from upload.
     */
    private static String uploadImage(InputStream inputStream,String fileName){
        if(fileName.startsWith("/")){
            fileName = fileName.substring(1);
        }

        RequestContext rc = RequestContext.get();
        FileService imageFileService = FileServiceFactory.getImageFileService();
        String month = DateFormatUtils.format(KDDateUtils.now(), "yyyyMM");
        String day = DateFormatUtils.format(KDDateUtils.now(), "yyyyMMdd");
        String path = String.format("/%s/%s/%s/%s/gai/%s/images/%s",
                rc.getTenantId(), rc.getAccountId(), month, day, GaiFormIdEnum.GAI_AGENT.getId(), fileName);

        FileItem fileItem = new FileItem(fileName, path, inputStream);

        String result = imageFileService.upload(fileItem);

        return result;
    }

    /**
     * Uses a 5 s connect timeout and a 10 s read timeout. Any status other than 200 throws an
     * IOException, which ImageToBase64 turns into "".
     */
    private static InputStream getInputStreamFromUrl(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);

        int responseCode = connection.getResponseCode();

        if (responseCode == HttpURLConnection.HTTP_OK) {
            return connection.getInputStream();
        } else {
            throw new IOException("HTTP request failed. responseCode: " + responseCode);
        }
    }

    /**
     * Unless the tenant property svc_login_account_session is true, the url is cut at ?kdcdc
     * before the image service reads it. A match at index 0 is left as is.
     */
    private static InputStream getInputStreamFromImageService(String url){
        if (!Boolean.parseBoolean(SystemPropertyUtils.getProptyByTenant("svc_login_account_session",RequestContext.get().getTenantId()))) {
            int kdcdcIndex=url.indexOf("?kdcdc");
            if(kdcdcIndex>0) {
                url = url.substring(0, kdcdcIndex);
            }
        }
        FileService imageFileService = FileServiceFactory.getImageFileService();
        return imageFileService.getInputStream(url);
    }

    /**
     * Urls starting with http are fetched directly, and everything else is read from the image
     * service. The MIME type is assumed to be image/ plus the extension found by getFileType. Any
     * IOException yields "".
     */
    public static String ImageToBase64(String url){
        try {
            InputStream inputStream;
            if (url.startsWith("http")) {
                inputStream=getInputStreamFromUrl(url);
            }else {
                inputStream=getInputStreamFromImageService(url);
            }
            String fileType = getFileType(url);
            try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
                return "data:image/" + fileType + ";base64," + Base64.getEncoder().encodeToString(outputStream.toByteArray());
            }
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Takes up to four lowercase letters after the last dot and stops at the first character
     * outside a–z. For example a.JPEG?x=1 gives jpeg. With no dot after index 0, or no letters
     * after it, the result is png.
     */
    private static String getFileType(String url){
        int index = url.lastIndexOf('.');
        String fileType="png";
        if (index>0){
            String type=url.toLowerCase().substring(index+1);
            int len=0;
            for(int i=0;i<4 && i<type.length();i++){
                if (type.charAt(i)>'z' || type.charAt(i)<'a'){
                    break;
                }
                len++;
            }
            if(len>0) {
                fileType = type.substring(0, len);
            }
        }
        return fileType;
    }

    /**
     * Only rows whose picture field is blank are filled. Their primary keys must be Long, because
     * of the cast below.
     */
    public static void updatePictureFromPictureLib(DynamicObjectCollection rows,String entityNumber,String type,String pictureFieldName){
        try {
            //判断是否有头像字段，如果没有直接返回
            boolean exists = rows.getDynamicObjectType().getProperties().containsKey(pictureFieldName);
            if (!exists) {
                return;
            }
            Map<String,DynamicObject> maps=new HashMap<>(16);
            List<Long> pks=new ArrayList<>(16);
            for(DynamicObject data:rows){
                if (StringUtils.isBlank(data.getString(pictureFieldName))){
                    maps.put(String.valueOf(data.getPkValue()),data);
                    pks.add((Long) data.getPkValue());
                }
            }
            // When every row already has a picture, it returns before any query.
            if(maps.isEmpty()){
                return;
            }
            DynamicObject[] pictures = BusinessDataServiceHelper.load("gai_picturelib",
                    "srcid,picture_tag",
                    new QFilter[]{new QFilter("type", "=", type),
                            new QFilter("srcid", "in", maps.keySet().toArray())});
            // Entities are reloaded by primary key through entityNumber's type, and those reloaded
            // objects are what gets saved. The caller's rows are also updated so they show the new
            // path.
            DynamicObjectType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            DynamicObject[] saveDataArray = BusinessDataServiceHelper.load(pks.toArray(),entityType);
            Map<String,DynamicObject> mapSaveData=new HashMap<>(16);
            for(DynamicObject saveData:saveDataArray){
                mapSaveData.put(String.valueOf(saveData.getPkValue()),saveData);
            }
            for(DynamicObject picture:pictures){
                // Each matching library record uploads its picture_tag again. If several records
                // share a srcid, the last one processed decides the stored path.
                DynamicObject dynamicObject = maps.get(String.valueOf(picture.get("srcid")));
                if (dynamicObject!=null){
                    String picture_tag = picture.getString("picture_tag");
                    String filePath=PictureAvatarService.uploadPresetPicture2ImageServerByBase64(picture_tag);
                    dynamicObject.set(pictureFieldName,filePath);
                    // The same keys were loaded above, so every matched srcid is expected to have
                    // a reloaded entity.
                    DynamicObject saveData=mapSaveData.get(String.valueOf(picture.get("srcid")));
                    saveData.set(pictureFieldName,filePath);
                }
            }
            // Any exception is only logged, so files uploaded before a failure stay in the image
            // service without being saved to an entity.
            SaveServiceHelper.save(saveDataArray);
        }catch (Exception ex){
            logger.error(ex);
        }
    }
}
