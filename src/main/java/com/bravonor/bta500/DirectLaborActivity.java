/*
 * Records a direct-labour employee's In or Out transaction against a workstation from a handheld
 * scanner screen, using several PHP endpoints under the configured web_api base URL. On creation
 * it loads the workstation list into a spinner. A scanned or typed employee ID is then looked up
 * in the employee master. The allocation plan, or for Out with no plan the employee's latest
 * recorded transaction, then preselects the workstation and sometimes the shift. Pressing Enter or
 * the P2 key validates the form, fetches the employee's last transaction and inserts a new record
 * only when that record's type differs from the chosen one. Fields such as Shift, TranType, WS_CD
 * and b_confirm carry state between these chained asynchronous callbacks, and the layout_alert
 * overlay is shown while each request is pending.
 */
package com.bravonor.bta500;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.keyence.autoid.sdk.scan.DecodeResult;
import com.bravonor.bta500.lib.KeyMapping;
import com.bravonor.bta500.lib.Scanner;
import com.bravonor.bta500.lib.Settings;
import com.bravonor.bta500.lib.WorkShopNo;
import com.bravonor.bta500.lib.common.AsyncHttpClient;
import com.bravonor.bta500.lib.common.MyAlert;
import com.bravonor.bta500.lib.common.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scanner is the base class whose processData override receives decoded barcodes, and default_view
 * used below is inherited from it. onClick handles the back, Enter, search, shift and
 * transaction-type buttons by view ID.
 */
public class DirectLaborActivity extends Scanner implements View.OnClickListener {

    /**
     * The three shift buttons act as a radio group: the chosen one gets the btn_select background
     * and the other two get their own drawables back. The choice itself is held in Shift, not read
     * from the buttons.
     */
    Button btn_shift_A,btn_shift_B,btn_shift_other;
    Button btn_in,btn_out;
    Button btn_enter;
    ImageButton btn_search;

    EditText edt_user;
    /**
     * Shift is empty until a shift button is pressed, then "A", "B" or "O". Query_Tran_Act_In may
     * also set it from a recorded In transaction.
     */
    String Shift;
    /**
     * TranType is empty until In or Out is pressed, then exactly "In" or "Out".
     * Check_ManPower_Plan and Check_Transaction both branch on it.
     */
    String TranType;

    /**
     * WS_CD is overwritten from three places: the allocation plan, a recorded In transaction, and
     * the spinner listener when a listed workstation is selected. Insert_data sends whichever
     * value was written last.
     */
    String WS_CD;
    /**
     * WS_NO is WS_CD concatenated with MACHINE_LINE and is used only to find the matching spinner
     * entry. Check_ManPower_Plan clears it before each plan lookup.
     */
    String WS_NO;
    /**
     * SHIFT holds the shift string returned by the server, separate from the user-selected Shift.
     * Query_Tran_Act_In maps it onto Shift.
     */
    String SHIFT;
    String MACHINE_LINE;

    TextView txt_name,txt_wks_name,txt_process,txt_process_name;

    /**
     * b_confirm is true from Block_button until Unblock_button. While it is true, both the Enter
     * button and the P2 key ignore further submits.
     */
    boolean b_confirm;
    /**
     * str_msg is reset to empty in Check_Transaction and appended to the success text in
     * Insert_data.
     */
    String str_msg;

    /**
     * date_fm produces an eight-digit year-month-day string and time_fm a six-digit
     * hour-minute-second string, the formats sent as TRANS_DATE and TRANS_TIME. date_time_fm is
     * used for ENTRY_DATE.
     */
    SimpleDateFormat time_fm,date_fm,date_time_fm;

    /**
     * calendar is replaced with a fresh instance before each use, so the formatted strings reflect
     * the moment of the request rather than screen creation.
     */
    Calendar calendar;
    String str_date,str_time,str_date_time;

    /**
     * Both values are filled from the first row of the employee master search and trimmed.
     */
    String EMPLOYEE_ID,EMPLOYEE_NAME;

    //get from User List
    String User;

    /**
     * map_wks is keyed by ws_no and keeps insertion order. item_wks holds the spinner entries,
     * with a blank placeholder at index 0, so spinner positions and list indexes match.
     */
    Map<String, WorkShopNo> map_wks;
    ArrayList<String> item_wks;
    Spinner spinner_wks;

    /**
     * txt_message is the inline result line on the form. layout_alert with txt_message_alert is
     * the "please wait" overlay shown while a request is pending.
     */
    TextView txt_message;

