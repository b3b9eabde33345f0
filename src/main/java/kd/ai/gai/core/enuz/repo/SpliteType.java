/*
 * Two text splitting modes, identified only by constant name.
 */
package kd.ai.gai.core.enuz.repo;

/**
 * 文本切分方式：按句子长度切分，或按标识符切分。
 */
public enum SpliteType {
    SENTENCE,
    IDENTIFIER,
}
