package com.dorlerex.sdk.channel;

/**
 * network statics information
 */
public class RtcStat {
    /**
     * up user loss rate
     */
    public int mUpLossRate = 0;
    /**
     * down user loss rate
     */
    public int mDownLossRate = 0;
    /**
     * rtt average
     */
    public int mRttAverage = 0;
    /**
     * jitter value
     */
    public int mJitter = 0;

    /**
     * The no-argument form leaves every statistic at 0.
     */
    public RtcStat() {
    }

    /**
     * Arguments map in order to up loss, down loss, rtt and jitter.
     */
    public RtcStat(int upLoss, int downLoss, int rtt, int jitter) {
        this.mUpLossRate = upLoss;
        this.mDownLossRate = downLoss;
        this.mRttAverage = rtt;
        this.mJitter = jitter;
    }
}
