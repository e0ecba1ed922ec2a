/*
 * Covers starting, updating and stopping a channel relay, and the ChannelPlayer that hands written
 * PCM to a data reader. Relay results show up as onChannelRelayStateChanged events, and player
 * output shows up in the DataSink.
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
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RelayPlayerTest {
    private RecordingObserver obs = new RecordingObserver();
    private DataSink sink = new DataSink();
    private ChannelEngine e;

    @Before
    public void setUp() {
        e = ChannelEngine.GetChannelInstance(RuntimeEnvironment.getApplication(), "key", obs);
    }

    @After
    public void tearDown() {
        ChannelEngine.SetLogLevel(LogLevel.LOG_OFF);
        ChannelEngine.Destroy();
    }

    /**
     * Builds a relay config with one destination per name, keyed by that name and carrying token
     * tok.
     */
    private static ChannelRelayConfiguration relay(String... names) {
        ChannelRelayConfiguration c = new ChannelRelayConfiguration();
        for (String n : names) c.setDestChannelInfo(n, new ChannelRelayConfiguration.ChannelInfo(n, "tok"));
        return c;
    }

    @Test
    public void relayStartUpdateStop() {
        assertEquals(0, e.startChannelRelay(relay("a", "b")));
        assertEquals(0, e.updateChannelRelay(relay("c")));
        assertEquals(0, e.stopChannelRelay());
        assertEquals(-1, e.stopChannelRelay());
        // Start and update each report state 1 with code 0, stop reports 0 0, and the second stop
        // fails without an event.
        assertEquals(Arrays.asList("onChannelRelayStateChanged 1 0", "onChannelRelayStateChanged 1 0",
                "onChannelRelayStateChanged 0 0"), obs.events);
    }

    @Test
    public void emptyRelayNeverReachesEngine() throws Exception {
        File f = File.createTempFile("chan", ".log");
        ChannelEngine.SetLogFile(f.getPath());
        ChannelEngine.SetLogLevel(LogLevel.LOG_DEBUG);
        assertEquals(-1, e.startChannelRelay(relay()));
        assertEquals(-1, e.updateChannelRelay(relay()));
        // The empty log file shows that the refused calls logged nothing, even at debug level.
        assertEquals(0, f.length());
        assertTrue(obs.events.isEmpty());
    }

    @Test
    public void playerDeliversWritesToReader() {
        ChannelPlayer p = e.createChannelPlayer();
        assertEquals(0, p.setDataReader(sink));
        assertEquals(0, p.start());
        assertEquals(0, p.write(new byte[]{5, 6, 7, 8}, 1, 2));
        ByteBuffer b = ByteBuffer.allocateDirect(4).put(new byte[]{1, 2, 3});
        // The buffer's position is 3 after put, but the write sends bytes from index 0.
        p.write(b, 3);
        p.pause(true);
        // This write happens while paused, so nothing reaches the reader.
        p.write(b, 3);
        p.pause(false);
        p.adjustVolume(50);
        p.write(b, 1);
        // The volume change leaves the last byte as 1, and every write carries reader id 444.
        assertEquals(Arrays.asList("[6, 7] 444", "[1, 2, 3] 444", "[1] 444"), sink.got);
        p.stop();
        p.delete();
        // A deleted player refuses to start.
        assertEquals(-1, p.start());
    }

    @Test
    public void roomPlayerReaderId() {
        ChannelPlayer p = e.createChannelPlayer();
        // This overload sets the id that comes back in onData.
        assertEquals(0, p.setDataReader(sink, 9L));
        p.start();
        p.write(new byte[]{4}, 0, 1);
        assertEquals(Arrays.asList("[4] 9"), sink.got);
    }
}
