/*
 * Stand-in for the handheld terminal's scanner SDK (a device, not served by any registry). It
 * holds only what the app calls, plus trigger(), which plays the part of pulling the scan trigger:
 * the decoded barcode goes to the data listeners registered at that moment.
 */
package com.keyence.autoid.sdk.scan;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ScanManager {
    public interface DataListener {
        void onDataReceived(DecodeResult decodeResult);
    }

    private static final List<DataListener> listeners = new ArrayList<>();
    private final List<DataListener> own = new ArrayList<>();
    private boolean released = false;

    public static ScanManager createScanManager(Context context) {
        return new ScanManager();
    }

    /** A released manager takes no new listener. */
    public void addDataListener(DataListener listener) {
        if (released || own.contains(listener)) return;
        own.add(listener);
        listeners.add(listener);
    }

    public void removeDataListener(DataListener listener) {
        own.remove(listener);
        listeners.remove(listener);
    }

    public void releaseScanManager() {
        listeners.removeAll(own);
        own.clear();
        released = true;
    }

    /** Pulls the trigger: a successful read of data, of the given code type. */
    public static void trigger(String data, String codeType) {
        for (DataListener listener : new ArrayList<>(listeners)) {
            listener.onDataReceived(new DecodeResult(DecodeResult.Result.SUCCESS, data, codeType));
        }
    }
}
