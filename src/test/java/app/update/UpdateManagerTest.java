/*
 * Drives UpdateManager, on its own or through MainActivity, against the loopback server, whose
 * publishUpdate hook sets the version it reports. Each test publishes a version, starts a check,
 * waits for the confirm dialog or toast, and follows the download to the install intent. setUp and
 * tearDown put the published version back to the installed one and reset the stored update prefs
 * and the channel, so tests do not depend on their order.
 */
package app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.galsania.edu.art.Backend.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.support.FileUtil;
import app.support.PrefsStore;
import server.ApiServer;
import tv.galsania.edu.art.Backend;
import tv.galsania.edu.art.R;
import tv.galsania.edu.art.activity.MainActivity;

/**
 * The in-app update against the API replacement, which publishes versions through its test hook.
 * The installed versionCode is 1.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {

    /**
     * The shared server; publishUpdate and stop/start are called on it directly.
     */
    private ApiServer server;
    /**
     * The "update" preferences, where UpdateManager records the version and file name of a
     * downloaded APK.
     */
    private SharedPreferences updatePrefs;

    @Before
    public void setUp() throws Exception {
        server = Backend.server();
        // Publishing version 1, the installed versionCode, means no update is offered unless a
        // test publishes a higher one. The second argument is 0 here and 1 in the forced-update
        // test.
        server.publishUpdate(1, 0);
        PrefsStore.getInstance().clearSessionId();
        ShadowDialog.reset();
        updatePrefs = RuntimeEnvironment.getApplication().getSharedPreferences("update", Context.MODE_PRIVATE);
        // Clearing the prefs removes any record of an already downloaded APK, so a download is not
        // skipped by accident.
        updatePrefs.edit().clear().commit();
    }

    @After
    public void tearDown() {
        server.publishUpdate(1, 0);
        // Puts the channel back after the test that sets another channel.
        PrefsStore.getInstance().setChannelString("default");
    }

    /**
     * A bare Activity is enough for the manual check and avoids MainActivity's own automatic
     * check.
     */
    private Activity checkManually() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        new UpdateManager(a).checkUpdateManually();
        return a;
    }

    private Dialog waitForDialog() throws Exception {
        // Runs the main looper until some dialog has been shown, so the server's reply has been
        // handled.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Waits until the activity finishes after the install intent, and returns that intent. */
    private Intent installIntent(Activity a) throws Exception {
        // The activity finishing is the sign that the install step has run. Other started
        // activities are skipped until the ACTION_VIEW one.
        waitFor(a::isFinishing);
        Intent install = shadowOf(a).getNextStartedActivity();
        while (!Intent.ACTION_VIEW.equals(install.getAction())) {
            install = shadowOf(a).getNextStartedActivity();
        }
        // The install intent must carry the APK MIME type for the package installer to take it.
        assertEquals("application/vnd.android.package-archive", install.getType());
        return install;
    }

    @Test
    public void mainScreenFindsNewerVersionThenDownloadsAndInstalls() throws Exception {
        server.publishUpdate(2, 0);
        // MainActivity runs the silent check at startup, so no manual call is made here.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog confirm = waitForDialog();
        assertEquals("修复了一些问题。", ((TextView) confirm.findViewById(R.id.content)).getText().toString());
        // A non-forced update leaves the cancel button visible.
        assertEquals(View.VISIBLE, confirm.findViewById(R.id.cancel).getVisibility());
        confirm.findViewById(R.id.ok).performClick();

        // Confirming replaces the dialog with a download progress AlertDialog. Its positive button
        // stays visible when the update is not forced.
        AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, progress.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        File apk = new File(installIntent(a).getData().getPath());
        // The file name is built from the published version, 2, as 2.0, and the server serves 4096
        // bytes.
        assertEquals("EnjoyArt_2.0.apk", apk.getName());
        assertEquals(4096, apk.length());
        // After the download, the prefs record both the version and the file name, which the
        // stored-APK test relies on.
        assertEquals(2, updatePrefs.getInt("version", 0));
        assertEquals(apk.getName(), updatePrefs.getString("filename", null));
    }

    @Test
    public void listedChannelGetsNoSilentCheck() throws Exception {
        server.publishUpdate(2, 0);
        // With this channel, MainActivity must make no silent check at all.
        PrefsStore.getInstance().setChannelString("haier");
        Robolectric.buildActivity(MainActivity.class).setup();
        // Gives about four seconds of real time, running the looper every 50 ms, for any check
        // reply to arrive. No dialog may appear in that time.
        for (long end = System.currentTimeMillis() + 4000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void storedApkOfThatVersionIsInstalledWithoutDownload() throws Exception {
        server.publishUpdate(2, 0);
        // Creates an empty file in the app's tmp dir and records it in the prefs as the download
        // of version 2. This is the same version the server now publishes.
        File apk = new File(FileUtil.getDir(RuntimeEnvironment.getApplication(), "tmp", true), "stored.apk");
        new FileOutputStream(apk).close();
        updatePrefs.edit().putInt("version", 2).putString("filename", "stored.apk").commit();

        Activity a = checkManually();
        AlertDialog offer = (AlertDialog) waitForDialog();
        // In this offer the negative button installs the stored file; the install intent must
        // point at that file, with no download.
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(apk.getAbsolutePath(), installIntent(a).getData().getPath());
    }

    @Test
    public void sameVersionSaysNoUpdate() throws Exception {
        // The server still publishes version 1, equal to the installed one, so a toast must say
        // there is no update and no dialog may be shown.
        Activity a = checkManually();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(a.getString(R.string.update_no_avaliable), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void forcedUpdateOffersNoCancel() throws Exception {
        // Second argument 1 marks the update as forced. The confirm dialog hides cancel, and the
        // progress dialog hides both of its buttons.
        server.publishUpdate(2, 1);
        Activity a = checkManually();
        Dialog confirm = waitForDialog();
        assertEquals(View.GONE, confirm.findViewById(R.id.cancel).getVisibility());
        confirm.findViewById(R.id.ok).performClick();
        AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, progress.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        assertEquals(View.GONE, progress.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        // A forced update must still finish with the install intent.
        installIntent(a);
    }

    @Test
    public void failedDownloadIsReportedInANotification() throws Exception {
        server.publishUpdate(2, 0);
        Activity a = checkManually();
        Dialog confirm = waitForDialog();
        // Stopping the server after the offer and before confirming makes the download fail.
        server.stop();
        try {
            confirm.findViewById(R.id.ok).performClick();
            NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
            // The failure shows up as a notification, and the activity stays open.
            waitFor(() -> shadowOf(nm).size() > 0);
            assertFalse(a.isFinishing());
        } finally {
            // Restarts the server because every test shares it through Backend.
            server.start();
        }
    }
}
