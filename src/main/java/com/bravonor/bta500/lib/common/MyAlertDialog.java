package com.bravonor.bta500.lib.common;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * Shows at once a dialog that only its one button closes, and runs the listener then.
 */
public class MyAlertDialog {
    public MyAlertDialog(Activity activity, String title, String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", listener)
                .show();
    }
}
