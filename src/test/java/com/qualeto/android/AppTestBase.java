package com.qualeto.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import roboguice.RoboGuice;
import standin.StandInServer;

import com.qualeto.android.activity.LoginActivity;
import com.qualeto.android.activity.MainActivity;
import com.qualeto.android.model.service.BaseUserService;

/** Runs the app in Robolectric against the stand-in server, started afresh for each test. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AppTestBase.TextToast.class, AppTestBase.RecordingWebView.class })
public abstract class AppTestBase {

    /** Toast.makeText as Android makes it for target SDK 17 (a LinearLayout view), which ToastUtil restyles. */
    @Implements(Toast.class)
    public static class TextToast extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            Toast toast = new Toast(context);
            // toast() expects this view to be a ViewGroup whose first child holds the text.
            toast.setView(new LinearLayout(context));
            return toast;
        }
    }

    /** Keeps every URL the app loads into a WebView, "javascript:" calls included. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * This concurrent list can be read while loads are being added. startServer clears it
         * before each test.
         */
        static final List<String> loaded = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            loaded.add(url);
            // Still delegate, so the shadow's own tracking of loaded URLs keeps working.
            super.loadUrl(url);
        }
    }

    protected StandInServer server;

    @Before
    public void startServer() throws Exception {
        // Set APP_LOG to send Android log output to stdout.
        if (System.getenv("APP_LOG") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
        server = StandInServer.start();
        // This is set before any test launches the app, so the app gets this test's server
        // address.
        System.setProperty("qualeto.server.url", server.baseUrl());
        RecordingWebView.loaded.clear();
    }

    @After
    public void stopServer() {
        server.stop();
        // Dropping RoboGuice's injectors gives the next test's app fresh instances.
        RoboGuice.util.reset();
        Thread.setDefaultUncaughtExceptionHandler(null); // ACRA's, which would outlive this app

    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper (and its clock) until the condition holds. */
    protected static void idleUntil(BooleanSupplier done) {
        // There is a 20-second wall-clock limit, checked on each round.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting");
            }
            // Each round advances the main looper and its clock by 10 ms, then sleeps 5 ms so
            // other threads can post their results.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Run whatever the last round queued before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the next activity the app starts, as Android would get its intent. */
    protected static Intent nextStarted() {
        // getNextStartedActivity removes the intent it returns, so the first non-null result must
        // be kept; the array lets the lambda store it.
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Creates and shows the activity an intent names, as Android does with a started intent. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T launch(Intent intent) {
        try {
            // This works only for intents that name an explicit component.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The intent the launcher starts the app with. */
    protected static Intent launcher() {
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    /** Starts the app from its launcher and follows the cover to the home screen. */
    protected MainActivity startHome() {
        Intent launcher = launcher();
        assertNotNull(launcher);
        // The launcher activity and then the cover each start the next screen; the third screen
        // started is home.
        launch(launcher);
        launch(nextStarted());
        MainActivity home = launch(nextStarted());
        // Wait until home shows text and has requested the site items.
        idleUntil(() -> !texts(home).isEmpty() && server.requests("auto/site/items").size() > 0);
        return home;
    }

    protected static <T> T inject(Class<T> type) {
        return RoboGuice.getInjector(app()).getInstance(type);
    }

    /** Taps the shown view with this text (or its nearest clickable parent). */
    protected static void clickOn(Activity activity, String text) {
        View target = clickable(activity.getWindow().getDecorView(), text);
        assertNotNull("nothing clickable shows " + text + " in " + texts(activity), target);
        target.performClick();
        // Run whatever the click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View clickable(View view, String text) {
        // Views that are not visible, along with their children, are skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            // Climb from the matching text to the first clickable ancestor, the view itself
            // included. If none is clickable, the search goes on into the children.
            for (Object v = view; v instanceof View; v = ((View) v).getParent()) {
                if (((View) v).isClickable()) {
                    return (View) v;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = clickable(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Logs the seeded reader in through the login screen, staying where the user was, and waits
     * till the task's progress dialog is gone (its onFinally turns cookies back on).
     */
    protected void logIn() {
        LoginActivity login = launch(new Intent(app(), LoginActivity.class).putExtra("remainInCurrentActivity", true));
        type(login, R.id.email, "reader@example.com");
        type(login, R.id.password, "secret1");
        clickOn(login, login.getString(R.string.login));
        idleUntil(() -> inject(BaseUserService.class).isLoggedIn() && !ShadowDialog.getLatestDialog().isShowing());
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The TextView showing this text in a view and its children, or null. */
    protected static TextView find(View view, String text) {
        // Unlike clickable, this search ignores visibility.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Waits for the latest dialog to show this text and taps it (or its clickable parent, or its list row). */
    protected static void tapInDialog(String text) {
        View[] v = new View[1];
        // Keep the match found during the wait so it need not be searched for again.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && (v[0] = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text)) != null);
        // Climb until reaching a clickable view or a direct child of a list; list rows take item
        // clicks, not performClick.
        while (!v[0].isClickable() && !(v[0].getParent() instanceof AdapterView)) {
            v[0] = (View) v[0].getParent();
        }
        if (v[0].isClickable()) {
            v[0].performClick();
        } else {
            AdapterView<?> list = (AdapterView<?>) v[0].getParent();
            int position = list.getPositionForView(v[0]);
            list.performItemClick(v[0], position, list.getItemIdAtPosition(position));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text ToastUtil put into the latest toast, waiting for one. */
    protected static String toast() {
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        // Child 0 of the toast's view holds the text, as TextToast lays it out.
        return ((TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0)).getText().toString();
    }

    /** Whether the latest toast shows this text. */
    protected static boolean toasted(String text) {
        return ShadowToast.getLatestToast() != null && find(ShadowToast.getLatestToast().getView(), text) != null;
    }

    /** Waits for a toast with this text, then forgets the toasts shown. */
    protected static void toast(String text) {
        idleUntil(() -> toasted(text));
        // Reset the toasts so a later wait cannot match this one again.
        ShadowToast.reset();
    }

    /** Sets the active network: a ConnectivityManager TYPE_*, or null for none. */
    protected static void setNetwork(Integer type) {
        // null clears the active network; otherwise the network reports as connected and
        // available.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(type == null ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, true));
    }

    /** Waits until NetworkHelper's cached network info (2 s) has expired. */
    protected static void networkSettles() throws InterruptedException {
        // This waits 100 ms past the 2-second cache lifetime.
        Thread.sleep(2100);
    }

    /** Runs an action that may end the app, with System.exit trapped; the exit status asked for, or null. */
    @SuppressWarnings("removal")
    protected static Integer exitStatus(Runnable action) {
        Integer[] asked = { null };
        // Every permission is allowed; only exit is intercepted.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                asked[0] = status;
                // Record the status, then throw so the VM does not exit.
                throw new SecurityException("exit trapped");
            }
        });
        try {
            action.run();
        } catch (RuntimeException e) {
            // An exception when no exit was requested is a real failure.
            if (asked[0] == null) {
                throw e;
            }
        } finally {
            // The manager is always removed, so later code can exit normally.
            System.setSecurityManager(null);
        }
        return asked[0];
    }

    /** The texts shown in an activity's window, in layout order. */
    protected static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // Invisible subtrees are skipped, so the list holds only what is shown.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
