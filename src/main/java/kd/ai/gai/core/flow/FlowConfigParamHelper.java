/*
 * Static helpers that build flow node parameter definitions. A parameter is either a custom one
 * typed from a string or a reference to a parameter of the start node or another action. A
 * reference is built in a chain: the path is parsed, and findParentParamDefinition looks up the
 * source parameter through a ParentParamFinder lambda. ParamReferenceHelper then resolves the
 * reference, and direction, visibility, description and custom properties are applied on top. The
 * result is wrapped as an array when the source lies inside the block node being configured. It is
 * wrapped as a message parameter when the type names a message type. Wherever a direction is
 * applied, input gives private visibility and output or both give public.
 */
package kd.ai.gai.core.flow;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Start;
import kd.ai.gai.core.enuz.MessageType;
import kd.ai.gai.core.flow.func.ParentParamFinder;
import kd.ai.gai.core.flow.param.builder.ParamPathBuilder;
import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.MessageParamDefinition;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.define.ObjectParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.core.flow.param.dimension.ParamVisibility;
import kd.ai.gai.core.flow.param.helper.ParamPathHelper;
import kd.ai.gai.core.flow.param.helper.ParamReferenceHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

import org.apache.commons.lang3.StringUtils;

public class FlowConfigParamHelper {

