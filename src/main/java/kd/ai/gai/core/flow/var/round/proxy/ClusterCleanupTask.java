/*
 * Runs a background loop, started once when the class is initialized, that every eight hours tries
 * to claim a database lock row and, if it wins, deletes round-data records whose expiration time
 * has passed. tryGetLock makes the claim as an optimistic update. It reads the row's version and
 * next clean time, and only when that time has been reached does it bump the version and push the
 * next clean time one day ahead, on the condition that the version is unchanged. Across nodes
 * sharing the database, only the node whose update matches the version proceeds to the delete in
 * executeCleanup.
 */
package kd.ai.gai.core.flow.var.round.proxy;

import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.threads.ThreadPools;

import org.apache.commons.collections4.MapUtils;

/**
 * 分布式任务执行 -- 执行每日清理数据任务
 */
class ClusterCleanupTask {
    private static final Log log = LogFactory.getLog(ClusterCleanupTask.class);
    private static final DBRoute DB_ROUTE = DBRoute.of("aidb");
    private static final String FIELD_VERSION_NUM = "fversion_num";
    private static final String FIELD_NEXT_CLEAN_TIME = "fnext_clean_time";
    //执行间隔 8个小时 单位：毫秒
    private static final long CHECK_INTERVAL_TIMES = 8 * 60 * 60 * 1000L;
    /**
     * Value of fid for the lock row; both the select and the conditional update filter on it.
     */
    private static final long DATA_PK_ID = 2342221159770119168L;

    static {
        // A static initializer runs once per class loading, so this submits the polling loop a
        // single time, and calling init() is enough to trigger it.
        ThreadPools.executeOnce("ClusterCleanupTask", () -> {
            do {
                try {
                    executeCleanup();
                    // Because the sleep comes after the attempt, the first check happens right
                    // away. A node that loses the lock or finds the time not yet due waits another
                    // 8*60*60*1000 = 28,800,000 ms.
                    Thread.sleep(CHECK_INTERVAL_TIMES);
                } catch (InterruptedException e) {
                    // 恢复中断状态并退出线程
                    Thread.currentThread().interrupt();
                    log.error("this thread is interrupted", e);
                    // Returning ends the loop for good, while any other exception is logged and
                    // the loop continues.
                    return;
                } catch (Exception e) {
                    log.error("executeCleanup error", e);
                }
            } while (true);
        });
    }

    /**
     * Has no body; calling it forces class initialization, which runs the static block above.
     */
    public static void init() {
    }

    private static void executeCleanup() {
        // 尝试获取锁
        Optional<Long> currentVersion = tryGetLock();
        if (!currentVersion.isPresent()) {
            log.debug("don't get lock, skip cleanup", currentVersion);
            return;
        }
        try {
            log.debug("start cleanup task", currentVersion);
            // Matches every round-data record, of any cache type, whose expiration time is earlier
            // than now.
            QFilter qFilter = new QFilter(DatabasePersistence.FIELD_EXPIRATION_TIME, "<", new Date());
            //批量删除过期的数据
            int deletedCount = DeleteServiceHelper.delete(DatabasePersistence.ENTITY_NAME, qFilter.toArray());
            log.info("cleanup task success. deletedCount={}", deletedCount);
        } catch (Exception e) {
            log.error("executeCleanup error", e);
        }
    }

    /**
     * 尝试获取锁
     *
     * @return 乐观锁的版本号
     */
    private static Optional<Long> tryGetLock() {
        try {
            // 1. 查询锁记录
            String querySql = "select fversion_num,fnext_clean_time from t_gai_flow_roundcleanlock where fid = ?";
            // The row mapper returns an empty map when no row has this fid, and the isEmpty check
            // below turns that into a skip.
            Map<String, Object> queryResult = DB.query(DB_ROUTE, querySql, new SqlParameter[]{
                            new SqlParameter("fid", Types.BIGINT, DATA_PK_ID)},
                    rs -> {
                        Map<String, Object> _queryResult = new HashMap<>(1);
                        if (rs.next()) {
                            Timestamp _nextCleanTime = rs.getTimestamp(FIELD_NEXT_CLEAN_TIME);
                            long _versionNum = rs.getLong(FIELD_VERSION_NUM);
                            _queryResult.put(FIELD_NEXT_CLEAN_TIME, _nextCleanTime);
                            _queryResult.put(FIELD_VERSION_NUM, _versionNum);
                        }
                        return _queryResult;
                    });

            if (MapUtils.isEmpty(queryResult)) {
                log.error("don't find cache_cleanup_lock data");
                return Optional.empty();
            }

            // 2. 检查是否可以执行清理
            Date nextCleanTime = (Date) queryResult.get(FIELD_NEXT_CLEAN_TIME);
            long versionNum = (long) queryResult.get(FIELD_VERSION_NUM);
            // A null next clean time also skips, so the lock row must hold a time for cleanup to
            // run at all. For example, with a next time of 10:00, a check at 09:59 skips and a
            // check at 10:01 goes on to the update.
            if (nextCleanTime == null || System.currentTimeMillis() < nextCleanTime.getTime()) {
                log.debug("current time is less than next_clean_time, skip cleanup. next_clean_time={}", nextCleanTime);
                return Optional.empty();
            }

            // 3. 进行乐观锁更新（时效是1天后）
            LocalDateTime tomorrow = LocalDateTime.now().plusDays(1);
            Date tomorrowDate = Date.from(tomorrow.atZone(ZoneId.systemDefault()).toInstant());
            // The version in the WHERE clause makes this a compare-and-set. If two nodes both read
            // version 7, the first update moves it to 8, and the second matches no row, gets 0
            // updated rows and backs off.
            String updateSql = "update t_gai_flow_roundcleanlock set fversion_num = fversion_num + 1, fnext_clean_time = ? where fid = ? and fversion_num = ?";
            boolean execute = DB.update(DB_ROUTE, updateSql, new SqlParameter[]{
                    new SqlParameter(FIELD_NEXT_CLEAN_TIME, Types.DATE, tomorrowDate),
                    new SqlParameter("fid", Types.BIGINT, DATA_PK_ID),
                    new SqlParameter(FIELD_VERSION_NUM, Types.BIGINT, versionNum)}) > 0;
            if (!execute) {
                log.debug("fail get lock. version={}", versionNum);
                return Optional.empty();
            } else {
                log.debug("success get lock. version={}", versionNum);
                // Returns the version read before the increment, not the new value.
                return Optional.of(versionNum);
            }
        } catch (Exception e) {
            log.error("tryGetLock error", e);
            return Optional.empty();
        }
    }
}
