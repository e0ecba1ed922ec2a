package com.dorlerex.sdk.channel;

/**
 * conference channel role for current user
 */
public enum ChannelRole {

    /**
     * speaking role
     */
    TALKER(0),
    /**
     * listening role
     */
    AUDIENCE(1);
    /**
     * value() gives 0 for talker and 1 for audience, fixed by the constructor rather than the
     * ordinal.
     */
    private int mVal;

    private ChannelRole(int value) {
        mVal = value;
    }

    public int value() {
        return mVal;
    }
}
