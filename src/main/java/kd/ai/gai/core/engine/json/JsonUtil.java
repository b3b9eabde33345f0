/*
 * Builds one shared Gson instance and offers helpers to convert flows, actions and messages to and
 * from JSON. The instance is created on first use and reused. It keeps nulls, accepts NaN and
 * Infinity, skips HTML escaping and parses leniently. It has adapters for dates, timestamps and
 * the envelope formats of Action, LLMParsedMessage, ParamDefinition and ConditionNode. Flows can
 * also be carried as Base64 text of their UTF-8 JSON. compareJsonStructure checks whether two JSON
 * strings have the same shape, ignoring their values.
 */
package kd.ai.gai.core.engine.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.bind.DateTypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.Date;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.message.EmbeddingMessage;
import kd.ai.gai.core.engine.message.StructuredEmbeddingMessage;
import kd.ai.gai.core.engine.message.llmcallback.LLMParsedMessage;
import kd.ai.gai.core.flow.condition.model.ConditionNode;
import kd.ai.gai.core.flow.condition.model.ConditionNodeTypeAdapter;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinitionTypeAdapter;

import org.apache.commons.lang3.StringUtils;

public class JsonUtil {
    private JsonUtil() {
    }

    private static Gson gson = null;

    /**
     * Synchronized so that concurrent first calls build only one instance; every later call still
     * takes the lock before returning the cached one.
     */
    private synchronized static Gson getGson() {
        if (gson != null) {
            return gson;
        }
        GsonBuilder builder = new GsonBuilder();
        builder.serializeNulls();
        builder.serializeSpecialFloatingPointValues();
        builder.disableHtmlEscaping();
        builder.setLenient();

        builder.registerTypeHierarchyAdapter(Date.class, new DateTypeAdapter());
        // Timestamps are written in the Date format and read back through their millisecond value,
        // so a Timestamp field gets a Timestamp rather than a plain Date; a JSON null reads as
        // null.
        builder.registerTypeHierarchyAdapter(Timestamp.class, new TypeAdapter<Timestamp>() {
            private final DateTypeAdapter dates = new DateTypeAdapter();

            @Override
            public void write(JsonWriter out, Timestamp value) throws IOException {
                dates.write(out, value);
            }

            @Override
            public Timestamp read(JsonReader in) throws IOException {
                Date date = dates.read(in);
                return date == null ? null : new Timestamp(date.getTime());
            }
        });
        // These registrations match only values whose declared type is exactly the named class,
        // which is why the helpers below pass the declared type explicitly.
        builder.registerTypeAdapter(Action.class, new ActionTypeAdapter());
        builder.registerTypeAdapter(LLMParsedMessage.class, new LLMParsedMessageTypeAdapter());
        builder.registerTypeAdapter(ParamDefinition.class, new ParamDefinitionTypeAdapter());
        builder.registerTypeAdapter(ConditionNode.class, new ConditionNodeTypeAdapter());

        gson = builder.create();
        return gson;
    }


    /**
     * fromBase64String reverses this; input that is not valid Base64 makes the decoder throw
     * IllegalArgumentException.
     */
    public static String toBase64String(Flow flow) {
        String jsonStr = getGson().toJson(flow);
        return Base64.getEncoder().encodeToString(jsonStr.getBytes(StandardCharsets.UTF_8));
    }

    public static Flow fromBase64String(String base64Str) {
        String jsonStr = new String(Base64.getDecoder().decode(base64Str), StandardCharsets.UTF_8);
        return getGson().fromJson(jsonStr, Flow.class);
    }

    public static String toJson(Object obj) {
        return getGson().toJson(obj);
    }

    public static String messageToJson(LLMParsedMessage message) {
        // Passing LLMParsedMessage as the declared type routes a subclass instance through the
        // registered adapter, giving the type/properties envelope.
        JsonElement jsonTree = getGson().toJsonTree(message, LLMParsedMessage.class);
        return jsonTree.toString();
    }

