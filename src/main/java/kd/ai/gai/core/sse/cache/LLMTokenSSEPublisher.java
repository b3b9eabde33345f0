/*
 * Keeps a process-wide registry from generated handler strings to LLMTokenIterator queues, so one
 * side pushes tokens by handler while another reads them from the iterator. create registers a new
 * iterator, and pub, pubLast and finish look it up through getIterator. pubLast and finish also
 * drop the entry. Each create may also schedule a background sweep that removes iterators whose
 * over() is true. The sweep runs at most about once per clearTimeSpan and only while more than 100
 * entries are held.
 */
package kd.ai.gai.core.sse.cache;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.ai.gai.core.sse.iterator.LLMTokenIterator;
import kd.ai.httpsse.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;

public class LLMTokenSSEPublisher {
	private static final Log logger = LogFactory.getLog(LLMTokenSSEPublisher.class);
	private static final ConcurrentHashMap<String, LLMTokenIterator> publishers = new ConcurrentHashMap<>();
	// 清理时间跨度（毫秒）
	private static final int clearTimeSpan = 3600 * 1000;

	private LLMTokenSSEPublisher() {

	}

	/**
	 * 创建publisher
	 * @return
	 */
	public synchronized static String create() {
		// The sweep check piggybacks on creation, so stale entries are only considered when new
		// streams are opened.
		clearTimeOut();
		// The handler is a globally generated long rendered as a decimal string, and it is what
		// callers pass to every other method.
		String handler = String.valueOf(DB.genGlobalLongId());
		// A clash throws rather than overwriting, so an existing consumer never loses its
		// iterator.
		if(publishers.containsKey(handler)) {
			throw new KDBizException("LLMTokenPublisher already exists for handler:" + handler);
		}
		LLMTokenIterator iterator = new LLMTokenIterator(300000);
		publishers.put(handler, iterator);
		logger.info("create llm message publisher,handler:" + handler);
		return handler;
	}

	private static long lastClearTime = System.currentTimeMillis();

	private synchronized static void clearTimeOut() {
		// Both conditions must hold. For example, after two hours with exactly 100 entries nothing
		// is scheduled, and lastClearTime stays unchanged.
		if (System.currentTimeMillis() - lastClearTime > clearTimeSpan && publishers.size() > 100) {
			// The sweep runs asynchronously. The timestamp in the task name keeps each scheduled
			// run distinct.
			ThreadPools.executeOnce("ai-sse-clearTimeOutKey-" + System.currentTimeMillis(), () -> {
				try {
					AtomicInteger clearCount = new AtomicInteger(0);
					publishers.entrySet().removeIf(entry -> {
						if (entry.getValue().over()) {
							clearCount.getAndIncrement();
							return true;
						}
						return false;
					});
					logger.info(String.format("ai-sse-clearTimeOutKey 处理完成，共清理异常session KEY [%s] 个", clearCount));
				} catch (Exception ex) {
					logger.error("ai-sse-clearTimeOutKey 异常", ex);
				}
			});
			// The timestamp moves when the sweep is scheduled, not when it finishes.
			lastClearTime = System.currentTimeMillis();
		}
	}

	/**
	 * Returns false for a null or empty handler instead of throwing as getIterator does.
	 */
	public static boolean has(String handler) {
		return !StringUtils.isEmpty(handler) && publishers.containsKey(handler);
	}

	/**
	 * 实时推送
	 * @param handler
	 * @param token
	 */
	public static void pub(String handler, String token) {
		logger.info("SSE push:" + token);
		getIterator(handler).put(token);
	}

	/**
	 * 推送最后一个数据包
	 * @param handler
	 * @param token
	 */
	public static void pubLast(String handler, String token) {
		logger.info("SSE pushlast:" + token);
		LLMTokenIterator iterator = getIterator(handler);
        iterator.putLast(token);
        // After removal, further pub calls with this handler throw because the handler is no
        // longer registered.
        publishers.remove(handler);
    }

	/**
	 * Throws KDBizException for a null, empty or unregistered handler.
	 */
	public static LLMTokenIterator getIterator(String handler) {
		if(StringUtils.isEmpty(handler)) {
			throw new KDBizException("The key of LLMTokenPublisher is empty!");
		}
		if (!publishers.containsKey(handler)) {
			throw new KDBizException("LLMTokenPublisher not exists for handler:" + handler);
		}
		return publishers.get(handler);
	}

	public static void finish(String handler) {
		// An unknown handler is ignored, so finishing twice is a no-op.
		if(publishers.containsKey(handler)) {
			getIterator(handler).finish();
			publishers.remove(handler);
			logger.warn("finished llm message publisher:" + handler);
		}
	}
}
