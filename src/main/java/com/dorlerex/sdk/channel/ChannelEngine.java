/*
 * Wraps a native voice and video channel engine as a single process-wide object whose public
 * methods mostly forward to native calls together with the native handle mChannelPtr.
 * GetChannelInstance first hands the device's sample rate, buffer sizes and DNS servers to native
 * code, then builds the one instance. That instance listens for wired and Bluetooth headset
 * changes and call-volume changes, and sends each headset change through a single-thread executor
 * that picks an audio route. Native code reports back through the private on* and *OnData methods.
 * These turn integer roles into ChannelRole, pass events to the stored ChannelObserver, and
 * exchange PCM and volume data through direct ByteBuffers that this class allocates and shares
 * with native code. Destroy and delete undo all of this, holding the static mutex that also guards
 * creation and routing.
 */
package com.dorlerex.sdk.channel;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import com.dorlerex.sdk.headset.BluetoothHeadsetBroadcastReceiver;
import com.dorlerex.sdk.headset.HeadsetBroadcastReceiver;
import com.dorlerex.sdk.headset.HeadsetPlugManager;
import com.dorlerex.sdk.headset.IHeadsetPlugListener;
import com.dorlerex.sdk.util.DnsServersDetector;
import com.dorlerex.sdk.util.VolumeChangeReceiver;
import com.dorlerex.sdk.video.Camera1Enumerator;
import com.dorlerex.sdk.video.CameraCapturer;
import com.dorlerex.sdk.video.CapturerObserver;
import com.dorlerex.sdk.video.EglBase;
import com.dorlerex.sdk.video.EglRenderer;
import com.dorlerex.sdk.video.GlRectDrawer;
import com.dorlerex.sdk.video.JavaI420Buffer;
import com.dorlerex.sdk.video.NV12Buffer;
import com.dorlerex.sdk.video.NV21Buffer;
import com.dorlerex.sdk.video.RendererCommon;
import com.dorlerex.sdk.video.SurfaceTextureHelper;
import com.dorlerex.sdk.video.SurfaceViewRenderer;
import com.dorlerex.sdk.video.TextureBufferImpl;
import com.dorlerex.sdk.video.TextureViewRenderer;
import com.dorlerex.sdk.video.VideoFrame;
import com.dorlerex.sdk.video.YuvConverter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Implements IHeadsetPlugListener so that HeadsetPlugManager can report wired and Bluetooth
 * headset changes through notifyWiredHeadsetPlugged and notifyBluetoothHeadsetPlugged, which
 * update the shared headset flags and queue a route task.
 */
public class ChannelEngine implements IHeadsetPlugListener {

    /**
     * The single engine that GetChannelInstance hands out. It is read and replaced under mutex in
     * GetChannelInstance, Destroy, delete, CreateRendererView and CreateTextureView, and it is
     * null before the first successful creation and after Destroy.
     */
    protected static ChannelEngine instance = null;

    /**
     * Fallback output sample rate, used below API 17 or when AudioManager reports no
     * PROPERTY_OUTPUT_SAMPLE_RATE.
     */
    private final static int DEFAULT_SAMPLE_RATE_HZ = 16000;
    /**
     * 16-bit PCM means 2 bytes per sample per channel. The frame-size helpers divide byte counts
     * by this to get frames.
     */
    private static final int BITS_PER_SAMPLE = 16;
    /**
     * Fallback frames-per-buffer for the low-latency path, used below API 17 or when the property
     * is missing.
     */
    private static final int DEFAULT_FRAME_PER_BUFFER = 256;
    /**
     * Capacity in bytes of each direct buffer shared with native code: record, playback, external
     * record, external playback and volume events. A copy into one of them larger than this throws
     * BufferOverflowException.
     */
    private final static int BUFSIZE = 10240;
    /**
     * Length of the name and VolumeInfo arrays that the volume callbacks fill by index, one entry
     * per reported user.
     */
    private final static int VOLUMEUSERSIZE = 20;

    static {
        // Runs once when the class is initialized, so the native library is loaded before any
        // native method below can be called. A failed load surfaces as UnsatisfiedLinkError during
        // class initialization.
        System.loadLibrary("DorleRex");
    }

    /**
     * Native engine handle passed to nearly every native call. 0 means no engine: the constructor
     * sets it, delete sets it back to 0, and the headset route task stops waiting once it reads 0.
     */
    protected long mChannelPtr = 0;
    /**
     * Receives every forwarded event. setObserver replaces it, and GetChannelInstance calls
     * setObserver each time, so the most recent caller's observer wins.
     */
    private ChannelObserver mChannelObserver = null;
    /**
     * Each of these observers is paired with one direct buffer below. The matching *OnData
     * callback hands that buffer to the observer.
     */
    private DataObserver mRecordDataObserver = null;
    private DataObserver mPlaybackDataObserver = null;
    private DataObserver mExternalPlaybackDataObserver = null;
    /**
     * Direct buffers are allocated lazily on the first matching setter call and then kept and
     * reused for the life of the instance, so native code can keep writing into the same memory.
     */
    private ByteBuffer mRecordByteBuf = null;
    private ByteBuffer mPlaybackByteBuf = null;
    private ByteBuffer mVolumeEventByteBuf = null;
    private ByteBuffer mExternalRecordByteBuf = null;
    private ByteBuffer mExternalPlaybackByteBuf = null;

    /**
     * Passed to native code in setVolumeDetection. onTalkingVolumeIndication reads the name for
     * user i from slot i.
     */
    private String[] mVolumeUserName = new String[VOLUMEUSERSIZE];
    /**
     * Twenty preallocated VolumeInfo objects. They are overwritten in place on every volume
     * callback instead of being created anew.
     */
    private VolumeInfo[] mVolumeInfos = new VolumeInfo[VOLUMEUSERSIZE];

    /**
     * Guards the singleton's creation and teardown, and also the routing step of the headset task,
     * so routing and Destroy never interleave.
     */
    private static final Object mutex = new Object();
    /**
     * Static context shared by all methods, including static ones. SetContext sets it and delete
     * clears it to null, which also stops the headset route task.
     */
    private static Context mContext = null;

    private AudioManager mAudioManager = null;
    /**
     * Headset flags written by the plug notifications and the Bluetooth profile listener. The
     * route task reads them only when it runs, so the newest values decide the route.
     */
    private boolean hasWiredHeadset = false;
    private boolean hasBluetoothHeadset = false;
    private HeadsetBroadcastReceiver mHeadsetListener = null;
    private BluetoothAdapter mBtAdapter = null;
    private BluetoothProfile mBluetoothProfile = null;
    private BluetoothHeadsetBroadcastReceiver mBluetoothHeadsetBroadcastListener = null;
    /**
     * Single-thread executor, so route tasks run one at a time in the order they were submitted.
     * It is null after shutDownHeadsetMonitor, and headsetPlugged then drops new events.
     */
    private ExecutorService headsetPluggedExecutor = null;
    /**
     * Volatile so that the executor thread sees shutDownHeadsetMonitor clear it without holding a
     * lock. Both the wait loop and the routing check read it.
     */
    private volatile boolean headsetPluggedRunning = false;

    private VolumeChangeReceiver mVolumeChangeReceiver;

    /**
     * Static helper created when a new instance is built and disposed in Destroy. startCapture
     * initializes the camera capturer with it.
     */
    private static SurfaceTextureHelper mSurfaceTextureHelper = null;
    private CameraCapturer mLocalCapturer = null;
    private IVideoFrameObserver mVideoFrameObserver = null;

    /**
     * Static handler that renderer init and release tasks are posted to. Whichever of
     * CreateRendererView, CreateTextureView, initRenderView or deInitRenderView runs first creates
     * it and picks its Looper.
     */
    static Handler mHandler = null;

    /**
     * Set by setExternalVideoSource. pushExternalVideoFrame needs mEnableExternalVideo true to
     * accept any frame, and mExternalVideoUseTexture true to accept texture frames.
     */
    boolean mEnableExternalVideo = false;
    boolean mExternalVideoUseTexture = false;
    /**
     * Converter and handler that pushExternalVideoFrame creates lazily for texture frames. leave
     * drops both.
     */
    private YuvConverter mYuvConverter = null;
    private Handler mTextureHandler = null;

    /**
     * Starts true, so pushExternalVideoFrame refuses frames until join(token, ...) clears it.
     * leave and Destroy set it back.
     */
    private boolean mIsLeaved = true;

    /**
     * Gives the Java audio helpers the context and tells native code the device output sample
     * rate, the input and output buffer sizes in frames (for one channel) and low-latency support.
     * GetChannelInstance calls this on every call, before the native instance exists.
     */
    private static void SetContext(final Context context) {
        mContext = context;
        AudioOutput.setContext(mContext);
        AndroidFileDecoder.setContext(context);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The sample rate is read once and used for both buffer sizes, so input and output sizes
        // agree on one rate.
        int sampleRate = getSampleRate(audioManager);
        setDeviceSampleRate(sampleRate);
        setInputBufferSize(getInputBufferSize(audioManager, sampleRate, 1));
        setOutputBufferSize(getOutputBufferSize(audioManager, sampleRate, 1));
        setLowLatencySupported(isLowLatencyOutputSupported(mContext));
    }

