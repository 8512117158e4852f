/*
 * Drives the component detail and check progress screens from the menu. Each test logs in, opens
 * the detail screen with P4, then scans MO codes or pipe-separated labels. Each scan is checked on
 * the screen fields and on the rows the web API holds in nst_compo_detail, nst_trace_trans and
 * nst_error_log. openWithMo waits until the scanned MO is shown, and every label scan needs that
 * header to be loaded first.
 */
package com.bravonor.bta500;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.bravonor.bta500.lib.ErrorCode;
import com.bravonor.bta500.lib.KeyMapping;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

/** J18 to J22: component detail and check progress. */
public class ComponentTest extends AppTest {
    /**
     * Label for CMP-201 with quantity 30 in the layout that starts with RN; scanning it a second
     * time draws E104.
     */
    static final String RN_BOLT_30 = "RN|Bolt M6|r2|r3|r4|30|r6|r7|CMP-201-0001|L9|2026/12/01|SUP|r12|r13";
    /**
     * Label for CMP-201 with quantity 80 and slip T0001; its date and time fields come back from
     * the trace table without separators.
     */
    static final String THIRD_BOLT_80 = "T0001|x|x|PO2|Bolt M6|x|x|80|x|01/12/2026|09:15:00|x|x|CMP-201";
    /**
     * SM labels carry the item in the third field and the quantity 5. Grease is confirmed as a non
     * priority item, the washer is refused with E106 and CMP-999 draws E107.
     */
    static final String SM_GREASE_5 = "SM|S0001|CMP-202|Grease|SUP|x|L1|01-12-2026|5|x|PO1|x|08:30:00";
    static final String SM_WASHER_5 = "SM|S0003|CMP-203|Washer|SUP|x|L1|01-12-2026|5|x|PO1|x|08:30:00";
    static final String SM_UNKNOWN_5 = "SM|S0009|CMP-999|Other|SUP|x|L1|01-12-2026|5|x|PO1|x|08:30:00";

    private ComponentDetailActivity open() throws Exception {
        // Passes U001 and workshop position 0 to login, then P4 on the menu opens the detail
        // screen.
        MainActivity main = login("U001", 0);
        key(main, KeyMapping.P4);
        return next(main, ComponentDetailActivity.class);
    }

    private ComponentDetailActivity openWithMo(String mo) throws Exception {
        ComponentDetailActivity detail = open();
        scan(mo);
        waitForText(detail, R.id.txt_mo_no, mo);
        return detail;
    }

    private JSONObject part(String item) throws Exception {
        // Returns the first row whose ITEM_NO matches, or null when none does.
        for (JSONObject row : servers.webApi.rows("nst_compo_detail")) if (row.getString("ITEM_NO").equals(item)) return row;
        return null;
    }

    private String errorCodes() {
        StringBuilder codes = new StringBuilder();
        // Codes are joined in table order with a space after each and the last space trimmed. Logs
        // of 100 and 101 give "100 101", and an empty log gives an empty string.
        for (JSONObject log : servers.webApi.rows("nst_error_log")) codes.append(log.optString("ERROR_CD")).append(' ');
        return codes.toString().trim();
    }

    private static void confirmNewItem(ComponentDetailActivity detail, String item, KeyMapping choice) throws InterruptedException {
        // The popup about an item other than the one shown comes after the scan is handled, so it
        // is awaited. Either key must hide it at once.
        waitFor(() -> detail.findViewById(R.id.popupLayout1).getVisibility() == View.VISIBLE);
        assertTrue(text(detail, R.id.popupLayout1_txt).startsWith("New ITEM \"" + item + "\" detected!!"));
        key(detail, choice);
        assertEquals(View.GONE, detail.findViewById(R.id.popupLayout1).getVisibility());
    }

