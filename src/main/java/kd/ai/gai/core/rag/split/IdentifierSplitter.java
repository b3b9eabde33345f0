/*
 * Splits a page of text into pieces at each match of a configured identifier and saves every piece
 * as its own chunk. split gets the maximum length and the pre-processed content, builds the
 * pattern with identifierPattern, and cuts from the previous match end through the end of each
 * match; the rest after the last match is the last piece. mergeToDB does no joining.
 */
package kd.ai.gai.core.rag.split;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.ai.gai.core.enuz.repo.RepoChunkIdentifierType;
import kd.ai.gai.core.rag.MergeConfig;
import kd.ai.gai.core.rag.RepoChunkOperateConfig;
import kd.ai.gai.core.rag.Sentence;

/**
 * 标识符分片
 * Cuts text at every occurrence of the repo's identifier, after the pre-processing rules. A preset
 * identifier is a regular expression (e.g. "\\n" for a line break, "。" for a full stop); a custom
 * identifier is literal text in which "\n", "\t" and "\r" stand for those characters. Punctuation
 * identifiers stay at the end of their piece; line breaks and blanks are trimmed. Each piece
 * becomes one chunk, cut into parts when longer than the maximum length.
 */
public class IdentifierSplitter extends AbstractSplitter {

    /**
     * A null config passes maximum length 0 to maxLen, no pre-processing rules and no pattern, so
     * the whole content becomes a single piece.
     */
    @Override
    public ArrayList<Sentence> split(int page, String text, RepoChunkOperateConfig repoChunkOperateConfig) {
        int maxLen = maxLen(repoChunkOperateConfig == null ? 0 : repoChunkOperateConfig.getChunkMaxLength());
        String content = preprocess(text, repoChunkOperateConfig == null ? null : repoChunkOperateConfig.getRepoChunkDataPreRules());
        ArrayList<Sentence> sentences = new ArrayList<>();
        Pattern pattern = identifierPattern(repoChunkOperateConfig);
        if (pattern == null) {
            addPiece(sentences, page, content, maxLen);
            return sentences;
        }
        Matcher matcher = pattern.matcher(content);
        int start = 0;
        while (matcher.find()) {
            // A pattern that can match the empty string would cut nothing here, so such matches
            // are skipped; Matcher.find moves past an empty match on its own, so the loop still
            // ends.
            if (matcher.end() == matcher.start()) {
                continue;
            }
            // The piece includes the identifier: for content "a。b。c" and identifier "。" the loop
            // gives "a。" and "b。", and "c" follows after the loop.
            addPiece(sentences, page, content.substring(start, matcher.end()), maxLen);
            start = matcher.end();
        }
        // This rest is empty when the content ends with the identifier; mergeToDB skips sentences
        // whose text is null or empty.
        addPiece(sentences, page, content.substring(start), maxLen);
        return sentences;
    }

    /**
     * One chunk per piece, in order.
     */
    @Override
    public boolean mergeToDB(MergeConfig mergeConfig, List<Sentence> sentences) {
        List<Sentence> chunkTexts = new ArrayList<>(sentences.size());
        for (Sentence sentence : sentences) {
            if (sentence.getText() != null && !sentence.getText().isEmpty()) {
                chunkTexts.add(sentence);
            }
        }
        return saveChunks(mergeConfig, chunkTexts);
    }

    private static Pattern identifierPattern(RepoChunkOperateConfig config) {
        if (config == null) {
            return null;
        }
        RepoChunkIdentifierType type = config.getRepoChunkIdentifierType();
        String identifier = config.getIdentifierContent();
        // Text typed into the config wins over the type's preset identifier; with neither set, no
        // pattern is built.
        if (identifier == null || identifier.isEmpty()) {
            identifier = type == null ? null : type.getIdentifier();
        }
        if (identifier == null || identifier.isEmpty()) {
            return null;
        }
        if (type == RepoChunkIdentifierType.CUSTOM) {
            // Only these two-character escapes become control characters, and the result is then
            // quoted, so characters such as "." or "|" in a custom identifier match literally.
            String literal = identifier.replace("\\n", "\n").replace("\\t", "\t").replace("\\r", "\r");
            return Pattern.compile(Pattern.quote(literal));
        }
        // Preset identifiers are compiled as regular expressions; Pattern.compile throws
        // PatternSyntaxException for an invalid one, and that exception propagates out of split.
        return Pattern.compile(identifier);
    }
}
