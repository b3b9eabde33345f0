/*
 * Turns chat message text with bracket tags such as [gaifile]…[/gaifile] into typed annotation
 * objects for rendering, and can also strip, list or rewrite those tags. All members are static
 * and hold no state; each call compiles its own patterns. parseMessageAnnotations is the main
 * path. It scans the tags in order and builds the simple annotations inline. It also collects file
 * ids, image ids and knowledge references, which parseFile, parseImg and parseRepoDoc resolve in
 * batches through FileService, RepoService and ChunkService once the scan ends.
 * showFormByAnnotation takes a FormAnnotation built here and opens a filtered read-only list.
 */
package kd.ai.gai.core.service.agent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.dto.agent.FileInfo;
import kd.ai.gai.core.domain.dto.agent.GaiMsgConfig;
import kd.ai.gai.core.domain.dto.agent.annotations.BaseAnnotation;
import kd.ai.gai.core.domain.dto.agent.annotations.FileAnnotation;
import kd.ai.gai.core.domain.dto.agent.annotations.FormAnnotation;
import kd.ai.gai.core.domain.dto.agent.annotations.IframeAnnotation;
import kd.ai.gai.core.domain.dto.agent.annotations.ImgAnnotation;
import kd.ai.gai.core.domain.dto.agent.annotations.ImgUrlAnnotation;
import kd.ai.gai.core.domain.dto.agent.annotations.ReferenceFile;
import kd.ai.gai.core.domain.dto.agent.annotations.RepoDocAnnotation;
import kd.ai.gai.core.domain.dto.agent.annotations.UrlAnnotation;
import kd.ai.gai.core.domain.vo.ChunkData;
import kd.ai.gai.core.domain.vo.ContextData;
import kd.ai.gai.core.domain.vo.RepoFileVO;
import kd.ai.gai.core.enuz.AttType;
import kd.ai.gai.core.enuz.agent.GaiTagEnum;
import kd.ai.gai.core.service.ChunkService;
import kd.ai.gai.core.service.RepoService;
import kd.ai.gai.core.util.EntityUtils;
import kd.ai.gai.core.util.StrUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.url.UrlService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

/**
 * 消息标签解析服务
 */
public class AnnotationService {
    /**
     * Class-wide logger, used for the raw annotation input, each resolved repository file and
     * filter conversion errors.
     */
    private static final Log log = LogFactory.getLog(AnnotationService.class);

    /**
     * 移除标签
     *
     * @param contentTag
     * @return
     */
    public static String clearTags(String contentTag) {
        // Null and empty input are returned unchanged.
        if (StringUtils.isNotEmpty(contentTag)) {
            // The lookahead keeps any tag whose name begins with gaiind or gaicharts, and every
            // other [word]…[/word] pair is removed; the closing name need not match the opening
            // one. Since '.' does not cross line breaks, a pair is removed only when it sits on
            // one line. For example, "a[gaitag]x[/gaitag]b" becomes "ab", while
            // "[gaicharts]x[/gaicharts]" stays.
            String regex = "\\[(?!gaiind|gaicharts)\\w+].*?\\[/\\w+]";
            return contentTag.replaceAll(regex, "");
        }
        return contentTag;
    }

    /**
     * 解析GaiMsgConfig标签
     * @param contentTag
     * @return
     */
    public static GaiMsgConfig parseGaiMsgConfig(String contentTag){
        if(StringUtils.isNotEmpty(contentTag)){
            // Only the first gaimsgconfig block is read, and its payload must sit on one line.
            String patternString = "\\[gaimsgconfig\\](.*?)\\[/gaimsgconfig\\]";
            Pattern pattern = Pattern.compile(patternString);
            Matcher matcher = pattern.matcher(contentTag);
            if (matcher.find()) {
                String str = matcher.group(1);
                // 反转义两次
                str = StringEscapeUtils.unescapeJson(str);
                str = StringEscapeUtils.unescapeJson(str);
                // A payload that is still empty or fails StrUtils.isValidJson gives null instead
                // of a parse error; null is also returned for empty input or when there is no
                // block.
                if (StringUtils.isNotEmpty(str) && StrUtils.isValidJson(str)) {
                    return JSONObject.parseObject(str, GaiMsgConfig.class);
                }
            }
        }
        return null;
    }

