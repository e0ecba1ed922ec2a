package com.dorlerex.sdk.channel;

import java.nio.ByteBuffer;

/**
 * Audio data callback; both methods receive a timestamp with each call.
 */
public interface DataObserver {

    /**
     * 收到音频数据
     * @param timestamp 时间戳
     */
    boolean onData(ByteBuffer audioData, int length, long timestamp);

    /**
     * @param timestamp 时间戳
     */
    boolean dataEnabled(long timestamp);
}
