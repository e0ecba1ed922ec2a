package com.dorlerex.sdk.channel;

/**
 * scene mode for SDK inner optimized and service provided
 */
public enum ChannelScene {
    /**
     * talk scene
     */
    QTT_CHANNEL_MAIN_TALK(0),
    /**
     * music scene
     */
    QTT_CHANNEL_MAIN_MUSIC(1),
    /**
     * game scene
     */
    QTT_CHANNEL_MAIN_GAME(2);

    /**
     * value() returns the constructor code, not the ordinal. Reordering the constants does not
     * change the codes.
     */
    private int mVal;

    private ChannelScene(int value) {
        mVal = value;
    }

    public int value() {
        return mVal;
    }
}
