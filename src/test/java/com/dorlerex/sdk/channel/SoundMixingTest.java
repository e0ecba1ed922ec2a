/*
 * Tests sound mixing, the room-style sound calls and per-id effects by feeding ChannelEngine fake
 * tracks and driving it with silent pushed frames. TimedExtractor makes a track's byte count
 * double as its length in ms. track fills data with nonzero bytes, so the playback observer keeps
 * only buffers carrying file audio, and tests compare them with slices of the source.
 */
package com.dorlerex.sdk.channel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SoundMixingTest.TimedExtractor.class)
public class SoundMixingTest {
    /** The stock shadow has no sample time and no seek: here one byte read is one ms. */
    @Implements(MediaExtractor.class)
    public static class TimedExtractor extends ShadowMediaExtractor {
        /**
         * Sample time in microseconds is the read position of track 0 times 1000, so position 100
         * reads back as 100 ms.
         */
        @Implementation protected long getSampleTime() { return pos()[0] * 1000L; }
        /**
         * Seeking turns the microsecond target back into a byte offset, so the next read starts at
         * that byte.
         */
        @Implementation protected void seekTo(long us, int mode) { pos()[0] = (int) (us / 1000); }
        /**
         * Reads the stock shadow's private per-track read positions by reflection. Only index 0 is
         * used.
         */
        private int[] pos() { return ReflectionHelpers.getField(this, "trackSampleReadPositions"); }
    }

