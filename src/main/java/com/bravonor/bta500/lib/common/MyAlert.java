package com.bravonor.bta500.lib.common;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

/**
 * A message box with an OK button that closes it.
 */
public class MyAlert {
    private final AlertDialog.Builder builder;

    public MyAlert(Activity activity) {
        builder = new AlertDialog.Builder(activity).setPositiveButton("OK", null);
    }

    public void setMessage(String message) {
        builder.setMessage(message);
    }

    public void show() {
        builder.show();
    }
}
