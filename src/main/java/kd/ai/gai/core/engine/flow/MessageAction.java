/*
 * Holds the settings of a node that emits a message: its variables, whether to replace or merge
 * into the last message, whether to save it, and whether to stream it. recordHistoryRecord reports
 * INPUT as the direction to record in history.
 */
package kd.ai.gai.core.engine.flow;

import java.util.List;
import java.util.Optional;

import kd.ai.gai.core.flow.param.dimension.ParamDirection;

public class MessageAction extends Action{
    
    
    private List<Var> varList;
    /**
     * replaceLastMessage and mergeLastMessage are separate booleans, both false by default.
     * Nothing here stops both from being set at once.
     */
    private boolean replaceLastMessage;

    private boolean mergeLastMessage;

    public boolean isReplaceLastMessage(){
        return replaceLastMessage;
    }
    
    public void setReplaceLastMessage(boolean replaceLastMessage){
        this.replaceLastMessage = replaceLastMessage;
    }
    
    public List<Var> getVarList(){
        return varList;
    }
    
    public void setVarList(List<Var> varList){
        this.varList = varList;
    }
    /**
     * Defaults to true, so a node saves its message unless a caller turns this off.
     */
    private boolean saveMessage = true;
    public boolean isSaveMessage(){
        return saveMessage;
    }
    
    public void setSaveMessage(boolean saveMessage){
        this.saveMessage = saveMessage;
    }

    /**
     * 默认历史输入类型
     */
    @Override
    public Optional<ParamDirection> recordHistoryRecord(){
        // Returns INPUT for every message node, whatever its flags.
        return Optional.of(ParamDirection.INPUT);
    }

    /**
     * 流式输出
     */
    private boolean streamEffect = false;

    /**
     * 合并最后一条ai消息
     *
     */

    public boolean isMergeLastMessage() {
        return mergeLastMessage;
    }

    /**
     * 流式输出

     */
    public boolean isStreamEffect() {
        // False by default, as set in the field initializer.
        return streamEffect;
    }

    /**
     * 流式输出

     */

    public void setStreamEffect(boolean streamEffect) {
        this.streamEffect = streamEffect;
    }

    public void setMergeLastMessage(boolean mergeLastMessage) {
        this.mergeLastMessage = mergeLastMessage;
    }

}