    /**
     * Returns the existing instance, or creates it when none exists. It returns null when native
     * creation fails. The whole body holds mutex, so two threads cannot both create an instance.
     */
    public static ChannelEngine GetChannelInstance(Context context, String appKey, final ChannelObserver observer) {
        synchronized (mutex) {
            SetContext(context);
            // An existing instance is returned with only its observer replaced. appKey is not used
            // on this path, and the DNS list is not sent again.
            if (instance != null){
                instance.setObserver(observer);
                return instance;
            }
            // Only DNS servers without a colon are passed on, which leaves out IPv6 literals. The
            // rest are joined with commas: ["a", "b::1", "c"] gives "a,c", ["a", "b::1"] gives "a".
            DnsServersDetector detector = new DnsServersDetector(mContext);
            String [] servers = detector.getServers();
            StringBuilder saver = new StringBuilder();
            for(int i=0;i<servers.length;i++){
                if (servers[i].contains(":"))
                    continue;
                if (saver.length() != 0)
                    saver.append(",");
                saver.append(servers[i]);
            }
            // The DNS list and locale are handed to native code before nativeGetChannelInstance,
            // so the native engine is created with them already set.
            nativeSetDnsServer(detector.getLocale(), saver.toString());

            long channelPtr = nativeGetChannelInstance(mContext, appKey);
            // A zero handle returns null and leaves instance null, so a later call tries creation
            // again from the start.
            if (0 == channelPtr) return null;
            instance = new ChannelEngine(channelPtr);
            instance.setObserver(observer);
            // The capture helper is created only after the instance exists. Destroy disposes of
            // it, so each create-and-destroy cycle owns one helper.
            mSurfaceTextureHelper = SurfaceTextureHelper.create("VideoCapturerThread", null);
            return instance;
        }
    }

    /**
     * Teardown order matters. Headset monitoring stops first, so queued route tasks see
     * headsetPluggedRunning as false and do not route into a native engine being destroyed. The
     * capturer stops before the SurfaceTextureHelper it was initialized with is disposed. delete()
     * runs last because it clears mContext and zeroes mChannelPtr; the instance is cleared before
     * it, so delete() does not call back into Destroy.
     */
    public static void Destroy() {
        synchronized (mutex) {
            if (instance != null)
                instance.shutDownHeadsetMonitor();
            // nativeDestroy runs whether or not an instance exists, so a Destroy with no instance
            // still reaches native code.
            nativeDestroy();
            if (instance != null && instance.mLocalCapturer != null) {
                instance.mLocalCapturer.stopCapture();
                instance.mLocalCapturer = null;
            }
            if (mSurfaceTextureHelper != null) {
                mSurfaceTextureHelper.dispose();
                mSurfaceTextureHelper = null;
            }

            if (instance != null) {
                if (instance.mYuvConverter != null) {
                    instance.mYuvConverter.release();
                    instance.mYuvConverter = null;
                }
                instance.mIsLeaved = true;
                ChannelEngine ended = instance;
                instance = null;
                // delete on the saved instance finds instance no longer equal to this. It
                // therefore runs its own teardown: it unregisters the volume receiver, calls
                // shutDownHeadsetMonitor a second time (a no-op for fields already cleared),
                // clears the context and zeroes the handle.
                ended.delete();
            }
        }
    }

    public static native void SetLogFile(String logPath, int fileSize);

    public static void SetLogFile(String logPath) {
        // Convenience overload that passes 512 as fileSize.
        SetLogFile(logPath, 512);
    }

    public static native void SetLogLevel(int level);

    public static void SetLogLevel(LogLevel level) {
        // Converts the enum to the integer that the native overload takes, through value().
        SetLogLevel(level.value());
    }

    public static native String GetQttVersion();

    public static native String GetError();

    private static int getSampleRate(AudioManager audioManager) {
        return getSampleRateForApiLevel(audioManager);
    }

    /**
     * Returns a size in frames, not bytes. With the low-latency feature it uses the device
     * frames-per-buffer; otherwise it uses AudioTrack's minimum buffer divided by the frame size.
     * Example: for mono 16-bit at 48000 Hz, a 3840-byte minimum becomes 3840 / 2 = 1920 frames.
     */
    private static int getOutputBufferSize(AudioManager audioManager, int sampleRate,
                                           int numberOfOutputChannels) {
        return isLowLatencyOutputSupported(mContext)
                ? getLowLatencyFramesPerBuffer(audioManager)
                : getMinOutputFrameSize(sampleRate, numberOfOutputChannels);
    }

    /**
     * Same as the output case, but low latency also needs API 21 or later
     * (isLowLatencyInputSupported), and the byte minimum comes from AudioRecord.
     */
    private static int getInputBufferSize(AudioManager audioManager, int sampleRate,
                                          int numberOfInputChannels) {
        return isLowLatencyInputSupported(mContext)
                ? getLowLatencyFramesPerBuffer(audioManager)
                : getMinInputFrameSize(sampleRate, numberOfInputChannels);
    }

    private static boolean isLowLatencyOutputSupported(Context context) {
        // Output low latency depends only on the package manager feature flag, with no API-level
        // check.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY);
    }

    private static boolean isLowLatencyInputSupported(Context context) {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && isLowLatencyOutputSupported(context);
    }

