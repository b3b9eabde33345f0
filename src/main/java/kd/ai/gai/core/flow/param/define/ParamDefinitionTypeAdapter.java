/*
 * Gson calls serialize and deserialize for each ParamDefinition it meets. serialize wraps the
 * runtime class's own fields in a type/properties envelope. deserialize first decides whether it
 * faces that envelope or bare fields, picks the class and lets Gson fill the fields. fillDefaults
 * then supplies what the JSON left out and checks the name.
 */
package kd.ai.gai.core.flow.param.define;

import java.lang.reflect.Type;
import java.util.ArrayList;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.param.dimension.ParamSource;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.core.flow.param.dimension.ParamVisibility;

/**
 * Polymorphic Gson form of parameter definitions (the stored flow keeps every node parameter this
 * way), like ActionTypeAdapter: {@code {"type": "<definition class>", "properties": {fields}}}.
 * The class is written by its simple name (BasicParamDefinition, ObjectParamDefinition,
 * ArrayParamDefinition, MessageParamDefinition, FormatDateParamDefinition); a fully qualified name
 * is read too, and only ParamDefinition classes are accepted.
 * <p>
 * The fields are those of the definition: name, displayName, description, required, type (the
 * ParamType name), direction, visibility, source, referencePath {nodeId, outputParamName,
 * propertyPath}, heterogeneousReference, customProperties and, per class, constantValue,
 * properties (object), itemDefinition and constantList (array), constantMap (object), messageType,
 * format (an array without itemDefinition holds text items). A definition may also be written without the envelope, its fields directly in the object:
 * the class then follows from them (messageType: message, format: formatted date, type OBJECT or
 * ARRAY, otherwise basic). Left-out fields take the defaults BOTH, PUBLIC, DYNAMIC (STRING for a
 * basic type).
 */
public class ParamDefinitionTypeAdapter implements JsonSerializer<ParamDefinition>, JsonDeserializer<ParamDefinition> {

    private static final String TYPE = "type";
    private static final String PROPERTIES = "properties";

    @Override
    public JsonElement serialize(ParamDefinition definition, Type typeOfSrc, JsonSerializationContext context) {
        if (definition == null) {
            return null;
        }
        JsonObject result = new JsonObject();
        Class<?> clazz = definition.getClass();
        // Classes in ParamDefinition's own package are written by simple name and others by full
        // name. definitionClass reverses this by prefixing the package only when the name has no
        // dot.
        String className = clazz.getPackage() == ParamDefinition.class.getPackage() ? clazz.getSimpleName() : clazz.getName();
        result.add(TYPE, new JsonPrimitive(className));
        // Serialising by the runtime class keeps Gson from calling this adapter again.
        result.add(PROPERTIES, context.serialize(definition, clazz));
        return result;
    }

