package com.dorlerex.sdk.channel;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AndroidFileDecoder {
    /**
     * Timeout is in microseconds.
     */
    private final int TIMEOUTUS = 100000;   //100ms

    private String mFile = null;
    private int mSamplerate = -1;
    private int mChannels = -1;
    private int mDuration = 0;
    private int mCurPos = 0;
    private MediaExtractor mExtractor = null;
    private MediaCodec mCodec = null;
    private MediaFormat mFormat = null;
    private boolean mInputEof = false;
    private ByteBuffer mDecodeBuffer = ByteBuffer.allocateDirect(100 * 1024);

    public void deepCopy(ByteBuffer src){
        // Rewind keeps the codec's limit, so every byte up to that limit is copied; more than 100
        // KiB throws BufferOverflowException.
        src.rewind();
        mDecodeBuffer.clear();
        mDecodeBuffer.position(0);
        mDecodeBuffer.put(src);
    }

    public int setFile(String file) {
        Log.e("qtt_mixer", "android decoder set file: " + file);
        mFile = file;
        return 0;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public int start(int cycle, boolean publish) {

        Log.i("qtt_mixer", "android decoder starting: " + mFile);

        mExtractor = new MediaExtractor();
        if (mExtractor == null) {
            Log.e("qtt_mixer", "android decoder create extractor error");
            return -1;
        }
        try {
            mExtractor.setDataSource(mFile);
            // Only the first audio track is selected. Without one, mCodec stays null and start
            // fails below.
            for (int i = 0; i < mExtractor.getTrackCount(); i++) {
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
                    // Duration is in microseconds, so 3,500,000 becomes 3500 ms.
                    mDuration = (int) (mFormat.getLong(MediaFormat.KEY_DURATION) / 1000);
                    Log.i("qtt_mixer", "android decoder file: " + mFile + " duration: " + mDuration);
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("qtt_mixer", "android decoder extractor error: " + e.getMessage());
            mExtractor.release();
            return -1;
        }

        if (mCodec == null) {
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

        mCodec.start();
        return 0;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public int seekTo(int pos) {
        // Position is in ms and is converted to microseconds; the advance then moves past the
        // sample the seek landed on.
        mExtractor.seekTo(((long)pos) * 1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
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

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public int getCurPosition() {
        return (int) (mExtractor.getSampleTime() / 1000);
    }

    public ByteBuffer getDecodeBuffer() {
        return mDecodeBuffer;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void reset() {
        // Clearing the flag lets input be fed again after end of stream.
        mInputEof = false;
        mCodec.flush();
        mExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public long doFileDecode() {
        ByteBuffer[] inputBuffers = mCodec.getInputBuffers();
        ByteBuffer[] outputBuffers = mCodec.getOutputBuffers();
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        if(!mInputEof) {
            int inputIndex = mCodec.dequeueInputBuffer(TIMEOUTUS);
            if (inputIndex < 0) {
                Log.e("qtt_mixer", "inputIndex < 0");
                // A timed-out input dequeue reports -1, the same low word as end of stream.
                return combineInt2Long(-1, mCurPos);
            }

            ByteBuffer inputBuffer = inputBuffers[inputIndex];
            inputBuffer.clear();
            int size = mExtractor.readSampleData(inputBuffer, 0);
            if (size < 0) {
                mInputEof = true;
                Log.i("qtt_mixer", "android decoder read input eof");
                mCodec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);

            } else {
                mCodec.queueInputBuffer(inputIndex, 0, size, 0, 0);
                mExtractor.advance();
            }
        }

        int outputIndex = mCodec.dequeueOutputBuffer(bufferInfo, TIMEOUTUS);
        if (outputIndex >= 0) {
            ByteBuffer outputBuffer = outputBuffers[outputIndex];
            if(bufferInfo.size >= 0) {
                if((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return combineInt2Long(-1, mCurPos);
                }

                deepCopy(outputBuffer);
                mCodec.releaseOutputBuffer(outputIndex, false);
                // Position comes from the extractor's next unread sample, not the decoded one.
                // After input end getSampleTime is -1, which divides to 0 here.
                mCurPos = (int) (mExtractor.getSampleTime() / 1000);
                return combineInt2Long(bufferInfo.size, mCurPos);
            }
        }

        Log.e("qtt_mixer", "outputIndex < 0");
        return combineInt2Long(0, mCurPos);
    }

    // packs low into the lower 32 bits and high into the upper 32 bits
    private static long combineInt2Long(int low, int high){
        // The low word is masked to 32 bits so a negative value such as -1 cannot sign-extend over
        // the high word; low -1 with high 500 gives 0x000001F4FFFFFFFF.
        return ((long) high << 32) & 0xffffffff00000000L
                | ((long) low & 0xffffffffL);
    }
}
