/*
 * Models a path to a value produced by a node: a node id, the name of one of its output
 * parameters, and a list of segments reaching into that output, where a digit-only segment stands
 * for an array index. parse splits text such as "template.返回消息[0].金额" into these three parts, and
 * toString rebuilds that form, writing digit-only segments in brackets. The derived getters for an
 * int node id, the property path string and the full path carry annotations that keep them out of
 * fastjson and bean serialization.
 */
package kd.ai.gai.core.flow.param.define;

import com.alibaba.fastjson.annotation.JSONField;

import java.beans.Transient;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.ai.gai.core.flow.param.helper.ParamPathHelper;
import kd.bos.dataentity.resource.ResManager;

/**
 * 节点参数路径模型
 * 
 * 表示一个节点输出参数的完整路径。
 * 包括节点输出参数名和属性路径（对于复杂类型参数的多级访问）。
 * 
 */
public class NodeParamPath implements Serializable {
    
    /**
     * 节点ID
     */
    private String nodeId;
    
    /**
     * 输出参数名
     */
    private String outputParamName;
    
    /**
     * 属性路径，表示对复杂类型参数的多级访问
     * 例如，用对象的属性或用'['和']'包含的数组索引
     */
    private List<String> propertyPath;
    
    /**
     * 创建节点参数路径
     */
    public NodeParamPath() {
        this.propertyPath = new ArrayList<>();
    }
    
    /**
     * 创建节点参数路径
     * 
     * @param nodeId 节点ID
     * @param outputParamName 输出参数名
     */
    public NodeParamPath(String nodeId, String outputParamName) {
        this.nodeId = nodeId;
        this.outputParamName = outputParamName;
        this.propertyPath = new ArrayList<>();
    }
    
    /**
     * 创建节点参数路径
     * 
     * @param nodeId 节点ID
     * @param outputParamName 输出参数名
     * @param propertyPath 属性路径
     */
    public NodeParamPath(String nodeId, String outputParamName, List<String> propertyPath) {
        this.nodeId = nodeId;
        this.outputParamName = outputParamName;
        // The given list is kept as passed, not copied, and may be null; toString and
        // addPropertyPathSegment both cope with a null list.
        this.propertyPath = propertyPath;
    }

    /**
     * 获取节点ID
     * 
     * @return 节点ID
     */
    public String getNodeId() {
        return nodeId;
    }
    
    /**
     * 获取节点Id内部匿名节点以数字类型展示
     *
     * @return 节点数字ID
     */
    @Transient
    @JSONField(serialize = false)
    public int getNodeIdAtInt(){
        try{
            // A non-numeric id such as "template" gives -1; a null id also makes parseInt throw
            // NumberFormatException and so gives -1.
            return Integer.parseInt(nodeId);
        }catch(NumberFormatException e){
            return -1;  
        }
    }
    
