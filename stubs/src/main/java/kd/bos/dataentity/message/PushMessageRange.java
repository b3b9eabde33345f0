// Stand-in for the host platform enum kd.bos.dataentity.message.PushMessageRange: who receives a
// pushed message.
package kd.bos.dataentity.message;

public enum PushMessageRange {
    /** Every page under the root page whose id is the receiver. */
    RootPage
}