    @Test
    public void moScanFillsTheHeaderOrLogsTheError() throws Exception {
        ComponentDetailActivity detail = open();
        // A short code draws E100, and a well formed but unknown MO draws E101. Only MO260002
        // fills the header.
        scan("MO26");
        alert(detail, ErrorCode.E100.toString());
        scan("MO269999");
        alert(detail, ErrorCode.E101.toString());
        scan("MO260002");
        waitForText(detail, R.id.txt_mo_no, "MO260002");
        assertEquals("ASM01", text(detail, R.id.txt_ws_no));
        assertEquals("FG-100", text(detail, R.id.txt_parent_item_no));
        assertEquals("-", text(detail, R.id.txt_parent_item_desc));
        // Both refusals are logged in scan order, and the rows record the logged-in user.
        waitFor(() -> errorCodes().equals("100 101"));
        assertEquals("U001", servers.webApi.rows("nst_error_log").get(0).getString("CHG_USE_ID"));
    }

    @Test
    public void labelsOfEachLayoutAreCheckedAgainstTheMo() throws Exception {
        ComponentDetailActivity detail = openWithMo("MO260001");
        // 30 of the 100 instructed are taken in, shown as 30.00/100.00.
        scan(RN_BOLT_30);
        alert(detail, "Label confirmed");
        assertEquals(30, part("CMP-201").getInt("Inp_qty"));
        assertEquals("30.00/100.00", text(detail, R.id.txt_instruction_qty));
        assertEquals("30.00", text(detail, R.id.txt_label_qty));

        scan(RN_BOLT_30);
        alert(detail, ErrorCode.E104.toString());

        // 30 already in plus 80 would pass 100, so only 70 are used. Inp_qty stops at 100, status
        // becomes 1, the screen shows 70.00 and the second trace row keeps the other 10
        // outstanding.
        scan(THIRD_BOLT_80);
        alert(detail, "Label confirmed and child item completed.");
        assertEquals(100, part("CMP-201").getInt("Inp_qty"));
        assertEquals("1", part("CMP-201").getString("Sts_cd"));
        assertEquals("70.00", text(detail, R.id.txt_actual_qty));
        List<JSONObject> traces = servers.webApi.rows("nst_trace_trans");
        assertEquals("T0001", traces.get(1).getString("SLIP_NO"));
        assertEquals("20261201", traces.get(1).getString("LABELPRINT_DATE"));
        assertEquals("091500", traces.get(1).getString("LABELPRINT_TIME"));
        assertEquals(10, traces.get(1).getInt("LABEL_OUTSTANDING_QTY"));

        // A label that is already used draws E105 even though part of it is outstanding. A label
        // with too few fields draws E100 and clears the child item shown.
        scan(THIRD_BOLT_80);
        alert(detail, ErrorCode.E105.toString());
        scan("SM|only|two");
        alert(detail, ErrorCode.E100.toString());
        assertEquals("", text(detail, R.id.txt_child_item_no));
        waitFor(() -> errorCodes().equals("104 105 100"));
    }

    @Test
    public void anotherChildItemIsConfirmedFirst() throws Exception {
        ComponentDetailActivity detail = openWithMo("MO260001");
        // A non priority item is accepted without raising its Inp_qty, which leaves one trace row.
        scan(SM_GREASE_5);
        alert(detail, "Label confirmed for Non Priority item.");
        assertEquals(0, part("CMP-202").getInt("Inp_qty"));
        assertEquals(1, servers.webApi.rows("nst_trace_trans").size());

        scan(RN_BOLT_30);
        // P1 keeps CMP-202 and its quantity shown; P2 switches to CMP-201 and confirms the label.
        confirmNewItem(detail, "CMP-201", KeyMapping.P1);
        assertEquals("CMP-202", text(detail, R.id.txt_child_item_no));
        assertEquals("5.00", text(detail, R.id.txt_label_qty));
        scan(RN_BOLT_30);
        confirmNewItem(detail, "CMP-201", KeyMapping.P2);
        alert(detail, "Label confirmed");
        assertEquals("CMP-201", text(detail, R.id.txt_child_item_no));

        scan(SM_WASHER_5);
        // Accepting the washer still ends in E106.
        confirmNewItem(detail, "CMP-203", KeyMapping.P2);
        alert(detail, ErrorCode.E106.toString());
        // The refused label left no child item shown, so the next one is not asked about.
        scan(SM_UNKNOWN_5);
        alert(detail, ErrorCode.E107.toString());
        waitFor(() -> errorCodes().equals("106 107"));
    }

