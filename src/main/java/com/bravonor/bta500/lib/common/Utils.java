package com.bravonor.bta500.lib.common;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.HashMap;
import java.util.Map;

public class Utils {
    /**
     * One "key,value" line a pair, the format Settings reads back.
     */
    public static String mapToCsv(HashMap<String, String> map) {
        StringBuilder csv = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            csv.append(entry.getKey()).append(',').append(entry.getValue()).append(System.getProperty("line.separator"));
        }
        return csv.toString();
    }

    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Plays a raw sound resource once and frees the player when it ends.
     */
    public static void playMedia(Context context, int rawId) {
        MediaPlayer player = MediaPlayer.create(context, rawId);
        if (player == null) return;
        player.setOnCompletionListener(MediaPlayer::release);
        player.start();
    }

    /**
     * Plays a ToneGenerator tone type at the given volume for durationMs.
     */
    public static void playTones(int toneType, int volume, int durationMs) {
        ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, volume);
        tone.startTone(toneType, durationMs);
    }
}
