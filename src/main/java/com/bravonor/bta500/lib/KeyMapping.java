package com.bravonor.bta500.lib;

import android.view.KeyEvent;

/**
 * The terminal's hardware keys. P1 to P4 are the function keys F1 to F4, whose key codes follow
 * each other, so screens can test P1..P4 as one range.
 */
public enum KeyMapping {
    P1(KeyEvent.KEYCODE_F1),
    P2(KeyEvent.KEYCODE_F2),
    P3(KeyEvent.KEYCODE_F3),
    P4(KeyEvent.KEYCODE_F4),
    ENT(KeyEvent.KEYCODE_ENTER);

    private final int id;
    KeyMapping(int id){ this.id = id;}

    public int getId(){return id;}

    /**
     * Returns null for a key code with no mapping.
     */
    public static KeyMapping fromId(int id){
        for (KeyMapping key: values()){
            if (key.getId()==id) return key;
        }
        return null;
    }
}
