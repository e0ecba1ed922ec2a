/*
 * Checks that system broadcasts reach the engine: headset plug and Bluetooth connection changes
 * become audio routes, a volume change passes on the voice-call volume, and the active network's
 * DNS servers are sent with the locale. Broadcasts are delivered through the Robolectric main
 * looper, and effects are read from the observer's route callbacks and from the debug log, which
 * each test points at a new temporary file before creating the engine. Route callbacks can arrive
 * later, so routes polls instead of asserting at once.
 */
package com.dorlerex.sdk.headset;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import com.dorlerex.sdk.channel.*;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HeadsetTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final RecordingObserver obs = new RecordingObserver();
    private File log;

    @Before
    public void setUp() throws Exception {
        log = File.createTempFile("headset", ".log");
        ChannelEngine.SetLogFile(log.getPath());
        ChannelEngine.SetLogLevel(LogLevel.LOG_DEBUG);
    }

    @After
    public void tearDown() {
        ChannelEngine.Destroy();
    }

    private ChannelEngine engine() {
        return ChannelEngine.GetChannelInstance(ctx, "key", obs);
    }

    private String log() throws Exception {
        return new String(Files.readAllBytes(log.toPath()));
    }

    /**
     * Idling runs the registered receivers before returning, so checks made right after see the
     * broadcast handled.
     */
    private void send(Intent i) {
        ctx.sendBroadcast(i);
        shadowOf(getMainLooper()).idle();
    }

    private void plug(int state) {
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
    }

    private void bt(int state) {
        send(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, state));
    }

    /**
     * Waits up to 5 s (500 × 10 ms) for the expected number of route callbacks, then 50 ms more so
     * that an extra, unexpected callback is caught by the equality check.
     */
    private void routes(String... want) throws Exception {
        List<String> w = new ArrayList<>();
        for (String r : want) w.add("onAudioRouteChanged " + r);
        for (int i = 0; i < 500 && obs.named("onAudio").size() < w.size(); i++) Thread.sleep(10);
        Thread.sleep(50);
        assertEquals(w, obs.named("onAudio"));
    }

    @Test
    public void wiredAndBluetoothHeadsetsRouteAudio() throws Exception {
        engine();
        plug(1);
        // Route 2 for a wired headset; the list grows by one per broadcast, even when the route
        // stays the same.
        routes("2");
        assertTrue(log().contains("nativeRouteAudioTo 2\n"));
        bt(BluetoothProfile.STATE_CONNECTED);
        // Bluetooth gives 3 and wins over a wired plug; when it disconnects with the wire still
        // in, the route falls back to 2, and unplugging then gives 0.
        routes("2", "3");
        plug(1);
        routes("2", "3", "3");
        bt(BluetoothProfile.STATE_DISCONNECTED);
        routes("2", "3", "3", "2");
        plug(0);
        routes("2", "3", "3", "2", "0");
    }

    @Test
    public void burstSettlesOnLastStateAndDestroyStopsRouting() throws Exception {
        engine();
        plug(1);
        plug(0);
        // Two quick broadcasts give two callbacks, both with the last state, unplugged.
        routes("0", "0");
        plug(1);
        ChannelEngine.Destroy();
        // After Destroy, the plug sent just before it yields no route even after 1.5 s.
        Thread.sleep(1500);
        routes("0", "0");

        // Destroy asked for while a route is under way waits until the route reached the engine.
        AudioManager am = ctx.getSystemService(AudioManager.class);
        am.setSpeakerphoneOn(false);
        Thread destroy = new Thread(ChannelEngine::Destroy);
        ChannelEngine.GetChannelInstance(ctx, "key", new RecordingObserver() {
            @Override
            public void onAudioRouteChanged(int type) {
                // If Destroy waits for the route in progress, which includes this callback, an
                // unbounded join would never return; the 300 ms limit lets the callback finish and
                // Destroy complete.
                destroy.start();
                try {
                    destroy.join(300);
                } catch (InterruptedException e) {
                }
            }
        });
        plug(0);
        for (int i = 0; i < 300 && destroy.getState() != Thread.State.TERMINATED; i++) Thread.sleep(10);
        assertEquals(Thread.State.TERMINATED, destroy.getState());
        // Speakerphone was switched off before the unplug, so finding it on shows the route to 0
        // took effect before Destroy finished.
        assertTrue(am.isSpeakerphoneOn());
    }

    @Test
    public void volumeChangePassesVoiceCallVolume() throws Exception {
        engine();
        ctx.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_VOICE_CALL, 2, 0);
        send(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        // The volume set on the voice-call stream, 2, is what the engine receives.
        assertTrue(log().endsWith("nativeSetCallVolume 2\n"));
    }

    @Test
    public void dnsServersWithoutColonGoWithLocale() throws Exception {
        ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
        LinkProperties lp = new LinkProperties();
        // Of these four servers only those without a colon, the IPv4 ones, are passed on,
        // comma-joined in their original order.
        for (String s : new String[] {"10.0.0.1", "2001:db8::1", "10.0.0.3", "fe80::2"}) lp.addDnsServer(InetAddress.getByName(s));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), lp);
        String head = "nativeSetDnsServer " + Locale.getDefault() + " ";
        engine();
        assertTrue(log().contains(head + "10.0.0.1,10.0.0.3\n"));
        ChannelEngine.Destroy();
        // With no active network the server list is empty, but the line is still written.
        shadowOf(cm).setActiveNetworkInfo(null);
        engine();
        assertTrue(log().contains(head + "\n"));
    }
}
