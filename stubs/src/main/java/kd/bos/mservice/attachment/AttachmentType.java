// Stand-in for the host platform enum kd.bos.mservice.attachment.AttachmentType.
package kd.bos.mservice.attachment;

/** Where an attachment was added. */
public enum AttachmentType {
    attachmentpanel
}
