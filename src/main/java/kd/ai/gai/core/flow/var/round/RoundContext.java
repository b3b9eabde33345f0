/*
 * Holds one execution round of a session: its id, a RoundMeta with status and timestamps, node
 * status groups, and the history and expiry limits. Static entry points create or restore a
 * context through the shared RoundCacheManager and register it in two thread-locals: a per-thread
 * map keyed by sessionId, used for repeat lookups, and a single current slot, read by
 * getFromCurrentThread. Node and round state changes pass this instance to the cache manager.
 * Reads of node data and metadata writes are keyed by the RequestContext account id plus roundId.
 * close clears every context the calling thread holds.
 */
package kd.ai.gai.core.flow.var.round;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import kd.ai.gai.core.flow.var.round.config.RoundConfigManager;
import kd.ai.gai.core.flow.var.round.enums.RoundExecutionStatus;
import kd.ai.gai.core.flow.var.round.model.NodeStatusGroups;
import kd.ai.gai.core.flow.var.round.model.RoundMeta;
import kd.ai.gai.core.flow.var.round.model.RoundNodeData;
import kd.ai.gai.core.flow.var.round.model.RoundNodeLLMData;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * ===== 核心轮次上下文类 =====
 * <p>
 * 
 * 新建轮次时状态为 INITIALIZING，
 * 节点状态变更与轮次终态设置均委托给 RoundCacheManager 处理。
 *
 */
public class RoundContext implements AutoCloseable {

	private static final Log log = LogFactory.getLog(RoundContext.class);

	/* ===== 常量定义 ===== */

	/**
	 * 无父节点标识
	 */
	public static final Integer NO_PARENT_ID = -1;

	/**
	 * 单节点，自己的父节点是自己
	 */
	public static final Integer SELF_PARENT_ID = 0;

	/**
	 * 默认过期时间：小时
	 */
	private static final int EXPIRATION_HOURS = 720;

	/* ===== 核心数据结构 ===== */
	private final String sessionId;
	private final String roundId;
	private final int maxHistorySize;
	/**
	 * Hours after creation at which isExpired turns true; RoundMetaCache also uses it as the cache
	 * time-to-live for this round's metadata.
	 */
	private final int expirationHours;

	private RoundMeta roundMeta;
	private NodeStatusGroups nodeStatusGroups;

	/**
	 * 当前线程正在执行的节点ID与执行ID，
	 * 在 markNodeAsInitializing 时设置
	 */
	private static final ThreadLocal<String> CURRENT_NODE_ID_LOCAL = new ThreadLocal<>();
	/**
	 * These are static, so they are shared by every RoundContext on a thread: the last
	 * markNodeAsInitializing call on the thread wins, whichever context it was made on.
	 */
	private static final ThreadLocal<Integer> CURRENT_EXECUTION_ID_LOCAL = new ThreadLocal<>();

	/* ===== 静态常量 ===== */

	// 缓存管理器单例
	private static final RoundCacheManager cacheManager = RoundCacheManager
			.getInstance();

	/**
	 * 系统配置设置器
	 */
	private final RoundConfigManager configManager;

	/**
	 * Package-private, so instances come from createForCurrentThread via the cache manager or from
	 * restoration, not from outside callers.
	 */
	RoundContext(String sessionId, String roundId, int maxHistorySize,
			int expirationHours) {
		this.sessionId = sessionId;
		this.roundId = roundId;

		// Creation and last-update time start from the same clock reading, and the status starts
		// as INITIALIZING.
		long currentTimeMillis = System.currentTimeMillis();
		this.roundMeta = new RoundMeta(roundId, currentTimeMillis,
				currentTimeMillis, RoundExecutionStatus.INITIALIZING);
		this.nodeStatusGroups = new NodeStatusGroups();

		this.maxHistorySize = maxHistorySize;
		this.expirationHours = expirationHours;

		// 设置系统配置
		this.configManager = new RoundConfigManager();
	}

	/* ===== 初始化和获取 ===== */

	/**
	 * 为当前线程创建上下文
	 * 
	 * @param sessionId 会话ID
	 * @return 新创建的上下文实例
	 */
	public static RoundContext createForCurrentThread(String sessionId) {
		// Defaults are 11 history entries and 720 hours, which is 30 days.
		return createForCurrentThread(sessionId, 11, EXPIRATION_HOURS);
	}