    private static int getSampleRateForApiLevel(AudioManager audioManager) {
        // Below API 17 the sample-rate property cannot be queried, so the 16000 Hz default is
        // used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return DEFAULT_SAMPLE_RATE_HZ;
        }
        final String sampleRateString = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        // A missing property falls back to 16000. A non-numeric value would make Integer.parseInt
        // throw NumberFormatException.
        return (sampleRateString == null) ? DEFAULT_SAMPLE_RATE_HZ : Integer.parseInt(sampleRateString);
    }

    private static int getLowLatencyFramesPerBuffer(AudioManager audioManager) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return DEFAULT_FRAME_PER_BUFFER;
        }
        final String framesPerBuffer = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
        // A missing frames-per-buffer property falls back to 256 frames.
        return framesPerBuffer == null ? DEFAULT_FRAME_PER_BUFFER : Integer.parseInt(framesPerBuffer);
    }

    private static int getMinOutputFrameSize(int sampleRateInHz, int numChannels) {
        // Bytes per frame are channels times 2. Mono gives 2 and stereo gives 4, and the byte
        // minimum is divided by this.
        final int bytesPerFrame = numChannels * (BITS_PER_SAMPLE / 8);
        final int channelConfig = (numChannels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO);
        return AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, AudioFormat.ENCODING_PCM_16BIT)
                / bytesPerFrame;
    }

    private static int getMinInputFrameSize(int sampleRateInHz, int numChannels) {
        final int bytesPerFrame = numChannels * (BITS_PER_SAMPLE / 8);
        final int channelConfig =
                (numChannels == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO);
        return AudioRecord.getMinBufferSize(
                sampleRateInHz, channelConfig, AudioFormat.ENCODING_PCM_16BIT)
                / bytesPerFrame;
    }

    /**
     * Picks a route code from the current device state, in priority order: 3 when the Bluetooth
     * headset profile is connected, 2 for a wired or USB headset output, otherwise 0. The
     * Bluetooth check runs before the context check, so it works even with no context.
     */
    private static int getAudioRoute() {
        if (BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED) {
            return 3;
        }
        if (mContext == null)
            return 0;
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null)
            return 0;
        // From API 23 the output device list is scanned for wired or USB headsets. Earlier
        // releases only have isWiredHeadsetOn, which does not detect USB headsets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AudioDeviceInfo[] audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            if (audioDevices == null)
                return 0;
            for (AudioDeviceInfo deviceInfo : audioDevices) {
                if (deviceInfo.getType() == AudioDeviceInfo.TYPE_USB_HEADSET || deviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                    return 2;
                }
            }
        } else {
            if (audioManager.isWiredHeadsetOn()) {
                return 2;
            }
        }
        return 0;
    }

    /**
     * Queues one route task per headset event. The task waits up to about one second, then routes
     * from the shared flags. With the executor already gone the event is dropped, and a rejected
     * submit is logged instead of thrown.
     */
    private void headsetPlugged(boolean isHasHeadset) {
        if (headsetPluggedExecutor == null)
            return;
        try {
            headsetPluggedExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    int delay = 0;
                    // The pre-increment allows 999 sleeps of 1 ms at most: delay runs 1 to 999
                    // while true and stops at 1000. The loop ends early once the handle is 0, the
                    // context is null or monitoring has stopped.
                    while (mChannelPtr != 0 && mContext != null && headsetPluggedRunning && ++delay < 1000)
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            // An interrupt is only printed and the wait continues, because the
                            // loop condition and not the interrupt decides when to stop.
                            e.printStackTrace();
                        }
                    // The state is checked again after the wait because Destroy or
                    // shutDownHeadsetMonitor may have run in the meantime. The check and the route
                    // hold mutex, so Destroy cannot tear the engine down between them. The route
                    // comes from the shared flags, read at this point, with priority Bluetooth
                    // (3), then wired headset (2), then 0.
                    synchronized (mutex) {
                        if (mChannelPtr != 0 && mContext != null && headsetPluggedRunning) {
                            if (hasBluetoothHeadset) {
                                Log.d("qtt_rtc", "headsetPlugged 蓝牙");
                                routeAudioTo(3);
                            } else if (hasWiredHeadset) {
                                Log.d("qtt_rtc", "headsetPlugged 听筒");
                                routeAudioTo(2);
                            } else {
                                Log.d("qtt_rtc", "headsetPlugged 扬声器");
                                routeAudioTo(0);
                            }
                        }
                    }
                    Log.d("qtt_debug", "headsetPlugged finish running " + Thread.currentThread().getId());
                }
            });
        } catch (RejectedExecutionException e) {
            // Reached when the executor was shut down between the null check and execute, for
            // example by shutDownHeadsetMonitor on another thread.
            Log.d("qtt_error", "headsetPluggedExecutor execute failed: " + e.getMessage());
        }
    }

    /**
     * Needs mContext already set, which GetChannelInstance does through SetContext just before.
     * The executor and the running flag are set up before any listener is registered, so an early
     * headset event can already be queued.
     */
    private ChannelEngine(long channelPtr) {
        mChannelPtr = channelPtr;

        for (int i = 0; i < VOLUMEUSERSIZE; i++) {
            mVolumeInfos[i] = new VolumeInfo();
        }

        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Native code starts with the current voice-call stream volume. Later changes arrive
        // through the VolumeChangeReceiver registered at the end.
        int vol = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        nativeSetCallVolume(mChannelPtr, vol);

        headsetPluggedExecutor = Executors.newSingleThreadExecutor();
        headsetPluggedRunning = true;

        // Registers this object with HeadsetPlugManager, so wired and Bluetooth plug changes come
        // back through the notify methods. shutDownHeadsetMonitor removes it again.
        HeadsetPlugManager.getInstance().registerHeadsetPlugListener(this);
        mHeadsetListener = new HeadsetBroadcastReceiver();
        mContext.registerReceiver(mHeadsetListener, new IntentFilter("android.intent.action.HEADSET_PLUG"));
        mBluetoothHeadsetBroadcastListener = new BluetoothHeadsetBroadcastReceiver();
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        // The profile proxy is requested only when a Bluetooth headset is already connected at
        // construction. Otherwise Bluetooth changes reach this object only through the registered
        // receivers.
        if ((mBtAdapter != null) && (BluetoothProfile.STATE_CONNECTED == mBtAdapter.getProfileConnectionState(BluetoothProfile.HEADSET))) {
            BluetoothProfile.ServiceListener mBluetoothHeadsetListener = new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    if (profile == BluetoothProfile.HEADSET) {
                        // The proxy is kept so shutDownHeadsetMonitor can close it. Any connected
                        // device at all counts as a Bluetooth headset.
                        mBluetoothProfile = proxy;
                        List<BluetoothDevice> devices = proxy.getConnectedDevices();
                        hasBluetoothHeadset = (devices != null && devices.size() > 0);
                        Log.d("qtt_rtc", "onServiceConnected " + profile + " " + proxy + ", hasBluetoothHeadset=" + hasBluetoothHeadset);
                        headsetPlugged(hasBluetoothHeadset);
                    }
                }

                @Override
                public void onServiceDisconnected(int profile) {
                    Log.d("qtt_rtc", "onServiceDisconnected " + profile);
                    // Losing the profile service clears the proxy and the Bluetooth flag, then
                    // queues a route task, which falls back to a wired headset or route 0.
                    mBluetoothProfile = null;
                    hasBluetoothHeadset = false;
                    headsetPlugged(hasBluetoothHeadset);
                }
            };
            mBtAdapter.getProfileProxy(mContext, mBluetoothHeadsetListener, BluetoothProfile.HEADSET);
            mBtAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
        }
        // One receiver covers Bluetooth headset connection changes, headset audio state changes
        // and SCO audio state updates.
        IntentFilter i = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        i.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
        i.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        mContext.registerReceiver(mBluetoothHeadsetBroadcastListener, i);

        registerVolumeChangeReceiver();
    }

    /**
     * Each volume broadcast forwards the new level to native code with the current handle. delete
     * unregisters this receiver before it zeroes the handle.
     */
    private void registerVolumeChangeReceiver() {
        mVolumeChangeReceiver = new VolumeChangeReceiver(mAudioManager);
        mVolumeChangeReceiver.setVolumeChangeListener(new VolumeChangeReceiver.VolumeChangeListener() {
            @Override
            public void change(int volume) {
                nativeSetCallVolume(mChannelPtr, volume);
            }
        });
        IntentFilter volumeChangeFilter = new IntentFilter();
        volumeChangeFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
        mContext.registerReceiver(mVolumeChangeReceiver, volumeChangeFilter);
    }

    private void unregisterVolumeChangeReceiver() {
        // Failures here are ignored on purpose, for example the IllegalArgumentException that
        // Context.unregisterReceiver throws for a receiver that is not registered, so teardown
        // carries on.
        try {
            if (mVolumeChangeReceiver != null) {
                mContext.unregisterReceiver(mVolumeChangeReceiver);
                mVolumeChangeReceiver = null;
            }
        } catch (Exception e) {
        }
    }

    public int setObserver(ChannelObserver observer) {
        // The observer is stored before native registration, so a callback that fires during
        // nativeSetObserver already finds it.
        mChannelObserver = observer;
        return nativeSetObserver(mChannelPtr);
    }

    private native int nativeSetObserver(long channelPtr);

    public int setAudioConfig(AudioQuality quality, AudioMode mode) {
        return nativeSetAudioConfig(mChannelPtr, quality.value(), mode.value());
    }

    /**
     * The record buffer is allocated on the first call and reused afterwards. 111 is passed as the
     * dataId for record data, and native code reports PCM through recordOnData, which hands this
     * same buffer to the observer.
     */
    public synchronized int setRecordDataObserver(final DataObserver observer, int recordSampleRate, int recordBytePerSample, int callbackInterval) {
        if (mRecordByteBuf == null) {
            mRecordByteBuf = ByteBuffer.allocateDirect(BUFSIZE);
        }
        mRecordDataObserver = observer;
        return nativeSetRecordDataObserver(mChannelPtr, mRecordByteBuf, 111, recordSampleRate, recordBytePerSample, callbackInterval);
    }

    /**
     * Same pattern for playback data, with 222 as the dataId. Playback samples arrive in
     * playbackOnData through mPlaybackByteBuf.
     */
    public synchronized int setPlaybackDataObserver(final DataObserver observer, int resamplingRate, int recordBytePerSample, int callbackInterval) {
        if (mPlaybackByteBuf == null) {
            mPlaybackByteBuf = ByteBuffer.allocateDirect(BUFSIZE);
        }
        mPlaybackDataObserver = observer;
        return nativeSetPlaybackDataObserver(mChannelPtr, mPlaybackByteBuf, 222, resamplingRate, recordBytePerSample, callbackInterval);
    }

    /**
     * The external record buffer is allocated even when isEnable is false. That is what the
     * byte-array pushExternalRecordFrame checks before it will copy anything.
     */
    public synchronized int setExternalRecorder(boolean isEnable, int sampleRate, int nChannel) {
        if (mExternalRecordByteBuf == null) {
            mExternalRecordByteBuf = ByteBuffer.allocateDirect(BUFSIZE);
        }
        return nativeSetExternalRecorder(mChannelPtr, isEnable, sampleRate, nChannel);
    }

    public synchronized int pushExternalRecordFrame(byte[] buf, int offset, int frameSize) {
        // Without a prior setExternalRecorder there is no buffer to copy into, so the frame is
        // refused with -1.
        if (mExternalRecordByteBuf == null)
            return -1;
        mExternalRecordByteBuf.clear();
        mExternalRecordByteBuf.position(0);
        // Copies frameSize bytes starting at offset into the shared direct buffer. More than 10240
        // bytes throws BufferOverflowException, and a range beyond the array throws
        // IndexOutOfBoundsException.
        mExternalRecordByteBuf.put(buf, offset, frameSize);
        return nativePushExternalRecordFrame(mChannelPtr, mExternalRecordByteBuf, frameSize);
    }

    public synchronized int pushExternalRecordFrame(ByteBuffer buffer, int frameSize) {
        // Passes the caller's buffer straight to native code, with no copy and no check that
        // setExternalRecorder ran.
        return nativePushExternalRecordFrame(mChannelPtr, buffer, frameSize);
    }

    public synchronized int setExternalPlayer(boolean enable, final DataObserver observer, int externalPCMSampleRate, int externalPCMNumberOfChannels, int resamplingSampleRate) {
        if (mExternalPlaybackByteBuf == null) {
            mExternalPlaybackByteBuf = ByteBuffer.allocateDirect(BUFSIZE);
        }
        mExternalPlaybackDataObserver = observer;
        // External playback uses its own buffer and 333 as its dataId. externalPlaybackOnData
        // hands that buffer to this observer.
        return nativeSetExternalPlayer(mChannelPtr, enable, mExternalPlaybackByteBuf, 333, externalPCMSampleRate, externalPCMNumberOfChannels, resamplingSampleRate);
    }

    public int setVolumeDetection(int intervalTimeMS) {
        if (mVolumeEventByteBuf == null) {
            mVolumeEventByteBuf = ByteBuffer.allocateDirect(BUFSIZE);
            // Little-endian order so that getInt in the volume callbacks reads the packed integers
            // as native code writes them. The order is set only when the buffer is first created.
            mVolumeEventByteBuf.order(ByteOrder.LITTLE_ENDIAN);
        }
        // Gives native code the event buffer and the name array. onTalkingVolumeIndication then
        // reads three ints per user from the buffer and the names by index from the array.
        return nativeSetVolumeDetection(mChannelPtr, mVolumeEventByteBuf, intervalTimeMS, mVolumeUserName);
    }

    public int setSpeakerOn(boolean speakerOn) {
        return nativeSetSpeakerOn(mChannelPtr, speakerOn);
    }

    public boolean isSpeakerOn() {
        // Reads the platform speakerphone state from AudioManager, not the state last passed to
        // setSpeakerOn.
        if (mAudioManager == null)
            return false;
        return mAudioManager.isSpeakerphoneOn();
    }

    public int join(String token, String channelName, long uid, String userName) {
        // Clearing mIsLeaved opens pushExternalVideoFrame. A null userName is sent to native code
        // as an empty string.
        mIsLeaved = false;
        if (userName == null)
            userName = "";
        return nativeJoin(mChannelPtr, token, channelName, uid, userName);
    }

    /**
     * Tells the observer before asking native code to switch. Called from the route task, this
     * runs on the executor thread with mutex held, so GetChannelInstance and Destroy on other
     * threads wait until it returns.
     */
    private int routeAudioTo(int route) {
        if (mChannelObserver != null) {
            mChannelObserver.onAudioRouteChanged(route);
        }
        return nativeRouteAudioTo(mChannelPtr, route);
    }

    public int changeRole(ChannelRole channelRole) {
        return nativeChangeRole(mChannelPtr, channelRole.value());
    }

    public int muteLocalAudio(boolean muted) {
        return nativeMuteLocalAudio(mChannelPtr, muted);
    }

    public int muteRemoteAudio(long uid, boolean muted) {
        return nativeMuteRemoteAudio(mChannelPtr, uid, muted);
    }

    public int muteAllRemoteAudio(boolean muted) {
        return nativeMuteAllRemoteAudio(mChannelPtr, muted);
    }

    public int setDefaultMuteAllRemoteAudio(boolean muted) {
        return nativeSetDefaultMuteAllRemoteAudio(mChannelPtr, muted);
    }

    public int adjustUserPlaybackVolume(long uid, int volume) {
        return nativeAdjustUserPlaybackVolume(mChannelPtr, uid, volume);
    }

    public int adjustRecordingVolume(int volume) {
        return nativeAdjustRecordingVolume(mChannelPtr, volume);
    }

    public int adjustPlaybackVolume(int volume) {
        return nativeAdjustPlaybackVolume(mChannelPtr, volume);
    }

    public int startRecord(String filePath) {
        return nativeStartRecord(mChannelPtr, filePath);
    }

    public int stopRecord() {
        return nativeStopRecord(mChannelPtr);
    }

    public int enableInEarMonitoring(boolean enabled) {
        return nativeEnableInEarMonitoring(mChannelPtr, enabled);
    }

    public int setInEarMonitoringVolume(int volume) {
        return nativeSetInEarMonitoringVolume(mChannelPtr, volume);
    }

    public int leave() {
        // mIsLeaved is set first so that pushExternalVideoFrame refuses frames at once. The
        // texture converter and handler are dropped before the native leave, and the next texture
        // push recreates them.
        mIsLeaved = true;
        if (mYuvConverter != null) {
            mYuvConverter.release();
            mYuvConverter = null;
        }
        if (mTextureHandler != null) {
            mTextureHandler = null;
        }
        return nativeLeave(mChannelPtr);
    }

    public int startSoundMixing(String path, int loopback, boolean replace) {
        return nativeStartSoundMixing(mChannelPtr, path, loopback, replace);
    }

    public int stopSoundMixing() {
        return nativeStopSoundMixing(mChannelPtr);
    }

    public int pauseSoundMixing() {
        return nativePauseSoundMixing(mChannelPtr);
    }

    public int resumeSoundMixing() {
        return nativeResumeSoundMixing(mChannelPtr);
    }

    public int setSoundMixingPosition(int pos) {
        return nativeSetSoundMixingPosition(mChannelPtr, pos);
    }

    public int getSoundMixingCurrentPosition() {
        return nativeGetSoundMixingCurrentPosition(mChannelPtr);
    }

    public int getSoundMixingDuration() {
        return nativeGetSoundMixingDuration(mChannelPtr);
    }

    public int setSoundMixingPitch(int pitchSemis) {
        return nativeSetSoundMixingPitch(mChannelPtr, pitchSemis);
    }

    public int adjustSoundMixingVolume(int volume) {
        return nativeAdjustSoundMixingVolume(mChannelPtr, volume);
    }

    public int adjustSoundMixingPlayoutVolume(int volume) {
        return nativeAdjustSoundMixingPlayoutVolume(mChannelPtr, volume);
    }

    public int adjustSoundMixingPublishVolume(int volume) {
        return nativeAdjustSoundMixingPublishVolume(mChannelPtr, volume);
    }

    public int getSoundMixingPlayoutVolume() {
        return nativeGetSoundMixingPlayoutVolume(mChannelPtr);
    }

    public int getSoundMixingPublishVolume() {
        return nativeGetSoundMixingPublishVolume(mChannelPtr);
    }

    public int playEffect(int soundId, String filePath, int loopback, boolean publish) {
        return nativePlayEffect(mChannelPtr, soundId, filePath, loopback, publish);
    }

    public int stopEffect(int soundId) {
        return nativeStopEffect(mChannelPtr, soundId);
    }

    public int stopAllEffects() {
        return nativeStopAllEffects(mChannelPtr);
    }

    public int pauseEffect(int soundId) {
        return nativePauseEffect(mChannelPtr, soundId);
    }

    public int pauseAllEffects() {
        return nativePauseAllEffects(mChannelPtr);
    }

    public int resumeEffect(int soundId) {
        return nativeResumeEffect(mChannelPtr, soundId);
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

    public int setVolumeOfEffect(int soundId, int volume) {
        return nativeSetVolumeOfEffect(mChannelPtr, soundId, volume);
    }

    public int enableAudio() {
        return nativeEnableAudio(mChannelPtr);
    }

    public int disableAudio() {
        return nativeDisableAudio(mChannelPtr);
    }

    public int setUid(long uid) {
        return nativeSetUid(mChannelPtr, uid);
    }

    /**
     * Overload with an explicit observerId instead of 111. It shares the buffer and observer field
     * with the other setRecordDataObserver, so whichever ran last decides what recordOnData calls.
     */
    public synchronized int setRecordDataObserver(DataObserver observer, long observerId, int samplerate, int channels, int bufSize) {
        if(null == mRecordByteBuf) mRecordByteBuf = ByteBuffer.allocateDirect(BUFSIZE);
        mRecordDataObserver = observer;
        return nativeSetRecordDataObserver(mChannelPtr, mRecordByteBuf, observerId, samplerate, channels, bufSize);
    }

    /**
     * Playback counterpart with an explicit observerId. It shares mPlaybackByteBuf and
     * mPlaybackDataObserver with the other overload.
     */
    public synchronized int setPlaybackDataObserver(DataObserver observer, long observerId, int samplerate, int channels, int bufSize) {
        if(null == mPlaybackByteBuf) mPlaybackByteBuf = ByteBuffer.allocateDirect(BUFSIZE);
        mPlaybackDataObserver = observer;
        return nativeSetPlaybackDataObserver(mChannelPtr, mPlaybackByteBuf, observerId, samplerate, channels, bufSize);
    }

    /**
     * Shares mVolumeEventByteBuf with setVolumeDetection but passes no name array. It uses the
     * same little-endian order when it is the one that creates the buffer.
     */
    public int setVolumeDectection(int intervalMs){
        if(null ==  mVolumeEventByteBuf) {
            mVolumeEventByteBuf = ByteBuffer.allocateDirect(BUFSIZE);
            mVolumeEventByteBuf.order(ByteOrder.LITTLE_ENDIAN);
        }

        return nativeSetVolumeDectection(mChannelPtr, mVolumeEventByteBuf, intervalMs);
    }

    public int join(String roomName, String pin) {
        return nativeJoin(mChannelPtr, roomName, pin);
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

    private static native void nativeDestroy();

    private native int nativeJoin(long channelPtr, String token, String channelName, long uid, String userName);

    private native int nativeChangeRole(long channelPtr, int channelRole);

    private native int nativeMuteLocalAudio(long channelPtr, boolean muted);

    private native int nativeMuteRemoteAudio(long channelPtr, long uid, boolean muted);

    private native int nativeMuteAllRemoteAudio(long channelPtr, boolean muted);

    private native int nativeSetDefaultMuteAllRemoteAudio(long channelPtr, boolean muted);

    private native int nativeAdjustUserPlaybackVolume(long channelPtr, long uid, int volume);

    private native int nativeAdjustRecordingVolume(long channelPtr, int volume);

    private native int nativeAdjustPlaybackVolume(long channelPtr, int volume);

    private native int nativeStartRecord(long channelPtr, String filePath);

    private native int nativeStopRecord(long channelPtr);

    private native int nativeEnableInEarMonitoring(long channelPtr, boolean enabled);

    private native int nativeSetInEarMonitoringVolume(long channelPtr, int volume);

    private native int nativeLeave(long channelPtr);

    private native int nativeStartSoundMixing(long channelPtr, String path, int loopback, boolean replace);

    private native int nativeStopSoundMixing(long channelPtr);

    private native int nativePauseSoundMixing(long channelPtr);

    private native int nativeResumeSoundMixing(long channelPtr);

    private native int nativeSetSoundMixingPosition(long channelPtr, int pos);

    private native int nativeGetSoundMixingCurrentPosition(long channelPtr);

    private native int nativeGetSoundMixingDuration(long channelPtr);

    private native int nativeSetSoundMixingPitch(long channelPtr, int pitchSemis);

    private native int nativeAdjustSoundMixingVolume(long channelPtr, int volume);

    private native int nativeAdjustSoundMixingPlayoutVolume(long channelPtr, int volume);

    private native int nativeAdjustSoundMixingPublishVolume(long channelPtr, int volume);

    private native int nativeGetSoundMixingPlayoutVolume(long channelPtr);

    private native int nativeGetSoundMixingPublishVolume(long channelPtr);

    private native int nativePlayEffect(long channelPtr, int soundId, String filePath, int loopback, boolean publish);

    private native int nativeStopEffect(long channelPtr, int soundId);

    private native int nativeStopAllEffects(long channelPtr);

    private native int nativePauseEffect(long channelPtr, int soundId);

    private native int nativePauseAllEffects(long channelPtr);

    private native int nativeResumeEffect(long channelPtr, int soundId);

    private native int nativeResumeAllEffects(long channelPtr);

    private native int nativeGetEffectsVolume(long channelPtr);

    private native int nativeSetEffectsVolume(long channelPtr, int volume);

    private native int nativeSetVolumeOfEffect(long channelPtr, int soundId, int volume);

    private native int nativeEnableAudio(long channelPtr);

    private native int nativeDisableAudio(long channelPtr);

    private native int nativeSetUid(long ptr, long uid);

    private native int nativeSetVolumeDectection(long ptr, ByteBuffer byteBuffer, int intervalMs);
    private native int nativeJoin(long ptr, String roomName, String pin);
    private native int nativeMute(long ptr, long  uid, boolean mute);
    private native int nativeMuteAllRemote(long ptr, boolean mute);
    private native int nativeAdjustUserVolume(long ptr, long  uid, int vol);
    private native int nativeAdjustMicVolume(long ptr, int vol);
    private native int nativeAdjustPlayVolume(long ptr, int vol);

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

    private native int nativeSetAudioConfig(long channelPtr, int quality, int mode);

    private native int nativeSetRecordDataObserver(long channelPtr, ByteBuffer byteBuffer, long dataId, int recordSampleRate, int recordBytePerSample, int callbackInterval);

    private native int nativeSetPlaybackDataObserver(long channelPtr, ByteBuffer byteBuffer, long dataId, int resamplingRate, int recordBytePerSample, int callbackInterval);

    private native int nativeSetExternalRecorder(long channelPtr, boolean isEnable, int sampleRate, int nChannel);

    private native int nativePushExternalRecordFrame(long channelPtr, ByteBuffer bytBuffer, int frameSize);

    private native int nativeSetExternalPlayer(long channelPtr, boolean enable, ByteBuffer byteBuffer, long dataId, int externalPCMSampleRate, int externalPCMNumberOfChannels, int resamplingSampleRate);

    private native int nativeSetVolumeDetection(long channelPtr, ByteBuffer byteBuffer, int intervalTimeMS, String[] pName);

    private native int nativeSetSpeakerOn(long channelPtr, boolean speakerOn);

    private native int nativeRouteAudioTo(long channelPtr, int route);

    private static native void setEffectChecked(boolean enabled);

    /**
     * Returns the native engine handle. GetChannelInstance treats 0 as failure.
     */
    private static native long nativeGetChannelInstance(Object context, String appKey);

    private static native void nativeSetDnsServer(String locale, String dns);

    private static native void setDeviceSampleRate(int sampleRate);

    private static native void setInputBufferSize(int inputBufferSize);

    private static native void setOutputBufferSize(int outputBufferSize);

    private static native void setLowLatencySupported(boolean supported);

    /**
     * Can be called on whatever thread HeadsetPlugManager uses. The flag is written before the
     * task is queued, so the task sees the new value.
     */
    @Override
    public void notifyWiredHeadsetPlugged(boolean isPlugged) {
        hasWiredHeadset = isPlugged;
        Log.d("qtt_rtc", "有线耳机连接： " + isPlugged);
        headsetPlugged(hasWiredHeadset);
    }

    @Override
    public void notifyBluetoothHeadsetPlugged(boolean isPlugged) {
        Log.d("qtt_rtc", "蓝牙耳机连接： " + isPlugged);
        // The Bluetooth flag is set here as well as by the profile listener. Whichever wrote last
        // is what the next route task reads.
        hasBluetoothHeadset = isPlugged;
        headsetPlugged(hasBluetoothHeadset);
    }

    /**
     * Clears the static context, so GetChannelInstance must run again before another instance can
     * be built. mChannelPtr becomes 0, which also ends any running route wait loop. On the instance
     * that GetChannelInstance handed out it ends the engine as Destroy does.
     */
    public void delete() {
        // For the singleton this hands over to Destroy, which clears instance before calling
        // delete again. That second call falls through to the teardown below.
        synchronized (mutex) {
            if (instance == this) {
                Destroy();
                return;
            }
        }
        // The capturer is stopped before monitoring and receivers are removed. The context is
        // cleared only after both unregister calls, because they use it.
        if (mLocalCapturer != null) {
            mLocalCapturer.stopCapture();
            mLocalCapturer = null;
        }
        unregisterVolumeChangeReceiver();
        shutDownHeadsetMonitor();
        // Clearing the static context affects every static path. The next GetChannelInstance sets
        // it again through SetContext.
        mContext = null;
        AndroidFileDecoder.setContext(null);
        mChannelPtr = 0;
    }

    /**
     * Role 0 maps to TALKER and any other value to AUDIENCE, so 1 and 7 both give AUDIENCE.
     * Nothing is built when no observer is set.
     */
    private void onJoinSuccess(String channel, long uid, int role, boolean withVideo, String userName) {
        if (mChannelObserver != null) {
            ChannelRole channelRole = (role == 0) ? ChannelRole.TALKER : ChannelRole.AUDIENCE;
            mChannelObserver.onJoinSuccess(channel, uid, channelRole, withVideo, userName);
        }
    }

    private void onReJoinSuccess(String channel, long uid, int role, boolean withVideo, String userName) {
        if (mChannelObserver != null) {
            ChannelRole channelRole = (role == 0) ? ChannelRole.TALKER : ChannelRole.AUDIENCE;
            mChannelObserver.onReJoinSuccess(channel, uid, channelRole, withVideo, userName);
        }
    }

    private void onJoinFail(int error, String message) {
        if (mChannelObserver != null) {
            mChannelObserver.onJoinFail(error, message);
        }
    }

    private void onLeave() {
        // The local capturer stops before the observer hears onLeave, so camera frames have ended
        // by the time the app reacts.
        if (mLocalCapturer != null) {
            mLocalCapturer.stopCapture();
            mLocalCapturer = null;
        }
        if (mChannelObserver != null) {
            mChannelObserver.onLeave();
        }
    }

    private void onConnectionBreak() {
        if (mChannelObserver != null) {
            mChannelObserver.onConnectionBreak();
        }
    }

    private void onConnectionLost() {
        if (mChannelObserver != null) {
            mChannelObserver.onConnectionLost();
        }
    }

    private void onError(int error, String message) {
        if (mChannelObserver != null) {
            mChannelObserver.onError(error, message);
        }
    }

    private void onWarning(int warning, String message) {
        if (mChannelObserver != null) {
            mChannelObserver.onWarning(warning, message);
        }
    }

    private void onOtherJoin(long uid, int userRole, boolean enabledVideo, String userName) {
        if (mChannelObserver != null) {
            ChannelRole role = (userRole == 0) ? ChannelRole.TALKER : ChannelRole.AUDIENCE;
            mChannelObserver.onOtherJoin(uid, role, enabledVideo, userName);
        }
    }

    /**
     * Reads userNum records of three little-endian ints (uid, vad, volume), 12 bytes each, from
     * the start of the shared buffer. Example: userNum 2 reads bytes 0 to 11 into entry 0 and
     * bytes 12 to 23 into entry 1. Names come from the matching slot of mVolumeUserName.
     */
    private void onTalkingVolumeIndication(int userNum) {
        if (mChannelObserver != null && mVolumeEventByteBuf != null) {
            mVolumeEventByteBuf.rewind();
            for (int i = 0; i < userNum; i++) {
                mVolumeInfos[i].uid = mVolumeEventByteBuf.getInt();
                mVolumeInfos[i].vad = mVolumeEventByteBuf.getInt();
                mVolumeInfos[i].volume = mVolumeEventByteBuf.getInt();
                mVolumeInfos[i].name = mVolumeUserName[i];
            }
            // clear resets position and limit so native code can write the next batch from the
            // start.
            mVolumeEventByteBuf.clear();
            // The observer receives the same reused array each time. Only the first userNum
            // entries are current; later entries keep values from earlier callbacks.
            mChannelObserver.onTalkingVolumeIndication(mVolumeInfos, userNum);
        }
    }

    private void onMuteStatusChanged(long uid, boolean muted, String userName) {
        if (mChannelObserver != null) {
            mChannelObserver.onMuteStatusChanged(uid, muted, userName);
        }
    }

    private void onRoleStatusChanged(long uid, int userRole, String userName) {
        if (mChannelObserver != null) {
            ChannelRole role = (userRole == 0) ? ChannelRole.TALKER : ChannelRole.AUDIENCE;
            mChannelObserver.onRoleStatusChanged(uid, role, userName);
        }
    }

    private void onNetworkStats(long uid, int txQuality, int rxQuality, int txLossRate, int rxLossRate, int rtt, int bw, String userName) {
        if (mChannelObserver != null) {
            RtcStat rtcStat = new RtcStat(txLossRate, rxLossRate, rtt, bw);
            mChannelObserver.onNetworkStats(uid, txQuality, rxQuality, rtcStat, userName);
        }
    }

    private void onOtherLeave(long uid, int userRole, String userName) {
        if (mChannelObserver != null) {
            ChannelRole role = (userRole == 0) ? ChannelRole.TALKER : ChannelRole.AUDIENCE;
            mChannelObserver.onOtherLeave(uid, role, userName);
        }
    }

    // 此类使用的接口
    private void onJoinSuccess(String roomName, long uid, int roleVal, boolean muted, boolean isReconnect) {
        // Overload told apart by its final boolean instead of a user name. The same role mapping
        // applies, and the values pass on as muted and isReconnect.
        if (mChannelObserver != null) {
            ChannelRole role = (roleVal == 0 ? ChannelRole.TALKER : ChannelRole.AUDIENCE);
            mChannelObserver.onJoinSuccess(roomName, uid, role, muted, isReconnect);
        }
    }

    // 此类使用的接口
    private void onOtherJoin(long uid, int roleVal, boolean mute) {
        if (mChannelObserver != null){
            ChannelRole role = (roleVal == 0 ? ChannelRole.TALKER : ChannelRole.AUDIENCE);
            mChannelObserver.onOtherJoin(uid, role, mute);
        }
    }

    /**
     * Fills uid, vad and volume the same way as onTalkingVolumeIndication, 12 bytes per user, but
     * leaves each name as it was and reports through onTalking.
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
            // This overload puts jitter in the RtcStat slot that the other one fills with
            // bandwidth. The uplink and downlink values pass on separately.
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

    private void onAudioRouteChanged(int audioRoute) {
        // Forwards a route change reported by native code. Routes chosen by the headset task reach
        // the observer directly through routeAudioTo.
        if (mChannelObserver != null) {
            mChannelObserver.onAudioRouteChanged(audioRoute);
        }
    }

    private void onSoundStateChanged(int state) {
        if (mChannelObserver != null) {
            mChannelObserver.onSoundStateChanged(state);
        }
    }

    private void onEffectFinished(int soundId) {
        if (mChannelObserver != null) {
            mChannelObserver.onEffectFinished(soundId);
        }
    }

    private void onUserEnableVideo(long uid, boolean enabled, String userName) {
        if (mChannelObserver != null) {
            mChannelObserver.onUserEnableVideo(uid, enabled, userName);
        }
    }

    private void onUserEnableLocalVideo(long uid, boolean enabled, String userName) {
        if (mChannelObserver != null) {
            mChannelObserver.onUserEnableLocalVideo(uid, enabled, userName);
        }
    }

    private void onUserMuteVideo(long uid, boolean muted, String userName) {
        if (mChannelObserver != null) {
            mChannelObserver.onUserMuteVideo(uid, muted, userName);
        }
    }

    private void onFirstLocalVideoFrame(int width, int height, int elapsed, String userName) {
        if (mChannelObserver != null) {
            mChannelObserver.onFirstLocalVideoFrame(width, height, elapsed, userName);
        }
    }

    private void onFirstLocalVideoFramePublished(int elapsed, String userName) {
        if (mChannelObserver != null) {
            mChannelObserver.onFirstLocalVideoFramePublished(elapsed, userName);
        }
    }

    private void onFirstRemoteVideoDecoded(long uid, int width, int height, int elapsed, String userName) {
        if (mChannelObserver != null) {
            mChannelObserver.onFirstRemoteVideoDecoded(uid, width, height, elapsed, userName);
        }
    }

    private void onFirstRemoteVideoFrame(long uid, int width, int height, int elapsed, String userName) {
        if (mChannelObserver != null) {
            mChannelObserver.onFirstRemoteVideoFrame(uid, width, height, elapsed, userName);
        }
    }

    private void onChannelRelayStateChanged(int state, int code) {
        if (mChannelObserver != null) {
            mChannelObserver.onChannelRelayStateChanged(state, code);
        }
    }

    /**
     * The observer reads len bytes from the shared record buffer, and its boolean goes back to the
     * caller. Without an observer the result is false.
     */
    private boolean recordOnData(int len, long dataFlag) {
        if (mRecordDataObserver != null)
            return mRecordDataObserver.onData(mRecordByteBuf, len, dataFlag);
        return false;
    }

    private boolean playbackOnData(int len, long dataFlag) {
        // Same contract as recordOnData, using the playback buffer.
        if (mPlaybackDataObserver != null) {
            return mPlaybackDataObserver.onData(mPlaybackByteBuf, len, dataFlag);
        }
        return false;
    }

    private boolean externalPlaybackOnData(int len, long dataFlag) {
        // Hands the external playback buffer and len to the observer registered through
        // setExternalPlayer.
        if (mExternalPlaybackDataObserver != null) {
            mExternalPlaybackDataObserver.onData(mExternalPlaybackByteBuf, len, dataFlag);
        }
        return false;
    }

    /**
     * Wraps the plane buffers and strides in a new IVideoFrameObserver.VideoFrame on every call.
     * The observer's answer is returned, or false when none is registered.
     */
    private boolean onCaptureVideoFrame(int format, int width, int height, int yStride, int uStride, int vStride, ByteBuffer src_y, ByteBuffer src_u, ByteBuffer src_v, int rotation, long timeStamp) {
        if (mVideoFrameObserver != null) {
            IVideoFrameObserver.VideoFrame videoFrame = new IVideoFrameObserver.VideoFrame(format, width, height, yStride, uStride, vStride, src_y, src_u, src_v, rotation, timeStamp);
            return mVideoFrameObserver.onCaptureVideoFrame(videoFrame);
        }
        return false;
    }

    /**
     * Same as onCaptureVideoFrame, with the remote uid passed to onRenderVideoFrame.
     */
    private boolean onRenderVideoFrame(int uid, int format, int width, int height, int yStride, int uStride, int vStride, ByteBuffer src_y, ByteBuffer src_u, ByteBuffer src_v, int rotation, long timeStamp) {
        if (mVideoFrameObserver != null) {
            IVideoFrameObserver.VideoFrame videoFrame = new IVideoFrameObserver.VideoFrame(format, width, height, yStride, uStride, vStride, src_y, src_u, src_v, rotation, timeStamp);
            return mVideoFrameObserver.onRenderVideoFrame(uid, videoFrame);
        }
        return false;
    }

    public int enableVideo() {
        return nativeEnableVideo(mChannelPtr);
    }

    private native int nativeEnableVideo(long channelPtr);

    public int disableVideo() {
        return nativeDisableVideo(mChannelPtr);
    }

    private native int nativeDisableVideo(long channelPtr);

    public int setVideoEncoderConfiguration(VideoEncoderConfiguration configuration) {
        // Flattens the configuration into primitives. orientationMode goes through getValue() and
        // mirrorMode is passed as stored.
        return nativeSetVideoEncoderConfiguration(mChannelPtr, configuration.dimensions.width, configuration.dimensions.height, configuration.frameRate, configuration.minFrameRate, configuration.bitrate, configuration.minBitrate, configuration.orientationMode.getValue(), configuration.mirrorMode);
    }

    private native int nativeSetVideoEncoderConfiguration(long channelPtr, int width, int height, int frameRate, int minFrameRate, int bitrate, int minBitrate, int orientationMode, int mirrorMode);

    public int setupLocalVideo(View view, int renderMode, int mirrorMode) {
        return nativeSetupLocalVideo(mChannelPtr, view, renderMode, mirrorMode);
    }

    private native int nativeSetupLocalVideo(long channelPtr, View view, int renderMode, int mirrorMode);

    public int setupRemoteVideo(View view, long uid, int renderMode, int mirrorMode) {
        return nativeSetupRemoteVideo(mChannelPtr, view, uid, renderMode, mirrorMode);
    }

    private native int nativeSetupRemoteVideo(long channelPtr, View view, long uid, int renderMode, int mirrorMode);

    public int setLocalRenderMode(int renderMode, int mirrorMode) {
        return nativeSetLocalRenderMode(mChannelPtr, renderMode, mirrorMode);
    }

    private native int nativeSetLocalRenderMode(long channelPtr, int renderMode, int mirrorMode);

    public int setRemoteRenderMode(int uid, int renderMode, int mirrorMode) {
        return nativeSetRemoteRenderMode(mChannelPtr, uid, renderMode, mirrorMode);
    }

    private native int nativeSetRemoteRenderMode(long channelPtr, int uid, int renderMode, int mirrorMode);

    /**
     * Returns null until an instance exists. The first call creates the static handler on the
     * calling thread's Looper; new Handler() throws on a thread without a Looper.
     */
    public static SurfaceView CreateRendererView(final Context context) {
        synchronized (mutex) {
            if (instance == null)
                return null;
            if (mHandler == null)
                mHandler = new Handler();
            return new SurfaceViewRenderer(context);
        }
    }

    /**
     * TextureView counterpart of CreateRendererView, with the same instance check and handler
     * creation.
     */
    public static TextureView CreateTextureView(Context context) {
        synchronized (mutex) {
            if (instance == null)
                return null;
            if (mHandler == null)
                mHandler = new Handler();
            return new TextureViewRenderer(context);
        }
    }

    public int startPreview() {
        return nativeStartPreview(mChannelPtr);
    }

    private native int nativeStartPreview(long channelPtr);

    public int stopPreview() {
        return nativeStopPreview(mChannelPtr);
    }

    private native int nativeStopPreview(long channelPtr);

    public int switchCamera() {
        return nativeSwitchCamera(mChannelPtr);
    }

    private native int nativeSwitchCamera(long channelPtr);

    public int enableLocalVideo(boolean enabled) {
        return nativeEnableLocalVideo(mChannelPtr, enabled);
    }

    private native int nativeEnableLocalVideo(long channelPtr, boolean enabled);

    public int muteLocalVideoStream(boolean muted) {
        return nativeMuteLocalVideoStream(mChannelPtr, muted);
    }

    private native int nativeMuteLocalVideoStream(long channelPtr, boolean muted);

    public int muteRemoteVideoStream(int uid, boolean muted) {
        return nativeMuteRemoteVideoStream(mChannelPtr, uid, muted);
    }

    private native int nativeMuteRemoteVideoStream(long channelPtr, int uid, boolean muted);

    public int muteAllRemoteVideoStreams(boolean muted) {
        return nativeMuteAllRemoteVideoStreams(mChannelPtr, muted);
    }

    private native int nativeMuteAllRemoteVideoStreams(long channelPtr, boolean muted);

    private native int nativeSetCallVolume(long channelPtr, int volume);

    public boolean isCameraZoomSupported() {
        // mLocalCapturer is null unless startCapture created a capturer. It is passed as is,
        // together with the handle, to each camera query and setter below.
        return nativeIsCameraZoomSupported(mLocalCapturer, mChannelPtr);
    }

    private native boolean nativeIsCameraZoomSupported(CameraCapturer localCapturer, long channelPtr);

    public boolean isCameraTorchSupported() {
        return nativeIsCameraTorchSupported(mLocalCapturer, mChannelPtr);
    }

    private native boolean nativeIsCameraTorchSupported(CameraCapturer localCapturer, long channelPtr);

    public boolean isCameraFocusSupported() {
        return nativeIsCameraFocusSupported(mLocalCapturer, mChannelPtr);
    }

    private native boolean nativeIsCameraFocusSupported(CameraCapturer localCapturer, long channelPtr);

    public boolean isCameraExposurePositionSupported() {
        return nativeIsCameraExposurePositionSupported(mLocalCapturer, mChannelPtr);
    }

    private native boolean nativeIsCameraExposurePositionSupported(CameraCapturer localCapturer, long channelPtr);

    public boolean isCameraAutoFocusFaceModeSupported() {
        return nativeIsCameraAutoFocusFaceModeSupported(mLocalCapturer, mChannelPtr);
    }

    private native boolean nativeIsCameraAutoFocusFaceModeSupported(CameraCapturer localCapturer, long channelPtr);

    public int setCameraZoomFactor(float factor) {
        return nativeSetCameraZoomFactor(mLocalCapturer, mChannelPtr, factor);
    }

    private native int nativeSetCameraZoomFactor(CameraCapturer localCapturer, long channelPtr, float factor);

    public float getCameraMaxZoomFactor() {
        return nativeGetCameraMaxZoomFactor(mLocalCapturer, mChannelPtr);
    }

    private native float nativeGetCameraMaxZoomFactor(CameraCapturer localCapturer, long channelPtr);

    public int setCameraFocusPositionInPreview(float positionX, float positionY) {
        return nativeSetCameraFocusPositionInPreview(mLocalCapturer, mChannelPtr, positionX, positionY);
    }

    private native int nativeSetCameraFocusPositionInPreview(CameraCapturer localCapturer, long channelPtr, float positionX, float positionY);

    public int setCameraExposurePosition(float positionX, float positionY) {
        return nativeSetCameraExposurePosition(mLocalCapturer, mChannelPtr, positionX, positionY);
    }

    private native int nativeSetCameraExposurePosition(CameraCapturer localCapturer, long channelPtr, float positionX, float positionY);

    public int setCameraTorchOn(boolean isOn) {
        return nativeSetCameraTorchOn(mLocalCapturer, mChannelPtr, isOn);
    }

    private native int nativeSetCameraTorchOn(CameraCapturer localCapturer, long channelPtr, boolean isOn);

    public int setCameraAutoFocusFaceModeEnabled(boolean enabled) {
        return nativeSetCameraAutoFocusFaceModeEnabled(mLocalCapturer, mChannelPtr, enabled);
    }

    private native int nativeSetCameraAutoFocusFaceModeEnabled(CameraCapturer localCapturer, long channelPtr, boolean enabled);

    public int setBeautyEffectOptions(boolean enabled, BeautyOptions beautyOptions) {
        // Unpacks BeautyOptions into its five values. enabled is sent as a separate flag.
        return nativeSetBeautyEffectOptions(mChannelPtr, enabled, beautyOptions.lighteningContrast, beautyOptions.lightening, beautyOptions.smoothness, beautyOptions.redness, beautyOptions.sharpness);
    }

    private native int nativeSetBeautyEffectOptions(long channelPtr, boolean enabled, int lighteningContrast, float lightening, float smoothness, float redness, float sharpness);

    public int registerVideoFrameObserver(IVideoFrameObserver observer) {
        // The observer must be non-null, since its format, rotation and mirror preferences are
        // read here once and passed to native code.
        mVideoFrameObserver = observer;
        return nativeRegisterVideoFrameObserver(mChannelPtr, observer.getVideoFormatPreference(), observer.getRotationApplied(), observer.getMirrorApplied());
    }

    private native int nativeRegisterVideoFrameObserver(long channelPtr, int preference, boolean isRotationApplied, boolean isMirrorApplied);

    public int setExternalVideoSource(boolean enable, boolean useTexture) {
        mEnableExternalVideo = enable;
        mExternalVideoUseTexture = useTexture;
        // The flags are stored before the native call and stay set even if native code rejects the
        // request.
        return nativeSetExternalVideoSource(mChannelPtr, enable, useTexture);
    }

    private native int nativeSetExternalVideoSource(long channelPtr, boolean enable, boolean useTexture);

    public int pushExternalVideoFrame(ExternalVideoFrame frame) {
        // Returns -1 when external video is off, after leave or before join, or for a null frame.
        if (mEnableExternalVideo && !mIsLeaved && null != frame) {
            // The texture formats carry a texture ID instead of bytes. Every other format needs
            // frame.buf.
            if ((frame.format != ExternalVideoFrame.FORMAT_TEXTURE_2D && frame.format != ExternalVideoFrame.FORMAT_TEXTURE_OES) && (null == frame.buf)) {
                return -1;
            }
            // Only I420, NV21, NV12 and the two texture formats are accepted. Any other format
            // gets -1 before a buffer is built.
            if (frame.format != ExternalVideoFrame.FORMAT_I420 && frame.format != ExternalVideoFrame.FORMAT_NV21 && frame.format != ExternalVideoFrame.FORMAT_NV12 && frame.format != ExternalVideoFrame.FORMAT_TEXTURE_2D && frame.format != ExternalVideoFrame.FORMAT_TEXTURE_OES) {
                return -1;
            }
            VideoFrame.Buffer buffer = null;
            if (frame.format == ExternalVideoFrame.FORMAT_TEXTURE_2D || frame.format == ExternalVideoFrame.FORMAT_TEXTURE_OES) {
                if (!mExternalVideoUseTexture) {
                    return -1;
                }
                // The handler is bound to the calling thread's Looper on the first texture push,
                // so that thread must have a Looper. leave() drops the handler and releases the
                // converter, so the next texture push after a rejoin binds again to whichever
                // thread calls.
                if (mTextureHandler == null) {
                    mTextureHandler = new Handler(Looper.myLooper());
                }
                if (mYuvConverter == null) {
                    mYuvConverter = new YuvConverter();
                }
                // OES is the default. Only FORMAT_TEXTURE_2D switches the texture buffer to RGB.
                VideoFrame.TextureBuffer.Type type = VideoFrame.TextureBuffer.Type.OES;
                if (frame.format == ExternalVideoFrame.FORMAT_TEXTURE_2D)
                    type = VideoFrame.TextureBuffer.Type.RGB;
                // frame.stride is used as the frame width for every format. FORMAT_TEXTURE_2D
                // gives an RGB texture buffer and FORMAT_TEXTURE_OES an OES one.
                buffer = new TextureBufferImpl(frame.stride, frame.height, type, frame.textureID, RendererCommon.convertMatrixToAndroidGraphicsMatrix(frame.transform), mTextureHandler, mYuvConverter, null);
            } else if (frame.format == ExternalVideoFrame.FORMAT_NV21) {
                // Wraps the caller's array without copying it. The release callback is empty
                // because the bytes belong to the caller.
                buffer = new NV21Buffer(frame.buf, frame.stride, frame.height, () -> {
                });
            } else if (frame.format == ExternalVideoFrame.FORMAT_NV12) {
                // ByteBuffer.wrap shares frame.buf instead of copying it, and the empty callback
                // again frees nothing.
                buffer = new NV12Buffer(frame.stride, frame.height, frame.stride, frame.stride, ByteBuffer.wrap(frame.buf), () -> {
                });
            } else if (frame.format == ExternalVideoFrame.FORMAT_I420) {
                // Copies planar data into a new buffer: Y of stride times height bytes, then U and
                // V of a quarter of that each. Example: stride 640 and height 480 give Y at 0
                // (307200 bytes), U at 307200 (76800) and V at 384000 (76800), 460800 bytes in
                // all.
                int offset = 0;
                JavaI420Buffer i420_buffer = JavaI420Buffer.allocate(frame.stride, frame.height);
                i420_buffer.getDataY().put(frame.buf, offset, frame.stride * frame.height);
                i420_buffer.getDataY().flip();
                offset += frame.stride * frame.height;
                i420_buffer.getDataU().put(frame.buf, offset, frame.stride * frame.height / 4);
                i420_buffer.getDataU().flip();
                offset += (frame.stride * frame.height / 4);
                i420_buffer.getDataV().put(frame.buf, offset, frame.stride * frame.height / 4);
                i420_buffer.getDataV().flip();
                buffer = i420_buffer;
            }

            // With no crop the buffer goes to native code as built and is released after the call
            // returns.
            if (0 == frame.cropLeft && 0 == frame.cropTop && 0 == frame.cropRight && 0 == frame.cropBottom) {
                // timeStamp is multiplied by 1000000 for the timeStampNs parameter, so 33 becomes
                // 33000000.
                int ret = nativePushExternalVideoFrame(mChannelPtr, frame.format, frame.rotation, frame.timeStamp * 1000000L, buffer);
                buffer.release();
                return ret;
            }
            // Crops without scaling, because the output size equals the crop size. Example: stride
            // 640 with cropLeft 10 and cropRight 30 gives width 600; height 480 with cropTop 20
            // and cropBottom 20 gives height 440.
            VideoFrame.Buffer abuffer = buffer.cropAndScale(frame.cropLeft, frame.cropTop, frame.stride - (frame.cropLeft + frame.cropRight), frame.height - (frame.cropTop + frame.cropBottom), frame.stride - (frame.cropLeft + frame.cropRight), frame.height - (frame.cropTop + frame.cropBottom));

            int ret = nativePushExternalVideoFrame(mChannelPtr, frame.format, frame.rotation, frame.timeStamp * 1000000L, abuffer);
            abuffer.release();
            // Both the cropped view and the source buffer are released once native code returns.
            buffer.release();
            return ret;
        }
        return -1;
    }

    private native int nativePushExternalVideoFrame(long channelPtr, int format, int rotation, long timeStampNs, VideoFrame.Buffer buffer);

    /**
     * Sends the destination channel names and tokens to native code as two arrays. A null or empty
     * destination map returns -1 without a native call.
     */
    public int startChannelRelay(ChannelRelayConfiguration configuration) {
        Map<String, ChannelRelayConfiguration.ChannelInfo> destChannelInfos = configuration.getDestChannelInfos();
        if (destChannelInfos == null || destChannelInfos.size() == 0)
            return -1;
        // Both lists are filled in the same pass over values(), so index i in each array belongs
        // to the same destination. The map keys are not sent.
        ArrayList<String> channelNames = new ArrayList<String>();
        ArrayList<String> channelTokens = new ArrayList<String>();
        for (ChannelRelayConfiguration.ChannelInfo info : destChannelInfos.values()) {
            channelNames.add(info.channelName);
            channelTokens.add(info.token);
        }
        String[] relayChannelNames = new String[channelNames.size()];
        String[] relayChannelTokens = new String[channelTokens.size()];
        channelNames.toArray(relayChannelNames);
        channelTokens.toArray(relayChannelTokens);
        return nativeStartChannelRelay(mChannelPtr, relayChannelNames, relayChannelTokens);
    }

    private native int nativeStartChannelRelay(long channelPtr, String[] channelNames, String[] tokens);

    public int stopChannelRelay() {
        return nativeStopChannelRelay(mChannelPtr);
    }

    private native int nativeStopChannelRelay(long channelPtr);

    /**
     * Same packing as startChannelRelay, sent to the native update call instead.
     */
    public int updateChannelRelay(ChannelRelayConfiguration configuration) {
        Map<String, ChannelRelayConfiguration.ChannelInfo> destChannelInfos = configuration.getDestChannelInfos();
        if (destChannelInfos == null || destChannelInfos.size() == 0)
            return -1;
        ArrayList<String> channelNames = new ArrayList<String>();
        ArrayList<String> channelTokens = new ArrayList<String>();
        for (ChannelRelayConfiguration.ChannelInfo info : destChannelInfos.values()) {
            channelNames.add(info.channelName);
            channelTokens.add(info.token);
        }
        String[] relayChannelNames = new String[channelNames.size()];
        String[] relayChannelTokens = new String[channelTokens.size()];
        channelNames.toArray(relayChannelNames);
        channelTokens.toArray(relayChannelTokens);
        return nativeUpdateChannelRelay(mChannelPtr, relayChannelNames, relayChannelTokens);
    }

    private native int nativeUpdateChannelRelay(long channelPtr, String[] channelNames, String[] tokens);

    public ChannelPlayer createChannelPlayer() {
        long playerPtr = nativeCreateChannelPlayer(mChannelPtr);
        // A zero player handle gives null instead of a ChannelPlayer.
        return playerPtr == 0 ? null : new ChannelPlayer(playerPtr);
    }

    private native long nativeCreateChannelPlayer(long channelPtr);

    /**
     * Stops headset monitoring. Fields are nulled as they are released, so a second call only
     * repeats the HeadsetPlugManager unregister.
     */
    public void shutDownHeadsetMonitor() {
        // Cleared before the executor shuts down, so tasks that are already queued or waiting see
        // it and skip routing.
        headsetPluggedRunning = false;
        if (headsetPluggedExecutor != null && !headsetPluggedExecutor.isShutdown()) {
            // shutdown still lets queued tasks run but rejects new ones. Setting the field to null
            // makes headsetPlugged drop later events before it tries to submit.
            headsetPluggedExecutor.shutdown();
            headsetPluggedExecutor = null;
        }
        try {
            if (mBtAdapter != null) {
                // The profile proxy may still be null if the service never connected. Each release
                // step sits in its own try, so a failure in one still lets the others run.
                mBtAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothProfile);
                mBluetoothProfile = null;
                mBtAdapter = null;
            }
        } catch (Exception e) {
        }
        try {
            if (mBluetoothHeadsetBroadcastListener != null) {
                mContext.unregisterReceiver(mBluetoothHeadsetBroadcastListener);
                mBluetoothHeadsetBroadcastListener = null;
            }
        } catch (Exception e) {
        }
        try {
            if (mHeadsetListener != null) {
                mContext.unregisterReceiver(mHeadsetListener);
                mHeadsetListener = null;
            }
        } catch (Exception e) {
        }
        // Removed last, after the receivers, so no more plug notifications reach this object.
        HeadsetPlugManager.getInstance().unregisterHeadsetPlugListener(this);
    }

    private CameraCapturer createCameraCapturer(boolean isFrontCamera) {
        Camera1Enumerator enumerator = new Camera1Enumerator(false);
        String[] deviceNames = enumerator.getDeviceNames();
        // Take the first camera facing the requested direction
        for (String deviceName : deviceNames) {
            // A capturer that fails to create is skipped, and the search continues with the next
            // camera facing the same way.
            if (isFrontCamera ? enumerator.isFrontFacing(deviceName) : enumerator.isBackFacing(deviceName)) {
                CameraCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }
        return null;
    }

    /**
     * Does nothing while a capturer exists, so a new camera, size or frame rate needs stopCapture
     * first. Without a camera facing the requested way no capture starts.
     */
    private void startCapture(CapturerObserver observer, boolean isFrontCamera, int width, int height, int frameRate) {
        if (mLocalCapturer == null) {
            mLocalCapturer = createCameraCapturer(isFrontCamera);
            if (mLocalCapturer == null)
                return;
            // Initialized with the shared SurfaceTextureHelper and the static context before
            // capture starts. Width, height and frameRate are used only when this call creates the
            // capturer.
            mLocalCapturer.initialize(mSurfaceTextureHelper, mContext, observer);
            mLocalCapturer.startCapture(width, height, frameRate);
        }
    }

    private void stopCapture() {
        // Leaves mLocalCapturer null, so the next startCapture builds a new capturer.
        if (mLocalCapturer != null) {
            mLocalCapturer.stopCapture();
            mLocalCapturer = null;
        }
    }

    /**
     * mirrorMode 1 turns mirroring on and 2 turns it off; other values leave it unchanged.
     * renderMode 1, 2 and 3 select hidden, fit and fill; other values, or a view that is neither
     * renderer type, change nothing.
     */
    private void setRenderMode(View renderView, int renderMode, int mirrorMode) {
        if (mirrorMode == 1) {
            setMirror(renderView, true);
        } else if (mirrorMode == 2) {
            setMirror(renderView, false);
        }
        EglRenderer render = null;
        if (renderView instanceof SurfaceViewRenderer) {
            render = ((SurfaceViewRenderer) renderView).getEglRender();
        } else if (renderView instanceof TextureViewRenderer) {
            render = ((TextureViewRenderer) renderView).getEglRender();
        }
        if (render != null) {
            if (renderMode == 1) {
                render.setScaleType(RendererCommon.QttScalingType.QTT_SCALE_ASPECT_HIDDEN);
            } else if (renderMode == 2) {
                render.setScaleType(RendererCommon.QttScalingType.QTT_SCALE_ASPECT_FIT);
            } else if (renderMode == 3) {
                render.setScaleType(RendererCommon.QttScalingType.QTT_SCALE_ASPECT_FILL);
            }
        }
    }

    /**
     * Views of any other type are left unchanged.
     */
    private void setMirror(View renderView, boolean isMirror) {
        if (renderView instanceof SurfaceViewRenderer) {
            ((SurfaceViewRenderer) renderView).setMirror(isMirror);
        } else if (renderView instanceof TextureViewRenderer) {
            ((TextureViewRenderer) renderView).setMirror(isMirror);
        }
    }

    /**
     * Renderer setup is posted, not run directly, so it happens later on the handler's thread.
     * That is the main Looper unless CreateRendererView or CreateTextureView already created the
     * handler on another thread.
     */
    private void initRenderView(View renderView) {
        if (null == renderView)
            return;

        if (mHandler == null)
            mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (renderView instanceof SurfaceViewRenderer) {
                    ((SurfaceViewRenderer) renderView).init(null, null, EglBase.CONFIG_PLAIN, new GlRectDrawer());
                } else if (renderView instanceof TextureViewRenderer) {
                    ((TextureViewRenderer) renderView).init(null, null, EglBase.CONFIG_PLAIN, new GlRectDrawer());
                }
            }
        });
    }

    /**
     * Release is posted to the same handler as init, so an earlier posted init runs before this
     * release.
     */
    private void deInitRenderView(View renderView) {
        if (null == renderView)
            return;

        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (renderView instanceof SurfaceViewRenderer) {
                    ((SurfaceViewRenderer) renderView).release();
                } else if (renderView instanceof TextureViewRenderer) {
                    ((TextureViewRenderer) renderView).release();
                }
            }
        });
    }

    /**
     * Example: a 1080 by 1920 view packs to 0x0000078000000438, with height 0x780 high and width
     * 0x438 low. A null view gives 0.
     */
    private long getRenderViewSize(View renderView) {
        int width = 0;
        int height = 0;

        if (null != renderView) {
            width = renderView.getWidth();
            height = renderView.getHeight();
        }

        // Height in the upper 32 bits, width in the lower 32 bits
        return (((((long) height) << 32) & 0xFFFFFFFF00000000L) | (((long) width) & 0xFFFFFFFFL));
    }
}