    /**
     * 解析提示词中的标签，存放在list中，便于前端渲染
     *
     * @param contentTag
     * @return
     */
    public static List<String> parseTagAndContentList(String contentTag) {
        List<String> gaitagAndContentList = new ArrayList<>();
        if (StringUtils.isNotEmpty(contentTag)) {
            // The backreference \1 makes the closing tag match the opening one, and the lazy .*?
            // stops at the first such closing tag, so "[gaitag]a[/gaitag][gaitag]b[/gaitag]" gives
            // two entries. gaireferenceurl is not in this list, so those tags are not returned
            // here.
            String regex = "\\[(gaimsgconfig|gaitag|gaiimg|gaiimgurl|gaifile|gaiurl|gaiiframe|gairepodoc|gaiform)](.*?)\\[/\\1]";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(contentTag);
            while (matcher.find()) {
                String tag = matcher.group(1);
                String tagContent = matcher.group(2);
                // Each entry is rebuilt from the groups, so it equals the matched text, and
                // entries keep their order of appearance.
                gaitagAndContentList.add(String.format("[%s]%s[/%s]", tag, tagContent, tag));
            }
        }
        return gaitagAndContentList;
    }

    // 为gaiiframe标签中的地址追加gaiChatSessionId参数
    public static String parseTagAndAppendChatSessionId(String contentTag, String chatSessionId, Long sessionId) {
        if (StringUtils.isNotEmpty(contentTag)) {
            // Only gaiiframe tags are rewritten; all other text is returned unchanged.
            String regex = "\\[(gaiiframe)](.*?)\\[/\\1]";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(contentTag);
            // The matcher keeps scanning the original string even though contentTag is reassigned
            // below, so the groups always refer to the unmodified input.
            while (matcher.find()) {
                String tag = matcher.group(1);
                String tagContent = matcher.group(2);
                String newTagContent = tagContent;
                // A URL that already contains gaiChatSessionId anywhere is left alone, so repeated
                // calls do not append it twice. For example, "/page" becomes
                // "/page?gaiChatSessionId=abc" and "/page?a=1" becomes
                // "/page?a=1&gaiChatSessionId=abc". The value is inserted as given, without URL
                // encoding.
                if (StringUtils.isNotEmpty(newTagContent) && !StringUtils.contains(newTagContent, "gaiChatSessionId")) {
                    if (StringUtils.contains(newTagContent, "?")) {
                        newTagContent = String.format("%s&%s=%s", newTagContent, "gaiChatSessionId", chatSessionId);
                    } else {
                        newTagContent = String.format("%s?%s=%s", newTagContent, "gaiChatSessionId", chatSessionId);
                    }
                    // StringUtils.replace swaps every identical tag at once. When the scan later
                    // reaches a duplicate, its old text is no longer present and the replace does
                    // nothing.
                    contentTag = StringUtils.replace(contentTag, String.format("[%s]%s[/%s]", tag, tagContent, tag),
                            String.format("[%s]%s[/%s]", tag, newTagContent, tag));
                }
            }
        }
        return contentTag;
    }

