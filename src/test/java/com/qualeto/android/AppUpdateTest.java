/*
 * Drives the update flow from the cover's update dialog through the download service. acceptUpdate
 * tells the server which update answer to give, launches the app, taps the dialog's OK button and
 * then runs the service that the tap started. Each test then checks only the outcome. A good
 * download leads to the installer intent and a notification. A failed download shows a quit dialog
 * when the update is required, and only a toast when it is optional.
 */
package com.qualeto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;
import java.io.File;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Updating from the cover's update dialog through AppDownloadService. */
public class AppUpdateTest extends AppTestBase {

    /** Starts the app with this update answer, taps the dialog's update button and runs the service it starts. */
    private Dialog acceptUpdate(String versionState, String url) {
        // The update answer is set before launching, so the startup check already sees it.
        server.setUpdate(versionState, url);
        launch(launcher());
        // Launching the screen that the launcher started is what brings up the update dialog.
        launch(nextStarted());
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog update = ShadowDialog.getLatestDialog();
        update.findViewById(R.id.ok).performClick();
        // Robolectric does not run started services by itself. The service is therefore built from
        // the next started service intent and given one start command (startId 1). Without this
        // step no download happens.
        Robolectric.buildService(com.qualeto.android.service.AppDownloadService.class,
                shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
        return update;
    }

    @Test
    public void theApkIsDownloadedNotifiedAndHandedToTheInstaller() {
        // Mounted external storage lets the apk be written under the external cache dir, which is
        // where the expected file below is looked for.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With a null url the download goes to download/app.apk, as the request count below
        // checks.
        acceptUpdate("SUPPORT", null);
        Intent[] installer = new Intent[1];
        // The one-element array lets the lambda keep the intent it polled. Started activities
        // whose action is not VIEW are skipped.
        idleUntil(() -> (installer[0] = shadowOf(app()).getNextStartedActivity()) != null
                && Intent.ACTION_VIEW.equals(installer[0].getAction()));
        File apk = new File(app().getExternalCacheDir(), "temp/Qualeto-1.0.apk");
        assertEquals(Uri.fromFile(apk), installer[0].getData());
        assertEquals("application/vnd.android.package-archive", installer[0].getType());
        // The file must hold the whole 22-byte body, so a partial write fails here.
        assertEquals(22, apk.length());
        assertEquals(1, server.requests("download/app.apk").size());
        Notification done = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.notify_download);
        assertEquals("新版本下载完成，点击安装", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's tap intent points at the same apk as the installer intent.
        assertEquals(installer[0].getData(), shadowOf(done.contentIntent).getSavedIntent().getData());
    }

    @Test
    public void aFailedDownloadQuitsWhenTheUpdateIsAMust() {
        // The gone.apk url makes the download fail, as the assertions below expect.
        Dialog update = acceptUpdate("MUST_UPDATE", server.baseUrl() + "download/gone.apk");
        // The latest dialog changes from the update dialog to the failure dialog.
        idleUntil(() -> ShadowDialog.getLatestDialog() != update);
        Dialog quit = ShadowDialog.getLatestDialog();
        assertTrue(quit.isShowing());
        assertEquals("下载失败，请稍后再试", ((TextView) quit.findViewById(R.id.message)).getText().toString());
        assertEquals("退出", ((TextView) quit.findViewById(R.id.ok)).getText().toString());
        // Tapping the quit button ends the app with exit status 0.
        assertEquals(Integer.valueOf(0), exitStatus(() -> quit.findViewById(R.id.ok).performClick()));
        assertFalse(new File(app().getCacheDir(), "app_user_info").exists());
        // For a required update the failure is reported only through the dialog, never as a toast.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aFailedDownloadOnlyToastsWhenTheUpdateIsOptional() {
        Dialog update = acceptUpdate("SUPPORT", server.baseUrl() + "download/gone.apk");
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("下载失败，请稍后再试", toast());
        // The update dialog is still the latest dialog, so no quit dialog was opened.
        assertEquals(update, ShadowDialog.getLatestDialog());
    }
}
