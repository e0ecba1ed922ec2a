/*
 * Drives ChannelEngine's video calls under Robolectric and checks their effects in three ways: the
 * renderers' scale, mirror and init state, the callbacks gathered as strings by RecordingObserver
 * and Frames, and the native calls written to a debug log file. Each test gets a fresh engine from
 * setUp and ends with the static Destroy in tearDown, so no engine outlives a test. Renderer init
 * and release are asserted only after idling the main looper, and the camera capturer is read from
 * a private engine field.
 */
package com.dorlerex.sdk.channel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.os.Looper;
import com.dorlerex.sdk.video.CameraCapturer;
import com.dorlerex.sdk.video.EglRenderer;
import com.dorlerex.sdk.video.RendererCommon.QttScalingType;
import com.dorlerex.sdk.video.SurfaceViewRenderer;
import com.dorlerex.sdk.video.TextureViewRenderer;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    /**
     * Gives the log-file test a fresh file that JUnit deletes after the test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final RecordingObserver obs = new RecordingObserver();
    private final Frames frames = new Frames();
    /**
     * Twelve bytes make one 4x2 I420 frame: 8 Y bytes, then 2 U and 2 V bytes for the 2x1 chroma
     * planes, as the expected string in the first test shows.
     */
    private static final byte[] PIX = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
    private ChannelEngine engine;

    /**
     * Records each captured frame as one string of width, height, rotation, render time and the
     * three planes, so tests compare whole frames with one list equality; rendered frames are
     * accepted but not recorded.
     */
    static class Frames extends IVideoFrameObserver {
        final List<String> got = new ArrayList<>();

        @Override
        public boolean onCaptureVideoFrame(VideoFrame f) {
            got.add(f.width + " " + f.height + " " + f.rotation + " " + f.renderTimeMs + " " + b(f.yBuffer) + " " + b(f.uBuffer) + " " + b(f.vBuffer));
            return true;
        }

        @Override
        public boolean onRenderVideoFrame(int uid, VideoFrame f) {
            return true;
        }

        /**
         * Copies the bytes between position and limit through a duplicate, so the frame's own
         * buffer position is left unchanged.
         */
        static String b(ByteBuffer bb) {
            byte[] a = new byte[bb.remaining()];
            bb.duplicate().get(a);
            return Arrays.toString(a);
        }
    }

    @Before
    public void setUp() {
        // Both view factories give null before any engine exists; the tests later cast their
        // results to renderers, so they rely on GetChannelInstance having run here.
        assertNull(ChannelEngine.CreateRendererView(ctx));
        assertNull(ChannelEngine.CreateTextureView(ctx));
        engine = ChannelEngine.GetChannelInstance(ctx, "key", obs);
    }

    @After
    public void tearDown() {
        // Log level and engine are static, so both are reset here; without this a debug level set
        // in one test would keep logging in the next.
        ChannelEngine.SetLogLevel(0);
        ChannelEngine.Destroy();
    }

    /**
     * Only format, stride, height and buffer are set; rotation, timestamp and crops keep their
     * defaults, which is why pushed frames report rotation 0 and time 0 unless a test sets them.
     */
    private static ExternalVideoFrame frame(int format, int stride, int height, byte[] buf) {
        ExternalVideoFrame f = new ExternalVideoFrame();
        f.format = format;
        f.stride = stride;
        f.height = height;
        f.buf = buf;
        return f;
    }

    private static EglRenderer idle(EglRenderer r) {
        // Runs the tasks queued on the main looper, so renderer init or release set off by an
        // engine call has happened before the renderer's state is asserted.
        shadowOf(Looper.getMainLooper()).idle();
        return r;
    }

    private CameraCapturer capturer() throws Exception {
        // Reads the private field mLocalCapturer by reflection; null means no camera capture is
        // running. Renaming that field in ChannelEngine breaks every camera test.
        Field f = ChannelEngine.class.getDeclaredField("mLocalCapturer");
        f.setAccessible(true);
        return (CameraCapturer) f.get(engine);
    }

    @Test
    public void localVideoIsShownAndPushedFramesReachTheObserver() {
        SurfaceViewRenderer view = (SurfaceViewRenderer) ChannelEngine.CreateRendererView(ctx);
        assertEquals(0, engine.enableVideo());
        assertEquals(0, engine.setupLocalVideo(view, 1, 1));
        EglRenderer r = idle(view.getEglRender());
        assertTrue(r.isInitialized());
        // Render mode 1 gives ASPECT_HIDDEN and mirror mode 1 gives a mirrored view.
        assertEquals(QttScalingType.QTT_SCALE_ASPECT_HIDDEN, r.getScaleType());
        assertTrue(r.isMirror());
        assertEquals(0, engine.registerVideoFrameObserver(frames));
        // Frames are accepted only with the external source on and after join;
        // pushedFramesConvertCropAndFail shows both conditions failing.
        assertEquals(0, engine.setExternalVideoSource(true, false));
        assertEquals(0, engine.join("t", "room", 7, "ann"));
        ExternalVideoFrame f = frame(ExternalVideoFrame.FORMAT_I420, 4, 2, PIX);
        f.rotation = 90;
        f.timeStamp = 33;
        assertEquals(0, engine.pushExternalVideoFrame(f));
        // Width 4 comes from the stride and render time 33 from timeStamp; the 12 bytes split into
        // Y 1..8, U 9,10 and V 11,12.
        assertEquals(List.of("4 2 90 33 [1, 2, 3, 4, 5, 6, 7, 8] [9, 10] [11, 12]"), frames.got);
        // The fifth field is true here after enableVideo and false after disableVideo in
        // settingsReachTheEngine.
        assertEquals(List.of("onJoinSuccess room 7 TALKER true ann"), obs.named("onJoinSuccess "));
        assertEquals(List.of("onFirstLocalVideoFrame 4 2 ann"), obs.named("onFirstLocalVideoFrame "));
        assertEquals(List.of("onFirstLocalVideoFramePublished ann"), obs.named("onFirstLocalVideoFramePublished"));
    }

    @Test
    public void renderModesMirrorsAndRelease() {
        SurfaceViewRenderer local = (SurfaceViewRenderer) ChannelEngine.CreateRendererView(ctx);
        TextureViewRenderer remote = (TextureViewRenderer) ChannelEngine.CreateTextureView(ctx);
        EglRenderer l = local.getEglRender(), r = remote.getEglRender();
        // With no local view set up yet, the render mode call fails with -1.
        assertEquals(-1, engine.setLocalRenderMode(2, 1));
        engine.setupLocalVideo(local, 2, 1);
        // Mode 3 gives ASPECT_FILL and mirror mode 2 turns mirroring off; across this test modes
        // 1, 2, 3 and 4 map to HIDDEN, FIT, FILL and FILL, and mirror modes 1 and 3 mirror while 2
        // does not.
        engine.setLocalRenderMode(3, 2);
        assertEquals(QttScalingType.QTT_SCALE_ASPECT_FILL, l.getScaleType());
        assertFalse(l.isMirror());
        // Mode 0 with mirror 0 is accepted; only its return value is checked.
        assertEquals(0, engine.setLocalRenderMode(0, 0));
        engine.setLocalRenderMode(4, 1);
        assertEquals(QttScalingType.QTT_SCALE_ASPECT_FILL, l.getScaleType());
        assertTrue(l.isMirror());
        engine.setLocalRenderMode(1, 3);
        assertEquals(QttScalingType.QTT_SCALE_ASPECT_HIDDEN, l.getScaleType());
        assertTrue(l.isMirror());

        // Uid 9 with render mode 3 (FILL) and mirror mode 1 (mirrored), the same mapping as for
        // the local view.
        assertEquals(0, engine.setupRemoteVideo(remote, 9, 3, 1));
        assertTrue(idle(r).isInitialized());
        assertEquals(QttScalingType.QTT_SCALE_ASPECT_FILL, r.getScaleType());
        assertTrue(r.isMirror());
        assertEquals(0, engine.setRemoteRenderMode(9, 2, 2));
        assertEquals(QttScalingType.QTT_SCALE_ASPECT_FIT, r.getScaleType());
        assertFalse(r.isMirror());
        // Uid 8 has no remote view, so the call fails.
        assertEquals(-1, engine.setRemoteRenderMode(8, 1, 1));

        // A null local view releases only the local renderer; the remote one stays initialised,
        // and the local render mode call goes back to -1.
        assertEquals(0, engine.setupLocalVideo(null, 0, 0));
        assertFalse(idle(l).isInitialized());
        assertTrue(r.isInitialized());
        assertEquals(-1, engine.setLocalRenderMode(2, 1));
        // A null view for uid 9 releases its renderer and forgets the uid, so its render mode call
        // fails again.
        engine.setupRemoteVideo(null, 9, 0, 0);
        assertFalse(idle(r).isInitialized());
        assertEquals(-1, engine.setRemoteRenderMode(9, 2, 2));
    }

    @Test
    public void settingsReachTheEngine() throws Exception {
        File log = tmp.newFile();
        ChannelEngine.SetLogFile(log.getPath(), 64);
        // At debug level each native call is written to the log file as one line, in call order,
        // which is what the assertion below reads back.
        ChannelEngine.SetLogLevel(LogLevel.LOG_DEBUG.value());
        VideoEncoderConfiguration c = new VideoEncoderConfiguration();
        c.dimensions = new VideoEncoderConfiguration.VideoDimensions(320, 240);
        c.frameRate = 24;
        BeautyOptions beauty = new BeautyOptions(2, 0.25f, 0.5f, 0, 1);
        assertEquals(0, engine.setVideoEncoderConfiguration(c));
        assertEquals(0, engine.setBeautyEffectOptions(true, beauty));
        assertEquals(0, engine.enableLocalVideo(false));
        assertEquals(0, engine.muteLocalVideoStream(true));
        assertEquals(0, engine.muteRemoteVideoStream(9, true));
        assertEquals(0, engine.muteAllRemoteVideoStreams(true));
        engine.enableVideo();
        engine.disableVideo();
        engine.join("t", "room", 7, "ann");
        assertEquals(List.of("onJoinSuccess room 7 TALKER false ann"), obs.named("onJoinSuccess "));
        // Only the first eight lines are compared. Booleans are logged as 1 or 0, and the beauty
        // line has the enable flag first, then the five options with floats printed to six
        // decimals, e.g. 0.25f as 0.250000.
        assertEquals(List.of("nativeSetVideoEncoderConfiguration 320 240 24 -1 0 -1 0 0",
                "nativeSetBeautyEffectOptions 1 2 0.250000 0.500000 0.000000 1.000000", "nativeEnableLocalVideo 0",
                "nativeMuteLocalVideoStream 1", "nativeMuteRemoteVideoStream 9 1", "nativeMuteAllRemoteVideoStreams 1",
                "nativeEnableVideo", "nativeDisableVideo"),
                Files.readAllLines(log.toPath()).subList(0, 8));
        ChannelEngine.Destroy();
        // After the static Destroy, the engine reference kept from setUp still exists but its
        // calls return -1.
        assertEquals(-1, engine.enableVideo());
        assertEquals(-1, engine.startPreview());
    }

    @Test
    public void previewRunsTheCameraUntilStopOrLeave() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo(), back = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        assertEquals(0, engine.startPreview()); // no front camera: nothing captures
        assertNull(capturer());
        engine.stopPreview();
        ShadowCamera.addCameraInfo(1, front);
        // Without a capturer all five feature queries are false, the setters return -1 and the
        // maximum zoom is -1.
        assertFalse(engine.isCameraZoomSupported() || engine.isCameraTorchSupported() || engine.isCameraFocusSupported()
                || engine.isCameraExposurePositionSupported() || engine.isCameraAutoFocusFaceModeSupported());
        assertEquals(-1, engine.setCameraZoomFactor(2));
        assertEquals(-1, engine.getCameraMaxZoomFactor(), 0);
        assertEquals(-1, engine.setCameraTorchOn(true));
        assertEquals(-1, engine.setCameraFocusPositionInPreview(1, 1));
        assertEquals(-1, engine.setCameraExposurePosition(1, 1));
        assertEquals(-1, engine.setCameraAutoFocusFaceModeEnabled(true));

        VideoEncoderConfiguration c = new VideoEncoderConfiguration();
        c.dimensions = new VideoEncoderConfiguration.VideoDimensions(320, 240);
        c.frameRate = 24;
        // The encoder size and frame rate are handed to the capturer, as the 320 240 24 in the
        // next assertion shows.
        engine.setVideoEncoderConfiguration(c);
        assertEquals(0, engine.startPreview());
        CameraCapturer cam = capturer();
        // Camera 1 is the front camera added at index 1.
        assertEquals("Camera 1 320 240 24 true", cam.getCameraName() + " " + cam.getWidth() + " " + cam.getHeight() + " " + cam.getFrameRate() + " " + cam.isCapturing());
        assertTrue(engine.isCameraZoomSupported() && engine.isCameraTorchSupported() && engine.isCameraFocusSupported()
                && engine.isCameraExposurePositionSupported() && engine.isCameraAutoFocusFaceModeSupported());
        assertEquals(1, engine.getCameraMaxZoomFactor(), 0);
        assertEquals(0, engine.setCameraZoomFactor(2.5f));
        assertEquals(2.5f, engine.getCameraMaxZoomFactor(), 0);
        assertEquals(0, engine.setCameraTorchOn(true));
        assertEquals(0, engine.setCameraFocusPositionInPreview(1, 1));
        assertEquals(0, engine.setCameraExposurePosition(1, 1));
        assertEquals(0, engine.setCameraAutoFocusFaceModeEnabled(true));

        // switchCamera stops the running capturer and starts a new one on camera 0, the back one;
        // the old object is only left stopped, so cam is fetched again.
        assertEquals(0, engine.switchCamera());
        assertFalse(cam.isCapturing());
        assertEquals("Camera 0 true", capturer().getCameraName() + " " + capturer().isCapturing());
        cam = capturer();
        assertEquals(0, engine.stopPreview());
        assertFalse(cam.isCapturing());
        // stopPreview clears the field, after which the feature queries are false again.
        assertNull(capturer());
        assertFalse(engine.isCameraZoomSupported());

        // With no capturer, switchCamera starts none, and the next startPreview opens camera 1
        // again.
        engine.switchCamera();
        assertNull(capturer());
        engine.startPreview();
        assertEquals("Camera 1", capturer().getCameraName());
        cam = capturer();
        engine.join("t", "room", 7, "ann");
        // Leaving the channel stops the preview just as stopPreview does.
        engine.leave();
        assertFalse(cam.isCapturing());
        assertNull(capturer());
    }

    @Test
    public void pushedFramesConvertCropAndFail() {
        engine.registerVideoFrameObserver(frames);
        // Pushing fails before join, and after join until setExternalVideoSource turns the
        // external source on.
        assertEquals(-1, engine.pushExternalVideoFrame(frame(1, 4, 2, PIX)));
        engine.join("t", "room", 7, "ann");
        assertEquals(-1, engine.pushExternalVideoFrame(frame(1, 4, 2, PIX)));
        engine.setExternalVideoSource(true, false);
        // A null frame, the unknown format 6 and a null buffer are each rejected with -1.
        assertEquals(-1, engine.pushExternalVideoFrame(null));
        assertEquals(-1, engine.pushExternalVideoFrame(frame(6, 4, 2, PIX)));
        assertEquals(-1, engine.pushExternalVideoFrame(frame(1, 4, 2, null)));
        ExternalVideoFrame tex = frame(4, 4, 2, null);
        tex.transform = new float[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
        // Format 4 with a transform is refused while the second argument to setExternalVideoSource
        // is false; it is accepted once that is true.
        assertEquals(-1, engine.pushExternalVideoFrame(tex));
        assertEquals(List.of(), frames.got);
        // Formats 2 and 3 read the four bytes after Y as interleaved chroma: format 2 takes V,U
        // pairs, so 9,10,11,12 gives U 10,12 and V 9,11, while format 3 takes U,V pairs, giving U
        // 9,11 and V 10,12.
        assertEquals(0, engine.pushExternalVideoFrame(frame(2, 4, 2, PIX)));
        assertEquals(0, engine.pushExternalVideoFrame(frame(3, 4, 2, PIX)));
        byte[] big = new byte[24];
        for (int i = 0; i < 24; i++) big[i] = (byte) (i + 1);
        // A 4x4 I420 frame of bytes 1..24: Y 1..16 in four rows, U 17..20 and V 21..24 as 2x2
        // planes. Cropping 2 from the left and top leaves a 2x2 frame with Y 11,12,15,16, U 20 and
        // V 24.
        ExternalVideoFrame crop = frame(1, 4, 4, big);
        crop.cropLeft = 2;
        crop.cropTop = 2;
        assertEquals(0, engine.pushExternalVideoFrame(crop));
        engine.setExternalVideoSource(true, true);
        assertEquals(0, engine.pushExternalVideoFrame(tex));
        // The texture frame arrives as YuvConverter's all-black frame; 128 prints as -128 because
        // Java bytes are signed.
        assertEquals(List.of("4 2 0 0 [1, 2, 3, 4, 5, 6, 7, 8] [10, 12] [9, 11]",
                "4 2 0 0 [1, 2, 3, 4, 5, 6, 7, 8] [9, 11] [10, 12]",
                "2 2 0 0 [11, 12, 15, 16] [20] [24]",
                "4 2 0 0 [0, 0, 0, 0, 0, 0, 0, 0] [-128, -128] [-128, -128]"), frames.got);
        // Four accepted frames raise onFirstLocalVideoFrame only once.
        assertEquals(1, obs.named("onFirstLocalVideoFrame ").size());
        engine.leave();
        assertEquals(-1, engine.pushExternalVideoFrame(frame(1, 4, 2, PIX)));
    }
}
