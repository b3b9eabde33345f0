/*
 * Gives the splitters helpers around the abstract split and mergeToDB pair. preprocess cleans text
 * by the repo's rules, addPiece cuts long pieces to the maximum length, and saveChunks writes the
 * final chunk texts with running numbers.
 */
package kd.ai.gai.core.rag.split;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.enuz.repo.RepoChunkDataPreRule;
import kd.ai.gai.core.rag.MergeConfig;
import kd.ai.gai.core.rag.RepoChunkOperateConfig;
import kd.ai.gai.core.rag.Sentence;
import kd.ai.gai.core.service.ChunkService;

/**
 * Cuts the text of a file into sentences (split) and stores them as chunks of the file
 * (mergeToDB). Chunks are numbered from the merge config's start number and saved through
 * ChunkService in batches.
 */
public abstract class AbstractSplitter {

    /**
     * Used when the chunk settings give no maximum length.
     */
    protected static final int DEFAULT_MAX_LEN = 500;

    /**
     * Chunks of base files carry this source.
     */
    protected static final String CHUNK_SOURCE = "doc";

    /**
     * Blank runs cover space, tab, ideographic space and no-break space, but not line breaks.
     */
    private static final Pattern CONTINUOUS_BLANK = Pattern.compile("[ \\t\\u3000\\u00a0]+");
    /**
     * Matches a line break followed by any whitespace, further line breaks included, so "a\n
     * \n\nb" collapses to "a\nb" and blank lines vanish.
     */
    private static final Pattern CONTINUOUS_BREAK = Pattern.compile("(\\r?\\n\\s*)+");
    private static final Pattern URL = Pattern.compile("(https?|ftp)://[^\\s\\u3000，。；！？、）)】>\"']+|www\\.[^\\s\\u3000，。；！？、）)】>\"']+");
    private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");

    /**
     * The sentences of one page of text.
     */
    public abstract ArrayList<Sentence> split(int page, String text, RepoChunkOperateConfig repoChunkOperateConfig);

    /**
     * Stores the sentences as chunks of the file; true when done.
     */
    public abstract boolean mergeToDB(MergeConfig mergeConfig, List<Sentence> sentences);

    protected static int maxLen(int configured) {
        return configured > 0 ? configured : DEFAULT_MAX_LEN;
    }

    /**
     * Applies the pre-processing rules: REPLACE_CONTINUOUS turns runs of blanks into one space and
     * runs of line breaks into one line break; DELETEURL removes URLs and e-mail addresses.
     */
    protected static String preprocess(String text, List<RepoChunkDataPreRule> rules) {
        if (text == null) {
            return "";
        }
        // CRLF is turned into a plain line break even when no rules are given.
        String result = text.replace("\r\n", "\n");
        if (rules != null) {
            // URLs and e-mail addresses are removed before blanks are collapsed, so the gap a
            // removed address leaves is collapsed too.
            if (rules.contains(RepoChunkDataPreRule.DELETEURL)) {
                result = URL.matcher(result).replaceAll("");
                result = EMAIL.matcher(result).replaceAll("");
            }
            if (rules.contains(RepoChunkDataPreRule.REPLACE_CONTINUOUS)) {
                result = CONTINUOUS_BLANK.matcher(result).replaceAll(" ");
                result = CONTINUOUS_BREAK.matcher(result).replaceAll("\n");
            }
        }
        return result;
    }

    /**
     * Adds the piece to the list, cut into parts of at most maxLen characters; a blank piece is
     * dropped.
     */
    protected static void addPiece(ArrayList<Sentence> sentences, int page, String piece, int maxLen) {
        if (piece == null) {
            return;
        }
        String text = piece.trim();
        if (text.isEmpty()) {
            return;
        }
        // Cuts by character count, not at word or sentence boundaries: maxLen 4 turns "abcdefghij"
        // into "abcd", "efgh" and "ij". Each part is trimmed, and blank parts are dropped.
        for (int from = 0; from < text.length(); from += maxLen) {
            String part = text.substring(from, Math.min(text.length(), from + maxLen)).trim();
            if (!part.isEmpty()) {
                sentences.add(new Sentence(page, part));
            }
        }
    }

    /**
     * Saves one chunk per text, numbered from the config's start number. Each entry is the page
     * and the text of a chunk.
     */
    protected static boolean saveChunks(MergeConfig mergeConfig, List<Sentence> chunkTexts) {
        // Order rises by one per text, and each chunk keeps the page of its entry. The list is
        // passed to batchConditionInsert after each add, and to batchInsert once at the end.
        List<Chunk> chunks = new ArrayList<>(Math.min(chunkTexts.size(), 100));
        int order = mergeConfig.getStartChunk();
        for (Sentence text : chunkTexts) {
            chunks.add(new Chunk(mergeConfig.getRepoId(), mergeConfig.getFileId(), text.getPage(), order++,
                    CHUNK_SOURCE, null, null, null, text.getText()));
            ChunkService.batchConditionInsert(chunks);
        }
        ChunkService.batchInsert(chunks);
        return true;
    }
}
