/*
 * The receivers call the package-private notify methods. Each call reaches every listener
 * registered at that moment, in registration order. Listeners cannot call the notify methods
 * themselves, because those methods are not public.
 */
package com.dorlerex.sdk.headset;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide hub between the headset broadcast receivers and the listeners registered with it.
 */
public class HeadsetPlugManager {
    /**
     * Created on the first getInstance call and never cleared, so registered listeners stay for
     * the life of the process.
     */
    private static HeadsetPlugManager instance;
    /**
     * CopyOnWriteArrayList lets a listener register or unregister, even from inside a callback,
     * while a notify loop keeps iterating its own snapshot.
     */
    private final List<IHeadsetPlugListener> listeners = new CopyOnWriteArrayList<>();

    public static synchronized HeadsetPlugManager getInstance() {
        if (instance == null) {
            instance = new HeadsetPlugManager();
        }
        return instance;
    }

    public void registerHeadsetPlugListener(IHeadsetPlugListener listener) {
        // contains compares with equals, so registering the same listener twice keeps a single
        // entry, and that listener is notified once per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterHeadsetPlugListener(IHeadsetPlugListener listener) {
        // Removing a listener that was never registered does nothing.
        listeners.remove(listener);
    }

    void notifyWiredHeadsetPlugged(boolean isPlugged) {
        for (IHeadsetPlugListener listener : listeners) {
            listener.notifyWiredHeadsetPlugged(isPlugged);
        }
    }

    void notifyBluetoothHeadsetPlugged(boolean isPlugged) {
        for (IHeadsetPlugListener listener : listeners) {
            listener.notifyBluetoothHeadsetPlugged(isPlugged);
        }
    }
}