    /**
     * 在开始节点或父节点中按名称查找参数定义
     * */
    public static Optional<ParamDefinition> findParentParamDefinition(Flow flow, Action action, String nodeIdStr,
                                                                      String paramName) {
        // nodeIdStr must be a decimal node id; otherwise parseInt throws NumberFormatException.
        int sourceNodeId = Integer.parseInt(nodeIdStr);
        // The start node's parameters are searched among both public and private ones.
        if (flow.getStart().getId() == sourceNodeId) {
            Start start = flow.getStart();
            return start.getParamByName(paramName, ParamVisibility.PUBLIC, ParamVisibility.PRIVATE);
        } else {
            Action parentAction = flow.findActionById(sourceNodeId);
            // Private parameters are also visible when the source is the current action or its
            // enclosing block node, while any other node exposes only public ones. For example,
            // action 8 inside block 5 sees private parameters of node 5 or 8, but only the public
            // ones of node 3.
            if (action.getBlockNodeId() == sourceNodeId || action.getId() == sourceNodeId) {
                return parentAction.getParamByName(paramName, ParamVisibility.PUBLIC,
                        ParamVisibility.PRIVATE);
            } else {
                return parentAction.getParamByName(paramName, ParamVisibility.PUBLIC);
            }
        }
    }
    
    
    /**
     * 自定义参数设计器，创建新节点参数。
     * 1.设置参数的方向，并根据方向来设置可见性 ；
     * 2.如果设置异构引用，设置引用路径，并标记为异构引用 ; 
     * 3.考虑参数描述,必输校验 也一起处理
     * @param direction 传null 则不设置方向和可见性 ；
     * @param heterReferenceParamPath 异构引用，异构引用类型 和typeStr类型一致
     */
    public static ParamDefinition createCustomDefParam(DynamicObject row,ParamDirection direction,String name,String desc,String typeStr,boolean isConstant, String constantValue,String heterReferenceParamPath) {
    	// 节点参数定义
    	ParamDefinition paramDefinition ;
        // The type string decides which definition class is built; direction, reference,
        // description, constant and required flag are applied afterwards.
        ParamType paramType = ParamType.convertStringToParamType(typeStr);
        switch (paramType) {
        case OBJECT:
            paramDefinition = new ObjectParamDefinition(name);
            break;
        case ARRAY://从类型推断数组元素类型及参数定义 
            // 默认为String类型
            ParamType itemType = ParamType.STRING;
            // The element type is the text between "Array<" and the last character, so
            // "Array<Integer>" gives "Integer"; without that prefix, elements default to STRING.
            if (typeStr!=null&&typeStr.startsWith("Array<")) {
            	String elementTypeStr = typeStr.substring(6, typeStr.length() - 1);
            	itemType = ParamType.convertStringToParamType(elementTypeStr);
            }
            // Object elements become an ObjectParamDefinition named item; every other element type
            // becomes a BasicParamDefinition named item.
            if (itemType == ParamType.OBJECT) {
                paramDefinition = new ArrayParamDefinition(name, new ObjectParamDefinition("item"));
            } else {
                paramDefinition = new ArrayParamDefinition(name, new BasicParamDefinition("item", itemType));
            }
            break;
        default:
            // Any other type string is first tried as a message type, so a message type name
            // yields a MessageParamDefinition instead of a basic one.
            MessageType messageType = MessageType.parse(typeStr);
            if (messageType != null) {
                paramDefinition = new MessageParamDefinition(name, messageType);
            } else {
                paramDefinition = new BasicParamDefinition(name,paramType);
            }
        }
        
        // With a null direction, the definition keeps the direction and visibility its constructor
        // gave it.
        if (direction!=null) {
        	paramDefinition.setDirection(direction);
        	 setVisibilityByDirection(paramDefinition, direction);
		}
       
        //异构引用
        if(StringUtils.isNotBlank(heterReferenceParamPath)) {
        	 NodeParamPath nodeParamPath = ParamPathHelper.parseFullPath(heterReferenceParamPath);
        	 paramDefinition.setReferencePath(nodeParamPath);
        	 paramDefinition.setHeterogeneousReference(true);
        }
        paramDefinition.setDescription(desc);
        if (isConstant) {
        	paramDefinition.setConstantValue(constantValue);
        }
        
        //是否必输字段 
        boolean containRow = row.getDynamicObjectType().getProperties().containsKey("must");
        if(containRow) {
        	String must = row.getString("must");
        	if(StringUtils.isNotEmpty(must)) {
        		Map<String, String> mustProperties = new HashMap<>(1);
        		mustProperties.put("isMust", must);
        		paramDefinition.setCustomProperties(mustProperties);
        	}
        }
        return paramDefinition;
    }
    	
    
    /**
     * 构造参数与参数定义映射关系（添加引用参数，编辑修改引用参数调用）
     * @param flow：当前流
     * @param action：当前节点
     * @param originParamDefinition：引用参数的定义。已知型参：MessageParamDefinition / BasicParamDefinition原始数据
     */
    public static ParamDefinition createReferenceParamDefinition(Flow flow, Action action,
                                                                  ParamDefinition originParamDefinition) {
        // The finder lambda captures flow and action, so the lookup follows the same visibility
        // rules as findParentParamDefinition.
        Optional<ParamDefinition> referenceParamDef = createReferenceParam(originParamDefinition,
                (nodeId, paramName) -> findParentParamDefinition(flow, action, nodeId, paramName));
        // An unresolvable source parameter is reported with the original parameter's name.
        ParamDefinition paramDef = referenceParamDef.orElseThrow(() -> new RuntimeException(
                ResManager.loadKDString("引用型参数 %s 构建失败","FlowConfigParamHelper_0", "ai-gai-core",
                        new Object[] { originParamDefinition.getName() })));
        // 源节点位于当前块节点内部时，包装为数组参数
        int referenceBlockNodeId = flow.getBlockNodeIdByActionId(paramDef.getReferencePath().getNodeIdAtInt());
        if (referenceBlockNodeId == action.getId()) {
            paramDef = wrapperArrayParamDefinition(paramDef);
        }
        // Message wrapping comes after array wrapping, so an array-wrapped definition ends up
        // inside the message definition.
        if(originParamDefinition instanceof MessageParamDefinition) {
        	paramDef = wrapperMessageParamDefinition(((MessageParamDefinition) originParamDefinition).getMessageType(),paramDef);
        }
        return paramDef;
    }

