/*
 * Runs a two-step scan workflow. First, an 8-character MO number scan downloads that MO's
 * component rows from the web API and caches them in childItems. Each later scan is read as a
 * child-item label and checked against that cache. Label scans go through doCheckItemChanged,
 * doScanLabel and labelConfirm, and each server call is an AsyncHttpClient whose callbacks carry
 * the chain on. Rows with PRIORITY_FLAG "0" are confirmed at once for the full label qty; other
 * rows first fetch the label's outstanding qty, are checked and clamped to the remaining demand,
 * and have their cached Inp_qty and Sts_cd advanced before confirming, which are rolled back on
 * failure. Failures show a popup through alertError and are posted by keepErrorLog, hardware keys
 * drive the two popups in onKeyUp, and only reset() returns the screen to the MO step.
 */
package com.bravonor.bta500;

import android.content.Intent;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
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
import com.bravonor.bta500.lib.UserLogin_list;
import com.bravonor.bta500.lib.common.AsyncHttpClient;
import com.bravonor.bta500.lib.common.DatetimeUtil;
import com.bravonor.bta500.lib.common.Utils;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overrides Scanner's processData to receive scan text; all network callbacks and popup clicks
 * then read and update the same views and fields of this instance.
 */
public class ComponentDetailActivity extends Scanner {

    private Button btn_back;
    private Button btn_check_progress;
    private Button btn_clear;
    /**
     * The MO header fields are filled from the first downloaded row. The child fields are cleared
     * by resetChildData before each label.
     */
    private EditText txt_mo_no;
    private EditText txt_parent_item_no;
    private EditText txt_parent_item_desc;
    private EditText txt_ws_no;
    private EditText txt_child_item_no;
    private EditText txt_child_item_name;
    private EditText txt_instruction_qty;
    private EditText txt_label_qty;
    private EditText txt_actual_qty;
    private TextView lbl_shift_code;

    private RelativeLayout popupLayout1, popupLayout2;
    /**
     * Only ever assigned false, inside the alertError arguments, so every error popup in this
     * class takes the unlocked path.
     */
    private boolean screen_locked = false;
    /**
     * 0 means the next scan is read as an MO number. processData raises it to 1 only after a
     * non-empty component list arrives, and only reset() sets it back to 0.
     */
    private int scan_step = 0;
    /**
     * The trimmed MO scan. It is also the prefix of every childItems key lookup and the MO value
     * reported by keepErrorLog.
     */
    private String mo_number;
    /**
     * Downloaded component rows keyed as Doc_no + "-" + ITEM_NO. It is null until a download
     * succeeds and again after reset(). doScanLabel and labelConfirm change the cached JSONObjects
     * in place.
     */
    private HashMap<String, JSONObject> childItems;
    /**
     * Two fixed decimals with grouping: 1234.5 shows as "1,234.50". Values under 1 get no leading
     * zero, so 0.5 shows as ".50".
     */
    private DecimalFormat formatter = new DecimalFormat("#,###.00");