    ConstraintLayout layout_alert;
    TextView txt_message_alert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_direct_labor);

        default_view = findViewById(R.id.txt_label_issue_tmp);

        layout_alert = findViewById(R.id.layout_alert);

        calendar = Calendar.getInstance();

        date_fm = new SimpleDateFormat("yyyyMMdd");
        date_time_fm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        time_fm = new SimpleDateFormat("HHmmss");

        // Requires the login list to hold at least one entry. The first entry's user ID is sent as
        // CHG_USER_ID on every insert.
        User = Settings.getUserLogin_list().get(0).getUser_id();
        Log.d(getString(R.string.tag), "User: "+ User);
        // Both selections start empty, so scans and searches are refused until a shift and a
        // transaction type are chosen.
        Shift = "";
        TranType = "";

        b_confirm = false;

        // The collections must exist before Load_WorkShop runs, because it clears and refills
        // them.
        map_wks = new LinkedHashMap<>();
        item_wks = new ArrayList<>();

        btn_shift_A = findViewById(R.id.btn_shift_A);
        btn_shift_B = findViewById(R.id.btn_shift_B);
        btn_shift_other = findViewById(R.id.btn_shift_other);

        btn_in = findViewById(R.id.btn_in);
        btn_out = findViewById(R.id.btn_out);

        btn_enter = findViewById(R.id.btn_enter);

        btn_search = findViewById(R.id.btn_search);

        edt_user = findViewById(R.id.edt_user);

        txt_name = findViewById(R.id.txt_name);
        txt_wks_name = findViewById(R.id.txt_wks_name);
        txt_process = findViewById(R.id.txt_process);
        txt_process_name = findViewById(R.id.txt_process_name);
        txt_message = findViewById(R.id.txt_message);
        txt_message_alert = findViewById(R.id.txt_message_alert);
        spinner_wks = findViewById(R.id.spinner_wks);

        // The workstation request is asynchronous. Until its response arrives and the adapter is
        // attached, the spinner has no items and Check_data rejects submits with the workstation
        // message.
        Load_WorkShop();

    }


    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's ID. Each shift or type button only changes state and
        // backgrounds, while Enter and search start server requests.
        switch(view.getId()){
            case R.id.imb_back:
                finish();
                break;
            case R.id.btn_enter:
                // b_confirm blocks a second submit while the check and insert requests are
                // pending. Unblock_button clears it when the submit ends in a validation message,
                // an "Already recorded" result, a failed check or an insert result.
                if(!b_confirm){
                    Block_button();
                    Check_data();
                }
                break;
            // Choosing Out also triggers a lookup at once when an ID is already entered. For Out
            // with no plan, that lookup fills the workstation and shift from the open In record.
            case R.id.btn_out:
                TranType = "Out";
                btn_out.setBackgroundResource(R.drawable.btn_select);
                btn_in.setBackgroundResource(R.drawable.btn_in);
                // falls through to the employee search
            case R.id.btn_search:
                // An empty ID makes the search a silent no-op, with no alert.
                if(edt_user.getText().toString().trim().equals("")) {
                    return;
                }
                else if (Shift.trim().equals("") || TranType.trim().equals("")){
                    MyAlert alert = new MyAlert(DirectLaborActivity.this);
                    alert.setMessage("Please select \n Shift and Tran Type");
                    alert.show();
                    break;
                }
                else{
                    // Clears the previous result text and restores the normal dark-blue colour
                    // before the new lookup.
                    txt_message.setText("");
                    txt_message.setTextColor(Color.parseColor("#031064"));

                    Check_Employee(edt_user.getText().toString().trim());
                }
                break;
            case R.id.btn_shift_A:
                Shift = "A";
                btn_shift_A.setBackgroundResource(R.drawable.btn_select);
                btn_shift_B.setBackgroundResource(R.drawable.btn_shift_b);
                btn_shift_other.setBackgroundResource(R.drawable.btn_shift_other);
                break;
            case R.id.btn_shift_B:
                Shift = "B";
                btn_shift_B.setBackgroundResource(R.drawable.btn_select);
                btn_shift_A.setBackgroundResource(R.drawable.btn_shift_a);
                btn_shift_other.setBackgroundResource(R.drawable.btn_shift_other);
                break;
            case R.id.btn_shift_other:
                Shift = "O";
                btn_shift_other.setBackgroundResource(R.drawable.btn_select);
                btn_shift_A.setBackgroundResource(R.drawable.btn_shift_a);
                btn_shift_B.setBackgroundResource(R.drawable.btn_shift_b);
                break;
            // Choosing In does not start a lookup, unlike Out.
            case R.id.btn_in:
                TranType = "In";
                btn_in.setBackgroundResource(R.drawable.btn_select);
                btn_out.setBackgroundResource(R.drawable.btn_out);
                break;

        }
    }

    /**
     * Sets the submit guard and disables Enter so a second tap or P2 press cannot start a parallel
     * check and insert.
     */
    private void Block_button(){
        b_confirm = true;
        btn_enter.setEnabled(false);
        btn_enter.setBackgroundResource(R.drawable.btn_select);
    }

    /**
     * Clears the guard and restores the green Enter button. Each end of a submit that does not go
     * through Clear_Layout calls this directly, and Clear_Layout calls it too.
     */
    private void Unblock_button(){
        b_confirm = false;
        btn_enter.setEnabled(true);
        btn_enter.setBackgroundResource(R.drawable.button_backgroup_green);
    }

    /**
     * Receives decoded scanner data and applies the same guards as the search button: empty data
     * is ignored, and a missing shift or type shows an alert. Otherwise it starts the employee
     * lookup with the raw data, which Check_Employee trims.
     */
    @Override
    public void processData(String data, DecodeResult.Result result, String codeType) {

        if(data.trim().equals("")){
            return;
        }
        else if (Shift.trim().equals("") || TranType.trim().equals("")){
            MyAlert alert = new MyAlert(DirectLaborActivity.this);
            alert.setMessage("Please select Shift and Tran Type");
            alert.show();
            return;
        }

        try{

            txt_message.setText("");
            txt_message.setTextColor(Color.parseColor("#031064"));

            // Logs the raw scan before the lookup so the exact decoded text can be checked.
            Log.d(getString(R.string.tag),"scan data : "+ data);

            Check_Employee(data);

            // The keyboard is hidden after the lookup starts, using default_view as the window
            // anchor.
            Utils.hideKeyboardFrom(getApplicationContext(), default_view);

        }catch (Exception e){
            Log.e(getString(R.string.tag), "ERROR: " + e.getMessage());
        }

    }

    /**
     * Validates the form in a fixed order and stops at the first failure, unblocking Enter each
     * time. For example, an empty ID with no shift shows only "Please scan user id". Only a fully
     * valid form reaches Check_Transaction, which keeps the guard set.
     */
    private void Check_data(){

        if(edt_user.getText().toString().trim().equals("")){
            MyAlert alert = new MyAlert(DirectLaborActivity.this);
            alert.setMessage("Please scan user id");
            alert.show();
            Unblock_button();
            return;
        }
        else if(Shift.trim().equals("")){
            MyAlert alert = new MyAlert(DirectLaborActivity.this);
            alert.setMessage("Please select shift");
            alert.show();
            Unblock_button();
            return;
        }
        else if(TranType.trim().equals("")){
            MyAlert alert = new MyAlert(DirectLaborActivity.this);
            alert.setMessage("Please select transaction type");
            alert.show();
            Unblock_button();
            return;
        }
        else if(spinner_wks.getSelectedItemPosition() <= 0){
            MyAlert alert = new MyAlert(DirectLaborActivity.this);
            alert.setMessage("Please select workstation");
            alert.show();
            Unblock_button();
            return;
        }


        Check_Transaction();


    }

    /**
     * Fetches the employee's latest actual transaction and inserts only when the new type
     * alternates with it. With no record, or a record "In" and TranType "Out", or a record other
     * than "In" and TranType "In", it inserts. A repeat of the same type shows "Already recorded".
     */
    private void Check_Transaction(){

        // The overlay stays visible through Insert_data when an insert follows. Every other
        // outcome hides it.
        layout_alert.setVisibility(View.VISIBLE);
        txt_message_alert.setText("Please wait, checking data...");

        calendar = Calendar.getInstance();
        str_date = date_fm.format(calendar.getTime());

        // str_msg is reset here so the success text in Insert_data starts without a leftover
        // suffix.
        str_msg = "";

        JSONObject jsondata_to_server = new JSONObject();//create main parameters object
        try {
            jsondata_to_server.put("cmd","check_transaction");
            jsondata_to_server.put("EMPLOYEE_ID",edt_user.getText().toString().trim());

            // The URL is the web_api entry from Settings plus the endpoint path. The request body
            // is the JSON object's string form.
            new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/nst_manpower_actual_plan.php", jsondata_to_server.toString()) {
                @Override
                public void onFinished(String result, int statusCode) {

                    Log.d(getString(R.string.tag), "response: "+ result);
                    try{
                        // The response must be a JSON array. Anything else raises JSONException
                        // and is reported as incorrect scan information.
                        JSONArray response_data = new JSONArray(result);//get a response in JSON Array format

                        Log.d(getString(R.string.tag), "response json length: "+ response_data.length());

                        if(response_data.length() == 0){
                            //not found data
                            Insert_data();

                        }else{

                            // Only the first element of the array decides the outcome, and only
                            // its TRANS_TYPE field is read.
                            if(response_data.getJSONObject(0).getString("TRANS_TYPE").trim().equals("In")){
                                if(TranType.trim().equals("In")) {
                                    layout_alert.setVisibility(View.GONE);
                                    Unblock_button();
                                    txt_message.setText("Already recorded");
                                    txt_message.setTextColor(Color.RED);
                                }
                                else{
                                    Insert_data();
                                }
                            }else{
                                if(TranType.trim().equals("In")) {
                                    Insert_data();
                                }
                                else{
                                    layout_alert.setVisibility(View.GONE);
                                    Unblock_button();
                                    txt_message.setText("Already recorded");
                                    txt_message.setTextColor(Color.RED);
                                }
                            }

                        }

                    } catch (JSONException e) {
                        layout_alert.setVisibility(View.GONE);
                        Unblock_button();
                        Log.e(getString(R.string.tag), e.getMessage());
                        MyAlert alert = new MyAlert(DirectLaborActivity.this);
                        alert.setMessage("Incorrect scan information");
                        alert.show();

                    }

                }

                @Override
                protected void onError(Exception e) {
                    layout_alert.setVisibility(View.GONE);
                    Unblock_button();
                    MyAlert alert = new MyAlert(DirectLaborActivity.this);
                    alert.setMessage(e.getMessage());
                    alert.show();
                }

            }.execute();

        } catch (JSONException e) {
            layout_alert.setVisibility(View.GONE);
            Unblock_button();
            Log.e(getString(R.string.tag), e.getMessage());
            MyAlert alert = new MyAlert(DirectLaborActivity.this);
            alert.setMessage("Incorrect scan information");
            alert.show();

        }
    }

    /**
     * Builds and sends one manpower record. All three time strings are formatted from the same
     * Calendar instant, so date, time and entry timestamp agree.
     */
    private void Insert_data(){
        calendar = Calendar.getInstance();
        str_date_time = date_time_fm.format(calendar.getTime());
        str_date = date_fm.format(calendar.getTime());
        str_time = time_fm.format(calendar.getTime());

        Log.d(getString(R.string.tag),"dt_to_server : "+ str_date_time);
        Log.d(getString(R.string.tag),"date_server : "+ str_date);
        Log.d(getString(R.string.tag),"time_server : "+ str_time);

        try {

            // Shows the saving overlay, replacing the checking text left from Check_Transaction.
            layout_alert.setVisibility(View.VISIBLE);
            txt_message_alert.setText("Please wait, saving data...");

            JSONObject jsondata_to_server = new JSONObject();//create main parameters object

            // The payload has a command plus an array named manpower_datas, which here always
            // carries a single record object.
            jsondata_to_server.put("cmd", "add");//add command to parameters object

            //Receiving parameters in array format
            JSONArray arr = new JSONArray();//create array object
            Map<String, String> app_param = new HashMap<>();
            app_param.put("EMPLOYEE_ID", edt_user.getText().toString().trim());
            app_param.put("TRANS_DATE", str_date);
            app_param.put("TRANS_TIME", str_time);
            // WS_CD is whichever value was written last: by the spinner listener, the plan or a
            // recorded In transaction.
            app_param.put("WS_CD", WS_CD);
            // MACHINE_LINE is taken from the on-screen process text, which the spinner listener
            // fills with the selected workstation's mc line number, not from the MACHINE_LINE
            // field.
            app_param.put("MACHINE_LINE", txt_process.getText().toString().trim());
            app_param.put("SHIFT", Shift);
            app_param.put("TRANS_TYPE", TranType);
            app_param.put("PGM_NAME", "ACT_PLAN");
            app_param.put("ENTRY_DATE", str_date_time);
            // User is the login user from onCreate, not the employee being recorded.
            app_param.put("CHG_USER_ID", User);
            JSONObject oPack = new JSONObject(app_param);
            arr.put(oPack);
            jsondata_to_server.put("manpower_datas", arr);//Assigning a data array object to parameters an object

            new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/nst_manpower_actual_plan.php", jsondata_to_server.toString()) {//send to server

                @Override
                public void onFinished(String result, int statusCode) {

                    Log.d(getString(R.string.tag), "response: "+ result);
                    try {
                        // The response must be an object with both status and affected_rows. A
                        // missing key jumps to the catch, which shows the exception text.
                        JSONObject response_data = new JSONObject(result);//get a response in JSON format
                        String response = response_data.getString("status");//getting response string
                        int affected_rows = response_data.getInt("affected_rows");//getting affected_rows

                        // Both conditions are required. For example, status "success" with
                        // affected_rows 0 still shows the insert error.
                        if (response.equals("success") && affected_rows > 0) {//query successful
                            txt_message.setText("Insert data complete" + str_msg);
                            txt_message.setTextColor(Color.parseColor("#031064"));
                            layout_alert.setVisibility(View.GONE);
                            // Clear_Layout empties the employee fields and releases the guard.
                            // Shift and TranType stay selected for the next employee.
                            Clear_Layout();
                        }
                        else {
                            // On a rejected insert the form keeps its values, so the user can
                            // press Enter again.
                            layout_alert.setVisibility(View.GONE);
                            Unblock_button();
                            txt_message.setText("Can't insert +\n table NST_MANPOWER_ACTUAL_PLAN");
                            txt_message.setTextColor(Color.RED);
                        }

                    } catch (JSONException e) {
                        Unblock_button();
                        layout_alert.setVisibility(View.GONE);
                        txt_message.setText(e.getMessage());
                        txt_message.setTextColor(Color.RED);
                    }

                }

                @Override
                protected void onError(Exception e) {
                    Unblock_button();
                    layout_alert.setVisibility(View.GONE);
                    txt_message.setText(e.getMessage());
                    txt_message.setTextColor(Color.RED);
                }

            }.execute();

        }catch (Exception e){
            Unblock_button();
            layout_alert.setVisibility(View.GONE);
            txt_message.setText(e.getMessage());
            txt_message.setTextColor(Color.RED);
        }

    }
    /**
     * Resets only the per-employee fields and the workstation spinner, leaving the shift and type
     * selections and their button backgrounds unchanged.
     */
    private void Clear_Layout(){
        edt_user.setText("");
        txt_name.setText("");
        txt_process.setText("");
        txt_process_name.setText("");
        // Selecting the blank placeholder makes the spinner listener clear the process texts.
        // WS_CD keeps its previous value until another workstation is selected.
        spinner_wks.setSelection(0);

        Unblock_button();
    }

    /**
     * Looks up the employee in the master table. On a hit it replaces the entered text with the
     * server's trimmed ID, shows the name and chains to Check_ManPower_Plan. It never touches the
     * submit guard.
     */
    private void Check_Employee(String scan_data){

        layout_alert.setVisibility(View.VISIBLE);
        txt_message_alert.setText("Please wait, searching data...");

        JSONObject jsondata_to_server = new JSONObject();//create main parameters object
        try {
            jsondata_to_server.put("cmd","search");
            jsondata_to_server.put("EMPLOYEE_ID",scan_data.trim());

            new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/nst_direct_employee_master.php", jsondata_to_server.toString()) {
                @Override
                public void onFinished(String result, int statusCode) {

                    Log.d(getString(R.string.tag), "response: "+ result);
                    try{
                        JSONArray response_data = new JSONArray(result);//get a response in JSON Array format

                        Log.d(getString(R.string.tag), "response json length: "+ response_data.length());

                        // An unknown ID clears both the ID field and the name, so the next scan
                        // starts clean.
                        if(response_data.length() == 0){
                            layout_alert.setVisibility(View.GONE);
                            MyAlert alert = new MyAlert(DirectLaborActivity.this);
                            alert.setMessage("User not found!");
                            alert.show();

                            edt_user.setText("");
                            txt_name.setText("");

                        }else{

                            layout_alert.setVisibility(View.GONE);

                            // Only the first matching row is used when the server returns several.
                            JSONObject d = response_data.getJSONObject(0);

                            EMPLOYEE_ID = d.getString("EMPLOYEE_ID").trim();
                            EMPLOYEE_NAME = d.getString("EMPLOYEE_NAME").trim();

                            // Writing the server's ID back into the field means later requests
                            // send the ID exactly as the master stores it.
                            edt_user.setText(EMPLOYEE_ID);
                            txt_name.setText(EMPLOYEE_NAME);

                            Check_ManPower_Plan(EMPLOYEE_ID);


                        }

                    } catch (JSONException e) {
                        layout_alert.setVisibility(View.GONE);
                        Log.e(getString(R.string.tag), e.getMessage());
                        MyAlert alert = new MyAlert(DirectLaborActivity.this);
                        alert.setMessage("Incorrect scan information");
                        alert.show();
                    }

                }

                @Override
                protected void onError(Exception e) {
                    layout_alert.setVisibility(View.GONE);
                    MyAlert alert = new MyAlert(DirectLaborActivity.this);
                    alert.setMessage(e.getMessage());
                    alert.show();
                }

            }.execute();

        } catch (JSONException e) {
            layout_alert.setVisibility(View.GONE);
            Log.e(getString(R.string.tag), e.getMessage());
            MyAlert alert = new MyAlert(DirectLaborActivity.this);
            alert.setMessage("Incorrect scan information");
            alert.show();

        }
    }

    /**
     * Fetches the employee's allocation plan for today's date and preselects its workstation. For
     * an Out with no plan, it falls back to the latest recorded transaction.
     */
    private void Check_ManPower_Plan(String emp_id){


        layout_alert.setVisibility(View.VISIBLE);
        txt_message_alert.setText("Please wait, searching data...");


        // WS_NO is cleared so a failed lookup does not leave the previous employee's workstation
        // key behind.
        WS_NO = "";
        calendar = Calendar.getInstance();

        str_date = date_fm.format(calendar.getTime());

        Log.d(getString(R.string.tag), "dt_to_server : "+ str_date);
        Log.d(getString(R.string.tag), "TranType : "+ TranType);

            JSONObject jsondata_to_server = new JSONObject();//create main parameters object
            try {
                jsondata_to_server.put("cmd", "search");
                jsondata_to_server.put("EMPLOYEE_ID", emp_id);
                // BEG_EFF_DATE is today's date in the eight-digit form from date_fm.
                jsondata_to_server.put("BEG_EFF_DATE", str_date);

                new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/nst_manpower_alloc_plan.php", jsondata_to_server.toString()) {
                    @Override
                    public void onFinished(String result, int statusCode) {

                        Log.d(getString(R.string.tag), "response: "+ result);
                        try{
                            JSONArray response_data = new JSONArray(result);//get a response in JSON Array format

                            Log.d(getString(R.string.tag), "response json length: "+ response_data.length());

                            if(response_data.length() == 0){
                                //not found data; for Out, look up the open In transaction instead

                                if(TranType.trim().equals("In")){


                                    MyAlert alert = new MyAlert(DirectLaborActivity.this);
                                    alert.setMessage("Plan not found!");
                                    alert.show();
                                    // With no plan for an In, the spinner returns to the
                                    // placeholder so a previous employee's workstation cannot be
                                    // submitted by mistake.
                                    spinner_wks.setSelection(0);

                                    layout_alert.setVisibility(View.GONE);
                                }
                                else if(TranType.trim().equals("Out")){

                                    // The overlay stays up here because Query_Tran_Act_In shows it
                                    // again and hides it itself.
                                    Query_Tran_Act_In();
                                }
                                else{
                                    layout_alert.setVisibility(View.GONE);
                                    MyAlert alert = new MyAlert(DirectLaborActivity.this);
                                    alert.setMessage("Please select In or Out");
                                    alert.show();
                                }


                            }else{

                                layout_alert.setVisibility(View.GONE);


                                // Only the first plan row is used. Unlike Query_Tran_Act_In, the
                                // plan's SHIFT does not change the selected Shift.
                                JSONObject d = response_data.getJSONObject(0);

                                WS_CD = d.getString("WS_CD").trim();
                                MACHINE_LINE = d.getString("MACHINE_LINE").trim();
                                SHIFT = d.getString("SHIFT").trim();

                                // For example, WS_CD "K" and MACHINE_LINE "07" give WS_NO "K07".
                                WS_NO = WS_CD + MACHINE_LINE;

                                // The combined key is tried first, then WS_CD alone, so "K07" is
                                // selected if listed and otherwise "K". The selection fires the
                                // spinner listener, which sets WS_CD and the process texts from
                                // map_wks.
                                if(item_wks.contains(WS_NO)){
                                    spinner_wks.setSelection(item_wks.indexOf(WS_NO));
                                }
                                else if(item_wks.contains(WS_CD)){
                                    spinner_wks.setSelection(item_wks.indexOf(WS_CD));
                                }
                                else{
                                    MyAlert alert = new MyAlert(DirectLaborActivity.this);
                                    alert.setMessage("Not found WS_NO from lists");
                                    alert.show();
                                }

                            }

                        } catch (JSONException e) {
                            layout_alert.setVisibility(View.GONE);
                            Log.e(getString(R.string.tag), e.getMessage());
                            MyAlert alert = new MyAlert(DirectLaborActivity.this);
                            alert.setMessage("Incorrect scan information");
                            alert.show();

                        }

                    }

                    @Override
                    protected void onError(Exception e) {
                        layout_alert.setVisibility(View.GONE);
                        MyAlert alert = new MyAlert(DirectLaborActivity.this);
                        alert.setMessage(e.getMessage());
                        alert.show();
                    }

                }.execute();

            } catch (JSONException e) {
                layout_alert.setVisibility(View.GONE);
                Log.e(getString(R.string.tag), e.getMessage());
                MyAlert alert = new MyAlert(DirectLaborActivity.this);
                alert.setMessage("Incorrect scan information");
                alert.show();
            }




    }

    /**
     * Used for Out when no plan exists. It fetches the latest recorded transaction and, if that
     * record is an In, restores its workstation and shift so the Out is filed against the same
     * place. A latest record other than In shows "Already recorded". It never inserts; the user
     * still presses Enter.
     */
    private void Query_Tran_Act_In() {

        layout_alert.setVisibility(View.VISIBLE);
        txt_message_alert.setText("Please wait, searching data...");

        calendar = Calendar.getInstance();
        str_date = date_fm.format(calendar.getTime());

        JSONObject jsondata_to_server = new JSONObject();//create main parameters object
        try {
            jsondata_to_server.put("cmd", "check_transaction");
            // Sends the ID that Check_Employee wrote back into the field.
            jsondata_to_server.put("EMPLOYEE_ID", edt_user.getText().toString().trim());

            new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/nst_manpower_actual_plan.php", jsondata_to_server.toString()) {
                @Override
                public void onFinished(String result, int statusCode) {

                    Log.d(getString(R.string.tag), "response: "+ result);
                    try{
                        JSONArray response_data = new JSONArray(result);//get a response in JSON Array format

                        Log.d(getString(R.string.tag), "response json length: "+ response_data.length());

                        // No recorded transaction means there is no In to close, so only an alert
                        // is shown.
                        if(response_data.length() == 0){
                            layout_alert.setVisibility(View.GONE);

                            MyAlert alert = new MyAlert(DirectLaborActivity.this);
                            alert.setMessage("Not found data Tran_Type :In");
                            alert.show();

                        }else{

                            JSONObject d = response_data.getJSONObject(0);

                            if(d.getString("TRANS_TYPE").trim().equals("In")){
                                WS_CD = d.getString("WS_CD").trim();
                                MACHINE_LINE = d.getString("MACHINE_LINE").trim();
                                SHIFT = d.getString("SHIFT").trim();

                                // Built the same way as in Check_ManPower_Plan, and matched
                                // against the list in the same order.
                                WS_NO = WS_CD + MACHINE_LINE;

                                Log.d(getString(R.string.tag), "WS_NO: "+ WS_NO);

                                if(item_wks.contains(WS_NO)) {
                                    spinner_wks.setSelection(item_wks.indexOf(WS_NO));
                                    Log.d(getString(R.string.tag), "WS_NO: "+ WS_NO);
                                }

                                else if(item_wks.contains(WS_CD)){
                                    spinner_wks.setSelection(item_wks.indexOf(WS_CD));
                                    Log.d(getString(R.string.tag), "WS_CD: "+ WS_CD);
                                }
                                else{
                                    MyAlert alert = new MyAlert(DirectLaborActivity.this);
                                    alert.setMessage("Not found WS_NO from lists");
                                    alert.show();
                                }


                                // The recorded shift is mapped onto the buttons: "A" and "B" map
                                // to themselves, and any other value, for example "C" or empty,
                                // selects the other shift "O".
                                if(SHIFT.trim().equals("A")){
                                    Shift = "A";
                                    btn_shift_A.setBackgroundResource(R.drawable.btn_select);
                                    btn_shift_B.setBackgroundResource(R.drawable.btn_shift_b);
                                    btn_shift_other.setBackgroundResource(R.drawable.btn_shift_other);


                                }else if(SHIFT.trim().equals("B")){
                                    Shift = "B";
                                    btn_shift_B.setBackgroundResource(R.drawable.btn_select);
                                    btn_shift_A.setBackgroundResource(R.drawable.btn_shift_a);
                                    btn_shift_other.setBackgroundResource(R.drawable.btn_shift_other);
                                }else{
                                    Shift = "O";
                                    btn_shift_other.setBackgroundResource(R.drawable.btn_select);
                                    btn_shift_A.setBackgroundResource(R.drawable.btn_shift_a);
                                    btn_shift_B.setBackgroundResource(R.drawable.btn_shift_b);
                                }

                                layout_alert.setVisibility(View.GONE);
                            }else{
                                layout_alert.setVisibility(View.GONE);
                                txt_message.setText("Already recorded");
                                txt_message.setTextColor(Color.RED);
                            }


                        }

                    } catch (JSONException e) {
                        layout_alert.setVisibility(View.GONE);
                        Log.e(getString(R.string.tag), e.getMessage());
                        MyAlert alert = new MyAlert(DirectLaborActivity.this);
                        alert.setMessage("Incorrect scan information");
                        alert.show();

                    }

                }

                @Override
                protected void onError(Exception e) {
                    layout_alert.setVisibility(View.GONE);
                    MyAlert alert = new MyAlert(DirectLaborActivity.this);
                    alert.setMessage(e.getMessage());
                    alert.show();
                }

            }.execute();

        } catch (JSONException e) {
            layout_alert.setVisibility(View.GONE);
            Log.e(getString(R.string.tag),e.getMessage());
            MyAlert alert = new MyAlert(DirectLaborActivity.this);
            alert.setMessage("Incorrect scan information");
            alert.show();

        }
    }
    /**
     * Rebuilds the workstation list from the machine master and attaches the spinner adapter and
     * listener only after a non-empty response. An empty or failed response leaves the spinner
     * without an adapter.
     */
    private void Load_WorkShop(){

        layout_alert.setVisibility(View.VISIBLE);
        txt_message_alert.setText("Please wait, loading data...");

        // Both collections are cleared first so a reload does not append a second copy of the
        // list.
        item_wks.clear();
        map_wks.clear();

        // The blank entry at index 0 is the placeholder that Check_data treats as no workstation
        // selected.
        item_wks.add("");

        JSONObject jsondata_to_server = new JSONObject();//create main parameters object
        try {

            jsondata_to_server.put("cmd", "search");

            new AsyncHttpClient(getApplicationContext(), Settings.getMgmtList().get("web_api") + "/nst_ws_machine_master.php", jsondata_to_server.toString()) {
                @Override
                public void onFinished(String result, int statusCode) {

                    Log.d(getString(R.string.tag), "response: "+ result);
                    try{
                        JSONArray response_data = new JSONArray(result);//get a response in JSON Array format

                        Log.d(getString(R.string.tag), "response json length: "+ response_data.length());

                        if(response_data.length() == 0){
                            layout_alert.setVisibility(View.GONE);

                            MyAlert alert = new MyAlert(DirectLaborActivity.this);
                            alert.setMessage("Not found data Wks.");
                            alert.show();

                        }else{
                            //received json array
                            for (int i = 0; i < response_data.length(); i++){

                                item_wks.add(response_data.getJSONObject(i).getString("ws_no").trim());
                                map_wks.put(response_data.getJSONObject(i).getString("ws_no").trim(),new WorkShopNo(response_data.getJSONObject(i).getString("ws_cd").trim(),
                                        response_data.getJSONObject(i).getString("ws_no").trim(),
                                        response_data.getJSONObject(i).getString("mc_lineno").trim(),
                                        response_data.getJSONObject(i).getString("ws_desc").trim(),
                                        "",
                                        "",
                                        response_data.getJSONObject(i).getString("print_preset").trim(),
                                        response_data.getJSONObject(i).getString("INTERLOCK").trim()
                                ));
                            }

                            layout_alert.setVisibility(View.GONE);

                            // The adapter wraps item_wks with a custom closed-spinner layout and
                            // the platform's standard drop-down row.
                            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_usr_list,item_wks);
                            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spinner_wks.setAdapter(dataAdapter);
                            spinner_wks.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    // On selecting a spinner item
                                    String str_cd = spinner_wks.getSelectedItem().toString().trim();
                                    // Only listed workstations update WS_CD and the process texts.
                                    // The blank placeholder clears the texts and leaves WS_CD
                                    // unchanged.
                                    if(map_wks.containsKey(str_cd)){
                                        WorkShopNo wsn = map_wks.get(str_cd);
                                        WS_CD = wsn.getWs_cd();

                                        txt_process.setText(wsn.getMc_line_no());
                                        txt_process_name.setText(wsn.getWs_desc());
                                    }
                                    else {
                                        txt_process.setText("");
                                        txt_process_name.setText("");
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {
                                    txt_process.setText("");
                                    txt_process_name.setText("");
                                }
                            });

                        }

                    } catch (JSONException e) {
                        layout_alert.setVisibility(View.GONE);

                        MyAlert alert = new MyAlert(DirectLaborActivity.this);
                        alert.setMessage(e.getMessage());
                        alert.show();
                    }

                }

                @Override
                protected void onError(Exception e) {
                    layout_alert.setVisibility(View.GONE);
                    MyAlert alert = new MyAlert(DirectLaborActivity.this);
                    alert.setMessage(e.getMessage());
                    alert.show();
                }

            }.execute();

        } catch (JSONException e) {
            layout_alert.setVisibility(View.GONE);
            Log.e(getString(R.string.tag),e.getMessage());
            MyAlert alert = new MyAlert(DirectLaborActivity.this);
            alert.setMessage(e.getMessage());
            alert.show();

        }
    }

    /**
     * Only calls the base implementation.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * Handles the device's programmable keys. Only key codes between the P1 and P4 IDs, inclusive,
     * are mapped. P1 acts as back, and P2 acts as Enter with the same b_confirm guard. Other
     * mapped keys do nothing here, and every key is still passed to the base class.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode >= KeyMapping.P1.getId() && keyCode <= KeyMapping.P4.getId()) {
            KeyMapping mappedKey = KeyMapping.fromId(keyCode);
            switch (mappedKey) {
                case P1:
                    finish();
                    break;
                case P2:
                    if(!b_confirm) {
                        Block_button();
                        Check_data();
                    }
                    break;
            }
        }
        return super.onKeyUp(keyCode, event);
    }
}
