package com.bravonor.bta500;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.bravonor.bta500.lib.KeyMapping;
import com.keyence.autoid.sdk.scan.ScanManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.Servers;

/**
 * Runs the app under Robolectric against the stand-in servers, started in-process for each test.
 * Screens are opened the way the app opens them, and input comes through views, keys and the
 * scanner stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected Servers servers;
    protected File files;
    private final Map<Activity, ActivityController<?>> screens = new LinkedHashMap<>();

    @Before
    public void startServers() throws Exception {
        servers = new Servers().start(tmp.newFolder("stubs"), 0, 0, 0);
        files = RuntimeEnvironment.getApplication().getFilesDir();
    }

    @After
    public void stopAll() throws Exception {
        for (ActivityController<?> screen : screens.values()) {
            try {
                screen.pause().stop().destroy();
            } catch (Exception ignored) {
            }
        }
        servers.stop();
    }

    /** The config files as a finished setup over HTTP leaves them in the app's files folder. */
    protected void installConfig() throws Exception {
        for (String name : new String[]{"MngInfo.csv", "UserInfo.csv"}) {
            Files.copy(new File(tmp.getRoot(), "stubs/config/" + name).toPath(), new File(files, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Files.write(new File(files, "Settings.csv").toPath(), ("server_mode,HTTP\nserver,http://127.0.0.1:" + servers.webPort + "\npath,config\n").getBytes());
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    /** Follows the screen that from started, pausing from as the system would. */
    protected <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        screens.get(from).pause();
        return launch(type, intent);
    }

    /** Ends a finished screen; the one under it comes back to the front. */
    protected void close(Activity activity) {
        assertTrue(activity.isFinishing());
        screens.remove(activity).pause().stop().destroy();
        ActivityController<?> under = null;
        for (ActivityController<?> screen : screens.values()) under = screen;
        under.resume();
        idle();
    }

    /** Waits for the screen's alert popup to show the message, then closes it with ENT. */
    protected static void alert(Activity activity, String message) throws InterruptedException {
        try {
            waitFor(() -> activity.findViewById(R.id.popupLayout2).getVisibility() == android.view.View.VISIBLE
                    && message.equals(text(activity, R.id.popupLayout2_txt)));
        } catch (AssertionError e) {
            assertEquals(message, text(activity, R.id.popupLayout2_txt));
        }
        key(activity, KeyMapping.ENT);
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.popupLayout2).getVisibility());
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main thread run until the condition holds, for at most ten seconds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            idle();
            if (condition.getAsBoolean()) return;
        }
        throw new AssertionError("timed out");
    }

    protected static void waitForText(Activity activity, int id, String expected) throws InterruptedException {
        waitFor(() -> expected.equals(text(activity, id)));
    }

    /** Lets replies that nothing on the screen waits for arrive. */
    protected static void settle() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Thread.sleep(10);
            idle();
        }
    }

    protected static void scan(String data) {
        ScanManager.trigger(data, "QR");
        idle();
    }

    protected static void key(Activity activity, KeyMapping key) {
        activity.onKeyUp(key.getId(), new KeyEvent(KeyEvent.ACTION_UP, key.getId()));
        idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The message of the dialog showing last, once one shows it. */
    protected static String dialogMessage() throws InterruptedException {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Logs in through the login screen with one entry a workshop position, all as user. */
    protected MainActivity login(String user, int... workshops) throws Exception {
        installConfig();
        MainActivity main = launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        Spinner ws = main.findViewById(R.id.ddl_work_shop_no);
        waitFor(() -> ws.getAdapter() != null);
        ListView list = main.findViewById(R.id.view_user);
        for (int i = 0; i < workshops.length; i++) {
            ((TextView) main.findViewById(R.id.txt_user_code)).setText(user);
            ws.setSelection(workshops[i]);
            main.findViewById(R.id.btn_add).performClick();
            int entries = i + 1;
            waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == entries);
        }
        main.findViewById(R.id.btn_login).performClick();
        return main;
    }
}
