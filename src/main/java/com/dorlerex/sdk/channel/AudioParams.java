package com.dorlerex.sdk.channel;

/**
 * audio parameter class for config
 */
public class AudioParams {
    //-1 for keep the previous set or default
    //-2 for undefined
    private int aec_level = -2, aec_mode = -2, aec_way = -2, agc_level = -2, ans_level = -2, aec_delay = -2;
    /**
     * audio_mode has no initializer, so it starts at 0 rather than the -2 sentinel the other
     * fields use. getAudioMode never reports it as unset.
     */
    private int samplerate = -2, channels = -2, audio_mode;
    private int bitrate = -2;
    /**
     * Uses the same -2 sentinel as the int fields, stored as a float.
     */
    private float ng_thres = -2;

    //-1 for user not set, -2 for unknown value
    public int getAecLevel() {
        return aec_level;
    }

    /**
     * Setters here store any value without range checks. The -1 and -2 sentinels pass through
     * unchanged.
     */
    public void setAecLevel(int aec_level) {
        this.aec_level = aec_level;
    }

    //-1 for user not set, -2 for unknown value
    public int getAgcLevel() {
        return agc_level;
    }

    public void setAgcLevel(int agc_level) {
        this.agc_level = agc_level;
    }

    //-1 for user not set, -2 for unknown value
    public int getAnsLevel() {
        return ans_level;
    }

    public void setAnsLevel(int ans_level) {
        this.ans_level = ans_level;
    }

    //-1 for user not set, -2 for unknown value
    public int getAecDelay() {
        return aec_delay;
    }

    public void setAecDelay(int aec_delay) {
        this.aec_delay = aec_delay;
    }

    //-1 for user not set, -2 for unknown value
    public int getSamplerate() {
        return samplerate;
    }

    public void setSamplerate(int samplerate) {
        this.samplerate = samplerate;
    }

    //-1 for user not set, -2 for unknown value
    public int getChannels() {
        return channels;
    }

    /**
     * The channel argument is stored into channels, which getChannels returns.
     */
    public void setChannels(int channel) {
        this.channels = channel;
    }

    //-1 for user not set, -2 for unknown value
    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    //-1 for user not set, -2 for unknown value
    public float getNgThres() {
        return ng_thres;
    }

    public void setNgThres(float ng_thres) {
        this.ng_thres = ng_thres;
    }

    //-1 for user not set, -2 for unknown value
    public int getAecMode() {
        return aec_mode;
    }

    public void setAecMode(int aec_mode) {
        this.aec_mode = aec_mode;
    }

    //-1 for user not set, -2 for unknown value
    public int getAecWay() { return aec_way; }

    public void setAecWay(int aec_way) { this.aec_way = aec_way; }

    //-1 for user not set, -2 for unknown value
    public int getAudioMode() { return audio_mode; }

    /**
     * No sentinel is applied here, so a caller must set this explicitly for a value other than 0.
     */
    public void setAudioMode(int audio_mode) {this.audio_mode = audio_mode;}
}
