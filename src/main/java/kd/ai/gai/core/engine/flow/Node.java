/*
 * Forms the shared base of every flow node: identity, a stored type code, block membership, canvas
 * position and the ids of linked transfers. getNodeType turns the stored code, or failing that the
 * runtime class, into a ProcessNodeType, and the classification helpers build on it. The transfer
 * methods update this node's id list and the matching endpoint of the Transfer, and nothing else.
 * Linking two nodes therefore takes one addOutTransfer on the source and one addInTransfer on the
 * target.
 */
package kd.ai.gai.core.engine.flow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.bos.dataentity.utils.StringUtils;

/**
 * A node of the designer flow graph: its id (unique in the flow, shared counter with transfers),
 * name, stored node type code, the block node that contains it (-1 for none), its position on the
 * canvas and the ids of the transfers that enter and leave it.
 * <p>
 * Stored field names (Gson, see JsonUtil): id, name, type, blockNodeId, postion, transferInList,
 * transferOutList.
 */
public abstract class Node implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Block node id of a node that is in no block. */
    public static final int NO_BLOCK_NODE_ID = -1;

    protected int id;

    protected String name;

    /**
     * The ProcessNodeType code as text, e.g. "2" for Llm (the type's name, e.g. "Llm", is read
     * too). When it is empty the type follows from the class (see getNodeType).
     */
    protected String type;

    protected int blockNodeId = NO_BLOCK_NODE_ID;

    /**
     * Canvas position as the designer writes it; only kept and copied here.
     */
    protected Object postion;

    protected List<Integer> transferInList = new ArrayList<>();

    protected List<Integer> transferOutList = new ArrayList<>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * The node type: the stored code when there is one, otherwise the type whose action class is
     * this node's class (the first one, so a JavaPluginAction without a code is PresetOption).
     */
    public ProcessNodeType getNodeType() {
        if (StringUtils.isNotBlank(type)) {
            String code = type.trim();
            // Digits with an optional minus sign count as a code, so " 2 " trims to "2" and
            // resolves through valueOf(2).
            if (code.matches("-?\\d+")) {
                return ProcessNodeType.valueOf(Integer.parseInt(code));
            }
            // A type stored by its name, e.g. "Llm".
            for (ProcessNodeType nodeType : ProcessNodeType.values()) {
                // The name comparison ignores case, so "llm" and "LLM" both find Llm.
                if (nodeType.name().equalsIgnoreCase(code)) {
                    return nodeType;
                }
            }
            return ProcessNodeType.valueOf(Integer.parseInt(code));
        }
        // With no stored code, the full class name is matched against each type's action class
        // name in declaration order.
        String className = getClass().getName();
        for (ProcessNodeType nodeType : ProcessNodeType.values()) {
            if (nodeType.getActionClassName().equals(className)) {
                return nodeType;
            }
        }
        // Null when no type lists this class, so callers of getNodeType must allow for it.
        return null;
    }

    /** Whether this is a custom operation node (CusOption, a JavaPluginAction). */
    public boolean isCusOptionNode() {
        // Needs both checks: the class alone is shared with other types, and a blank type code
        // resolves by class to the first match. A JavaPluginAction therefore counts as custom only
        // when its stored code names CusOption.
        return this instanceof JavaPluginAction && getNodeType() == ProcessNodeType.CusOption;
    }

    public int getBlockNodeId() {
        return blockNodeId;
    }

    public void setBlockNodeId(int blockNodeId) {
        this.blockNodeId = blockNodeId;
    }

    /** Whether the node sits inside a block node (loop or parallel). */
    public boolean isBlockInnerNode() {
        // Any id other than -1 counts, so a node with blockNodeId 0 is treated as inside the node
        // whose id is 0.
        return blockNodeId != NO_BLOCK_NODE_ID;
    }

    /**
     * Whether inner nodes of this node run as the parallel block of a batch (ParallelAction
     * answers true).
     */
    public boolean isParallelBlockNode() {
        return false;
    }

    public Object getPostion() {
        return postion;
    }

    public void setPostion(Object postion) {
        this.postion = postion;
    }

    public List<Integer> getTransferInList() {
        // Recreates the list when it was set to null, so callers can add to the returned list,
        // which is the stored one, without a null check.
        if (transferInList == null) {
            transferInList = new ArrayList<>();
        }
        return transferInList;
    }

    public void setTransferInList(List<Integer> transferInList) {
        this.transferInList = transferInList;
    }

    public List<Integer> getTransferOutList() {
        if (transferOutList == null) {
            transferOutList = new ArrayList<>();
        }
        return transferOutList;
    }

    public void setTransferOutList(List<Integer> transferOutList) {
        this.transferOutList = transferOutList;
    }

    /** Adds the transfer to the incoming list once; its target becomes this node. */
    public void addInTransfer(Transfer transfer) {
        if (transfer == null) {
            return;
        }
        // The endpoint is set even when the id is already listed, so calling this again re-targets
        // the transfer without duplicating the id.
        transfer.setToNodeId(id);
        if (!getTransferInList().contains(transfer.getId())) {
            getTransferInList().add(transfer.getId());
        }
    }

    public void removeInTransfer(Transfer transfer) {
        if (transfer == null) {
            return;
        }
        // Boxing selects List.remove(Object); passing the int would remove by position and could
        // throw or drop the wrong entry. The transfer's toNodeId is left unchanged.
        getTransferInList().remove(Integer.valueOf(transfer.getId()));
    }

    /** Adds the transfer to the outgoing list once; its source becomes this node. */
    public void addOutTransfer(Transfer transfer) {
        if (transfer == null) {
            return;
        }
        // Sets the source id first; as with addInTransfer, the target node's lists are not touched
        // here.
        transfer.setFromNodeId(id);
        if (!getTransferOutList().contains(transfer.getId())) {
            getTransferOutList().add(transfer.getId());
        }
    }

    public void removeOutTransfer(Transfer transfer) {
        if (transfer == null) {
            return;
        }
        getTransferOutList().remove(Integer.valueOf(transfer.getId()));
    }
}