    /**
     * Posts an nst-error-log record for a failed step. A null or empty mo_number and a null
     * labelInfo become "-" and 0.0 qty fields, so it can be called before any label is parsed. The
     * message joins the code's detail text and id as "detail[id]". It needs a logged-in user at
     * index 0 of Settings.getUserLogin_list(); any exception while building or sending is printed
     * and swallowed, so logging never interrupts the caller.
     */
    private void keepErrorLog(String mo_number, LabelInfo labelInfo, ErrorCode errorCode) {
        try {
            // Keep Error logs
            NstErrorLog _errlog = new NstErrorLog(
                    (mo_number != null && !mo_number.isEmpty() ? mo_number : "-"),
                    (labelInfo == null ? "-" : labelInfo.getChild_item_no()),
                    (labelInfo == null ? "-" : labelInfo.getSlip_no()),
                    (labelInfo != null && labelInfo.getLabel_qty() != null ? labelInfo.getLabel_qty() : 0.0),
                    (labelInfo != null && labelInfo.getActual_qty() != null ? labelInfo.getActual_qty() : 0.0),
                    errorCode.getDet() + "[" + errorCode.getId() + "]",
                    getString(R.string.COMPO_PGM_NAME),
                    Settings.getUserLogin_list().get(0).getUser_id(),
                    String.valueOf(errorCode.getId()));
            // The log record is sent in its string form under the NST_ERROR_LOG key.
            JSONObject _post = new JSONObject();
            _post.put("cmd", "nst-error-log");
            _post.put("NST_ERROR_LOG", _errlog.toString());
            // Fire-and-forget: the response is only written to the debug log and onError is empty,
            // so a lost log entry is never reported to the operator.
            new AsyncHttpClient(
                    getApplicationContext(),
                    Settings.getMgmtList().get("web_api") + "/nst_compo_detail.php",
                    _post.toString()
            ) {
                @Override
                public void onFinished(String response, int result_code) {
                    Log.d(getString(R.string.tag), "response: " + response);
                }

                @Override
                protected void onError(Exception e) {
                }
            }.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Label confirm to finish using process
     */
    private void labelConfirm(JSONObject compo_detail, final LabelInfo labelInfo) {
        try {
            Log.d(getString(R.string.tag), compo_detail.toString(2));
            // For PRIORITY_FLAG "0" rows, doScanLabel did not advance the cached row, so this
            // branch sends the label as it is and has nothing to roll back.
            if (compo_detail.getString("PRIORITY_FLAG").equals("0")) {
                Log.d(getString(R.string.tag), "Label confirm for Non-Priority item.");
                // Both branches post the same label-confirm body: the cached row, the label's
                // string form and the user id at index 0 of the login list.
                JSONObject _post = new JSONObject();
                _post.put("cmd", "label-confirm");
                _post.put("Nst_compo_detail", compo_detail);
                _post.put("NST_TRACE_TRANS", labelInfo.toString());
                _post.put("user_id", Settings.getUserLogin_list().get(0).getUser_id());
                new AsyncHttpClient(
                        getApplicationContext(),
                        Settings.getMgmtList().get("web_api") + "/nst_compo_detail.php",
                        _post.toString()
                ) {
                    @Override
                    public void onFinished(String response, int result_code) {
                        Log.d(getString(R.string.tag), "response: " + response);
                        // This toast appears for every finished request before the response is
                        // checked, so it also shows when the checks below report an error.
                        Toast.makeText(getApplicationContext(), "Label confirmed.", Toast.LENGTH_LONG).show();
                        try {
                            JSONObject _result;
                            try {
                                // A body that is not a JSON object is logged and shown as E200.
                                // The rethrow lands in the catch below, which only prints it.
                                _result = new JSONObject(response);
                            } catch (Exception ex) {
                                keepErrorLog(mo_number, labelInfo, ErrorCode.E200);
                                alertError(ErrorCode.E200.toString(), new ActionListenerCallback() {
                                    @Override
                                    public void onActionSuccess(String message) throws Exception {
                                    }

                                    @Override
                                    public void onActionFailure(Throwable error) {
                                    }
                                }, screen_locked = false);
                                // Interrupt code here..
                                throw new Exception(ErrorCode.E200.toString());
                            }
                            // Exactly one affected row is taken as success here, and the qty
                            // fields are refreshed from the row. Any other count, including 0, is
                            // logged and shown as E201.
                            if (_result.getInt("affected_rows") == 1) {
                                txt_instruction_qty.setText(formatter.format(compo_detail.getDouble("Inp_qty")) + "/" + formatter.format(compo_detail.getDouble("Dmd_qty")));
                                txt_actual_qty.setText(formatter.format(labelInfo.getUsing_qty()));
                                alertOk("Label confirmed for Non Priority item.", new ActionListenerCallback() {
                                    @Override
                                    public void onActionSuccess(String message) throws Exception {
                                    }

                                    @Override
                                    public void onActionFailure(Throwable error) {
                                    }
                                });
                            } else {
                                keepErrorLog(mo_number, labelInfo, ErrorCode.E201);
                                alertError(ErrorCode.E201.toString(), new ActionListenerCallback() {
                                    @Override
                                    public void onActionSuccess(String message) throws Exception {
                                    }

                                    @Override
                                    public void onActionFailure(Throwable error) {
                                    }
                                }, screen_locked = false);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    protected void onError(Exception e) {
                        // A transport failure only shows E200. Unlike a bad response body, it is
                        // not sent to keepErrorLog.
                        alertError(ErrorCode.E200.toString(), new ActionListenerCallback() {
                            @Override
                            public void onActionSuccess(String message) throws Exception {
                            }

                            @Override
                            public void onActionFailure(Throwable error) {
                            }
                        }, screen_locked = false);
                    }
                }.execute();
            } else {
                // The failure paths below put back this outstanding qty and the cached row's input
                // qty and status as they were before this label.
                Double roll_back_actual_qty = labelInfo.getActual_qty();
                // doScanLabel already added the using qty to the cached Inp_qty, so subtracting it
                // recovers the earlier value: Inp_qty 40 advanced by 10 to 50 gives 50 - 10 = 40.
                Double roll_back_inp_qty = compo_detail.getDouble("Inp_qty") - labelInfo.getUsing_qty();
                // The server receives the outstanding qty left after this label: 25 outstanding
                // with 10 used is sent as 15. The change is made before NST_TRACE_TRANS is built,
                // so the post carries the reduced value.
                labelInfo.setActual_qty(labelInfo.getActual_qty() - labelInfo.getUsing_qty());
                JSONObject _post = new JSONObject();
                _post.put("cmd", "label-confirm");
                _post.put("Nst_compo_detail", compo_detail);
                _post.put("NST_TRACE_TRANS", labelInfo.toString());
                _post.put("user_id", Settings.getUserLogin_list().get(0).getUser_id());
                new AsyncHttpClient(
                        getApplicationContext(),
                        Settings.getMgmtList().get("web_api") + "/nst_compo_detail.php",
                        _post.toString()
                ) {
                    @Override
                    public void onFinished(String response, int result_code) {
                        Log.d(getString(R.string.tag), "response: " + response);
                        Toast.makeText(getApplicationContext(), "Label confirmed.", Toast.LENGTH_LONG).show();
                        try {
                            JSONObject _result;
                            try {
                                _result = new JSONObject(response);
                            } catch (Exception ex) {
                                keepErrorLog(mo_number, labelInfo, ErrorCode.E200);
                                alertError(ErrorCode.E200.toString(), new ActionListenerCallback() {
                                    @Override
                                    public void onActionSuccess(String message) throws Exception {
                                    }

                                    @Override
                                    public void onActionFailure(Throwable error) {
                                    }
                                }, screen_locked = false);
                                // Interrupt code here..
                                throw new Exception(ErrorCode.E200.toString());
                            }
                            if (_result.getInt("affected_rows") == 2 && compo_detail.getString("Sts_cd") == "1") {
                                txt_instruction_qty.setText(formatter.format(compo_detail.getDouble("Inp_qty")) + "/" + formatter.format(compo_detail.getDouble("Dmd_qty")));
                                txt_actual_qty.setText(formatter.format(labelInfo.getUsing_qty()));
                                alertOk("Label confirmed and child item completed.", new ActionListenerCallback() {
                                    @Override
                                    public void onActionSuccess(String message) throws Exception {
                                    }

                                    @Override
                                    public void onActionFailure(Throwable error) {
                                    }
                                });
                            } else if (_result.getInt("affected_rows") < 2) {
                                rollBack();
                                keepErrorLog(mo_number, labelInfo, ErrorCode.E201);
                                alertError(ErrorCode.E201.toString(), new ActionListenerCallback() {
                                    @Override
                                    public void onActionSuccess(String message) throws Exception {
                                    }

                                    @Override
                                    public void onActionFailure(Throwable error) {
                                    }
                                }, screen_locked = false);

                            } else {
                                // All other outcomes are accepted. Here the qty fields are
                                // refreshed only after the operator presses OK, and they read from
                                // the already advanced cached row.
                                alertOk("Label confirmed", new ActionListenerCallback() {
                                    @Override
                                    public void onActionSuccess(String message) throws Exception {
                                        txt_instruction_qty.setText(formatter.format(compo_detail.getDouble("Inp_qty")) + "/" + formatter.format(compo_detail.getDouble("Dmd_qty")));
                                        txt_actual_qty.setText(formatter.format(labelInfo.getUsing_qty()));
                                    }

                                    @Override
                                    public void onActionFailure(Throwable error) {
                                    }
                                });
                            }
                        } catch (Exception ex) {
                            // A parse failure rethrown as E200 above also ends here and puts
                            // the qtys back.
                            ex.printStackTrace();
                            // Any exception while handling the response, including JSON read
                            // failures on affected_rows or the row, restores the cache so a later
                            // scan of this item sees the earlier Inp_qty.
                            rollBack();
                        }
                    }

                    @Override
                    protected void onError(Exception e) {
                        // A transport failure restores the cached row and the label too, but is
                        // not sent to keepErrorLog.
                        rollBack();
                        alertError(ErrorCode.E200.toString(), new ActionListenerCallback() {
                            @Override
                            public void onActionSuccess(String message) throws Exception {
                            }

                            @Override
                            public void onActionFailure(Throwable error) {
                            }
                        }, screen_locked = false);
                    }

                    // Shared by every failure path of the priority branch. Sts_cd is always set
                    // back to "0"; doScanLabel only reaches confirmation with a row not already at
                    // "1".
                    private void rollBack() {
                        labelInfo.setActual_qty(roll_back_actual_qty);
                        try {
                            compo_detail.put("Inp_qty", roll_back_inp_qty);
                            compo_detail.put("Sts_cd", "0");
                        } catch (JSONException jex) {
                            jex.printStackTrace();
                        }
                    }
                }.execute();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Check child item changed
     */
    private void doCheckItemChanged(final LabelInfo labelInfo) {
        // Only a label whose item differs from a non-empty displayed child item asks for
        // confirmation. The first label after an MO scan, or after a failed label has left the
        // field empty, goes straight to doScanLabel.
        if (!labelInfo.getChild_item_no().equals(txt_child_item_no.getText().toString()) && !txt_child_item_no.getText().toString().isEmpty()) {
            // In this popup the second button (P2) calls onActionSuccess and continues the scan.
            // The first button (P1) calls onActionFailure, which does nothing, so the label is
            // dropped and the previous item stays shown.
            confirmation("New ITEM \"" + labelInfo.getChild_item_no() + "\" detected!!\nClick \"Confirm\" to accept the changing an item?", getColor(R.color.red), true,
                    new ActionListenerCallback() {
                        @Override
                        public void onActionSuccess(String message) {
                            doScanLabel(labelInfo);
                        }

                        @Override
                        public void onActionFailure(Throwable error) {
                        }
                    }, null);
        } else {
            doScanLabel(labelInfo);
        }
    }

    /**
     * Do scan label
     */
    private void doScanLabel(final LabelInfo labelInfo) {
        // Reset child data
        resetChildData();
        // Looks up the cached row for the label's item. Non-priority rows go to labelConfirm at
        // once. Priority rows first fetch the label's outstanding qty and must pass the E107,
        // E104, E106 and E105 checks in that order before the cached row is advanced and
        // confirmed.
        try {
            // Matches the Doc_no-ITEM_NO keys built in processData: MO "12345678" and item "A100"
            // give "12345678-A100". A row whose Doc_no differs from the scanned MO is never found.
            final String key = mo_number + "-" + labelInfo.getChild_item_no();
            // childItems is null when no MO has been loaded. That case and an unknown item are
            // both logged and shown as E107, and the throw ends the method through the outer
            // catch.
            if (childItems == null || !childItems.containsKey(key)) { // If mo items not found
                keepErrorLog(mo_number, labelInfo, ErrorCode.E107);
                alertError(ErrorCode.E107.toString(), new ActionListenerCallback() {
                    @Override
                    public void onActionSuccess(String message) throws Exception {
                    }

                    @Override
                    public void onActionFailure(Throwable error) {
                    }
                }, screen_locked = false);
                // Interrupt code here..
                throw new Exception(ErrorCode.E107.toString());
            }

            // This is the cached row itself, not a copy, so the puts made below are seen by every
            // later lookup of this key.
            final JSONObject compo_detail = childItems.get(key);

            if (compo_detail.getString("PRIORITY_FLAG").equals("0")) { // Non-Priority items
                // Non-priority rows use the whole label qty. They get no outstanding-qty lookup,
                // no demand check and no cache update before confirming.
                labelInfo.setUsing_qty(labelInfo.getLabel_qty());
                labelInfo.setActual_qty(labelInfo.getLabel_qty());
                txt_child_item_no.setText(compo_detail.getString("ITEM_NO"));
                txt_child_item_name.setText(labelInfo.getChild_item_name());
                txt_instruction_qty.setText(formatter.format(compo_detail.getDouble("Inp_qty")) + "/" + formatter.format(compo_detail.getDouble("Dmd_qty")));
                txt_label_qty.setText(formatter.format(labelInfo.getLabel_qty()));
                txt_actual_qty.setText(formatter.format(labelInfo.getUsing_qty()));
                labelConfirm(compo_detail, labelInfo);
            } else { // Priority items
                // NOTE: Get last label transaction
                JSONObject _post = new JSONObject();
                // Asks the server for the label's latest trace transaction, selected by slip
                // number, child item and print date.
                _post.put("cmd", "get-last-trace-trans");
                _post.put("slip_no", labelInfo.getSlip_no());
                _post.put("child_item_no", labelInfo.getChild_item_no());
                _post.put("labelprint_date", labelInfo.getPrintlabel_date());
                new AsyncHttpClient(
                        getApplicationContext(),
                        Settings.getMgmtList().get("web_api") + "/nst_compo_detail.php",
                        _post.toString()
                ) {
                    @Override
                    public void onFinished(String response, int result_code) {
                        Log.d(getString(R.string.tag), "response: " + response);
                        Toast.makeText(getApplicationContext(), "Check label remaining qty.", Toast.LENGTH_LONG).show();
                        try {
                            JSONArray _result;
                            try {
                                _result = new JSONArray(response);
                            } catch (Exception ex) {
                                keepErrorLog(mo_number, labelInfo, ErrorCode.E200);
                                alertError(ErrorCode.E200.toString(), new ActionListenerCallback() {
                                    @Override
                                    public void onActionSuccess(String message) throws Exception {
                                    }

                                    @Override
                                    public void onActionFailure(Throwable error) {
                                    }
                                }, screen_locked = false);
                                // Interrupt code here..
                                throw new Exception(ErrorCode.E200.toString());
                            }
                            Log.d(getString(R.string.tag), "response json length: " + _result.length());

                            // With no earlier transaction the label is still full, so its printed
                            // qty is the outstanding qty. Otherwise the first row's
                            // LABEL_OUTSTANDING_QTY is used.
                            Double last_qty = labelInfo.getLabel_qty();
                            if (_result.length() != 0) { // Last label found
                                last_qty = _result.getJSONObject(0).getDouble("LABEL_OUTSTANDING_QTY");
                            }
                            // The actual qty holds the outstanding qty before this use.
                            // labelConfirm subtracts the using qty from it before sending.
                            labelInfo.setActual_qty(last_qty);

                            // Checked again because reset() can clear childItems while the request
                            // is in flight. compo_detail itself was captured before the request
                            // started.
                            final String key = mo_number + "-" + labelInfo.getChild_item_no();
                            if (childItems == null || !childItems.containsKey(key)) { // If mo item not found
                                keepErrorLog(mo_number, labelInfo, ErrorCode.E107);
                                alertError(ErrorCode.E107.toString(), new ActionListenerCallback() {
                                    @Override
                                    public void onActionSuccess(String message) throws Exception {
                                    }

                                    @Override
                                    public void onActionFailure(Throwable error) {
                                    }
                                }, screen_locked = false);
                                // Interrupt code here..
                                throw new Exception(ErrorCode.E107.toString());
                            }

                            // An outstanding qty of exactly 0 means the label is used up, and it
                            // is rejected as E104.
                            if (last_qty == 0) { // If label QR outstanding == 0
                                keepErrorLog(mo_number, labelInfo, ErrorCode.E104);
                                alertError(ErrorCode.E104.toString(), new ActionListenerCallback() {
                                    @Override
                                    public void onActionSuccess(String message) throws Exception {
                                    }

                                    @Override
                                    public void onActionFailure(Throwable error) {
                                    }
                                }, screen_locked = false);
                                // Interrupt code here..
                                throw new Exception(ErrorCode.E104.toString());
                            }

                            // Any non-zero PO_STOP_FLAG blocks the item as E106.
                            if (compo_detail.getInt("PO_STOP_FLAG") != 0) {
                                keepErrorLog(mo_number, labelInfo, ErrorCode.E106);
                                alertError(ErrorCode.E106.toString(), new ActionListenerCallback() {
                                    @Override
                                    public void onActionSuccess(String message) throws Exception {
                                    }

                                    @Override
                                    public void onActionFailure(Throwable error) {
                                    }
                                }, screen_locked = false);
                                // Interrupt code here..
                                throw new Exception(ErrorCode.E106.toString());
                            }

                            // Checked all criteria passed
                            txt_child_item_no.setText(compo_detail.getString("ITEM_NO"));
                            txt_child_item_name.setText(labelInfo.getChild_item_name());
                            txt_instruction_qty.setText(formatter.format(compo_detail.getDouble("Inp_qty")) + "/" + formatter.format(compo_detail.getDouble("Dmd_qty")));
                            txt_label_qty.setText(formatter.format(labelInfo.getLabel_qty()));

                            // Check Qty
                            Double Dmd_qty = compo_detail.getDouble("Dmd_qty");
                            Double Inp_qty = compo_detail.getDouble("Inp_qty");
                            // A row marked "1", or whose input already meets demand, is rejected
                            // as E105. resetChildData runs only when the operator dismisses that
                            // popup.
                            if ("1".equals(compo_detail.getString("Sts_cd")) || Dmd_qty <= Inp_qty) { // Label completed or Dmd_qty is reached
                                keepErrorLog(mo_number, labelInfo, ErrorCode.E105);
                                alertError(ErrorCode.E105.toString(), new ActionListenerCallback() {
                                    @Override
                                    public void onActionSuccess(String message) throws Exception {
                                        resetChildData();
                                    }

                                    @Override
                                    public void onActionFailure(Throwable error) {
                                    }
                                }, screen_locked = false);
                                // Interrupt code here..
                                throw new Exception(ErrorCode.E105.toString());
                            } else { // Label not completed
                                // Use no more than the remaining demand
                                Double diff_qty = (Dmd_qty - Inp_qty);
                                // With Dmd_qty 100, Inp_qty 80 and 30 outstanding, diff is 20, so
                                // 20 is used. With 15 outstanding, all 15 are used.
                                if (last_qty > diff_qty) {
                                    last_qty = diff_qty;
                                }
                                labelInfo.setUsing_qty(last_qty);
                                // The actual qty field shows the qty this scan will use, not the
                                // label's outstanding qty.
                                txt_actual_qty.setText(formatter.format(labelInfo.getUsing_qty()));
                                // compo_detail is the same object that childItems holds, so these
                                // puts change the cached row. Later scans of this item and the
                                // quantity shown after confirm both see the advanced Inp_qty and
                                // Sts_cd. labelConfirm puts them back when the confirm fails.
                                compo_detail.put("Inp_qty", Inp_qty + last_qty);
                                String status_cd = "0";
                                // Completion is decided by exact equality: 80 + 20 = 100 gives
                                // "1", while 80 + 15 = 95 stays "0".
                                if (Inp_qty + last_qty == Dmd_qty) {
                                    status_cd = "1";
                                }
                                compo_detail.put("Sts_cd", status_cd);

                                // labelConfirm reads Inp_qty and Sts_cd from the updated row and
                                // restores them itself on failure.
                                labelConfirm(compo_detail, labelInfo);
                            }
                        } catch (Exception ex) {
                            // Every throw above ends here after its popup is shown. The cache is
                            // still unchanged at that point, because all checks run before the
                            // puts.
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    protected void onError(Exception e) {
                        // A failed lookup request only shows E200. It is not logged, and nothing
                        // in the cache has changed yet.
                        alertError(ErrorCode.E200.toString(), new ActionListenerCallback() {
                            @Override
                            public void onActionSuccess(String message) throws Exception {
                            }

                            @Override
                            public void onActionFailure(Throwable error) {
                            }
                        }, screen_locked = false);
                    }
                }.execute();
            }
        } catch (Exception ex) {
            // Catches the E107 throw and any JSON read failure that happens before a request is
            // started.
            ex.printStackTrace();
        }
    }

    @Override
    public void processData(String data_read, DecodeResult.Result result, String code_type) {
        try {
            Log.d(getString(R.string.tag), String.format("data read[%d bytes]: %s", data_read.length(), data_read));

            if (scan_step == 0) { // MO number step
                // Each MO-step scan first clears the whole screen and cache, even when the length
                // check then fails.
                reset();
                // The length is checked before trimming, so exactly 8 characters including any
                // spaces are needed. trim then strips surrounding spaces from the stored value.
                if (data_read.length() == 8) {
                    mo_number = data_read.trim();
                    // Download component detail
                    try {
                        JSONObject _post = new JSONObject();
                        _post.put("cmd", "get-component-detail");
                        _post.put("id", mo_number);
                        new AsyncHttpClient(
                                getApplicationContext(),
                                Settings.getMgmtList().get("web_api") + "/nst_compo_detail.php",
                                _post.toString()
                        ) {
                            @Override
                            public void onFinished(String response, int result_code) {
                                Log.d(getString(R.string.tag), "response: " + response);
                                Toast.makeText(getApplicationContext(), "Component detail downloaded.", Toast.LENGTH_LONG).show();
                                try {
                                    // A body that is not a JSON array throws to the catch below
                                    // and is only printed: no popup, and scan_step stays 0.
                                    JSONArray _result = new JSONArray(response);
                                    Log.d(getString(R.string.tag), "response json length: " + _result.length());
                                    // An MO with no rows is E101. It is logged without MO or
                                    // label, since neither is set yet.
                                    if (_result.length() == 0) {
                                        keepErrorLog(null, null, ErrorCode.E101);
                                        alertError(ErrorCode.E101.toString(), new ActionListenerCallback() {
                                            @Override
                                            public void onActionSuccess(String message) throws Exception {
                                            }

                                            @Override
                                            public void onActionFailure(Throwable error) {
                                            }
                                        }, screen_locked = false);
                                        // Interrupt code here..
                                        throw new Exception(ErrorCode.E101.toString());
                                    }
                                    // Rebuilt from scratch on each download. A repeated
                                    // Doc_no-ITEM_NO pair keeps only the last row.
                                    childItems = new HashMap<>();
                                    for (int i = 0; i < _result.length(); i++) {
                                        JSONObject result = _result.getJSONObject(i);
                                        String key = result.getString("Doc_no") + "-" + result.getString("ITEM_NO");
                                        childItems.put(key, result);
                                    }

                                    // The header fields come from the first row only.
                                    JSONObject result = _result.getJSONObject(0);
                                    txt_mo_no.setText(mo_number);
                                    txt_ws_no.setText(result.getString("Ws_no"));
                                    txt_parent_item_no.setText(result.getString("PARENT_ITEM_NO"));
                                    // For a JSON null, getString gives the text "null", which is
                                    // shown as "-" instead.
                                    txt_parent_item_desc.setText(!"null".equals(result.getString("PARENT_ITEM_DESC")) ? result.getString("PARENT_ITEM_DESC") : "-");

                                    // Advanced only after the cache and header are set, so the
                                    // next scan is read as a label. Until then, another scan
                                    // restarts the MO step.
                                    scan_step++;
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }

                            @Override
                            protected void onError(Exception e) {
                                // A transport failure is logged as E200 and leaves scan_step at 0,
                                // so the MO can simply be scanned again.
                                keepErrorLog(null, null, ErrorCode.E200);
                                alertError(ErrorCode.E200.toString(), new ActionListenerCallback() {
                                    @Override
                                    public void onActionSuccess(String message) throws Exception {
                                    }

                                    @Override
                                    public void onActionFailure(Throwable error) {
                                    }
                                }, screen_locked = false);
                                e.printStackTrace();
                            }
                        }.execute();
                    } catch (JSONException ex) {
                        // Only building the request body can throw here. Network results arrive in
                        // the callbacks above.
                        Log.e(getString(R.string.tag), ex.getMessage());
                    }
                } else {
                    // A wrong-length MO scan is logged and shown as E100. The throw is caught by
                    // the outer catch.
                    keepErrorLog(null, null, ErrorCode.E100);
                    alertError(ErrorCode.E100.toString(), new ActionListenerCallback() {
                        @Override
                        public void onActionSuccess(String message) throws Exception {
                        }

                        @Override
                        public void onActionFailure(Throwable error) {
                        }
                    }, screen_locked = false);
                    // Interrupt code here..
                    throw new Exception(ErrorCode.E100.toString());
                }
            } else { // Child item label step
                // While scan_step is not 0, every scan is parsed as a label. Loading a new MO
                // number first needs btn_clear, or P2 with no confirmation open, to run reset().
                try {
                    // The delimiter comes from a string resource. The fields are then picked by
                    // fixed index.
                    String[] recv = data_read.split(getString(R.string.DELIMITER_SCAN_TOKEN));
                    Log.d(getString(R.string.tag), Arrays.deepToString(recv));
                    // The first field picks the layout: containing "RN", else containing "SM",
                    // else a third layout that is also built with type "SM". Field indexes and
                    // source date formats differ per layout; dates are rewritten as yyyyMMdd and
                    // times as HHmmss. A short field list or a non-numeric qty throws and is
                    // reported as E100.
                    final LabelInfo labelInfo = recv[0].contains("RN") ? new LabelInfo("RN", recv[8], recv[9], recv[8].substring(0, 7), recv[1], recv[11], "-", DatetimeUtil.changeDateFormat(recv[10], "yyyy/MM/dd", "yyyyMMdd"), Double.valueOf(recv[5]), "-", recv[7], "-", "0", recv[2], recv[3], recv[13]) :
                            (recv[0].contains("SM") ? new LabelInfo("SM", recv[1], recv[6], recv[2], recv[3], recv[4], recv[10], DatetimeUtil.changeDateFormat(recv[7], "dd-MM-yyyy", "yyyyMMdd"), Double.valueOf(recv[8]), "-", "-", "-", DatetimeUtil.changeDateFormat(recv[12], "HH:mm:ss", "HHmmss"), "-", "-", "-") :
                                    new LabelInfo("SM", recv[0], recv[9], recv[13], recv[4], "-", recv[3], DatetimeUtil.changeDateFormat(recv[9], "dd/MM/yyyy", "yyyyMMdd"), Double.valueOf(recv[7]), "-", "-", "-", DatetimeUtil.changeDateFormat(recv[10], "HH:mm:ss", "HHmmss"), "-", "-", "-"));
                    doCheckItemChanged(labelInfo);
                } catch (Exception ex) {
                    // A bad label clears only the child fields and keeps the loaded MO and
                    // scan_step, so the next label can be scanned straight away.
                    resetChildData();
                    keepErrorLog(null, null, ErrorCode.E100);
                    alertError(ErrorCode.E100.toString(), new ActionListenerCallback() {
                        @Override
                        public void onActionSuccess(String message) throws Exception {
                        }

                        @Override
                        public void onActionFailure(Throwable error) {
                        }
                    }, screen_locked = false);
                    // Interrupt code here..
                    throw new Exception(ErrorCode.E100.toString());
                }
            }
        } catch (Exception ex) {
            // Final catch for all rethrown errors, whose popups have already been shown.
            ex.printStackTrace();
        }
    }

    /**
     * Override on-create
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_component_detail);

        // default_view takes focus whenever alertOk or alertError opens a popup.
        default_view = findViewById(R.id.txt_tmp);
        btn_back = findViewById(R.id.btn_back);
        btn_check_progress = findViewById(R.id.btn_check_progress);
        btn_clear = findViewById(R.id.btn_clear);
        txt_mo_no = findViewById(R.id.txt_mo_no);
        txt_parent_item_no = findViewById(R.id.txt_parent_item_no);
        txt_parent_item_desc = findViewById(R.id.txt_parent_item_desc);
        txt_ws_no = findViewById(R.id.txt_ws_no);
        txt_child_item_no = findViewById(R.id.txt_child_item_no);
        txt_child_item_name = findViewById(R.id.txt_child_item_name);
        txt_instruction_qty = findViewById(R.id.txt_instruction_qty);
        txt_label_qty = findViewById(R.id.txt_label_qty);
        txt_actual_qty = findViewById(R.id.txt_actual_qty);
        popupLayout1 = findViewById(R.id.popupLayout1);
        popupLayout2 = findViewById(R.id.popupLayout2);
        lbl_shift_code = findViewById(R.id.lbl_shift_code);

        // Set shift code value on screen display
        lbl_shift_code.setText("Shift code : " + Settings.getShiftCode().getId());

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        btn_check_progress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(getString(R.string.tag), "start component check progress activity");
                // The work mode is set before the next screen starts. The header texts are passed
                // as displayed, so they are empty strings if no MO is loaded.
                Settings.setWorkMode(Settings.WorkMode.COMPONENT_CHECK_PROGRESS);
                Intent intent = new Intent(ComponentDetailActivity.this, ComponentCheckProgressActivity.class);
                intent.putExtra("mo_no", txt_mo_no.getText().toString());
                intent.putExtra("parent_item_no", txt_parent_item_no.getText().toString());
                intent.putExtra("parent_item_desc", txt_parent_item_desc.getText().toString());
                startActivity(intent);
            }
        });

        btn_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears everything and returns to the MO step, the only way out of the label
                // step.
                reset();
            }
        });
    }

    /**
     * Reset some field for next step scanning
     */
    private void resetChildData() {
        // Clears only the child-item fields and restores the instruction qty background. The MO,
        // header, cache and scan_step are kept.
        txt_child_item_no.setText("");
        txt_child_item_name.setText("");
        txt_instruction_qty.setText("");
        txt_label_qty.setText("");
        txt_actual_qty.setText("");
        txt_instruction_qty.setBackgroundColor(getColor(R.color.silver));
    }

    /**
     * Reset and clean data for new start process
     */
    private void reset() {
        // Unlike resetChildData, this also drops childItems and mo_number and sets scan_step to 0,
        // so the next scan is read as an MO number.
        txt_mo_no.setText("");
        txt_parent_item_no.setText("");
        txt_parent_item_desc.setText("");
        txt_ws_no.setText("");
        txt_child_item_no.setText("");
        txt_child_item_name.setText("");
        txt_instruction_qty.setText("");
        txt_label_qty.setText("");
        txt_actual_qty.setText("");
        txt_instruction_qty.setBackgroundColor(getColor(R.color.silver));
        childItems = null;
        mo_number = null;
        scan_step = 0;
    }

    /**
     * Override on-key up
     *
     * @return  boolean
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.d(getString(R.string.tag), String.format("keyCode: %d", keyCode));
        // P1 to P4 are matched by an id range, so any key code between the P1 and P4 ids,
        // inclusive, enters this branch.
        if (keyCode >= KeyMapping.P1.getId() && keyCode <= KeyMapping.P4.getId()) {
            // With the confirmation popup open, P1 and P2 press its two buttons and P3 and P4 do
            // nothing. The main buttons are reached only when it is closed, even if an alert is
            // also open.
            if (popupLayout1.getVisibility() == View.VISIBLE) {
                Button btn1 = findViewById(R.id.popupLayout1_btn1);
                Button btn2 = findViewById(R.id.popupLayout1_btn2);
                switch (KeyMapping.fromId(keyCode)) {
                    case P1:
                        btn1.performClick();
                        break;
                    case P2:
                        btn2.performClick();
                        break;
                    default:
                        break;
                }
            } else {
                // With no confirmation open, P1 is back, P2 is clear and P3 is check progress; P4
                // does nothing.
                switch (KeyMapping.fromId(keyCode)) {
                    case P1:
                        btn_back.performClick();
                        break;
                    case P2:
                        btn_clear.performClick();
                        break;
                    case P3:
                        btn_check_progress.performClick();
                        break;
                    default:
                        break;
                }
            }
        } else if (keyCode == KeyMapping.ENT.getId()) {
            // ENT dismisses the alert popup by clicking its button, which runs that alert's
            // callback.
            if (popupLayout2.getVisibility() == View.VISIBLE) {
                Button btn1 = findViewById(R.id.popupLayout2_btn1);
                btn1.requestFocus();
                btn1.performClick();
            }
            // ENT always returns false here without calling super.onKeyUp, whether or not an alert
            // was open.
            return false;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * color is the message text colour. With options the spinner is shown and the selected
     * item's name is passed on success; without it "" is passed. Listeners are replaced on each
     * call, so only the latest callback fires.
     */
    private void confirmation(String message, int color,boolean showButton, final ActionListenerCallback callback, SpinAdapter options) {
        Log.d(getString(R.string.tag), "confirmation() " + message);
        final RelativeLayout layout = popupLayout1;
        TextView msg = findViewById(R.id.popupLayout1_txt);
        Button btn1 = findViewById(R.id.popupLayout1_btn1);
        Button btn2 = findViewById(R.id.popupLayout1_btn2);
        final Spinner ddl_options = findViewById(R.id.ddl_options);

        // The spinner is removed from the layout (GONE) when no options are given.
        ddl_options.setVisibility(options == null ? View.GONE : View.VISIBLE);
        if (options != null) {
            ddl_options.setAdapter(options);
        }
        msg.setText(message);
        msg.setTextColor(color);
        // INVISIBLE hides the first button but keeps its space in the layout.
        btn1.setVisibility(showButton ? View.VISIBLE : View.INVISIBLE);
        layout.setVisibility(View.VISIBLE);
        // The first button hides the popup and reports failure with a null error. Exceptions from
        // the callback are printed.
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    layout.setVisibility(View.GONE);
                    callback.onActionFailure(null);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        // The second button hides the popup and reports success. Exceptions from the callback are
        // printed.
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    layout.setVisibility(View.GONE);
                    if (options != null) {
                        // Passes the name of the spinner's current selection.
                        callback.onActionSuccess(options.getItem(ddl_options.getSelectedItemPosition()).getName());
                    } else {
                        callback.onActionSuccess("");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows popupLayout2 as a black-text notice with a green "OK [ENT]" button and the password
     * field hidden. popupLayout2 is shared with alertError, so a later alert replaces the message
     * and the button listener of one still open. Exceptions from the callback are swallowed.
     */
    private void alertOk(String message, final ActionListenerCallback callback) {
        default_view.requestFocus();
        final RelativeLayout layout = popupLayout2;
        TextView msg = findViewById(R.id.popupLayout2_txt);
        Button btn1 = findViewById(R.id.popupLayout2_btn1);
        EditText txt_leader_password = findViewById(R.id.txt_leader_password);
        msg.setText(message);
        msg.setTextColor(getColor(R.color.black));
        layout.setVisibility(View.VISIBLE);
        txt_leader_password.setVisibility(View.GONE);
        btn1.setBackgroundColor(getColor(R.color.green));
        btn1.setTextColor(getColor(R.color.white));
        btn1.setText("OK [ENT]");
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    layout.setVisibility(View.GONE);
                    callback.onActionSuccess("");
                } catch (Exception ex) {
                }
            }
        });
    }

    private void alertError(String message, final ActionListenerCallback callback, final Boolean isLockScreen) {
        // Passes R.string.LEVEL_PERMIT_UNLOCK_SCREEN as the permission and keeps the given lock
        // flag.
        alertError(message, callback, isLockScreen, R.string.LEVEL_PERMIT_UNLOCK_SCREEN);
    }

    private void alertError(String message, final ActionListenerCallback callback, final Boolean isLockScreen, int lockScreenPermission) {
        // Shows popupLayout2 as a red error with a red NG button. In this class it is always
        // called with a false lock flag, so the leader password field stays hidden and a tone
        // plays instead of the siren media.
        default_view.requestFocus();
        final RelativeLayout layout = popupLayout2;
        TextView msg = findViewById(R.id.popupLayout2_txt);
        Button btn1 = findViewById(R.id.popupLayout2_btn1);
        EditText txt_leader_password = findViewById(R.id.txt_leader_password);
        // Locked mode shows an emptied password field and plays the siren media.
        if (isLockScreen) {
            txt_leader_password.setVisibility(View.VISIBLE);
            txt_leader_password.setText("");
            Utils.playMedia(getApplicationContext(), R.raw.ship_siren);
        } else {
            txt_leader_password.setVisibility(View.GONE);
            Utils.playTones(ToneGenerator.TONE_CDMA_ABBR_ALERT, 10000, 900);
        }
        msg.setText(message);
        msg.setTextColor(getColor(R.color.red));
        layout.setVisibility(View.VISIBLE);
        btn1.setBackgroundColor(getColor(R.color.red));
        btn1.setTextColor(getColor(R.color.white));
        // The button reads "NG [ENT]" when unlocked, matching the ENT handling in onKeyUp, or "NG
        // [scan]" when locked.
        btn1.setText("NG [" + (isLockScreen ? "scan" : "ENT") + "]");
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Either branch hides the popup and reports success with an empty string.
                    // Exceptions from the callback are swallowed.
                    if (!isLockScreen) {
                        layout.setVisibility(View.GONE);
                        callback.onActionSuccess("");
                    } else {
                        layout.setVisibility(View.GONE);
                        callback.onActionSuccess("");
                    }
                } catch (Exception ex) {
                }
            }
        });
    }
}
