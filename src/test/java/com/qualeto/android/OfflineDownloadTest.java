/*
 * Drives the offline download panel, its settings screen and OfflineDownloadService under
 * Robolectric against the test server. The ServiceController built in openPanel is shared by the
 * helpers. The panel binds to that service, runStartCommand feeds it the start intent the panel
 * sent, and the tests then step or idle the main looper until the panel's rows reflect the
 * service's progress. The tests cover stopping, starting and cancelling channels, storing
 * channels, mode and a daily alarm, the thirty-channel cap, and reading a downloaded article with
 * the network off.
 */
package com.qualeto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.qualeto.android.activity.MainActivity;
import com.qualeto.android.activity.OfflineDownloadActivity;
import com.qualeto.android.activity.OfflineDownloadSettingActivity;
import com.qualeto.android.activity.domain.OfflineDownloadMode;
import com.qualeto.android.activity.domain.ProcessItem;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.service.OfflineDownloadService;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import standin.Store;

/** The offline download panel, its settings and the service, reached from settings. */
public class OfflineDownloadTest extends AppTestBase {

    /**
     * Set by openPanel and read by runStartCommand and the notification check, so openPanel must
     * run first in any test that uses it.
     */
    private ServiceController<OfflineDownloadService> service;

    /**
     * Settings → offline download, confirmed off Wi-Fi. Robolectric hands the panel's connection
     * the binder given here, so the service is created (as the bind would) before the panel binds.
     */
    private OfflineDownloadActivity openPanel(MainActivity home) {
        // Created here so that its onBind can supply the binder Robolectric hands to whoever binds
        // the service's component.
        service = Robolectric.buildService(OfflineDownloadService.class).create();
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), OfflineDownloadService.class),
                service.get().onBind(new Intent(app(), OfflineDownloadService.class)));
        clickOn(SettingsTest.openSettings(home), "离线下载");
        // The ok button of the confirmation dialog is what starts the panel, which nextStarted
        // then picks up.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        return launch(nextStarted());
    }

    /** Runs the start command the panel sends after binding. */
    private void runStartCommand() {
        // A one-element array lets the lambda keep the intent it found. Each call pops a
        // started-service intent, so intents without the processItems extra are consumed and
        // skipped.
        Intent[] start = new Intent[1];
        idleUntil(() -> (start[0] = shadowOf(app()).getNextStartedService()) != null && start[0].hasExtra("processItems"));
        // startCommand with flags 0 and start id 1 runs onStartCommand with that intent, and that
        // is what begins the download.
        service.withIntent(start[0]).startCommand(0, 1);
    }

    /** The texts of this view in each channel row of the panel. */
    private static List<String> column(OfflineDownloadActivity panel, int viewId) {
        ViewGroup rows = panel.findViewById(R.id.channel_list);
        List<String> out = new ArrayList<>();
        // Rows are read in child order, so each result compares against the channel order the
        // panel shows.
        for (int i = 0; i < rows.getChildCount(); i++)
            out.add(String.valueOf(((TextView) rows.getChildAt(i).findViewById(viewId)).getText()));
        return out;
    }

    private static View rowButton(OfflineDownloadActivity panel, int row) {
        return ((ViewGroup) panel.findViewById(R.id.channel_list)).getChildAt(row).findViewById(R.id.button);
    }

    /** Runs the main looper's messages one at a time until the condition holds. */
    private static void stepUntil(BooleanSupplier done) {
        // A 20-second limit makes a condition that never holds fail the test instead of hanging
        // it.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out stepping", System.currentTimeMillis() < deadline);
            // Running a single task before each check lets the condition catch an intermediate
            // state, such as a progress under 100%, before later messages move it on.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    /** Whether a download thread of the service still runs. */
    private static boolean downloading() {
        // True while any live thread has a stack frame whose class name ends with
        // $OfflineDownloadRunnable.
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .anyMatch(f -> f.getClassName().endsWith("$OfflineDownloadRunnable"));
    }

    @Test
    public void panelShowsTheServiceProgressAndStopsStartsAndCancelsChannels() {
        MainActivity home = startHome();
        logIn();
        OfflineDownloadActivity panel = openPanel(home);
        // Logged in, the panel lists the liked-articles entry first and then the four channels.
        // Logged out, as in the next test, only the four channels show.
        assertEquals(List.of("我喜欢的", "主页", "科技", "文化", "生活"), column(panel, R.id.title));
        runStartCommand();
        // The pattern allows one or two digits with no leading zero, so 1% to 99%: the first row
        // has begun but not finished.
        stepUntil(() -> column(panel, R.id.progress).get(0).matches("[1-9]\\d?%"));

        clickOn(panel, "停止下载");
        // Stopping marks every row's button with the cancelled label.
        assertEquals(List.of("已取消", "已取消", "已取消", "已取消", "已取消"), column(panel, R.id.button));
        // Waits for the worker threads to end, so requests counted after this point belong only to
        // the restarted run.
        idleUntil(() -> !downloading());
        int before = server.requests().size();
        // Start, and cancel 生活, before the service handles either.
        panel.findViewById(R.id.button).performClick();
        // Row 4 is the last channel. It is cancelled before the service handles the start, so it
        // must be left out of the run.
        rowButton(panel, 4).performClick();
        assertTrue(texts(panel).containsAll(List.of("0%", "停止下载")));
        assertEquals(List.of("", "", "", "", "已取消"), column(panel, R.id.button));

        idleUntil(() -> texts(panel).contains("100%"));
        assertTrue(texts(panel).contains("开始下载"));
        assertEquals(List.of("", "", "", "", "已取消"), column(panel, R.id.button));
        // When the run finishes, every row's progress text is empty, while the cancelled row keeps
        // its label.
        assertEquals(List.of("", "", "", "", ""), column(panel, R.id.progress));
        // Only requests made since the restart are checked, and none of them may carry obCateId
        // c3, the category of the cancelled row.
        assertTrue(server.requests().subList(before, server.requests().size()).stream()
                .noneMatch(r -> List.of("c3").equals(r.params().get("obCateId"))));
    }

    @Test
    public void settingsStoreChannelsModeAndTheDailyAlarm() {
        OfflineDownloadActivity panel = openPanel(startHome());
        // Not logged in here, so only the four channels are listed.
        idleUntil(() -> column(panel, R.id.title).equals(List.of("主页", "科技", "文化", "生活")));
        clickOn(panel, "设置");
        Intent opened = nextStarted();
        OfflineDownloadSettingActivity setting = launch(opened);
        ViewGroup channels = setting.findViewById(R.id.channel_list);
        idleUntil(() -> channels.getChildCount() == 4);
        // Unchecks the third channel, so it must be absent from the daily intent and, after the
        // settings result, from the panel.
        channels.getChildAt(2).findViewById(R.id.setting_check_box).performClick();
        clickOn(setting, "全部下载");
        // Item 1 of the mode list is the choice later stored as OfflineDownloadMode.ONLY_TEXT.
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.selection_list)).performItemClick(1);
        setting.findViewById(R.id.timing_download).findViewById(R.id.setting_check_box).performClick();
        // Checking the timing box opens a TimePickerDialog, and the test waits for it.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 30);
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        idleUntil(() -> alarms.peekNextScheduledAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // Expects a wake-up RTC alarm at 07:30 local time that repeats every INTERVAL_DAY.
        assertEquals(List.of(AlarmManager.RTC_WAKEUP, 7, 30, AlarmManager.INTERVAL_DAY),
                List.of(alarm.getType(), at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), alarm.getIntervalMs()));
        assertTrue(texts(setting).contains("仅下载文字") && texts(setting).stream().anyMatch(t -> t.endsWith("7:30")));
        // The alarm's PendingIntent holds the service intent, with timingDownload set and only the
        // channels still checked.
        Intent daily = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(OfflineDownloadService.class.getName(), daily.getComponent().getClassName());
        assertTrue(daily.getBooleanExtra("timingDownload", false));
        assertEquals(List.of("主页", "科技", "生活"), daily.<ProcessItem>getParcelableArrayListExtra("processItems")
                .stream().map(ProcessItem::getName).toList());
        assertEquals(OfflineDownloadMode.ONLY_TEXT,
                inject(PreferencesHelper.class).get(OfflineDownloadMode.class, "offline_download_mode", null));
        // the daily run, with no panel bound, stops the service once it is done
        OfflineDownloadService timed = Robolectric.buildService(OfflineDownloadService.class, daily).create().startCommand(0, 1).get();
        idleUntil(() -> shadowOf(timed).isStoppedBySelf());

        setting.findViewById(R.id.timing_download).findViewById(R.id.setting_check_box).performClick();
        // Unchecking the timing box must cancel the alarm, leaving none scheduled.
        idleUntil(() -> alarms.getScheduledAlarms().isEmpty());
        setting.finish();
        // Delivers the settings screen's result code to the panel as a returned result, after
        // which the panel lists only the checked channels.
        shadowOf(panel).receiveResult(opened, shadowOf(setting).getResultCode(), null);
        idleUntil(() -> column(panel, R.id.title).equals(List.of("主页", "科技", "生活")));
    }

    @Test
    public void atMostThirtyChannelsAreChosen() {
        // Adds 30 channels to the four already in the store, 34 in all, which is more than the
        // cap.
        for (int i = 0; i < 30; i++)
            server.store.categories.put("x" + i, new Store.Category("x" + i, "栏目" + i, "cat-c1"));
        OfflineDownloadActivity panel = openPanel(startHome());
        // The panel shows only the first 30 channels.
        idleUntil(() -> column(panel, R.id.title).size() == 30);
        clickOn(panel, "设置");
        OfflineDownloadSettingActivity setting = launch(nextStarted());
        ViewGroup channels = setting.findViewById(R.id.channel_list);
        // The settings list shows all 34 channels, of which the first 30 start checked.
        idleUntil(() -> channels.getChildCount() == 34);
        View thirtyFirst = channels.getChildAt(30).findViewById(R.id.setting_check_box);
        assertTrue(((CheckBox) channels.getChildAt(29).findViewById(R.id.setting_check_box)).isChecked());
        assertFalse(((CheckBox) thirtyFirst).isChecked());
        // Clicking the 31st box must leave it unchecked and show the limit toast.
        thirtyFirst.performClick();
        assertFalse(((CheckBox) thirtyFirst).isChecked());
        assertEquals("最多只能选择30个频道", toast());
    }

    @Test
    public void theServiceKeepsTheChannelsForReadingWithTheNetworkOff() throws Exception {
        MainActivity home = startHome();
        logIn();
        OfflineDownloadActivity panel = openPanel(home);
        runStartCommand();
        idleUntil(() -> texts(panel).contains("100%"));
        // The run asks user/article/get twice.
        assertEquals(2, server.requests("user/article/get").size());
        // Plain site-item requests, those without ord or obCateId, page through with pageMark:
        // none, then 10, then 20, which is three pages.
        assertEquals(Arrays.asList(null, List.of("10"), List.of("20")), server.requests("auto/site/items").stream()
                .filter(r -> !r.params().containsKey("ord") && !r.params().containsKey("obCateId")).map(r -> r.params().get("pageMark")).toList());
        assertTrue(server.requests("batch/item/contents/v3").stream().anyMatch(r -> r.params().get("itemId[]").contains("a202")));
        assertFalse(server.requests("images/a202-1.png").isEmpty());
        String a202 = FileUtils.readFileToString(new File(app().getCacheDir(), "articles/a202"), "UTF-8");
        // The saved HTML of a202 points its image src at the local images directory, not at the
        // default placeholder image.
        assertTrue(a202.contains("src=\"" + new File(app().getCacheDir(), "images").getAbsolutePath()));
        assertFalse(a202.contains("images/default.png"));
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        // The foreground notification's RemoteViews are inflated into a FrameLayout so the final
        // status text and progress can be read.
        View status = shown.contentView.apply(app(), new FrameLayout(app()));
        assertEquals("离线下载完成", ((TextView) status.findViewById(R.id.status_text)).getText().toString());
        assertEquals(100, ((ProgressBar) status.findViewById(R.id.status_progress)).getProgress());

        setNetwork(null);
        // With no network, opening the article must be served from what was downloaded.
        idleUntil(() -> !inject(NetworkHelper.class).isConnected());
        clickOn(home, "文化");
        idleUntil(() -> texts(home).contains("一部老电影的修复故事"));
        clickOn(home, "一部老电影的修复故事");
        WebView page = launch(nextStarted()).findViewById(R.id.web_view);
        // Robolectric does not run the page, so the finished callback is fired by hand to make the
        // activity push its content.
        shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/article.html");
        // The JSON inside the javascript URL escapes slashes as \/, so they are turned back into
        // plain slashes before looking for the cached images path.
        idleUntil(() -> RecordingWebView.loaded.stream().anyMatch(u -> u.startsWith("javascript:setContent(")
                && u.contains("一部老电影的修复故事：")
                && u.replace("\\/", "/").contains(new File(app().getCacheDir(), "images").getAbsolutePath())));
        // No article request reached the server, so the content came from the offline files.
        assertTrue(server.requests("reader/article/v3").isEmpty());
    }
}
