/*
 * Drives the completion screen from login through job card scans, label printing, slip label
 * matching, reprint and delete. Each test starts its own servers, steers the screen with scans,
 * keys and clicks, and checks the screen's texts and alerts. It also checks the rows the web API
 * stores and the payloads the printer receives.
 */
package com.bravonor.bta500;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravonor.bta500.lib.KeyMapping;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** J11 to J17: the completion and NG label screen. */
public class CompletionTest extends AppTest {
    /**
     * Each card has eleven pipe-separated fields; field 7 is the target qty (100 here) and field
     * 10 the box qty (10). The ASM cards differ in sequence code and item, and the server answers
     * each one differently, as the tests below show.
     */
    static final String CARD = "20261201|ASM|ASM01|A1|001|P-100|Pipe|100|FG-100|Frame assy|10";
    static final String CARD_STEP_NG = "20261201|ASM|ASM01|A1|002|P-200|Rod|100|FG-100|Frame assy|10";
    static final String CARD_ENDED = "20261201|ASM|ASM01|A1|003|P-400|Cap|50|FG-100|Frame assy|10";
    static final String CARD_NEAR_TARGET = "20261201|ASM|ASM01|A1|004|P-500|Ring|100|FG-100|Frame assy|10";
    static final String CARD_PRESS = "20261201|PRS|PRS02|P2|001|P-300|Panel|100|FG-300|Cover|10";

    private MainActivity main;

    /**
     * Logs in as U001 at the given workshop positions, presses the menu button and follows to the
     * screen it starts.
     */
    private CompletionActivity open(int button, int... workshops) throws Exception {
        main = login("U001", workshops);
        main.findViewById(button).performClick();
        return next(main, CompletionActivity.class);
    }

    /**
     * Builds a fourteen-field slip label: slip at 0, item at 4, OK qty at 7, NG qty at 8, numbered
     * filler elsewhere.
     */
    private static String slipLabel(String slip, String item, int ok, int ng) {
        return slip + "|2|3|4|" + item + "|6|7|" + ok + "|" + ng + "|10|11|12|13|14";
    }

    /**
     * The label button turns on only when the card is accepted and the form is filled, so the test
     * waits on that.
     */
    private static void scanCard(CompletionActivity screen, String card) throws InterruptedException {
        scan(card);
        waitFor(() -> screen.findViewById(R.id.btn_label).isEnabled());
    }

    /**
     * Prints with P2, waits for the success alert and reads the slip number from the newest stored
     * completion input row.
     */
    private String printedSlip(CompletionActivity screen) throws Exception {
        key(screen, KeyMapping.P2);
        alert(screen, "Label printed");
        List<JSONObject> slips = servers.webApi.rows("nst_compl_input");
        return slips.get(slips.size() - 1).getString("slip_no");
    }

    private static void setText(CompletionActivity screen, int id, String value) {
        ((TextView) screen.findViewById(id)).setText(value);
    }

    @Test
    public void opensInEitherModeWithTheLoggedInOperators() throws Exception {
        // Two workshop positions log in two operators, so the operator spinner holds two entries.
        CompletionActivity screen = open(R.id.btn_completion, 0, 1);
        assertEquals("Completion", text(screen, R.id.label_title));
        assertEquals("-", text(screen, R.id.txt_box_qty_ng));
        assertFalse(screen.findViewById(R.id.txt_box_qty_ng).isEnabled());
        assertFalse(screen.findViewById(R.id.btn_label).isEnabled());
        Spinner operators = screen.findViewById(R.id.spiner_ws);
        assertEquals(2, operators.getAdapter().getCount());
        // Scanning a workshop no selects that operator; an unknown one leaves the selection and
        // shows a toast.
        scan("PRS02");
        assertEquals(1, operators.getSelectedItemPosition());
        scan("XX");
        assertEquals("Work shop no[XX] not found!", ShadowToast.getTextOfLatestToast());

        // P1 finishes the screen; the menu then opens it again in NG mode, where the OK box qty is
        // disabled.
        key(screen, KeyMapping.P1);
        close(screen);
        main.findViewById(R.id.btn_ng_label).performClick();
        CompletionActivity ng = next(main, CompletionActivity.class);
        assertEquals("NG Label", text(ng, R.id.label_title));
        assertEquals("-", text(ng, R.id.txt_box_qty_ok));
        assertFalse(ng.findViewById(R.id.txt_box_qty_ok).isEnabled());
    }

