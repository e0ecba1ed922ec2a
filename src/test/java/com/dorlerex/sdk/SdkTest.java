/*
 * Tests DorleRexEngine, QttTone and DorleRexStream through two things they change: AudioManager
 * state and the lines written to the file set with ChannelEngine.SetLogFile. log() reads the file
 * and then empties it, so each assertion sees only lines written since the previous read. The
 * Device shadow fixes the reported sample rate and buffer size. tearDown turns both speaker flags
 * off and frees both singletons, so no test's state carries into the next one.
 */
package com.dorlerex.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.os.Looper;

import com.dorlerex.sdk.channel.AudioOutput;
import com.dorlerex.sdk.channel.ChannelEngine;
import com.dorlerex.sdk.channel.LogLevel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioSystem;
import org.robolectric.shadows.ShadowToast;

/**
 * The Config line installs Device, so AudioSystem reports the fixed figures below in every test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SdkTest.Device.class)
public class SdkTest {
    /**
     * These are the figures initHandsDeviceFiguresOn expects in the setDeviceSampleRate 48000 and
     * setDeviceBufferSize 192 log lines.
     */
    @Implements(AudioSystem.class)
    public static class Device extends ShadowAudioSystem {
        @Implementation
        protected static int getPrimaryOutputSamplingRate() { return 48000; }
        @Implementation
        protected static int getPrimaryOutputFrameCount() { return 192; }
    }

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
    /**
     * Both fields come from the singletons, so every test instance works on the same engine and
     * tone objects, and tearDown has to reset them.
     */
    private final DorleRexEngine engine = DorleRexEngine.me();
    private final QttTone tone = QttTone.me();
    private File logFile;

    @Before
    public void setUp() throws Exception {
        // A fresh temp file per test keeps one test's lines out of another's log.
        logFile = File.createTempFile("sdk", ".log");
        ChannelEngine.SetLogFile(logFile.getPath());
        ChannelEngine.SetLogLevel(LogLevel.LOG_DEBUG);
    }

    @After
    public void tearDown() {
        engine.enableSpeaker(false); // the singletons' speaker flags outlive free()
        tone.enableSpeaker(false);
        engine.free();
        tone.free();
    }

    private List<String> log() throws Exception {
        List<String> lines = Files.readAllLines(logFile.toPath());
        // Truncating after reading means each call returns only the lines since the last call;
        // micSettingsReachTheEngine calls it once just to discard init's lines.
        Files.write(logFile.toPath(), new byte[0]);
        return lines;
    }

    private String audio() {
        // Gives "speaker sco mode", so "true false 0" means speakerphone on, Bluetooth SCO off and
        // MODE_NORMAL.
        return am.isSpeakerphoneOn() + " " + am.isBluetoothScoOn() + " " + am.getMode();
    }

    @Test
    public void initOnceThenFreeAllowsInitAgain() throws Exception {
        engine.init(ctx, "k");
        engine.init(ctx, "k2");
        engine.free();
        engine.free();
        engine.init(ctx, "k3");
        tone.init(ctx, "t");
        tone.init(ctx, "t2");
        tone.free();
        tone.free();
        tone.init(ctx, "t3");
        List<String> l = log();
        // Each engine init also logs setDevice lines, which this test leaves out.
        l.removeIf(s -> s.startsWith("setDevice"));
        assertEquals(List.of("nativeInit k", "nativeFree", "nativeInit k3", "nativeInit t", "nativeFree", "nativeInit t3"), l);
    }

    @Test
    public void emptyOrNullKeyIsRefusedAndInitCanBeRetried() throws Exception {
        // Both the empty and the null key are refused by both singletons, and each refusal leaves
        // an error mentioning appKey.
        for (String key : new String[] {"", null}) {
            assertThrows(QttException.class, () -> engine.init(ctx, key));
            assertThrows(QttException.class, () -> tone.init(ctx, key));
            assertTrue(ChannelEngine.GetError().contains("appKey"));
        }
        // The failed init leaves no stream and nothing blocking a retry: after a good init,
        // createStream and startMonitor work.
        assertNull(engine.createStream());
        engine.init(ctx, "k");
        tone.init(ctx, "k");
        assertNotNull(engine.createStream());
        tone.startMonitor();
        assertTrue(log().contains("nativeStartMonitor"));
    }

    @Test
    public void nothingReachesAudioOrEngineBeforeInit() throws Exception {
        // Every call before init is ignored: the audio state stays "false false 0", isSpeakerOn
        // stays false and the log stays empty.
        engine.enableSpeaker(true);
        engine.routeAudioTo(AudioOutput.SPEAKER);
        engine.detectEcho();
        engine.setMicGain(2);
        engine.setMicCodecParams("opus", 1, 1, 1);
        engine.enableAudioCompatibilityMode(true);
        tone.enableSpeaker(true);
        tone.addMonitorTone("a", 1, 1, 1);
        tone.startMonitor();
        tone.playTone("a", 1, 1, 1, 0);
        assertEquals("false false 0", audio());
        assertFalse(engine.isSpeakerOn());
        assertEquals(List.of(), log());
    }

    @Test
    public void speakerAndRoutingChangeAudioManager() throws Exception {
        engine.init(ctx, "k");
        engine.enableSpeaker(true);
        assertTrue(engine.isSpeakerOn());
        assertEquals("true false 0", audio());
        // HEADPHONE turns the speakerphone off and switches to MODE_IN_COMMUNICATION.
        engine.routeAudioTo(AudioOutput.HEADPHONE);
        assertEquals("false false " + AudioManager.MODE_IN_COMMUNICATION, audio());
        // Setting the mode back to normal first lets the next check show that BLUETOOTH followed
        // by null turns SCO on and leaves the mode at 0.
        am.setMode(AudioManager.MODE_NORMAL);
        engine.routeAudioTo(AudioOutput.BLUETOOTH);
        engine.routeAudioTo(null);
        assertEquals("false true 0", audio());
        engine.routeAudioTo(AudioOutput.SPEAKER);
        assertEquals("true false 0", audio());
    }

    @Test
    public void detectEchoLeavesVolumeAndSpeakerAsFound() throws Exception {
        engine.init(ctx, "k");
        // The volume is set to 2 beforehand, so the checks show both detect calls restore the
        // voice-call volume and the speaker state they found.
        am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 2, 0);
        engine.detectEcho();
        assertEquals("false false 0", audio());
        engine.enableSpeaker(true);
        engine.detectEcho2(false);
        assertTrue(engine.isSpeakerOn());
        assertEquals("true false 0", audio());
        assertEquals(2, am.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        // Each of detectEcho and detectEcho2 logs one nativeDetechEcho line, so two in total.
        assertEquals(2, log().stream().filter("nativeDetechEcho"::equals).count());
    }

    @Test
    public void initHandsDeviceFiguresOn() throws Exception {
        engine.init(ctx, "k");
        // The device figures are handed on first, then nativeInit with the key.
        assertEquals(List.of("setDeviceSampleRate 48000", "setDeviceBufferSize 192", "nativeInit k"), log());
    }

    @Test
    public void micSettingsReachTheEngine() throws Exception {
        engine.init(ctx, "k");
        log();
        engine.setMicCodecParams("opus", 2, 48000, 64000);
        engine.setMicGain(1.5f);
        engine.enableAudioCompatibilityMode(true);
        engine.enableNoiseGate(true);
        engine.setNoiseGateThres(0.25f);
        // Booleans are logged as 1, and floats in Java's shortest form, such as 1.5 and 0.25.
        assertEquals(List.of("nativeSetMicCodecParams opus 2 48000 64000", "nativeSetMicGain 1.5",
                "nativeEnableAudioCompatibilityMode 1", "nativeEnableNoiseGate 1", "nativeSetNoiseGateThreshold 0.25"), log());
    }

    private static void settings(DorleRexStream s) {
        s.setCodecParams("opus", 1, 48000, 24000);
        s.setRtpParams(1, 2, "10.0.0.1", 3, 4, 0, 5, 6);
        s.setAsFileInput(1, 16000);
    }

    private static void levels(DorleRexStream s) {
        s.mute(false);
        s.setOutputVolume(0.5f);
        s.setInputVolume(0.25f);
    }

    @Test
    public void streamSettingsFollowItsState() throws Exception {
        assertNull(engine.createStream());
        engine.init(ctx, "k");
        DorleRexStream s = engine.createStream();
        // A non-default mode set before start lets the test see start switch to
        // MODE_IN_COMMUNICATION and stop restore MODE_RINGTONE.
        am.setMode(AudioManager.MODE_RINGTONE);
        log();
        // The expected log shows that before start only the settings calls are logged and the
        // level calls are not; after start the reverse holds.
        levels(s);
        settings(s);
        assertEquals(0, s.start());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        // A second start returns -1 without logging, and so does start after free. The second free
        // logs nothing.
        assertEquals(-1, s.start());
        settings(s);
        levels(s);
        s.stop();
        assertEquals(AudioManager.MODE_RINGTONE, am.getMode());
        s.free();
        s.free();
        assertEquals(-1, s.start());
        assertEquals(List.of("nativeSetCodecParams opus 1 48000 24000", "nativeSetRtpParams 1 2 10.0.0.1 3 4 0 5 6",
                "nativeSetAsFileInput 1 16000", "nativeStart", "nativeMute 0", "nativeOutputSetVolume 0.5",
                "nativeInputSetVolume 0.25", "nativeStop", "nativeFree"), log());
        // A stream freed while still started, with no stop, also restores the mode it found.
        s = engine.createStream();
        s.start();
        s.free();
        assertEquals(AudioManager.MODE_RINGTONE, am.getMode());
    }

    @Test
    public void playedBytesLoopBackToStreamAndMic() throws Exception {
        engine.init(ctx, "k");
        DorleRexStream s = engine.createStream();
        ByteArrayOutputStream cap = new ByteArrayOutputStream(), mic = new ByteArrayOutputStream();
        // Each callback gets back its own userdata and copies only the first n bytes it is given.
        s.setCaptureCb((d, n, u) -> { assertEquals("s", u); cap.write(d, 0, n); }, "s");
        engine.setMicCaptureCb((d, n, u) -> { assertEquals("m", u); mic.write(d, 0, n); }, "m");
        // The seed 1 makes the bytes repeatable. Playing 3000 bytes from offset 1 should deliver
        // bytes 1 to 3000 to both the stream and the mic callback.
        byte[] data = new byte[3001];
        new Random(1).nextBytes(data);
        s.start();
        s.playBuffer(data, 1, 3000);
        byte[] want = Arrays.copyOfRange(data, 1, 3001);
        assertArrayEquals(want, cap.toByteArray());
        assertArrayEquals(want, mic.toByteArray());
        s.mute(true);
        s.playBuffer(data, 1, 3000);
        // After muting, the total stays at the 3000 + 3000 from the first play, so muted playback
        // reaches neither callback.
        assertEquals(6000, cap.size() + mic.size());
    }

    @Test
    public void makeToastShowsOnMainLooper() throws Exception {
        engine.init(ctx, "k");
        engine.makeToast("hi");
        // The toast is posted to the main looper and appears only once that looper is idled.
        assertNull(ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void monitoredToneIsReceived() throws Exception {
        List<String> got = new ArrayList<>();
        tone.init(ctx, "k");
        // Records the tone name, the userdata, and whether the start time is no later than now.
        tone.setMonitorCallback((name, start, now, u) -> got.add(name + " " + u + " " + (start <= now)), "u");
        tone.addMonitorTone("A", 1000, 100, 0.5f);
        tone.startMonitor();
        tone.playTone("x", 1000, 100, 0.5f, 0);
        tone.playTone("x", 2000, 100, 0.5f, 0);
        tone.playTone("x", 1000, 99, 0.5f, 0);
        tone.playTone("x", 1000, 100, 0.4f, 0);
        tone.stopMonitor();
        tone.playTone("x", 1000, 100, 0.5f, 0);
        // Only the play matching all of 1000, 100 and 0.5 is reported, under the monitored name
        // "A" and not the played name "x". Changing any one value, or stopping the monitor, gives
        // no report.
        assertEquals(List.of("A u true"), got);
        // The tone's speaker flag reaches AudioManager once tone has been initialised.
        tone.enableSpeaker(true);
        assertTrue(am.isSpeakerphoneOn());
    }
}
