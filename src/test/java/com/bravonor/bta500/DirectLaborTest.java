/*
 * Exercises the direct labour screen opened from the menu. It fills a workstation list, looks up
 * an employee and that day's plan, and stores In or Out rows that the tests read back from
 * nst_manpower_actual_plan. The helpers run pending work after each click. Each alert is closed
 * through its OK button, so the next alert is always the latest dialog.
 */
package com.bravonor.bta500;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.widget.Spinner;
import android.widget.TextView;

import com.bravonor.bta500.lib.KeyMapping;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** J23 to J26: direct labour In and Out. */
public class DirectLaborTest extends AppTest {
    /**
     * Kept so that backClosesTheScreen can open the screen again from the same menu.
     */
    private MainActivity main;

    private DirectLaborActivity open() throws Exception {
        main = login("U001", 0);
        main.findViewById(R.id.btn_direct_labor).performClick();
        DirectLaborActivity screen = next(main, DirectLaborActivity.class);
        // The spinner gets its adapter only once the workstation list has loaded, so every test
        // starts from a filled list.
        waitFor(() -> ((Spinner) screen.findViewById(R.id.spinner_wks)).getAdapter() != null);
        return screen;
    }

    private static void click(DirectLaborActivity screen, int id) {
        screen.findViewById(id).performClick();
        // Runs posted work so the next line sees what the click did.
        idle();
    }

    private static void search(DirectLaborActivity screen, String employee) {
        ((TextView) screen.findViewById(R.id.edt_user)).setText(employee);
        click(screen, R.id.btn_search);
    }

    /** The alert's message, read before its OK closes it. */
    private static String closedAlert() throws InterruptedException {
        // The message is read first because pressing OK dismisses the dialog.
        String message = dialogMessage();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return message;
    }

    private static int workstation(DirectLaborActivity screen) {
        return ((Spinner) screen.findViewById(R.id.spinner_wks)).getSelectedItemPosition();
    }

    @Test
    public void workstationListComesFromTheWebApi() throws Exception {
        DirectLaborActivity screen = open();
        Spinner list = screen.findViewById(R.id.spinner_wks);
        // There are four entries and the first is blank, so position 0 means no workstation.
        // Position 2 shows its process code and name.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("", list.getAdapter().getItem(0));
        list.setSelection(2);
        idle();
        assertEquals("02", text(screen, R.id.txt_process));
        assertEquals("Press line 2", text(screen, R.id.txt_process_name));
    }

    @Test
    public void employeeAndTodaysPlanAreLookedUp() throws Exception {
        DirectLaborActivity screen = open();
        search(screen, "E001");
        // Search alerts until both a shift and a transaction type are chosen.
        assertEquals("Please select \n Shift and Tran Type", closedAlert());

        click(screen, R.id.btn_shift_A);
        click(screen, R.id.btn_in);
        search(screen, "E001");
        waitForText(screen, R.id.txt_name, "Chai");
        // E001's plan selects workstation position 1.
        waitFor(() -> workstation(screen) == 1);
        assertEquals("01", text(screen, R.id.txt_process));

        // A scanned employee code is looked up as a search is.
        scan("E003");
        waitForText(screen, R.id.txt_name, "Ek");
        waitFor(() -> workstation(screen) == 3);

        search(screen, "E999");
        assertEquals("User not found!", closedAlert());
        search(screen, "E002");
        // A known employee without a plan gets an alert, and the workstation goes back to blank.
        assertEquals("Plan not found!", closedAlert());
        assertEquals(0, workstation(screen));

        // Out without a plan takes the workstation and shift of the open In.
        click(screen, R.id.btn_out);
        waitFor(() -> workstation(screen) == 2);
        // Shift B is drawn as selected, and shift A returns to its own drawable.
        assertEquals(R.drawable.btn_select, shadowOf(screen.findViewById(R.id.btn_shift_B).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.btn_shift_a, shadowOf(screen.findViewById(R.id.btn_shift_A).getBackground()).getCreatedFromResId());
    }

    @Test
    public void inAndOutAlternate() throws Exception {
        DirectLaborActivity screen = open();
        click(screen, R.id.btn_enter);
        // Enter checks user, shift, transaction type and workstation in that order and alerts at
        // the first one missing. P2 acts as enter.
        assertEquals("Please scan user id", closedAlert());
        ((TextView) screen.findViewById(R.id.edt_user)).setText("E001");
        key(screen, KeyMapping.P2);
        assertEquals("Please select shift", closedAlert());
        click(screen, R.id.btn_shift_A);
        click(screen, R.id.btn_enter);
        assertEquals("Please select transaction type", closedAlert());

        click(screen, R.id.btn_in);
        click(screen, R.id.btn_enter);
        assertEquals("Please select workstation", closedAlert());
        search(screen, "E001");
        waitFor(() -> workstation(screen) == 1);
        click(screen, R.id.btn_enter);
        // A stored In clears the employee field. Its row holds the employee, workstation, line,
        // shift, type and logged-in user, an 8-character date and a 6-character time.
        waitForText(screen, R.id.txt_message, "Insert data complete");
        assertEquals("", text(screen, R.id.edt_user));
        List<JSONObject> stored = servers.webApi.rows("nst_manpower_actual_plan");
        JSONObject in = stored.get(stored.size() - 1);
        assertEquals("E001 ASM 01 A In U001", in.getString("EMPLOYEE_ID") + " " + in.getString("WS_CD") + " " + in.getString("MACHINE_LINE")
                + " " + in.getString("SHIFT") + " " + in.getString("TRANS_TYPE") + " " + in.getString("CHG_USER_ID"));
        assertEquals(8, in.getString("TRANS_DATE").length());
        assertEquals(6, in.getString("TRANS_TIME").length());

        search(screen, "E001");
        waitFor(() -> workstation(screen) == 1);
        // A second In for the same employee is refused with a red message.
        key(screen, KeyMapping.P2);
        waitForText(screen, R.id.txt_message, "Already recorded");
        assertEquals(Color.RED, ((TextView) screen.findViewById(R.id.txt_message)).getCurrentTextColor());

        click(screen, R.id.btn_out);
        waitFor(() -> workstation(screen) == 1);
        click(screen, R.id.btn_enter);
        waitForText(screen, R.id.txt_message, "Insert data complete");
        // Out after the In is accepted and stored as a row of type Out.
        assertEquals("Out", servers.webApi.rows("nst_manpower_actual_plan").get(stored.size()).getString("TRANS_TYPE"));

        // With the web API stopped, the insert ends in an alert, and enter must be usable again
        // afterwards.
        servers.webApi.stop();
        ((TextView) screen.findViewById(R.id.edt_user)).setText("E001");
        ((Spinner) screen.findViewById(R.id.spinner_wks)).setSelection(1);
        click(screen, R.id.btn_enter);
        closedAlert();
        assertTrue(screen.findViewById(R.id.btn_enter).isEnabled());
    }

    @Test
    public void backClosesTheScreen() throws Exception {
        DirectLaborActivity screen = open();
        // P1 closes the screen, and so does the back image button.
        key(screen, KeyMapping.P1);
        close(screen);
        main.findViewById(R.id.btn_direct_labor).performClick();
        DirectLaborActivity again = next(main, DirectLaborActivity.class);
        click(again, R.id.imb_back);
        assertTrue(again.isFinishing());
    }
}