	/**
	 * 为当前线程创建上下文
	 * 
	 * @param sessionId      会话ID
	 * @param maxHistroySize 轮次历史最大保留个数
	 * @param expirationHour 轮次过期时间
	 * @return 新创建的上下文实例
	 */
	public static RoundContext createForCurrentThread(String sessionId,
			int maxHistroySize, int expirationHour) {

		// An invalid sessionId gives null here, whereas getOrRestoreFromCurrentThread throws
		// IllegalArgumentException for the same input.
		if (sessionId == null || sessionId.isEmpty()) {
			log.warn("Cannot initialize context for null/empty sessionId");
			return null;
		}

		try {
			RoundContext context = cacheManager.createNewRound(sessionId,
					maxHistroySize, expirationHour);
			// Only a non-null round is registered on the thread. Creation exceptions are logged
			// and rethrown, not turned into null.
			if (context != null) {
				setCurrentThreadContext(sessionId, context);
				log.debug("Initialized context for sessionId: {} in thread: {}",
						sessionId, Thread.currentThread().getName());
			}
			return context;

		} catch (Exception e) {
			log.error(
					"Failed to initialize context for sessionId: " + sessionId,
					e);
			throw e;
		}
	}

	/**
	 * 获取静态上下文共享变量
	 * 
	 * @return
	 */
	public static Optional<RoundContext> getFromCurrentThread() {
		try {
			// Reads only the single current slot, not the per-session map, so it returns whichever
			// context was last set on this thread by setCurrentThreadContext or
			// setCurrentThreadLocal.
			RoundContext context = CURRENT_THREAD_LOCAL.get();
			if (context != null) {
				log.debug("Found context in current thread");
				return Optional.of(context);
			}

			return Optional.empty();

		} catch (Exception e) {
			log.error("Failed to get current context", e);
			throw e;
		}
	}

	/**
	 * 设置静态上下文共享变量
	 * 
	 * @param roundContext
	 */
	public static void setCurrentThreadLocal(RoundContext roundContext) {
		// Sets only the current slot and leaves the per-session map untouched, so a later
		// getOrRestoreFromCurrentThread by sessionId will not find this context.
		CURRENT_THREAD_LOCAL.set(roundContext);
	}

	/* ===== 线程级上下文缓存 ===== */

	/**
	 * 按 sessionId 存放当前线程的上下文，
	 * 命中时无需再从缓存中恢复
	 *
	 */
	private static final ThreadLocal<Map<String, RoundContext>> THREAD_LOCAL_CONTEXTS = ThreadLocal
			.withInitial(ConcurrentHashMap::new);

	/**
	 * Holds the most recently registered context on this thread, whatever its session.
	 */
	private static final ThreadLocal<RoundContext> CURRENT_THREAD_LOCAL = new ThreadLocal<>();

	/**
	 * 获取或恢复轮次上下文。
	 * 
	 * 该方法先尝试从当前线程缓存中获取上下文，如果不存在则尝试从缓存中恢复。
	 * 
	 * @param sessionId 会话标识
	 * @return 找到的或恢复的 `RoundContext` 实例，如果未找到则返回 `null`
	 * @throws IllegalArgumentException 当会话ID为空时抛出异常
	 */
	public static RoundContext getOrRestoreFromCurrentThread(String sessionId) {
		// A null roundId means that on a thread miss the latest round of the session is restored.
		return getOrRestoreFromCurrentThread(sessionId, null);
	}

	/**
	 * 获取或恢复轮次上下文。
	 * 
	 * 该方法先尝试从当前线程缓存中获取上下文，如果不存在则尝试从缓存中恢复。
	 * 
	 * @param sessionId 会话标识
	 * @param roundId   轮次ID（如果为空，则执行会去缓存拿最新的一轮）
	 * @return 找到的或恢复的 `RoundContext` 实例，如果未找到则返回 `null`
	 * @throws IllegalArgumentException 当会话ID为空时抛出异常
	 */
	public static RoundContext getOrRestoreFromCurrentThread(String sessionId,
			String roundId) {

		if (sessionId == null || sessionId.isEmpty()) {
			log.warn("Cannot get context for null/empty sessionId");
			throw new IllegalArgumentException("Invalid sessionId");
		}

		try {
			Map<String, RoundContext> threadContexts = THREAD_LOCAL_CONTEXTS
					.get();
			// A per-thread hit is returned as is when no roundId was passed or it matches the
			// cached round; otherwise the requested round is restored from the cache.
			RoundContext context = threadContexts.get(sessionId);
			// Example: the thread holds round A for the session and the caller asks for B. That is
			// a miss, so B is restored from the cache and replaces A in the map.
			if (context != null && (StringUtils.isBlank(roundId)
					|| roundId.equals(context.getRoundId()))) {
				log.debug("Found context for sessionId: {} in current thread",
						sessionId);
				return context;
			}

			// 若当前线程的thread local上下文不存在，则从缓存中恢复并重试获取
			log.debug(
					"Context not found in current thread for sessionId: {}, attempting to restore",
					sessionId);
			// restoreFromCache catches its own exceptions and returns null, so the catch below
			// mostly covers the thread-local lookup.
			return restoreFromCache(sessionId, roundId);

		} catch (Exception e) {
			log.error("Failed to get context for sessionId: " + sessionId, e);
			throw e;
		}
	}

