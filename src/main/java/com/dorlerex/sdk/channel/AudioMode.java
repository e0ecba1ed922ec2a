package com.dorlerex.sdk.channel;

/**
 * standard audio only mode
 */
public enum AudioMode {
    /**
     * call for best quality voice call
     */
    AUDIO_MODE_CALL(0),
    /**
     * live for best quality voice chat
     */
    AUDIO_MODE_LIVE(1),
    /**
     * mix for mixing local audio with network audio
     */
    AUDIO_MODE_MIX(2),
    /**
     * live2 for best quality voice chat
     */
    AUDIO_MODE_LIVE2(3);

    /**
     * Codes come from the constructor argument, not the ordinal. AudioOutput.setAudioMode stores
     * values above 2 as 0.
     */
    private int mVal = 0;

    private AudioMode(int value) {
        mVal = value;
    }

    public int value() {
        return mVal;
    }
}
