// Stand-in for the host platform enum kd.bos.bill.OperationStatus: the status a bill opens in.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW,
    EDIT,
    VIEW
}
