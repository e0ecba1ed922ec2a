package com.dorlerex.sdk.channel;

/**
 * observe the channel callback
 */
public interface ChannelObserver {
    /**
     * called when join success
     *
     * @param channel channel name
     * @param uid     user id
     * @param role    user role
     * @param withVideo is video enabled or not
     * @param extra   the extra info
     */
    void onJoinSuccess(String channel, long uid, ChannelRole role, boolean withVideo, String extra);

    /**
     * called when rejoin success
     *
     * @param channel channel name
     * @param uid     user id
     * @param role    user role
     * @param withVideo is video enabled or not
     * @param extra   the extra info
     */
    void onReJoinSuccess(String channel, long uid, ChannelRole role, boolean withVideo, String extra);

    /**
     * another user joined notify with info
     *
     * @param uid    user id
     * @param role   user role
     * @param enabledVideo is video enabled or not
     * @param extra  the extra info
     */
    void onOtherJoin(long uid, ChannelRole role, boolean enabledVideo, String extra);

    /**
     * called when join fail
     *
     * @param resCode result code
     * @param resStr  result string
     */
    void onJoinFail(int resCode, String resStr);

    /**
     * called when connection is broken
     */
    void onConnectionBreak();

    /**
     * called when connection is lost
     */
    void onConnectionLost();

    /**
     * invoked when error occurred
     *
     * @param error error code
     * @param msg   error string
     */
    void onError(int error, String msg);

    /**
     * invoked when warning occurred
     *
     * @param warn warning code
     * @param msg  warning string
     */
    void onWarning(int warn, String msg);

    /**
     * called when leave channel task is done
     */
    void onLeave();

    /**
     * another user left channel
     *
     * @param uid    user id
     * @param role   user role
     * @param userName user name
     */
    void onOtherLeave(long uid, ChannelRole role, String userName);

    /**
     * the array contains a {@code VolumeInfo} object for each speaker.
     *
     * @param speakers    array of speakers with volume info
     * @param userNum     the number of current entries in speakers
     */

    void onTalkingVolumeIndication(VolumeInfo[] speakers, int userNum);

    /**
     * notify the mute status of current user
     *
     * @param uid   user id
     * @param muted is muted or not
     * @param userName user name
     */
    void onMuteStatusChanged(long uid, boolean muted, String userName);

    /**
     * notify the role status of current user
     *
     * @param uid  user id
     * @param role user role
     * @param msg  reserved
     */
    void onRoleStatusChanged(long uid, ChannelRole role, String msg);

    /**
     * Reports the statistics of the current network.
     *
     * @param uid          user id
     * @param txQuality    the up quality
     * @param rxQuality    the rx quality
     * @param currentStats the current net statics
     * @param msg          reserved
     */
    void onNetworkStats(long uid, int txQuality, int rxQuality, RtcStat currentStats, String msg);

    /**
     * called on audio route changed
     *
     * @param type audio route type
     */
    void onAudioRouteChanged(int type);

    /**
     * called when local audio state changed
     *
     * @param type sound state type
     */
    void onSoundStateChanged(int type);

    /**
     * called when effect finished
     *
     * @param handle effect handle
     */
    void onEffectFinished(int handle);

    /*****************Video methods****************/

    /**
     * called when remoteUser enable or disable his video encoding
     *
     * @param uid     user id
     * @param enabled enabled or not
     * @param msg     the message
     */
    void onUserEnableVideo(long uid, boolean enabled, String msg);

    /**
     * called when remoteUser enable or disable his video capturing
     *
     * @param uid     user id
     * @param enabled enabled or not
     * @param msg     the message
     */
    void onUserEnableLocalVideo(long uid, boolean enabled, String msg);

    /**
     * called when remoteUser disable his video sending
     *
     * @param uid   user id
     * @param muted muted or not
     * @param msg   the message
     */
    void onUserMuteVideo(long uid, boolean muted, String msg);

    /**
     * called when get first video local frame
     *
     * @param width   video width
     * @param height  video height
     * @param elapsed elapsed ms from join channel to got the frame
     * @param extra   the extra info
     */
    void onFirstLocalVideoFrame(int width, int height, int elapsed, String extra);


    /**
     * called when get first video frame from local camera
     *
     * @param elapsed elapsed ms from join channel to got the frame
     * @param extra   the extra info
     */
    void onFirstLocalVideoFramePublished(int elapsed, String extra);

    /**
     * called when get first remote video frame
     *
     * @param uid     user id
     * @param width   video width
     * @param height  video height
     * @param elapsed elapsed time from join channel
     * @param extra   the extra info
     */
    void onFirstRemoteVideoDecoded(long uid, int width, int height, int elapsed, String extra);

    /**
     * called when render got first remote video frame
     *
     * @param uid     user id
     * @param width   video width
     * @param height  video height
     * @param elapsed elapsed time from join channel
     * @param extra   the extra info
     */
    void onFirstRemoteVideoFrame(long uid, int width, int height, int elapsed, String extra);

    /**
     * called when the channel relay state is changed
     *
     * @param state result state code
     * @param code  result code
     */
    void onChannelRelayStateChanged(int state, int code);

    /******** Room forms of the callbacks (setUid and join(roomName, pin)) ********/
    public void onJoinSuccess(String roomName, long userId, ChannelRole role, boolean mute, boolean isReconnect);
    public void onOtherJoin(long userId, ChannelRole role, boolean mute);         //userId加入房间
    public void onOtherLeave(long userId, ChannelRole role);    //其他人离开房间时触发
    /**
     * volumeInfos is reused between calls, and only the first userNum entries are current. Copy
     * the values if they must outlive the callback.
     */
    public void onTalking(VolumeInfo[] volumeInfos, int userNum);   //会议中其他人的发言音量回调
    public void onMuteStatusChanged(long userId, boolean mute);       //用户Mute状态发生改变
    public void onRoleStatusChanged(long userId, ChannelRole role);     //用户角色状态发生改变
    public void onNetworkStats(long userId, int tx, int rx, RtcStat stat);
}
