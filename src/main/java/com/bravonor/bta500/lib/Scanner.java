package com.bravonor.bta500.lib;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.keyence.autoid.sdk.scan.DecodeResult;
import com.keyence.autoid.sdk.scan.ScanManager;

/**
 * Base of the scanning screens. Only the screen in front listens: it takes the scanner when it
 * resumes and leaves it when it pauses, and each decoded barcode reaches its processData on the
 * main thread. The scan manager is released when the screen is destroyed.
 */
public abstract class Scanner extends AppCompatActivity implements ScanManager.DataListener {
    protected ScanManager mScanManager;
    /** The view that takes focus when an alert opens, and whose window the keyboard leaves. */
    protected View default_view;

    public abstract void processData(String data, DecodeResult.Result result, String codeType);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mScanManager = ScanManager.createScanManager(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mScanManager.addDataListener(this);
    }

    @Override
    protected void onPause() {
        mScanManager.removeDataListener(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mScanManager.releaseScanManager();
        super.onDestroy();
    }

    @Override
    public void onDataReceived(DecodeResult decodeResult) {
        runOnUiThread(() -> processData(decodeResult.getData(), decodeResult.getResult(), decodeResult.getCodeType()));
    }
}
