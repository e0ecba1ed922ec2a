package com.dorlerex.sdk.channel;

/**
 * volume information
 */
public class VolumeInfo {

    /**
     * user id
     */
    public long uid = 0;
    /**
     * vad speek flag
     */
    public int vad = -1;
    /**
     * volume of user
     */
    public int volume = -1;
    /**
     * user name
     */
    public String name = "";

    /**
     * Until set, uid is 0, vad and volume are -1, and name is an empty string.
     */
    public VolumeInfo() {
    }

    public VolumeInfo(long uid, int vad, int volume, final String name) {
        this.uid = uid;
        this.vad = vad;
        this.volume = volume;
        this.name = name;
    }
}
