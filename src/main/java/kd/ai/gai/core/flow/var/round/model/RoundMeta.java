/*
 * Carries the status and timestamps of one execution round, and fromJson and toJson convert it
 * through fastjson using the no-argument constructor and the getters and setters. init sets
 * INITIALIZING, start sets IN_PROGRESS, and complete, error and stop end the round. Every status
 * method except init also stamps lastUpdateTime, while update stamps the time without changing the
 * status.
 */
package kd.ai.gai.core.flow.var.round.model;

import com.alibaba.fastjson.JSON;

import kd.ai.gai.core.flow.var.round.enums.RoundExecutionStatus;

/**
 * 执行轮次元数据
 */
public class RoundMeta {
    // 轮次ID
    private String roundId;
    // 轮次创建时间
    private long createTime;
    // 最后更新时间
    private long lastUpdateTime;
    // 消耗的token数量
    private long costToken;
    // 流程运行状态
    private RoundExecutionStatus status;

    public RoundMeta() {
    }

    /**
     * costToken is not set here and stays 0 until setCostToken is called.
     */
    public RoundMeta(String roundId, long createTime, long lastUpdateTime, RoundExecutionStatus status) {
        this.roundId = roundId;
        this.createTime = createTime;
        this.lastUpdateTime = lastUpdateTime;
        this.status = status;
    }

    public static RoundMeta fromJson(String json) {
        return JSON.parseObject(json, RoundMeta.class);
    }

    public String toJson() {
        return JSON.toJSONString(this);
    }

    /**
     * Unlike the other status changes, this one leaves lastUpdateTime untouched.
     */
    public void init() {
        this.status = RoundExecutionStatus.INITIALIZING;
    }

    /**
     * 标记执行开始
     */
    public void start() {
        this.lastUpdateTime = System.currentTimeMillis();
        this.status = RoundExecutionStatus.IN_PROGRESS;
    }
    public  void update() {
        this.lastUpdateTime = System.currentTimeMillis();
    }

    /**
     * 标记执行完成
     */
    public void complete() {
        this.lastUpdateTime = System.currentTimeMillis();
        // An ERROR or STOP status wins over completion: the time is still refreshed but the status
        // stays, so calling error() and then complete() leaves ERROR.
        if (getStatus() == RoundExecutionStatus.ERROR||getStatus() == RoundExecutionStatus.STOP){
            return;
        }
        this.status = RoundExecutionStatus.COMPLETED;
    }

    /**
     * 标记执行错误终止
     */
    public void error() {
        this.lastUpdateTime = System.currentTimeMillis();
        this.status = RoundExecutionStatus.ERROR;
    }

    public void stop(){
        this.lastUpdateTime = System.currentTimeMillis();
        this.status = RoundExecutionStatus.STOP;
    }

    public String getRoundId() {
        return roundId;
    }

    public void setRoundId(String roundId) {
        this.roundId = roundId;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public RoundExecutionStatus getStatus() {
        return status;
    }

    public void setStatus(RoundExecutionStatus status) {
        this.status = status;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public long getCostToken() {
        return costToken;
    }

    public void setCostToken(long costToken) {
        this.costToken = costToken;
    }
}
