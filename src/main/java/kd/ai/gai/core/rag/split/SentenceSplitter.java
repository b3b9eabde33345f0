/*
 * Splits text into sentences with one regular expression and then merges them greedily into chunks
 * bounded by the maximum length. split emits each sentence together with its end marks or line
 * breaks. mergeToDB walks the sentences in order and grows one chunk. It flushes that chunk when
 * the next sentence would not fit, and it picks the separator from the chunk's last character
 * through endsSentence.
 */
package kd.ai.gai.core.rag.split;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.ai.gai.core.rag.MergeConfig;
import kd.ai.gai.core.rag.RepoChunkOperateConfig;
import kd.ai.gai.core.rag.Sentence;

/**
 * 按句分片
 * Cuts text at sentence ends (。！？；!?; a "." followed by a blank) and line breaks, then merges
 * consecutive sentences into chunks of at most the maximum length. A sentence longer than that is
 * cut into parts of the maximum length.
 */
public class SentenceSplitter extends AbstractSplitter {

    /**
     * A run of end marks plus any closing quotes or brackets is one match, so "好！”" ends after the
     * quote. A "." ends a sentence only before whitespace, and the lookahead leaves that blank at
     * the start of the next piece, so "3.14" is not cut.
     */
    private static final Pattern SENTENCE_END = Pattern.compile("[。！？；!?;]+[”’\"')）]*|\\.(?=\\s)|\\n+");

    @Override
    public ArrayList<Sentence> split(int page, String text, RepoChunkOperateConfig repoChunkOperateConfig) {
        int maxLen = maxLen(repoChunkOperateConfig == null ? 0 : repoChunkOperateConfig.getChunkMaxLength());
        String content = preprocess(text, repoChunkOperateConfig == null ? null : repoChunkOperateConfig.getRepoChunkDataPreRules());
        ArrayList<Sentence> sentences = new ArrayList<>();
        Matcher matcher = SENTENCE_END.matcher(content);
        int start = 0;
        while (matcher.find()) {
            addPiece(sentences, page, content.substring(start, matcher.end()), maxLen);
            start = matcher.end();
        }
        addPiece(sentences, page, content.substring(start), maxLen);
        return sentences;
    }

    /**
     * Sentences are joined in order while the chunk stays within the maximum length. Sentences
     * ending a line are joined with a line break, others directly (after an ASCII sentence end,
     * with a blank). The chunk keeps the page of its first sentence.
     */
    @Override
    public boolean mergeToDB(MergeConfig mergeConfig, List<Sentence> sentences) {
        int maxLen = maxLen(mergeConfig.getMaxLen());
        List<Sentence> chunkTexts = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        // This value is only a starting point: it is replaced with the first sentence's page
        // before any text of a chunk is appended.
        int currentPage = 1;
        for (Sentence sentence : sentences) {
            String text = sentence.getText();
            if (text == null || text.isEmpty()) {
                continue;
            }
            // One separator character is always counted, even when none is appended. With maximum
            // 10 and a 6-character chunk, a 4-character sentence (6+1+4=11) starts a new chunk. A
            // sentence longer than the maximum still forms a chunk alone, because the check needs
            // a non-empty chunk.
            if (current.length() > 0 && current.length() + 1 + text.length() > maxLen) {
                chunkTexts.add(new Sentence(currentPage, current.toString()));
                current.setLength(0);
            }
            if (current.length() == 0) {
                currentPage = sentence.getPage();
            } else if (!endsSentence(current)) {
                current.append('\n');
            } else if (current.charAt(current.length() - 1) < 0x80) {
                // an ASCII sentence end was followed by a blank in the text
                current.append(' ');
            }
            current.append(text);
        }
        if (current.length() > 0) {
            chunkTexts.add(new Sentence(currentPage, current.toString()));
        }
        return saveChunks(mergeConfig, chunkTexts);
    }

    /**
     * True when the text ends with sentence punctuation, so the next sentence follows directly;
     * otherwise the sentence ended at a line break, which is kept.
     */
    private static boolean endsSentence(CharSequence text) {
        // This is reached only with a non-empty chunk, so charAt never sees an empty text.
        char last = text.charAt(text.length() - 1);
        return "。！？；!?;.”’\"')）".indexOf(last) >= 0;
    }
}
