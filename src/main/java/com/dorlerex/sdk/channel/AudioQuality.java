package com.dorlerex.sdk.channel;

/**
 * audio quality const value in voice engine
 */
public enum AudioQuality {
    /**
     * speech mono for speech style channel
     */
    AUDIO_QUALITY_SPEECH_MONO(0),

    /**
     * speech stereo for speech style channel
     */
    AUDIO_QUALITY_SPEECH_STEREO(1),

    /**
     * music mono for music style channel
     */
    AUDIO_QUALITY_MUSIC_MONO(2),

    /**
     * music stereo for music style channel
     */
    AUDIO_QUALITY_MUSIC_STEREO(3);

    /**
     * value() returns the code, not the ordinal. Speech uses codes 0 and 1, music uses 2 and 3.
     */
    private int mVal = 0;

    private AudioQuality(int value) {
        mVal = value;
    }

    public int value() {
        return mVal;
    }
}
