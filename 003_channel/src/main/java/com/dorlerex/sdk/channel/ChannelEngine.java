package com.dorlerex.sdk.channel;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

import com.dorlerex.sdk.headset.BluetoothHeadsetBroadcastReceiver;
import com.dorlerex.sdk.headset.HeadsetBroadcastReceiver;
import com.dorlerex.sdk.headset.HeadsetPlugManager;
import com.dorlerex.sdk.headset.IHeadsetPlugListener;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Wraps a native channel handle and routes audio when headset state changes. Wired plug events
 * come through HeadsetPlugManager and the ACTION_HEADSET_PLUG receiver; Bluetooth state comes from
 * the headset profile proxy and its broadcasts.
 */
public class ChannelEngine implements IHeadsetPlugListener {
	private static final int BUFSIZE = 10240;
	private static final int VOLUMEUSERSIZE = 20;
	protected long mChannelPtr = 0;
	private ChannelObserver mChannelObserver = null;
	
	private DataObserver mRecordDataObserver = null;
	private DataObserver mPlaybackDataObserver = null;

	private ByteBuffer mRecordByteBuf = null;
	private ByteBuffer mPlaybackByteBuf = null;
	
	private ByteBuffer mVolumeEventByteBuf = null;

	/**
	 * Filled once and reused on every onTalking call, so observers see the same objects
	 * overwritten each round.
	 */
	private VolumeInfo[] mVolumeInfos =  new VolumeInfo[VOLUMEUSERSIZE];
	private static final Object mutex = new Object();
	private Context mContext = null;
	private AudioManager mAudioManager = null;
	
	private boolean hasWiredHeadset = false;
	private boolean hasBluetoothHeadset = false;
	
	private HeadsetBroadcastReceiver mHeadsetListener = null;
	private BluetoothAdapter mBtAdapter = null;
	private BluetoothProfile mBluetoothProfile = null;
	private BluetoothHeadsetBroadcastReceiver mBluetoothHeadsetBroadcastListener = null;
	
	/**
	 * Single-threaded, so bursts of plug events are handled one after another, each with its own
	 * wait.
	 */
	private ExecutorService headsetPluggedExecutor = null;
	private boolean headsetPluggedRunning = false;
	
