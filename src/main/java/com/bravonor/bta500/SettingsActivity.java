/*
 * Edits the device and server settings shown in six text fields and saves them. When the user or
 * management list is empty, it also downloads two data files over HTTP or FTP and then asks for a
 * restart. init fills the fields from Settings and checks one of the server-mode radio buttons.
 * The radio handler writes the chosen mode back into the server-mode field, so the submit handler,
 * which reads only the fields, saves it. prop_map and prop_key share field ids as keys and
 * together turn each field into a named setting; a third button deletes stored files and also ends
 * in a restart.
 */
package com.bravonor.bta500;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bravonor.bta500.lib.Settings;
import com.bravonor.bta500.lib.common.AsyncFtpClient;
import com.bravonor.bta500.lib.common.AsyncHttpClient;
import com.bravonor.bta500.lib.common.FileUtil;
import com.bravonor.bta500.lib.common.MyAlertDialog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class SettingsActivity extends AppCompatActivity {
    private Button btn_settings_submit;
    private Button btn_settings_cancel;
    private Button btn_restore_default_factory;

    /**
     * Field id to current value; it is static, replaced on each init call, and its key set decides
     * which fields submit saves.
     */
    public static Map<Integer, String> prop_map = new HashMap<>();

    /**
     * Field id to the setting name used when saving; it must hold the same ids as prop_map, or
     * submit stores a field's text under a null name.
     */
    public static final Map<Integer, String> prop_key = new HashMap<Integer, String>(){
        {
            put(R.id.txt_settings_device_no,"device_no");
            put(R.id.txt_server_mode,"server_mode");
            put(R.id.txt_server,"server");
            put(R.id.txt_user,"user");
            put(R.id.txt_password,"password");
            put(R.id.txt_path,"path");
        }
    };

    /**
     * Changed only by the radio handler and by the HTTP fallback in init; submit reads the field
     * text and radio state, not this value.
     */
    private String server_mode = "FTP";

    /**
     * Handles clicks on rd_ftp and rd_http. If the clicked button is not checked, server_mode
     * keeps its old value but is still copied into the field. For example, clicking rd_http writes
     * HTTP into txt_server_mode, and submit then saves that text under the name server_mode
     * through prop_key.
     */
    public void onServerModeClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch(view.getId()) {
            case R.id.rd_ftp:
                if(checked)
                    server_mode = "FTP";
                ((EditText)findViewById(R.id.txt_server_mode)).setText(server_mode);
                break;
            case R.id.rd_http:
                if(checked)
                    server_mode = "HTTP";
                ((EditText)findViewById(R.id.txt_server_mode)).setText(server_mode);
                break;
        }

    }

    /**
     * Must run after setContentView, since every findViewById here needs the inflated layout; each
     * value is read from Settings once into prop_map and then copied into its field.
     */
    private void init(){
        prop_map = new HashMap<Integer, String>(){
            {
                put(R.id.txt_settings_device_no, Settings.getDeviceNo());
                put(R.id.txt_server_mode, Settings.getServerMode());
                put(R.id.txt_server, Settings.getServer());
                put(R.id.txt_user, Settings.getUser());
                put(R.id.txt_password, Settings.getPassword());
                put(R.id.txt_path, Settings.getPath());
            }
        };

        for(Integer key: prop_map.keySet()){
            ((EditText)findViewById(key)).setText(prop_map.get(key));
            // the password value is masked so it never reaches the log
            Log.d(getString(R.string.tag), "prop key:"+ (key == R.id.txt_password ? "***" : prop_map.get(key)) );

            if(key == R.id.txt_server_mode && prop_map.get(key) != null) {
                Log.d(getString(R.string.tag), "set server mode:"+ prop_map.get(key) );
                // Any value other than ftp, ignoring case, selects HTTP: Ftp checks rd_ftp, while
                // sftp checks rd_http.
                int _id = prop_map.get(key).equalsIgnoreCase("ftp")?  R.id.rd_ftp : R.id.rd_http;
                ((RadioButton) findViewById(_id)).setChecked(true);
            }

        }

        // Reached only when the stored server mode is null, because any non-null value checked one
        // button above; HTTP then becomes the mode and is written into the field so submit saves
        // it.
        if(((RadioButton) findViewById(R.id.rd_ftp)).isChecked() == false
                && ((RadioButton) findViewById(R.id.rd_http)).isChecked() == false){
            ((RadioButton) findViewById(R.id.rd_http)).setChecked(true);
            server_mode = "HTTP";
            ((EditText) findViewById(R.id.txt_server_mode)).setText(server_mode );
            Log.d(getString(R.string.tag), "Set server_mode to HTTP coz the either isn't checked." );

        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Runs before the listeners are set, so the fields hold stored values before any button
        // can read them.
        init();

        btn_settings_submit = findViewById(R.id.btn_settings_submit);
        btn_settings_cancel = findViewById(R.id.btn_settings_cancel);
        btn_restore_default_factory = findViewById(R.id.btn_restore_default_factory);

        btn_settings_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts from the map Settings returns, so its other keys are passed on unchanged,
                // then overwrites the six field-backed names with the current field text.
                Map<String, String> modifiedSettings = Settings.getSettingList();
                for(Integer fieldId : prop_map.keySet()){
                    modifiedSettings.put(prop_key.get(fieldId),
                                        ((EditText)findViewById(fieldId)).getText().toString());
                }

                // The download steps below read Settings getters rather than the fields, so they
                // use whatever values Settings holds after this call.
                Settings.updateSettingsFile(modifiedSettings, getApplicationContext().getFilesDir().getAbsolutePath());

                // Downloads only when either list is empty; otherwise the files are taken as
                // present and only the settings are reloaded.
                if(Settings.getUsrList().isEmpty() || Settings.getMgmtList().isEmpty()){

                    Toast.makeText(getBaseContext(), "Please wait while downloading new files...", Toast.LENGTH_LONG).show();

                    String filePath = getApplicationContext().getFilesDir().getAbsolutePath();
                    // Each HTTP URL joins server, path and file name with slashes: server S, path
                    // P and management file M give S/P/M.
                    try {
                        // The protocol is chosen from the radio state, not from server_mode or the
                        // saved text.
                        if(((RadioButton) findViewById(R.id.rd_http)).isChecked()) {
                            // download HTTP url files
                           new AsyncHttpClient(
                                   SettingsActivity.this.getApplicationContext(),
                                   Settings.getServer()+ "/" + Settings.getPath() + "/" + Settings.getManagementInfo(),
                                   "") {

                               @Override
                               protected void onError(final Exception error) {
                                   Toast.makeText(getBaseContext(), "HTTP connection error! ",
                                           Toast.LENGTH_LONG).show();
                               }

                               @Override
                               public void onFinished(final String response, final int responseCode) {
                                   Log.d(getString(R.string.tag), String.format("response %d:\n%s", responseCode, response));

                                   // Only a 200 response is written to disk; any other code shows
                                   // the same toast as a connection failure.
                                   if (responseCode == HttpURLConnection.HTTP_OK) {
                                       // write file to internal storage
                                       Log.d(getString(R.string.tag), "write settings file...");
                                       try {
                                           // Like the FTP branch, this fetches both the management
                                           // info file and then the user info file.
                                           FileUtil.writeFile(Settings.getManagementInfo(), getApplicationContext().getFilesDir().getAbsolutePath(), response);
                                           // The user info request starts only after the
                                           // management file is written, so a write failure ends
                                           // the chain and no restart dialog appears.
                                           new AsyncHttpClient(
                                                   SettingsActivity.this.getApplicationContext(),
                                                   Settings.getServer()+ "/" + Settings.getPath() + "/" + Settings.getUserInfo(),
                                                   "") {

                                               @Override
                                               protected void onError(final Exception error) {
                                                   Toast.makeText(getBaseContext(), "HTTP connection error! ",
                                                           Toast.LENGTH_LONG).show();
                                               }

                                               @Override
                                               public void onFinished(final String response, final int responseCode) {
                                                   // A non-200 reply here leaves the management file
                                                   // written but skips the user file and the restart
                                                   // prompt.
                                                   if (responseCode != HttpURLConnection.HTTP_OK) {
                                                       Toast.makeText(getBaseContext(), "HTTP connection error! ",
                                                               Toast.LENGTH_LONG).show();
                                                       return;
                                                   }
                                                   try {
                                                       FileUtil.writeFile(Settings.getUserInfo(), getApplicationContext().getFilesDir().getAbsolutePath(), response);
                                                       // The restart prompt is reached only after both
                                                       // files are written.
                                                       new MyAlertDialog(SettingsActivity.this, "Alert", "Operation completed. Restart the application to applied changes.", new DialogInterface.OnClickListener() {
                                                           @Override
                                                           public void onClick(DialogInterface dialog, int which) {
                                                               // finishAffinity closes this task's activities and
                                                               // System.exit ends the process, so the next launch
                                                               // starts a new process.
                                                               finishAffinity();
                                                               System.exit(0);
                                                           }
                                                       });
                                                   } catch (IOException iEx) {
                                                       Log.d(getString(R.string.tag), "cannot write file, error:" + iEx.getMessage());
                                                   }
                                               }
                                           }
                                                   .execute();

                                       } catch (IOException iEx) {
                                           Log.d(getString(R.string.tag), "cannot write file, error:" + iEx.getMessage());

                                       }

                                   } else {
                                       Toast.makeText(getBaseContext(), "HTTP connection error! ",
                                               Toast.LENGTH_LONG).show();
                                   }
                               }
                           }
                                   .execute();

                        }else{ // download FTP url files

                            // The FTP client takes one list of strings: server, user, password,
                            // the command word download, then a local path and a remote path for
                            // the management file, then the same pair for the user file.
                            new AsyncFtpClient(new AsyncFtpClient.TaskListener() {
                                @Override
                                public void onFinished(String result) {
                                    // Any result other than the exact string success is shown in
                                    // an error toast with the result appended.
                                    if(result.equals("success")){

                                        new MyAlertDialog(SettingsActivity.this, "Alert", "Operation completed. Restart the application to applied changes.", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                finishAffinity();
                                                System.exit(0);
                                            }
                                        });
                                    }else
                                        Toast.makeText(getBaseContext(), "FTP error! "+ result, Toast.LENGTH_LONG).show();
                                }
                            }).execute(Settings.getServer(),
                                    Settings.getUser(),
                                    Settings.getPassword(),
                                    "download",
                                    filePath + "/" + Settings.getManagementInfo(),
                                    Settings.getSettingList().get("path")+"/" + Settings.getManagementInfo(),
                                    filePath + "/" + Settings.getUserInfo(),
                                    Settings.getSettingList().get("path")+"/" + Settings.getUserInfo()
                            );
                        }

                    } catch (Exception e) {
                    }

                }else{// file already downloaded
                    // The files already exist, so the saved settings are reloaded from the files
                    // directory and only this screen closes, with no restart.
                    Settings.readSettingFile(getApplicationContext().getFilesDir());

                    new MyAlertDialog(SettingsActivity.this, "Alert", "Settings saved.", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });


                }




            }
        });

        // Leaves without saving, so edits in the fields are dropped.
        btn_settings_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsActivity.this.finish();
            }
        });


        btn_restore_default_factory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Three choices: Yes deletes every stored file, No deletes all but the settings,
                // and Cancel has no listener and only dismisses the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                builder.setTitle("Restore Default Factory")
                        .setMessage("Do you really want to remove all data?")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Settings.removeAllFile(getApplicationContext().getFilesDir());
                                // Both deleting choices end in the same restart dialog as a
                                // completed download.
                                new MyAlertDialog(SettingsActivity.this, "Alert", "Operation completed. Need to restart the application.", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finishAffinity();
                                        System.exit(0);
                                    }
                                });
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Settings.removeAllFileExceptSettings(getApplicationContext().getFilesDir());
                                new MyAlertDialog(SettingsActivity.this, "Alert", "Operation completed. Need to restart the application.", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finishAffinity();
                                        System.exit(0);
                                    }
                                });
                            }
                        })
                        .setNeutralButton("Cancel", null)
                        .show();

            }
        });


    }
}