    @Test
    public void refusedPriorityConfirmLeavesTheItemAsItWas() throws Exception {
        ComponentDetailActivity detail = openWithMo("MO260001");
        // While the row's Doc_no names another MO, the bolt label draws E201. Doc_no is then put
        // back.
        part("CMP-201").put("Doc_no", "elsewhere");
        scan(RN_BOLT_30);
        alert(detail, ErrorCode.E201.toString());
        part("CMP-201").put("Doc_no", "MO260001");

        // Inp_qty is 80, the third party label alone, so the refused scan added nothing.
        scan(THIRD_BOLT_80);
        alert(detail, "Label confirmed");
        assertEquals(80, part("CMP-201").getInt("Inp_qty"));
        assertEquals("80.00", text(detail, R.id.txt_actual_qty));
    }

    /**
     * Reads one cell's text, counting rows and columns from 0. Each row must be a TableRow of
     * TextViews.
     */
    private static String cell(TableLayout table, int row, int column) {
        return ((TextView) ((TableRow) table.getChildAt(row)).getChildAt(column)).getText().toString();
    }

    private static int shade(TableLayout table, int row, int column) {
        return ((ColorDrawable) ((TableRow) table.getChildAt(row)).getChildAt(column).getBackground()).getColor();
    }

    @Test
    public void checkProgressShowsTheMoAndTheKeysLeadBack() throws Exception {
        ComponentDetailActivity detail = openWithMo("MO260001");
        // P3 opens check progress for the MO shown. Its table fills after loading, so the count of
        // 4 rows is awaited.
        key(detail, KeyMapping.P3);
        ComponentCheckProgressActivity progress = next(detail, ComponentCheckProgressActivity.class);
        TableLayout table = progress.findViewById(R.id.tbl_child_items);
        waitFor(() -> table.getChildCount() == 4);
        assertEquals("CMP-201", cell(table, 0, 0));
        assertEquals("100.00", cell(table, 0, 2));
        assertEquals("", cell(table, 0, 5));
        // The last row reads .00 in column 3 and OK on green in column 5. The first row's status
        // is blank.
        assertEquals("CMP-204", cell(table, 3, 0));
        assertEquals(".00", cell(table, 3, 3));
        assertEquals("OK", cell(table, 3, 5));
        assertEquals(Color.argb(255, 0, 255, 0), shade(table, 3, 5));
        key(progress, KeyMapping.P1);
        close(progress);

        // P2 clears the MO, so check progress starts empty and takes MO scans itself, under the
        // same E100 and E101 rules.
        key(detail, KeyMapping.P2);
        assertEquals("", text(detail, R.id.txt_mo_no));
        detail.findViewById(R.id.btn_check_progress).performClick();
        progress = next(detail, ComponentCheckProgressActivity.class);
        TableLayout empty = progress.findViewById(R.id.tbl_child_items);
        assertEquals(0, empty.getChildCount());
        scan("MO2");
        alert(progress, ErrorCode.E100.toString());
        scan("MO269999");
        alert(progress, ErrorCode.E101.toString());
        scan("MO260002");
        // MO260002 has one child row, shown IN PROCESS on yellow.
        waitFor(() -> empty.getChildCount() == 1);
        assertEquals("IN PROCESS", cell(empty, 0, 5));
        assertEquals(Color.argb(255, 255, 255, 0), shade(empty, 0, 5));
        assertEquals("-", text(progress, R.id.txt_parent_item_desc));
        progress.findViewById(R.id.btn_back).performClick();
        close(progress);

        // P1 on the detail screen closes it.
        key(detail, KeyMapping.P1);
        assertTrue(detail.isFinishing());
    }
}
