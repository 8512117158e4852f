/*
 * Covers the login screen, where users are added as one entry per workshop, and then login, the
 * menu and the hidden way into settings. Each test installs the config and then launches
 * MainActivity. The entry list is read through its adapter, whose maps hold the shown line under
 * key A. Menu steps are checked from Robolectric's record of started activities and from the work
 * mode kept in Settings.
 */
package com.bravonor.bta500;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bravonor.bta500.lib.KeyMapping;
import com.bravonor.bta500.lib.Settings;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

/** J2 to J6: login entries, login, menu and the way into settings. */
public class LoginTest extends AppTest {
    private MainActivity open() throws Exception {
        // Waits for the workshop spinner's adapter, which is set once the workshop list has
        // loaded.
        installConfig();
        MainActivity main = launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        waitFor(() -> ((Spinner) main.findViewById(R.id.ddl_work_shop_no)).getAdapter() != null);
        return main;
    }

    private static String row(MainActivity main, int position) {
        ListView list = main.findViewById(R.id.view_user);
        // Each entry is a map whose A value is the line shown, such as U001, A, ASM01.
        return ((java.util.Map<?, ?>) list.getAdapter().getItem(position)).get("A").toString();
    }

    private static int rows(MainActivity main) {
        ListView list = main.findViewById(R.id.view_user);
        // Before the first entry the list has no adapter, which counts as 0 rows.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    private static void add(MainActivity main, String user, int workshop) {
        ((TextView) main.findViewById(R.id.txt_user_code)).setText(user);
        ((Spinner) main.findViewById(R.id.ddl_work_shop_no)).setSelection(workshop);
        main.findViewById(R.id.btn_add).performClick();
    }

    @Test
    public void typedUserAddsOneEntryPerWorkshop() throws Exception {
        MainActivity main = open();
        add(main, "U001", 0);
        // The first entry disables the shift spinner, and later entries show shift A too.
        waitFor(() -> rows(main) == 1);
        assertEquals("U001, A, ASM01", row(main, 0));
        assertFalse(main.findViewById(R.id.ddl_shift_code).isEnabled());

        add(main, "U001", 0);
        // The same user in the same workshop is refused, and another workshop adds a second entry.
        // An unknown user adds nothing.
        waitForText(main, R.id.lbl_err, "This WorkShop already exists");
        add(main, "U001", 1);
        waitFor(() -> rows(main) == 2);
        assertEquals("U001, A, PRS02", row(main, 1));

        add(main, "U999", 2);
        waitForText(main, R.id.lbl_err, "User code not found!");
        assertEquals(2, rows(main));
    }

    @Test
    public void withoutAWorkshopListNoEntryIsAdded() throws Exception {
        // With an empty workshop table loaded, add has no workshop to use, so it shows an error
        // and adds no entry.
        servers.webApi.tables.put("nst_ws_machine_master", new org.json.JSONArray());
        installConfig();
        MainActivity main = launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        settle();
        add(main, "U001", 0);
        waitForText(main, R.id.lbl_err, "Work shop not found.");
        assertEquals(0, rows(main));
    }

    @Test
    public void scannedUserAndWorkshopAreAddedWithoutSecondLookup() throws Exception {
        MainActivity main = open();
        // A scanned unknown user sets the error at once.
        scan("U999");
        waitForText(main, R.id.lbl_err, "User not found!");

        ((TextView) main.findViewById(R.id.txt_user_code)).setText("");
        scan("U002");
        settle();
        // A scanned workshop code selects its spinner position, and PRS02 is position 1. An
        // unknown code sets the error text.
        scan("PRS02");
        assertEquals(1, ((Spinner) main.findViewById(R.id.ddl_work_shop_no)).getSelectedItemPosition());
        scan("XYZ");
        assertEquals("Work shop not found.", text(main, R.id.lbl_err));

        // The scanned user is kept: the field's text is not looked up again.
        ((TextView) main.findViewById(R.id.txt_user_code)).setText("typed over");
        main.findViewById(R.id.btn_add).performClick();
        waitFor(() -> rows(main) == 1);
        assertEquals("U002, A, PRS02", row(main, 0));
    }

    @Test
    public void loginNeedsAnEntryAndShowsTheMenu() throws Exception {
        MainActivity empty = open();
        // ENT with no entries shows an error and stays on the login layout.
        key(empty, KeyMapping.ENT);
        assertEquals("please add user code", text(empty, R.id.lbl_err));
        assertEquals(View.VISIBLE, empty.findViewById(R.id.layout_login).getVisibility());

        MainActivity main = login("U001", 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_menu).getVisibility());
        assertEquals("Shift code : A", text(main, R.id.lbl_shift_code));
    }

    @Test
    public void menuOpensEachScreenInItsModeAndClosesTheApp() throws Exception {
        MainActivity main = login("U001", 0);
        // Each row pairs a menu button and a key with the activity and work mode they must lead
        // to. A null marks a way that row does not have.
        Object[][] ways = {
                {R.id.btn_completion, null, CompletionActivity.class, Settings.WorkMode.COMPLETION},
                {null, KeyMapping.P2, CompletionActivity.class, Settings.WorkMode.COMPLETION},
                {R.id.btn_ng_label, KeyMapping.P3, CompletionActivity.class, Settings.WorkMode.NG_LABEL},
                {R.id.btn_compo_detail, KeyMapping.P4, ComponentDetailActivity.class, Settings.WorkMode.COMPONENT_DETAIL},
                {R.id.btn_direct_labor, null, DirectLaborActivity.class, Settings.WorkMode.DIRECT_LABOR},
        };
        for (Object[] way : ways) {
            for (Object input : new Object[]{way[0], way[1]}) {
                if (input == null) continue;
                // Clearing the mode proves this input set it. getNextStartedActivity also takes
                // the intent off the queue, so each check sees only its own.
                Settings.setWorkMode(null);
                if (input instanceof Integer) main.findViewById((Integer) input).performClick();
                else key(main, (KeyMapping) input);
                assertEquals(((Class<?>) way[2]).getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
                assertEquals(way[3], Settings.getWorkMode());
            }
        }

        SecurityManager before = System.getSecurityManager();
        // This manager allows every permission, so installing and restoring it both work. It turns
        // System.exit into a SecurityException that carries the status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // Both the close button and P1 must exit with status 0. Reaching the AssertionError
            // means no exit happened.
            for (Runnable close : new Runnable[]{() -> main.findViewById(R.id.btn_close).performClick(), () -> key(main, KeyMapping.P1)}) {
                try {
                    close.run();
                    throw new AssertionError("the app did not end");
                } catch (SecurityException exit) {
                    assertEquals("exit 0", exit.getMessage());
                }
            }
        } finally {
            // Restored even when an assertion fails, so later tests run without this manager.
            System.setSecurityManager(before);
        }
        assertTrue(main.isFinishing());
    }

    @Test
    public void seventhTitleTapOpensSettings() throws Exception {
        MainActivity main = open();
        // Six taps on the title start nothing; the seventh shows a toast and opens settings.
        for (int i = 0; i < 6; i++) main.findViewById(R.id.lbl_main_title).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        main.findViewById(R.id.lbl_main_title).performClick();
        assertEquals("Settings mode!", ShadowToast.getTextOfLatestToast());
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
