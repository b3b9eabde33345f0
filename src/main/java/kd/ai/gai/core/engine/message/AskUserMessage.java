/*
 * Describes a question a flow node puts to the user. It records the flow and node that asked, the
 * elements shown, the ask type, whether typed input is allowed, where the options come from,
 * whether several options may be chosen, and whether the SSE connection closes afterwards. Without
 * setters, the type is "userinput", input is allowed and auto-close is on, while multi-select is
 * off.
 */
package kd.ai.gai.core.engine.message;

import java.util.List;

import kd.ai.gai.core.engine.Message;

public class AskUserMessage extends Message {

    /**
     * flowId is a long while nodeId is an int. Both stay 0 until set.
     */
    private long flowId;
    private int nodeId;
    //发给客户端的消息体
    private List<MsgNodeMessage.MessageElement> elementList;
    //提问方式， userinput 输入 ， userconfirm 确认
    private String askUserType = "userinput";
    //对话框是否允许输入 如果允许则按nodeId,以及客户端传回的节点主键确认为传回的是哪个节点发给客户端的消息
    private boolean allowUserInput = true;
    //问用户的选项来源,类型为提问，确认，单选，多选时有效
    private String optionSource;
    //是否允许多选,类型为选择，多选时有效
    private boolean allowMultiSelect;
    //问用户成功后，是否自动关闭SSE连接，在客户端主动close
    private boolean sseAutoClose = true;


    public long getFlowId() {
        return flowId;
    }

    public void setFlowId(long flowId) {
        this.flowId = flowId;
    }

    public int getNodeId() {
        return nodeId;
    }

    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }

    public List<MsgNodeMessage.MessageElement> getElementList() {
        return elementList;
    }

    /**
     * The elements are MsgNodeMessage.MessageElement values, the same type a message node sends to
     * the client.
     */
    public void setElementList(List<MsgNodeMessage.MessageElement> elementList) {
        this.elementList = elementList;
    }

    public boolean isAllowUserInput() {
        return allowUserInput;
    }

    public void setAllowUserInput(boolean allowUserInput) {
        this.allowUserInput = allowUserInput;
    }

    public String getAskUserType() {
        return askUserType;
    }

    /**
     * Any string is accepted. Nothing in this class limits it to the two values named in the field
     * comment.
     */
    public void setAskUserType(String askUserType) {
        this.askUserType = askUserType;
    }

    public String getOptionSource() {
        return optionSource;
    }

    public void setOptionSource(String optionSource) {
        this.optionSource = optionSource;
    }

    public boolean isAllowMultiSelect() {
        return allowMultiSelect;
    }

    public void setAllowMultiSelect(boolean allowMultiSelect) {
        this.allowMultiSelect = allowMultiSelect;
    }

    public boolean isSseAutoClose() {
        return sseAutoClose;
    }

    /**
     * Defaults to true, so a caller who wants the connection kept open must set false explicitly.
     */
    public void setSseAutoClose(boolean sseAutoClose) {
        this.sseAutoClose = sseAutoClose;
    }
}
