package com.dorlerex.sdk.channel;

/**
 * loglevel for local logging
 */
public enum LogLevel {

    /**
     * log off
     */
    LOG_OFF(0),
    /**
     * log debug
     */
    LOG_DEBUG(1),
    /**
     * log message
     */
    LOG_MESSAGE(2),
    /**
     * log warning
     */
    LOG_WARNING(3),
    /**
     * log error
     */
    LOG_ERROR(4),
    /**
     * log fatal
     */
    LOG_FATAL(5);

    /**
     * value() returns the constructor code, so codes ascend with severity from LOG_OFF at 0 to
     * LOG_FATAL at 5.
     */
    private int mVal;

    private LogLevel(int value) {
        mVal = value;
    }

    public int value() {
        return mVal;
    }
}
