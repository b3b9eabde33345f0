/*
 * Holds a process flow as a graph of nodes joined by transfers, and edits it. The start and end
 * nodes sit in their own fields, the other actions in one list and the transfers in another. Each
 * node keeps the ids of its incoming and outgoing transfers, and lookups turn those ids back into
 * objects. Nodes and transfers draw ids from one shared counter, maxNodeId. One set of methods
 * keeps a single chain from start to end (append, insert, move, delete with rejoin, walk in
 * order), design-mode methods add or remove any nodes and transfers, and traversal methods collect
 * everything upstream or downstream of a node.
 */
package kd.ai.gai.core.engine.flow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.ai.gai.core.domain.dto.ProcessNode;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public class Flow implements Serializable {
    private long defId;
    private String number;
    private String name;
    private long id;
    private Start start;
    /**
     * Actions are kept in the order they were added, not in flow order; actionList gives the order
     * along the chain. initNewFlow does not put start or end in this list.
     */
    private List<Action> actions = new ArrayList<>();
    private List<Transfer> transfers = new ArrayList<>();
    private End end;
    /**
     * Next free id, shared by nodes and transfers, so a transfer id and a node id never clash as
     * long as both come from this counter. A fresh Flow starts at 0.
     */
    private int maxNodeId;
    private String paramMode;
    private boolean supportParallel; // 是否支持并行
    private boolean layoutOptimize; // 是否进行布局优化

    public long getDefId() {
        return defId;
    }

    public void setDefId(long defId) {
        this.defId = defId;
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

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Start getStart() {
        return start;
    }

    public void setStart(Start start) {
        this.start = start;
    }

    public List<Action> getActions() {
        return actions;
    }

    public void setActions(List<Action> actions) {
        this.actions = actions;
    }

    public List<Transfer> getTransfers() {
        return transfers;
    }

    public void setTransfers(List<Transfer> transfers) {
        this.transfers = transfers;
    }

    public End getEnd() {
        return end;
    }

    public void setEnd(End end) {
        this.end = end;
    }

    public int getMaxNodeId() {
        return maxNodeId;
    }

    public void setMaxNodeId(int maxNodeId) {
        this.maxNodeId = maxNodeId;
    }


    public boolean isLayoutOptimize() {
        return layoutOptimize;
    }

    public void setLayoutOptimize(boolean layoutOptimize) {
        this.layoutOptimize = layoutOptimize;
    }

    /**
     * Linear scan by id. An unknown id throws KDBizException instead of returning null, so
     * isExistsTransfer is the way to test for an id first.
     */
    public Transfer findTransferById(int id) {
        for (Transfer t : transfers) {
            if (t.getId() == id) {
                return t;
            }
        }
        throw new KDBizException(Errors.idNotExisted(ResManager.loadKDString("连线", "Flow_0", "ai-gai-core"), id));
    }

    public Action findActionById(int id) {
        // Start and end are checked before the list because initNewFlow does not add them to
        // actions. Both fields must be set, through initNewFlow or the setters, before any lookup.
        if (id == start.getId()) {
            return start;
        }
        if (id == end.getId()) {
            return end;
        }
        for (Action action : actions) {
            if (action.getId() == id) {
                return action;
            }
        }
        throw new KDBizException(Errors.idNotExisted(ResManager.loadKDString("操作", "Flow_1", "ai-gai-core"), id));
    }

    /**
     * Example on a fresh flow with the counter at 0: start gets 0, end gets 1 and the linking
     * transfer gets 2, which leaves the counter at 3.
     */
    public Flow initNewFlow() {
        // 初始化一个基础的步骤; 一进一出
        // 初始化需要有开始与结束以及第一个连线
        this.start = new Start();
        this.start.setId(nextId());
        this.end = new End();
        this.end.setId(nextId());
        Transfer transfer = new Transfer();
        transfer.setId(nextId());
        transfers.add(transfer);
        this.start.addOutTransfer(transfer);
        this.end.addInTransfer(transfer);
        this.supportParallel = true;
        return this;
    }

    public int nextId() {
        // Post-increment: this returns the current value and then advances the counter, so ids
        // begin at whatever maxNodeId held.
        return maxNodeId++;
    }

    /**
     * Returns null when the node has no incoming transfer. Otherwise only the first id is
     * resolved, and any other incoming transfers are ignored.
     */
    public Transfer firstInTransfer(Node node) {
        if(node.getTransferInList().isEmpty()) {
            return null;
        }
        int transferId = node.getTransferInList().get(0);
        return findTransferById(transferId);
    }
    public Transfer firstOutTransfer(Node node) {
        if(node.getTransferOutList().isEmpty()) {
            return null;
        }
        int transferId = node.getTransferOutList().get(0);
        return findTransferById(transferId);
    }

    /**
     * The new transfer gets the next id and joins transfers, but it is attached to no node; the
     * caller wires both ends.
     */
    public Transfer createTransfer() {
        Transfer t = new Transfer();
        t.setId(maxNodeId++);
        transfers.add(t);
        return t;
    }

    public MessageAction createMessageAction() {
        MessageAction action = new MessageAction();
        createAction(action);
        return action;
    }

    /**
     * Gives the action the next id and registers it without any transfers, for callers that do the
     * wiring separately.
     */
    public void createAction(Action action) {
        action.setId(maxNodeId++);
        actions.add(action);
    }

    private Action createAction(ProcessNodeType nodeType) {
        // Instantiates the class named by the node type through TypesContainer and casts it, so
        // that class must be an Action subclass or the cast throws ClassCastException.
        Action action = (Action) TypesContainer.createInstance(nodeType.getActionClassName());
        createAction(action);
        return action;
    }

    /**
     * The action takes its id before insertion, so its id is one lower than the outgoing transfer
     * that insertNewAction then creates for it.
     */
    public JavaPluginAction appendJavaPluginAction() {
        JavaPluginAction action = new JavaPluginAction();
        action.setId(maxNodeId++);
        appendAction(action);
        return action;
    }

    public JavaPluginAction insertJavaPluginAction(Node beforeNode) {
        JavaPluginAction action = new JavaPluginAction();
        action.setId(maxNodeId++);
        this.insertNewAction(action, beforeNode);
        return action;
    }

    public LLMAction appendLLMAction() {
        LLMAction action = new LLMAction();
        action.setId(maxNodeId++);
        appendAction(action);
        return action;
    }

    public LLMAction insertLLMAction(Node beforeNode) {
        LLMAction action = new LLMAction();
        action.setId(maxNodeId++);
        this.insertNewAction(action, beforeNode);
        return action;
    }

    public MessageAction appendMessageAction() {
        MessageAction action = new MessageAction();
        action.setId(maxNodeId++);
        appendAction(action);
        return action;
    }

    public MessageAction insertMessageAction(Node beforeNode) {
        MessageAction action = new MessageAction();
        action.setId(maxNodeId++);
        this.insertNewAction(action, beforeNode);
        return action;
    }

    public void appendAction(Action action) {
        // new action  <--- end
        if (end == null) {
            throw new KDBizException(Errors.getFLOW_NOT_INIT());
        }
        // Appending means inserting just before end, on end's first incoming transfer, so the new
        // action becomes the last step of the chain.
        Node beforeNode = end;
        Transfer transfer = firstInTransfer(beforeNode);
        insertNewAction(action, beforeNode, transfer);
    }

    /**
     * 在 beforeNode 插入 新的action
     */
    public void insertNewAction(Action action, Node beforeNode) {
        // A null beforeNode means append before end.
        if (beforeNode == null) {
            beforeNode = end;
        }
        Transfer transfer = firstInTransfer(beforeNode);
        insertNewAction(action, beforeNode, transfer);
    }

    /**
     * 插入一个新的动作
     * @param newNode 新的node
     * @param beforeNode to node
     * @param transfer to node in transfer
     */
    public void insertNewAction(Action newNode, Node beforeNode, Transfer transfer) {
        // new action  <--- end  ==> 移除
        beforeNode.removeInTransfer(transfer);
        // trsA --> new action
        newNode.addInTransfer(transfer);
        // new action --> trs End
        Transfer nextTransfer = new Transfer();
        // Example: start -t2-> end with the counter at 3. appendLLMAction gives the action id 3,
        // then this transfer gets 4, and the result is start -t2-> 3 -t4-> end: the old transfer
        // now leads into the new action and the fresh one leads out of it.
        nextTransfer.setId(nextId());
        transfers.add(nextTransfer);
        newNode.addOutTransfer(nextTransfer);
        //   trsEnd --> end
        beforeNode.addInTransfer(nextTransfer);
        // 修改action到最后
        actions.add(newNode);
    }

    /**
     * node 向上移动
     *  end <-- third <- second <- first <-- strart ==> third.up(second);
     *  前向调整连线为新的连线, 用下一个连线吧
     */
    public void upNode(int nodeId) {
        // Swaps the node with the node that feeds its first incoming transfer; a node fed directly
        // by start stays where it is. Example chain start -> A -> B -> end: upNode(B) gives start
        // -> B -> A -> end.
        Node next = findActionById(nodeId);
        // first --> second
        Transfer commonTransfer = this.firstInTransfer(next);
        if(commonTransfer.getFromNodeId() == start.getId()) {
            return;
        }
        Node first = findActionById(commonTransfer.getFromNodeId());
        switchNodes(first, next, commonTransfer);
    }

    public void downNode(int nodeId) {
        // Mirror of upNode along the first outgoing transfer; a node that leads straight into end
        // stays where it is.
        Node first = findActionById(nodeId);
        // first --> second
        Transfer commonTransfer = this.firstOutTransfer(first);
        if(commonTransfer.getToNodeId() == end.getId()) {
            return;
        }
        Node next = findActionById(commonTransfer.getToNodeId());
        switchNodes(first, next, commonTransfer);
    }

    /**
     * Expects first -commonTransfer-> next. Before: X -in-> first -common-> next -out-> Y. After:
     * X -in-> next -common-> first -out-> Y. Only the nodes' id lists are rewritten, and both
     * lists are cleared first, so any extra branch transfers on either node are dropped. This fits
     * a chain whose nodes have one input and one output.
     */
    public void switchNodes(Node first, Node next, Transfer commonTransfer) {
        Transfer nextOutTransfer = this.firstOutTransfer(next);
        Transfer firstInTransfer = this.firstInTransfer(first);
        next.getTransferInList().clear();
        next.getTransferOutList().clear();
        // firstInTransfer --> second
        next.addInTransfer(firstInTransfer);
        // second <--> first
        next.addOutTransfer(commonTransfer);
        first.getTransferInList().clear();
        first.getTransferOutList().clear();
        first.addInTransfer(commonTransfer);
        first.addOutTransfer(nextOutTransfer);
    }
    /**
     * 删除动作,并且合并连线
     * '       ---------------
     *        |              |
     * first --> second --> third
     * 将 second 与后续的连线删除,并且将 first 连线到 third 上
     */
    public boolean deleteNode(int nodeId) {
        // first --> second  third = second.next
        if (nodeId == start.getId() || nodeId == end.getId()) {
            return false;
        }
        if (actions.isEmpty()) {
            // start  --> end; 并连线
            return false;
        }
        // findActionById throws for an unknown id, so a missing node surfaces as a KDBizException.
        Action action = findActionById(nodeId);
        if (action == null) {
            return false;
        }
        // The deleted node's incoming transfer is kept and re-aimed at the successor, and its
        // outgoing transfer is discarded. Example: A -t4-> B -t6-> C. Deleting B leaves C with
        // incoming [t4] and removes t6 from transfers.
        Transfer inTransfer = firstInTransfer(action);
        Transfer outTransfer = firstOutTransfer(action);
        Node next;
        if(outTransfer.getToNodeId() == end.getId()) {
            next = end;
        } else {
            next = findActionById(outTransfer.getToNodeId());
        }
        // 清除 next --> third;  first 挂靠在 second.next
        next.getTransferInList().clear();
        next.addInTransfer(inTransfer);
        // 删除 second
        for(int index = 0 ; index < actions.size() ; index++) {
            if(actions.get(index).getId() == nodeId) {
                actions.remove(index);
                break;
            }
        }
        // 删除 second --> third 连线
        for(int index = 0 ; index < transfers.size() ; index++) {
            if(transfers.get(index).getId() == outTransfer.getId()) {
                transfers.remove(index);
                break;
            }
        }
        return true;
    }

    /**
     * Walks the main chain from start, following each node's first outgoing transfer until it
     * reaches end. The result is in flow order and leaves out start, end and any side branches.
     */
    public List<Action> actionList() {
        if(actions.isEmpty()) {
            return Collections.emptyList();
        }
        List<Action> arrayList = new ArrayList<>(actions.size());
        Transfer transfer = firstOutTransfer(start);
        while(end.getId() != transfer.getToNodeId()) {
            Action action = findActionById(transfer.getToNodeId());
            arrayList.add(action);
            transfer =  firstOutTransfer(action);
        }
        return arrayList;
    }

    public Node findNodeById(int nodeId) {
        // Gives the same result as findActionById, which also checks start and end; an unknown id
        // throws.
        if(nodeId == start.getId()) {
            return start;
        }
        if(nodeId == end.getId()) {
            return end;
        }
        return findActionById(nodeId);
    }
    /**
     * 插入一个分支
     * @param action       新增加的动作 --> fromNode
     * @param fromNode   来的节点
     * @param endNode   目标节点
     */
    public void newBranchAction(Action action, Node fromNode, Node endNode) {
        // fromNode --< new action
        Transfer fromTransfer = createTransfer();
        // Adds a parallel path fromNode -> action -> endNode with two new transfers and leaves
        // existing transfers in place. The action is not added to actions here, so the caller
        // registers it, for example through createAction.
        fromNode.addOutTransfer(fromTransfer);
        action.addInTransfer(fromTransfer);
        // action --> endNode
        Transfer toTransfer = createTransfer();
        action.addOutTransfer(toTransfer);
        endNode.addInTransfer(toTransfer);
    }

    /**
     * 获取所有的上游节点(递归)
     */
    public List<Node> allUpNodes(int nodeId) {
        // Collects every node upstream of nodeId, start included, in depth-first order. The node
        // itself is added only if a loop leads back to it.
        List<Node> nodes = new ArrayList<>();
        if (nodeId == start.getId()) {
            return nodes;
        }
        Node node = findNodeById(nodeId);
        allUpNodes(node, nodes);
        return nodes;
    }



    private void allUpNodes(Node node, List<Node> nodes) {
        for(int inTransferId :node.getTransferInList()) {
            // node for
            Transfer transfer = findTransferById(inTransferId);
            int fromNodeId = transfer.getFromNodeId();
            Node upNode = findNodeById(fromNodeId);
            // Skipping nodes already collected avoids repeat work where branches meet, and it ends
            // the recursion on loops.
            if(nodes.contains(upNode)) {
                continue;
            }
            nodes.add(upNode);
            // Start has no predecessors, so the recursion stops there.
            if(fromNodeId != start.getId()) {
                allUpNodes(upNode, nodes);
            }
        }
    }

    /**
     * Downstream counterpart of allUpNodes: end is included when it can be reached, and asking for
     * end itself gives an empty list.
     */
    public List<Node> getAllChildNodes(int nodeId){
        List<Node> nodes = new ArrayList<>();
        if (nodeId == end.getId()) {
            return nodes;
        }
        Node node = findNodeById(nodeId);
        allDownNodes(node, nodes);
        return nodes;
    }


    public void allDownNodes(Node node, List<Node> nodes) {
        List<Integer> transferOutList = node.getTransferOutList();
        for (int outTransferId : transferOutList) {
            Transfer transfer = findTransferById(outTransferId);
            Node downNode = findNodeById(transfer.getToNodeId());
            if (nodes.contains(downNode)) {
                continue;
            }
            nodes.add(downNode);
            // The recursion stops on node type End, not on the id of the end field.
            if (downNode.getNodeType() != ProcessNodeType.End) {
                allDownNodes(downNode, nodes);
            }
        }
    }


    /**
     * Collects each transfer reachable downstream once, including the transfers that enter end.
     */
    public List<Transfer> getAllChildTransfers(int nodeId) {
        List<Transfer> transferList = new ArrayList<>();
        if (nodeId == end.getId()) {
            return transferList;
        }
        Node node = findNodeById(nodeId);
        allDownTransfers(node, transferList);
        return transferList;
    }

    private void allDownTransfers(Node node, List<Transfer> transfers) {
        List<Integer> transferOutList = node.getTransferOutList();
        for (int outTransferId : transferOutList) {
            Transfer transfer = findTransferById(outTransferId);
            if (transfers.contains(transfer)) {
                continue;
            }
            transfers.add(transfer);
            Node downNode = findNodeById(transfer.getToNodeId());
            if (downNode.getNodeType() != ProcessNodeType.End) {
                allDownTransfers(downNode, transfers);
            }
        }
    }
    /**
     * 删除指定节点的连线
     */
    public void deleteTransferInFlowDesignMode(int transferId) {
        // Unknown ids are ignored, so a repeated delete is a no-op.
        if (!isExistsTransfer(transferId)) {
            return;
        }

        Transfer transferToDelete = findTransferById(transferId);
        // findNodeById throws for an unknown node id, so both end nodes of the transfer must still
        // exist.
        Node fromNode = findNodeById(transferToDelete.getFromNodeId());

        if(fromNode != null){
            fromNode.removeOutTransfer(transferToDelete);
        }


        Node toNode = findNodeById(transferToDelete.getToNodeId());
        if(toNode != null){
            toNode.removeInTransfer(transferToDelete);
        }

        transfers.removeIf(transfer -> transfer.getId() ==  transferToDelete.getId());
    }

    /**
     * 删除多个连线
     */
    public void deleteTransfersInFlowDesignMode(List<Integer> transferIds) {
        for (int transferId : transferIds) {
            deleteTransferInFlowDesignMode(transferId);
        }
    }

    /**
     * 删除指定节点
     */
    public void deleteNodeInFlowDesignMode(int nodeId) {
        // Deletes every transfer into and out of the node and leaves its neighbours disconnected;
        // unlike deleteNode, it does not rejoin them. Missing ids, start and end are ignored.
        if (!isExistsNode(nodeId)) {
            return;
        }
        if (nodeId == start.getId() || nodeId == end.getId()) {
            return;
        }
        Node nodeToDelete = findNodeById(nodeId);
        // The id lists are copied, so detaching transfers during the loop cannot change the list
        // being iterated.
        List<Integer> listInTransferIds = new ArrayList<>(nodeToDelete.getTransferInList());
        for (int inTransferId : listInTransferIds) {
            deleteTransferInFlowDesignMode(inTransferId);
        }
        List<Integer> listOutTransferIds = new ArrayList<>(nodeToDelete.getTransferOutList());
        for (int outTransferId : listOutTransferIds) {
            deleteTransferInFlowDesignMode(outTransferId);
        }
        actions.removeIf(action -> action.getId() == nodeToDelete.getId());
    }

    /**
     * 删除多个节点
     */
    public void deleteNodesInFlowDesignMode(List<Integer> nodeIds) {
        for (int nodeId : nodeIds) {
            deleteNodeInFlowDesignMode(nodeId);
        }
    }

    /**
     * 追加流程节点
     */
    public void appendNewNodesInFlowDesignMode(List<Node> nodes) {
        // Incoming nodes keep their own ids, and the counter is raised past each one so later ids
        // don't collide. Their transfer id lists are taken as given, so call
        // appendNewTransfersInFlowDesignMode after this method, because it looks up the nodes each
        // transfer names.
        for (int i = 0; i < nodes.size(); i++) {
            Node node = nodes.get(i);
            if (node instanceof Action) {
                Action action = (Action) node;
                // maxNodeId is raised, never lowered: after ids 7 then 4 it stays at 8.
                setMaxNodeId(Math.max(maxNodeId, node.getId() + 1));
                actions.add(action);
            } else {
                // createAction already took an id from the counter and added the action to
                // actions. That id is then replaced by the incoming one, and the counter is raised
                // to follow it.
                Action newAction = createAction(node.getNodeType());
                if (newAction != null) {
                    newAction.setId(node.getId());
                    setMaxNodeId(Math.max(maxNodeId, node.getId() + 1));
                    newAction.setBlockNodeId(node.getBlockNodeId());
                    newAction.setName(node.getName());
                    newAction.setType(node.getType());
                    newAction.setPostion(node.getPostion());
                    newAction.setTransferInList(node.getTransferInList());
                    newAction.setTransferOutList(node.getTransferOutList());
                }
            }
        }
    }

    /**
     * 追加流程连线
     */
    public void appendNewTransfersInFlowDesignMode(List<Transfer> transfers) {
        // Example: counter at 10 and incoming transfer 4. createTransfer uses 10 and moves the
        // counter to 11, the id is overwritten with 4, and max(11, 5) keeps the counter at 11.
        for (int i = 0; i < transfers.size(); i++) {
            Transfer transfer = transfers.get(i);
            Transfer newTransfer = createTransfer();
            newTransfer.setId(transfer.getId());
            setMaxNodeId(Math.max(maxNodeId, transfer.getId() + 1));
            newTransfer.setFromNodeId(transfer.getFromNodeId());
            newTransfer.setToNodeId(transfer.getToNodeId());
            // Both end nodes must already exist or findNodeById throws, which is why nodes are
            // appended before transfers.
            Node fromNode = findNodeById(newTransfer.getFromNodeId());
            fromNode.addOutTransfer(newTransfer);
            Node toNode = findNodeById(newTransfer.getToNodeId());
            toNode.addInTransfer(newTransfer);
        }
    }

    public List<ProcessNode> allUpProcessNodes(int nodeId) {
        return allUpProcessNodes(nodeId, false);
    }

    /**
     * With includeSelfNode the node itself comes first, followed by its ancestors in allUpNodes
     * order; count only sets the starting capacity of the result list.
     */
    public List<ProcessNode> allUpProcessNodes(int nodeId, boolean includeSelfNode) {
        Node selfNode = this.findNodeById(nodeId);
        List<Node> nodeList = new ArrayList<>(8);
        if (includeSelfNode) {
            nodeList.add(selfNode);
        }
        nodeList.addAll(this.allUpNodes(nodeId));
        int count = includeSelfNode ? nodeList.size() + 1 : nodeList.size();
        List<ProcessNode> processNodeList = new ArrayList<>(count);
        if (!includeSelfNode) {
            // Without the flag, the node is removed in case a loop made it its own ancestor.
            nodeList.removeIf(candidate -> candidate.getId() == selfNode.getId());
        }
        for (Node node : nodeList) {
            // ProcessNode.parse turns each node into its DTO form.
            ProcessNode processNode = ProcessNode.parse(node);
            processNodeList.add(processNode);
        }
        return processNodeList;
    }

    public List<ProcessNode> allBlockInnerProcessNodes(int blockNodeId) {
        // -1 means no block, the same value getBlockNodeIdByActionId returns. The result follows
        // the insertion order of actions, not flow order.
        if(blockNodeId == -1 ) {
            return Collections.emptyList();
        }
        List<ProcessNode> processNodeList = new ArrayList<>(1);
        List<Action> actionList = this.getActions();
        actionList.forEach(action -> {
            if(action.getBlockNodeId() == blockNodeId) {
                processNodeList.add(ProcessNode.parse(action));
            }
        });
        return processNodeList;
    }

    public boolean isExistsNode(int nodeId) {
        // Turns the not-found exception from the lookup into false; any other exception also reads
        // as false.
        try {
            return this.findNodeById(nodeId) != null;
        } catch (Exception ex) {
            return false;
        }
    }

    public boolean isExistsTransfer(int transferId) {
        try {
            return this.findTransferById(transferId) != null;
        } catch (Exception ex) {
            return false;
        }
    }

    public int getBlockNodeIdByActionId(int id){
        // Searches only actions, so start and end, which initNewFlow keeps outside that list, give
        // -1 just like an unknown id.
        for (Action action : actions) {
            if(action.getId()==id){
                return action.getBlockNodeId();
            }
        }
        return -1;
    }

    public String getParamMode() {
        return paramMode;
    }

    public void setParamMode(String paramMode) {
        this.paramMode = paramMode;
    }

    /**
     * True for flows built by initNewFlow; false otherwise, unless it is set.
     */
    public boolean isSupportParallel() {
        return supportParallel;
    }

    public void setSupportParallel(boolean supportParallel) {
        this.supportParallel = supportParallel;
    }
}
