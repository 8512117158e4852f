/*
 * Runs a scanner-driven screen that loads a production job from a scanned job card, prints
 * completion or NG box labels for it, and matches printed labels back to the job. A scan first
 * selects an operator row or loads an 11-token job card, which moves scan_step from 0 to 1 and
 * enables the label button. A label click then runs a chain of requests: get-last-slip-status,
 * Check_pre_print's check_condition, printSlip's serial-number lookup, the slip insert, and
 * finally a TCP print job. Shared state is position_ws, scheduleQRCode, scan_step and the enabled
 * flag of btn_label, which also serves as the busy flag for that chain. Popups are panels inside
 * the layout that are shown and hidden, and onKeyUp maps the hardware keys onto whichever panel is
 * visible.
 */
package com.bravonor.bta500;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.keyence.autoid.sdk.scan.DecodeResult;
import com.bravonor.bta500.lib.ActionListenerCallback;
import com.bravonor.bta500.lib.CompletionInput;
import com.bravonor.bta500.lib.KeyMapping;
import com.bravonor.bta500.lib.Scanner;
import com.bravonor.bta500.lib.ScheduleQRCode;
import com.bravonor.bta500.lib.SerialNo;
import com.bravonor.bta500.lib.Settings;
import com.bravonor.bta500.lib.SpinAdapter_UserLogin;
import com.bravonor.bta500.lib.UserLogin_list;
import com.bravonor.bta500.lib.common.AsyncHttpClient;
import com.bravonor.bta500.lib.common.AsyncTcpClient;
import com.bravonor.bta500.lib.common.DatetimeUtil;
import com.bravonor.bta500.lib.common.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every screen action happens in listeners or in the processData override, which gets each decoded
 * scan as text plus its DecodeResult. Most work is asynchronous, so results and errors come back
 * in nested onFinished and onError callbacks rather than as return values.
 */
