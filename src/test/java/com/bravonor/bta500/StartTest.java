/*
 * Starts the app the way the home launcher would, by asking the package manager for this package's
 * launch intent, so the tests also prove that MainActivity is the launcher entry. One test walks
 * the first screen's visible view tree and prints every text or hint, then checks the version and
 * the login layout. The other installs config first and checks that the shift and workshop
 * spinners are filled from it.
 */
package com.bravonor.bta500;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.bravonor.bta500.lib.SpinObject;

import org.junit.Test;

/**
 * J1: the launcher opens the login screen. The first test is also README's start command: it
 * prints what the first screen of a fresh install shows.
 */
public class StartTest extends AppTest {
    private MainActivity start() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return (MainActivity) launch(MainActivity.class, launcher);
    }

    /**
     * Walks the view tree depth first and skips a hidden view together with all its children. A
     * TextView prints its text, or its hint in brackets when the text is empty. Buttons and edit
     * fields print too, since they extend TextView.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) System.out.println("  " + view.getClass().getSimpleName() + ": " + text.getText());
            else if (text.getHint() != null) System.out.println("  " + view.getClass().getSimpleName() + ": (" + text.getHint() + ")");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }

    @Test
    public void freshInstallShowsLoginScreen() {
        MainActivity main = start();
        System.out.println("First screen of a fresh install:");
        printTexts(main.getWindow().getDecorView());
        assertEquals("v.1.6.7", text(main, R.id.lbl_version));
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_login).getVisibility());
    }

    @Test
    public void configFillsShiftAndWorkshopLists() throws Exception {
        installConfig();
        MainActivity main = start();
        Spinner shifts = main.findViewById(R.id.ddl_shift_code);
        // installConfig's management data yields two shifts, the second named B.
        assertEquals(2, shifts.getAdapter().getCount());
        assertEquals("B", ((SpinObject) shifts.getAdapter().getItem(1)).getName());
        Spinner workshops = main.findViewById(R.id.ddl_work_shop_no);
        // The workshop adapter is set asynchronously, so it is awaited before its three entries
        // are counted.
        waitFor(() -> workshops.getAdapter() != null);
        assertEquals(3, workshops.getAdapter().getCount());
        assertTrue(((SpinObject) workshops.getAdapter().getItem(1)).getName().startsWith("Press"));
    }
}
