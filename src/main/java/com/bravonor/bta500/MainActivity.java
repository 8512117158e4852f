/*
 * Runs the login screen and then the main menu of the scanning app. init fills the shift spinner
 * from the management list and fetches workshops over HTTP. A first scan, or a typed code plus the
 * add button, looks a user up, and later scans pick a workshop in its spinner. Add_Map_Users pairs
 * that user with the chosen shift and workshop in user_lists; login requires the list to be
 * non-empty, hands it to Settings, releases the scanner and swaps to the menu. Menu buttons and
 * hardware keys store a Settings work mode and open the matching activity.
 */
package com.bravonor.bta500;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.keyence.autoid.sdk.scan.DecodeResult;
import com.bravonor.bta500.lib.KeyMapping;
import com.bravonor.bta500.lib.Scanner;
import com.bravonor.bta500.lib.Settings;
import com.bravonor.bta500.lib.ShiftCode;
import com.bravonor.bta500.lib.SpinAdapter;
import com.bravonor.bta500.lib.UserInfo;
import com.bravonor.bta500.lib.UserLogin_list;
import com.bravonor.bta500.lib.WorkShopNo;
import com.bravonor.bta500.lib.common.AsyncHttpClient;
import com.bravonor.bta500.lib.common.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * processData overrides a Scanner callback that receives each decoded barcode, and mScanManager
 * and default_view are inherited from Scanner.
 */
public class MainActivity extends Scanner {

    private EditText txt_user_code;
    private Spinner ddl_shift_code;
    private Spinner ddl_work_shop_no;

    private TextView lbl_main_title;
    private TextView lbl_err;
    private TextView lbl_shift_code;
    private TextView lbl_version;

    private ShiftCode shiftCode;
    private SpinAdapter shiftCodeArrayAdapter;
    private WorkShopNo workShopNo;
    private SpinAdapter workshopNoArrayAdapter;
    private UserInfo userInfo = null;

    /**
     * Static, so taps are counted across instances of this activity while the process lives; seven
     * taps open the settings screen and reset the count.
     */
    private static int title_click = 0;
    private Button btn_login;
    private Button btn_close;
    private Button btn_completion;
    private Button btn_ng_label;
    private Button btn_compo_detail;
    private Button btn_direct_labor;
    private RelativeLayout layout_login;
    private RelativeLayout layout_menu;

    private ImageButton btn_add_user;
    ListView listView_user;

    private List<UserLogin_list> user_lists;
    private Map<String, UserLogin_list> user_map;
    /**
     * True only after a scanned user code was found on the server; while true, the add button
     * skips its own lookup and reuses str_user_id and str_user_name. Touching the code box sets it
     * back to false.
     */
    boolean check_userid;
    /**
     * Holds the last user found by either lookup; Add_Map_Users copies it into each new entry, so
     * one user can be listed against several workshops.
     */
    private String str_user_id;
    private String str_user_name;
    /**
     * Set to 0 when the code box is touched, 1 once a scanned user is found, and 2 once a scan is
     * treated as a workshop number.
     */
    private int scan_step = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Passed to Utils.hideKeyboardFrom after each scan.
        default_view = findViewById(R.id.txt_label_issue_tmp);
        check_userid = false;
        user_lists = new ArrayList<>();
        user_map = new LinkedHashMap<>();

        // Settings must be initialised before init and the listeners read its management list or
        // store a work mode.
        Settings.init(this);
        layout_login = findViewById(R.id.layout_login);
        layout_menu = findViewById(R.id.layout_menu);
        // The login panel shows first; doLoginSuccess hides it and shows the menu panel.
        layout_login.setVisibility(View.VISIBLE);
        layout_menu.setVisibility(View.GONE);
        btn_login = findViewById(R.id.btn_login);
        btn_completion = findViewById(R.id.btn_completion);
        btn_ng_label = findViewById(R.id.btn_ng_label);
        btn_close = findViewById(R.id.btn_close);
        btn_add_user = findViewById(R.id.btn_add);
        btn_compo_detail = findViewById(R.id.btn_compo_detail);
        btn_direct_labor = findViewById(R.id.btn_direct_labor);

        txt_user_code = findViewById(R.id.txt_user_code);

        ddl_shift_code = findViewById(R.id.ddl_shift_code);
        ddl_work_shop_no = findViewById(R.id.ddl_work_shop_no);

        lbl_main_title = findViewById(R.id.lbl_main_title);
        lbl_err = findViewById(R.id.lbl_err);
        lbl_shift_code = findViewById(R.id.lbl_shift_code);

