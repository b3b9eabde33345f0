/*
 * As a fastjson ObjectDeserializer, it picks a path from the current token: null, a bare string,
 * or an object parsed into a JSONObject whose code and message are copied into a new ErrorCode.
 */
package kd.ai.gai.core.flow.serialize.deserializer;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONLexer;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;

import java.lang.reflect.Type;
import java.util.Map;

import kd.bos.exception.ErrorCode;

/**
 * Reads the host's ErrorCode back from fastjson text ({"code", "message"}, with or without an
 * "@type" key); the class has no setters, so fastjson cannot build it by itself.
 */
public class BosErrorCodeDeserializer implements ObjectDeserializer {

    @Override
    @SuppressWarnings("unchecked")
    public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
        JSONLexer lexer = parser.lexer;
        if (lexer.token() == JSONToken.NULL) {
            // Moves the lexer past the consumed value so the enclosing parse can continue.
            lexer.nextToken(JSONToken.COMMA);
            return null;
        }
        if (lexer.token() == JSONToken.LITERAL_STRING) {
            // A bare code.
            String code = lexer.stringVal();
            lexer.nextToken(JSONToken.COMMA);
            return (T) new ErrorCode(code, null);
        }
        // An "@type" key inside makes the parser come back here for the rest of the object and
        // return what that call built.
        Object value = parser.parseObject(new JSONObject(), fieldName);
        if (value instanceof ErrorCode) {
            return (T) value;
        }
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            Object code = map.get("code");
            Object message = map.get("message");
            // Values are turned into text, so {"code":404,"message":"x"} gives code "404", and a
            // missing key gives null. A parse result that is neither an ErrorCode nor a Map yields
            // null below.
            return (T) new ErrorCode(code == null ? null : String.valueOf(code), message == null ? null : String.valueOf(message));
        }
        return null;
    }

    @Override
    public int getFastMatchToken() {
        // Tells fastjson that an ErrorCode value is expected to start with '{'.
        return JSONToken.LBRACE;
    }
}