    /**
     * 根据参数路径创建节点参数引用
     * 注意：考虑参数描述 也一起处理
     * @param flow   当前流
     * @param action   当前节点
     * @param paramDirection   若传值，则取此值，并且根据方向来设置可见性；不传，则保留引用参数的方向和可见性
     * @param name   参数名称
     * @param desc   参数描述
     * @param type   参数类型
     * @param referenceParamFullPath   引用参数路径
     */
    public static ParamDefinition createReferenceParamDefinition(Flow flow, Action action,
            ParamDirection paramDirection, String name, String desc, String type,
            String referenceParamFullPath) {
        Optional<ParamDefinition> referenceParamDef = createReferenceParam(paramDirection, name, desc, type, referenceParamFullPath,
                (nodeId, paramName) -> findParentParamDefinition(flow, action, nodeId, paramName));
        // The path is parsed here only to choose the error text below.
        NodeParamPath nodeParamPath = ParamPathHelper.parseFullPath(referenceParamFullPath);
        //节点参数引用，引用自定义参数本身与引用其他参数给出不同的错误提示
        ParamDefinition paramDef;
        // A path that points at the current action itself is a self-reference with a missing
        // target, so its error names both the parameter and the referenced one.
        if(!nodeParamPath.getNodeId().equals(String.valueOf(action.getId()))){
            paramDef = referenceParamDef.orElseThrow(() -> new RuntimeException(ResManager.loadKDString("引用型参数 %s 构建失败","FlowConfigParamHelper_0", "ai-gai-core", new Object[] { name })));
        }else{
            paramDef = referenceParamDef.orElseThrow(() -> new RuntimeException(ResManager.loadKDString("参数 %1$s 引用的参数 %2$s 不存在。" ,"FlowConfigParamHelper_1", "ai-gai-core", new Object[] { name ,nodeParamPath.getOutputParamName() })));
        }
        // 源节点位于当前块节点内部时，包装为数组参数
        int referenceBlockNodeId = flow.getBlockNodeIdByActionId(paramDef.getReferencePath().getNodeIdAtInt());
        if (referenceBlockNodeId == action.getId()) {
            paramDef = wrapperArrayParamDefinition(paramDef);
        }
        //消息类型 type兼容消息类型
        MessageType messageType = MessageType.parse(type);
        if (messageType != null) {
            paramDef = wrapperMessageParamDefinition(messageType,paramDef);
        }
        return paramDef;
    }

    // 根据参数生成参数定义
    private static Optional<ParamDefinition> createReferenceParam(ParamDirection direction, String name, String desc, String type,
            String referParamPath, ParentParamFinder paramFinder) {
        // Splits the full path into node id, output parameter name and property path, then applies
        // direction and description with no custom properties.
        NodeParamPath nodeParamPath = ParamPathHelper.parseFullPath(referParamPath);
        Optional<ParamDefinition> referenceParamDefinition = createReferenceParam(name,
                nodeParamPath.getNodeId(), nodeParamPath.getOutputParamName(), nodeParamPath.getPropertyPathString(),
                paramFinder);
        // Passing null makes wrapperParamDefinition set the custom properties to null.
        return referenceParamDefinition.flatMap(paramDefinition -> wrapperParamDefinition(direction,desc, type, null,   paramDefinition));
    }

    /**
     * Re-resolves an existing reference definition from its stored path, carrying over its name,
     * direction, description and custom properties.
     */
    private static Optional<ParamDefinition> createReferenceParam(ParamDefinition originParamDefinition,
                                                                   ParentParamFinder paramFinder) {
        NodeParamPath nodeParamPath = originParamDefinition.getReferencePath();
        Optional<ParamDefinition> referenceParamDefinition = createReferenceParam(
                originParamDefinition.getName(),
                nodeParamPath.getNodeId(),
                nodeParamPath.getOutputParamName(),
                nodeParamPath.getPropertyPathString(),
                paramFinder);
        return referenceParamDefinition.flatMap(paramDefinition -> wrapperParamDefinition(originParamDefinition.getDirection(),
                originParamDefinition.getDescription(),
                originParamDefinition.getType().toString(),
                originParamDefinition.getCustomProperties(),
                paramDefinition));
    }