    @Override
    public ParamDefinition deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        if (json == null || json.isJsonNull()) {
            return null;
        }
        if (!json.isJsonObject()) {
            // Arrays and primitives are refused, with their text in the message.
            throw new JsonParseException("a parameter definition must be a JSON object: " + json);
        }
        JsonObject object = json.getAsJsonObject();
        JsonElement properties = object.get(PROPERTIES);
        JsonElement type = object.get(TYPE);
        Class<? extends ParamDefinition> clazz;
        JsonObject fields;
        // {"type":"BasicParamDefinition","properties":{...}} is read as an envelope.
        // {"type":"ARRAY",...} never is, because ARRAY is a ParamType name, matched ignoring case.
        if (properties != null && properties.isJsonObject() && type != null && type.isJsonPrimitive()
                && !isParamType(type.getAsString())) {
            clazz = definitionClass(type.getAsString());
            fields = properties.getAsJsonObject();
        } else {
            clazz = inferClass(object);
            fields = object;
        }
        ParamDefinition definition = context.deserialize(fields, clazz);
        // fillDefaults runs on both paths, envelope or bare, before the definition is returned.
        fillDefaults(definition, fields);
        return definition;
    }

    /** Fields the JSON left out get the values a constructed definition has. */
    private static void fillDefaults(ParamDefinition definition, JsonObject fields) {
        // These direct field writes rely on this adapter sharing ParamDefinition's package.
        if (definition.direction == null) {
            definition.direction = ParamDirection.BOTH;
        }
        if (definition.visibility == null) {
            definition.visibility = ParamVisibility.PUBLIC;
        }
        if (definition.source == null) {
            definition.source = ParamSource.DYNAMIC;
        }
        if (definition instanceof BasicParamDefinition && definition.type == null) {
            definition.type = ParamType.STRING;
        }
        if (definition instanceof ObjectParamDefinition) {
            // Object and array types are forced whatever type the JSON named, so the class and its
            // ParamType cannot disagree.
            definition.type = ParamType.OBJECT;
            JsonElement properties = fields.get(PROPERTIES);
            // A missing or explicitly null properties entry becomes an empty list instead of
            // staying null.
            if (properties == null || properties.isJsonNull()) {
                ((ObjectParamDefinition) definition).setProperties(new ArrayList<>());
            }
        }
        if (definition instanceof ArrayParamDefinition) {
            definition.type = ParamType.ARRAY;
            ArrayParamDefinition arrayDefinition = (ArrayParamDefinition) definition;
            if (arrayDefinition.getItemDefinition() == null) {
                // An array without an item definition holds text items.
                arrayDefinition.setItemDefinition(new BasicParamDefinition("item", ParamType.STRING));
            }
        }
        // A missing or blank name fails the whole read, even after the defaults above were set.
        if (definition.getName() == null || definition.getName().trim().isEmpty()) {
            throw new JsonParseException("a parameter definition has no name");
        }
        if (definition.isConstant()) {
            // JSON numbers come back as doubles: the constant is converted to its type again.
            try {
                // Setting the constant to its own value reruns the definition's conversion, for
                // example on a 3.0 read back into an INTEGER parameter.
                definition.setConstantValue(definition.getConstantValue());
            } catch (RuntimeException e) {
                // A constant that does not convert is kept as it was stored.
            }
        }
    }

    private static boolean isParamType(String text) {
        // Case is ignored, so "string" and "String" both count as ParamType names.
        for (ParamType paramType : ParamType.VALUES) {
            if (paramType.name().equalsIgnoreCase(text)) {
                return true;
            }
        }
        return false;
    }

    private static Class<? extends ParamDefinition> inferClass(JsonObject object) {
        // Order matters here. A bare object with both messageType and format is read as a message
        // definition, and type is consulted only when neither key is present.
        if (object.has("messageType")) {
            return MessageParamDefinition.class;
        }
        if (object.has("format")) {
            return FormatDateParamDefinition.class;
        }
        JsonElement type = object.get(TYPE);
        if (type != null && type.isJsonPrimitive()) {
            String text = type.getAsString();
            if (ParamType.OBJECT.name().equalsIgnoreCase(text)) {
                return ObjectParamDefinition.class;
            }
            if (ParamType.ARRAY.name().equalsIgnoreCase(text)) {
                return ArrayParamDefinition.class;
            }
        }
        // Every other or missing type, including basic ones like STRING, yields
        // BasicParamDefinition.
        return BasicParamDefinition.class;
    }

    private static Class<? extends ParamDefinition> definitionClass(String name) {
        String className = name.indexOf('.') < 0 ? ParamDefinition.class.getPackage().getName() + "." + name : name;
        Class<?> clazz;
        try {
            // The class is loaded without running static initialisers, through ParamDefinition's
            // loader, before the subtype check rejects classes outside the hierarchy.
            clazz = Class.forName(className, false, ParamDefinition.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new JsonParseException("Unknown parameter definition type: " + name, e);
        }
        if (!ParamDefinition.class.isAssignableFrom(clazz)) {
            throw new JsonParseException("Not a parameter definition type: " + name);
        }
        // asSubclass cannot fail after the check above, and it gives the typed Class without an
        // unchecked cast.
        return clazz.asSubclass(ParamDefinition.class);
    }
}
