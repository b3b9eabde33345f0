/*
 * Keeps a running token-cost total for each account and round as an integer counter in the
 * distributed cache, incremented by appendCostToken and read back by getRoundCostToken.
 */
package kd.ai.gai.core.flow.var.round.cache;

import kd.ai.gai.core.flow.var.round.proxy.CacheProxy;
import kd.bos.cache.DistributeSessionlessCache;

import org.apache.commons.lang3.StringUtils;

public class RoundTokenCache
{
  private static final String CACHE_KEY_ROUND_TOKEN = "ai:rt:token";
  
  private final CacheProxy cache;
  
  private String generateRoundTokenKey(String accountId, String roundId) {
    return accountId + ":" + CACHE_KEY_ROUND_TOKEN + ":" + roundId;
  }
  
  public RoundTokenCache(CacheProxy cache) {
    this.cache = cache;
  }
  
  @Deprecated
  public RoundTokenCache(DistributeSessionlessCache cache) {
    this.cache = CacheProxy.createInstance(cache);
  }
  
  /**
   * A null cost is ignored. Math.toIntExact throws ArithmeticException for a value outside int
   * range, and the counter is not changed.
   */
  public void appendCostToken(String accountId, String roundId, Long costToken) {
    if (costToken == null)
      return; 
    String roundTokenKey = generateRoundTokenKey(accountId, roundId);
    this.cache.incrBy(roundTokenKey, Math.toIntExact(costToken.longValue()));
  }
  
  /**
   * Returns 0 when the counter is missing or blank.
   */
  public long getRoundCostToken(String accountId, String roundId) {
    String roundTokenKey = generateRoundTokenKey(accountId, roundId);
    String costToken = this.cache.get(roundTokenKey);
    return StringUtils.isBlank(costToken) ? 0L : Long.parseLong(costToken);
  }
}