    /**
     * 根据标签的类型转换为不同的数据结构
     *
     * @param contentTag
     * @return
     */
    public static List<BaseAnnotation> parseMessageAnnotations(String contentTag) {
        // Logs the whole raw input at info level before any parsing.
        log.info("对话annotation: {}", contentTag);
        List<BaseAnnotation> annotations = new ArrayList<>();
        if (StringUtils.isNotEmpty(contentTag)) {
            // Accepts the same tags as parseTagAndContentList plus gaireferenceurl, again
            // requiring matching closing names.
            String regex = "\\[(gaimsgconfig|gaitag|gaiimg|gaiimgurl|gaifile|gaiurl|gaiiframe|gairepodoc|gaiform|gaireferenceurl)](.*?)\\[/\\1]";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(contentTag);
            // Image and file ids are gathered first so that each kind is resolved with a single
            // FileService query after the loop.
            List<Long> gaiimgFileIdList = new ArrayList<>();
            List<Long> gaifileIdList = new ArrayList<>();
            // 对接知识库使用
            List<ReferenceFile> referenceFileList = new ArrayList<>();
            while (matcher.find()) {
                String tag = matcher.group(1);
                String tagContent = matcher.group(2);
                // valueOf relies on the enum constants being named exactly like the lowercase tag
                // names the regex captures.
                GaiTagEnum gaiTagEnum = GaiTagEnum.valueOf(tag);
                switch (gaiTagEnum) {
                    case gaiimg:
                        // Non-numeric content makes Long.parseLong throw NumberFormatException,
                        // which aborts the whole parse.
                        gaiimgFileIdList.add(Long.parseLong(tagContent));
                        break;
                    case gaiimgurl:
                        // 处理图片url
                        parseImgUrl(annotations, tagContent);
                        break;
                    case gaifile:
                        // Same numeric requirement as gaiimg.
                        gaifileIdList.add(Long.parseLong(tagContent));
                        break;
                    case gaiurl:
                        parseUrl(annotations, tagContent);
                        break;
                    case gaiiframe:
                        parseIframe(annotations, tagContent);
                        break;
                    case gairepodoc:
                        // 需要根据fileId去知识空间获取相关信息
                        String[] repodocInfos = tagContent.split("##");
                        // Content with fewer than six "##" parts is dropped without error.
                        if (repodocInfos.length > 5) {
                            referenceFileList.add(getReferenceFile(repodocInfos));
                        }
                        break;
                    case gaiform:
                        parseForm(annotations, tagContent);
                        break;
                    case gaireferenceurl:
                        parseReferenceUrl(annotations, tagContent);
                        break;
                    // A matched tag without its own case adds nothing.
                    default:
                        break;
                }
            }
            // Batch-resolved annotations are appended after all inline ones, files first, then
            // images, then repository documents, whatever their position in the text.
            parseFile(annotations, gaifileIdList);
            parseImg(annotations, gaiimgFileIdList);
            parseRepoDoc(annotations, referenceFileList);
        }
        return annotations;
    }

    /**
     * 拼接对象
     *
     * @param repodocInfos
     */
    private static ReferenceFile getReferenceFile(String[] repodocInfos) {
        // The expected layout is fileId##chunkId##chunkOrder##page##chatSessionId##taskId, with an
        // optional seventh formId part. For example, "11##22##3##4##s1##t1" gives file 11, chunk
        // 22, chunkInfo {3, 4}, session s1 and task t1. A non-numeric value among the first four
        // parts throws NumberFormatException.
        ReferenceFile referenceFile = new ReferenceFile();
        referenceFile.setFileId(Long.parseLong(repodocInfos[0]));
        referenceFile.setChunkId(Long.parseLong(repodocInfos[1]));
        referenceFile.setChatSessionId(repodocInfos[4]);
        referenceFile.setTaskId(repodocInfos[5]);
        // parseRepoDoc reads chunkInfo[0] as the chunk order and chunkInfo[1] as the page when it
        // attaches chunks.
        referenceFile.setChunkInfo(new Integer[]{
                Integer.parseInt(repodocInfos[2]),
                Integer.parseInt(repodocInfos[3])
        });
        // String.split drops trailing empty parts, so "…##t1##" still has length six and sets no
        // formId.
        if (repodocInfos.length > 6) {
            referenceFile.setFormId(repodocInfos[6]);
        }
        return referenceFile;
    }