    /**
     * 设置节点ID
     * 
     * @param nodeId 节点ID
     */
    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }
    
    /**
     * 获取输出参数名
     * 
     * @return 输出参数名
     */
    public String getOutputParamName() {
        return outputParamName;
    }
    
    /**
     * 设置输出参数名
     * 
     * @param outputParamName 输出参数名
     */
    public void setOutputParamName(String outputParamName) {
        this.outputParamName = outputParamName;
    }
    
    /**
     * 获取属性路径
     * 
     * @return 属性路径
     */
    public List<String> getPropertyPath() {
        return propertyPath;
    }
    
    /**
     * 设置属性路径
     * 
     * @param propertyPath 属性路径
     */
    public void setPropertyPath(List<String> propertyPath) {
        this.propertyPath = propertyPath;
    }
    
    /**
     * 添加属性路径片段
     * 
     * @param pathSegment 路径片段
     */
    public void addPropertyPathSegment(String pathSegment) {
        if (propertyPath == null) {
            // Creates the list on demand for paths built with a null list through the
            // three-argument constructor or setPropertyPath.
            propertyPath = new ArrayList<>();
        }
        propertyPath.add(pathSegment);
    }
    
    /**
     * 获取完整路径字符串
     * 
     * @return 完整路径字符串，如 "0.程序1.返回码", "template.返回消息[0].金额"
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(nodeId).append(".").append(outputParamName);
        if (propertyPath != null && !propertyPath.isEmpty()) {
            for (String segment : propertyPath) {
            	// Digit-only segments, which parse produces from [n], are written back in
            	// brackets, e.g. ["返回消息", "0", "金额"] gives .返回消息[0].金额; a property named only with
            	// digits is bracketed the same way.
            	if(segment.matches("\\d+")) {
            		sb.append("[").append(segment).append("]");
            	}else {
            		sb.append(".").append(segment);
            	}
            }
        }
        return sb.toString();
    }

    /**
     * 从字符串路径中解析节点参数路径
     *
     * @param path 路径字符串
     * @return 解析后的对象
     * @throws IllegalArgumentException 如果路径格式无效
     */
    public static NodeParamPath parse(String path) {
        // Null or empty text is refused before any splitting.
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException(ResManager.loadKDString("路径不能为空", "NodeParamPath_0", "ai-gai-core"));
        }
        
        // 1. 提取节点ID和剩余路径部分
        int firstDotIndex = path.indexOf('.');
        // A path needs at least one dot; the text before the first dot is the node id, e.g.
        // "0.程序1.返回码" gives node id "0" and leaves "程序1.返回码".
        if (firstDotIndex == -1) {
            throw new IllegalArgumentException(ResManager.loadKDString("无效的路径格式: %1$s", "NodeParamPath_1", "ai-gai-core", path));
        }
        
        String nodeId = path.substring(0, firstDotIndex);
        String remaining = path.substring(firstDotIndex + 1);
        
        // 2. 解析输出参数名和属性路径
        NodeParamPath result = new NodeParamPath();
        result.setNodeId(nodeId);
        
        // 3. 查找参数名和属性路径的分隔点
        int nextDotIndex = remaining.indexOf('.');
        int nextBracketIndex = remaining.indexOf('[');
        
        if (nextDotIndex == -1 && nextBracketIndex == -1) {
            // 只有参数名，没有属性路径
            result.setOutputParamName(remaining);
        } else {
            // 有属性路径，确定分隔点
            int endIndex;
            if (nextDotIndex == -1) {
                endIndex = nextBracketIndex;
            } else if (nextBracketIndex == -1) {
                endIndex = nextDotIndex;
            } else {
                // The parameter name ends at whichever of '.' or '[' comes first, e.g.
                // "返回消息[0].金额" ends at the bracket and leaves "[0].金额" for parsePropertyPath.
                endIndex = Math.min(nextDotIndex, nextBracketIndex);
            }
            
            result.setOutputParamName(remaining.substring(0, endIndex));
            String propertyPathStr = remaining.substring(endIndex);
            
            // 解析属性路径
            List<String> propertySegments = parsePropertyPath(propertyPathStr);
            result.setPropertyPath(propertySegments);
        }
        
        return result;
    }
    
    /**
     * 解析属性路径字符串为路径段列表
     *
     * @param pathStr 属性路径字符串
     * @return 路径段列表
     */
    private static List<String> parsePropertyPath(String pathStr) {
        List<String> segments = new ArrayList<>();
        
        // 使用正则表达式提取路径段
        Pattern pattern = Pattern.compile("\\.([^.\\[\\]]+)|\\[(\\d+)\\]");
        Matcher matcher = pattern.matcher(pathStr);
        
        while (matcher.find()) {
            String propertyName = matcher.group(1);
            String arrayIndex = matcher.group(2);
            
            if (propertyName != null) {
                segments.add(propertyName);
            } else if (arrayIndex != null) {
                segments.add(arrayIndex);
            }
        }
        
        return segments;
    }
    
    /**
     * 获取参数属性路径字符串
     * 
     * @return 参数属性路径
     */
    @Transient
    @JSONField(serialize = false)
    public String getPropertyPathString() {
        // Derived from propertyPath on each call, so it reflects segments added later through
        // addPropertyPathSegment.
        return ParamPathHelper.generatePathSegments(propertyPath);
    }
    
    /**
     * 获取完整的参数路径
     * 
     * @return 完整的参数路径
     */
    @Transient
    @JSONField(serialize = false)
    public String getFullPath() {
        // Built by ParamPathHelper from all three stored fields on each call rather than kept as a
        // field.
        return ParamPathHelper.generateFullPath(nodeId, outputParamName, propertyPath);
    }
}
