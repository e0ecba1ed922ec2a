/*
 * Turns every ChannelObserver callback into a string in one list so tests can compare whole
 * callback sequences. It also keeps the latest volume array for closer checks. The room-style
 * overloads share names with the channel ones, so their events carry a Room suffix to tell them
 * apart. A few arguments, such as elapsed times and RtcStat, are left out.
 */
package com.dorlerex.sdk.channel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Test helper: records every callback as "name arg1 arg2 ..." in the order they arrive.
 */
public class RecordingObserver implements ChannelObserver {
    public final List<String> events = new ArrayList<>();
    /**
     * Holds the array from the latest onTalkingVolumeIndication or onTalking, kept as delivered,
     * not copied.
     */
    public VolumeInfo[] lastVolumes;

    private void add(String name, Object... args) {
        // String.valueOf renders null as null, enums through toString and booleans as true or
        // false, so a null and an empty string look different.
        String line = Arrays.stream(args).map(String::valueOf).collect(Collectors.joining(" "));
        // add and named lock the same list, so a filtered read never overlaps a write.
        synchronized (events) {
            events.add(args.length == 0 ? name : name + " " + line);
        }
    }

    /** The events whose line starts with prefix. */
    public List<String> named(String prefix) {
        synchronized (events) {
            // Matching is by prefix, so onTalk catches both onTalking and
            // onTalkingVolumeIndication, and onJoinSuccess also catches onJoinSuccessRoom. The
            // result is a new list.
            return events.stream().filter(e -> e.startsWith(prefix)).collect(Collectors.toList());
        }
    }

    public void onJoinSuccess(String channel, long uid, ChannelRole role, boolean stereo, String extra) { add("onJoinSuccess", channel, uid, role, stereo, extra); }
    public void onReJoinSuccess(String channel, long uid, ChannelRole role, boolean stereo, String extra) { add("onReJoinSuccess", channel, uid, role, stereo, extra); }
    public void onOtherJoin(long uid, ChannelRole role, boolean stereo, String extra) { add("onOtherJoin", uid, role, stereo, extra); }
    public void onJoinFail(int resCode, String resStr) { add("onJoinFail", resCode, resStr); }
    public void onConnectionBreak() { add("onConnectionBreak"); }
    public void onConnectionLost() { add("onConnectionLost"); }
    public void onError(int error, String msg) { add("onError", error, msg); }
    public void onWarning(int warn, String msg) { add("onWarning", warn, msg); }
    public void onLeave() { add("onLeave"); }
    public void onOtherLeave(long uid, ChannelRole role, String reason) { add("onOtherLeave", uid, role, reason); }
    public void onTalkingVolumeIndication(VolumeInfo[] speakers, int totalVolume) { lastVolumes = speakers; add("onTalkingVolumeIndication", totalVolume); }
    public void onMuteStatusChanged(long uid, boolean muted, String type) { add("onMuteStatusChanged", uid, muted, type); }
    public void onRoleStatusChanged(long uid, ChannelRole role, String msg) { add("onRoleStatusChanged", uid, role, msg); }
    /**
     * currentStats is left out, so network events compare only on uid, qualities and message.
     */
    public void onNetworkStats(long uid, int txQuality, int rxQuality, RtcStat currentStats, String msg) { add("onNetworkStats", uid, txQuality, rxQuality, msg); }
    public void onAudioRouteChanged(int type) { add("onAudioRouteChanged", type); }
    public void onSoundStateChanged(int type) { add("onSoundStateChanged", type); }
    public void onEffectFinished(int handle) { add("onEffectFinished", handle); }
    public void onUserEnableVideo(long uid, boolean enabled, String msg) { add("onUserEnableVideo", uid, enabled, msg); }
    public void onUserEnableLocalVideo(long uid, boolean enabled, String msg) { add("onUserEnableLocalVideo", uid, enabled, msg); }
    public void onUserMuteVideo(long uid, boolean muted, String msg) { add("onUserMuteVideo", uid, muted, msg); }
    /**
     * Elapsed times are dropped from the video frame events so the strings do not depend on
     * timing.
     */
    public void onFirstLocalVideoFrame(int width, int height, int elapsed, String extra) { add("onFirstLocalVideoFrame", width, height, extra); }
    public void onFirstLocalVideoFramePublished(int elapsed, String extra) { add("onFirstLocalVideoFramePublished", extra); }
    public void onFirstRemoteVideoDecoded(long uid, int width, int height, int elapsed, String extra) { add("onFirstRemoteVideoDecoded", uid, width, height, extra); }
    public void onFirstRemoteVideoFrame(long uid, int width, int height, int elapsed, String extra) { add("onFirstRemoteVideoFrame", uid, width, height, extra); }
    public void onChannelRelayStateChanged(int state, int code) { add("onChannelRelayStateChanged", state, code); }
    /**
     * This is the room overload of onJoinSuccess, recorded as onJoinSuccessRoom with mute and
     * isReconnect last.
     */
    public void onJoinSuccess(String roomName, long userId, ChannelRole role, boolean mute, boolean isReconnect) { add("onJoinSuccessRoom", roomName, userId, role, mute, isReconnect); }
    public void onOtherJoin(long userId, ChannelRole role, boolean mute) { add("onOtherJoinRoom", userId, role, mute); }
    public void onOtherLeave(long userId, ChannelRole role) { add("onOtherLeaveRoom", userId, role); }
    public void onTalking(VolumeInfo[] volumeInfos, int userNum) { lastVolumes = volumeInfos; add("onTalking", userNum); }
    public void onMuteStatusChanged(long userId, boolean mute) { add("onMuteStatusChangedRoom", userId, mute); }
    public void onRoleStatusChanged(long userId, ChannelRole role) { add("onRoleStatusChangedRoom", userId, role); }
    public void onNetworkStats(long userId, int tx, int rx, RtcStat stat) { add("onNetworkStatsRoom", userId, tx, rx); }
}
