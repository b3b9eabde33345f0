// Stand-in for the host platform interface kd.bos.entity.operate.result.IOperateInfo.
package kd.bos.entity.operate.result;

/**
 * A message of an operation about one entity.
 */
public interface IOperateInfo {
    String getMessage();

    Object getPkValue();
}
