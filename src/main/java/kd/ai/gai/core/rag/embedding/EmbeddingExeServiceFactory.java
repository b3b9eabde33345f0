/*
 * Caches one executor per embedding model in a static map and builds it on first request, so
 * callers get the same instance for a model every time.
 */
package kd.ai.gai.core.rag.embedding;

import java.util.EnumMap;
import java.util.Map;

import kd.ai.gai.core.enuz.EmbeddingModel;

/**
 * Hands out the embedding executor of a model: the asynchronous fixed-batch service, one shared
 * instance per model (it keeps no per-call state).
 */
public class EmbeddingExeServiceFactory {

    private EmbeddingExeServiceFactory() {
    }

    /**
     * EnumMap is not synchronized, hence the lock around computeIfAbsent.
     */
    private static final Map<EmbeddingModel, IEmbedding> SERVICES = new EnumMap<>(EmbeddingModel.class);

    /**
     * A null model gives a service that fails its pre-check, so the file ends in the embedding
     * failure status instead of an exception on the pool thread.
     */
    public static IEmbedding getService(EmbeddingModel embedding) {
        if (embedding == null) {
            // Not cached, because EnumMap refuses a null key; each call gets a fresh instance.
            return new EmbeddingAsyncFixedBatchService(null);
        }
        synchronized (SERVICES) {
            return SERVICES.computeIfAbsent(embedding, EmbeddingAsyncFixedBatchService::new);
        }
    }
}