    private static void parseReferenceUrl(List<BaseAnnotation> annotations, String tagContent) {
        // urlname is optional, so group 1 may be null; urlhref and urlorder must be present. Only
        // the first match is used, and later ones in the same tag are ignored.
        String urlRegex = "(?:<urlname>(.*?)</urlname>)?<urlhref>(.*?)</urlhref>?<urlorder>(.*?)</urlorder>";
        // 创建 Pattern 对象
        Pattern urlPattern = Pattern.compile(urlRegex);

        // 创建 Matcher 对象并进行匹配
        Matcher urlMatcher = urlPattern.matcher(tagContent);

        // 查找并处理匹配结果
        if (urlMatcher.find()) {
            String urlName = urlMatcher.group(1);
            String urlHref = urlMatcher.group(2);
            String order = urlMatcher.group(3);
            RepoDocAnnotation repoDocAnnotation = new RepoDocAnnotation();
            repoDocAnnotation.setGaitag(GaiTagEnum.gaireferenceurl.name());
            repoDocAnnotation.setName(urlName);
            // An order that is not an integer throws NumberFormatException.
            repoDocAnnotation.setOrder(Integer.valueOf(order));
            repoDocAnnotation.setType(AttType.document.name());
            repoDocAnnotation.setContent(urlHref);
            // The result shares the RepoDocAnnotation type with gairepodoc entries but keeps the
            // gaireferenceurl tag and needs no repository lookup.
            repoDocAnnotation.setPreviewByCosmic(false);
            annotations.add(repoDocAnnotation);
        }
    }