    // 设置参数描述，可见性
    private static Optional<ParamDefinition> wrapperParamDefinition(ParamDirection direction,String desc, String typeStr,Map<String, String> customProperties,
            ParamDefinition referenceParamDefinition) {
        // The resolved definition is mutated in place and always returned as present, so the
        // flatMap callers never turn a found parameter into an empty result.
        ParamDefinition paramDef = referenceParamDefinition;
		if(direction!=null) {
			referenceParamDefinition.setDirection(direction);
			setVisibilityByDirection(paramDef, direction);
		}
        paramDef.setDescription(desc);
        paramDef.setCustomProperties(customProperties);
        return Optional.of(paramDef);
    }

    private static ParamDefinition wrapperMessageParamDefinition(MessageType messageType,ParamDefinition originParamDefinition) {
        return MessageParamDefinition.from(originParamDefinition, messageType);
    }

    /**
     * The original becomes the element definition and the wrapper takes its name. Only a
     * non-heterogeneous reference path and a constant value are copied up, and direction and
     * visibility are set from the original's direction.
     */
    public static ParamDefinition wrapperArrayParamDefinition(ParamDefinition originParamDefinition) {
        ParamDefinition paramDefinition = new ArrayParamDefinition(originParamDefinition.getName(), originParamDefinition);
        if (originParamDefinition.isReference() && !originParamDefinition.isHeterogeneousReference()) {
            paramDefinition.setReferencePath(originParamDefinition.getReferencePath());
        }
        if (originParamDefinition.isConstant()) {
            paramDefinition.setConstantValue(originParamDefinition.getConstantValue());
        }
        paramDefinition.setDirection(originParamDefinition.getDirection());
        setVisibilityByDirection(paramDefinition, originParamDefinition.getDirection());
        return paramDefinition;
    }

    private static Optional<ParamDefinition> createReferenceParam(String name,
                                                                   String sourceNodeId,
                                                                   String sourceParamName,
                                                                   String sourceParamPath,
                                                                   ParentParamFinder paramFinder) {
        // Returns empty when the finder finds no source parameter. Otherwise a new path of source
        // node and parameter name gets the parsed property path, and resolveReference builds a
        // definition called name.
        Optional<ParamDefinition> sourceParamDef = paramFinder.findParentParam(sourceNodeId, sourceParamName);
        return sourceParamDef.map(paramDefinition -> {
            NodeParamPath nodeParamPath = ParamPathBuilder.from(sourceNodeId, sourceParamName).build();
            List<String> propertyPath = ParamPathHelper.parsePropertyPath(sourceParamPath);
            nodeParamPath.setPropertyPath(propertyPath);
            return ParamReferenceHelper.resolveReference(name, paramDefinition, nodeParamPath);
        });
    }

    /**
     * A direction outside INPUT, OUTPUT and BOTH leaves the current visibility untouched.
     */
    private static void setVisibilityByDirection(ParamDefinition paramDefinition, ParamDirection direction) {
        switch (direction) {
            case INPUT:
                paramDefinition.setVisibility(ParamVisibility.PRIVATE);
                break;
            case OUTPUT:
            case BOTH:
                paramDefinition.setVisibility(ParamVisibility.PUBLIC);
                break;
            default:
                // Unknown case, does nothing
                break;
        }
    }

    private static ParamDefinition buildItemParamDefinition(ParamType type) {
        switch (type) {
            case OBJECT:
                return new ObjectParamDefinition("item");
            case STRING:
            case FLOAT:
            case INTEGER:
            case BOOLEAN:
            case DATE:
                return new BasicParamDefinition("item", type);
            default:
                return new BasicParamDefinition("item", ParamType.STRING);
        }
    }
}
