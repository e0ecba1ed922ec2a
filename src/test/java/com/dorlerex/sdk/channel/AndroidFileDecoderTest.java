/*
 * Drives AndroidFileDecoder against fake tracks registered through SoundMixingTest.track, with the
 * TimedExtractor shadow supplying sample times and seeking. Each test sets the static context
 * first, then opens and starts a decoder and checks the return codes and packed values that
 * doFileDecode hands back.
 */
package com.dorlerex.sdk.channel;

import static org.junit.Assert.assertEquals;

import android.media.MediaFormat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SoundMixingTest.TimedExtractor.class)
public class AndroidFileDecoderTest {
    private static AndroidFileDecoder decoder(String path, boolean context) {
        // The context is static, so it stays in force for every later decoder until the next call
        // changes it.
        AndroidFileDecoder.setContext(context ? RuntimeEnvironment.getApplication() : null);
        AndroidFileDecoder d = new AndroidFileDecoder();
        d.setFile(path);
        return d;
    }

    @Test
    public void startNeedsContextAndAudioTrack() {
        SoundMixingTest.track("a.wav", MediaFormat.MIMETYPE_AUDIO_RAW, 10);
        SoundMixingTest.track("v.mp4", MediaFormat.MIMETYPE_VIDEO_AVC, 10);
        // A decoder with no context, or one whose file has only a video track, fails start with
        // -1.
        assertEquals(-1, decoder("a.wav", false).start(1, false));
        assertEquals(-1, decoder("v.mp4", true).start(1, false));
        assertEquals(0, decoder("a.wav", true).start(1, false));
    }

    @Test
    public void doFileDecodePacksSizeAndPositionAndEndsWithMinusOne() {
        byte[] data = SoundMixingTest.track("a.wav", MediaFormat.MIMETYPE_AUDIO_RAW, 1100);
        AndroidFileDecoder d = decoder("a.wav", true);
        assertEquals(0, d.start(1, false));
        assertEquals(1100, d.getDuration());
        // Each value packs two 32-bit words: the low word is the bytes out of that call (512 + 512
        // + 76 = 1100), and the high word is a position that climbs to 1100 ahead of the output.
        // The first call gives 0, and the last puts 0xffffffff, -1 as an int, under 1100.
        long[] want = {0, 1024L << 32 | 512, 1100L << 32 | 512, 1100L << 32 | 76, 1100L << 32 | 0xffffffffL};
        for (int i = 0; i < want.length; i++) {
            assertEquals(want[i], d.doFileDecode());
            // Byte 511 matching the source shows that the first 512-byte chunk arrives unchanged.
            if (i == 1) assertEquals(data[511], d.getDecodeBuffer().get(511));
        }
    }

    @Test
    public void oversizedBufferGivesMinusOneAtPositionZero() {
        // Sets up a pass-through codec whose input and output buffers are both 102401 bytes.
        ShadowMediaCodec.addDecoder("audio/big", new ShadowMediaCodec.CodecConfig(102401, 102401, (in, out) -> out.put(in)));
        SoundMixingTest.track("big.wav", "audio/big", 102401);
        AndroidFileDecoder d = decoder("big.wav", true);
        assertEquals(0, d.start(1, false));
        assertEquals(0, d.doFileDecode());
        assertEquals(0xffffffffL, d.doFileDecode());
    }
}
