/*
 * Resolves a shared splitter instance from either a split type or a repository chunk strategy.
 * Both lookups read one EnumMap. A lazily loaded holder class fills it once with one sentence
 * splitter and one identifier splitter, so repeated calls for the same type return the same
 * object.
 */
package kd.ai.gai.core.rag.split;

import java.util.EnumMap;
import java.util.Map;

import kd.ai.gai.core.enuz.repo.RepoChunkStrategy;
import kd.ai.gai.core.enuz.repo.SpliteType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public class SplitFactory {

    /**
     * Throws KDBizException for any type with no map entry. Only SENTENCE and IDENTIFIER are
     * registered.
     */
    public static AbstractSplitter getSplit(SpliteType spliteType) {
        AbstractSplitter spliter =Holder.SPLIT_SERVICES.get(spliteType);
        if (spliter == null) {
            throw new KDBizException(ResManager.loadKDString("不支持的切割类型",
                    "SplitFactory_0", "ai-gai-core"));
        }
        return spliter;
    }

    public static AbstractSplitter getSplit(RepoChunkStrategy repoChunkStrategy) {
        AbstractSplitter spliter=null;
        // Matches on the strategy's getType() string. The identifier strategy maps to IDENTIFIER,
        // while the fixed-length and customize strategies both map to SENTENCE.
        if (repoChunkStrategy.getType().equals(RepoChunkStrategy.IDENTIFIER.getType())) {
            // 标识分片
            spliter = getSplit(SpliteType.IDENTIFIER);
        } else if (repoChunkStrategy.getType().equals(RepoChunkStrategy.BASE_FIXED_LENGTH.getType()) || repoChunkStrategy.getType().equals(RepoChunkStrategy.CUSTOMIZE.getType())) {
            // 按句分片
            spliter = getSplit(SpliteType.SENTENCE);
        }
        // This is null only when no branch matched, because getSplit(SpliteType) throws rather
        // than returning null.
        if (spliter == null) {
            throw new KDBizException(ResManager.loadKDString("不支持的切割类型",
                    "SplitFactory_0", "ai-gai-core"));
        }
        return spliter;

    }

    /**
     * The JVM initializes Holder on first use, so the splitters are built once under
     * class-initialization locking.
     */
    private static class Holder {
        //静态初始化 EnumMap

        private static final Map<SpliteType, AbstractSplitter> SPLIT_SERVICES = new EnumMap<SpliteType, AbstractSplitter>(SpliteType.class);
        static {
            SPLIT_SERVICES.put(SpliteType.SENTENCE,new SentenceSplitter());
            SPLIT_SERVICES.put(SpliteType.IDENTIFIER,new IdentifierSplitter());
        }
    }
}
