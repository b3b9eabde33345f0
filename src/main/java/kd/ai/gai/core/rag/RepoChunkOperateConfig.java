/*
 * Immutable chunk settings built through a chain of constructors that all end in the five-argument
 * one. The rule supplies the chunk strategy, the model and the upper size bound. getChunkMaxLength
 * combines that bound with the configured length, and toString prints the effective length rather
 * than the stored one.
 */
package kd.ai.gai.core.rag;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.repo.RepoChunkDataPreRule;
import kd.ai.gai.core.enuz.repo.RepoChunkEmbeddingRule;
import kd.ai.gai.core.enuz.repo.RepoChunkIdentifierType;
import kd.ai.gai.core.enuz.repo.RepoChunkStrategy;

/**
 * How the files of a repo are cut into chunks: the rule pairing the embedding model with the
 * chunk strategy, and for the identifier strategy the maximum chunk length, the identifier and
 * the text pre-processing rules. A null rule (a model/strategy pair with no rule) gives a null
 * strategy and model, which the parser factory and the embedding step refuse.
 */
public class RepoChunkOperateConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private final RepoChunkEmbeddingRule repoChunkEmbeddingRule;

    /**
     * 0 means the rule's maximum size.
     */
    private final int chunkMaxLength;

    private final RepoChunkIdentifierType repoChunkIdentifierType;

    /**
     * Filled from the identifier type by the four-argument constructor, or given directly by the
     * five-argument one.
     */
    private final String identifierContent;

    private final List<RepoChunkDataPreRule> repoChunkDataPreRules;

    public RepoChunkOperateConfig(RepoChunkEmbeddingRule repoChunkEmbeddingRule) {
        // Rule only: length 0 (the rule's maximum), no identifier, and an empty pre-rule list.
        this(repoChunkEmbeddingRule, 0, null, null, null);
    }

    public RepoChunkOperateConfig(RepoChunkEmbeddingRule repoChunkEmbeddingRule, int chunkMaxLength,
                                  RepoChunkIdentifierType repoChunkIdentifierType,
                                  List<RepoChunkDataPreRule> repoChunkDataPreRules) {
        // A null identifier type gives null identifier content, so getIdentifier is only called on
        // a real type.
        this(repoChunkEmbeddingRule, chunkMaxLength, repoChunkIdentifierType,
                repoChunkIdentifierType == null ? null : repoChunkIdentifierType.getIdentifier(), repoChunkDataPreRules);
    }

    public RepoChunkOperateConfig(RepoChunkEmbeddingRule repoChunkEmbeddingRule, int chunkMaxLength,
                                  RepoChunkIdentifierType repoChunkIdentifierType, String identifierContent,
                                  List<RepoChunkDataPreRule> repoChunkDataPreRules) {
        this.repoChunkEmbeddingRule = repoChunkEmbeddingRule;
        this.chunkMaxLength = chunkMaxLength;
        this.repoChunkIdentifierType = repoChunkIdentifierType;
        this.identifierContent = identifierContent;
        // Never null afterwards; a caller's non-null list is stored as given, so later changes to
        // it show through the getter.
        this.repoChunkDataPreRules = repoChunkDataPreRules == null ? new ArrayList<>(0) : repoChunkDataPreRules;
    }

    public RepoChunkEmbeddingRule getRepoChunkEmbeddingRule() {
        return repoChunkEmbeddingRule;
    }

    public RepoChunkStrategy getRepoChunkStrategy() {
        // Both this getter and getLlm return null when there is no rule, rather than throwing.
        return repoChunkEmbeddingRule == null ? null : repoChunkEmbeddingRule.getChunkStrategy();
    }

    public LLM getLlm() {
        return repoChunkEmbeddingRule == null ? null : repoChunkEmbeddingRule.getLlm();
    }

    /**
     * The configured maximum, or the rule's maximum size when none was configured. A configured
     * value above the rule's maximum is cut to it.
     */
    public int getChunkMaxLength() {
        // Worked values with a rule maximum of 2000: configured 0 or below gives 2000, 500 gives
        // 500, and 3000 gives 2000. Without a rule (maximum 0), a configured 800 stays 800 and an
        // unset value gives 0.
        int ruleMax = repoChunkEmbeddingRule == null ? 0 : repoChunkEmbeddingRule.getMaxSize();
        if (chunkMaxLength <= 0) {
            return ruleMax;
        }
        return ruleMax > 0 ? Math.min(chunkMaxLength, ruleMax) : chunkMaxLength;
    }

    public RepoChunkIdentifierType getRepoChunkIdentifierType() {
        return repoChunkIdentifierType;
    }

    /**
     * The identifier text: the custom text for CUSTOM, otherwise the preset's regular expression.
     */
    public String getIdentifierContent() {
        return identifierContent;
    }

    public List<RepoChunkDataPreRule> getRepoChunkDataPreRules() {
        return repoChunkDataPreRules;
    }

    @Override
    public String toString() {
        return "RepoChunkOperateConfig{rule=" + repoChunkEmbeddingRule + ", chunkMaxLength=" + getChunkMaxLength()
                + ", identifierType=" + repoChunkIdentifierType + ", identifierContent='" + identifierContent
                + "', preRules=" + repoChunkDataPreRules + '}';
    }
}
