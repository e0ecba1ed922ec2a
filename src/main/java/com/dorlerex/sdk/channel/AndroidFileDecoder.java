/*
 * Decodes the audio track of a URI given as a string into raw output bytes, one codec buffer per
 * call, using MediaExtractor and MediaCodec. A caller sets the static Context and the file, then
 * calls start, which picks the audio track, configures and starts a decoder, and records sample
 * rate, channel count and duration. After that, each doFileDecode call feeds at most one input
 * sample and polls for one output buffer, copying any output into the shared direct buffer from
 * getDecodeBuffer. seekTo and reset flush the codec, move the extractor and clear both
 * end-of-stream flags so decoding can go on.
 */
package com.dorlerex.sdk.channel;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AndroidFileDecoder {

    private String mFile = null;
    /**
     * -1 means not read yet; start fails if either value is still -1 after the track loop.
     */
    private int mSamplerate = -1, mChannels = -1;
    /**
     * Duration in ms; stays 0 until start reads the track's KEY_DURATION.
     */
    private int mDuration = 0;
    /**
     * Last reported position in ms; results that bring no new data repeat it in their high half.
     */
    private int mCurPos = 0;
    private MediaExtractor mExtractor = null;
    private MediaCodec mCodec = null;
    private MediaFormat mFormat = null;
    /**
     * Set once the extractor runs out of samples and an end-of-stream input buffer has been
     * queued; no more input is fed until seekTo or reset clears it.
     */
    private boolean mInputEof = false;
    /**
     * Set when a codec output buffer carries the end-of-stream flag; doFileDecode then returns -1
     * without touching the codec.
     */
    private boolean mOutputEof = false;
    /**
     * One 102400-byte buffer is reused for every decoded output, so a caller must consume its
     * bytes before the next doFileDecode call overwrites them.
     */
    private ByteBuffer mDecodeBuffer = ByteBuffer.allocateDirect(102400);
    /**
     * Static, so one Context serves every instance; start returns -1 while it is null.
     */
    private static Context mContext = null;
    /**
     * Dequeue timeout in microseconds (100000 is 100 ms); it is static, so setDequeueTimeout
     * changes it for all instances.
     */
    private static int TIMEOUTUS = 100000;
    /**
     * When true, finding no free input buffer within the timeout ends doFileDecode with -1; when
     * false, the input step is skipped and output is still polled.
     */
    private boolean mLegacyDequeueHandle = false;

    /**
     * rewind moves the source position to 0 without changing its limit, so every byte up to the
     * limit is copied; the destination is left with its position after the copied data, not
     * flipped.
     */
    public void deepCopy(ByteBuffer srcBuffer) {
        srcBuffer.rewind();
        mDecodeBuffer.clear();
        mDecodeBuffer.position(0);
        mDecodeBuffer.put(srcBuffer);
    }

    public static void setContext(Context context) {
        mContext = context;
    }

    /**
     * Only stores the string; start later parses it as a Uri. Always returns 0.
     */
    public int setFile(String file) {
        Log.e("qtt_mixer", "android decoder set file: " + file);
        mFile = file;
        return 0;
    }

    /**
     * Only the first track whose MIME starts with "audio" is used. Returns 0 once the codec is
     * started; otherwise returns -1 after releasing the extractor and any codec.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public int start(int channelNum, boolean isHDS) {
        Log.i("qtt_mixer", "android decoder starting: " + mFile);
        mExtractor = new MediaExtractor();
        if (null == mExtractor) {
            Log.e("qtt_mixer", "android decoder create extractor error");
            return -1;
        }
        if (mContext == null) {
            Log.e("qtt_mixer", "android decoder context cannot be null");
            return -1;
        }
        try {
            Uri uri = Uri.parse(mFile);
            mExtractor.setDataSource(mContext, uri, null);
            for (int i = 0; i < mExtractor.getTrackCount(); ++i) {
                mFormat = mExtractor.getTrackFormat(i);
                String mime = mFormat.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("audio")) {
                    mExtractor.selectTrack(i);
                    mCodec = MediaCodec.createDecoderByType(mime);
                    mCodec.configure(mFormat, null, null, 0);
                    mSamplerate = mFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    Log.i("qtt_mixer", "android decoder file: " + mFile + " samplerate: " + mSamplerate);
                    mChannels = mFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    Log.i("qtt_mixer", "android decoder file: " + mFile + " channels: " + mChannels);
                    // KEY_DURATION is in microseconds, so integer division gives ms, e.g.
                    // 185000000 µs becomes 185000 ms.
                    mDuration = (int) (mFormat.getLong(MediaFormat.KEY_DURATION) / 1000);
                    Log.i("qtt_mixer", "android decoder file: " + mFile + " duration: " + mDuration);
                    break;
                }
            }
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
            Log.e("qtt_mixer", "android decoder extractor error: " + e.getMessage());
            if (mCodec != null)
                mCodec.release();
            mExtractor.release();
            return -1;
        }
        // Reached when no track had an audio MIME type.
        if (null == mCodec) {
            mExtractor.release();
            Log.e("qtt_mixer", "android decoder no codec got");
            return -1;
        }
        if (mSamplerate == -1 || mChannels == -1) {
            mCodec.flush();
            mCodec.release();
            mExtractor.release();
            Log.e("qtt_mixer", "android decoder extract samplerate and channel error");
            return -1;
        }
        // The codec starts only after every check has passed, so doFileDecode relies on start
        // having returned 0.
        mCodec.start();
        return 0;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public int seekTo(int pos) {
        // pos is in ms and is scaled to microseconds. After landing on the closest sync sample,
        // the extractor moves one sample further. As in reset, input feeding resumes and queued
        // codec buffers are dropped.
        mInputEof = false;
        mOutputEof = false;
        mCodec.flush();
        // The multiply is done in long, so large ms values do not overflow, e.g. 3000000 ms
        // becomes 3000000000 µs, which is above the int range.
        mExtractor.seekTo(pos * 1000L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        mExtractor.advance();
        return 0;
    }

    public int getFileSampleRate() {
        return mSamplerate;
    }

    public int getFileChannelNum() {
        return mChannels;
    }

    public int getDuration() {
        return mDuration;
    }

    public int isAudioMpg() {
        // Checks the MIME of the format start kept against audio/mpeg; the result is 1 or 0, not a
        // boolean.
        if (mFormat.getString(MediaFormat.KEY_MIME).equals(MediaFormat.MIMETYPE_AUDIO_MPEG)) {
            return 1;
        } else {
            return 0;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public int getCurPosition() {
        // getSampleTime gives -1 when no sample is left, and -1 / 1000 is 0 in integer division.
        long time = mExtractor.getSampleTime();
        return (int) (time / 1000);
    }

    public ByteBuffer getDecodeBuffer() {
        return mDecodeBuffer;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void reset() {
        mInputEof = false;
        mOutputEof = false;
        mCodec.flush();
        // No advance follows here, unlike in seekTo, so decoding restarts at the first sync
        // sample.
        mExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
    }

    /**
     * Returns a packed long with the size in the low 32 bits and the position in ms in the high 32
     * bits. A size above 0 means that many bytes sit in mDecodeBuffer. 0 means nothing was ready
     * within the timeout. -1 means end of stream or an error, and an error also reports position
     * 0. A last buffer that carries bytes is returned first, and the next call reports the end.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public long doFileDecode() {
        ByteBuffer[] inputBuffers, outputBuffers;
        // Once output end of stream has been seen, every call reports -1 with the last position
        // until seekTo or reset.
        if (mOutputEof)
            return combineInt2Long(-1, mCurPos);
        try {
            // The indices returned by the dequeue calls below index into these arrays.
            inputBuffers = mCodec.getInputBuffers();
            outputBuffers = mCodec.getOutputBuffers();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            if (!mInputEof) {
                int inputBufIndex;
                ByteBuffer inBuffer;
                inputBufIndex = mCodec.dequeueInputBuffer(TIMEOUTUS);
                if (mLegacyDequeueHandle) {
                    if (inputBufIndex < 0) {
                        Log.e("qtt_mixer", "inputIndex < 0");
                        return combineInt2Long(-1, mCurPos);
                    }
                    inBuffer = inputBuffers[inputBufIndex];
                    inBuffer.clear();
                    int sampleSize = mExtractor.readSampleData(inBuffer, 0);
                    // A negative size means no sample is left; an empty buffer flagged
                    // END_OF_STREAM tells the codec that input is over.
                    if (sampleSize < 0) {
                        mInputEof = true;
                        Log.i("qtt_mixer", "android decoder read input eof");
                        mCodec.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    } else {
                        mCodec.queueInputBuffer(inputBufIndex, 0, sampleSize, 0, 0);
                        // The extractor advances only after a sample was queued, so the next call
                        // reads the following sample.
                        mExtractor.advance();
                    }
                } else {
                    if (inputBufIndex >= 0) {
                        inBuffer = inputBuffers[inputBufIndex];
                        inBuffer.clear();
                        int sampleSize = mExtractor.readSampleData(inBuffer, 0);
                        if (sampleSize < 0) {
                            mInputEof = true;
                            Log.i("qtt_mixer", "android decoder read input eof");
                            mCodec.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        } else {
                            mCodec.queueInputBuffer(inputBufIndex, 0, sampleSize, 0, 0);
                            mExtractor.advance();
                        }
                    }
                }
            }
            // Negative results, such as try-again or format and buffer changes, fall through to
            // the 0 result at the end.
            int outputBufIndex = mCodec.dequeueOutputBuffer(info, TIMEOUTUS);
            if (outputBufIndex >= 0) {
                ByteBuffer outBuffer = outputBuffers[outputBufIndex];
                int outputSize = info.size;
                if (outputSize >= 0) {
                    if (0 != (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM)) {
                        mOutputEof = true;
                        // An end-of-stream buffer with no bytes returns -1 at once; one with bytes
                        // is returned with its size, and the next call hits the mOutputEof check.
                        if (outputSize == 0) {
                            mCodec.releaseOutputBuffer(outputBufIndex, false);
                            return combineInt2Long(-1, mCurPos);
                        }
                    }
                    deepCopy(outBuffer);
                    mCodec.releaseOutputBuffer(outputBufIndex, false);
                    // The position is taken from the extractor's next sample to read, not from
                    // info.presentationTimeUs, so it runs ahead of the decoded audio by whatever
                    // the codec still holds.
                    long time = mExtractor.getSampleTime();
                    mCurPos = (int) (time / 1000);
                    return combineInt2Long(outputSize, mCurPos);
                }
            }
        } catch (Exception e) {
            // Any exception reports -1 with position 0; this includes a BufferOverflowException
            // from deepCopy when the output exceeds 102400 bytes.
            Log.e("qtt_mixer", "do file decode exception: " + e.getMessage());
            return combineInt2Long(-1, 0);
        }
        return combineInt2Long(0, mCurPos);
    }

    private static long combineInt2Long(final int low, final int high) {
        // The mask stops a negative low value from sign-extending into the high half: low -1 and
        // high 5000 give 0x00001388FFFFFFFF, and low 4096 and high 1500 give (1500 << 32) + 4096.
        long temp = ((long) low) & 0xffffffffL;
        long result = (((long) high) << 32) & 0xffffffff00000000L;
        result += temp;
        return result;
    }

    private void setDequeueTimeout(int timeout) {
        // The value is in microseconds and applies to every instance.
        TIMEOUTUS = timeout;
    }

    private void setLegacyDequeueHandle(boolean legacy) {
        mLegacyDequeueHandle = legacy;
    }
}