	// 静态方法：从缓存中恢复上下文
	private static RoundContext restoreFromCache(String sessionId,
			String roundId) {
		if (sessionId == null || sessionId.isEmpty()) {
			log.warn("Cannot restore context for null/empty sessionId");
			throw new IllegalArgumentException("Invalid sessionId");
		}

		try {
			// 如果 roundId 为空，则执行会去缓存拿最新的一轮
			if (StringUtils.isBlank(roundId)) {
				// A blank roundId is replaced by the session's latest round id. A null result
				// means the cache holds no round for this session.
				roundId = cacheManager.findLatestRoundId(sessionId);
				if (roundId == null) {
					log.warn("Could not determine latest roundId for sessionId: {}",
							sessionId);
					return null; // 没有找到roundId，返回null
				}
			}

			// A successful restore is registered on this thread, so the next call with the same
			// sessionId and round is served from the map.
			RoundContext restoredContext = cacheManager.restoreRoundContext(sessionId,
					roundId);
			if (restoredContext != null) {
				setCurrentThreadContext(sessionId, restoredContext);
				log.info(
						"Successfully restored context for sessionId: {} with roundId: {} to current thread",
						sessionId, roundId);
			}

			return restoredContext;

		} catch (Exception e) {
			log.error("Failed to restore context for sessionId: " + sessionId,
					e);
			return null; // 捕获异常并返回 null
		}
	}

	public static void setCurrentThreadContext(String sessionId,
			RoundContext context) {
		// Invalid input is only logged and ignored; nothing is registered.
		if (sessionId == null || sessionId.isEmpty() || context == null) {
			log.warn("Cannot set context: invalid sessionId or context");
			return;
		}

		Map<String, RoundContext> threadContexts = THREAD_LOCAL_CONTEXTS.get();
		// Replaces any earlier context for this session and also makes it the current one.
		threadContexts.put(sessionId, context);
		CURRENT_THREAD_LOCAL.set(context);
		log.debug("Set context for sessionId: {} in thread: {}", sessionId,
				Thread.currentThread().getName());
	}

	public static void removeFromCurrentThread(String sessionId) {
		if (sessionId == null || sessionId.isEmpty()) {
			return;
		}

		Map<String, RoundContext> threadContexts = THREAD_LOCAL_CONTEXTS.get();
		RoundContext removed = threadContexts.remove(sessionId);
		// The current slot is cleared even when it held a different session's context.
		CURRENT_THREAD_LOCAL.remove();

		if (removed != null) {
			log.debug("Cleared context for sessionId: {} from thread: {}",
					sessionId, Thread.currentThread().getName());
		}
	}

	/**
	 * The node-id and execution-id thread-locals are not touched here.
	 */
	public static void clearAllFromCurrentThread() {
		Map<String, RoundContext> threadContexts = THREAD_LOCAL_CONTEXTS.get();
		int size = threadContexts.size();
		threadContexts.clear();
		CURRENT_THREAD_LOCAL.remove();
		if (size > 0) {
			log.debug("Cleared {} contexts from thread: {}", size,
					Thread.currentThread().getName());
		}
	}

	/**
	 * Because the clearing is static, closing one instance removes every session's context from
	 * the calling thread, not just this one.
	 */
	@Override
	public void close() {
		clearAllFromCurrentThread();
	}

	/* ===== 状态变更方法 ===== */

	/**
	 * 标记节点开始初始化
	 */
	public void markNodeAsInitializing(String nodeId, String blockNodeId,
			int executionId, boolean virtualNode) {
		// cacheManager is a static final singleton, so this guard only matters if getInstance
		// returned null.
		if (cacheManager == null) {
			log.error("Cache manager is null, cannot append init node");
			return;
		}
		// Stored before delegating, so getCurrentNodeId and getCurrentExecutionId on this thread
		// report this node from now on.
		CURRENT_NODE_ID_LOCAL.set(nodeId);
		CURRENT_EXECUTION_ID_LOCAL.set(executionId);
		cacheManager.markNodeAsInitializing(this, nodeId, blockNodeId,
				executionId, virtualNode);
	}

	/**
	 * 标记节点完成
	 */
	public void markNodeAsCompleted(RoundNodeData roundNodeData) {
		if (cacheManager == null) {
			log.error("Cache manager is null, cannot append compelted node");
			return;
		}
		cacheManager.markNodeAsCompleted(this, roundNodeData);
	}

	/**
	 * 标记节点错误
	 */
	public void markNodeAsError(RoundNodeData roundNodeData) {
		if (cacheManager == null) {
			log.error("Cache manager is null, cannot append compelted node");
			return;
		}
		cacheManager.markNodeAsError(this, roundNodeData);
	}

