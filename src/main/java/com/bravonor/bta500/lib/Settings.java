/*
 * Holds the app's configuration and session state in static fields and loads it from three
 * two-column CSV files: Settings.csv, MngInfo.csv and UserInfo.csv. init must run first. It stores
 * the Context that the readers, writer and removers use for their log tag, and it reads the
 * settings from the app files directory. It then reads the management and user files, starting an
 * HTTP or FTP download for each one that fails to read. Those downloads use the server, path, user
 * and password from the settings just read. Each file has two readers: a File one that clears its
 * map and counts valid lines, and a DocumentFile one that only adds to its map.
 */
package com.bravonor.bta500.lib;

import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.bravonor.bta500.R;
import com.bravonor.bta500.lib.common.AsyncFtpClient;
import com.bravonor.bta500.lib.common.AsyncHttpClient;
import com.bravonor.bta500.lib.common.FileUtil;
import com.bravonor.bta500.lib.common.Utils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Settings {
    /**
     * Each mode carries an explicit integer id that fromId maps back, so reordering the constants
     * does not change any id.
     */
    public enum  WorkMode{
        COMPLETION(0),
        NG_LABEL(1),
        COMPONENT_DETAIL(2),
        COMPONENT_CHECK_PROGRESS(3),
        DIRECT_LABOR(4);

        private final int id;
        WorkMode(int id){ this.id = id;}

        public int getId(){return id;}

        /**
         * Linear scan over the five modes: fromId(3) returns COMPONENT_CHECK_PROGRESS, and any id
         * outside 0 to 4 returns null, so callers must handle null.
         */
        public static WorkMode fromId(int id){
            for (WorkMode type: values()){
                if (type.getId()==id) return type;
            }
            return null;
        }
    }

    /**
     * One key-to-value map per CSV file; the getters hand out these live maps, so a caller's edits
     * are seen by every other caller.
     */
    private static Map<String, String> mgmtList = new HashMap<>();
    /**
     * Replaced wholesale by setSettingList and updateSettingsFile, so a map fetched earlier
     * through getSettingList no longer tracks later reads or key setters.
     */
    private static Map<String, String> settingList = new HashMap<>();
    private static Map<String, String> usrList = new HashMap<>();
    /**
     * Never filled in this class; it starts empty and changes only when a caller passes a new list
     * to setUserLogin_list.
     */
    private static List<UserLogin_list> user_login_list = new ArrayList<>();

    /**
     * Session values that nothing here loads, so each stays null until its setter runs.
     */
    private static UserInfo userInfoX;
    private static ShiftCode shiftCode;
    private static WorkShopNo workShopNo;

    /**
     * Null until setWorkMode runs, and fromId can also pass a null into it.
     */
    private static WorkMode workMode;

    /**
     * Set by init; any reader, writer or remover called before init throws NullPointerException on
     * context.getString.
     */
    private static Context context;

    /**
     * Only handed out through getSettingPath and getLogPath in this class.
     */
    private final static String SETTING_PATH = "skt";
    private final static String LOG_PATH = "log";
    /**
     * File names looked up in the app files directory, in a picked folder and under the server
     * path; removeAllFile deletes all three.
     */
    private final static String MANAGEMENT_INFO = "MngInfo.csv";
    private final static String USER_INFO = "UserInfo.csv";
    private final static String SETTING_INFO = "Settings.csv";

    /**
     * Clears mgmtList, then reads MngInfo.csv from the given directory. Each line's first two
     * comma fields become a key and a value; a later duplicate key overwrites an earlier one, and
     * fields past the second are ignored. Lines "A,1", "B" and "C,3,x" give A=1 and C=3 with a
     * count of 2. If no line is kept, the method throws, and init treats that as the cue to
     * download the file.
     */
    public static void readManagementFile(File path) throws IOException {
        try {
            mgmtList.clear();
            String data = FileUtil.readFile(MANAGEMENT_INFO, path.getAbsolutePath());
            // The separator is used as a regex. Content made only of separators splits to an empty
            // array. An empty string splits to one empty line, which then fails the field check,
            // so both cases end in the format error below.
            String[] dataArray = data.split(System.getProperty("line.separator"));

            int count = 0;
            for (String line : dataArray) {
                Log.d(context.getString(R.string.tag), "read line:" + line);
                // split drops trailing empty fields, so "A," yields one field and is skipped just
                // like "A".
                String[] lineArray = line.split(",");
                try {
                    mgmtList.put(lineArray[0], lineArray[1]);
                    count++;
                } catch (Exception e) {
                    Log.d(context.getString(R.string.tag), "line format error!");
                }
            }

            // Thrown inside the try so the catch logs it before rethrowing; mgmtList is empty at
            // this point.
            if(dataArray.length == 0 || count == 0)
                throw  new IOException("file format error");

        } catch (IOException e) {
            Log.d(context.getString(R.string.tag), "cannot read file, error:" + e.getMessage());
            // Rethrown so init can fall back to downloading the file.
            throw  e;
        }
    }

    /**
     * Folder-picker variant: lines split on "," as in the File variant, but mgmtList is not
     * cleared, so read keys overwrite or add to what is held. A missing or unreadable file only
     * logs.
     */
    public static void readManagementFile(DocumentFile path, ContentResolver contentResolver){
        DocumentFile file;
        String data;
        String[] dataArray;

        Log.d(context.getString(R.string.tag), "open file:" + MANAGEMENT_INFO);
        // findFile searches the picked folder's children by name; a null result goes to the
        // not-found log.
        file = path.findFile(MANAGEMENT_INFO);

        if (file != null && file.exists() && file.canRead()) {
            try {
                data = FileUtil.readTextFromUri(file.getUri(), contentResolver);
                Log.d(context.getString(R.string.tag), "file content:" + data);

                dataArray = data.split(System.getProperty("line.separator"));
                for (String line : dataArray) {
                    String[] lineArray = line.split(",");
                    // Each line needs a key and a value; only IOException is caught here, so any
                    // other exception raised by a line reaches the caller.
                    mgmtList.put(lineArray[0], lineArray[1]);
                }
            } catch (IOException e) {
                Log.d(context.getString(R.string.tag), "cannot read file, error:" + e.getMessage());
            }
        } else {
            Log.i("SKT", "file not found![" + MANAGEMENT_INFO + "]");
        }
    }

    /**
     * Uses the same parsing and counting as readManagementFile(File), but for Settings.csv. Every
     * IOException here, the format error included, is only logged, so init goes on with
     * settingList as it stands, which may be empty after the clear.
     */
    public static void readSettingFile(File path){
        try {
            settingList.clear();
            String data = FileUtil.readFile(SETTING_INFO, path.getAbsolutePath());
            String[] dataArray = data.split(System.getProperty("line.separator"));

            int count = 0;
            for (String line : dataArray) {
                // only the key is logged, the settings hold the server password
                Log.d(context.getString(R.string.tag), "read line:" + line.split(",")[0]);
                String[] lineArray = line.split(",");
                try {
                    settingList.put(lineArray[0], lineArray[1]);
                    count++;
                } catch (Exception e) {
                    Log.d(context.getString(R.string.tag), "line format error!");
                }
            }

            if(dataArray.length == 0 || count == 0)
                throw  new IOException("file format error");

        } catch (IOException e) {
            Log.d(context.getString(R.string.tag), "cannot read file, error:" + e.getMessage());
        }
    }

    /**
     * Adds Settings.csv entries from a picked folder without clearing settingList, so keys absent
     * from the file keep their old values; a missing file or a read error is only logged.
     */
    public static void readSettingFile(DocumentFile path, ContentResolver contentResolver){
        DocumentFile file;
        String data;
        String[] dataArray;

        Log.d(context.getString(R.string.tag), "open file:" + SETTING_INFO);
        file = path.findFile(SETTING_INFO);

        if (file != null && file.exists() && file.canRead()) {
            try {
                data = FileUtil.readTextFromUri(file.getUri(), contentResolver);
                // the content holds the server password, so only its length is logged
                Log.d(context.getString(R.string.tag), "file content length:" + data.length());

                dataArray = data.split(System.getProperty("line.separator"));
                for (String line : dataArray) {
                    String[] lineArray = line.split(",");
                    // Same two-field requirement as the other folder readers, with only
                    // IOException caught.
                    settingList.put(lineArray[0], lineArray[1]);
                }
            } catch (IOException e) {
                Log.d(context.getString(R.string.tag), "cannot read file, error:" + e.getMessage());
            }
        } else {
            Log.i("SKT", "file not found![" + SETTING_INFO + "]");
        }
    }

    /**
     * Loads UserInfo.csv into usrList with the same clear, parse and count rules as
     * readManagementFile(File), and likewise rethrows so init can start a download.
     */
    public static void readUserInfoFile(File path) throws IOException {
        try {
            usrList.clear();
            String data = FileUtil.readFile(USER_INFO, path.getAbsolutePath());
            String[] dataArray = data.split(System.getProperty("line.separator"));

            int count = 0;
            for (String line : dataArray) {
                Log.d(context.getString(R.string.tag), "read line:" + line);
                String[] lineArray = line.split(",");
                try {
                    usrList.put(lineArray[0], lineArray[1]);
                    count++;
                } catch (Exception e) {
                    Log.d(context.getString(R.string.tag), "line format error!");
                }
            }

            if(dataArray.length == 0 || count == 0)
                throw new IOException ("file format error");

        } catch (IOException e) {
            Log.d(context.getString(R.string.tag), "cannot read file, error:" + e.getMessage());
            throw  e;
        }
    }

    /**
     * Folder-picker reader for UserInfo.csv: it adds to usrList without clearing it, and a missing
     * file or read error is only logged.
     */
    public static void readUserInfoFile(DocumentFile path, ContentResolver contentResolver){
        DocumentFile file;
        String data;
        String[] dataArray;

        Log.d(context.getString(R.string.tag), "open file:" + USER_INFO);
        file = path.findFile(USER_INFO);

        if (file != null && file.exists() && file.canRead()) {
            try {
                data = FileUtil.readTextFromUri(file.getUri(), contentResolver);
                Log.d(context.getString(R.string.tag), "file content:" + data);

                dataArray = data.split(System.getProperty("line.separator"));
                for (String line : dataArray) {
                    String[] lineArray = line.split(",");
                    usrList.put(lineArray[0], lineArray[1]);
                }
            } catch (IOException e) {
                Log.d(context.getString(R.string.tag), "cannot read file, error:" + e.getMessage());
            }
        } else {
            Log.i("SKT", "file not found![" + USER_INFO + "]");
        }
    }

    /**
     * Makes the given map the shared settingList before writing, so memory changes even when the
     * write fails. It then writes the map as CSV to the given directory. The argument must be a
     * HashMap because of the cast; any other Map type throws ClassCastException, which is not
     * caught here.
     */
    public static void updateSettingsFile(Map<String, String> settingList, String path){
        // The parameter shadows the field, so the class name is needed to reach the field.
        Settings.settingList = settingList;
        Log.d(context.getString(R.string.tag), "write settings file...");

        try {
            FileUtil.writeFile(Settings.SETTING_INFO, path, Utils.mapToCsv((HashMap<String, String>)settingList));
        } catch (IOException e) {
            Log.d(context.getString(R.string.tag), "cannot write file, error:" + e.getMessage());
        }
    }

    /**
     * Settings are read first because both download branches below build their URL or FTP
     * arguments from the server, path, user and password. The downloads run asynchronously, so
     * init returns before they finish, and mgmtList or usrList may still be empty at that point.
     */
    public static void init(Context ctx){
        context = ctx;

        readSettingFile(ctx.getFilesDir());
        // Local target directory for the FTP downloads.
        String path = ctx.getFilesDir().getAbsolutePath();

        // A missing or malformed management file throws here and starts a download; a settings
        // read failure never gets here, because readSettingFile swallows it.
        try {
            readManagementFile(ctx.getFilesDir());
        } catch (Exception ee) {

            try {
                // Any server_mode other than "http" (case ignored) takes the FTP branch. If
                // server_mode is absent, the call on null throws and the outer catch only logs.
                if (Settings.getServerMode().equalsIgnoreCase("http")) {
                    // The URL is server/path/file, so server S and path P give S/P/MngInfo.csv.
                    new AsyncHttpClient(ctx, getServer() + "/" + getPath() + "/" + MANAGEMENT_INFO, "") {
                        @Override
                        protected void onError(Exception e) {

                        }

                        @Override
                        public void onFinished(String result, int responseCode) {
                            Log.d(context.getString(R.string.tag), "response: " + result);

                            // Only a 200 response is saved. The body is written as MngInfo.csv but
                            // not parsed here, so mgmtList fills on the next readManagementFile
                            // call.
                            if (responseCode == HttpURLConnection.HTTP_OK) {
                                Log.d(context.getString(R.string.tag), "write management info file...");

                                try {
                                   FileUtil.writeFile(Settings.MANAGEMENT_INFO, ctx.getFilesDir().getAbsolutePath(), result);
                                } catch (IOException e) {
                                    Log.d(context.getString(R.string.tag), "cannot write file, error:" + e.getMessage());
                                }
                            }
                        }
                    }.execute();
                } else {
                    // FTP arguments in order are server, user, password, the "download" command,
                    // the local target and the remote source. On finish, the downloaded file is
                    // parsed into mgmtList, and a failed parse is only logged.
                    new AsyncFtpClient(new AsyncFtpClient.TaskListener() {

                        @Override
                        public void onFinished(String fileList) {
                            try {
                                Settings.readManagementFile(ctx.getFilesDir());
                            } catch (IOException e) {
                                Log.d(context.getString(R.string.tag), "read Manager file error");
                            }
                        }
                    }).execute(getServer(), getUser(), getPassword(), "download", path + "/" + MANAGEMENT_INFO, getSettingList().get("path") + "/" + MANAGEMENT_INFO);
                }
            } catch (Exception e) {
                Log.d(context.getString(R.string.tag), "download file failed");
            }
        }

        try {
            // Same download fallback as for the management file, here for UserInfo.csv.
            readUserInfoFile(ctx.getFilesDir());
        } catch (Exception eee) {

            try {
                if (Settings.getServerMode().equalsIgnoreCase("http")) {
                    new AsyncHttpClient(ctx, getServer() + "/" + getPath() + "/" + USER_INFO, "") {
                        @Override
                        protected void onError(Exception e) {

                        }

                        @Override
                        public void onFinished(String result, int responseCode) {
                            Log.d(context.getString(R.string.tag), "response: " + result);

                            if (responseCode == HttpURLConnection.HTTP_OK) {
                                Log.d(context.getString(R.string.tag), "write user info file...");

                                try {
                                    FileUtil.writeFile(Settings.USER_INFO, ctx.getFilesDir().getAbsolutePath(), result);
                                } catch (IOException e) {
                                    Log.d(context.getString(R.string.tag), "cannot write file, error:" + e.getMessage());
                                }
                            }
                        }
                    }.execute();
                } else {
                    new AsyncFtpClient(new AsyncFtpClient.TaskListener() {
                        @Override
                        public void onFinished(String fileList) {
                            try {
                                // The toast shows before the read, whether or not the read then
                                // succeeds.
                                Toast.makeText(ctx, "Config files updated. Restart required!", Toast.LENGTH_LONG).show();
                                readUserInfoFile(ctx.getFilesDir());
                            } catch (IOException e) {
                                Log.d(context.getString(R.string.tag), "read User info file error");
                            }
                        }
                    }).execute(getServer(), getUser(), getPassword(), "download", path + "/" + USER_INFO, getSettingList().get("path") + "/" + USER_INFO);
                }
            } catch (Exception e) {
                Log.d(context.getString(R.string.tag), "download file failed");
            }
        }

    }

    public static UserInfo getUserInfoX(){
        return userInfoX;
    }

    public static void setUserInfoX(UserInfo x){
        userInfoX = x;
    }

    public static ShiftCode getShiftCode(){
        return shiftCode;
    }

    public static void setShiftCode(ShiftCode x){
        shiftCode = x;
    }

    public static WorkShopNo getWorkShopNo() {
        return workShopNo;
    }

    public static void setWorkShopNo(WorkShopNo x) {
        workShopNo = x;
    }

    /**
     * Returns the live map rather than a copy, so edits by callers change the shared state.
     */
    public static Map<String, String> getMgmtList(){
        return mgmtList;
    }

    public static Map<String, String> getSettingList(){
        return settingList;
    }

    /**
     * Swaps the shared map without writing anything; updateSettingsFile is the method that also
     * writes the file.
     */
    public static void setSettingList(Map<String, String> x){
        settingList = x;
    }

    public static Map<String, String> getUsrList(){
        return usrList;
    }

    public static void setUserLogin_list(List<UserLogin_list> x) {
        user_login_list = x;
    }
    public static List<UserLogin_list> getUserLogin_list(){
        return user_login_list;
    }

    /**
     * The key accessors below work on the current settingList. Each getter returns null when its
     * key is absent, and each setter changes memory only, until updateSettingsFile writes a map.
     */
    public static String getDeviceNo(){
        return settingList.get("device_no");
    }

    public static void setDeviceNo(String x) {
        settingList.put("device_no", x);
    }

    public static String getServerMode(){
        return settingList.get("server_mode");
    }

    public static void setServerMode(String x) {
        settingList.put("server_mode", x);
    }

    public static String getServer(){
        return settingList.get("server");
    }

    public static void setServer(String x) {
        settingList.put("server", x);
    }

    public static String getUser(){
        return settingList.get("user");
    }

    public static void setUser(String x) {
        settingList.put("user", x);
    }

    public static String getPassword(){
        return settingList.get("password");
    }

    public static void setPassword(String x) {
        settingList.put("password", x);
    }

    public static String getPath(){
        return settingList.get("path");
    }

    public static void setPath(String x) {
        settingList.put("path", x);
    }

    public static WorkMode getWorkMode() {
        return workMode;
    }

    public static void setWorkMode(WorkMode workMode) {
        Settings.workMode = workMode;
    }

    /**
     * Deletes UserInfo.csv, MngInfo.csv and Settings.csv from the given directory and leaves the
     * in-memory maps as they are.
     */
    public static void removeAllFile(File path){
        File file;
        String [] fileArray = { Settings.getUserInfo(), Settings.getManagementInfo(), Settings.getSettingInfo() };

        for (String fileName : fileArray) {
            file = new File(path, fileName);

            // The else pairs with the inner if, so it logs only a failed delete, and a file that
            // does not exist logs nothing.
            if (file.exists())
                if (file.delete())
                    Log.i(context.getString(R.string.tag), "file removed :" + fileName);
                else
                    Log.i(context.getString(R.string.tag), "remove failed :" + fileName);
        }
    }

    /**
     * Keeps Settings.csv, so the server settings remain and a later init finds the other two files
     * missing and downloads them again.
     */
    public static void removeAllFileExceptSettings(File path){
        File file;
        String [] fileArray = { Settings.getUserInfo(), Settings.getManagementInfo() };

        for (String fileName : fileArray) {
            file = new File(path, fileName);

            if (file.exists())
                if (file.delete())
                    Log.i(context.getString(R.string.tag), "file removed :" + fileName);
                else
                    Log.i(context.getString(R.string.tag), "remove failed :" + fileName);
        }
    }

    /**
     * These getters expose the fixed names above to other classes.
     */
    public static String getLogPath() {
        return LOG_PATH;
    }

    public static String getManagementInfo() {
        return MANAGEMENT_INFO;
    }

    public static String getSettingInfo() {
        return SETTING_INFO;
    }

    public static String getSettingPath() {
        return SETTING_PATH;
    }

    public static String getUserInfo() {
        return USER_INFO;
    }

}
