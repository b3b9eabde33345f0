/*
 * A STRING parameter tied to a MessageType. The one-argument narrow turns any value into message
 * text, giving boxed scalars and strings through toString and other objects as JSON, then switches
 * on the message type to a check for pictures, hyperlinks or iframes. The static from builds one
 * of these from another definition, copying its description, required flag, direction, visibility,
 * reference path and constant.
 */
package kd.ai.gai.core.flow.param.define;

import com.alibaba.fastjson.JSON;

import kd.ai.gai.core.enuz.MessageType;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.bos.dataentity.resource.ResManager;

/**
 * 消息参数定义类，用于处理各种类型的消息
 * 将消息内容转换为字符串，并根据MessageType进行相应的校验
 * 
 */
public class MessageParamDefinition extends BasicParamDefinition {
	
    /**
     * 消息类型
     */
    private MessageType messageType;
    
    public MessageParamDefinition(String name, MessageType messageType) {
        super(name, ParamType.STRING);
        // The message type may be null, in which case narrow runs no type-specific check.
        this.messageType = messageType;
    }
    
    /**
     * 获取消息类型
     * 
     * @return 消息类型
     */
    public MessageType getMessageType() {
        return messageType;
    }
    
    /**
     * 设置消息类型
     * 
     * @param messageType 消息类型
     */
    public void setMessageType(MessageType messageType) {
        this.messageType = messageType;
    }
    
    /**
     * 获取消息类型的文本描述
     * 
     * @return 消息类型文本
     */
    public String getMessageTypeName() {
        return messageType != null ? messageType.getText() : null;
    }
    
    /**
     * 获取消息类型的编码
     * 
     * @return 消息类型编码
     */
    public String getMessageTypeCode() {
        return messageType != null ? messageType.getValue() : null;
    }

    @Override
    public Object narrow(Object outerValue) {
        // Null becomes an empty string here, where BasicParamDefinition returns null.
        if (outerValue == null) {
            return "";
        }
        
        // 首先进行基础类型转换
        String narrowed;
        // An object's getClass is never a primitive class, so the toString path is taken only for
        // the types isWrapperType lists; e.g. Integer 7 gives "7" and a Map gives its JSON text.
        if (outerValue.getClass().isPrimitive() || isWrapperType(outerValue.getClass())) {
            narrowed = outerValue.toString();
        } else {
            // 对于复杂对象，转换为JSON字符串
            narrowed = JSON.toJSONString(outerValue);
        }
        
        // 根据消息类型进行特定校验
        if (messageType != null) {
            switch (messageType) {
                case Picture:
                    validatePictureUrl(narrowed);
                    break;
                case HyperLink:
                	validateHyperLink(narrowed);
                    break;
                case Iframe:
                	validateIframe(narrowed);
                    break;
				default:
					break;
            }
        }
        
        return narrowed;
    }
    
    /**
     * 校验图片URL是否有效
     * 
     * @param url 图片URL
     */
    private void validatePictureUrl(String url) {
        // todo
    }
    
    /**
     * 校验超链接URL是否有效
     * 
     * @param url 超链接URL
     */
    private void validateHyperLink(String url) {
        // todo
    }
    
    /**
     * 校验iframe内容是否安全
     * 
     * @param html iframe内容
     */
    private void validateIframe(String html) {
        // todo
    }

    @Override
    public String toString() {
        return "MessageParamDefinition(" + getName() + ", " + messageType + ")";
    }
    
    private boolean isWrapperType(Class<?> clazz) {
        // String is in this list so text is returned as it stands instead of being JSON-quoted,
        // e.g. abc stays abc rather than "abc".
        return clazz.equals(Boolean.class) ||
                clazz.equals(Character.class) ||
                clazz.equals(Byte.class) ||
                clazz.equals(Short.class) ||
                clazz.equals(Integer.class) ||
                clazz.equals(Long.class) ||
                clazz.equals(String.class);
    }

    /**
     * 从现有参数定义创建消息参数定义
     * 
     * @param source 源参数定义
     * @param messageType 消息内容类型
     * @return 消息参数定义
     */
    public static MessageParamDefinition from(ParamDefinition source, MessageType messageType) {
        if (source == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("源参数定义不能为空", "MessageParamDefinition_0", "ai-gai-core"));
        }
        // A source that is already a message definition of the same type is returned itself, not a
        // copy, so later changes to the result also change the source.
        if(source instanceof MessageParamDefinition && ((MessageParamDefinition)source).getMessageType() == messageType)
        	return (MessageParamDefinition)source;
        MessageParamDefinition messageDef = new MessageParamDefinition(source.getName(), messageType);
        
        // 复制基本属性
        messageDef.setDescription(source.getDescription());
        messageDef.setRequired(source.isRequired());
        messageDef.setDirection(source.getDirection());
        messageDef.setVisibility(source.getVisibility());
        
        // 复制引用或常量
        if (source.isReference()) {
            messageDef.setReferencePath(source.getReferencePath());
        }
        // The constant is narrowed for the message type before it is set, so e.g. a list constant
        // is stored as its JSON text.
        if (source.isConstant()) {
            Object constantValue = source.getConstantValue();
            messageDef.setConstantValue(messageDef.narrow(constantValue));
        }
        
        return messageDef;
    }
}
