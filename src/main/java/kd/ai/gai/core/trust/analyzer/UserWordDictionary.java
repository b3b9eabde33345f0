/*
 * Registers words with the jieba segmenter's global dictionary at run time. addWords filters the
 * given words, writes the new ones to a temporary dictionary file, has the segmenter load it and
 * then deletes the file. The process-wide singleton remembers, by lower-case key, the words
 * already added or already found in the dictionary, so repeated calls skip them. The method is
 * synchronized, so this memory and the loading are handled by one thread at a time.
 */
package kd.ai.gai.core.trust.analyzer;

import com.huaban.analysis.jieba.WordDictionary;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 把敏感词加入结巴分词的词典，使 INDEX 模式分词时能把它们作为完整的词切出。
 * 每个词只加入一次；已在词典中的词不再加入。
 */
public final class UserWordDictionary {

    private static final Log log = LogFactory.getLog(UserWordDictionary.class);

    private static final UserWordDictionary INSTANCE = new UserWordDictionary();

    /**
     * Frequency given to the added words, the value the segmenter uses for user words without one.
     */
    private static final int USER_WORD_FREQ = 3;

    /**
     * Keys are lower-cased with the default locale. A key is added only after a successful load or
     * when the dictionary already knows the word.
     */
    private final Set<String> addedWords = new HashSet<>();

    private UserWordDictionary() {
    }

    public static UserWordDictionary getInstance() {
        return INSTANCE;
    }

    /**
     * Adds the words the dictionary does not know yet. Words holding blanks cannot be dictionary
     * entries and are skipped.
     */
    public synchronized void addWords(Set<String> words) {
        if (words == null || words.isEmpty()) {
            return;
        }
        WordDictionary dictionary = WordDictionary.getInstance();
        List<String> newWords = new ArrayList<>();
        for (String word : words) {
            if (word == null) {
                continue;
            }
            String w = word.trim();
            // Each file line is read as word, space, frequency, so a blank inside the word would
            // split the entry.
            if (w.isEmpty() || w.matches(".*\\s.*")) {
                continue;
            }
            String key = w.toLowerCase(Locale.getDefault());
            if (addedWords.contains(key)) {
                continue;
            }
            if (dictionary.containsWord(key)) {
                addedWords.add(key);
                continue;
            }
            // The trimmed word keeps its case in the file; only the remembered key is lower-cased.
            newWords.add(w);
        }
        if (newWords.isEmpty()) {
            return;
        }
        Path file = null;
        try {
            file = Files.createTempFile("gai_user_words", ".dict");
            try (BufferedWriter writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                for (String w : newWords) {
                    writer.write(w);
                    writer.write(' ');
                    writer.write(String.valueOf(USER_WORD_FREQ));
                    writer.newLine();
                }
            }
            dictionary.loadUserDict(file, StandardCharsets.UTF_8);
            for (String w : newWords) {
                addedWords.add(w.toLowerCase(Locale.getDefault()));
            }
        } catch (IOException e) {
            // On failure nothing is recorded in addedWords, so the same words are tried again on
            // the next call.
            log.error("add user words to the segmenter dictionary failed", e);
        } finally {
            // The file is removed whether or not loading succeeded; a file that cannot be removed
            // is only logged.
            if (file != null) {
                try {
                    Files.deleteIfExists(file);
                } catch (IOException e) {
                    log.warn("temporary dictionary file not removed: " + file);
                }
            }
        }
    }
}
