// Stand-in for the host platform enum kd.bos.mservice.attachment.FieldType.
package kd.bos.mservice.attachment;

/** The kind of field an attachment belongs to. */
public enum FieldType {
    AttachmentPanel
}
