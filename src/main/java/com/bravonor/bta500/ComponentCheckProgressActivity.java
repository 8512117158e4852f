/*
 * Shows the child items of one MO number in a table, with demand, outstanding quantity, unit and a
 * progress status, all fetched from a web API. The MO number comes either from the launching
 * intent in onCreate or from a scan delivered to processData, which clears the screen, checks the
 * length and calls loadProgressTable. That method posts a JSON command, stores the returned rows
 * in mapItems keyed by child item number, fills the header fields and calls
 * redrawCheckProgressTable to rebuild the rows. Failures are posted through keepErrorLog and shown
 * through alertError on popupLayout2, and hardware keys in onKeyUp press the popup or back
 * buttons.
 */
package com.bravonor.bta500;

import android.content.Context;
import android.graphics.Color;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.keyence.autoid.sdk.scan.DecodeResult;
import com.bravonor.bta500.lib.ActionListenerCallback;
import com.bravonor.bta500.lib.ErrorCode;
import com.bravonor.bta500.lib.KeyMapping;
import com.bravonor.bta500.lib.LabelInfo;
import com.bravonor.bta500.lib.NstErrorLog;
import com.bravonor.bta500.lib.Scanner;
import com.bravonor.bta500.lib.Settings;
import com.bravonor.bta500.lib.SpinAdapter;
import com.bravonor.bta500.lib.common.AsyncHttpClient;
import com.bravonor.bta500.lib.common.Utils;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * processData overrides the Scanner hook that receives scanned text together with its
 * DecodeResult, and default_view, assigned in onCreate, also comes from Scanner.
 */
public class ComponentCheckProgressActivity extends Scanner {
    /**
     * Header fields, filled from the intent extras or from the first row of the server response,
     * and emptied by reset.
     */
    private EditText txt_mo_no, txt_parent_item_no, txt_parent_item_desc;
    private TextView lbl_shift_code;
    private Button btn_back;
    private TableLayout tbl_child_items;
    private RelativeLayout popupLayout1, popupLayout2;
    private ScrollView scr_contents;
    /**
     * Only ever set to false here, through the assignment written inside each alertError call,
     * which also passes false as the lock flag.
     */
    private boolean
            screen_locked = false;
    /**
     * Maps CHILD_ITEM_NO to the whole server row. loadProgressTable replaces this LinkedHashMap
     * with a HashMap, so the row order comes from the sort in redrawCheckProgressTable, not from
     * insertion order.
     */
    private Map<String, JSONObject>
            mapItems = new LinkedHashMap<String, JSONObject>();

