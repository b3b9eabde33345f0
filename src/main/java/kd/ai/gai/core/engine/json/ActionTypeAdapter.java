/*
 * Gson adapter that lets a field declared as Action hold any subclass. Writing records the
 * object's runtime class name next to its own fields. Reading loads the named class and
 * deserializes the properties as that class. Before an LLMAction is read, older stored JSON is
 * patched in place so its newer fields get values.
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
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.LLMAction;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

// Action 的多态序列化与反序列化适配器，序列化结构为：
// { "type": 实际类名, "properties": 实际对象的属性 }
public class ActionTypeAdapter implements JsonDeserializer<Action>, JsonSerializer<Action> {
    /**
     * Both keys are shared by reading and writing; renaming either makes previously stored JSON
     * unreadable.
     */
    private static final String ACTION_TYPE = "type";
    private static final String PROPERTIES = "properties";

    /**
     * 自定义反序列化逻辑
     *
     * @param context 反序列化上下文对象
     */
    public Action deserialize(JsonElement jsonElement, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = jsonElement.getAsJsonObject();
        JsonElement actionTypeJson = jsonObject.get(ACTION_TYPE);
        // A missing type node raises a KDBizException rather than a JsonParseException.
        if (actionTypeJson == null) {
            throw new KDBizException(Errors.actionJsonDataError(ResManager.loadKDString("ActionType节点不存在", "ActionTypeAdapter_0", "ai-gai-core", new Object[0])));
        }
        String type = actionTypeJson.getAsString();
        JsonElement element = jsonObject.get(PROPERTIES);
        // The patch must run before deserialization because it edits the properties object that is
        // read next.
        setLLMActionPromptType(element, type);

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
    public JsonElement serialize(Action action, Type typeOfT, JsonSerializationContext context) {
        // Returning null makes Gson write a JSON null for the field.
        if (action == null) {
            return null;
        }

        JsonObject result = new JsonObject();
        result.add(ACTION_TYPE, new JsonPrimitive(action.getClass().getName()));
        // Serializing under the runtime class, not Action, is what avoids recursion into this
        // adapter and keeps the subclass's own fields.
        result.add(PROPERTIES, context.serialize(action, action.getClass()));

        return result;
    }

    /**
     * 处理 LLMAction 的兼容性
     * @param element 元素
     * @param type 类型
     */
    private void setLLMActionPromptType(JsonElement element, String type) {
        // 非LLM Action无需处理
        if (!LLMAction.class.getName().equals(type)) {
            return;
        }

        // 兼容之前的数据，获取json并修改其promptType
        JsonObject llmActionJson = element.getAsJsonObject();
        // Data without promptType gets 0.
        if(!llmActionJson.has("promptType")){
            llmActionJson.addProperty("promptType", 0);
        }

        // 兼容老数据，老数据的是否展示llm消息字段叫做是否流式输出，新字段叫做是否展示模型输出
        if (!llmActionJson.has("showMessage") && llmActionJson.has("isStream")) {
            llmActionJson.addProperty("showMessage", llmActionJson.get("isStream").getAsBoolean());
        }
    }
}
