/*
 * Exercises the settings screen reached through the home screen's channel menu. It checks that
 * choices for image loading, text size and brightness are stored and that the list and article
 * page follow them. It also covers clearing the cache, posting feedback and the about page.
 * openSettings, open and touch are static so that other tests can reuse them to reach and drive
 * these screens.
 */
package com.qualeto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.qualeto.android.activity.FeedbackActivity;
import com.qualeto.android.activity.MainActivity;
import com.qualeto.android.activity.SettingsActivity;
import java.io.File;
import java.util.List;
import java.util.Map;
import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen, clearing the cache, feedback and about, reached from the home screen. */
public class SettingsTest extends AppTestBase {

    /** Home → channel menu → settings button. */
    static SettingsActivity openSettings(MainActivity home) {
        clickOn(home, "频道");
        clickOn(home, "设置");
        return launch(nextStarted());
    }

    /** Opens what tapping this row of the settings starts. */
    static <T extends Activity> T open(SettingsActivity settings, String row) {
        clickOn(settings, row);
        return launch(nextStarted());
    }

    /** A finger on the seek bar at x. */
    static void touch(SeekBar bar, int action, float x) {
        long t = SystemClock.uptimeMillis();
        // Down and up share one timestamp and a y at half the bar's height, so the touch lands on
        // the bar's track at x.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, bar.getHeight() / 2f, 0));
    }

    @Test
    public void settingsStoreChoicesTheListAndArticlePageFollow() {
        MainActivity home = startHome();
        SettingsActivity settings = openSettings(home);
        // Waits until the cache size has been computed and shown in KB.
        idleUntil(() -> texts(settings).stream().anyMatch(t -> t.matches("\\d+ KB")));
        assertTrue(texts(settings).contains("未登录"));
        // With the default Wi-Fi-only loading, no list thumbnail has been requested yet.
        assertTrue(server.requests().stream().noneMatch(r -> r.path().matches("images/a\\d+-1.png")));

        clickOn(settings, "仅Wi-Fi下加载");
        // Item 1 switches image loading to all networks.
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.selection_list)).performItemClick(1);
        clickOn(settings, "18.0");
        Dialog textSize = ShadowDialog.getLatestDialog();
        ((SeekBar) textSize.findViewById(R.id.seek_bar)).setProgress(50);
        textSize.findViewById(R.id.ok).performClick();
        SeekBar brightness = settings.findViewById(R.id.seek_bar);
        // A touch a quarter of the way along the bar sets the brightness, which the article window
        // later reports as about 0.26.
        touch(brightness, MotionEvent.ACTION_DOWN, brightness.getWidth() / 4f);
        touch(brightness, MotionEvent.ACTION_UP, brightness.getWidth() / 4f);
        assertTrue(texts(settings).containsAll(List.of("所有网络下加载", "20.0")));
        settings.finish();

        // On a mobile network the list now loads the thumbnails it hid before.
        clickOn(home, "科技");
        idleUntil(() -> !server.requests("images/a101-1.png").isEmpty());
        RecordingWebView.loaded.clear();
        clickOn(home, "新款折叠屏手机上手体验");
        Activity article = launch(nextStarted());
        assertEquals(0.26f, article.getWindow().getAttributes().screenBrightness, 0.001f);
        WebView page = article.findViewById(R.id.web_view);
        shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/article.html");
        idleUntil(() -> RecordingWebView.loaded.stream().anyMatch(u -> u.startsWith("javascript:setContent(")));
        // The chosen size reaches the article page as "textSize":20 in the JSON passed to
        // setContent.
        assertTrue(RecordingWebView.loaded.stream().anyMatch(u -> u.startsWith("javascript:setContent(") && u.contains("\"textSize\":20")));

        logIn();
        // After login, the settings show the user's screen name and the logout row.
        assertTrue(texts(openSettings(home)).containsAll(List.of("小读者", "退出登录")));
    }

    @Test
    public void clearingTheCacheKeepsTheUserAndChannelFiles() {
        SettingsActivity settings = openSettings(startHome());
        idleUntil(() -> texts(settings).stream().anyMatch(t -> t.matches("\\d+ KB")));
        File storage = app().getCacheDir();
        // reader_modules must hold files before clearing, so the zero count afterwards shows that
        // clearing removed them.
        assertTrue(new File(storage, "reader_modules").list().length > 0);
        clickOn(settings, "清除缓存");
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        idleUntil(() -> texts(settings).contains("0KB"));
        // Clearing empties reader_modules but keeps the app_user_info and reader_channels files.
        assertEquals(0, FileUtils.listFiles(new File(storage, "reader_modules"), null, true).size());
        assertTrue(new File(storage, "app_user_info").isFile());
        assertTrue(new File(storage, "reader_channels").isFile());
    }

    @Test
    public void feedbackIsPostedWithTheDeviceAccountWhenLoggedOut() {
        // A device account gives feedback an email address while no one is logged in.
        shadowOf(AccountManager.get(app())).addAccount(new Account("owner@example.com", "com.google"));
        FeedbackActivity feedback = open(openSettings(startHome()), "意见反馈");
        TextView send = feedback.findViewById(R.id.right_text_btn);
        // Send stays disabled until text is typed.
        assertFalse(send.isEnabled());
        type(feedback, R.id.edit_box, "字号再大一点");
        clickOn(feedback, "发送");
        idleUntil(feedback::isFinishing);
        assertEquals("感谢你的反馈", toast());
        Map<String, String> posted = server.store.feedback.get(0);
        assertEquals("字号再大一点", posted.get("description"));
        // The email posted is the device account's address.
        assertEquals("owner@example.com", posted.get("email"));
    }

    @Test
    public void aboutOpens() {
        Activity about = open(openSettings(startHome()), "关于我们");
        assertTrue(texts(about).containsAll(List.of("关于我们", about.getString(R.string.layout_about_content))));
    }
}