public final class CompletionActivity extends Scanner {
    /**
     * Lower bound for the previous slip's time_in_sec value in the label click: with 30 here, a
     * reply of "12" aborts the click with an error, while "45" lets it go on to Check_pre_print.
     * The field is static and not final, so it is one value shared by every instance.
     */
    private static int __MIN_INTERVAL_TIME = 30;
    Button btn_close;
    /**
     * 0 while waiting for an operator scan or a job card, 1 once a job card has been accepted and
     * box labels can be printed or matched. processData's switch handles only these two values.
     * resetForm is the only place that puts it back to 0.
     */
    private int scan_step = 0;
    /**
     * Index of the selected operator row. It indexes both the spinner adapter's array and
     * Settings.getUserLogin_list(), and the two line up because the array is built in list order
     * in onCreate. It starts at 0, so the first row is in use until the spinner or a scan changes
     * it.
     */
    private int position_ws = 0;
    /**
     * Slip number produced by printSlip from the workshop 2D code, the serial date parts and a
     * zero-padded sequence. It is sent as slip_no and slip_cd and is the second field of the label
     * payload.
     */
    private String current_slip_code = "";
    private Spinner spinner_ws;
    private SpinAdapter_UserLogin workshopNoArrayAdapter;
    private TextView lbl_shift_code;
    /**
     * Holds the job card that was accepted plus the server data added to it later: document
     * number, status, totals, Data_Char8 and serial number. resetForm sets it to null and disables
     * the label button at the same time, so the label flow reads it only after a job card has been
     * loaded again.
     */
    private ScheduleQRCode scheduleQRCode;
    private EditText txt_item_code;
    private TextView txt_item_name;
    private EditText txt_fg_item_code;
    /**
     * In both modes, one of the two box quantity fields below holds "-" and is disabled.
     * Completion mode uses the OK field and NG label mode uses the NG field, so every parse of
     * these fields depends on the mode.
     */
    private EditText txt_target_qty;
    private EditText txt_total_qty_ok;
    private EditText txt_total_qty_ng;
    private EditText txt_box_qty_ok;
    private EditText txt_box_qty_ng;
    private TextView lbl_title;
    private Button btn_reprint;
    private Button btn_delete;
    private Button btn_label;
    private Button btn_cancel;
    private TextView lbl_work_shop_no;
    /**
     * Panel listing outstanding component usage. It is filled and shown only when check_condition
     * answers with a JSON array, and btn_close hides it again.
     */
    ConstraintLayout layout_Outstanding;
    RecyclerView view_Outstanding;
    Outstanding_Adapter outstanding_adapter;
    List<Outstanding_List> list_out;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_completion);
        // default_view is a field not declared in this class. Focus is sent back to it after
        // dialogs, and it is the view passed when the soft keyboard is hidden.
        default_view = findViewById(R.id.txt_label_issue_tmp);
        layout_Outstanding = findViewById(R.id.layout_Outstanding);
        // One list instance for the whole activity. Check_pre_print clears and refills it on each
        // array reply instead of creating a new list.
        list_out = new ArrayList<>();

        // get references to the views
        btn_reprint = findViewById(R.id.btn_reprint);
        btn_delete = findViewById(R.id.btn_delete);
        btn_label = findViewById(R.id.btn_label);
        btn_cancel = findViewById(R.id.btn_cancel);
        btn_close = findViewById(R.id.btn_close);
        txt_item_code = findViewById(R.id.txt_item_code);
        txt_item_name = findViewById(R.id.txt_item_name);
        txt_fg_item_code = findViewById(R.id.txt_fg_item_code);
        txt_target_qty = findViewById(R.id.txt_target_qty);
        txt_total_qty_ok = findViewById(R.id.txt_total_qty_ok);
        txt_total_qty_ng = findViewById(R.id.txt_total_qty_ng);
        txt_box_qty_ok = findViewById(R.id.txt_box_qty_ok);
        txt_box_qty_ng = findViewById(R.id.txt_box_qty_ng);
        view_Outstanding = findViewById(R.id.view_Outstanding);

        // The outstanding list is a vertical RecyclerView with divider lines. Its rows are created
        // by Outstanding_Adapter, which is attached only when data arrives.
        view_Outstanding.setHasFixedSize(true);
        view_Outstanding.setRecycledViewPool(new RecyclerView.RecycledViewPool());
        view_Outstanding.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        view_Outstanding.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        view_Outstanding.setItemAnimator(new DefaultItemAnimator());

        // set shift code
        lbl_shift_code = findViewById(R.id.lbl_shift_code);
        // Shows the shift id that the scan and print requests also send, so the screen and the
        // server records show the same shift.
        lbl_shift_code.setText("Shift code : " + Settings.getShiftCode().getId());

        lbl_title = findViewById(R.id.label_title);
        // Work mode decides which box quantity the operator may edit. Completion greys out and
        // disables the NG box, and any other mode is treated as NG label and does the same to the
        // OK box. resetForm writes the matching "0" and "-" values.
        if (Settings.getWorkMode() == Settings.WorkMode.COMPLETION) {
            lbl_title.setText("Completion");
            txt_box_qty_ng.setBackgroundColor(getColor(R.color.silver));
            txt_box_qty_ng.setEnabled(false);
        } else {
            lbl_title.setText("NG Label");
            txt_box_qty_ok.setBackgroundColor(getColor(R.color.silver));
            txt_box_qty_ok.setEnabled(false);
        }

        spinner_ws = findViewById(R.id.spiner_ws);

        // Spinner Drop down elements
        UserLogin_list[] arr = new UserLogin_list[Settings.getUserLogin_list().size()];
        // Copies each login row field by field into a new array in list order. Because of this, a
        // spinner position is also a valid index into Settings.getUserLogin_list(), which the rest
        // of the class depends on.
        for (int i = 0; i < Settings.getUserLogin_list().size(); i++) {
            arr[i] = new UserLogin_list(
                    Settings.getUserLogin_list().get(i).getUser_id(),
                    Settings.getUserLogin_list().get(i).getUser_name(),
                    Settings.getUserLogin_list().get(i).getShift(),
                    Settings.getUserLogin_list().get(i).getWs_cd(),
                    Settings.getUserLogin_list().get(i).getWs_no(),
                    Settings.getUserLogin_list().get(i).getMc_line_no(),
                    Settings.getUserLogin_list().get(i).getWs_desc(),
                    Settings.getUserLogin_list().get(i).getUpd_date(),
                    Settings.getUserLogin_list().get(i).getUpd_user_id(),
                    Settings.getUserLogin_list().get(i).getPrint_preset());
        }
        // The adapter renders rows with spinner_usr_list. processData also uses it to find a row
        // by scanned text and to get that row's position.
        workshopNoArrayAdapter = new SpinAdapter_UserLogin(getApplicationContext(), R.layout.spinner_usr_list, arr);

        // attaching data adapter to spinner
        spinner_ws.setAdapter(workshopNoArrayAdapter);

        // Selecting a row, by touch or by processData's setSelection, stores the position and
        // clears the form. Any job card loaded for the previous operator is dropped and scan_step
        // goes back to 0.
        spinner_ws.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                position_ws = position;
                Log.d(getString(R.string.tag), "onItemSelected: " + position_ws);
                Log.d(getString(R.string.tag), Settings.getUserLogin_list().get(position_ws).getUser_id() + "|" + Settings.getUserLogin_list().get(position_ws).getUser_name() + "|" + Settings.getUserLogin_list().get(position_ws).getWs_no());
                // The reset keeps a job loaded under one operator from being printed under
                // another. printSlip reads the user id, name, line and preset from the row at
                // position_ws at print time.
                resetForm();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Reads the row at position_ws, which is still 0 here. An empty login list makes this
        // get(0) throw before the screen is usable.
        Log.d(getString(R.string.tag), Settings.getUserLogin_list().get(position_ws).getUser_id() + "|" + Settings.getUserLogin_list().get(position_ws).getWs_no());
        Log.d(getString(R.string.tag), "position_ws_create: " + position_ws);

        // reset form
        resetForm();

        txt_box_qty_ok.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void afterTextChanged(Editable s) {

            }
        });

        // Label chain, step one: ask the server about the latest slip for this job, and call
        // Check_pre_print only if that slip does not block a new label. Each failure branch
        // re-enables the button so the operator can try again.
        btn_label.setOnClickListener(new View.OnClickListener() {
            public void onClick(View click) {
                // Hardware keys reach this listener through performClick, and performClick runs it
                // even while the button is disabled. This check is what stops a second print chain
                // from starting. The button is disabled before any request. It comes back on only
                // on an error path, when outstanding components are listed or when the printer
                // reply arrives.
                if (!btn_label.isEnabled()) {
                    return;
                }
                btn_label.setEnabled(false);

                try {
                    // The request carries the workshop code and item number taken from the scanned
                    // job card, plus the document number that the nst_prod_inst_daily reply stored
                    // on scheduleQRCode.
                    JSONObject param_last = new JSONObject();
                    param_last.put("cmd", "get-last-slip-status");
                    param_last.put("ws_cd", scheduleQRCode.getElements().get("ws_cd"));
                    param_last.put("item_no", scheduleQRCode.getElements().get("item_no"));
                    param_last.put("doc_no", scheduleQRCode.getDocumentNo());

                    // The endpoint URL is the web_api entry of Settings.getMgmtList() plus the
                    // script path, and the JSON object is sent as a string body. The other HTTP
                    // calls in this class follow the same pattern.
                    new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/nst_compl_input.php", param_last.toString()) {
                        @Override
                        public void onFinished(String text, int code) {
                            Boolean flag_ng = false;
                            CompletionInput.Status slip_status = CompletionInput.Status.CANCEL;
                            Log.d(getString(R.string.tag), "response: " + text);
                            JSONArray jsonArray = null;
                            try {
                                // The reply must be a JSON array. An empty array means no earlier
                                // slip exists and goes straight to Check_pre_print, while text
                                // that is not an array throws and ends in the error alert.
                                jsonArray = new JSONArray(text);

                                if (jsonArray.length() != 0) {
                                    try {
                                        JSONObject jsonObject = jsonArray.getJSONObject(0);
                                        // Only the first row is checked. Doc_Status and
                                        // JON_TBL_FLAG arrive as text and are parsed into enums,
                                        // and a non-numeric value throws, which the outer catch
                                        // shows as an alert.
                                        slip_status = CompletionInput.Status.fromId(Integer.parseInt(jsonObject.getString("Doc_Status")));
                                        CompletionInput.JoinTableFlag jon_tbl_flag = CompletionInput.JoinTableFlag.fromId(Integer.parseInt(jsonObject.getString("JON_TBL_FLAG")));
                                        // A previous slip that is OK but still NEW has not been
                                        // matched in scan step 1 yet, so no new label is printed.
                                        // The alert names that slip number so the operator can
                                        // scan it first.
                                        if (slip_status == CompletionInput.Status.OK && jon_tbl_flag == CompletionInput.JoinTableFlag.NEW) {
                                            throw new Exception(String.format("Please match previous slip! Slip no. %s", jsonObject.getString("SLIP_NO")));
                                        } else {
                                            // Only reached when the previous slip is not the
                                            // blocking OK and NEW pair. A time_in_sec below
                                            // __MIN_INTERVAL_TIME means the last label was too
                                            // recent, and the click is rejected.
                                            if (Integer.parseInt(jsonObject.getString("time_in_sec")) < __MIN_INTERVAL_TIME) {
                                                throw new Exception("You're doing it wrong process !");
                                            }
                                        }
                                    } catch (Exception err) {
                                        throw err;
                                    }
                                }

                                // On success btn_label stays disabled. Check_pre_print and
                                // printSlip are responsible for enabling it again when their own
                                // requests end.
                                Check_pre_print();
                            } catch (Exception e) {
                                // Shows the thrown message, which is either one of the two checks
                                // above or a parse error text, and re-enables the label button so
                                // the click can be retried.
                                alertError(e.getMessage(), new ActionListenerCallback() {
                                    @Override
                                    public void onActionSuccess(String message) {
                                    }

                                    @Override
                                    public void onActionFailure(Throwable e) {
                                    }
                                });
                                Log.e(getString(R.string.tag), "ERROR: " + e.getMessage());
                                btn_label.setEnabled(true);
                            }
                        }

                        @Override
                        protected void onError(Exception e) {
                            // onError covers failures of the HTTP request itself, not bad replies.
                            // The operator gets a generic connection message and the button is
                            // enabled again.
                            alertError("Server connection failed!\nPlease contact leader.", new ActionListenerCallback() {
                                @Override
                                public void onActionSuccess(String message) {
                                }

                                @Override
                                public void onActionFailure(Throwable e) {
                                }
                            });
                            Log.e(getString(R.string.tag), "ERROR: " + e.getMessage());
                            btn_label.setEnabled(true);
                        }
                    }.execute();
                } catch (Exception e) {
                    // This catch covers failures while building or starting the request, before
                    // any reply comes back.
                    alertError(e.getMessage(), new ActionListenerCallback() {
                        @Override
                        public void onActionSuccess(String message) {
                        }

                        @Override
                        public void onActionFailure(Throwable e) {
                        }
                    });
                    Log.e(getString(R.string.tag), "ERROR: " + e.getMessage());
                    btn_label.setEnabled(true);
                }
            }
        });

        // P3 on the hardware keys also reaches this listener through performClick in onKeyUp.
        btn_reprint.setOnClickListener(new View.OnClickListener() {
            public void onClick(View click) {
                showReprintDialog();
            }
        });

        // P4 on the hardware keys also reaches this listener through performClick in onKeyUp.
        btn_delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View click) {
                showDeleteDialog();
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View click) {
                // Reached with P1 when no panel is open, because onKeyUp maps P1 to btn_cancel on
                // the main screen.
                finish();
            }
        });

        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the outstanding list. The list data and adapter stay in place until the
                // next check_condition reply replaces them.
                layout_Outstanding.setVisibility(View.GONE);
            }
        });

        // Moves focus off the edit fields when the screen opens.
        default_view.requestFocus();
    }

    /**
     * Shows popupLayout1 with a colored message and routes its two buttons to the callback. btn1
     * hides the panel and calls onActionSuccess, and btn2 hides it and calls onActionFailure with
     * null. Each call replaces both listeners, so only the most recent callback is ever run.
     */
    private void confirmation(String msg, int color, boolean btn1_visible, ActionListenerCallback callback) {

        RelativeLayout rl1 = findViewById(R.id.popupLayout1);
        TextView text = findViewById(R.id.popupLayout1_txt);
        Button btn1 = findViewById(R.id.popupLayout1_btn1);
        Button btn2 = findViewById(R.id.popupLayout1_btn2);
        text.setText(msg);
        text.setTextColor(color);
        // INVISIBLE hides btn1 but keeps its space in the layout. The "Job has already ended" case
        // uses this, leaving btn2 as the only visible choice.
        btn1.setVisibility(btn1_visible ? View.VISIBLE : View.INVISIBLE);
        rl1.setVisibility(View.VISIBLE);

        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The panel root is found as the button's grandparent, so the button must stay
                    // exactly two levels below popupLayout1. This catch takes any Exception, so an
                    // exception thrown by the callback is also swallowed here.
                    final View layout = (View) v.getParent().getParent();
                    layout.setVisibility(View.GONE);
                    callback.onActionSuccess("");
                } catch (Exception e) {
                }
            }
        });

        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    final View layout = (View) v.getParent().getParent();
                    layout.setVisibility(View.GONE);
                    // This catch takes only ClassCastException, so unlike btn1, an exception
                    // thrown by the failure callback is not swallowed here.
                    callback.onActionFailure(null);
                } catch (ClassCastException e) {
                }
            }
        });
    }

    /**
     * Shows the shared popupLayout2 as a success message with a green OK button. ENT reaches this
     * button through onKeyUp. alertError uses the same panel, so a later alert of either kind
     * replaces the text and the listener of an earlier one.
     */
    private void alertOk(String msg, ActionListenerCallback callback) {
        default_view.requestFocus();

        RelativeLayout rl1 = findViewById(R.id.popupLayout2);
        TextView text = findViewById(R.id.popupLayout2_txt);
        Button btn1 = findViewById(R.id.popupLayout2_btn1);
        text.setText(msg);
        text.setTextColor(getColor(R.color.black));
        rl1.setVisibility(View.VISIBLE);
        btn1.setBackgroundColor(getColor(R.color.green));
        btn1.setTextColor(getColor(R.color.white));
        btn1.setText("OK [ENT]");

        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    final View layout = (View) v.getParent().getParent();
                    layout.setVisibility(View.GONE);
                    callback.onActionSuccess("");
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Same panel and behaviour as alertOk, but with red text and button. Pressing the button, by
     * touch or ENT, hides the panel and always calls onActionSuccess, which several callers use to
     * reset the form after an error.
     */
    private void alertError(String msg, ActionListenerCallback callback) {
        default_view.requestFocus();

        RelativeLayout rl1 = findViewById(R.id.popupLayout2);
        TextView text = findViewById(R.id.popupLayout2_txt);
        Button btn1 = findViewById(R.id.popupLayout2_btn1);
        text.setText(msg);
        text.setTextColor(getColor(R.color.red));
        rl1.setVisibility(View.VISIBLE);
        btn1.setBackgroundColor(getColor(R.color.red));
        btn1.setTextColor(getColor(R.color.white));
        btn1.setText("NG [ENT]");

        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    final View layout = (View) v.getParent().getParent();
                    layout.setVisibility(View.GONE);
                    callback.onActionSuccess("");
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Reprint panel: the operator enters a slip code, the server returns the stored print preset,
     * NG flag and payload for it, and the same print text is sent to the print server again. The
     * fields are cleared and btn1 is enabled each time the panel opens.
     */
    private void showReprintDialog() {
        RelativeLayout rl1 = findViewById(R.id.reprintLayout);
        EditText txt = findViewById(R.id.txt_reprint_serial_no);
        TextView msg = findViewById(R.id.txt_reprint_error);
        Button btn1 = findViewById(R.id.reprintLayout_btn1);
        Button btn2 = findViewById(R.id.reprintLayout_btn2);
        msg.setText("");
        txt.setText("");
        txt.requestFocus();
        rl1.setVisibility(View.VISIBLE);
        btn1.setEnabled(true);

        // When the serial field loses focus, for example after a scan moves focus elsewhere, the
        // soft keyboard is hidden.
        txt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    Utils.hideKeyboardFrom(getApplicationContext(), default_view);
                }
            }
        });

        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same busy guard as btn_label. P1 reaches this through performClick even while it
                // is disabled, so without the check one request could be started twice.
                if (!btn1.isEnabled())
                    return;
                btn1.setEnabled(false);

                try {
                    if (txt.getText().toString().trim().isEmpty()) {
                        msg.setText("No Serial no.");
                        btn1.setEnabled(true);
                    } else {
                        // do search
                        try {
                            JSONObject params = new JSONObject();
                            params.put("cmd", "reprint");
                            params.put("slip_cd", txt.getText().toString().trim());
                            new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/nst_compl_input.php", params.toString()) {
                                @Override
                                public void onFinished(String text, int code) {
                                    Log.d(getString(R.string.tag), "response: " + text);
                                    // Default text for the alert. It changes only when the server
                                    // answers but the slip does not exist, so a reply that cannot
                                    // be parsed shows the connection message.
                                    String error_message = "Server connection failed!\nPlease contact leader.";
                                    try {
                                        JSONObject json = new JSONObject(text);
                                        // affected_rows is compared as text, so only a value that
                                        // reads exactly 1 counts as found. 0, 2 or a missing key
                                        // all lead to the not-found or connection alert.
                                        if (json.getString("affected_rows").equals("1")) {
                                            // region print label
                                            String payload = String.format("%s %s%s\r\n%s%s",
                                                    "PST",
                                                    json.getJSONObject("slip_detail").getString("preset"),
                                                    (json.getJSONObject("slip_detail").getString("ng").trim().equals("1") ? "-NG" : ""),
                                                    "\"R\"",
                                                    json.getJSONObject("slip_detail").getString("payload")
                                            );
                                            // Host and port of the print server come from the
                                            // management list. The payload is written over TCP,
                                            // and the printer's text reply comes back in
                                            // onFinished.
                                            new AsyncTcpClient(getApplicationContext(),
                                                    Settings.getMgmtList().get("printer_server_ip"),
                                                    Integer.parseInt(Settings.getMgmtList().get("printer_server_port")),
                                                    payload) {
                                                @Override
                                                protected void onFinished(String response) {
                                                    Log.d(getString(R.string.tag), "TCP response: " + response);
                                                    // Only the exact reply OK counts as printed. In that
                                                    // case the reprint panel closes and then the OK
                                                    // alert is shown. Any other reply keeps the panel
                                                    // open under an error alert.
                                                    if (response.equals("OK")) {
                                                        rl1.setVisibility(View.GONE);
                                                        // no error
                                                        alertOk("Reprint OK.", new ActionListenerCallback() {
                                                            @Override
                                                            public void onActionSuccess(String message) {
                                                            }

                                                            @Override
                                                            public void onActionFailure(Throwable e) {
                                                            }
                                                        });
                                                    } else {
                                                        alertError("Can not connect to print server!", new ActionListenerCallback() {
                                                            @Override
                                                            public void onActionSuccess(String message) {
                                                            }

                                                            @Override
                                                            public void onActionFailure(Throwable e) {
                                                            }
                                                        });
                                                    }
                                                    // Runs for both printer replies so the operator can
                                                    // reprint another slip without reopening the panel.
                                                    btn1.setEnabled(true);
                                                }
                                            }.execute();
                                            // endregion
                                        } else {
                                            error_message = "Slip code not found!";
                                            // The exception is only used to jump to the catch
                                            // below with error_message already set to the
                                            // not-found text.
                                            throw new JSONException("Slip code not found!");
                                        }
                                    } catch (JSONException err) {
                                        alertError(error_message, new ActionListenerCallback() {
                                            @Override
                                            public void onActionSuccess(String message) {
                                            }

                                            @Override
                                            public void onActionFailure(Throwable e) {
                                            }
                                        });
                                        Log.e(getString(R.string.tag), "ERROR: " + err.getMessage());
                                        btn1.setEnabled(true);
                                    }
                                }

                                @Override
                                protected void onError(Exception e) {
                                }
                            }.execute();
                        } catch (Exception err) {
                            Log.e(getString(R.string.tag), err.getMessage());
                            // Rethrown to the outer catch, which re-enables btn1.
                            throw err;
                        }
                    }
                } catch (Exception e) {
                    btn1.setEnabled(true);
                }
            }
        });

        // Closes the reprint panel without any request, using the same grandparent lookup as the
        // popup buttons.
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    final View layout = (View) v.getParent().getParent();
                    layout.setVisibility(View.GONE);
                } catch (ClassCastException e) {
                }
            }
        });
    }

    /**
     * Delete panel: three requests run in order, and each one starts only if the previous one
     * succeeded. First the slip is searched in nst_slip_detail, then its completion input row is
     * deleted, then its component detail rows are deleted. Delete OK is reported only when the
     * last step returns success with more than zero affected rows.
     */
    private void showDeleteDialog() {
        RelativeLayout rl1 = findViewById(R.id.deleteLayout);
        EditText txt = findViewById(R.id.txt_delete_serial_no);
        TextView msg = findViewById(R.id.txt_delete_error);
        Button btn1 = findViewById(R.id.deleteLayout_btn1);
        Button btn2 = findViewById(R.id.deleteLayout_btn2);
        msg.setText("");
        txt.setText("");
        txt.requestFocus();
        btn1.setEnabled(true);
        rl1.setVisibility(View.VISIBLE);

        txt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    Utils.hideKeyboardFrom(getApplicationContext(), default_view);
                }
            }
        });

        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!btn1.isEnabled())
                    return;
                btn1.setEnabled(false);

                try {
                    // A blank or whitespace-only entry sends nothing and leaves the panel open
                    // with a hint.
                    if (txt.getText().toString().trim().isEmpty()) {
                        msg.setText("No Serial no.");
                        btn1.setEnabled(true);
                    } else {
                        // do search
                        try {
                            JSONObject params = new JSONObject();
                            params.put("cmd", "search");
                            params.put("slip_cd", txt.getText().toString().trim());
                            new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/nst_slip_detail.php", params.toString()) {
                                @Override
                                public void onFinished(String text, int code) {
                                    Log.d(getString(R.string.tag), "response: " + text);
                                    String error_message = "Server connection failed!\nPlease contact leader.";
                                    try {
                                        final JSONArray jsonArray = new JSONArray(text);
                                        Log.d(getString(R.string.tag), "response: " + text);
                                        // The search reply must be a non-empty JSON array. An
                                        // empty array goes to the not-found alert, and anything
                                        // that is not an array goes to the connection alert.
                                        if (jsonArray.length() != 0) {
                                            // do delete Compl_Input
                                            try {
                                                JSONObject param2 = new JSONObject();
                                                param2.put("cmd", "delete");
                                                // The slip code is read from the field again here
                                                // rather than captured earlier, so the field's
                                                // current text is what gets deleted.
                                                param2.put("slip_cd", txt.getText().toString().trim());
                                                new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/nst_compl_input.php", param2.toString()) {
                                                    @Override
                                                    public void onFinished(String text, int code) {
                                                        Log.d(getString(R.string.tag), "response: " + text);
                                                        String error_message = "Server connection failed!\nPlease contact leader.";
                                                        try {
                                                            JSONObject jsonObject = new JSONObject(text);
                                                            // The status is compared ignoring case here, but the
                                                            // third step below compares "success" exactly.
                                                            if (jsonObject.getString("status").equalsIgnoreCase("success")) {
                                                                // do delete Compo_Detail
                                                                try {
                                                                    JSONObject param3 = new JSONObject();
                                                                    param3.put("cmd", "delete");
                                                                    param3.put("slip_cd", txt.getText().toString().trim());
                                                                    new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/nst_compo_detail.php", param3.toString()) {
                                                                        @Override
                                                                        public void onFinished(String text, int code) {
                                                                            Log.d(getString(R.string.tag), "response: " + text);
                                                                            String error_message = "Server connection failed!\nPlease contact leader.";
                                                                            try {
                                                                                JSONObject jsonObject = new JSONObject(text);
                                                                                String status = jsonObject.getString("status");
                                                                                int affectedRows = jsonObject.getInt("affected_rows");

                                                                                // affected_rows is read as an int here. If the
                                                                                // status is success but 0 rows are affected, the
                                                                                // delete is treated as a failure.
                                                                                if (status.equals("success") && affectedRows >0) {
                                                                                    Toast.makeText(getApplicationContext(), "Label deleted", Toast.LENGTH_LONG).show();
                                                                                    rl1.setVisibility(View.GONE);
                                                                                    alertOk("Delete OK.", new ActionListenerCallback() {
                                                                                        @Override
                                                                                        public void onActionSuccess(String message) {
                                                                                        }

                                                                                        @Override
                                                                                        public void onActionFailure(Throwable e) {
                                                                                        }
                                                                                    });
                                                                                }else {
                                                                                    throw new JSONException("Update ACTUAL_USAGE Error! \n Please contact leader.");
                                                                                }
                                                                            } catch (JSONException err) {
                                                                                alertError(error_message, new ActionListenerCallback() {
                                                                                    @Override
                                                                                    public void onActionSuccess(String message) {
                                                                                    }

                                                                                    @Override
                                                                                    public void onActionFailure(Throwable e) {
                                                                                    }
                                                                                });
                                                                                Log.e(getString(R.string.tag), "ERROR: " + err.getMessage());
                                                                            } finally {
                                                                                // The finally blocks re-enable btn1 whenever a reply
                                                                                // is handled. The one in the second step runs as
                                                                                // soon as the third request has been started, not
                                                                                // when it finishes.
                                                                                btn1.setEnabled(true);
                                                                            }
                                                                        }

                                                                        @Override
                                                                        protected void onError(Exception e) {
                                                                        }
                                                                    }.execute();
                                                                } catch (Exception err) {
                                                                    Log.e(getString(R.string.tag), err.getMessage());
                                                                    throw err;
                                                                }
                                                            } else {
                                                                throw new JSONException("Server connection failed!\nPlease contact leader.");
                                                            }
                                                        } catch (JSONException err) {
                                                            alertError(error_message, new ActionListenerCallback() {
                                                                @Override
                                                                public void onActionSuccess(String message) {
                                                                }

                                                                @Override
                                                                public void onActionFailure(Throwable e) {
                                                                }
                                                            });
                                                            Log.e(getString(R.string.tag), "ERROR: " + err.getMessage());
                                                        } finally {
                                                            btn1.setEnabled(true);
                                                        }
                                                    }

                                                    @Override
                                                    protected void onError(Exception e) {
                                                    }
                                                }.execute();
                                            } catch (Exception err) {
                                                Log.e(getString(R.string.tag), err.getMessage());
                                                throw err;
                                            }
                                        } else {
                                            error_message = "Slip code not found!";
                                            throw new JSONException("Slip code not found!");
                                        }
                                    } catch (JSONException err) {
                                        alertError(error_message, new ActionListenerCallback() {
                                            @Override
                                            public void onActionSuccess(String message) {
                                            }

                                            @Override
                                            public void onActionFailure(Throwable e) {
                                            }
                                        });
                                        Log.e(getString(R.string.tag), "ERROR: " + err.getMessage());
                                        btn1.setEnabled(true);
                                    }
                                }

                                @Override
                                protected void onError(Exception e) {
                                }
                            }.execute();
                        } catch (Exception err) {
                            throw err;
                        }
                    }
                } catch (Exception e) {
                    Log.e(getString(R.string.tag), e.getMessage());
                    btn1.setEnabled(true);
                }
            }
        });

        // Closes the delete panel without sending anything.
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    final View layout = (View) v.getParent().getParent();
                    layout.setVisibility(View.GONE);
                } catch (ClassCastException e) {
                }
            }
        });
    }

    /**
     * Returns the screen to waiting for a scan. It clears the job fields, sets totals to 0, puts
     * "0" in the box field used by the current mode and "-" in the other, disables btn_label and
     * drops scheduleQRCode. It is called on spinner changes, failed or cancelled job loads and
     * once a job's target is reached.
     */
    private void resetForm() {
        scan_step = 0;
        txt_item_code.setText("");
        txt_item_name.setText("");
        txt_fg_item_code.setText("");
        txt_target_qty.setText("");
        txt_total_qty_ok.setText("0");
        txt_total_qty_ng.setText("0");
        if (Settings.getWorkMode() == Settings.WorkMode.COMPLETION) {
            txt_box_qty_ok.setText("0");
            txt_box_qty_ng.setText("-");
        } else {
            txt_box_qty_ok.setText("-");
            txt_box_qty_ng.setText("0");
        }
        btn_label.setEnabled(false);

        scheduleQRCode = null;
    }

    @Override
    public void processData(String data, DecodeResult.Result result, String format) {
        try {
            // A one-element array so the anonymous callbacks below can change the message, since
            // the local variables they capture must be effectively final.
            final String[] err_msg = {"Process error! Please contact leader."};
            Log.d(getString(R.string.tag), "data read:" + data);
            // The delimiter resource is used as a regular expression, and trailing empty fields
            // are dropped by split. A job card whose last fields are empty therefore gives fewer
            // than 11 tokens and ends in the scan error alert.
            final String[] tokens = data.split(getString(R.string.DELIMITER_SCAN_TOKEN));
            Log.d(getString(R.string.tag), Arrays.deepToString(tokens));

            switch (scan_step) {
                case 0:
                    if (tokens.length == 1) {
                        // The whole scanned text is looked up among the adapter rows. A null
                        // result means no row matches, and the operator only gets a toast, with
                        // the form left as it was.
                        UserLogin_list usrlogin = (UserLogin_list) workshopNoArrayAdapter.findItem(data);
                        if (usrlogin != null) {
                            // The row's position is stored before setSelection, so the log below
                            // already reads the new row. The onItemSelected listener then sets the
                            // same value again.
                            position_ws = workshopNoArrayAdapter.getPosition(usrlogin);
                            Log.d(getString(R.string.tag), "workShopNo list index:" + position_ws);
                            spinner_ws.setSelection(position_ws);
                            Log.d(getString(R.string.tag), Settings.getUserLogin_list().get(position_ws).getUser_id() + "|" + Settings.getUserLogin_list().get(position_ws).getUser_name() + "|" + Settings.getUserLogin_list().get(position_ws).getWs_no());
                            resetForm();
                        } else {
                            Toast.makeText(getApplicationContext(), "Work shop no[" + data + "] not found!", Toast.LENGTH_LONG).show();
                        }
                    } else if (tokens.length == 11) {
                        // job card
                        if (Settings.getUserLogin_list().get(position_ws).getWs_cd().equalsIgnoreCase(tokens[1]) && Settings.getUserLogin_list().get(position_ws).getWs_no().equalsIgnoreCase(tokens[2])) {
                            // region do process job card
                            scheduleQRCode = new ScheduleQRCode(data, getString(R.string.DELIMITER_SCAN_TOKEN));
                            // Reached only when tokens[1] and tokens[2] equal the selected row's
                            // ws_cd and ws_no, ignoring case. The job card fields are copied to
                            // the screen: item code from token 5, name from 6, parent item from 8,
                            // target from 7, and in completion mode the default box quantity from
                            // 10.
                            txt_item_code.setText(tokens[5]);
                            txt_item_name.setText(tokens[6]);
                            txt_fg_item_code.setText(tokens[8]);
                            // Quantities go through float and are cut to int, so "120.0" shows as
                            // 120 and "12.9" as 12. Text that is not a number throws and ends in
                            // the catch at the end of this method.
                            txt_target_qty.setText(String.valueOf((int) Float.parseFloat(tokens[7])));
                            if (Settings.getWorkMode() == Settings.WorkMode.COMPLETION) {
                                txt_box_qty_ok.setText(String.valueOf((int) Float.parseFloat(tokens[10])));
                            }

                            // region download document
                            JSONObject params = new JSONObject();
                            // The scan request echoes the job card tokens with readable keys and
                            // adds the operator, the local time, the program name and the shift.
                            // Token 8 is sent as parenti_no.
                            params.put("cmd", "scan");
                            params.put("prod_date", tokens[0]);
                            params.put("ws_cd", tokens[1]); // work shop code
                            params.put("ws_no", tokens[2]); // work shop no
                            params.put("ws_2d", tokens[3]); // work shop 2D
                            params.put("seq_cd", tokens[4]);
                            params.put("item_no", tokens[5]);
                            params.put("parenti_no", tokens[8]);
                            params.put("scan_user", Settings.getUserLogin_list().get(position_ws).getUser_id());
                            params.put("scan_date", DatetimeUtil.getDateTime("yyyy-MM-dd HH:mm:ss"));
                            params.put("upd_pgm", getString(R.string.prog_name));
                            params.put("shift", Settings.getShiftCode().getId());
                            new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/nst_prod_inst_daily.php", params.toString()) {
                                @Override
                                public void onFinished(String text, int code) {
                                    Log.d(getString(R.string.tag), "response: " + text);
                                    try {
                                        // The message is set before any parsing, so a missing key
                                        // or a bad reply shows "No data found" and resets the form
                                        // once the alert is confirmed.
                                        err_msg[0] = "No data found!\nPlease contact leader.";
                                        JSONObject json = new JSONObject(text);
                                        // Server status, step status and running OK and NG totals
                                        // are stored on scheduleQRCode. The totals are shown cut
                                        // to whole numbers, for example "35.0" shows as 35.
                                        scheduleQRCode.setDocumentNo(json.getString("doc_no"));
                                        scheduleQRCode.setStatus(ScheduleQRCode.ScheduleStatus.fromId(json.getInt("status")));
                                        scheduleQRCode.setStepStatus(ScheduleQRCode.ScheduleStepStatus.fromId(json.getInt("step_status")));
                                        scheduleQRCode.setTotalQty(json.getString("total_qty"));
                                        txt_total_qty_ok.setText(String.valueOf((int) Float.parseFloat(scheduleQRCode.getTotalQty())));
                                        scheduleQRCode.setTotalNg(json.getString("total_ng"));
                                        txt_total_qty_ng.setText(String.valueOf((int) Float.parseFloat(scheduleQRCode.getTotalNg())));

                                        // region Dowload item master to get Data_Char8 (item of parent)
                                        JSONObject params = new JSONObject();
                                        params.put("cmd", "search");
                                        params.put("item_no", tokens[8]);
                                        // Item master lookup for the parent item. It runs in the
                                        // background, the job check below does not wait for it,
                                        // and printSlip later reads the value it stores.
                                        new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/nst_item_master.php", params.toString()) {
                                            @Override
                                            protected void onFinished(String text, int code) {
                                                Log.d(getString(R.string.tag), "response: " + text);
                                                try {
                                                    final JSONArray jsonArray = new JSONArray(text);
                                                    // If several rows come back, the last row's
                                                    // DATA_CHAR8 wins. An empty array leaves the stored
                                                    // value unchanged.
                                                    for (int i = 0; i < jsonArray.length(); i++) {
                                                        scheduleQRCode.setData_Char8(jsonArray.getJSONObject(i).getString("DATA_CHAR8"));
                                                    }
                                                } catch (JSONException e) {
                                                    alertError(err_msg[0], new ActionListenerCallback() {
                                                        @Override
                                                        public void onActionSuccess(String message) {
                                                            resetForm();
                                                        }

                                                        @Override
                                                        public void onActionFailure(Throwable e) {
                                                        }
                                                    });
                                                    Log.e(getString(R.string.tag), "ERROR: " + e.getMessage());
                                                }
                                            }

                                            @Override
                                            protected void onError(Exception e) {
                                            }
                                        }.execute();
                                        // endregion

                                        switch (scheduleQRCode.getStatus()) {
                                            // NEW and NOT_COMPLETED jobs can take labels. If the
                                            // step status is OK, the screen moves straight to step
                                            // 1. Otherwise the operator is asked to confirm, and
                                            // cancelling resets the form.
                                            case NEW:
                                            case NOT_COMPLETED:
                                                // check step status
                                                if (scheduleQRCode.getStepStatus() == ScheduleQRCode.ScheduleStepStatus.OK) {
                                                    // next step
                                                    scan_step = 1;
                                                    btn_label.setEnabled(true);
                                                } else {
                                                    // skip error
                                                    confirmation("Do you want to skip it? Please select a mode.", getColor(R.color.red), true, new ActionListenerCallback() {
                                                        @Override
                                                        public void onActionSuccess(String message) {
                                                            // ok
                                                            scan_step = 1;
                                                            btn_label.setEnabled(true);
                                                        }

                                                        @Override
                                                        public void onActionFailure(Throwable e) {
                                                            // cancel
                                                            resetForm();
                                                        }
                                                    });
                                                }
                                                break;
                                            // A finished job shows only btn2. Pressing it, or P2,
                                            // clears the form. Until then the form keeps the job's
                                            // values and stays in step 0.
                                            case COMPLETED:
                                                confirmation("Job has already ended.", getColor(R.color.red), false, new ActionListenerCallback() {
                                                    @Override
                                                    public void onActionSuccess(String message) {
                                                    }

                                                    @Override
                                                    public void onActionFailure(Throwable e) {
                                                        resetForm();
                                                    }
                                                });
                                                break;
                                            // Any other status is routed to the catch with the
                                            // job-not-found text. Confirming that alert resets the
                                            // form.
                                            default:
                                                err_msg[0] = "Job not found! Please contact leader.";
                                                throw new JSONException(err_msg[0]);
                                        }
                                    } catch (JSONException err) {
                                        alertError(err_msg[0], new ActionListenerCallback() {
                                            @Override
                                            public void onActionSuccess(String message) {
                                                resetForm();
                                            }

                                            @Override
                                            public void onActionFailure(Throwable e) {
                                            }
                                        });
                                        Log.e(getString(R.string.tag), "ERROR: " + err.getMessage());
                                    }
                                }

                                @Override
                                protected void onError(Exception e) {
                                }
                            }.execute();
                            // endregion
                        } else {
                            // The job card belongs to a different workshop than the selected
                            // operator row. Confirming the alert clears the form.
                            err_msg[0] = "Job isn't matched!\nPlease contact leader.";
                            Log.e(getString(R.string.tag), err_msg[0]);
                            alertError(err_msg[0], new ActionListenerCallback() {
                                @Override
                                public void onActionSuccess(String message) {
                                    resetForm();
                                }

                                @Override
                                public void onActionFailure(Throwable e) {
                                }
                            });
                        }
                        // endregion
                    } else {
                        alertError("Scan result error[" + data + "]!", new ActionListenerCallback() {
                            @Override
                            public void onActionSuccess(String message) {
                                resetForm();
                            }

                            @Override
                            public void onActionFailure(Throwable e) {
                            }
                        });
                    }
                    break;
                case 1: // ready to print label
                    // A printed label must have exactly 14 tokens. Token 0 is the slip code, token
                    // 4 the item code, token 7 the OK quantity and token 8 the NG quantity.
                    if (tokens.length == 14) {
                        // check label type
                        if ((Settings.getWorkMode().equals(Settings.WorkMode.COMPLETION) && Float.parseFloat(tokens[7]) == 0) || (Settings.getWorkMode().equals(Settings.WorkMode.NG_LABEL) && Float.parseFloat(tokens[8]) == 0)) {
                            alertError("Invalid label type!", new ActionListenerCallback() {
                                @Override
                                public void onActionSuccess(String message) {
                                }

                                @Override
                                public void onActionFailure(Throwable e) {
                                }
                            });
                        } else {
                            try {
                                JSONObject params = new JSONObject();
                                params.put("cmd", "search");
                                params.put("slip_cd", tokens[0].trim());
                                new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/nst_compl_input.php", params.toString()) {
                                    @Override
                                    public void onFinished(String text, int code) {
                                        // flag_ng becomes true only when the search returns a row.
                                        // Together with the parsed status and join flag, it feeds
                                        // the match test below.
                                        Boolean flag_ng = false;
                                        CompletionInput.Status slip_status = CompletionInput.Status.CANCEL;
                                        CompletionInput.JoinTableFlag jon_tbl_flag = null;
                                        Log.d(getString(R.string.tag), "response: " + text);
                                        try {
                                            final JSONArray jsonArray = new JSONArray(text);
                                            if (jsonArray.length() != 0) {
                                                try {
                                                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                                                    flag_ng = true;
                                                    slip_status = CompletionInput.Status.fromId(Integer.parseInt(jsonObject.getString("doc_status")));
                                                    jon_tbl_flag = CompletionInput.JoinTableFlag.fromId(Integer.parseInt(jsonObject.getString("jon_tbl_flag")));
                                                } catch (Exception err) {
                                                    // Parse failures are only logged. The status then
                                                    // stays CANCEL or the flag stays null, and the label
                                                    // ends as Non-matched.
                                                    Log.e(getString(R.string.tag), err.getMessage());
                                                }
                                            } else {
                                                // A missing slip is only logged. flag_ng stays
                                                // false, so the test below shows Non-matched.
                                                throw new JSONException("Slip code not found!");
                                            }
                                        } catch (JSONException err) {
                                            Log.e(getString(R.string.tag), "ERROR: " + err.getMessage());
                                        }

                                        // A match needs all four conditions: the label's item code
                                        // equals the loaded item ignoring case, the slip exists,
                                        // its status is OK and its join flag is still NEW. A slip
                                        // that has already been matched is no longer NEW and fails
                                        // here.
                                        if (!tokens[4].trim().equalsIgnoreCase(txt_item_code.getText().toString()) || !flag_ng || slip_status != CompletionInput.Status.OK || jon_tbl_flag != CompletionInput.JoinTableFlag.NEW) {
                                            alertError("Non-matched", new ActionListenerCallback() {
                                                @Override
                                                public void onActionSuccess(String message) {

                                                }

                                                @Override
                                                public void onActionFailure(Throwable e) {

                                                }
                                            });
                                        } else {
                                            // The scan is sent only after the Matched alert is
                                            // confirmed, by touch or ENT. Until then nothing is
                                            // recorded.
                                            alertOk("Matched", new ActionListenerCallback() {
                                                @Override
                                                public void onActionSuccess(String message) {
                                                    try {
                                                        JSONObject params = new JSONObject();
                                                        params.put("cmd", "scan");
                                                        // tokens[0] is sent here as scanned, while the
                                                        // search above used the trimmed value.
                                                        params.put("slip_cd", tokens[0]);
                                                        new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/nst_compl_input.php", params.toString()) {
                                                            @Override
                                                            public void onFinished(String text, int code) {
                                                                Log.d(getString(R.string.tag), "response: " + text);
                                                                String error_message = "Server connection failed!\nPlease contact leader.";
                                                                try {
                                                                    JSONObject jsonObject = new JSONObject(text);
                                                                    if (jsonObject.getString("status").equalsIgnoreCase("success")) {
                                                                        if (Settings.getWorkMode().equals(Settings.WorkMode.COMPLETION)) {
                                                                            float ok = Float.parseFloat(txt_total_qty_ok.getText().toString());
                                                                            // In completion mode the label's quantity is added
                                                                            // to the OK total, rounded to a whole number. For
                                                                            // example, 40 plus 10 gives 50. When the total
                                                                            // reaches the target (50 of 50 here), the form
                                                                            // resets for the next job. In NG label mode every
                                                                            // matched label resets the form.
                                                                            txt_total_qty_ok.setText(String.format("%.0f", (ok + Float.parseFloat(tokens[7]))));
                                                                            // -> move next job
                                                                            if (Float.parseFloat(txt_total_qty_ok.getText().toString()) >= Float.parseFloat(txt_target_qty.getText().toString())) {
                                                                                resetForm();
                                                                            }
                                                                        } else {
                                                                            resetForm();
                                                                        }
                                                                    } else {
                                                                        throw new JSONException("Server connection failed!\nPlease contact leader.");
                                                                    }
                                                                } catch (JSONException err) {
                                                                    alertError(error_message, new ActionListenerCallback() {
                                                                        @Override
                                                                        public void onActionSuccess(String message) {
                                                                        }

                                                                        @Override
                                                                        public void onActionFailure(Throwable e) {
                                                                        }
                                                                    });
                                                                    Log.e(getString(R.string.tag), "ERROR: " + err.getMessage());
                                                                }
                                                            }

                                                            @Override
                                                            protected void onError(Exception e) {
                                                            }
                                                        }.execute();
                                                    } catch (Exception err) {
                                                        Log.e(getString(R.string.tag), err.getMessage());
                                                    }
                                                }

                                                @Override
                                                public void onActionFailure(Throwable e) {

                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    protected void onError(Exception e) {
                                    }
                                }.execute();
                            } catch (Exception err) {
                                Log.e(getString(R.string.tag), err.getMessage());
                            }
                        }
                    } else {
                        alertError("Scan result error[" + data + "]!", new ActionListenerCallback() {
                            @Override
                            public void onActionSuccess(String message) {
                            }

                            @Override
                            public void onActionFailure(Throwable e) {
                            }
                        });
                    }
                    break;
            }
            // Runs after every handled scan, whichever branch ran.
            Utils.hideKeyboardFrom(getApplicationContext(), default_view);
        } catch (Exception e) {
            alertError("Scan result error[" + data + "]!", new ActionListenerCallback() {
                @Override
                public void onActionSuccess(String message) {
                }

                @Override
                public void onActionFailure(Throwable e) {
                }
            });
            Log.e(getString(R.string.tag), "ERROR: " + e.getMessage());
        }
    }

    /**
     * Label chain, step two: local quantity checks, then check_condition on the server, then
     * printSlip. Every failure here shows an alert and re-enables btn_label, so the exception in
     * the signature never leaves this method.
     */
    private void Check_pre_print() throws Exception {
        try {
            if (Settings.getWorkMode().equals(Settings.WorkMode.COMPLETION)) {
                // Completion mode checks the box quantity against what is left of the target. With
                // box 20, total 40 and target 50, 60 is more than 50 and is rejected. A box of 0
                // or less is rejected too, and a value that is not a number throws and is shown
                // the same way.
                if (Float.parseFloat(txt_box_qty_ok.getText().toString()) + Float.parseFloat(txt_total_qty_ok.getText().toString()) > Float.parseFloat(txt_target_qty.getText().toString())) {
                    throw new Exception("The box volume should not exceed the target amount.");
                } else if(Float.parseFloat(txt_box_qty_ok.getText().toString()) <=0) {
                    throw new Exception("The box volume should not be zero.");
                }
            }else{
                // NG label mode checks only that the NG box quantity is greater than zero. Target
                // and totals are not checked in this mode.
                if(Float.parseFloat(txt_box_qty_ng.getText().toString()) <= 0) {
                    throw new Exception("The box volume should not be zero.");
                }
            }


            JSONObject params = new JSONObject();
            params.put("cmd", "check_condition");
            // The interlock value comes from Settings.getWorkShopNo(), not from the selected
            // spinner row. completion_qty is the OK box field's text as shown.
            params.put("interlock", Settings.getWorkShopNo().getInterlock().trim());
            params.put("completion_qty", txt_box_qty_ok.getText().toString());
            params.put("doc_no", scheduleQRCode.getDocumentNo());
            new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/nst_compo_detail.php", params.toString()) {
                @Override
                protected void onFinished(String text, int code) {
                    Log.d(getString(R.string.tag), "response: " + text);
                    try {
                        // an array response lists the outstanding components
                        if ((text.startsWith("["))) {
                            JSONArray jarray = new JSONArray(text);
                            list_out.clear();
                            for (int i = 0; i < jarray.length(); i++) {
                                list_out.add(new Outstanding_List(
                                        jarray.getJSONObject(i).getString("ITEM_NO").trim(),
                                        jarray.getJSONObject(i).getString("Outstanding_usage").trim()));
                            }
                            // A new adapter is built over the refilled list each time instead of
                            // notifying the old one.
                            outstanding_adapter = new Outstanding_Adapter(list_out, CompletionActivity.this);
                            view_Outstanding.setAdapter(outstanding_adapter);
                            layout_Outstanding.setVisibility(View.VISIBLE);
                            btn_label.setEnabled(true);
                        } else {
                            JSONObject jsonObject = new JSONObject(text);

                            String status = jsonObject.getString("status");
                            int affectedRows = jsonObject.getInt("affected_rows");

                            if (status.equals("success") && affectedRows > 0) {

                                printSlip();

                            } else {
                                // Routed to the catch below. That alert shows its own fixed text,
                                // so the message given here is only logged.
                                throw new JSONException("Update ACTUAL_USAGE Error! \n Please contact leader.");

                            }
                        }
                    } catch (JSONException err) {
                        alertError("Server connection failed!\nPlease contact leader.\n(check_condition)", new ActionListenerCallback() {
                            @Override
                            public void onActionSuccess(String message) {
                            }

                            @Override
                            public void onActionFailure(Throwable e) {
                            }
                        });
                        Log.e(getString(R.string.tag), "ERROR: " + err.getMessage());
                        btn_label.setEnabled(true);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }

                @Override
                protected void onError(Exception e) {
                    alertError("Server connection failed!\nPlease contact leader.", new ActionListenerCallback() {
                        @Override
                        public void onActionSuccess(String message) {
                        }

                        @Override
                        public void onActionFailure(Throwable e) {
                        }
                    });
                    Log.e(getString(R.string.tag), "ERROR: " + e.getMessage());
                    btn_label.setEnabled(true);
                }
            }.execute();
        } catch (Exception e) {
            alertError(e.getMessage(), new ActionListenerCallback() {
                @Override
                public void onActionSuccess(String message) {
                }

                @Override
                public void onActionFailure(Throwable e) {
                }
            });
            Log.e(getString(R.string.tag), "ERROR: " + e.getMessage());
            btn_label.setEnabled(true);
        }
    }

    /**
     * Label chain, last step: get the next serial for this workshop 2D code, build the slip code
     * and the label payload, record the slip, and only after the server accepts it send the print
     * job. Every failure branch re-enables btn_label.
     */
    private void printSlip() throws Exception {
        try {
            JSONObject params = new JSONObject();
            params.put("cmd", "search");
            params.put("scan_user", Settings.getUserLogin_list().get(position_ws).getUser_id());
            params.put("ws_2d", scheduleQRCode.getElements().get("ws_2d"));
            new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/nst_serial_no.php", params.toString()) {
                @Override
                public void onFinished(String text, int code) {
                    String error_message = "Server connection failed!\nPlease contact leader.";
                    try {
                        final JSONArray jsonArray = new JSONArray(text);
                        Log.d(getString(R.string.tag), "response: " + text);
                        // Only the first serial row is used. No rows means the workshop 2D code is
                        // unknown, and the label button is enabled again with that message.
                        if (jsonArray.length() != 0) {
                            JSONObject json = jsonArray.getJSONObject(0);
                            scheduleQRCode.setSerialNo(new SerialNo(json.getString("ws_alias"), json.getString("ws_desc"), json.getString("ws_year"), json.getString("ws_month"), json.getString("ws_day"), json.getInt("seq_no")));
                            // region generate slip_cd
                            current_slip_code = String.format("W%s%s%s%s%04d",
                                    scheduleQRCode.getElements().get("ws_2d"),
                                    scheduleQRCode.getSerialNo().getWs_year(),
                                    scheduleQRCode.getSerialNo().getWs_month(),
                                    scheduleQRCode.getSerialNo().getWs_day(),
                                    scheduleQRCode.getSerialNo().getSeq_no()
                            );
                            // endregion
                            // region print label
                            String prt_date = DatetimeUtil.getDateTime("yyyyMMddHHmmss");
                            // One pipe-separated record of 18 fields, starting with an empty field
                            // and ending with Data_Char8. The quantity field is the box value for
                            // the current mode. A value that contains a pipe adds an extra field.
                            // It is kept in a one-element array so the nested callbacks can read
                            // it.
                            String[] data = {String.format("%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s",
                                    "", // 2D
                                    current_slip_code, // slip no.
                                    Settings.getShiftCode().getId(),
                                    scheduleQRCode.getSerialNo().getWs_desc(), // workshop name
                                    scheduleQRCode.getElements().get("ws_cd"),
                                    Settings.getUserLogin_list().get(position_ws).getMc_line_no(),
                                    scheduleQRCode.getElements().get("item_no"), // product code
                                    scheduleQRCode.getElements().get("item_desc"), // product name
                                    scheduleQRCode.getElements().get("parenti_no"), // parent code
                                    scheduleQRCode.getElements().get("parenti_desc"), // parent name
                                    (Settings.getWorkMode().equals(Settings.WorkMode.COMPLETION) ? txt_box_qty_ok.getText() : txt_box_qty_ng.getText()), // qty
                                    prt_date,
                                    Settings.getUserLogin_list().get(position_ws).getUser_name(),
                                    scheduleQRCode.getElements().get("compl_lot"),
                                    Settings.getUserLogin_list().get(position_ws).getUser_id(),
                                    scheduleQRCode.getDocumentNo(),
                                    "1",
                                    scheduleQRCode.getData_Char8()
                            )};
                            // region do create document
                            // Add Document_Detail (EnP)
                            JSONObject json2 = new JSONObject();
                            // Stored with the slip so the reprint panel can rebuild the same print
                            // text later. The reprint panel appends -NG when ng is 1, and gets the
                            // preset and payload back from here.
                            json2.put("slip_cd", current_slip_code);
                            json2.put("user_name", Settings.getUserLogin_list().get(position_ws).getUser_name());
                            json2.put("ng", (Settings.getWorkMode().equals(Settings.WorkMode.NG_LABEL) ? 1 : 0));
                            json2.put("preset", Settings.getUserLogin_list().get(position_ws).getPrint_preset());
                            json2.put("payload", data[0]);
                            // Add Completion_Input
                            JSONObject param2 = new JSONObject();
                            param2.put("cmd", "add");
                            param2.put("ws_cd", scheduleQRCode.getElements().get("ws_cd"));
                            param2.put("item_no", scheduleQRCode.getElements().get("item_no"));
                            param2.put("slip_no", current_slip_code);
                            param2.put("doc_no", scheduleQRCode.getDocumentNo());
                            // The disabled box field for the current mode holds "-", which is sent
                            // as 0. The other quantity is sent as the field's text.
                            param2.put("ok_qty", (txt_box_qty_ok.getText().toString().equals("-") ? 0 : txt_box_qty_ok.getText()));
                            param2.put("ng_qty", (txt_box_qty_ng.getText().toString().equals("-") ? 0 : txt_box_qty_ng.getText()));
                            param2.put("doc_status", "0");
                            // Every new slip starts as NEW. The last-slip check on the next label
                            // click refuses a slip that is OK and still NEW, and scan step 1
                            // accepts only such slips as Matched.
                            param2.put("jon_tbl_flag", CompletionInput.JoinTableFlag.NEW.getId());
                            param2.put("upd_pgm", getString(R.string.prog_name));
                            param2.put("upd_user_id", Settings.getUserLogin_list().get(position_ws).getUser_id());
                            param2.put("re_prt_flag", CompletionInput.ReprintFlag.NO.getId());
                            param2.put("slip_detail", json2);

                            new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/nst_compl_input.php", param2.toString()) {
                                @Override
                                public void onFinished(String text, int code) {
                                    Log.d(getString(R.string.tag), "response: " + text);
                                    try {
                                        JSONObject jsonObject = new JSONObject(text);
                                        if (jsonObject.getString("status").equalsIgnoreCase("success")) {
                                            // region print label
                                            String payload = String.format("%s %s%s\r\n%s%s",
                                                    "PST",
                                                    Settings.getUserLogin_list().get(position_ws).getPrint_preset(),
                                                    (Settings.getWorkMode().equals(Settings.WorkMode.NG_LABEL) ? "-NG" : ""),
                                                    "",
                                                    data[0]
                                            );
                                            new AsyncTcpClient(getApplicationContext(),
                                                    Settings.getMgmtList().get("printer_server_ip"),
                                                    Integer.parseInt(Settings.getMgmtList().get("printer_server_port")),
                                                    payload) {
                                                @Override
                                                protected void onFinished(String response) {
                                                    Log.d(getString(R.string.tag), "TCP response: " + response);
                                                    // Only the exact reply OK shows the success alert.
                                                    // In either case the button is enabled again just
                                                    // below, without waiting for the alert to be
                                                    // confirmed.
                                                    if (response.equals("OK")) {
                                                        // no error
                                                        alertOk("Label printed", new ActionListenerCallback() {
                                                            @Override
                                                            public void onActionSuccess(String message) {
                                                                btn_label.setEnabled(true);
                                                            }

                                                            @Override
                                                            public void onActionFailure(Throwable e) {
                                                            }
                                                        });

                                                    } else {
                                                        alertError("Can not connect to print server!", new ActionListenerCallback() {
                                                            @Override
                                                            public void onActionSuccess(String message) {
                                                            }

                                                            @Override
                                                            public void onActionFailure(Throwable e) {
                                                            }
                                                        });
                                                    }
                                                    btn_label.setEnabled(true);
                                                }
                                            }.execute();
                                            // endregion
                                        } else {
                                            // A failed insert is shown as a connection error, and
                                            // no print job is sent for that slip.
                                            throw new JSONException("Server connection failed!\nPlease contact leader.");
                                        }
                                    } catch (JSONException err) {
                                        alertError("Server connection failed!\nPlease contact leader.", new ActionListenerCallback() {
                                            @Override
                                            public void onActionSuccess(String message) {
                                            }

                                            @Override
                                            public void onActionFailure(Throwable e) {
                                            }
                                        });
                                        Log.e(getString(R.string.tag), "ERROR: " + err.getMessage());
                                        btn_label.setEnabled(true);
                                    }
                                }

                                @Override
                                protected void onError(Exception e) {
                                    alertError("Server connection failed!\nPlease contact leader.", new ActionListenerCallback() {
                                        @Override
                                        public void onActionSuccess(String message) {
                                        }

                                        @Override
                                        public void onActionFailure(Throwable e) {
                                        }
                                    });
                                    Log.e(getString(R.string.tag), "ERROR: " + e.getMessage());
                                    btn_label.setEnabled(true);
                                }
                            }.execute();
                            // endregion
                        } else {
                            error_message = "Work shop 2D not found";
                            throw new JSONException("Work shop 2D not found");
                        }
                    } catch (JSONException err) {
                        alertError(error_message, new ActionListenerCallback() {
                            @Override
                            public void onActionSuccess(String message) {
                            }

                            @Override
                            public void onActionFailure(Throwable e) {
                            }
                        });
                        Log.e(getString(R.string.tag), "ERROR: " + err.getMessage());
                        btn_label.setEnabled(true);
                    }
                }

                @Override
                protected void onError(Exception e) {
                    alertError("Server connection failed!\nPlease contact leader.", new ActionListenerCallback() {
                        @Override
                        public void onActionSuccess(String message) {
                        }

                        @Override
                        public void onActionFailure(Throwable e) {
                        }
                    });
                    Log.e(getString(R.string.tag), "ERROR: " + e.getMessage());
                    btn_label.setEnabled(true);
                }
            }.execute();
        } catch (Exception e) {
            alertError(e.getMessage(), new ActionListenerCallback() {
                @Override
                public void onActionSuccess(String message) {
                }

                @Override
                public void onActionFailure(Throwable e) {
                }
            });
            Log.e(getString(R.string.tag), "ERROR: " + e.getMessage());
            btn_label.setEnabled(true);
        }
    }

    /**
     * Maps hardware keys to on-screen buttons. P1 and P2 go to the two buttons of the first
     * visible panel, in the order confirmation, reprint, delete, and otherwise to Cancel and Label
     * on the main screen. P3 always opens reprint and P4 always opens delete. The alert panel is
     * not in that list, so P keys act on what lies beneath an open alert.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        RelativeLayout rl1 = findViewById(R.id.popupLayout1);
        RelativeLayout rl2 = findViewById(R.id.reprintLayout);
        RelativeLayout rl3 = findViewById(R.id.deleteLayout);

        Button btn1, btn2;
        if (rl1.getVisibility() == View.VISIBLE) {
            btn1 = findViewById(R.id.popupLayout1_btn1);
            btn2 = findViewById(R.id.popupLayout1_btn2);
        } else if (rl2.getVisibility() == View.VISIBLE) {
            btn1 = findViewById(R.id.reprintLayout_btn1);
            btn2 = findViewById(R.id.reprintLayout_btn2);
        } else if (rl3.getVisibility() == View.VISIBLE) {
            btn1 = findViewById(R.id.deleteLayout_btn1);
            btn2 = findViewById(R.id.deleteLayout_btn2);
        } else {
            btn1 = btn_cancel;
            btn2 = btn_label;
        }

        // Only key codes from P1's id to P4's id are passed to fromId. Anything else falls through
        // to the ENT check or to the default handling.
        if (keyCode >= KeyMapping.P1.getId() && keyCode <= KeyMapping.P4.getId()) {
            switch (KeyMapping.fromId(keyCode)) {
                case P1:
                    btn1.performClick();
                    break;
                case P2:
                    btn2.performClick();
                    break;
                case P3:
                    btn_reprint.performClick();
                    break;
                case P4:
                    btn_delete.performClick();
                    break;
                default:
                    break;
            }
        } else if (keyCode == KeyMapping.ENT.getId()) {
            // ENT hides the keyboard first. If the alert panel is open, ENT presses its button and
            // returns false without calling the default handling. Otherwise the key is passed on
            // unchanged.
            Utils.hideKeyboardFrom(getApplicationContext(), default_view);
            RelativeLayout rl = findViewById(R.id.popupLayout2);
            if (rl.getVisibility() == View.VISIBLE) {
                Button b = findViewById(R.id.popupLayout2_btn1);
                b.performClick();
                return false;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