	/**
	 * Routing happens about one second after the event, not at once. The choice uses the headset
	 * flags as they stand at the end of that wait.
	 */
	private void headsetPlugged(boolean plugged) {
		// Null once shutDownHeadsetMonitor has run, so late events are dropped.
		if(null == headsetPluggedExecutor) return;
		
		try {
			
			headsetPluggedExecutor.execute(new Runnable() {
				@Override
				public void run() {
					int count = 0;
					// Sleeps 1 ms up to 999 times. It exits early if the channel is deleted or the
					// monitor stops.
					while(0 != mChannelPtr &&  null != mContext && headsetPluggedRunning &&  ++count < 1000) {
						try {
							Thread.sleep(1);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					
					// A stopped monitor or deleted channel skips routing, so a queued task never
					// calls native code with a cleared handle.
					if(0 == mChannelPtr || null == mContext || !headsetPluggedRunning) {
						//ending
					}else if(hasBluetoothHeadset) {
						Log.d("qtt_rtc", "headsetPlugged 蓝牙");
						routeAudioTo(3);
					}else if(!hasWiredHeadset) {
						Log.d("qtt_rtc", "headsetPlugged 扬声器");
						routeAudioTo(0);
					}else {
						Log.d("qtt_rtc", "headsetPlugged 听筒");
						routeAudioTo(2);
					}
					Log.d("qtt_debug", "headsetPlugged finish running " + Thread.currentThread().getId());
				}
			});
		}catch(RejectedExecutionException rxp) {
			Log.d("qtt_error", "headsetPluggedExecutor execute failed: " + rxp.getMessage());
		}
	}
	
	/**
	 * channelPtr is used as-is for every native call; nothing here checks it against 0.
	 */
	protected ChannelEngine(Context context, long channelPtr) {
		mContext = context;
		mChannelPtr = channelPtr;
		
		for(int i = 0; i < VOLUMEUSERSIZE; i++) {
			VolumeInfo tmp = new VolumeInfo();
			mVolumeInfos[i] = tmp;
		}

		//创建音频管理器
		mAudioManager = (AudioManager) mContext.getSystemService(android.content.Context.AUDIO_SERVICE);
		
		// The executor and running flag are set before any listener is registered. A callback
		// arriving early would otherwise be dropped by the null check in headsetPlugged.
		headsetPluggedExecutor = Executors.newSingleThreadExecutor();
		headsetPluggedRunning = true;
		HeadsetPlugManager.getInstance().registerHeadsetPlugListener(this);
		mHeadsetListener = new HeadsetBroadcastReceiver();
		mContext.registerReceiver(mHeadsetListener, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

		// 获取蓝牙的监听以及检查当前耳机是否连接
		mBluetoothHeadsetBroadcastListener = new BluetoothHeadsetBroadcastReceiver();
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		// 2 is BluetoothProfile.STATE_CONNECTED. The proxy is only requested when a headset is
		// already connected at construction.
		if (mBtAdapter != null && 2 == mBtAdapter.getProfileConnectionState(BluetoothProfile.HEADSET)) {// 如果已经连接
			BluetoothProfile.ServiceListener mBluetoothHeadsetListener = new BluetoothProfile.ServiceListener() {
				@Override
				public void onServiceConnected(int profile, BluetoothProfile headset) {
					if (profile == BluetoothProfile.HEADSET) {
						mBluetoothProfile = headset;
						List<BluetoothDevice> devices = headset.getConnectedDevices();
						// A proxy with an empty device list counts as no Bluetooth headset.
						hasBluetoothHeadset = null != devices && devices.size() > 0;
						Log.d("qtt_rtc", "onServiceConnected " + profile + " " + headset 
								+ ", hasBluetoothHeadset=" + hasBluetoothHeadset);

						headsetPlugged(hasBluetoothHeadset);
					}
				}

				@Override
				public void onServiceDisconnected(int profile) {
					Log.d("qtt_rtc", "onServiceDisconnected " + profile);
					// The profile is lost, so routing falls back to the wired or default choice.
					mBluetoothProfile = null;
					hasBluetoothHeadset = false;
					
					headsetPlugged(hasBluetoothHeadset);
				}
			};
			mBtAdapter.getProfileProxy(mContext, mBluetoothHeadsetListener, BluetoothProfile.HEADSET);
			mBtAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
		}

		IntentFilter i = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
		i.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
		i.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
		// Covers headsets that connect after construction, including when no proxy was requested
		// above.
		mContext.registerReceiver(mBluetoothHeadsetBroadcastListener, i);
	}
	
	public int setAudioConfig(AudioQuality quaity, AudioMode mode) {
		return nativeSetAudioConfig(mChannelPtr, quaity.value(), mode.value());
	}

	public int setObserver(ChannelObserver observer) {
		mChannelObserver = observer;
		return nativeSetObserver(mChannelPtr);
	}
	
	public int setUid(long uid) {
		return nativeSetUid(mChannelPtr, uid);
	}

	
	/**
	 * The 10240-byte direct buffer is allocated once and shared with native code. Later calls swap
	 * only the observer, and recordOnData hands this same buffer to it.
	 */
	public synchronized int setRecordDataObserver(DataObserver observer, long observerId, int samplerate, int channels, int bufSize) {
		if(null == mRecordByteBuf) mRecordByteBuf = ByteBuffer.allocateDirect(BUFSIZE);
		mRecordDataObserver = observer;
		return nativeSetRecordDataObserver(mChannelPtr, mRecordByteBuf, observerId, samplerate, channels, bufSize);
	}
	
	public synchronized int setPlaybackDataObserver(DataObserver observer, long observerId, int samplerate, int channels, int bufSize) {
		if(null == mPlaybackByteBuf) mPlaybackByteBuf = ByteBuffer.allocateDirect(BUFSIZE);
		mPlaybackDataObserver = observer;
		return nativeSetPlaybackDataObserver(mChannelPtr, mPlaybackByteBuf, observerId, samplerate, channels, bufSize);
	}
	
	public int setVolumeDectection(int inervalMs){
		if(null ==  mVolumeEventByteBuf) {
			// Little-endian so that getInt in onTalking reads the ints in the byte order this
			// buffer is set to.
			mVolumeEventByteBuf = (ByteBuffer) ByteBuffer.allocateDirect(BUFSIZE);
			mVolumeEventByteBuf.order(ByteOrder.LITTLE_ENDIAN);
		}
		
		return nativeSetVolumeDectection(mChannelPtr, mVolumeEventByteBuf, inervalMs);
	}

	//设置扬声器（0、关闭, 1、开启）
	public int setSpeakerOn(boolean on) {
		return nativeSetSpeakerOn(mChannelPtr, on);
	}
	
	//获取当前音频输出模式（0、听筒模式, 1、扬声器模式）
	public boolean isSpeakerOn() {
		if(null == mAudioManager) return false;

		return mAudioManager.isSpeakerphoneOn();
	}

	public int join(String roomName, String pin) {
		return nativeJoin(mChannelPtr, roomName, pin);
	}
	
	/**
	 * The observer is notified before the native route call and regardless of its result.
	 */
	private int routeAudioTo(int mode) {
		if (mChannelObserver != null) mChannelObserver.onAudioRouteChanged(mode);
		return nativeRouteAudioTo(mChannelPtr, mode);
	}
	
	public int changeRole(ChannelRole role) {
		return nativeChangeRole(mChannelPtr, role.value());
	}

	public int  mute(long  uid, boolean mute) {
		return nativeMute(mChannelPtr, uid, mute);
	}
	
	public int muteAllRemote(boolean mute) {
		return nativeMuteAllRemote(mChannelPtr, mute);
	}
	
	public int adjustUserVolume(long  uid, int vol) {
		return nativeAdjustUserVolume(mChannelPtr, uid, vol);
	}
	
	public int adjustMicVolume(int vol) {
		return nativeAdjustMicVolume(mChannelPtr, vol);
	}

	public int adjustPlayVolume(int vol) {
		return nativeAdjustPlayVolume(mChannelPtr, vol);
	}
	
	public int startRecord(String wavFile) {
		return nativeStartRecord(mChannelPtr, wavFile);
	}
	
	public int stopRecord() {
		return nativeStopRecord(mChannelPtr);
	}
	
	public int enableInEarMonitoring(boolean enable) {
		return nativeEnableInEarMonitoring(mChannelPtr, enable);
	}
	
	public int setInEarMonitoringVolume(int volume) {
		return nativeSetInEarMonitoringVolume(mChannelPtr, volume);
	}

	public int leave() {
		return nativeLeave(mChannelPtr);
	}
	
	public int playSound(String filePath, int cycle, boolean publish) {
		return nativePlaySound(mChannelPtr, filePath, cycle, publish);
	}
	
	public int stopSound() {
		return nativeStopSound(mChannelPtr);
	}
	
	public int pauseSound() {
		return nativePauseSound(mChannelPtr);
	}
	
	public int resumeSound() {
		return nativeResumeSound(mChannelPtr);
	}
	
	public int setSoundPosition(int pos) {
		return nativeSetSoundPosition(mChannelPtr, pos);
	}
	
	public int getSoundPosition() {
		return nativeGetSoundPosition(mChannelPtr);
	}
	
	public int getSoundDuration() {
		return nativeGetSoundDuration(mChannelPtr);
	}
	
	public int setSoundPitch(int pitch) {
		return nativeSetSoundPitch(mChannelPtr, pitch);
	}
	
	public int setSoundVolume(int vol) {
		return nativeSetSoundVolume(mChannelPtr, vol);
	}
	
	public int setSoundPlayoutVolume(int vol) {
		return nativeSetSoundPlayoutVolume(mChannelPtr, vol);
	}
	
	public int setSoundPublishVolume(int vol) {
		return nativeSetSoundPublishVolume(mChannelPtr, vol);
	}
	
	public int getSoundPlayoutVolume() {
		return nativeGetSoundPlayoutVolume(mChannelPtr);
	}
	
	public int getSoundPublishVolume() {
		return nativeGetSoundPublishVolume(mChannelPtr);
	}
	
	public int playEffect(int effectId, String filePath,  int cycle, boolean publish) {
		return nativePlayEffect(mChannelPtr, effectId, filePath, cycle, publish);
	}
	
	public int stopEffect(int effectId) {
		return nativeStopEffect(mChannelPtr, effectId);
	}
	
	public int stopAllEffects() {
		return nativeStopAllEffects(mChannelPtr);
	}
	
	public int pauseEffect(int effectId) {
		return nativePauseEffect(mChannelPtr, effectId);
	}
	
	public int pauseAllEffects() {
		return nativePauseAllEffects(mChannelPtr);
	}
	
	public int resumeEffect(int effectId) {
		return nativeResumeEffect(mChannelPtr, effectId);
	}
	
	public int resumeAllEffects() {
		return nativeResumeAllEffects(mChannelPtr);
	}
	
	public int getEffectsVolume() {
		return nativeGetEffectsVolume(mChannelPtr);
	}
	
	public int setEffectsVolume(int volume) {
		return nativeSetEffectsVolume(mChannelPtr, volume);
	}
	
	public int setVolumeOfEffect(int effectId, int vol) {
		return nativeSetVolumeOfEffect(mChannelPtr, effectId, vol);
	}
	
	public void shutDownHeadsetMonitor() {
		// Cleared first so a task waiting in headsetPlugged leaves its loop and skips routing.
		headsetPluggedRunning = false;
		if(null !=  headsetPluggedExecutor && !headsetPluggedExecutor.isShutdown()) {
			headsetPluggedExecutor.shutdown();
			headsetPluggedExecutor = null;
		}

		// Each teardown step has its own try, so a failure in one still lets the others run.
		try {
			if(null != mBtAdapter) {
				mBtAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothProfile);
				mBluetoothProfile = null;
				mBtAdapter = null;
			}
		}catch(Exception e) {
			//ignor
		}
		
		try {
			if(null != mBluetoothHeadsetBroadcastListener) {
				mContext.unregisterReceiver(mBluetoothHeadsetBroadcastListener);
				mBluetoothHeadsetBroadcastListener = null;
			}
		}catch(Exception e) {
			//ignor
		}
		
		try {
			if(null != mHeadsetListener) {
				mContext.unregisterReceiver(mHeadsetListener);
				mHeadsetListener = null;
			}
		}catch(Exception e) {
			//ignor
		}
		
		HeadsetPlugManager.getInstance().unregisterHeadsetPlugListener(this);
	}
	
	/**
	 * The headset monitor is stopped before the handle is zeroed. A running routing task then
	 * stops on the flag rather than on a zero pointer. After this, native calls receive 0.
	 */
	public void delete() {
		shutDownHeadsetMonitor();
		
		mContext = null;
		mChannelPtr = 0;
	}

	// 此类使用的接口
	private void onJoinSuccess(String roomName, long uid, int roleVal, boolean muted, boolean isReconnect) {
		// All callbacks are no-ops until setObserver stores an observer.
		if (mChannelObserver != null) {
			// Role value 0 maps to TALKER; any other value maps to AUDIENCE.
			ChannelRole role = (roleVal == 0 ? ChannelRole.TALKER : ChannelRole.AUDIENCE);
			mChannelObserver.onJoinSuccess(roomName, uid, role, muted, isReconnect);
		}
	}

	// 此类使用的接口
	private void onJoinFail(int code, String message) {
		if (mChannelObserver != null)mChannelObserver.onJoinFail(code, message);
	}

	// 此类使用的接口
	private void onLeave() {
		if (mChannelObserver != null)mChannelObserver.onLeave();
	}

	// 此类使用的接口
	private void onConnectionBreak() {
		if (mChannelObserver != null)mChannelObserver.onConnectionBreak();
	}

	// 此类使用的接口
	private void onConnectionLost() {
		if (mChannelObserver != null)mChannelObserver.onConnectionLost();
	}

	// 此类使用的接口
	private void onError(int err, String masg) {
		if (mChannelObserver != null)mChannelObserver.onError(err, masg);
	}

	// 此类使用的接口
	private void onWarning(int warn, String masg) {
		if (mChannelObserver != null)mChannelObserver.onWarning(warn, masg);
	}

	// 此类使用的接口
	private void onOtherJoin(long uid, int roleVal, boolean mute) {
		if (mChannelObserver != null){
			ChannelRole role = (roleVal == 0 ? ChannelRole.TALKER : ChannelRole.AUDIENCE);
			mChannelObserver.onOtherJoin(uid, role, mute);
		}
	}

	/**
	 * Each user takes three ints (uid, vad, volume), or 12 bytes. userNum must not exceed
	 * VOLUMEUSERSIZE (20), which is at most 240 bytes.
	 */
	private void onTalking(int userNum) {
		if (mChannelObserver != null){
			// 拷贝到历史数据
			mVolumeEventByteBuf.rewind();
			for(int i = 0; i < userNum; i++) {
				mVolumeInfos[i].uid = mVolumeEventByteBuf.getInt();
				mVolumeInfos[i].vad = mVolumeEventByteBuf.getInt();
				mVolumeInfos[i].volume = mVolumeEventByteBuf.getInt();
			}
			
			// Resets position and limit for the next round of data.
			mVolumeEventByteBuf.clear();

			mChannelObserver.onTalking(mVolumeInfos, userNum);
		}
	}

	
	// 此类使用的接口
	private void onMuteStatusChanged(long uid, boolean mute) {
		if (mChannelObserver != null)mChannelObserver.onMuteStatusChanged(uid, mute);
	}

	// 此类使用的接口
	private void onRoleStatusChanged(long uid, int roleVal) {
		if (mChannelObserver != null){
			ChannelRole role = (roleVal == 0 ? ChannelRole.TALKER : ChannelRole.AUDIENCE);
			mChannelObserver.onRoleStatusChanged(uid, role);
		}
	}

	// 此类使用的接口
	private void onNetworkStats(long uid, int uplink, int downlink, int upLossRate, int downLossRate, int rttAverage, int jitter) {
		if (mChannelObserver != null){
			RtcStat stat = new RtcStat(upLossRate, downLossRate, rttAverage, jitter);
			mChannelObserver.onNetworkStats(uid, uplink, downlink, stat);
		}
	}

	private void onOtherLeave(long uid, int roleVal) {
		if (mChannelObserver != null){
			ChannelRole role = (roleVal == 0 ? ChannelRole.TALKER : ChannelRole.AUDIENCE);
			mChannelObserver.onOtherLeave(uid, role);
		}
	}
	
	private void onAudioRouteChanged(int route) {
		if (mChannelObserver != null) mChannelObserver.onAudioRouteChanged(route);
	}
	
	private void onSoundStateChanged(int state) {
		if (mChannelObserver != null) mChannelObserver.onSoundStateChanged(state);
	}
	
	private void onEffectFinished(int effectId) {
		if(null != mChannelObserver) mChannelObserver.onEffectFinished(effectId);
	}
	
	/**
	 * Returns false when no record observer is set.
	 */
	private boolean recordOnData(int len, long observerId) {
		if(null != mRecordDataObserver) return mRecordDataObserver.onData(mRecordByteBuf, len, observerId);
		return false;
	}
	
	private boolean playbackOnData(int len, long observerId) {
		if(null != mPlaybackDataObserver) return mPlaybackDataObserver.onData(mPlaybackByteBuf, len, observerId);
		return false;
	}

	private native int nativeSetAudioConfig(long ptr, int quality, int mode);
	private native int nativeSetObserver(long ptr);
	private native int nativeSetUid(long ptr, long uid);
	
	private native int nativeSetRecordDataObserver(long ptr, ByteBuffer byteBuffer, long ovserverId, int samplerate, int channels, int bufSize);
	private native int nativeSetPlaybackDataObserver(long ptr, ByteBuffer byteBuffer, long observerId, int samplerate, int channels, int bufSize);
	private native int nativeSetVolumeDectection(long ptr, ByteBuffer byteBuffer, int inervalMs);
	private native int nativeSetSpeakerOn(long ptr, boolean on);
	private native int nativeRouteAudioTo(long ptr, int mode);
	private native int nativeJoin(long ptr, String roomName, String pin);
	private native int nativeChangeRole(long ptr, int role);
	private native int nativeMute(long ptr, long  uid, boolean mute);
	private native int nativeMuteAllRemote(long ptr, boolean mute);
	private native int nativeAdjustUserVolume(long ptr, long  uid, int vol);
	private native int nativeAdjustMicVolume(long ptr, int vol);
	private native int nativeAdjustPlayVolume(long ptr, int vol);
	private native int nativeStartRecord(long ptr, String wavFile);
	private native int nativeStopRecord(long ptr);
	private native int nativeEnableInEarMonitoring(long ptr, boolean enable);
	private native int nativeSetInEarMonitoringVolume(long ptr, int volume);
	private native int nativeLeave(long ptr);
	
	private native int nativePlaySound(long ptr, String filePath, int cycle, boolean publish);
	private native int nativeStopSound(long ptr);
	private native int nativePauseSound(long ptr);
	private native int nativeResumeSound(long ptr);
	private native int nativeSetSoundPosition(long ptr, int pos);
	private native int nativeGetSoundPosition(long ptr);
	private native int nativeGetSoundDuration(long ptr);
	private native int nativeSetSoundPitch(long ptr, int pitch);
	private native int nativeSetSoundVolume(long ptr, int vol);
	private native int nativeSetSoundPlayoutVolume(long ptr, int vol);
	private native int nativeSetSoundPublishVolume(long ptr, int vol);
	private native int nativeGetSoundPlayoutVolume(long ptr);
	private native int nativeGetSoundPublishVolume(long ptr);
	
	private native int nativePlayEffect(long ptr, int effectId, String filePath,  int cycle, boolean publish);
	private native int nativeStopEffect(long ptr, int effectId);
	private native int nativeStopAllEffects(long ptr);
	private native int nativePauseEffect(long ptr, int effectId);
	private native int nativePauseAllEffects(long ptr);
	private native int nativeResumeEffect(long ptr, int effectId);
	private native int nativeResumeAllEffects(long ptr);
	private native int nativeGetEffectsVolume(long ptr);
	private native int nativeSetEffectsVolume(long ptr, int volume);
	private native int nativeSetVolumeOfEffect(long ptr, int effectId, int vol);
	
	@Override
	public void notifyWiredHeadsetPlugged(boolean plugged) {
		// The flag is set before queuing, so the delayed routing task sees the new state.
		hasWiredHeadset = plugged;
		Log.d("qtt_rtc", "有线耳机连接： " + plugged);
		headsetPlugged(hasWiredHeadset);
	}
	
	@Override
	public void notifyBluetoothHeadsetPlugged(boolean plugged) {
		Log.d("qtt_rtc", "蓝牙耳机连接： " + plugged);
		hasBluetoothHeadset = plugged;
		headsetPlugged(hasBluetoothHeadset);
	}
}
