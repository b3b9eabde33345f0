/*
 * Carries the outcome of processing a set of knowledge data rows: the repo by id and number, the
 * row ids, a status string and two failure texts. A param can be filled by the six-argument
 * constructor, by setters after the no-argument constructor, or by the nested builder, whose build
 * passes its six values to that constructor in the same order. Every field is a nullable object,
 * and nothing here ties the failure texts to any particular status value.
 */
package kd.ai.gai.core.search.param.knoData;

import java.io.Serializable;
import java.util.List;

/**
 * Processing result of knowledge data rows: the repo, the row ids and the status
 * (KnoDataStatus value), with the failure reason when failed. It is also the JSON handed to an
 * external repo's data state callback.
 */
public class KnoDataStatusParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long repoId;
    private String repoNumber;
    private List<Object> knoDataIds;
    private String status;
    private String briefForFailure;
    private String detailedForFailure;

    public KnoDataStatusParam() {
    }

    /**
     * Argument order matters: status and both failure texts are all Strings, so swapping two of
     * them still compiles but stores each value in the other's field.
     */
    public KnoDataStatusParam(Long repoId, String repoNumber, List<Object> knoDataIds, String status,
                              String briefForFailure, String detailedForFailure) {
        this.repoId = repoId;
        this.repoNumber = repoNumber;
        this.knoDataIds = knoDataIds;
        this.status = status;
        this.briefForFailure = briefForFailure;
        this.detailedForFailure = detailedForFailure;
    }

    public Long getRepoId() {
        return repoId;
    }

    public void setRepoId(Long repoId) {
        this.repoId = repoId;
    }

    public String getRepoNumber() {
        return repoNumber;
    }

    public void setRepoNumber(String repoNumber) {
        this.repoNumber = repoNumber;
    }

    public List<Object> getKnoDataIds() {
        return knoDataIds;
    }

    public void setKnoDataIds(List<Object> knoDataIds) {
        this.knoDataIds = knoDataIds;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getBriefForFailure() {
        return briefForFailure;
    }

    public void setBriefForFailure(String briefForFailure) {
        this.briefForFailure = briefForFailure;
    }

    public String getDetailedForFailure() {
        return detailedForFailure;
    }

    public void setDetailedForFailure(String detailedForFailure) {
        this.detailedForFailure = detailedForFailure;
    }

    @Override
    public String toString() {
        // Prints every field, including the whole id list and both failure texts, so the string
        // grows with the number of ids.
        return "KnoDataStatusParam{repoId=" + repoId + ", repoNumber='" + repoNumber + "', knoDataIds=" + knoDataIds
                + ", status='" + status + "', briefForFailure='" + briefForFailure + "', detailedForFailure='"
                + detailedForFailure + "'}";
    }

    /**
     * Fluent builder: each setter stores one value and returns this, so calls chain in any order,
     * and values never set stay null in the built param. The builder keeps its own values, so one
     * builder can build several params, each a new object. Those params all receive the same
     * knoDataIds list reference.
     */
    public static class KnoDataStatusParamBuilder {
        private Long repoId;
        private String repoNumber;
        private List<Object> knoDataIds;
        private String status;
        private String briefForFailure;
        private String detailedForFailure;

        public KnoDataStatusParamBuilder repoId(Long repoId) {
            this.repoId = repoId;
            return this;
        }

        public KnoDataStatusParamBuilder repoNumber(String repoNumber) {
            this.repoNumber = repoNumber;
            return this;
        }

        public KnoDataStatusParamBuilder knoDataIds(List<Object> knoDataIds) {
            this.knoDataIds = knoDataIds;
            return this;
        }

        public KnoDataStatusParamBuilder status(String status) {
            this.status = status;
            return this;
        }

        public KnoDataStatusParamBuilder briefForFailure(String briefForFailure) {
            this.briefForFailure = briefForFailure;
            return this;
        }

        public KnoDataStatusParamBuilder detailedForFailure(String detailedForFailure) {
            this.detailedForFailure = detailedForFailure;
            return this;
        }

        public KnoDataStatusParam build() {
            return new KnoDataStatusParam(repoId, repoNumber, knoDataIds, status, briefForFailure, detailedForFailure);
        }
    }
}
