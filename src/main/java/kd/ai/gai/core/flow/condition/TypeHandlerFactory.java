/*
 * Maps parameter types to the handlers that compare condition values. The map is built once when
 * the class loads and is read by getHandler.
 */
package kd.ai.gai.core.flow.condition;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.flow.condition.handler.ArrayHandler;
import kd.ai.gai.core.flow.condition.handler.BooleanHandler;
import kd.ai.gai.core.flow.condition.handler.DateHandler;
import kd.ai.gai.core.flow.condition.handler.NumberHandler;
import kd.ai.gai.core.flow.condition.handler.ObjectHandler;
import kd.ai.gai.core.flow.condition.handler.StringHandler;
import kd.ai.gai.core.flow.condition.handler.TypeHandler;
import kd.ai.gai.core.flow.param.dimension.ParamType;

public class TypeHandlerFactory {

    private static final Map<ParamType, TypeHandler> handlers = new HashMap<>();

    static {
        handlers.put(ParamType.STRING, new StringHandler());
        handlers.put(ParamType.FLOAT, new NumberHandler());
        // INTEGER and FLOAT get separate NumberHandler instances with the same comparison logic.
        handlers.put(ParamType.INTEGER, new NumberHandler());
        handlers.put(ParamType.BOOLEAN, new BooleanHandler());
        handlers.put(ParamType.DATE, new DateHandler());
        handlers.put(ParamType.OBJECT, new ObjectHandler());
        handlers.put(ParamType.ARRAY, new ArrayHandler());
    }

    public static TypeHandler getHandler(String paramType) {
        // Any type string whose converted value has no entry falls back to the STRING handler, so
        // a type missing from the map still gets a handler.
        return handlers.getOrDefault(ParamType.convertStringToParamType(paramType), handlers.get(ParamType.STRING));
    }

}
