/*
 * The constructor chosen sets the form type. The text constructor fills valueString; the file
 * constructor fills valueBytes, fileName and contentType; the remaining fields stay null. The
 * setters can change formType on its own, so a part can carry a type that does not match its
 * filled fields. Readers should choose the field by formType. The byte array is stored by
 * reference, not copied, so later changes to the caller's array show up in the part.
 */
package kd.ai.gai.core.agent.tool.model;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;

/**
 * multipart/form-data 请求体中的一个部分：文本字段（STRING）或文件（FILE）。
 * 文件的内容保存为字节，每次 getValueInputStream 都返回一个从头读取的新流。
 */
public class FormDataEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Tells whether valueString or valueBytes carries the part's content.
     */
    public enum FormType {
        STRING,
        FILE
    }

    private String name;

    private FormType formType;

    private String valueString;

    private byte[] valueBytes;

    private String fileName;

    private String contentType;

    public FormDataEntity() {
    }

    /**
     * 文本字段。
     */
    public FormDataEntity(String name, String value) {
        this.name = name;
        this.formType = FormType.STRING;
        this.valueString = value;
    }

    /**
     * 文件字段。
     */
    public FormDataEntity(String name, byte[] content, String fileName, String contentType) {
        this.name = name;
        this.formType = FormType.FILE;
        this.valueBytes = content;
        this.fileName = fileName;
        this.contentType = contentType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public FormType getFormType() {
        return formType;
    }

    public void setFormType(FormType formType) {
        this.formType = formType;
    }

    public String getValueString() {
        return valueString;
    }

    public void setValueString(String valueString) {
        this.valueString = valueString;
    }

    public byte[] getValueBytes() {
        return valueBytes;
    }

    public void setValueBytes(byte[] valueBytes) {
        this.valueBytes = valueBytes;
    }

    /**
     * 文件内容的新流；没有内容时返回空流。
     */
    public InputStream getValueInputStream() {
        // A null array gives an empty stream, so callers need no null check. Each call wraps the
        // same array in a new stream, so reading one stream does not move another.
        return new ByteArrayInputStream(valueBytes == null ? new byte[0] : valueBytes);
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
}
