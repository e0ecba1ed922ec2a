package com.dorlerex.sdk.channel;

/**
 * Callbacks for channel, user, network and playback events.
 */
public interface ChannelObserver {
	public void onJoinSuccess(String roomName, long userId, ChannelRole role, boolean mute, boolean isReconnect);
	public void onOtherJoin(long userId, ChannelRole role, boolean mute);         //userId加入房间
	public void onJoinFail(int err, String message);   //用户加入失败
	public void onConnectionBreak();   
	public void onConnectionLost();
	public void onError(int err, String message);
	public void onWarning(int warn, String message);
	public void onLeave();    //离开房间时触发
	public void onOtherLeave(long userId, ChannelRole role);    //其他人离开房间时触发
	/**
	 * volumeInfos is reused between calls, and only the first userNum entries are current. Copy
	 * the values if they must outlive the callback.
	 */
	public void onTalking(VolumeInfo[] volumeInfos, int userNum);   //会议中其他人的发言音量回调
	public void onMuteStatusChanged(long userId, boolean mute);       //用户Mute状态发生改变
	public void onRoleStatusChanged(long userId, ChannelRole role);     //用户角色状态发生改变
	public void onNetworkStats(long userId, int tx, int rx, RtcStat stat);
	public void onAudioRouteChanged(int route);
	public void onSoundStateChanged(int state);
	public void onEffectFinished(int effectId);
}
