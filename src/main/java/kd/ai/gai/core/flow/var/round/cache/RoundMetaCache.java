/*
 * Stores and loads a round's RoundMeta as JSON in a CacheProxy under the key
 * accountId:ai:rt:meta:roundId. Every write sets the round's expirationHours as the entry's
 * time-to-live.
 */
package kd.ai.gai.core.flow.var.round.cache;

import java.util.concurrent.TimeUnit;

import kd.ai.gai.core.flow.var.round.RoundContext;
import kd.ai.gai.core.flow.var.round.model.RoundMeta;
import kd.ai.gai.core.flow.var.round.proxy.CacheProxy;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * 轮次元数据缓存类
 */
public class RoundMetaCache {

	private static final String CACHE_KEY_ROUND_METADATA = "ai:rt:meta";

	private final CacheProxy cache;

	// 生成轮次元数据的缓存key：accountId:ai:rt:meta:roundId
	private String generateRoundMetaKey(String accountId, String roundId) {
		// Example: account "acc" and round "r1" give "acc:ai:rt:meta:r1".
		return accountId + ":" + CACHE_KEY_ROUND_METADATA+":"+roundId;
	}

	public RoundMetaCache(CacheProxy cache) {
		this.cache = cache;
	}

	/**
	 * 基于 DistributeSessionlessCache 构造
	 * 
	 * @param cache
	 */
	@Deprecated
	public RoundMetaCache(DistributeSessionlessCache cache) {
		this.cache = CacheProxy.createInstance(cache);
	}

	/**
	 * 新增/更新 轮次元数据
	 * 
	 * @param accountId    账号标识
	 * @param roundId      轮次标识
	 * @param roundContext 轮次上下文
	 */
	public void storeRoundMetadata(String accountId, String roundId,
			RoundContext roundContext) {
		// Each store overwrites the whole JSON and restarts the expiry window from now.
		String roundMetaKey = generateRoundMetaKey(accountId, roundId);
		// 更新数据
		cache.put(roundMetaKey, roundContext.getRoundMeta().toJson(),
				roundContext.getExpirationHours(), TimeUnit.HOURS);
	}

	/**
	 * 根据账号标识和轮次标识，从缓存中查找轮次元数据
	 * 
	 * @param accountId 账号标识
	 * @param roundId   轮次标识
	 * @return 轮次元数据
	 */
	public RoundMeta findRoundMeta(String accountId, String roundId) {
		String roundMetaKey = generateRoundMetaKey(accountId, roundId);
		// The fetched value goes straight to RoundMeta.fromJson; no missing-entry check is made
		// here.
		String metaJson = cache.get(roundMetaKey);

		return RoundMeta.fromJson(metaJson);

	}
}
