/*
 * Drives the settings screen through Robolectric. It reaches the screen from the login screen,
 * fills its fields and presses its buttons, then checks the dialogs or toasts shown and the config
 * files written under files. The HTTP and FTP setup tests download from the local servers held in
 * servers, first making the download fail to see the error. The last test calls the Settings
 * readers and writers directly, without the screen. Helpers such as launch, next, dialogMessage,
 * waitFor and installConfig come from AppTest.
 */
package com.bravonor.bta500;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;

import com.bravonor.bta500.lib.Settings;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import stubs.Servers;

/** J7 to J10 and J27: the settings screen, first setup over HTTP and FTP, and the config files. */
public class SettingsTest extends AppTest {
    /**
     * Launches the login screen with an explicit intent for MainActivity.
     */
    private MainActivity start() {
        return launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /**
     * Seven clicks on the main title are what open the settings screen here; next then hands back
     * the SettingsActivity that those clicks started.
     */
    private SettingsActivity openSettings() {
        MainActivity main = start();
        for (int i = 0; i < 7; i++) main.findViewById(R.id.lbl_main_title).performClick();
        return next(main, SettingsActivity.class);
    }

    private static void type(SettingsActivity settings, int id, String value) {
        ((TextView) settings.findViewById(id)).setText(value);
    }

    /**
     * Reads a config file the app wrote under files, decoded with the platform's default charset.
     */
    private String file(String name) throws IOException {
        return new String(Files.readAllBytes(new File(files, name).toPath()));
    }

    @Test
    public void storedSettingsAreShownAndSubmitOrCancelAsked() throws Exception {
        installConfig();
        // Settings.csv is written after installConfig, so its values are the ones the screen must
        // show: FTP mode and server 10.0.0.9.
        Files.write(new File(files, "Settings.csv").toPath(), "server_mode,FTP\nserver,10.0.0.9\npath,cfg\n".getBytes());
        SettingsActivity settings = openSettings();
        assertEquals("10.0.0.9", text(settings, R.id.txt_server));
        assertTrue(((RadioButton) settings.findViewById(R.id.rd_ftp)).isChecked());

        type(settings, R.id.txt_server, "10.0.0.10");
        settings.findViewById(R.id.btn_settings_cancel).performClick();
        assertTrue(settings.isFinishing());
        assertTrue(file("Settings.csv").contains("server,10.0.0.9\n"));

        // A fresh screen is opened because the cancelled one is finishing.
        settings = openSettings();
        type(settings, R.id.txt_server, "10.0.0.10");
        // Submit saves at once: the confirmation appears, and the file and the held server already
        // carry the new value. Pressing the dialog's positive button then closes the screen.
        settings.findViewById(R.id.btn_settings_submit).performClick();
        assertEquals("Settings saved.", dialogMessage());
        assertTrue(file("Settings.csv").contains("server,10.0.0.10\n"));
        assertEquals("10.0.0.10", Settings.getServer());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void firstSetupOverHttpDownloadsTheConfig() throws Exception {
        SettingsActivity settings = openSettings();
        // Without installConfig the screen starts in HTTP mode, and the mode label reads HTTP.
        assertTrue(((RadioButton) settings.findViewById(R.id.rd_http)).isChecked());
        assertEquals("HTTP", text(settings, R.id.txt_server_mode));
        // For HTTP the server field takes a full URL with scheme and port, and the path names the
        // folder from which the web server serves the config files.
        type(settings, R.id.txt_server, "http://127.0.0.1:" + servers.webPort);
        type(settings, R.id.txt_path, Servers.CONFIG_PATH);
        // Stopping the web server first makes the submit fail with the HTTP connection error
        // toast. The toast is awaited with waitFor rather than asserted at once.
        servers.webApi.stop();
        settings.findViewById(R.id.btn_settings_submit).performClick();
        waitFor(() -> "HTTP connection error! ".equals(ShadowToast.getTextOfLatestToast()));

        // The server restarts on the same port, so the server text typed above still points at it.
        servers.webApi.start(servers.webPort);
        settings.findViewById(R.id.btn_settings_submit).performClick();
        assertTrue(dialogMessage().startsWith("Operation completed. Restart"));
        // The downloaded MngInfo.csv carries a web API address built from this same port, so the
        // file came from this server.
        assertTrue(file("MngInfo.csv").contains("web_api,http://127.0.0.1:" + servers.webPort + "/api"));
        assertTrue(file("UserInfo.csv").contains("U001,Anan"));

        // The next start reads them.
        MainActivity main = start();
        // The downloaded shift_code value A|B| gives two shifts, so the trailing bar adds no empty
        // entry. The workshop list is set later and is awaited.
        assertEquals(2, ((Spinner) main.findViewById(R.id.ddl_shift_code)).getAdapter().getCount());
        waitFor(() -> ((Spinner) main.findViewById(R.id.ddl_work_shop_no)).getAdapter() != null);
    }

    @Test
    public void firstSetupOverFtpDownloadsBothFilesOrShowsTheError() throws Exception {
        SettingsActivity settings = openSettings();
        // Clicking the FTP radio button switches the mode label to FTP.
        settings.findViewById(R.id.rd_ftp).performClick();
        assertEquals("FTP", text(settings, R.id.txt_server_mode));
        // For FTP the server field is host:port without a scheme, and a user and password are
        // needed.
        type(settings, R.id.txt_server, "127.0.0.1:" + servers.ftpPort);
        type(settings, R.id.txt_user, Servers.FTP_USER);
        // A wrong password must end in a toast that starts with FTP error!, awaited like the HTTP
        // one.
        type(settings, R.id.txt_password, "wrong");
        type(settings, R.id.txt_path, Servers.CONFIG_PATH);
        settings.findViewById(R.id.btn_settings_submit).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("FTP error! "));

        // With the right password the same submit downloads both files, and Settings.csv then
        // records FTP as the mode.
        type(settings, R.id.txt_password, Servers.FTP_PASSWORD);
        settings.findViewById(R.id.btn_settings_submit).performClick();
        assertTrue(dialogMessage().startsWith("Operation completed. Restart"));
        // printer_server_port equals the port of the printer server actually started, so the file
        // came through FTP from that setup.
        assertTrue(file("MngInfo.csv").contains("printer_server_port," + servers.printerPort));
        assertTrue(file("UserInfo.csv").contains("U002,Boon"));
        assertTrue(file("Settings.csv").contains("server_mode,FTP"));
    }

    @Test
    public void restoreDefaultFactoryRemovesWhatWasChosen() throws Exception {
        // Each restore choice is paired with a row of kept flags for MngInfo.csv, UserInfo.csv and
        // Settings.csv. Neutral keeps all three, negative removes the first two and keeps
        // Settings.csv, and positive removes all three.
        int[] buttons = {DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE};
        boolean[][] kept = {{true, true, true}, {false, false, true}, {false, false, false}};
        for (int i = 0; i < buttons.length; i++) {
            // installConfig runs again in every round, because the round before may have removed
            // the files.
            installConfig();
            SettingsActivity settings = openSettings();
            settings.findViewById(R.id.btn_restore_default_factory).performClick();
            Dialog ask = ShadowDialog.getLatestDialog();
            ((AlertDialog) ask).getButton(buttons[i]).performClick();
            idle();
            String[] names = {"MngInfo.csv", "UserInfo.csv", "Settings.csv"};
            for (int f = 0; f < names.length; f++) assertEquals(names[f], kept[i][f], new File(files, names[f]).exists());
            // The completion message is checked only for the two choices that remove files.
            if (i > 0) assertEquals("Operation completed. Need to restart the application.", dialogMessage());
        }
    }

    @Test
    public void configFilesAreReadByTheirRules() throws Exception {
        start();
        // Settings.csv is written as key,value lines and read back; a line without a value is left out.
        java.util.HashMap<String, String> values = new java.util.HashMap<>();
        values.put("server", "http://a:1");
        values.put("user", "");
        Settings.updateSettingsFile(values, files.getAbsolutePath());
        // Clearing the held map first makes the asserts depend on what readSettingFile finds in
        // the file, not on values left in memory by updateSettingsFile.
        Settings.setSettingList(new java.util.HashMap<>());
        Settings.readSettingFile(files);
        assertEquals("http://a:1", Settings.getServer());
        assertFalse(Settings.getSettingList().containsKey("user"));

        // A management file with no usable line is an error, so that start-up fetches it again.
        Files.write(new File(files, "MngInfo.csv").toPath(), "no value here\n".getBytes());
        // readManagementFile must throw IOException, and the management map must stay empty
        // afterwards.
        try {
            Settings.readManagementFile(files);
            fail();
        } catch (IOException expected) {
            assertTrue(Settings.getMgmtList().isEmpty());
        }

        // J27: a picked folder: key,value lines as the downloads write them, merged into the held maps.
        File picked = tmp.newFolder("picked");
        Files.write(new File(picked, "MngInfo.csv").toPath(), "web_api,http://b:2\nshift_code,A|\n".getBytes());
        Files.write(new File(picked, "Settings.csv").toPath(), "path,cfg\n".getBytes());
        Files.write(new File(picked, "UserInfo.csv").toPath(), "U009,Nok\n".getBytes());
        // These overloads read through a DocumentFile and a ContentResolver; fromFile lets a plain
        // temp folder serve as the picked folder.
        DocumentFile folder = DocumentFile.fromFile(picked);
        android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Settings.readManagementFile(folder, resolver);
        Settings.readSettingFile(folder, resolver);
        Settings.readUserInfoFile(folder, resolver);
        assertEquals("http://b:2", Settings.getMgmtList().get("web_api"));
        // The value is held raw, trailing bar included.
        assertEquals("A|", Settings.getMgmtList().get("shift_code"));
        assertEquals("cfg", Settings.getPath());
        // The server written earlier survives because the picked Settings.csv has only a path
        // line: reading merges into the held map instead of replacing it.
        assertEquals("http://a:1", Settings.getServer());
        assertEquals("Nok", Settings.getUsrList().get("U009"));
    }
}