    public static String messageToJson(EmbeddingMessage message) {
        JsonElement jsonTree = getGson().toJsonTree(message, EmbeddingMessage.class);
        return jsonTree.toString();
    }

    public static String messageToJson(StructuredEmbeddingMessage message) {
        JsonElement jsonTree = getGson().toJsonTree(message, StructuredEmbeddingMessage.class);
        return jsonTree.toString();
    }

    public static String actionToJson(Action action) {
        // Same for actions: the result has the form {"type": class name, "properties": {...}}.
        JsonElement jsonTree = getGson().toJsonTree(action, Action.class);
        return jsonTree.toString();
    }

    public static <T> T fromJson(String jsonStr, Class<T> classOfT) {
        return getGson().fromJson(jsonStr, classOfT);
    }

    /**
     * Compares shape only. Both blank gives true, one blank gives false, and either string failing
     * to parse gives false. Objects need equal key sets and the same shape for each value. Arrays
     * compare only their first elements, and any two primitives match, so {"a":1} and {"a":"x"}
     * give true while {"a":1} and {"a":[1]} give false.
     */
    public static boolean compareJsonStructure(String newJson, String oldJson) {
        //如果两个json都是空直接返回true，如果有一个是非空非null非空字符串，直接返回false
        if (StringUtils.isBlank(newJson) && StringUtils.isBlank(oldJson)) {
            return true;
        } else if (!StringUtils.isBlank(newJson) && !StringUtils.isBlank(oldJson)) {
            gson = JsonUtil.getGson();

            JsonElement newNode;
            JsonElement oldNode;
            //尝试解析json字符串为JsonElement对象，如果解析失败，直接返回false，说明其中一个json格式不符合规范
            try {
                newNode = gson.fromJson(newJson, JsonElement.class);
                oldNode = gson.fromJson(oldJson, JsonElement.class);
            } catch (Exception e) {
                return false;
            }

            //如果两个对象不是同一类型的，直接返回false
            if (newNode.getClass() != oldNode.getClass()) {
                return false;
            } else if (newNode.isJsonObject()) {//如果是两个json对象，判断两个节点的key以及value结构是否相同
                JsonObject newJsonObject = newNode.getAsJsonObject();
                JsonObject oldJsonObject = oldNode.getAsJsonObject();

                //判断两个节点的key是否相同
                if (!newJsonObject.keySet().equals(oldJsonObject.keySet())) {
                    return false;
                } else {
                    //判断两个节点的value结构是否相同，如果不同，直接返回false
                    for (String field : newJsonObject.keySet()) {
                        // Each value is turned back into text and compared by recursion, so
                        // nesting depth follows the JSON.
                        if (!compareJsonStructure(newJsonObject.get(field).toString(), oldJsonObject.get(field).toString())) {
                            return false;
                        }
                    }
                    return true;
                }
            } else if (newNode.isJsonArray()) {//如果是两个json数组，判断两个节点的value结构是否相同
                JsonArray newJsonArray = newNode.getAsJsonArray();
                JsonArray oldJsonArray = oldNode.getAsJsonArray();

                //如果两个数组都是空数组，直接返回true
                if (newJsonArray.isEmpty() && oldJsonArray.isEmpty()) {//判断两个数组是否都是空数组
                    return true;
                } else if (!newJsonArray.isEmpty() && !oldJsonArray.isEmpty()) {//判断两个数组是否都是非空数组
                    // [{"a":1},{"b":2}] against [{"a":5}] gives true, since elements after the
                    // first are not looked at.
                    return compareJsonStructure(newJsonArray.get(0).toString(), oldJsonArray.get(0).toString());//递归判断两个数组的第一个元素结构是否相同
                } else {//如果newJsonArray是空数组而oldJsonArray不是空数组，或者newJsonArray不是空数组而oldJsonArray是空数组，直接返回false
                    return false;
                }
            } else {
                // Primitives and nulls land here and match whatever their values.
                return true;
            }
        } else {
            return false;
        }
    }
}
