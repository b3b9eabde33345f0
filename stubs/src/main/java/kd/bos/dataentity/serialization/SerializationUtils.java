// Stand-in for the host platform class kd.bos.dataentity.serialization.SerializationUtils.
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Base64;
import java.util.List;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * JSON (Jackson: objects read as LinkedHashMap/ArrayList) and Base64 of Java serialization.
 * Failures are thrown as IllegalStateException (unchecked, like the host's).
 */
public final class SerializationUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
            .registerModule(new com.fasterxml.jackson.databind.module.SimpleModule().addSerializer(
                    kd.bos.dataentity.entity.DynamicObject.class, new DynamicObjectJson()));

    /** A DynamicObject is written as its data (DcJsonSerializer's map, every language of a text). */
    private static final class DynamicObjectJson
            extends com.fasterxml.jackson.databind.ser.std.StdSerializer<kd.bos.dataentity.entity.DynamicObject> {
        DynamicObjectJson() {
            super(kd.bos.dataentity.entity.DynamicObject.class);
        }

        @Override
        public void serialize(kd.bos.dataentity.entity.DynamicObject o, com.fasterxml.jackson.core.JsonGenerator gen,
                com.fasterxml.jackson.databind.SerializerProvider provider) throws IOException {
            DcJsonSerializer serializer = new DcJsonSerializer(new DynamicObjectSerializationBinder(o.getDynamicObjectType()));
            serializer.setIsLocaleValueFull(true);
            provider.defaultSerializeValue(serializer.serializeToMap(o, null), gen);
        }
    }

    private SerializationUtils() {
    }

    public static String toJsonString(Object obj) {
        try {
            return MAPPER.writeValueAsString(obj);
        } catch (IOException e) {
            throw new IllegalStateException("toJsonString failed: " + e.getMessage(), e);
        }
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        if (json == null) {
            return null;
        }
        try {
            return MAPPER.readValue(json, type);
        } catch (IOException e) {
            throw new IllegalStateException("fromJsonString failed: " + e.getMessage(), e);
        }
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> type) {
        if (json == null) {
            return null;
        }
        try {
            return MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, type));
        } catch (IOException e) {
            throw new IllegalStateException("fromJsonStringToList failed: " + e.getMessage(), e);
        }
    }

    public static String serializeToBase64(Object obj) {
        if (obj != null && !(obj instanceof Serializable)) {
            throw new IllegalStateException("serializeToBase64: not serializable: " + obj.getClass().getName());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(obj);
        } catch (IOException e) {
            throw new IllegalStateException("serializeToBase64 failed: " + e.getMessage(), e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    @SuppressWarnings("unchecked")
    public static <T> T deSerializeFromBase64(String base64) {
        if (base64 == null) {
            return null;
        }
        byte[] bytes = Base64.getDecoder().decode(base64);
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return (T) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("deSerializeFromBase64 failed: " + e.getMessage(), e);
        }
    }
}
