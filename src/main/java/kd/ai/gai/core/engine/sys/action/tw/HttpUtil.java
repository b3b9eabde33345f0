/*
 * Helper methods for a streaming chat action. doStreamPost reads a server-sent-events style reply
 * line by line and hands each data payload to a consumer. The two-argument-plus parseStreamChunk
 * turns a payload into either delta text or, for a reference-list payload, a sorted map of names
 * to links, which pushChatBottom stores as a message and pushes to the chat bottom panel.
 * extractPreviewUrls and KeyComparator serve that reference path, and pushMessage sends text
 * chunks using the flow context cached under the session id. The other methods are standalone JSON
 * and file helpers.
 */
package kd.ai.gai.core.engine.sys.action.tw;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.domain.vo.ContextData;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.enuz.AttType;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.GaiTagEnum;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.service.agent.MessageService;
import kd.ai.gai.core.util.StrUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class HttpUtil {

    /**
     * The client is closed when the method returns. The consumer runs synchronously for each line,
     * so an exception it throws ends the read and propagates out of this method.
     */
    public static void doStreamPost(String url, String jsonData, Map<String, String> headers, Consumer<String> chunkConsumer) throws Exception {
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            HttpPost httpPost = new HttpPost(url);
            // This is set before the custom headers, and setHeader overwrites, so a caller header
            // named Content-Type would replace it.
            httpPost.setHeader("Content-Type", "application/json; charset=utf-8");

            // 设置自定义header
            if (headers != null) {
                headers.forEach((key, value) -> httpPost.setHeader(key, value));
            }

            // 设置请求体
            if (jsonData != null) {
                httpPost.setEntity(new StringEntity(jsonData, StandardCharsets.UTF_8));
            }

            // 执行请求
            HttpResponse response = httpClient.execute(httpPost);
            int statusCode = response.getStatusLine().getStatusCode();

            // Only 200 counts as success; any other status, even another 2xx, throws with the
            // status code in the message.
            if (statusCode == 200) {
                // 处理流式响应
                String data1 = "data: [{\"quoteList\": [{\"sourceName\": \"10.1.3示例公司供应商管理办法（试运行版）.docx\",\"previewUrl\": \"chat%2Fpreview%3FcollectionId%3D685b5eef85d9aee470f279ea%26fileExtension%3Ddocx\"}]}]";
                try (InputStream inputStream = response.getEntity().getContent();
                     BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {

                    String line;
                    // Lines without a "data: " prefix, such as blank separators or event and id
                    // lines, are skipped.
                    while ((line = reader.readLine()) != null) {

                        // 处理data:[前缀
                        if (line.startsWith("data: [{")) {
                            // 直接使用整行作为data字段值
                            if (!line.isEmpty()) chunkConsumer.accept(line);
                        }
                        // 处理data: 前缀
                        else if (line.startsWith("data: ")) {
                            // Cutting six characters removes "data: ", so "data: {...}" becomes
                            // "{...}". Lines starting "data: [{" never get here and keep their
                            // prefix, which parseStreamChunk strips later.
                            String data = line.substring(6).trim();
                            // 忽略结束标记和空数据
                            if (!data.equals("[DONE]") && !data.isEmpty()) {
                                chunkConsumer.accept(data);
                            }
                        }
                    }
                }
            } else {
                throw new Exception(ResManager.loadKDString("HTTP请求失败: %1$s", "HttpUtil_0", "ai-gai-core",
                        new Object[]{Integer.valueOf(response.getStatusLine().getStatusCode())}));
            }
        }
    }

    //根据表达式解析json
    public static String parseByExpression(String jsonData, String expression) {
        // The expression is dot-separated and may carry one index per segment. For example,
        // "choices[0].delta.content" reads the "choices" array, takes element 0, then "delta",
        // then "content". A missing final key returns null, but a missing or non-object middle
        // step, or a bad index, fails and becomes the generic KDBizException.
        try {
            // 转换为JSONObject以便处理
            JSONObject json = JSON.parseObject(jsonData);

            // 处理表达式语法
            String[] parts = expression.split("\\.");

            Object current = json;

            for (String part : parts) {
                if (part.contains("[")) {  // 处理数组索引
                    String field = part.substring(0, part.indexOf("["));
                    int index = Integer.parseInt(part.substring(part.indexOf("[") + 1, part.indexOf("]")));

                    JSONArray array = ((JSONObject) current).getJSONArray(field);
                    current = array.getJSONObject(index);
                } else {
                    current = ((JSONObject) current).get(part);
                }
            }

            // A nested object or array comes back as its JSON text.
            return current != null ? current.toString() : null;
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("解析表达式失败", "HttpUtil_1", "ai-gai-core", new Object[0]));
        }
    }


    //推送前端
    public static void pushMessage(String chatSessionId, String content, AtomicInteger index, String taskId) {
        //获取上下文信息
        Context context = FlowCacheData.getContext(chatSessionId);
        //推送内容到前端
        PushMsgService.pushStreamChat(context, taskId, "0", index.getAndIncrement(), content, false, null);
    }


    //推送底部
    public static void pushChatBottom(Context context, Map<String, String> maps, String taskId) {
        //前端数据结构
        List<ContextData.Item> webItems = new ArrayList<>(maps.size());
        // An empty map still produces a stored message with an empty body and a push with no
        // items.
        if (!maps.isEmpty()) {
            for (Map.Entry<String, String> entry : maps.entrySet()) {
                // Each entry becomes a knowledge item named after the source, with the link as
                // content and order 0.
                ContextData.Item item = new ContextData.Item(AttType.knowledge, entry.getKey(), entry.getValue(), 0);
                item.setPreviewByCosmic(false);
                webItems.add(item);
            }
        }

        //入库
        ContextData contextData = new ContextData(context.getChatSessionId(), taskId, context.getFlowId() + "", ResManager.loadKDString("参考文件", "HttpUtil_2", "ai-gai-core", new Object[0]), webItems);
        contextData.setTaskId(taskId);
        // 构建message
        StringBuilder builder = new StringBuilder();
        //文件数据
        List<ContextData.Item> fileList = contextData.getFileList();
        for (ContextData.Item item : fileList) {
            // Each file is written as a [gaireferenceurl] block holding urlname, urlhref and
            // urlorder tags, with the blocks joined without separators.
            builder.append("[").append(GaiTagEnum.gaireferenceurl.name()).append("]");
            builder.append("<urlname>").append(item.getName()).append("</urlname>");
            builder.append("<urlhref>").append(item.getContent()).append("</urlhref>");
            builder.append("<urlorder>").append(item.getOrder()).append("</urlorder>");
            builder.append("[/").append(GaiTagEnum.gaireferenceurl.name()).append("]");
        }

        //入库message
        Message message = MessageService.insertMessage(context.getChatSessionId(), builder.toString(), null, null,
                context.getCurrentSkill(), ChatMessageTypeEnum.PROCESS, EnableEnum.NO, context.getTraceId());
        // The message is stored before the push so that the pushed data carries its message id.
        contextData.setMessageId(StrUtils.longAsString(message.getMessageId()));

        //推送
        PushMsgService.pushChatBottom(context, contextData);
    }

    //文件地址获取base64编码
    public static String encodeFileToBase64(String filePath) {
        try {
            // The whole file is read into memory, and any read error is wrapped with its message
            // in a RuntimeException.
            byte[] fileContent = Files.readAllBytes(Paths.get(filePath));
            return Base64.getEncoder().encodeToString(fileContent);
        } catch (Exception e) {
            throw new RuntimeException(ResManager.loadKDString("文件转换失败: %1$s", "HttpUtil_3", "ai-gai-core", new Object[]{e.getMessage()}), e);
        }
    }

    //替换请求中image_url的url
    public static String replaceUrl(String jsonStr, String newUrl) {
        JSONObject jsonObject = JSON.parseObject(jsonStr);
        JSONArray messages = jsonObject.getJSONArray("messages");

        // Only the first message is examined, and it is expected to carry a "content" array. Every
        // image_url item in that array gets the new url, and items without an image_url object are
        // left alone.
        if (messages != null && !messages.isEmpty()) {
            JSONObject firstMessage = messages.getJSONObject(0);
            JSONArray content = firstMessage.getJSONArray("content");

            // 遍历content数组查找image_url部分
            for (int i = 0; i < content.size(); i++) {
                JSONObject contentItem = content.getJSONObject(i);
                if ("image_url".equals(contentItem.getString("type"))) {
                    JSONObject imageUrl = contentItem.getJSONObject("image_url");
                    if (imageUrl != null) {
                        imageUrl.put("url", newUrl);
                    }
                }
            }
        }

        return jsonObject.toJSONString();
    }

    // 获取文件后缀
    public static String getFileExtension(String filePath) {
        if (filePath == null || filePath.isEmpty()) {
            return "";
        }
        int lastDot = filePath.lastIndexOf(".");
        // Requiring lastDot > 0 and a character after it makes ".gitignore" and "name." return "".
        // For example, "Report.PDF" returns "pdf".
        if (lastDot > 0 && lastDot < filePath.length() - 1) {
            return filePath.substring(lastDot + 1).toLowerCase();
        }
        return "";
    }

    // 解析流式数据
    public static String parseStreamChunk(String jsonData) {
        // Reads choices[0].delta.content. It returns null when there are no choices, no delta or
        // no content key, and any parse error becomes KDBizException.
        try {
            JSONObject jsonObject = JSON.parseObject(jsonData);
            JSONArray choices = jsonObject.getJSONArray("choices");

            if (choices == null || choices.isEmpty()) {
                return null;
            }

            JSONObject choice = choices.getJSONObject(0);
            JSONObject delta = choice.getJSONObject("delta");

            if (delta == null || !delta.containsKey("content")) {
                return null;
            }

            return delta.getString("content");
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("解析流式数据失败", "HttpUtil_4", "ai-gai-core", new Object[0]));
        }
    }
    
    // 提取quoteList和customInputs.data1中的previewUrl值
    public static Map<String, String> extractPreviewUrls(String jsonData) {
        
        // 以sourceName作为key
        Map<String, String> previewUrls = new HashMap<>(16);
        
        // The input must be a top-level JSON array. Links are keyed by sourceName, so a later item
        // with the same name replaces an earlier one. Within one node, customInputs.data1 is read
        // after quoteList and wins on a clash.
        try {
            // 解析为JSON数组
            JSONArray dataArray = JSON.parseArray(jsonData);
            
            // 遍历数组中的每个对象
            for (int i = 0; i < dataArray.size(); i++) {
                JSONObject node = dataArray.getJSONObject(i);
                
                // 1. 提取quoteList
                if (node.containsKey("quoteList")) {
                    JSONArray quoteList = node.getJSONArray("quoteList");
                    if (quoteList != null && !quoteList.isEmpty()) {
                        for (int j = 0; j < quoteList.size(); j++) {
                            JSONObject quote = quoteList.getJSONObject(j);
                            if (quote.containsKey("previewUrl")) {
                                String previewUrl = quote.getString("previewUrl");
                                String sourceName = quote.getString("sourceName");
                                if (StringUtils.isNotEmpty(previewUrl) && StringUtils.isNotEmpty(sourceName)) {
                                    previewUrls.put(sourceName, previewUrl);
                                }
                            }
                        }
                    }
                }
                
                // 2. 提取customInputs.data1
                if (node.containsKey("customInputs")) {
                    JSONObject customInputs = node.getJSONObject("customInputs");
                    if (customInputs != null && customInputs.containsKey("data1")) {
                        Object data1 = customInputs.get("data1");
                        // data1 is only read when it is a JSON array; any other shape is ignored.
                        if (data1 instanceof JSONArray) {
                            JSONArray data1Array = (JSONArray) data1;
                            for (int j = 0; j < data1Array.size(); j++) {
                                JSONObject item = data1Array.getJSONObject(j);
                                if (item.containsKey("previewUrl")) {
                                    String previewUrl = item.getString("previewUrl");
                                    String sourceName = item.getString("sourceName");
                                    if (StringUtils.isNotEmpty(previewUrl) && StringUtils.isNotEmpty(sourceName)) {
                                        previewUrls.put(sourceName, previewUrl);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            
        } catch (Exception e) {
            // The error goes to standard error first and is then rethrown, so the caller still
            // sees the failure.
            System.err.println(ResManager.loadKDString("解析JSON数据时发生错误: %1$s", "HttpUtil_5", "ai-gai-core", new Object[]{e.getMessage()}));
            e.printStackTrace();
            throw new KDBizException(ResManager.loadKDString("解析JSON数据时发生错误: %1$s", "HttpUtil_5", "ai-gai-core", new Object[]{e.getMessage()}));
        }
        
        return previewUrls;
    }
    
    // 数字优先的Key比较器
    static class KeyComparator implements Comparator<String> {
        /**
         * The pattern captures the leading digits with at most one dot. For example, "2.5 Policy"
         * gives 2.5, "12 Guide" gives 12, and "Appendix" has no match.
         */
        private Pattern numberPattern = Pattern.compile("^([0-9]+\\.?[0-9]*)");
        
        @Override
        public int compare(String s1, String s2) {
            // 提取数字部分
            Double num1 = extractNumber(s1);
            Double num2 = extractNumber(s2);
            
            // 首先按数字大小比较
            int numCompare = num1.compareTo(num2);
            // Names with the same leading number, like "3a" and "3b", fall back to plain string
            // order. Names without a number all get MAX_VALUE, so they sort after the numbered
            // ones, alphabetically among themselves.
            if (numCompare != 0) {
                return numCompare;
            }
            
            // 如果数字相同，按完整字符串比较
            return s1.compareTo(s2);
        }
        
        /**
         * Null or empty keys sort last along with the names that have no number.
         */
        private Double extractNumber(String str) {
            if (str == null || str.isEmpty()) {
                return Double.MAX_VALUE;
            }
            
            Matcher matcher = numberPattern.matcher(str);
            if (matcher.find()) {
                try {
                    return Double.parseDouble(matcher.group(1));
                } catch (NumberFormatException e) {
                    // 如果解析失败，返回最大值
                    return Double.MAX_VALUE;
                }
            }
            
            // 如果没找到数字，返回最大值
            return Double.MAX_VALUE;
        }
    }
    
    // 重载的版本，带预览URL处理和推送功能
    public static String parseStreamChunk(String jsonData,JSONObject urls,String chatSessionId,Boolean push,String taskId) {
        try {
            // Reference payloads may still carry the "data: " prefix, because doStreamPost passes
            // those lines whole, so both forms are accepted.
            if(jsonData.startsWith("data: [{") || jsonData.startsWith("[{") ) {
                // 去掉"data: "前缀
                String arrayData = jsonData.startsWith("data: ") ? jsonData.substring(6).trim() : jsonData.trim();
                Map<String, String> preUrls = extractPreviewUrls(arrayData);
                
                // 创建按key排序的TreeMap
                Map<String, String> sortedMap = new TreeMap<>(new KeyComparator());
                // The request body must hold a "urls" object when a reference payload arrives. A
                // missing preUrl or afterUrl is inserted by String.format as the text "null".
                String preUrl = urls.getString("preUrl");
                String afterUrl = urls.getString("afterUrl");
                
                // 如果preUrls不为空，进行处理和排序
                if (!preUrls.isEmpty()) {
                    for (Map.Entry<String, String> entry : preUrls.entrySet()) {
                        // 格式化新值：preUrl + value + afterUrl
                        String newValue = String.format("%s%s%s", preUrl, entry.getValue(), afterUrl);
                        sortedMap.put(entry.getKey(), newValue);
                    }
                }
                // With push off, the sorted map is built but not used.
                if (push) {
                    //获取上下文信息
                    Context context = FlowCacheData.getContext(chatSessionId);
                    //推送到底部 如果需要的话
                    pushChatBottom(context, sortedMap, taskId);
                }

                // Returning null tells the caller not to push or append this payload as chat text.
                return null;
            }
            
            // Any other payload is read like the single-argument version, as
            // choices[0].delta.content.
            JSONObject jsonObject = JSON.parseObject(jsonData);
            JSONArray choices = jsonObject.getJSONArray("choices");

            if (choices == null || choices.isEmpty()) {
                return null;
            }

            JSONObject choice = choices.getJSONObject(0);
            JSONObject delta = choice.getJSONObject("delta");

            if (delta == null || !delta.containsKey("content")) {
                return null;
            }

            return delta.getString("content");
        } catch (Exception e) {
            // Any failure in this method, including one from pushChatBottom, becomes
            // KDBizException carrying the original message.
            throw new KDBizException(ResManager.loadKDString("解析JSON数据时发生错误: %1$s", "HttpUtil_5", "ai-gai-core", new Object[]{e.getMessage()}));
        }
    }

    
}