	/**
	 * 标记节点停止
	 */
	public void markNodeAsStop(RoundNodeData roundNodeData) {
		if (cacheManager == null) {
			log.error("Cache manager is null, cannot append compelted node");
			return;
		}
		cacheManager.markNodeAsStop(this, roundNodeData);
	}

	/**
	 * 往当前的节点数据中加入LLM相关数据
	 * 
	 * @param nodeLLMData
	 */
	public void appendLLMData(RoundNodeLLMData nodeLLMData) {
		if (cacheManager == null) {
			log.error("Cache manager is null, cannot append llm");
			return;
		}
		cacheManager.appendLLMData(this, nodeLLMData);
	}

	/**
	 * 更新时间
	 */
	public void updateTime() {
		// Updates the in-memory metadata first, then rewrites the whole metadata entry under the
		// request's account id, which resets its cache time-to-live.
		this.getRoundMeta().update();
		cacheManager.getRoundMetaCache().storeRoundMetadata(
				RequestContext.get().getAccountId(), roundId, this);
	}

	/**
	 * 完成轮次
	 */
	public void completeRound() {
		if (cacheManager == null) {
			log.error("Cache manager is null, cannot finish round");
			return;
		}
		// Unlike completeRound, error() and stop() call finalizeRound without the null guard.
		cacheManager.finalizeRound(this, RoundExecutionStatus.COMPLETED);
	}

	/**
	 * 终态设置为错误状态
	 */
	public void error() {
		cacheManager.finalizeRound(this, RoundExecutionStatus.ERROR);
	}

	/**
	 * 终态设置为停止状态
	 */
	public void stop() {
		cacheManager.finalizeRound(this, RoundExecutionStatus.STOP);
	}

	/**
	 * 查询组件所有数据
	 * 
	 * @param nodeId
	 * @return
	 */
	public List<RoundNodeData> getNodeData(String nodeId) {
		// Needs a RequestContext on the calling thread to supply the account id for the cache key.
		return cacheManager
				.getNodeData(RequestContext.get().getAccountId(), roundId, nodeId);
	}

	/**
	 * 查询组件执行数据
	 * 
	 * @param nodeId
	 * @param executeId
	 * @return
	 */
	public RoundNodeData getNodeExecutionData(String nodeId, int executeId) {
		return cacheManager.getNodeExecutionData(RequestContext.get().getAccountId(), roundId,
				nodeId, executeId);
	}

	/* ===== 便捷访问方法 ===== */

	public String getSessionId() {
		return sessionId;
	}

	public String getRoundId() {
		return roundId;
	}

	public int getMaxHistorySize() {
		return maxHistorySize;
	}

	public int getExpirationHours() {
		return expirationHours;
	}

	public RoundExecutionStatus getStatus() {
		return roundMeta.getStatus();
	}

	public long getLastUpdateTime() {
		return roundMeta.getLastUpdateTime();
	}

	public boolean isCompleted() {
		return roundMeta.getStatus() == RoundExecutionStatus.COMPLETED;
	}

	/**
	 * 是否过期<br/>
	 * 状态直接为过期则直接返回true，<br/>
	 * 否则按创建时间加上过期小时数判断
	 * 
	 * @return 是否过期
	 */
	public boolean isExpired() {
		// An EXPIRED status wins even when the time window has not yet passed.
		if (roundMeta.getStatus() == RoundExecutionStatus.EXPIRED) {
			return true;
		}
		long currentTime = System.currentTimeMillis();
		// Example: 720 hours gives 720*60*60 = 2,592,000 in int, then times 1000L = 2,592,000,000
		// ms after creation. The int part stays in range up to about 596,523 hours.
		long expirationTime = roundMeta.getCreateTime()
				+ expirationHours * 60 * 60 * 1000L;
		return currentTime > expirationTime;
	}

	public void setRoundMeta(RoundMeta roundMeta) {
		this.roundMeta = roundMeta;
	}

	public RoundMeta getRoundMeta() {
		return roundMeta;
	}

	public NodeStatusGroups getNodeStatusGroups() {
		return nodeStatusGroups;
	}

	public void setNodeStatusGroups(NodeStatusGroups nodeStatusGroups) {
		this.nodeStatusGroups = nodeStatusGroups;
	}

	/**
	 * Kept out of fastjson serialization because the value lives in a thread-local, not in this
	 * instance.
	 */
	@JSONField(serialize = false, deserialize = false)
	public String getCurrentNodeId() {
		return CURRENT_NODE_ID_LOCAL.get();
	}

	@JSONField(serialize = false, deserialize = false)
	public int getCurrentExecutionId() {
		// Call only after markNodeAsInitializing on the same thread; otherwise the thread-local
		// holds null and unboxing it to int throws NullPointerException.
		return CURRENT_EXECUTION_ID_LOCAL.get();
	}

	public RoundConfigManager getConfigManager() {
		return configManager;
	}
}
