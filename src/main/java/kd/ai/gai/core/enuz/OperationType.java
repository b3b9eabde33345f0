/*
 * Maps the two operation sides to short codes and back, rejecting unknown codes with a
 * KDException.
 */
package kd.ai.gai.core.enuz;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;

public enum OperationType  {

    Client(0),
    Server(1);

    private short nCode;
    private OperationType(int _nCode) {
        this.nCode = (short)_nCode;
    }
    public short getValue() {
        return this.nCode;
    }
    public static OperationType valueOf(short value) {
        for (OperationType item : OperationType.values()) {
            if (item.getValue() == value)
                return item;
        }
        throw new KDException(String.format(ResManager.loadKDString(
                "无法把数值%d转换为OperationType枚举类型","OperationType_0", "ai-gai-core", new Object[0]) , value));
    }
    /**
     * Narrows to short before lookup, so 65537 becomes 1 and yields Server, while 2 has no match
     * and throws.
     */
    public static OperationType valueOf(int value) {
        return OperationType.valueOf((short)value);
    }
}