    @Test
    public void jobCardIsCheckedBeforeTheFormFills() throws Exception {
        CompletionActivity screen = open(R.id.btn_completion, 0);
        // A two-field scan is refused, and with only the first workshop logged in, the press card
        // is refused as well.
        scan("A|B");
        alert(screen, "Scan result error[A|B]!");
        scan(CARD_PRESS);
        alert(screen, "Job isn't matched!\nPlease contact leader.");

        // An ended job shows a popup without its first button; settle lets any late reply arrive
        // before P2 is shown to leave the form empty.
        scan(CARD_ENDED);
        waitFor(() -> "Job has already ended.".equals(text(screen, R.id.popupLayout1_txt)));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.popupLayout1_btn1).getVisibility());
        settle();
        key(screen, KeyMapping.P2);
        assertEquals("", text(screen, R.id.txt_item_code));

        // When the previous step is not done, the screen asks to skip; P1 accepts and fills the
        // form, including the totals 40 and 1 from the server.
        scan(CARD_STEP_NG);
        waitFor(() -> screen.findViewById(R.id.popupLayout1).getVisibility() == View.VISIBLE);
        assertEquals("Do you want to skip it? Please select a mode.", text(screen, R.id.popupLayout1_txt));
        assertFalse(screen.findViewById(R.id.btn_label).isEnabled());
        key(screen, KeyMapping.P1);
        assertTrue(screen.findViewById(R.id.btn_label).isEnabled());
        assertEquals("P-200", text(screen, R.id.txt_item_code));
        assertEquals("Rod", text(screen, R.id.txt_item_name));
        assertEquals("FG-100", text(screen, R.id.txt_fg_item_code));
        assertEquals("100", text(screen, R.id.txt_target_qty));
        assertEquals("40", text(screen, R.id.txt_total_qty_ok));
        assertEquals("1", text(screen, R.id.txt_total_qty_ng));
        assertEquals("10", text(screen, R.id.txt_box_qty_ok));
    }

    @Test
    public void labelIsPrintedAfterTheQuantityAndSlipChecks() throws Exception {
        CompletionActivity screen = open(R.id.btn_completion, 0);
        scanCard(screen, CARD);
        // 101 exceeds the target of 100 and 0 is refused; the button click and P2 run the same
        // checks.
        setText(screen, R.id.txt_box_qty_ok, "101");
        key(screen, KeyMapping.P2);
        alert(screen, "The box volume should not exceed the target amount.");
        setText(screen, R.id.txt_box_qty_ok, "0");
        screen.findViewById(R.id.btn_label).performClick();
        alert(screen, "The box volume should not be zero.");

        setText(screen, R.id.txt_box_qty_ok, "10");
        String slip = printedSlip(screen);
        String date = new java.text.SimpleDateFormat("yyMMdd").format(new java.util.Date());
        // The first slip is expected to read WA1, then today's date as yyMMdd, then 0001.
        assertEquals("WA1" + date + "0001", slip);
        String label = servers.printer.printed.get(0);
        assertTrue(label, label.startsWith("PST 1\r\n|" + slip + "|A|Assembly 1|ASM|01|P-100|Pipe|FG-100|Frame assy|10|"));
        assertTrue(label, label.endsWith("|Anan|20261201|U001|MO260001|1|CUST-A"));
        JSONObject stored = servers.webApi.rows("nst_compl_input").get(0);
        assertEquals("0", stored.getString("doc_status"));
        // Printing one box of 10 books 10 of usage on the first component row.
        assertEquals(100 - 10, 100 - servers.webApi.rows("nst_compo_detail").get(0).getInt("ACTUAL_USAGE"));

        // A second print before the previous slip is matched is refused and names that slip.
        key(screen, KeyMapping.P2);
        alert(screen, "Please match previous slip! Slip no. " + slip);

        // With the web API down, the alert reports the connection failure and the button stays on
        // for a retry.
        servers.webApi.stop();
        key(screen, KeyMapping.P2);
        alert(screen, "Server connection failed!\nPlease contact leader.");
        assertTrue(screen.findViewById(R.id.btn_label).isEnabled());
    }

    @Test
    public void interlockListsEachShortComponentOnce() throws Exception {
        CompletionActivity screen = open(R.id.btn_completion, 0, 1);
        Spinner operators = screen.findViewById(R.id.spiner_ws);
        RecyclerView list = screen.findViewById(R.id.view_Outstanding);
        operators.setSelection(1);
        idle();
        scanCard(screen, CARD_PRESS);
        // The check runs twice, and the list shows the same two rows both times rather than adding
        // to them.
        for (int check = 0; check < 2; check++) {
            key(screen, KeyMapping.P2);
            waitFor(() -> screen.findViewById(R.id.layout_Outstanding).getVisibility() == View.VISIBLE);
            assertEquals(2, list.getAdapter().getItemCount());
            Outstanding_Adapter adapter = (Outstanding_Adapter) list.getAdapter();
            // Binds the second row by hand to read its text: item no and missing qty as a Double,
            // here 10.0.
            Outstanding_Adapter.ViewHolder row = adapter.onCreateViewHolder(list, 0);
            adapter.onBindViewHolder(row, 1);
            assertEquals("CMP-303 / 10.0", row.txt_item_no.getText().toString());
            screen.findViewById(R.id.btn_close).performClick();
            assertEquals(View.GONE, screen.findViewById(R.id.layout_Outstanding).getVisibility());
            assertTrue(screen.findViewById(R.id.btn_label).isEnabled());
        }
        // A short component blocks printing, so nothing reaches the printer.
        assertTrue(servers.printer.printed.isEmpty());
    }

    @Test
    public void slipLabelIsMatchedOnceAndAddedToTheTotal() throws Exception {
        CompletionActivity screen = open(R.id.btn_completion, 0);
        scanCard(screen, CARD);
        String slip = printedSlip(screen);
        // A wrong item and an unknown slip are both non-matched, and a label with OK 0 and NG 3 is
        // the wrong type for completion mode.
        scan(slipLabel(slip, "P-999", 10, 0));
        alert(screen, "Non-matched");
        scan(slipLabel("WNOSUCH", "P-100", 10, 0));
        alert(screen, "Non-matched");
        scan(slipLabel(slip, "P-100", 0, 3));
        alert(screen, "Invalid label type!");

        // A match adds the label's 10 to the OK total both on screen and in the daily row.
        scan(slipLabel(slip, "P-100", 10, 0));
        alert(screen, "Matched");
        waitForText(screen, R.id.txt_total_qty_ok, "10");
        assertEquals(10, servers.webApi.rows("nst_prod_inst_daily").get(0).getInt("total_qty"));

        // The same label cannot match twice, and after the match this test expects P2 to give the
        // wrong-process alert.
        scan(slipLabel(slip, "P-100", 10, 0));
        alert(screen, "Non-matched");
        key(screen, KeyMapping.P2);
        alert(screen, "You're doing it wrong process !");
    }

    @Test
    public void matchReachingTargetOrOfAnNgLabelStartsTheNextJob() throws Exception {
        CompletionActivity screen = open(R.id.btn_completion, 0);
        scanCard(screen, CARD_NEAR_TARGET);
        String slip = printedSlip(screen);
        // One box of 10 on card 004 ends that job: the form clears and the OK total returns to 0.
        scan(slipLabel(slip, "P-500", 10, 0));
        alert(screen, "Matched");
        waitForText(screen, R.id.txt_item_code, "");
        assertEquals("0", text(screen, R.id.txt_total_qty_ok));

        key(screen, KeyMapping.P1);
        close(screen);
        main.findViewById(R.id.btn_ng_label).performClick();
        CompletionActivity ng = next(main, CompletionActivity.class);
        scanCard(ng, CARD);
        setText(ng, R.id.txt_box_qty_ng, "2");
        String ngSlip = printedSlip(ng);
        // The NG print's header line carries an -NG suffix, and matching its label adds 2 to
        // total_ng and clears the form.
        assertTrue(servers.printer.printed.get(1).startsWith("PST 1-NG\r\n|" + ngSlip + "|"));
        scan(slipLabel(ngSlip, "P-100", 0, 2));
        alert(ng, "Matched");
        waitForText(ng, R.id.txt_item_code, "");
        assertEquals(2, servers.webApi.rows("nst_prod_inst_daily").get(0).getInt("total_ng"));
    }

    @Test
    public void storedSlipIsReprintedAndDeleted() throws Exception {
        CompletionActivity screen = open(R.id.btn_completion, 0);
        scanCard(screen, CARD);
        String slip = printedSlip(screen);

        // Each row holds the key, dialog, serial field, error text and confirm button, so reprint
        // and delete run the same steps.
        int[][] dialogs = {
                {KeyMapping.P3.getId(), R.id.reprintLayout, R.id.txt_reprint_serial_no, R.id.txt_reprint_error, R.id.reprintLayout_btn1},
                {KeyMapping.P4.getId(), R.id.deleteLayout, R.id.txt_delete_serial_no, R.id.txt_delete_error, R.id.deleteLayout_btn1}};
        String[] done = {"Reprint OK.", "Delete OK."};
        for (int d = 0; d < 2; d++) {
            int[] ids = dialogs[d];
            key(screen, KeyMapping.fromId(ids[0]));
            assertEquals(View.VISIBLE, screen.findViewById(ids[1]).getVisibility());
            screen.findViewById(ids[4]).performClick();
            // Confirming with an empty serial shows the error inside the dialog without calling
            // the server.
            assertEquals("No Serial no.", text(screen, ids[3]));
            setText(screen, ids[2], "WNOSUCH");
            screen.findViewById(ids[4]).performClick();
            alert(screen, "Slip code not found!");
            setText(screen, ids[2], slip);
            screen.findViewById(ids[4]).performClick();
            alert(screen, done[d]);
            assertEquals(View.GONE, screen.findViewById(ids[1]).getVisibility());
        }
        assertEquals(2, servers.printer.printed.size());
        // The reprint payload is the original with an "R" marker placed right after the header
        // line.
        assertEquals(servers.printer.printed.get(0).replace("PST 1\r\n", "PST 1\r\n\"R\""), servers.printer.printed.get(1));
        // Delete removes the slip's stored rows and returns the booked usage to 0.
        assertTrue(servers.webApi.rows("nst_compl_input").isEmpty());
        assertTrue(servers.webApi.rows("nst_slip_detail").isEmpty());
        assertEquals(0, servers.webApi.rows("nst_compo_detail").get(0).getInt("ACTUAL_USAGE"));

        // P1 finishes the screen once no dialog is open.
        key(screen, KeyMapping.P1);
        assertTrue(screen.isFinishing());
    }
}
