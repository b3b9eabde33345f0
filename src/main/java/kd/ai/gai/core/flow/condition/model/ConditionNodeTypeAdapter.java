/*
 * Lets Gson read and write the abstract ConditionNode. On reading, the "type" field picks
 * ConditionGroup for "GROUP" or ConditionRow for "CONDITION"; a missing or unknown value throws
 * JsonParseException.
 */
package kd.ai.gai.core.flow.condition.model;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class ConditionNodeTypeAdapter implements JsonDeserializer<ConditionNode>, JsonSerializer<ConditionNode> {

    @Override
    public ConditionNode deserialize(JsonElement json, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        JsonObject obj = json.getAsJsonObject();
        if (!obj.has("type")) {
            throw new JsonParseException("Missing 'type' field in ConditionNode JSON");
        }
        String nodeType = obj.get("type").getAsString();
        switch (nodeType) {
            case "GROUP":
                // Delegating with a concrete class lets the context fill that subclass's fields
                // from the same JSON object.
                return jsonDeserializationContext.deserialize(json, ConditionGroup.class);
            case "CONDITION":
                return jsonDeserializationContext.deserialize(json, ConditionRow.class);
            default:
                throw new JsonParseException("Invalid ConditionNode type: " + nodeType);
        }
    }

    @Override
    public JsonElement serialize(ConditionNode conditionNode, Type type, JsonSerializationContext context) {
        // 直接使用Gson默认序列化
        Gson gson = new Gson();
        return gson.toJsonTree(conditionNode).getAsJsonObject();
    }
}
