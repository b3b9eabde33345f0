/*
 * Gson adapter that lets values declared as LLMParsedMessage carry any subclass. It uses the same
 * type/properties envelope as the Action adapter, but reading applies no patching. Writing stores
 * the runtime class name beside the object's fields; reading loads that class by name and reads
 * the properties as it.
 */
package kd.ai.gai.core.engine.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.message.llmcallback.LLMParsedMessage;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 大模型理解的返回结果类型转换
 */
public class LLMParsedMessageTypeAdapter implements JsonDeserializer<LLMParsedMessage>, JsonSerializer<LLMParsedMessage> {
    /**
     * The key names match ActionTypeAdapter; stored messages depend on them staying unchanged.
     */
    private static final String ACTION_TYPE = "type";
    private static final String PROPERTIES = "properties";

    /**
     * 自定义反序列化逻辑
     *
     * @param context 反序列化上下文对象
     */
    public LLMParsedMessage deserialize(JsonElement jsonElement, Type typeOf, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = jsonElement.getAsJsonObject();
        JsonElement actionTypeJson = jsonObject.get(ACTION_TYPE);
        // A missing type node raises a KDBizException rather than a JsonParseException.
        if (actionTypeJson == null) {
            throw new KDBizException(Errors.actionJsonDataError(ResManager.loadKDString("Type节点不存在", "LLMParsedMessageTypeAdapter_0", "ai-gai-core", new Object[0])));
        }
        String type = actionTypeJson.getAsString();
        JsonElement element = jsonObject.get(PROPERTIES);

        try {
            //使用这个 context 按实际类型反序列化
            return context.deserialize(element, Class.forName(type));
        } catch (ClassNotFoundException cnfe) {
            throw new JsonParseException("Unknown element type: " + type, cnfe);
        }
    }

    /**
     * 自定义序列化逻辑
     *
     * @param context 序列化上下文对象
     */
    public JsonElement serialize(LLMParsedMessage llmParsedMessage, Type typeOf, JsonSerializationContext context) {
        // Returning null makes Gson write a JSON null.
        if (llmParsedMessage == null) {
            return null;
        }

        JsonObject result = new JsonObject();
        result.add(ACTION_TYPE, new JsonPrimitive(llmParsedMessage.getClass().getName()));
        // The adapter is bound to the exact type LLMParsedMessage, so serializing under the
        // runtime subclass uses normal field binding instead of calling this method again.
        result.add(PROPERTIES, context.serialize(llmParsedMessage, llmParsedMessage.getClass()));

        return result;
    }
}