    static byte[] track(String path, String mime, int n) {
        byte[] d = new byte[n];
        // Values run from 1 to 99 and are never 0, which the playback observer needs to tell file
        // audio from silence.
        for (int i = 0; i < n; i++) d[i] = (byte) (i % 99 + 1);
        MediaFormat f = MediaFormat.createAudioFormat(mime, 16000, 1);
        // The duration is in microseconds, so n bytes become n ms, matching TimedExtractor: 1100
        // bytes report 1100.
        f.setLong(MediaFormat.KEY_DURATION, n * 1000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), f, d);
        return d;
    }

    private final RecordingObserver obs = new RecordingObserver();
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private ChannelEngine eng;
    private byte[] song;

    @Before
    public void setUp() {
        song = track("song.mp3", MediaFormat.MIMETYPE_AUDIO_RAW, 1100);
        eng = ChannelEngine.GetChannelInstance(RuntimeEnvironment.getApplication(), "key", obs);
        eng.join("token", "room", 7, "me");
        eng.setExternalRecorder(true, 16000, 1);
        eng.setPlaybackDataObserver(new DataObserver() {
            public boolean onData(ByteBuffer b, int len, long id) {
                // The first byte is checked on every pass, so a buffer starting with 0, like
                // silence from the pushed frames, is skipped whole.
                for (int i = 0; b.get(0) != 0 && i < len; i++) played.write(b.get(i));
                return true;
            }
            public boolean dataEnabled(long id) { return true; }
        }, 16000, 2, 10);
    }

    @After
    public void tearDown() {
        ChannelEngine.Destroy();
    }

    private void push(int frames) {
        // Each frame is 320 zero bytes, so anything the observer keeps came from a track.
        for (int i = 0; i < frames; i++) eng.pushExternalRecordFrame(new byte[320], 0, 320);
    }

    private byte[] drain() {
        byte[] b = played.toByteArray();
        played.reset();
        return b;
    }

    private static byte[] cat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private List<String> states() {
        return obs.named("onSoundStateChanged");
    }

    @Test
    public void soundMixingPlaysSeeksLoopsAndEnds() {
        assertEquals(0, eng.startSoundMixing("song.mp3", 2, false));
        assertEquals(1100, eng.getSoundMixingDuration());
        assertEquals(0, eng.setSoundMixingPosition(100));
        assertEquals(100, eng.getSoundMixingCurrentPosition());
        push(6);
        assertEquals(Arrays.asList("onSoundStateChanged 0"), states());
        push(4);
        // After the seek to 100, the first pass plays bytes 100 to 1099 and the second pass plays
        // the whole song from 0, 2100 bytes in all.
        assertArrayEquals(cat(Arrays.copyOfRange(song, 100, 1100), song), drain());
        assertEquals(Arrays.asList("onSoundStateChanged 0", "onSoundStateChanged 2"), states());
        // Once playback has ended, the duration reads -1.
        assertEquals(-1, eng.getSoundMixingDuration());
    }

    @Test
    public void soundMixingPauseResumeStopAndVolumes() {
        eng.startSoundMixing("song.mp3", -1, true);
        assertEquals(0, eng.pauseSoundMixing());
        push(3);
        assertEquals(0, drain().length);
        assertEquals(0, eng.resumeSoundMixing());
        push(3);
        // Three pushes after resume give 1024 bytes of the song.
        assertEquals(1024, drain().length);
        assertEquals(0, eng.stopSoundMixing());
        push(2);
        assertEquals(0, drain().length);
        assertEquals(-1, eng.stopSoundMixing());
        assertEquals(Arrays.asList("onSoundStateChanged 0", "onSoundStateChanged 1", "onSoundStateChanged 0",
                "onSoundStateChanged 2"), states());
        assertEquals(100, eng.getSoundMixingPublishVolume());
        // adjustSoundMixingVolume shows up as the publish volume: 30 below, against the default of
        // 100.
        assertEquals(0, eng.adjustSoundMixingVolume(30));
        assertEquals(0, eng.adjustSoundMixingPlayoutVolume(40));
        assertEquals(0, eng.setSoundMixingPitch(2));
        assertEquals(40, eng.getSoundMixingPlayoutVolume());
        assertEquals(30, eng.getSoundMixingPublishVolume());
    }

    @Test
    public void unknownFileFails() {
        assertEquals(-1, eng.startSoundMixing("none.mp3", 1, false));
        assertEquals(-1, eng.playSound("none.mp3", 1, false));
        assertEquals(-1, eng.playEffect(1, "none.mp3", 1, false));
        // Only startSoundMixing and playSound report state 3. The failed playEffect adds no sound
        // state.
        assertEquals(Arrays.asList("onSoundStateChanged 3", "onSoundStateChanged 3"), states());
        assertEquals(-1, eng.stopEffect(1));
    }

    @Test
    public void roomSoundSharesTheMixingState() {
        assertEquals(0, eng.playSound("song.mp3", 1, true));
        assertEquals(1100, eng.getSoundDuration());
        assertEquals(0, eng.setSoundPosition(600));
        assertEquals(600, eng.getSoundPosition());
        assertEquals(0, eng.pauseSound());
        push(2);
        assertEquals(0, eng.resumeSound());
        push(4);
        // Pushes during the pause add nothing, and with one pass the output is bytes 600 to 1099
        // with no repeat.
        assertArrayEquals(Arrays.copyOfRange(song, 600, 1100), drain());
        assertEquals(0, eng.setSoundPitch(3));
        assertEquals(0, eng.setSoundVolume(20));
        assertEquals(0, eng.setSoundPlayoutVolume(30));
        assertEquals(30, eng.getSoundPlayoutVolume());
        // setSoundVolume sets the same publish volume the mixing getter reads, so the room and
        // mixing calls share one state.
        assertEquals(20, eng.getSoundMixingPublishVolume());
        assertEquals(0, eng.setSoundPublishVolume(50));
        assertEquals(50, eng.getSoundPublishVolume());
        assertEquals(Arrays.asList("onSoundStateChanged 0", "onSoundStateChanged 1", "onSoundStateChanged 0",
                "onSoundStateChanged 2"), states());
        // Playback has already ended, so stopping fails.
        assertEquals(-1, eng.stopSound());
    }

    @Test
    public void effectsPlayPerIdAndFinish() {
        byte[] ding = track("ding.wav", MediaFormat.MIMETYPE_AUDIO_RAW, 300);
        assertEquals(0, eng.playEffect(5, "ding.wav", 2, true));
        assertEquals(0, eng.playEffect(6, "song.mp3", -1, false));
        assertEquals(0, eng.pauseEffect(6));
        assertEquals(-1, eng.pauseEffect(9));
        push(6);
        // Effect 6 is paused, so the output is two passes of ding from effect 5, which finishes
        // once.
        assertArrayEquals(cat(ding, ding), drain());
        assertEquals(Arrays.asList("onEffectFinished 5"), obs.named("onEffectFinished"));
        // Effect 5 has finished, so setting its volume fails, while the paused effect 6 accepts
        // it.
        assertEquals(-1, eng.setVolumeOfEffect(5, 10));
        assertEquals(0, eng.setVolumeOfEffect(6, 10));
        assertEquals(0, eng.resumeEffect(6));
        push(2);
        assertEquals(512, drain().length);
        assertEquals(0, eng.pauseAllEffects());
        push(1);
        assertEquals(0, eng.resumeAllEffects());
        push(1);
        // Only 512 bytes arrive across the paused push and the resumed push.
        assertEquals(512, drain().length);
        assertEquals(0, eng.stopEffect(6));
        assertEquals(0, eng.playEffect(5, "ding.wav", 1, true));
        assertEquals(0, eng.stopAllEffects());
        push(3);
        assertEquals(0, drain().length);
        // stopAllEffects cut the restarted effect 5 before it played, and no second
        // onEffectFinished followed.
        assertEquals(1, obs.named("onEffectFinished").size());
        assertEquals(100, eng.getEffectsVolume());
        assertEquals(0, eng.setEffectsVolume(40));
        assertEquals(40, eng.getEffectsVolume());
    }
}
