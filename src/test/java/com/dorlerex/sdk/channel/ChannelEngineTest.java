/*
 * Exercises ChannelEngine's singleton lifecycle, join and leave callbacks, logging, remote audio
 * settings and audio routing through AudioManager. setUp takes the shared instance with key "key"
 * and a RecordingObserver. tearDown turns logging off and calls Destroy, so each test starts with
 * no engine. Most assertions compare the observer's event strings.
 */
package com.dorlerex.sdk.channel;

import static org.junit.Assert.*;

import android.content.Context;
import android.media.AudioManager;

import com.dorlerex.sdk.DorleRexEngine;
import com.dorlerex.sdk.QttException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntSupplier;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChannelEngineTest {
    private Context ctx;
    private AudioManager am;
    private RecordingObserver obs = new RecordingObserver();
    private ChannelEngine e;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        e = ChannelEngine.GetChannelInstance(ctx, "key", obs);
    }

    @After
    public void tearDown() {
        ChannelEngine.SetLogLevel(LogLevel.LOG_OFF);
        ChannelEngine.Destroy();
    }

    /**
     * Sends debug logging to a fresh temp file and returns its path. Tests read that file to see
     * which native calls were made.
     */
    private String logTo() throws Exception {
        File f = File.createTempFile("chan", ".log");
        ChannelEngine.SetLogFile(f.getPath());
        ChannelEngine.SetLogLevel(LogLevel.LOG_DEBUG);
        return f.getPath();
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()));
    }

    /**
     * Counts the receivers registered with the Robolectric application whose class sits under the
     * com.dorlerex package.
     */
    private long receivers() {
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver.getClass().getName().startsWith("com.dorlerex")).count();
    }

    @Test
    public void oneEngineUntilDestroyAndEmptyKeyRefused() {
        assertNotNull(e);
        assertSame(e, ChannelEngine.GetChannelInstance(ctx, "key", obs));
        ChannelEngine.Destroy();
        // With the old engine destroyed, an empty key yields null and an error naming appKey
        // instead of an instance.
        assertNull(ChannelEngine.GetChannelInstance(ctx, "", obs));
        assertTrue(ChannelEngine.GetError().contains("appKey"));
        // The handle taken before Destroy now fails with -1.
        assertEquals(-1, e.join("t", "ch", 5, "a"));
        ChannelEngine next = ChannelEngine.GetChannelInstance(ctx, "key", obs);
        assertNotNull(next);
        assertNotSame(e, next);
        // The DorleRexEngine entry point refuses an empty key by throwing QttException.
        assertThrows(QttException.class, () -> DorleRexEngine.me().init(ctx, ""));
    }

    @Test
    public void laterCallSwapsObserver() {
        RecordingObserver b = new RecordingObserver();
        // A later call returns the same engine but routes callbacks to the newest observer, so obs
        // hears nothing from the join.
        assertSame(e, ChannelEngine.GetChannelInstance(ctx, "key", b));
        e.join("t", "ch", 5, "a");
        assertTrue(obs.events.isEmpty());
        assertEquals(1, b.named("onJoinSuccess").size());
    }

    @Test
    public void destroyAndDeleteUnregisterReceivers() {
        // Creating the engine registers three such receivers, and both Destroy and delete remove
        // all of them.
        assertEquals(3, receivers());
        ChannelEngine.Destroy();
        assertEquals(0, receivers());
        e = ChannelEngine.GetChannelInstance(ctx, "key", obs);
        e.delete();
        assertEquals(0, receivers());
        // After delete this instance rejects calls. A later GetChannelInstance, even with another
        // key, builds a separate engine while this handle keeps returning -1.
        assertEquals(-1, e.leave());
        RecordingObserver b = new RecordingObserver();
        ChannelEngine next = ChannelEngine.GetChannelInstance(ctx, "key-two", b);
        assertNotSame(e, next);
        assertEquals(0, next.join("t", "r7b", 8, "u8"));
        assertEquals(Arrays.asList("onJoinSuccess r7b 8 TALKER false u8"), b.events);
        assertEquals(-1, e.join("t", "r7", 7, "u7"));
    }

    @Test
    public void logFileFollowsLevel() throws Exception {
        String path = logTo();
        e.muteLocalAudio(false);
        assertTrue(read(path).contains("nativeMuteLocalAudio 0\n"));
        // After LOG_OFF the file must stay byte for byte unchanged.
        ChannelEngine.SetLogLevel(LogLevel.LOG_OFF);
        String before = read(path);
        e.muteLocalAudio(true);
        assertEquals(before, read(path));
        assertFalse(ChannelEngine.GetQttVersion().isEmpty());
    }

    @Test
    public void joinAndLeave() {
        assertEquals(0, e.join("t", "ch", 5, "alice"));
        assertEquals(0, e.leave());
        assertEquals(-1, e.leave());
        assertEquals(Arrays.asList("onJoinSuccess ch 5 TALKER false alice", "onLeave"), obs.events);
    }

    @Test
    public void nullNameAndEmptyChannel() {
        assertEquals(-1, e.join("t", "", 5, "a"));
        // The null name arrives as an empty string: the event ends in a space, where
        // String.valueOf would have produced null.
        assertEquals(0, e.join("t", "ch", 5, null));
        // Only the first 13 characters are compared, so the failure message itself may vary.
        assertEquals("onJoinFail -1", obs.events.get(0).substring(0, 13));
        assertEquals("onJoinSuccess ch 5 TALKER false ", obs.events.get(1));
    }

    @Test
    public void roleAndMuteCallbacks() {
        e.join("t", "ch", 5, "alice");
        e.changeRole(ChannelRole.AUDIENCE);
        e.muteLocalAudio(true);
        e.join("t", "ch", 5, "alice");
        // subList skips the first join. The role change and the mute each carry the name, and the
        // second join still reports AUDIENCE, so the role persists across it.
        assertEquals(Arrays.asList("onRoleStatusChanged 5 AUDIENCE alice", "onMuteStatusChanged 5 true alice",
                "onJoinSuccess ch 5 AUDIENCE false alice"), obs.events.subList(1, 4));
    }

    @Test
    public void joinRoomAndMute() {
        e.setUid(7);
        e.mute(7, true);
        // The mute set before join appears as true inside onJoinSuccessRoom rather than as its own
        // callback.
        assertEquals(0, e.join("room", "pin"));
        e.mute(7, false);
        e.mute(8, true);
        // Muting uid 8, not the uid set here, produces no event.
        assertEquals(Arrays.asList("onJoinSuccessRoom room 7 TALKER true false", "onMuteStatusChangedRoom 7 false"), obs.events);
    }

    @Test
    public void remoteSettingsReachEngineUntilDestroyed() throws Exception {
        String path = logTo();
        List<IntSupplier> calls = Arrays.asList(() -> e.muteRemoteAudio(9, true), () -> e.muteAllRemoteAudio(true),
                () -> e.setDefaultMuteAllRemoteAudio(true), () -> e.adjustUserPlaybackVolume(9, 50),
                () -> e.adjustRecordingVolume(50), () -> e.adjustPlaybackVolume(50), () -> e.muteAllRemote(true),
                () -> e.adjustUserVolume(9, 50), () -> e.adjustMicVolume(50), () -> e.adjustPlayVolume(50));
        for (IntSupplier c : calls) assertEquals(0, c.getAsInt());
        String log = read(path);
        // Every setter must have logged native plus its name and arguments, with booleans as 1.
        for (String n : "MuteRemoteAudio 9 1,MuteAllRemoteAudio 1,SetDefaultMuteAllRemoteAudio 1,AdjustUserPlaybackVolume 9 50,AdjustRecordingVolume 50,AdjustPlaybackVolume 50,MuteAllRemote 1,AdjustUserVolume 9 50,AdjustMicVolume 50,AdjustPlayVolume 50".split(","))
            assertTrue(n, log.contains("native" + n + "\n"));
        ChannelEngine.Destroy();
        // After Destroy the same captured handle makes every setter return -1.
        for (IntSupplier c : calls) assertEquals(-1, c.getAsInt());
    }

    @Test
    public void speakerAndAudioConfig() {
        e.setSpeakerOn(true);
        assertTrue(e.isSpeakerOn());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        e.setSpeakerOn(false);
        assertFalse(e.isSpeakerOn());
        // After this config, turning the speaker on leaves the mode at MODE_NORMAL instead of
        // MODE_IN_COMMUNICATION.
        assertEquals(0, e.setAudioConfig(AudioQuality.AUDIO_QUALITY_MUSIC_MONO, AudioMode.AUDIO_MODE_LIVE));
        e.setSpeakerOn(true);
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
    }

    @Test
    public void audioOutputStatics() {
        AudioOutput.setContext(ctx);
        AudioOutput.routeAudioTo(AudioOutput.BLUETOOTH);
        assertTrue(am.isBluetoothScoOn());
        assertFalse(AudioOutput.isSpeaker());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        // The value given to setAudioMode decides the mode a speaker route selects: 1 gives
        // MODE_NORMAL and 7 gives MODE_IN_COMMUNICATION.
        AudioOutput.setAudioMode(1);
        AudioOutput.routeAudioTo(AudioOutput.SPEAKER);
        assertTrue(AudioOutput.isSpeaker() && !am.isBluetoothScoOn());
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        AudioOutput.setAudioMode(7);
        AudioOutput.routeAudioTo(AudioOutput.SPEAKER);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        AudioOutput.routeAudioTo(AudioOutput.HEADPHONE);
        assertFalse(AudioOutput.isSpeaker());
        AudioOutput.routeAudioTo(AudioOutput.BLUETOOTH);
        // dispose after a Bluetooth route restores MODE_NORMAL and turns SCO off.
        AudioOutput.dispose();
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        assertFalse(am.isBluetoothScoOn());
    }
}