        lbl_version = findViewById(R.id.lbl_version);
        lbl_version.setText("v.1.6.7");

        listView_user = findViewById(R.id.view_user);

        lbl_main_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                title_click++;
                // On the seventh tap SettingsActivity opens and the counter restarts at zero, so a
                // further seven taps are needed to open it again.
                if(title_click == 7) {
                    title_click = 0;
                    Toast.makeText(getApplicationContext(), "Settings mode!", Toast.LENGTH_LONG).show();
                    Log.d(getString(R.string.tag), "start settings activity");
                    Intent intent = new Intent(MainActivity.this, SettingsActivity.class);//intent:the connection between windows
                    startActivity(intent);
                }
            }
        });

        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Login needs at least one user and workshop entry. Add_Map_Users is the only
                // place entries are added, and it stores a shift code first, so
                // Settings.getShiftCode is set by the time doLoginSuccess reads it.
                if (user_lists.size() == 0) {
                    lbl_err.setText("please add user code");
                    lbl_err.setVisibility(View.VISIBLE);
                } else {
                    doLoginSuccess();
                }
            }
        });

        btn_completion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(getString(R.string.tag), "start completion activity");
                // Both this button and the NG label button start CompletionActivity; only the work
                // mode stored in Settings beforehand differs.
                Settings.setWorkMode(Settings.WorkMode.COMPLETION);
                Intent intent = new Intent(MainActivity.this, CompletionActivity.class);//intent:the connection between windows
                startActivity(intent);
            }
        });

        btn_ng_label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(getString(R.string.tag), "start NG label activity");
                Settings.setWorkMode(Settings.WorkMode.NG_LABEL);
                Intent intent = new Intent(MainActivity.this, CompletionActivity.class);//intent:the connection between windows
                startActivity(intent);
            }
        });

        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finishAffinity closes this task's activities, and System.exit(0) then ends the
                // process.
                finishAffinity();
                System.exit(0);
            }
        });

        //When manually entering user ID
        txt_user_code.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // A touch means the code may be typed by hand, so the scanned lookup result is
                // dropped and the next add queries the server again.
                check_userid = false;
                scan_step = 0;
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A tap released within 24 pixels of the right edge clears the box. Returning
                    // false lets the EditText still handle the touch itself.
                    if (event.getX() > v.getWidth() - 24)
                        ((EditText) v).setText("");
                }
                return false;
            }
        });

        btn_add_user.setOnClickListener(new View.OnClickListener() {//When manually entering user ID
            @Override
            public void onClick(View v) {

                Log.d(getString(R.string.tag), "check_userid: " + check_userid);

                // Without a scanned, verified user, the typed code is looked up first;
                // Add_Map_Users then runs only from the reply handler, after str_user_id and
                // str_user_name are set.
                if (!check_userid) {
                    try {
                        JSONObject newObj = new JSONObject();
                        newObj.put("cmd", "search");

                        newObj.put("id", txt_user_code.getText().toString());

                        Toast.makeText(getApplicationContext(), "Check manual user code, please wait.", Toast.LENGTH_LONG).show();
                        // The request body is the JSON text, for example
                        // {"cmd":"search","id":"U01"}, sent to nst_user_master.php under the
                        // web_api base taken from the management list.
                        new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/nst_user_master.php", newObj.toString()) {
                            @Override
                            protected void onError(Exception e) {
                                lbl_err.setText(e.getMessage());
                                lbl_err.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onFinished(String res, int statusCode) {
                                Log.d(getString(R.string.tag), "response: " + res);
                                try {
                                    JSONArray jsonArray = new JSONArray(res);
                                    Log.d(getString(R.string.tag), "response json length: " + jsonArray.length());
                                    // On an empty array, getJSONObject(0) already throws
                                    // JSONException, so the catch below shows the not-found
                                    // message before the length check is reached. Only the first
                                    // row of a longer reply is used.
                                    JSONObject jsonObj = jsonArray.getJSONObject(0);
                                    if (jsonArray.length() == 0) {
                                        throw new JSONException("User not found!");
                                    }
                                    // A row without an id or name key also throws here and ends in
                                    // the same message.
                                    str_user_id = jsonObj.getString("id");
                                    str_user_name = jsonObj.getString("name");

                                    Add_Map_Users();
                                } catch (
                                        JSONException e) {
                                    Log.e(getString(R.string.tag), e.getMessage());
                                    lbl_err.setText("User code not found!");
                                    lbl_err.setVisibility(View.VISIBLE);
                                }
                            }
                        }.execute();
                    } catch (JSONException e) {
                        Log.e(getString(R.string.tag), e.getMessage());
                        lbl_err.setText("User code not found!");
                        lbl_err.setVisibility(View.VISIBLE);
                    }

                } else {

                    // check_userid is only set by a scanned lookup, so this path reuses that
                    // scanned user without a further request.
                    Add_Map_Users();
                }
            }
        });

        btn_compo_detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(getString(R.string.tag), "start component detail activity");
                Settings.setWorkMode(Settings.WorkMode.COMPONENT_DETAIL);
                Intent intent = new Intent(MainActivity.this, ComponentDetailActivity.class);//intent:the connection between windows
                startActivity(intent);
            }
        });

        btn_direct_labor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(getString(R.string.tag), "start direct labor activity");
                Settings.setWorkMode(Settings.WorkMode.DIRECT_LABOR);

                Intent intent = new Intent(MainActivity.this, DirectLaborActivity.class);//intent:the connection between windows
                startActivity(intent);
            }
        });



        init();
    }

    /**
     * Stores the current shift and workshop spinner selections in Settings, then adds an entry
     * unless that workshop is already listed. After the first entry the shift spinner is disabled,
     * so every entry shares one shift. The workshop adapter exists only after a non-empty workshop
     * reply; without it no entry is added and the error is shown.
     */
    private void Add_Map_Users() {
        if (workshopNoArrayAdapter == null) {
            lbl_err.setText("Work shop not found.");
            lbl_err.setVisibility(View.VISIBLE);
            return;
        }

        // setting for shift code and work shop selected
        Settings.setShiftCode((ShiftCode)shiftCodeArrayAdapter.getItem(ddl_shift_code.getSelectedItemPosition()));
        // The spinners' selected positions index into their adapters. The shift spinner is still
        // read after it is disabled, so every later entry keeps the first entry's shift.
        Settings.setWorkShopNo((WorkShopNo)workshopNoArrayAdapter.getItem(ddl_work_shop_no.getSelectedItemPosition()));

        Log.d(getString(R.string.tag), Settings.getShiftCode().getId() + "|" + Settings.getWorkShopNo().getId() + "|" + Settings.getWorkShopNo().getWs_no() + "|" + Settings.getWorkShopNo().getWs_desc());

        // Matches on ws_no with equals, so a workshop already listed for a different user is
        // refused as well.
        boolean isDuplicate = user_lists.stream().anyMatch(login_list -> login_list.getWs_no().equals(Settings.getWorkShopNo().getWs_no()));

        if(isDuplicate){

            lbl_err.setText("This WorkShop already exists");
            lbl_err.setVisibility(View.VISIBLE);
        }
        else {

            // fixed shift code
            ddl_shift_code.setEnabled(false);

            // user list array data save
            user_lists.add(new UserLogin_list(
                    str_user_id,
                    str_user_name,
                    Settings.getShiftCode().getId(),
                    Settings.getWorkShopNo().getWs_cd(),
                    Settings.getWorkShopNo().getWs_no(),
                    Settings.getWorkShopNo().getMc_line_no(),
                    Settings.getWorkShopNo().getWs_desc(),
                    Settings.getWorkShopNo().getUpd_date(),
                    Settings.getWorkShopNo().getUpd_user_id(),
                    Settings.getWorkShopNo().getPrint_preset()
            ));

            Log.d(getString(R.string.tag), String.valueOf(user_lists.size()));

            // add list data
            List<Map<String, String>> ListItems = new ArrayList<>();

            // The whole list is rebuilt into a fresh SimpleAdapter on each add; for example, user
            // U01 on shift A at workshop 12 becomes the row text "U01, A, 12".
            for (int i = 0; i < user_lists.size(); i++) {
                String user_id = user_lists.get(i).getUser_id();
                String user_shift = user_lists.get(i).getShift();
                String user_ws_no = user_lists.get(i).getWs_no();
                /**
                 * List by "user ID" + "shift" + "ws_no"
                 */
                Log.d(getString(R.string.tag), user_id + "|" + user_shift + "|" + user_ws_no);

                Map<String, String> addItem = new HashMap<String, String>();
                addItem.put("A", user_id + ", " + user_shift + ", " + user_ws_no);
                ListItems.add(addItem);
            }

            // Key "A" in each row map feeds the txt_list_login view of the content_user_login row
            // layout.
            SimpleAdapter adapter_user = new SimpleAdapter(MainActivity.this, ListItems, R.layout.content_user_login, new String[]{"A"}, new int[]{R.id.txt_list_login});
            listView_user.setAdapter(adapter_user);
            Log.d(getString(R.string.tag), "set adapter");
        }
    }

    private void init() {
        try {
            Log.d(getString(R.string.tag), "Extract shift_code:" + Settings.getMgmtList().get("shift_code"));
            // The shift_code entry is a pipe-separated list, and the pipe is escaped because split
            // takes a regex; for example "A|B" gives two ShiftCode items, each using the same text
            // for both fields.
            String[] shift_cds = Settings.getMgmtList().get("shift_code").split("\\|");
            Log.d(getString(R.string.tag), Arrays.deepToString(shift_cds));

            ShiftCode[] shift_code_array = new ShiftCode[shift_cds.length];
            for (int i = 0; i < shift_cds.length; i++) {
                shift_code_array[i] = new ShiftCode(shift_cds[i], shift_cds[i]);
            }
            Log.d(getString(R.string.tag), Arrays.deepToString(shift_code_array));
            shiftCodeArrayAdapter = new SpinAdapter(getApplicationContext(), R.layout.spinner_usr_list, shift_code_array);
            ddl_shift_code.setAdapter(shiftCodeArrayAdapter);
        } catch (Exception e) {
            // Any failure in building the shift list is only printed and leaves the shift spinner
            // without an adapter.
            e.printStackTrace();
        }

        try {
            JSONObject newObj = new JSONObject();
            newObj.put("cmd", "search");

            // Workshops load asynchronously, so workshopNoArrayAdapter stays null until this reply
            // arrives; scans and adds made before then meet the null cases.
            new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/nst_ws_machine_master.php", newObj.toString()) {
                @Override
                protected void onError(Exception e) {
                    lbl_err.setText(e.getMessage());
                    lbl_err.setVisibility(View.VISIBLE);
                }

                @Override
                public void onFinished(String res, int statusCode) {
                    Log.d(getString(R.string.tag), "response: " + res);
                    try {
                        JSONArray jsonArray = new JSONArray(res);
                        Log.d(getString(R.string.tag), "response json length: " + jsonArray.length());
                        // An empty reply leaves workshopNoArrayAdapter unset. Workshop scans then
                        // fail in their own handler, and adds show "Work shop not found.".
                        if (jsonArray.length() == 0) {
                            return;
                        }
                        WorkShopNo[] ws_no_array = new WorkShopNo[jsonArray.length()];
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Each row must carry all eight fields, including the upper-case
                            // INTERLOCK key. A single missing field throws JSONException, and the
                            // catch then leaves the adapter unset.
                            String ws_cd = jsonArray.getJSONObject(i).getString("ws_cd");
                            String ws_no = jsonArray.getJSONObject(i).getString("ws_no");
                            String mc_lineno = jsonArray.getJSONObject(i).getString("mc_lineno");
                            String ws_desc = jsonArray.getJSONObject(i).getString("ws_desc");
                            String upd_date = jsonArray.getJSONObject(i).getString("upd_date");
                            String upd_user_id = jsonArray.getJSONObject(i).getString("upd_user_id");
                            String print_preset = jsonArray.getJSONObject(i).getString("print_preset");
                            String interlock = jsonArray.getJSONObject(i).getString("INTERLOCK");
                            ws_no_array[i] = new WorkShopNo(ws_cd, ws_no, mc_lineno, ws_desc, upd_date, upd_user_id, print_preset, interlock);
                        }

                        Log.d(getString(R.string.tag), Arrays.deepToString(ws_no_array));
                        workshopNoArrayAdapter = new SpinAdapter(getApplicationContext(), R.layout.spinner_usr_list, ws_no_array);
                        // The spinner starts on its first workshop until a scan selects another.
                        ddl_work_shop_no.setAdapter(workshopNoArrayAdapter);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }.execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    public void processData(String barcode,DecodeResult.Result result,String codeId) {
        try {
            // The error label is hidden at each scan, so it only ever shows this scan's outcome.
            lbl_err.setVisibility(View.INVISIBLE);
            Log.d(getString(R.string.tag), "data read:" + barcode);
            // A code box that is empty after trimming means the scan is a user code; any other
            // scan is taken as a workshop number, so clearing the box starts over with a user.
            if (txt_user_code.getText().toString().trim().isEmpty()) {//If the user ID is not input

                //user ID
                txt_user_code.setText(barcode.trim());
                try {
                    JSONObject newObj = new JSONObject();
                    newObj.put("cmd", "search");
                    newObj.put("id", barcode.trim());

                    new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/nst_user_master.php",
                            newObj.toString()) {
                        @Override
                        protected void onError(Exception e) {
                            lbl_err.setText(e.getMessage());
                            lbl_err.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onFinished(String res, int statusCode) {
                            Log.d(getString(R.string.tag), "response: " + res);
                            try {
                                JSONArray jsonArray = new JSONArray(res);
                                Log.d(getString(R.string.tag), "response json length: " + jsonArray.length());
                                if (jsonArray.length() > 0) {
                                    JSONObject jsonObj = jsonArray.getJSONObject(0);
                                    str_user_id = jsonObj.getString("id");
                                    str_user_name = jsonObj.getString("name");

                                    // scan_step and check_userid change only on a match; an empty
                                    // array leaves them as they were and shows the error.
                                    scan_step = 1;

                                    check_userid = true; // search ok
                                    Log.d(getString(R.string.tag), "check_userid: " + check_userid);
                                } else {

                                    lbl_err.setText("User not found!");
                                    lbl_err.setVisibility(View.VISIBLE);
                                }
                            } catch (JSONException e) {
                                Log.e(getString(R.string.tag), e.getMessage());

                                // A reply that is not a JSON array, or a first row missing id or
                                // name, ends here.
                                lbl_err.setText("Incorrect scan information");
                                lbl_err.setVisibility(View.VISIBLE);
                            }
                        }
                    }.execute();
                } catch (JSONException e) {
                    Log.e(getString(R.string.tag), e.getMessage());

                    lbl_err.setText("Incorrect scan information");
                    lbl_err.setVisibility(View.VISIBLE);
                }

            } else {//After entering the user ID
                scan_step = 2;

                // findItem gets the barcode untrimmed, unlike the user code path, which trims it.
                WorkShopNo workShopNo = (WorkShopNo)workshopNoArrayAdapter.findItem(barcode);
                if (workShopNo != null) {
                    int position_index = workshopNoArrayAdapter.getPosition(workShopNo);
                    Log.d(getString(R.string.tag), "workShopNo list index:" + position_index);
                    // Selecting this position makes the workshop the one Add_Map_Users reads;
                    // nothing is added until the add button is pressed.
                    ddl_work_shop_no.setSelection(position_index);

                }else {
                    //When the search fails (ws_desc can not be obtained)
                    lbl_err.setText("Work shop not found.");
                    lbl_err.setVisibility(View.VISIBLE);
                    Toast.makeText(getApplicationContext(), "Work shop no[" + barcode + "] not found!", Toast.LENGTH_LONG).show();
                }

            }
            // Runs after both branches; for a user scan the lookup request may still be in flight
            // at this point.
            Utils.hideKeyboardFrom(getApplicationContext(), default_view);

        } catch (Exception e) {
            // Any exception in a scan is only logged, so the screen stays ready for the next scan.
            Log.e(getString(R.string.tag), "ERROR: " + e.getMessage());
        }
    }

    private void doLoginSuccess() {
        lbl_shift_code.setText("Shift code : " + Settings.getShiftCode().getId());

        // Hands the collected entries to Settings, then removes this activity as the scan listener
        // and releases the scan manager, so scans no longer reach processData after login.
        Settings.setUserLogin_list(user_lists);
        Log.d(getString(R.string.tag), "login_size: " + Settings.getUserLogin_list().size());

        mScanManager.removeDataListener(this);
        mScanManager.releaseScanManager();

        layout_login.setVisibility(View.GONE);
        layout_menu.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Key codes from P1 to P4 are mapped through fromId. P1 exits the app the same way the
        // close button does, and P2 to P4 click the completion, NG label and component detail
        // buttons.
        if (keyCode >= KeyMapping.P1.getId() && keyCode <= KeyMapping.P4.getId()) {
            switch (KeyMapping.fromId(keyCode)) {
                case P1:
                    finishAffinity();
                    System.exit(0);
                    break;
                case P2:
                    btn_completion.performClick();
                    break;
                case P3:
                    btn_ng_label.performClick();
                    break;
                case P4:
                    btn_compo_detail.performClick();
                    break;
            }
        }
        else if (keyCode == KeyMapping.ENT.getId())
        {
            // Enter clicks login and returns false without passing the key to the superclass.
            btn_login.performClick();
            return false;
        }
        // Other keys, and P2 to P4 after their click, are passed on to the superclass.
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
