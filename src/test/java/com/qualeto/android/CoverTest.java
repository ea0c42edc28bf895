/*
 * Exercises startup. The launcher leads to the cover, which signs the device in with the "first"
 * request, checks for an update, and then opens home. Tests vary the update state, the network and
 * the saved session, then check what was started, which dialogs show, and the server's request
 * log. One test uses a raw ServerSocket that accepts connections but never answers, to hold the
 * update check open. Exits are caught with exitStatus. pressBack is also used by
 * FlushAndExpiryTest.
 */
package com.qualeto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import com.qualeto.android.activity.CoverActivity;
import com.qualeto.android.activity.MainActivity;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.BaseUserService;
import com.qualeto.android.service.AppDownloadService;
import com.qualeto.android.view.ProgressingDialog;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The launcher, the cover with its device sign-in and update check, and leaving. */
public class CoverTest extends AppTestBase {

    /** The cover of a first start, as the launcher leads to it. */
    private static CoverActivity firstCover() {
        launch(launcher());
        // The launcher activity starts the cover; this second launch runs it.
        return launch(nextStarted());
    }

    static void pressBack(Activity activity) {
        // Sends both halves of the key press, so handlers on either action see it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private Dialog updateDialog(String state) {
        server.setUpdate(state, null);
        server.store.releaseNote = "修复了若干问题";
        firstCover();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("修复了若干问题", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        // Exactly one sign-in, made while the cover was showing.
        assertEquals("device signed in under the cover", 1, server.requests("first").size());
        return dialog;
    }

    @Test
    public void supportedVersionOffersTheUpdateAndGoesOnAfterCancel() {
        Dialog dialog = updateDialog("SUPPORT");
        dialog.findViewById(R.id.cancel).performClick();
        // Cancel on a SUPPORT update carries on to home.
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void mustUpdateOffersNoWayOnButTheDownload() {
        Dialog dialog = updateDialog("MUST_UPDATE");
        // MUST_UPDATE hides cancel and ignores back, so the dialog stays up.
        assertEquals(View.GONE, dialog.findViewById(R.id.cancel).getVisibility());
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.ok).performClick();
        assertEquals(AppDownloadService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
        // OK starts the download service and no activity.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void withoutNetworkTheCoverCloses() {
        setNetwork(null);
        CoverActivity cover = firstCover();
        idleUntil(cover::isFinishing);
        assertNull(shadowOf(app()).getNextStartedActivity());
        // Without a network the cover finishes before sending any request.
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void backWhileTheUpdateCheckWaitsLeavesTheAppClosed() throws Exception {
        // a server that takes the requests and never answers
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // Set before launch, so every request of the app goes to the silent socket.
            System.setProperty("qualeto.server.url", "http://127.0.0.1:" + silent.getLocalPort() + "/");
            launch(launcher());
            ActivityController<CoverActivity> cover = Robolectric.buildActivity(CoverActivity.class, nextStarted()).setup();
            List<Socket> asked = new ArrayList<>();
            // accept then fails after 10 s instead of hanging the test.
            silent.setSoTimeout(10_000);
            // Accepts connections until one carries the update check, since other requests can
            // arrive first.
            while (asked.stream().noneMatch(CoverTest::asksForTheUpdate)) {
                asked.add(silent.accept());
            }
            pressBack(cover.get());
            cover.pause().stop().destroy();
            // After 2.5 s and an idle, nothing has started, so the pending check does not open
            // home once the cover is gone.
            Thread.sleep(2500);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadowOf(app()).getNextStartedActivity());
            // Closing the sockets ends the app's waiting connections.
            for (Socket s : asked) {
                s.close();
            }
        }
    }

    /** Whether the request on this connection is the update check (not another test's late call). */
    private static boolean asksForTheUpdate(Socket s) {
        try {
            // A request line not read within 1 s, or any other read error, counts as not the
            // update check.
            s.setSoTimeout(1000);
            String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
            return line != null && line.contains("android/update");
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    public void withTheCoverSkippedAndNoNetworkHomeCloses() {
        setNetwork(null);
        MainActivity home = launch(new Intent(app(), MainActivity.class).putExtra("skipCover", true));
        idleUntil(home::isFinishing);
        // With the cover skipped, home signs in itself; without a network it closes, and its
        // progress dialog is closed too.
        assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
    }

    @Test
    public void withTheCoverSkippedTheDeviceSignsInUnderAProgressDialog() {
        MainActivity home = launch(new Intent(app(), MainActivity.class).putExtra("skipCover", true));
        idleUntil(() -> texts(home).contains("新款折叠屏手机上手体验"));
        Dialog progress = ShadowDialog.getShownDialogs().get(0);
        assertTrue(progress instanceof ProgressingDialog);
        assertFalse("progress released after sign-in", progress.isShowing());
        String device = server.requests("first").get(0).params().get("device").get(0);
        // The device id sent at sign-in is the identifier the app keeps.
        assertEquals(device, inject(BaseUserService.class).getAppUserInfo().getIdentifier());
    }

    @Test
    public void aRestartUsesTheSavedSessionAndBackOnTheCoverLeavesTheApp() {
        startHome();
        // Dropping the cookie leaves only what was saved to files, as in a new process.
        inject(HttpHelper.class).setCookie(null); // a new process has only the saved files
        MainActivity main = launch(launcher());
        Intent coverIntent = nextStarted();
        // The saved session makes the launcher mark the cover intent authenticated.
        assertTrue(coverIntent.getBooleanExtra("authenticated", false));
        CoverActivity cover = launch(coverIntent);
        pressBack(cover);
        assertTrue(cover.isFinishing());
        assertFalse(main.isFinishing());
        // The saved session needs no second sign-in.
        assertEquals(1, server.requests("first").size());
        // Back on the cover ends the app when its result reaches home.
        assertNotNull(exitStatus(() -> shadowOf(main).receiveResult(coverIntent, shadowOf(cover).getResultCode(), null)));
        assertTrue(main.isFinishing());
    }

    @Test
    public void backOnHomeAsksToExit() {
        MainActivity home = startHome();
        pressBack(home);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.exit_msg),
                ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        // OK on the exit dialog ends the process and finishes home.
        assertNotNull(exitStatus(() -> dialog.findViewById(R.id.ok).performClick()));
        assertTrue(home.isFinishing());
    }
}
