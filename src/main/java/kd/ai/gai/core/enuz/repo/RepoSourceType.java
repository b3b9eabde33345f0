/*
 * Maps a file source and file type pair to a split type, with parse as the lookup. When no
 * constant matches, parse throws KDBizException with a localized message, while the parse methods
 * of the other enums here return null.
 */
package kd.ai.gai.core.enuz.repo;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 文件拆分类型
 */
public enum RepoSourceType {

    /**
     * QA纯文本类问答
     */
    QA_TEXT("doc", "text"),

    /**
     * QA PDF
     */
    QA_PDF("doc", "pdf"),

    /**
     * QA PDF 不需要分析
     */
    QA_PDF_NON_ANALYSIS("doc", "pdf"),

    /**
     * QA HTML 社区问答
     */
    QA_COMMUNITY("html", "json"),

    /**
     * DB的分片
     */
    QA_DB("db", "db"),

    GEN_CODE("code", "json"),

    QA_DOC("doc", "doc"),

    QA_DOCX("doc", "docx");

    private String fileSource;

    private String fileType;

    RepoSourceType(String fileSource, String fileType) {
        this.fileSource = fileSource;
        this.fileType = fileType;
    }

    public String getFileSource() {
        return fileSource;
    }

    public void setFileSource(String fileSource) {
        this.fileSource = fileSource;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    /**
     * Returns the first match in declaration order, so ("doc", "pdf") always yields QA_PDF and
     * never QA_PDF_NON_ANALYSIS, which shares that pair. A null argument matches nothing and ends
     * in the exception.
     */
    public static RepoSourceType parse(String fileSource, String fileType) {
        for (RepoSourceType repoSourceType : values()) {
            if (repoSourceType.fileSource.equals(fileSource) && repoSourceType.getFileType().equals(fileType)) {
                return repoSourceType;
            }
        }
        String msg = ResManager.loadKDString("非法的文件拆分类型", "RepoSourceType_0", "ai-gai-core");
        throw new KDBizException(msg);
    }
}