    /**
     * 查询内部文件 知识库或者单据集
     *
     * @param annotations
     * @param referenceFiles
     */
    private static void parseRepoDoc(List<BaseAnnotation> annotations, List<ReferenceFile> referenceFiles) {
        // The early exit keeps get(0) below from failing on an empty list.
        if (referenceFiles.isEmpty()) return;
        List<Long> fileIdList = referenceFiles.stream().map(ReferenceFile::getFileId).collect(Collectors.toList());

        // Session and task ids come from the first reference only and are used for the whole chunk
        // lookup.
        String chatSessionId = referenceFiles.get(0).getChatSessionId();
        String taskId = referenceFiles.get(0).getTaskId();

        // 根据fileId，查询文件内容
        List<RepoFileVO> repoFileVOList = RepoService.getFilesWithTaskCache(referenceFiles);

        // 存放所有相关文件信息
        Map<Long, RepoDocAnnotation> tmpFileMap = new LinkedHashMap<>();
        // When no files are found, nothing is added, not even chunks.
        if (CollectionUtils.isNotEmpty(repoFileVOList)) {
            // Collectors.toMap throws IllegalStateException if the service returns two entries
            // with the same fileId.
            Map<Long, RepoFileVO> repoFileVOMap = repoFileVOList.stream()
                    .collect(Collectors.toMap(RepoFileVO::getFileId, fileVO -> fileVO));

            for (Long fileId : fileIdList) {
                RepoFileVO repoFileVO = repoFileVOMap.get(fileId);
                log.info("查询到文件({}):{}.", fileId, JSON.toJSON(repoFileVO));
                // A file the service did not return is skipped, and its chunks are later dropped
                // because tmpFileMap has no entry for it.
                if (repoFileVO == null) {
                    continue;
                }
                // indexOf returns the first position, so order is 1-based by first appearance.
                // With fileIds [7, 9, 7], file 7 gets order 1 and file 9 gets order 2. The
                // repeated 7 rebuilds the same annotation under the same key, which LinkedHashMap
                // keeps in first place.
                int order = fileIdList.indexOf(fileId) + 1;
                ContextData.Item item = getItemByFileVO(repoFileVO, order);
                RepoDocAnnotation repoDocAnnotation = buildRepoDocAnnotation(fileId, item);

                // 文件ID对应的RepoDocAnnotation对象
                tmpFileMap.put(repoFileVO.getFileId(), repoDocAnnotation);
            }

            // 查询切片内容和所处页码
            List<Long> chunkIdList = referenceFiles.stream().map(ReferenceFile::getChunkId).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(chunkIdList)) {
                // 获取切片内容
                List<Chunk> chunks = ChunkService.getByListWithTaskCache(chunkIdList, chatSessionId, taskId, "needcachedKnowledge");
                // 切片内容放入文件的chunkList
                for (Chunk chunk : chunks) {
                    // 该切片所属文件
                    Long chunkFileId = chunk.getFileId();
                    RepoDocAnnotation repoDocAnnotation = tmpFileMap.get(chunkFileId);
                    if(repoDocAnnotation != null){
                        // For each returned chunk, the first reference with that chunk id supplies
                        // the order and page; a chunk with no matching reference is skipped.
                        Optional<ReferenceFile> first = referenceFiles.stream().filter(referenceFile -> referenceFile.getChunkId() == chunk.getId()).findFirst();
                        if(first.isPresent()){
                            Integer[] chunkInfo = first.get().getChunkInfo();
                            Integer chunkOrder = chunkInfo[0];
                            Integer page = chunkInfo[1];
                            ChunkData chunkData = new ChunkData(chunkOrder, chunk.getChunk(), page);
                            repoDocAnnotation.getSuperscript().add(chunkData);
                        }
                    }
                }
            }
            // Values follow the first insertion of each file id, so annotations appear in
            // reference order with their chunks attached.
            annotations.addAll(tmpFileMap.values());
        }
    }

    /**
     * Copies the display fields from the item and keys the annotation by the requested fileId as a
     * string; the tag is always gairepodoc.
     */
    private static RepoDocAnnotation buildRepoDocAnnotation(Long fileId, ContextData.Item item) {
        RepoDocAnnotation repoDocAnnotation = new RepoDocAnnotation();
        repoDocAnnotation.setGaitag(GaiTagEnum.gairepodoc.name());
        repoDocAnnotation.setName(item.getName());
        repoDocAnnotation.setOrder(item.getOrder());
        repoDocAnnotation.setType(item.getType().name());
        repoDocAnnotation.setContent(item.getContent());
        repoDocAnnotation.setId(String.valueOf(fileId));
        repoDocAnnotation.setPreviewByCosmic(item.isPreviewByCosmic());
        return repoDocAnnotation;
    }

    private static ContextData.Item getItemByFileVO(RepoFileVO repoFileVO, int order) {
        ContextData.Item item;
        // Sources "doc", "bill" and "code" map to their AttType and use name and path. Any other
        // source, including null, becomes a knowledge entry built from title and url.
        if ("doc".equals(repoFileVO.getSource())) {
            String fileName = repoFileVO.getName();
            String previewPath = repoFileVO.getPath();
            item = new ContextData.Item(AttType.document, fileName, previewPath, order);
        } else if ("bill".equals(repoFileVO.getSource())) {
            String fileName = repoFileVO.getName();
            String previewPath = repoFileVO.getPath();
            item = new ContextData.Item(AttType.bill, fileName, previewPath, order);
        } else if ("code".equals(repoFileVO.getSource())) {
            String fileName = repoFileVO.getName();
            String previewPath = repoFileVO.getPath();
            item = new ContextData.Item(AttType.code, fileName, previewPath, order);
        } else {
            String url = repoFileVO.getUrl();
            // A url starting with the literal placeholder {domainContextUrl} has it replaced by
            // the current domain context URL. For example, "{domainContextUrl}/doc/1" becomes that
            // URL followed by "/doc/1". Other urls pass through unchanged.
            boolean isNextCloud = url.startsWith("{domainContextUrl}");
            if (isNextCloud) {
                String domainContextUrl = UrlService.getDomainContextUrl();
                url = url.replaceFirst("\\{domainContextUrl\\}", domainContextUrl);
            }
            item = new ContextData.Item(AttType.knowledge, repoFileVO.getTitle(),
                    url, order);
            // Knowledge entries are marked as not previewed in the platform; the other sources
            // keep the item's default.
            item.setPreviewByCosmic(false);
        }
        return item;
    }

    /**
     * 查询内部文件 知识库或者单据集
     *
     * @param annotations
     * @param fileIdList
     */
    private static void parseRepoDoc(List<BaseAnnotation> annotations, List<Long> fileIdList, List<Long> chunkIdList,
                                     Map<Long, Integer[]> chunkInfoMap, String chatSessionId, String taskId) {
        // 根据fileId，查询文件内容
        List<RepoFileVO> repoFileVOList = RepoService.getFilesWithTaskCache(fileIdList, chatSessionId, taskId, "needcachedKnowledge");
        // 存放所有相关文件信息
        Map<Long, RepoDocAnnotation> tmpFileMap = new LinkedHashMap<>();
        // Same flow as the list-based overload, except that ids, chunk positions, session and task
        // come from separate arguments. Order is again the 1-based first position in fileIdList.
        if (CollectionUtils.isNotEmpty(repoFileVOList)) {
            Map<Long, RepoFileVO> repoFileVOMap = repoFileVOList.stream()
                    .collect(Collectors.toMap(RepoFileVO::getFileId, fileVO -> fileVO));

            for (Long fileId : fileIdList) {
                RepoFileVO repoFileVO = repoFileVOMap.get(fileId);
                log.info("查询到文件({}):{}.", fileId, JSON.toJSON(repoFileVO));
                int order = fileIdList.indexOf(fileId) + 1;
                ContextData.Item item = getItemByFileVO(repoFileVO, order);
                if (item != null) {
                    RepoDocAnnotation repoDocAnnotation = buildRepoDocAnnotation(fileId, item);
                    tmpFileMap.put(repoFileVO.getFileId(), repoDocAnnotation);
                }
            }

            // 查询切片内容和所处页码
            if (CollectionUtils.isNotEmpty(chunkIdList)) {
                // 获取切片内容
                List<Chunk> chunks = ChunkService.getByListWithTaskCache(chunkIdList, chatSessionId, taskId, "needcachedKnowledge");

                // 切片内容放入文件的chunkList
                for (Chunk chunk : chunks) {
                    // 该切片所属文件
                    Long chunkFileId = chunk.getFileId();
                    RepoDocAnnotation repoDocAnnotation = tmpFileMap.get(chunkFileId);
                    if (repoDocAnnotation != null) {
                        // chunkInfoMap is keyed by chunk id and must hold an entry for every chunk
                        // whose file was resolved; [0] is the order and [1] is the page.
                        Integer[] chunkInfo = chunkInfoMap.get(chunk.getId());
                        Integer chunkOrder = chunkInfo[0];
                        Integer page = chunkInfo[1];
                        ChunkData chunkData = new ChunkData(chunkOrder, chunk.getChunk(), page);
                        repoDocAnnotation.getSuperscript().add(chunkData);
                    }
                }
            }
            annotations.addAll(tmpFileMap.values());
        }
    }


    private static void parseIframe(List<BaseAnnotation> annotations, String tagContent) {
        // Empty iframe content yields no annotation.
        if (StringUtils.isNotEmpty(tagContent)) {
            IframeAnnotation iFrameAnnotation = new IframeAnnotation();
            iFrameAnnotation.setGaitag(GaiTagEnum.gaiiframe.name());
            iFrameAnnotation.setUrl(tagContent);
            annotations.add(iFrameAnnotation);
        }
    }

    /**
     * Unlike parseIframe, this adds an annotation even when the content is empty.
     */
    private static void parseImgUrl(List<BaseAnnotation> annotations, String tagContent) {
        ImgUrlAnnotation imgUrlAnnotation = new ImgUrlAnnotation();
        imgUrlAnnotation.setGaitag(GaiTagEnum.gaiimgurl.name());
        imgUrlAnnotation.setUrl(tagContent);
        annotations.add(imgUrlAnnotation);
    }

    private static void parseUrl(List<BaseAnnotation> annotations, String tagContent) {
        // The name is optional and the href is required; only the first pair is used, and the name
        // stays null when absent.
        String urlRegex = "(?:<urlname>(.*?)</urlname>)?<urlhref>(.*?)</urlhref>";
        // 创建 Pattern 对象
        Pattern urlPattern = Pattern.compile(urlRegex);

        // 创建 Matcher 对象并进行匹配
        Matcher urlMatcher = urlPattern.matcher(tagContent);

        // 查找并处理匹配结果
        if (urlMatcher.find()) {
            String urlname = urlMatcher.group(1);
            String urlhref = urlMatcher.group(2);
            UrlAnnotation urlAnnotation = new UrlAnnotation();
            urlAnnotation.setGaitag(GaiTagEnum.gaiurl.name());
            urlAnnotation.setUrlname(urlname);
            urlAnnotation.setUrlhref(urlhref);
            annotations.add(urlAnnotation);
        }
    }

    private static void parseForm(List<BaseAnnotation> annotations, String tagContent) {
        // All four elements must appear in the order formid, formname, billformid, filters, with
        // only same-line text between them; otherwise no annotation is added. Filters are kept as
        // raw text for showFormByAnnotation to convert.
        String urlRegex = "<formid>(.*?)</formid>.*?<formname>(.*?)</formname>.*?<billformid>(.*?)</billformid>.*?<filters>(.*?)</filters>";
        // 创建 Pattern 对象
        Pattern urlPattern = Pattern.compile(urlRegex);
        // 创建 Matcher 对象并进行匹配
        Matcher urlMatcher = urlPattern.matcher(tagContent);
        if (urlMatcher.find()) {
            String formId = urlMatcher.group(1);
            String formName = urlMatcher.group(2);
            String billFormId = urlMatcher.group(3);
            String filters = urlMatcher.group(4);
            FormAnnotation formAnnotation = new FormAnnotation();
            formAnnotation.setGaitag(GaiTagEnum.gaiform.name());
            formAnnotation.setFormId(formId);
            formAnnotation.setFormName(formName);
            formAnnotation.setBillFormId(billFormId);
            formAnnotation.setFilters(filters);
            annotations.add(formAnnotation);
        }
    }

    private static void parseFile(List<BaseAnnotation> annotations, List<Long> fileIdList) {
        if (CollectionUtils.isNotEmpty(fileIdList)) {
            // One FileService query covers all ids, and there is one annotation per returned
            // FileInfo in the order returned, so an id with no file produces nothing.
            List<FileInfo> fileInfoList = FileService.queryFileList(fileIdList);
            if (CollectionUtils.isNotEmpty(fileInfoList)) {
                for (FileInfo fileInfo : fileInfoList) {
                    FileAnnotation fileAnnotation = new FileAnnotation();
                    fileAnnotation.setGaitag(GaiTagEnum.gaifile.name());
                    fileAnnotation.setFileType(fileInfo.getFileType());
                    fileAnnotation.setFileSize(fileInfo.getFileSize());
                    fileAnnotation.setFileUrl(fileInfo.getFileUrl());
                    fileAnnotation.setPreviewUrl(fileInfo.getPreviewUrl());
                    fileAnnotation.setName(fileInfo.getName());
                    fileAnnotation.setNumber(fileInfo.getNumber());
                    fileAnnotation.setId(StrUtils.longAsString(fileInfo.getId()));
                    annotations.add(fileAnnotation);
                }
            }
        }
    }

    private static void parseImg(List<BaseAnnotation> annotations, List<Long> fileIdList) {
        if (CollectionUtils.isNotEmpty(fileIdList)) {
            // Same flow as parseFile, but it builds ImgAnnotation objects with the gaiimg tag.
            List<FileInfo> fileInfoList = FileService.queryFileList(fileIdList);
            if (CollectionUtils.isNotEmpty(fileInfoList)) {
                for (FileInfo fileInfo : fileInfoList) {
                    ImgAnnotation imgAnnotation = new ImgAnnotation();
                    imgAnnotation.setGaitag(GaiTagEnum.gaiimg.name());
                    imgAnnotation.setFileType(fileInfo.getFileType());
                    imgAnnotation.setFileSize(fileInfo.getFileSize());
                    imgAnnotation.setFileUrl(fileInfo.getFileUrl());
                    imgAnnotation.setPreviewUrl(fileInfo.getPreviewUrl());
                    imgAnnotation.setName(fileInfo.getName());
                    imgAnnotation.setNumber(fileInfo.getNumber());
                    imgAnnotation.setId(StrUtils.longAsString(fileInfo.getId()));
                    annotations.add(imgAnnotation);
                }
            }
        }
    }

    public static void showFormByAnnotation(IFormView formView, FormAnnotation formAnnotation) {
        // Acts only when the form id is bos_list, ignoring case; any other form id does nothing.
        String formId = formAnnotation.getFormId();
        // 判断是否是基础列表：bos_list
        if (StringUtils.equalsIgnoreCase(formId, "bos_list")) {
            ListShowParameter lsp = new ListShowParameter();
            // 单据formid
            lsp.setBillFormId(formAnnotation.getBillFormId());
            // 打开表单标识
            lsp.setFormId(formAnnotation.getFormId());
            // 打开方式，弹出还是绑定悬浮窗口
            lsp.getOpenStyle().setShowType(ShowType.Modal);
            // The list opens as a fixed 1200 by 700 pixel modal.
            StyleCss inlineStyleCss = new StyleCss();
            // 高
            inlineStyleCss.setHeight("700px");
            // 宽
            inlineStyleCss.setWidth("1200px");
            lsp.getOpenStyle().setInlineStyleCss(inlineStyleCss);
            // 列表设置仅查看
            lsp.setLookUp(true);
            ListFilterParameter lfp = new ListFilterParameter();
            QFilter qFilter = null;
            try {
                // The raw filter text from the gaiform tag is converted against the bill form. Any
                // conversion error is logged and rethrown as a KDBizException with a localized
                // message, so no form is shown.
                qFilter = EntityUtils.transFilterJson2QFilter(formAnnotation.getBillFormId(), formAnnotation.getFilters());
            } catch (Exception e) {
                log.error("过滤条件转换异常:" + e.getMessage(), e);
                throw new KDBizException(ResManager.loadKDString("过滤条件转换异常：%1$s",
                        "AnnotationService_0",
                        "ai-gai-core",
                        new Object[]{e.getMessage()}));
            }
            lfp.setFilter(qFilter);
            lsp.setListFilterParameter(lfp);
            // 调用showform弹出列表界面，其中ListShowParameter参数为列表界面参数
            formView.showForm(lsp);
        }
    }

    public static List<String> parseCosmicFile(String userInput) {
        List<String> fileIdList = new ArrayList<>();
        if (StringUtils.isNotEmpty(userInput)) {
            // Returns the raw contents of gaifile and gaiimg tags in order of appearance, as
            // strings without numeric parsing; empty or null input gives an empty list.
            String regex = "\\[(gaifile|gaiimg)](.*?)\\[/\\1]";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(userInput);
            while (matcher.find()) {
                String tagContent = matcher.group(2);
                fileIdList.add(tagContent);
            }
        }
        return fileIdList;
    }
}