    /**
     * Builds an NstErrorLog record, using "-" for a missing program id or label info and 0.0 for
     * null quantities, and takes the user id from the first logged-in user. Any exception,
     * including an empty login list, is printed and swallowed, so logging never interrupts the
     * caller.
     */
    private void keepErrorLog(String program_id, LabelInfo info, ErrorCode code) {
        try {
            NstErrorLog
                    log = new NstErrorLog(
                    (program_id != null && !program_id.isEmpty()) ? program_id : "-",
                    info == null ? "-" : info.getChild_item_no(),
                    info == null ? "-" : info.getSlip_no(),
                    (info == null || info.getLabel_qty() == null) ? 0.0 : info.getLabel_qty(),
                    (info == null || info.getActual_qty() == null) ? 0.0 : info.getActual_qty(),
                    code.getDet(),
                    getString(R.string.COMPO_PGM_NAME),
                    Settings.getUserLogin_list().get(0).getUser_id(),
                    String.valueOf(code.getId())
            );

            // cmd selects the server action, and the record travels as its string form under
            // NST_ERROR_LOG.
            JSONObject json_data = new JSONObject();
            json_data.put("cmd", "nst-error-log");
            json_data.put("NST_ERROR_LOG", log.toString());

            // The URL is the "web_api" base from the management settings plus the same script path
            // that loadProgressTable uses.
            new AsyncHttpClient(
                    getApplicationContext(),
                    Settings.getMgmtList().get("web_api") + "/nst_compo_detail.php",
                    json_data.toString()
            ) {
                // A failed log upload is dropped without any alert, so a logging error cannot
                // raise a second popup.
                @Override
                protected void onError(Exception e) {
                    // nothing
                }

                @Override
                public void onFinished(String result, int httpStatusCode) {
                    Log.d(getString(R.string.tag), "response: " + result);
                }
            }.execute();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the whole table from mapItems, one TableRow of six TextViews per child item.
     */
    private void redrawCheckProgressTable() {
        Log.d(getString(R.string.tag), "redrawCheckProgressTable() called");
        try {
            Context context = getApplicationContext();
            DecimalFormat formatter = new DecimalFormat("#,###.00");
            // Clearing first keeps repeated calls from adding duplicate rows.
            tbl_child_items.removeAllViews();

            // Keys are sorted as strings, so "A10" comes before "A2".
            String[] item_codes = mapItems.keySet().toArray(new String[0]);
            Arrays.sort(item_codes);

            int alt_row = 0;
            for (String item_code : item_codes) {
                JSONObject item = mapItems.get(item_code);

                alt_row++;
                // Stripes the rows by alternating the alpha: the first row (alt_row 1) gets alpha
                // 16, the second gets 48, the third 16 again.
                int gray = Color.argb(alt_row % 2 == 0 ? 48 : 16, 170, 170, 170);
                int yellow = Color.argb(255, 255, 255, 0);
                int green = Color.argb(255, 0, 255, 0);
                int black = Color.argb(255, 0, 0, 0);

                String child_item_no = item.getString("CHILD_ITEM_NO");
                Log.d(getString(R.string.tag), "found child item -> " + child_item_no);
                String child_item_desc = item.getString("CHILD_ITEM_DESC");
                // The pattern "#,###.00" always prints two decimals with grouping, so 1234.5
                // becomes "1,234.50", while 0.5 becomes ".50" because the integer digit is
                // optional.
                String demand = formatter.format(item.getDouble("Dmd_qty"));
                String outstanding = formatter.format(item.getDouble("Outstanding_qty"));
                String uom = item.getString("UOM");
                String status = "";
                // Status rule: a trimmed Sts_cd of "1" wins and gives green "OK". Otherwise a
                // positive Inp_qty gives yellow "IN PROCESS", and anything else leaves a blank
                // gray cell. For example, Sts_cd " 1" with Inp_qty 0 is still "OK".
                int color = gray;
                if (item.getString("Sts_cd").trim().equals("1")) {
                    status = "OK";
                    color = green;
                } else if (item.getDouble("Inp_qty") > 0) {
                    status = "IN PROCESS";
                    color = yellow;
                }

                TableRow row = new TableRow(context);
                // One LayoutParams instance with 1 px margins is shared by the row and all six
                // cells.
                TableRow.LayoutParams lp = new TableRow.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                lp.setMargins(1, 1, 1, 1);
                row.setLayoutParams(lp);

                // The cell widths are fixed pixel values: 65, 60, 38, 38, 33 and 59. Only the
                // status cell takes the status color; the others use the row's stripe gray.
                TextView textView = new TextView(context);
                textView.setText(child_item_no);
                textView.setTextSize(10);
                textView.setWidth(65);
                textView.setHeight(30);
                textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                textView.setBackgroundColor(gray);
                textView.setTextColor(black);
                textView.setPadding(1, 5, 0, 0);
                textView.setLayoutParams(lp);
                row.addView(textView);

                // The description cell is the only one that is not centered, so it keeps the
                // default alignment.
                TextView textView_child_item_desc = new TextView(context);
                textView_child_item_desc.setText(child_item_desc);
                textView_child_item_desc.setTextSize(10);
                textView_child_item_desc.setWidth(60);
                textView_child_item_desc.setHeight(30);
                textView_child_item_desc.setBackgroundColor(gray);
                textView_child_item_desc.setTextColor(black);
                textView_child_item_desc.setPadding(1, 5, 0, 0);
                textView_child_item_desc.setLayoutParams(lp);
                row.addView(textView_child_item_desc);

                TextView textView_demand = new TextView(context);
                textView_demand.setText(demand);
                textView_demand.setTextSize(10);
                textView_demand.setWidth(38);
                textView_demand.setHeight(30);
                textView_demand.setBackgroundColor(gray);
                textView_demand.setTextColor(black);
                textView_demand.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                textView_demand.setPadding(1, 5, 0, 0);
                textView_demand.setLayoutParams(lp);
                row.addView(textView_demand);

                TextView textView_outstanding = new TextView(context);
                textView_outstanding.setText(outstanding);
                textView_outstanding.setTextSize(10);
                textView_outstanding.setWidth(38);
                textView_outstanding.setHeight(30);
                textView_outstanding.setBackgroundColor(gray);
                textView_outstanding.setTextColor(black);
                textView_outstanding.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                textView_outstanding.setPadding(1, 5, 0, 0);
                textView_outstanding.setLayoutParams(lp);
                row.addView(textView_outstanding);

                TextView textView_uom = new TextView(context);
                textView_uom.setText(uom);
                textView_uom.setTextSize(10);
                textView_uom.setWidth(33);
                textView_uom.setHeight(30);
                textView_uom.setBackgroundColor(gray);
                textView_uom.setTextColor(black);
                textView_uom.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                textView_uom.setPadding(1, 5, 0, 0);
                textView_uom.setLayoutParams(lp);
                row.addView(textView_uom);

                TextView textView_status = new TextView(context);
                textView_status.setText(status);
                textView_status.setTextSize(10);
                textView_status.setWidth(59);
                textView_status.setHeight(30);
                textView_status.setBackgroundColor(color);
                textView_status.setTextColor(black);
                textView_status.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                textView_status.setPadding(1, 5, 0, 0);
                textView_status.setLayoutParams(lp);
                row.addView(textView_status);

                Log.d(getString(R.string.tag), "Add textview -> " + child_item_no);
                tbl_child_items.addView(row);
            }

        } catch (Exception e) {
            // A missing key or a bad value type stops the loop, and the rows added before it stay
            // on screen.
            Log.e(getString(R.string.tag), e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Each scan starts a fresh lookup. The rest of the work happens asynchronously in
     * loadProgressTable.
     */
    @Override
    public void processData(String txt_data, DecodeResult.Result result, String code_type) {
        try {
            Log.d(getString(R.string.tag), String.format("data read[%d bytes]: %s", txt_data.length(), txt_data));

            // Resetting before validation means a rejected scan also leaves the screen empty.
            reset();

            // a scanned MO number must be exactly 8 characters
            if (txt_data.length() != 8) {
                // The length test uses the untrimmed text. Trimming is applied only to the value
                // passed to loadProgressTable.
                keepErrorLog(null, null, ErrorCode.E100);
                // The callbacks are empty, so dismissing the alert does nothing further.
                alertError(ErrorCode.E100.toString(), new ActionListenerCallback() {
                    @Override
                    public void onActionSuccess(String code) throws Exception {
                    }

                    @Override
                    public void onActionFailure(Throwable error) {
                    }
                }, screen_locked = false);
                // The throw only serves to skip loading and ends in the catch below.
                throw new Exception(ErrorCode.E100.toString());
            }
            loadProgressTable(txt_data.trim());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the "get-check-progress-table" request for mo_no. The screen is updated only later, in
     * onFinished or onError.
     */
    private void loadProgressTable(final String mo_no) {
        try {
            JSONObject json_data = new JSONObject();
            json_data.put("cmd", "get-check-progress-table");
            json_data.put("mo_no", mo_no);

            final AsyncHttpClient httpClient = new AsyncHttpClient(
                    getApplicationContext(),
                    Settings.getMgmtList().get("web_api") + "/nst_compo_detail.php",
                    json_data.toString()
            ) {
                @Override
                public void onFinished(String result, int httpStatusCode) {
                    Log.d(getString(R.string.tag), "response: " + result);

                    // The toast appears before parsing, so it shows even when the array is empty
                    // or the body is not JSON.
                    Toast.makeText(getApplicationContext(), "Component detail downloaded.", Toast.LENGTH_LONG).show();
                    try {
                        JSONArray json_arr = new JSONArray(result);
                        Log.d(getString(R.string.tag), "response json length: " + json_arr.length());

                        // An empty array means the server knows no components for this MO number,
                        // which is reported as E101.
                        if (json_arr.length() == 0) {
                            keepErrorLog(null, null, ErrorCode.E101);
                            alertError(ErrorCode.E101.toString(), new ActionListenerCallback() {
                                @Override
                                public void onActionSuccess(String code) throws Exception {
                                }

                                @Override
                                public void onActionFailure(Throwable error) {
                                }
                            }, screen_locked = false);
                            // The throw skips the map and header updates and is caught below.
                            throw new Exception(ErrorCode.E101.toString());
                        }

                        // A new map replaces the old one. Rows with the same CHILD_ITEM_NO
                        // overwrite each other, so the last one wins.
                        mapItems = new HashMap<String, JSONObject>();
                        for (int i = 0; i < json_arr.length(); i++) {
                            JSONObject json_obj = json_arr.getJSONObject(i);
                            String child_item_no = json_obj.getString("CHILD_ITEM_NO");
                            mapItems.put(child_item_no, json_obj);
                            Log.d(getString(R.string.tag), "Put item to list : " + child_item_no);
                        }
                        Log.d(getString(R.string.tag), "After add to items list, length:: " + mapItems.values().size());

                        // The parent fields are read from the first row only.
                        JSONObject json_obj = json_arr.getJSONObject(0);
                        txt_mo_no.setText(mo_no);
                        txt_parent_item_no.setText(json_obj.getString("PARENT_ITEM_NO"));
                        // The literal text "null" from the server is shown as "-".
                        txt_parent_item_desc.setText("null".equals(json_obj.getString("PARENT_ITEM_DESC")) ? "-" : json_obj.getString("PARENT_ITEM_DESC"));
                        redrawCheckProgressTable();

                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }

                // A transport failure is logged as E200 and shown as a non-locking alert; the
                // table stays as reset left it.
                @Override
                protected void onError(Exception e) {
                    keepErrorLog(null, null, ErrorCode.E200);
                    alertError(ErrorCode.E200.toString(), new ActionListenerCallback() {
                        @Override
                        public void onActionSuccess(String code) throws Exception {
                        }

                        @Override
                        public void onActionFailure(Throwable error) {
                        }
                    }, screen_locked = false);
                    e.printStackTrace();
                }
            };

            httpClient.execute();

        } catch (JSONException e) {
            Log.e(getString(R.string.tag), e.getMessage());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_component_check_progress);

        // default_view receives focus whenever an alert opens.
        default_view = this.findViewById(R.id.txt_tmp);

        btn_back = this.findViewById(R.id.btn_back);
        txt_mo_no = this.findViewById(R.id.txt_mo_no);
        txt_parent_item_no = this.findViewById(R.id.txt_parent_item_no);
        txt_parent_item_desc = this.findViewById(R.id.txt_parent_item_desc);
        tbl_child_items = this.findViewById(R.id.tbl_child_items);

        lbl_shift_code = this.findViewById(R.id.lbl_shift_code);

        // The shift code in Settings must be set before this activity starts.
        lbl_shift_code.setText("Shift code : " + Settings.getShiftCode().getId());
        popupLayout1 = this.findViewById(R.id.popupLayout1);
        popupLayout2 = this.findViewById(R.id.popupLayout2);
        scr_contents = this.findViewById(R.id.scr_contents);

        // The intent must carry extras with a "mo_no" string. A non-empty value fills the header
        // from the extras right away and starts a fetch, and the response later overwrites the
        // parent fields.
        if (!this.getIntent().getExtras().getString("mo_no").isEmpty()) {
            txt_mo_no.setText(this.getIntent().getExtras().getString("mo_no"));
            txt_parent_item_no.setText(this.getIntent().getExtras().getString("parent_item_no"));
            txt_parent_item_desc.setText(this.getIntent().getExtras().getString("parent_item_desc"));
            loadProgressTable(txt_mo_no.getText().toString());
        }

        // The back button, also reached by P1 when no popup is open, simply closes the activity.
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Empties the header fields, the table and the item map, and is used before each new scan is
     * processed.
     */
    private void reset() {
        txt_mo_no.setText("");
        txt_parent_item_no.setText("");
        txt_parent_item_desc.setText("");
        tbl_child_items.removeAllViews();
        mapItems.clear();
    }

    /**
     * Maps the device keys onto buttons. Example: when popupLayout1 is visible, P1 clicks its btn1
     * and P2 its btn2. With no popup, P1 clicks back. P3 and P4 are not acted on but still fall
     * through to super.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.d(getString(R.string.tag), String.format("keyCode: %d", keyCode));

        if (keyCode >= KeyMapping.P1.getId() && keyCode <= KeyMapping.P4.getId()) {
            if (popupLayout1.getVisibility() == View.VISIBLE) {
                Button btn1 = this.findViewById(R.id.popupLayout1_btn1);
                Button btn2 = this.findViewById(R.id.popupLayout1_btn2);
                switch (KeyMapping.fromId(keyCode)) {
                    case P1:
                        btn1.performClick();
                        break;
                    case P2:
                        btn2.performClick();
                        break;
                }
            } else {
                switch (KeyMapping.fromId(keyCode)) {
                    case P1:
                        btn_back.performClick();
                        break;
                }
            }
        } else if (keyCode == KeyMapping.ENT.getId()) {
            // ENT clicks the alert button only while popupLayout2 is shown, and the method returns
            // false without calling super, whether or not the popup is visible.
            if (popupLayout2.getVisibility() == View.VISIBLE) {
                Button btn1 = this.findViewById(R.id.popupLayout2_btn1);
                btn1.requestFocus();
                btn1.performClick();
            }
            return false;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Shows popupLayout1 with a colored message and an optional option spinner. btn1 reports
     * onActionFailure(null), and btn2 reports onActionSuccess with the chosen option's name, or ""
     * when there are no options; either button hides the popup first.
     */
    private void confirmation(String message, int color, boolean showOkBtn, final ActionListenerCallback callback, SpinAdapter options) {
        Log.d(getString(R.string.tag), "confirmation() " + message);

        final RelativeLayout layout = popupLayout1;
        final TextView txt = this.findViewById(R.id.popupLayout1_txt);
        Button btn1 = this.findViewById(R.id.popupLayout1_btn1);
        Button btn2 = this.findViewById(R.id.popupLayout1_btn2);
        final Spinner ddl_options = this.findViewById(R.id.ddl_options);
        // The spinner is shown only when an adapter is passed, and only then is the adapter
        // replaced.
        ddl_options.setVisibility(options == null ? View.GONE : View.VISIBLE);
        if (options != null)
            ddl_options.setAdapter(options);

        txt.setText(message);
        txt.setTextColor(color);
        // INVISIBLE rather than GONE keeps btn1's space, so btn2 does not shift.
        btn1.setVisibility(showOkBtn ? View.VISIBLE : View.INVISIBLE);
        layout.setVisibility(View.VISIBLE);

        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    layout.setVisibility(View.GONE);
                    callback.onActionFailure(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    layout.setVisibility(View.GONE);
                    // The selected position indexes into the same adapter that was attached above.
                    if (options != null)
                        callback.onActionSuccess(options.getItem(ddl_options.getSelectedItemPosition()).getName());
                    else
                        callback.onActionSuccess("");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows a black message with a green "OK [ENT]" button on popupLayout2 and hides the password
     * field. Pressing the button hides the popup, calls onActionSuccess(""), and ignores any
     * exception from the callback.
     */
    private void alertOk(String msg, ActionListenerCallback callback) {
        default_view.requestFocus();

        final RelativeLayout layout = popupLayout2;
        TextView txt = this.findViewById(R.id.popupLayout2_txt);
        Button btn1 = this.findViewById(R.id.popupLayout2_btn1);
        EditText txt_pswd = this.findViewById(R.id.txt_leader_password);

        txt.setText(msg);
        txt.setTextColor(getColor(R.color.black));
        layout.setVisibility(View.VISIBLE);
        txt_pswd.setVisibility(View.GONE);
        btn1.setBackgroundColor(getColor(R.color.green));
        btn1.setTextColor(getColor(R.color.white));
        btn1.setText("OK [ENT]");

        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    layout.setVisibility(View.GONE);
                    callback.onActionSuccess("");
                } catch (Exception e) {
                    // nothing
                }
            }
        });
    }

    /**
     * Passes R.string.LEVEL_PERMIT_UNLOCK_SCREEN as the permission argument.
     */
    private void alertError(String msg, ActionListenerCallback callback, Boolean isLockScreen) {
        alertError(msg, callback, isLockScreen, R.string.LEVEL_PERMIT_UNLOCK_SCREEN);
    }

    /**
     * Shows a red message on popupLayout2. With isLockScreen set, it shows an empty password field
     * and plays a media alarm; otherwise it hides the field and plays tones. isLockScreen is
     * unboxed, so it must not be null.
     */
    private void alertError(String msg, ActionListenerCallback callback, Boolean isLockScreen, int lockScreenPermission) {
        default_view.requestFocus();

        final RelativeLayout layout = popupLayout2;
        TextView txt = this.findViewById(R.id.popupLayout2_txt);
        Button btn1 = this.findViewById(R.id.popupLayout2_btn1);
        EditText txt_pswd = this.findViewById(R.id.txt_leader_password);

        if (isLockScreen) {
            txt_pswd.setVisibility(View.VISIBLE);
            txt_pswd.setText("");

            Utils.playMedia(getApplicationContext(), R.raw.ship_siren);
        } else {
            txt_pswd.setVisibility(View.GONE);

            Utils.playTones(ToneGenerator.TONE_CDMA_ABBR_ALERT, 10000, 900);
        }

        txt.setText(msg);
        txt.setTextColor(getColor(R.color.red));
        layout.setVisibility(View.VISIBLE);
        btn1.setBackgroundColor(getColor(R.color.red));
        btn1.setTextColor(getColor(R.color.white));
        // For example, isLockScreen false gives the label "NG [ENT]", and true gives "NG [scan]".
        btn1.setText("NG [" + (isLockScreen ? "scan" : "ENT") + "]");

        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Either branch hides the popup and reports success with an empty string, and
                    // any exception from the callback is ignored.
                    if (!isLockScreen) {
                        layout.setVisibility(View.GONE);
                        callback.onActionSuccess("");
                    } else {
                        layout.setVisibility(View.GONE);
                        callback.onActionSuccess("");
                    }
                } catch (Exception e) {
                    // nothing
                }
            }
        });
    }
}
