/*
 * Collects every onData call as a string so tests can assert the exact bytes and ids that
 * observers received.
 */
package com.dorlerex.sdk.channel;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Test helper: records each onData as "[bytes] id". */
public class DataSink implements DataObserver {
    public final List<String> got = new ArrayList<>();

    public boolean onData(ByteBuffer buf, int len, long id) {
        byte[] a = new byte[len];
        // The absolute get reads from index 0 and leaves the buffer's position alone.
        for (int i = 0; i < len; i++) a[i] = buf.get(i);
        got.add(Arrays.toString(a) + " " + id);
        return true;
    }

    public boolean dataEnabled(long timestamp) { return true; }
}
