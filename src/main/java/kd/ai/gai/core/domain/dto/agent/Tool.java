/*
 * Describes a tool linked to an agent and lets it survive a Gson round trip. Most fields are plain
 * values, but configTag is a fastjson JSONObject. The nested ConfigTagAdapter converts configTag
 * through JSON text in both directions, so Gson never maps it field by field.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.io.Serializable;
import java.lang.reflect.Type;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.JsonAdapter;

/**
 * 智能体关联的工具：id、编码、名称、描述、类型、选中的接口（JSON 文本）与工具配置。
 */
public class Tool implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Primitive long, so an unset id reads as 0.
     */
    private long id;
    private String number;
    private String name;
    private String description;
    private String type;
    // 选中的接口/操作，JSON 文本
    private String selected;
    // 智能体随回调消息经 Gson（JsonUtil）往返，配置按 fastjson 的 JSON 文本读写，往返后读出的文本不变
    @JsonAdapter(ConfigTagAdapter.class)
    private JSONObject configTag;

    public Tool() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Returned as raw JSON text; it is not parsed or checked here.
     */
    public String getSelected() {
        return selected;
    }

    public void setSelected(String selected) {
        this.selected = selected;
    }

    public JSONObject getConfigTag() {
        return configTag;
    }

    public void setConfigTag(JSONObject configTag) {
        this.configTag = configTag;
    }

    /**
     * Serializing turns the object into fastjson text and parses that text into a Gson tree;
     * deserializing prints the Gson tree back to text and parses it with fastjson. Going through
     * text keeps fastjson's own number handling, so {"n":1} comes back as a JSONObject whose n is
     * the Integer 1.
     */
    static class ConfigTagAdapter implements JsonSerializer<JSONObject>, JsonDeserializer<JSONObject> {
        @Override
        public JsonElement serialize(JSONObject src, Type typeOfSrc, JsonSerializationContext context) {
            return JsonParser.parseString(src.toJSONString());
        }

        @Override
        public JSONObject deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            return JSON.parseObject(json.toString());
        }
    }
}
