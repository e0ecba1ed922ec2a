/*
 * Checks how externally pushed PCM frames flow back out of ChannelEngine: to the record and
 * playback observers and the external player, into volume callbacks, and into a WAV file. Every
 * test starts from a singleton that has joined channel ch as uid 5 named alice. tearDown destroys
 * it so the next GetChannelInstance builds a new one.
 */
package com.dorlerex.sdk.channel;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioDataTest {
    private static final byte[] PCM = {9, 1, 2, 3, 4, 9};
    private RecordingObserver obs = new RecordingObserver();
    private DataSink sink = new DataSink();
    private ChannelEngine e;

    @Before
    public void setUp() {
        e = ChannelEngine.GetChannelInstance(RuntimeEnvironment.getApplication(), "key", obs);
        e.join("t", "ch", 5, "alice");
    }

    @After
    public void tearDown() {
        ChannelEngine.SetLogLevel(LogLevel.LOG_OFF);
        ChannelEngine.Destroy();
    }

    /**
     * Points every observer at the same sink, so one push should yield three entries whose
     * trailing ids tell the callbacks apart.
     */
    private void observeAll() {
        e.setExternalRecorder(true, 16000, 1);
        e.setRecordDataObserver(sink, 16000, 2, 10);
        e.setPlaybackDataObserver(sink, 16000, 2, 10);
        e.setExternalPlayer(true, sink, 16000, 1, 16000);
    }

    @Test
    public void pushedFrameLoopsBackToEveryObserver() {
        observeAll();
        // Offset 1 and length 4 select bytes 1 to 4 of PCM, leaving out both 9s.
        assertEquals(0, e.pushExternalRecordFrame(PCM, 1, 4));
        assertEquals(Arrays.asList("[1, 2, 3, 4] 111", "[1, 2, 3, 4] 222", "[1, 2, 3, 4] 333"), sink.got);
    }

    @Test
    public void byteBufferPushDoesTheSame() {
        observeAll();
        ByteBuffer b = ByteBuffer.allocateDirect(8).put(PCM);
        // put leaves the position at 6, yet the expected bytes are the first three, so the length
        // counts from index 0, not from the position.
        assertEquals(0, e.pushExternalRecordFrame(b, 3));
        assertEquals(Arrays.asList("[9, 1, 2] 111", "[9, 1, 2] 222", "[9, 1, 2] 333"), sink.got);
    }

    @Test
    public void byteArrayPushNeedsExternalRecorder() {
        assertEquals(-1, e.pushExternalRecordFrame(PCM, 0, 4));
    }

    @Test
    public void roomObserverIds() {
        e.setExternalRecorder(true, 16000, 1);
        // These overloads take the id that comes back in onData, here 7 and 8.
        e.setRecordDataObserver(sink, 7L, 16000, 1, 10);
        e.setPlaybackDataObserver(sink, 8L, 16000, 1, 10);
        e.pushExternalRecordFrame(PCM, 0, 2);
        assertEquals(Arrays.asList("[9, 1] 7", "[9, 1] 8"), sink.got);
    }

    @Test
    public void muteOrDisabledAudioStopsLoopback() {
        observeAll();
        e.muteLocalAudio(true);
        e.pushExternalRecordFrame(PCM, 0, 2);
        e.muteLocalAudio(false);
        e.disableAudio();
        e.pushExternalRecordFrame(PCM, 0, 2);
        // Neither the muted push nor the push after disableAudio reached any observer.
        assertTrue(sink.got.isEmpty());
        e.enableAudio();
        e.pushExternalRecordFrame(PCM, 0, 2);
        assertEquals(3, sink.got.size());
    }

    @Test
    public void volumeDetectionReportsPeak() {
        e.setExternalRecorder(true, 16000, 1);
        e.setVolumeDetection(100);
        e.pushExternalRecordFrame(new byte[4], 0, 4);
        // v is taken after the silent push and checked again after the loud one, so the second
        // check passes only if the engine updates that same VolumeInfo object.
        VolumeInfo v = obs.lastVolumes[0];
        assertEquals("5 0 0 alice", v.uid + " " + v.vad + " " + v.volume + " " + v.name);
        // Read as little-endian 16-bit samples, the second sample is 0x7fff, the largest positive
        // value, and is expected to give volume 255 with vad 1.
        e.pushExternalRecordFrame(new byte[]{0, 0, (byte) 0xff, 0x7f}, 0, 4);
        assertEquals("5 1 255", v.uid + " " + v.vad + " " + v.volume);
        assertEquals(Arrays.asList("onTalkingVolumeIndication 1", "onTalkingVolumeIndication 1"), obs.named("onTalk"));
    }

    @Test
    public void roomVolumeDectectionGivesOnTalking() {
        e.setExternalRecorder(true, 16000, 1);
        e.setVolumeDectection(100);
        // As a little-endian sample this is 0x8000, the most negative value, and it also gives
        // volume 255, so the peak goes by magnitude.
        e.pushExternalRecordFrame(new byte[]{0, (byte) 0x80}, 0, 2);
        assertEquals(Arrays.asList("onTalking 1"), obs.named("onTalk"));
        assertEquals(255, obs.lastVolumes[0].volume);
    }

    @Test
    public void recordWritesWav() throws Exception {
        File f = new File(Files.createTempDirectory("rec").toFile(), "a.wav");
        e.setExternalRecorder(true, 8000, 1);
        assertEquals(-1, e.startRecord(f.getParent() + "/missing/a.wav"));
        assertEquals(0, e.startRecord(f.getPath()));
        e.pushExternalRecordFrame(PCM, 0, 4);
        // Offsets 0 and 2 of PCM give 9,1,2,3 and then 2,3,4,9, the eight data bytes checked
        // below.
        e.pushExternalRecordFrame(PCM, 2, 4);
        assertEquals(0, e.stopRecord());
        ByteBuffer w = ByteBuffer.wrap(Files.readAllBytes(f.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF WAVE data", new String(w.array(), 0, 4) + " " + new String(w.array(), 8, 4) + " " + new String(w.array(), 36, 4));
        // Standard 44-byte WAV header: the RIFF size at 4 is 36 + 8 = 44, the sample rate is at
        // 24, bits per sample at 34, and the data size at 40 is the 8 bytes pushed.
        assertEquals(52, w.limit());
        assertEquals(44, w.getInt(4));
        assertEquals(8000, w.getInt(24));
        assertEquals(16, w.getShort(34));
        assertEquals(8, w.getInt(40));
        assertEquals("[9, 1, 2, 3, 2, 3, 4, 9]", Arrays.toString(Arrays.copyOfRange(w.array(), 44, 52)));
    }

    @Test
    public void inEarMonitoringReachesEngine() throws Exception {
        File f = File.createTempFile("chan", ".log");
        ChannelEngine.SetLogFile(f.getPath());
        ChannelEngine.SetLogLevel(LogLevel.LOG_DEBUG);
        assertEquals(0, e.enableInEarMonitoring(true));
        assertEquals(0, e.setInEarMonitoringVolume(60));
        String log = new String(Files.readAllBytes(f.toPath()));
        // Booleans are logged as 1 or 0, and both calls must appear back to back in call order.
        assertTrue(log.contains("nativeEnableInEarMonitoring 1\nnativeSetInEarMonitoringVolume 60\n"));
    }
}
