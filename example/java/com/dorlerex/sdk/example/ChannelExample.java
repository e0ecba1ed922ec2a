/*
 * Runs one ChannelEngine session from start to finish inside a single JUnit test, and main runs
 * that test in-process and turns its result into the exit status. Every observer callback goes
 * through a dynamic proxy that prints the method name and its arguments, and each engine call
 * prints its own return value as it happens. Logging is configured before the engine instance is
 * obtained. Audio recording is set up before tone frames are pushed, the video observer and source
 * before the single frame, and leave comes before the static Destroy.
 */
package com.dorlerex.sdk.example;

import android.content.Context;

import com.dorlerex.sdk.channel.ChannelEngine;
import com.dorlerex.sdk.channel.ChannelObserver;
import com.dorlerex.sdk.channel.DataObserver;
import com.dorlerex.sdk.channel.ExternalVideoFrame;
import com.dorlerex.sdk.channel.IVideoFrameObserver;
import com.dorlerex.sdk.channel.LogLevel;
import com.dorlerex.sdk.channel.VolumeInfo;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;

/**
 * An app's use of the library, run in Robolectric, the Android host here (see README): it joins
 * a channel, sends a tone through the external recorder and one video frame, and prints each
 * result and callback.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelExample {

    public static void main(String[] args) {
        // runClasses runs the test in this process, so the status is 0 only when every test passed
        // and 1 otherwise.
        System.exit(JUnitCore.runClasses(ChannelExample.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        // A single handler answers every ChannelObserver method, so new callbacks print without
        // any code here; after printing, each returns null.
        ChannelObserver observer = (ChannelObserver) Proxy.newProxyInstance(ChannelObserver.class.getClassLoader(),
                new Class<?>[]{ChannelObserver.class}, (proxy, method, args) -> {
                    // Object methods such as toString, equals and hashCode are answered by the
                    // test instance instead, so printing or comparing the proxy is not logged as a
                    // callback.
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(this, args);
                    }
                    System.out.println("callback " + method.getName() + " " + describe(args));
                    return null;
                });
        // The log sits in the application cache directory, and its size is printed once Destroy
        // has run.
        File log = new File(context.getCacheDir(), "example.log");
        ChannelEngine.SetLogFile(log.getPath());
        ChannelEngine.SetLogLevel(LogLevel.LOG_DEBUG);

        ChannelEngine engine = ChannelEngine.GetChannelInstance(context, "example-key", observer);
        System.out.println("engine " + ChannelEngine.GetQttVersion());
        System.out.println("join " + engine.join("token", "example-room", 42, "alice"));
        System.out.println("setVolumeDetection " + engine.setVolumeDetection(100));
        // dataEnabled answers true for every id, and onData reports each buffer's length and the
        // observer id it arrived with.
        System.out.println("setRecordDataObserver " + engine.setRecordDataObserver(new DataObserver() {
            @Override
            public boolean onData(ByteBuffer audioData, int length, long id) {
                System.out.println("record data " + length + " bytes from observer " + id);
                return true;
            }

            @Override
            public boolean dataEnabled(long id) {
                return true;
            }
        }, 16000, 2, 10));
        // The 16000 and 1 here match tone(), which produces 16 kHz mono samples.
        System.out.println("setExternalRecorder " + engine.setExternalRecorder(true, 16000, 1));
        // The frame index is passed on so the sine keeps its phase across buffers: frame 1 starts
        // at sample 160 and frame 2 at sample 320.
        for (int frame = 0; frame < 3; frame++) {
            // Offset 0 and length 320 cover the whole array that tone returns.
            System.out.println("pushExternalRecordFrame " + engine.pushExternalRecordFrame(tone(frame), 0, 320));
        }

        System.out.println("registerVideoFrameObserver " + engine.registerVideoFrameObserver(new IVideoFrameObserver() {
            @Override
            public boolean onCaptureVideoFrame(VideoFrame vf) {
                System.out.println("video frame " + vf.width + "x" + vf.height + " at " + vf.renderTimeMs + " ms");
                return true;
            }

            @Override
            public boolean onRenderVideoFrame(int uid, VideoFrame vf) {
                return true;
            }
        }));
        System.out.println("setExternalVideoSource " + engine.setExternalVideoSource(true, false));
        // buf is 64 * 48 * 3 / 2 = 4608 bytes, the size of a 4:2:0 frame with 3072 luma bytes and
        // 1536 chroma bytes, and it is left all zero.
        ExternalVideoFrame frame = new ExternalVideoFrame();
        frame.stride = 64;
        frame.height = 48;
        frame.timeStamp = 40;
        frame.buf = new byte[64 * 48 * 3 / 2];
        System.out.println("pushExternalVideoFrame " + engine.pushExternalVideoFrame(frame));

        System.out.println("leave " + engine.leave());
        ChannelEngine.Destroy();
        // File.length is 0 when the file does not exist, so a log that was never written shows as
        // 0 bytes rather than failing.
        System.out.println("destroyed; log file has " + log.length() + " bytes");
    }

    /** 10 ms of a 440 Hz tone, 16-bit mono at 16 kHz, little-endian. */
    private static byte[] tone(int frame) {
        byte[] pcm = new byte[320];
        for (int i = 0; i < 160; i++) {
            // Sample n = frame * 160 + i counts samples across frames, so frame 2, i 0 is at 320 /
            // 16000 = 0.02 s. An amplitude of 8000 keeps every value well inside the short range.
            short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * (frame * 160 + i) / 16000.0));
            // Low byte first: a sample of 8000 (0x1F40) is stored as 0x40 and then 0x1F. The
            // signed shift keeps the sign of negative samples in the high byte.
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        return pcm;
    }

    private static String describe(Object[] args) {
        // Proxy passes null args for methods that take no parameters, so those callbacks print
        // only their name.
        if (args == null) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        for (Object arg : args) {
            // An array's own toString shows only its type and hash, so the first VolumeInfo's
            // fields are written out instead.
            if (arg instanceof VolumeInfo[]) {
                VolumeInfo info = ((VolumeInfo[]) arg)[0];
                arg = "[uid " + info.uid + " vad " + info.vad + " volume " + info.volume + " " + info.name + "]";
            }
            text.append(arg).append(' ');
        }
        // trim drops the space left after the last argument.
        return text.toString().trim();
    }
}
