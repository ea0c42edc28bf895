/*
 * Checks the helpers under the app's jobs: finding article image links and rewriting them to
 * downloaded files, a newer user-details load taking over from one still going, saving and reading
 * a map keyed by ProcessItem, the completeness rule for download progress, and the run order of
 * PriorityThreadPoolExecutor. Only the user-details test needs a started activity; the rest call
 * the injected helpers or classes directly.
 */
package com.qualeto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import com.qualeto.android.activity.BaseOfflineDownloadSettingActivity;
import com.qualeto.android.activity.MainActivity;
import com.qualeto.android.activity.domain.ProcessItem;
import com.qualeto.android.activity.domain.UserDetailInfo;
import com.qualeto.android.activity.task.LoadUserDetailInfoTask;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.model.service.ArticlePageFactory;
import com.qualeto.android.model.service.ImageDownloadService;
import com.qualeto.android.util.PriorityThreadPoolExecutor;
import com.qualeto.android.util.RunnableWithPriority;
import com.qualeto.android.util.Utils;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.apache.commons.io.FileUtils;
import org.codehaus.jackson.type.TypeReference;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The rules under the jobs (article images, user details, offline settings and progress, the priority pool). */
public class LogicTest extends AppTestBase {

    private static String read(File file) {
        try {
            return FileUtils.readFileToString(file, "UTF-8");
        } catch (java.io.IOException e) {
            // An unreadable or missing file reads as empty, so the polling below keeps waiting.
            return "";
        }
    }

    @Test
    public void articleImagesAreFoundAndRewrittenToTheirDownloadedFiles() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("id", "a101");
        String html = inject(HttpHelper.class).getAsString("reader/article/v3", params);
        Set<String> links = Utils.extractUnprocessedImageLink(html);
        List<String> expected = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            expected.add(server.baseUrl() + "images/a101-" + i + ".png");
        }
        // The three image links come back in document order.
        assertEquals(expected, new ArrayList<>(links));

        inject(ImageDownloadService.class).submit("a101", links, inject(ArticlePageFactory.class).get(), html);
        File cached = new File(app().getCacheDir(), app().getString(R.string.path_article_filename) + "/a101");
        String[] rewritten = { "" };
        idleUntil(() -> {
            // Each file reads once per poll, so all checks see the same text.
            rewritten[0] = read(cached); // read once: the download threads rewrite it in turn
            return expected.stream().allMatch(
                    link -> rewritten[0].contains("src=\"" + Utils.getImageCacheFile(app(), link).getAbsolutePath() + "\""));
        });
        assertTrue(Utils.extractUnprocessedImageLink(rewritten[0]).isEmpty());
        assertTrue(Utils.getImageCacheFile(app(), expected.get(0)).length() > 0);
        assertEquals("the links stay for the gallery", expected, Utils.extractQualetoImageLink(rewritten[0]));
    }

    @Test
    public void aLaterLoadOfUserDetailsTakesOverFromOneStillGoing() {
        MainActivity home = startHome();
        logIn();
        LoadUserDetailInfoTask task = inject(LoadUserDetailInfoTask.class);
        List<String> shown = new CopyOnWriteArrayList<>();
        LoadUserDetailInfoTask.LoadCallback callback = new LoadUserDetailInfoTask.LoadCallback() {
            @Override
            protected void onSuccess(Context context, UserDetailInfo info) {
                shown.add(info.getUser().getScreenName());
            }
        };
        task.execute(home, "老读者", true, callback, true);
        idleUntil(() -> !server.requests("user/popup/profile").isEmpty());
        task.execute(home, "小读者", true, callback, true);
        idleUntil(() -> !shown.isEmpty() && !ShadowDialog.getLatestDialog().isShowing());
        // Only the second load's callback runs, and neither progress dialog is left open.
        assertEquals(List.of("小读者"), shown);
        assertTrue("both progress dialogs closed", ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    @Test
    public void offlineChannelStatesKeyedByProcessItemAreSavedAndReadBack() {
        Map<ProcessItem, Boolean> states = new HashMap<>();
        // A null id in a key must also survive the round trip.
        states.put(new ProcessItem(null, "主页"), true);
        states.put(new ProcessItem("c1", "科技"), false);
        PreferencesHelper prefs = inject(PreferencesHelper.class);
        prefs.save(states, BaseOfflineDownloadSettingActivity.DOWNLOAD_CHANNEL_STATE);
        assertEquals(states, prefs.get(new TypeReference<Map<ProcessItem, Boolean>>() {
        }, BaseOfflineDownloadSettingActivity.DOWNLOAD_CHANNEL_STATE, null));
    }

    @Test
    public void downloadProgressIsCompleteWithinAHundredth() {
        float thirds = 0;
        for (int i = 0; i < 3; i++) {
            thirds += 100f / 3;
        }
        assertTrue(Utils.isComplete(thirds));
        // Three float thirds carry rounding error, yet count as complete and show 100.
        assertEquals(100, Utils.getPercentage(thirds));
        // 99.98 is 0.02 short, more than a hundredth, so it is not complete.
        assertFalse(Utils.isComplete(99.98f));
        assertEquals(99, Utils.getPercentage(99.98f));
    }

    private static final class Job extends RunnableWithPriority<Job> {
        final int order;
        final CountDownLatch gate;
        final List<Integer> ran;

        Job(int order, CountDownLatch gate, List<Integer> ran) {
            this.order = order;
            this.gate = gate;
            this.ran = ran;
        }

        @Override
        public void run() {
            try {
                // Every job blocks until the gate opens, so the later ones are all queued before
                // any runs.
                gate.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            ran.add(order);
        }

        @Override
        public int compareTo(Job other) {
            // A lower order means an earlier run.
            return order - other.order;
        }
    }

    @Test
    public void queuedTasksRunLowestFirstWhetherExecutedOrSubmitted() throws Exception {
        for (boolean submit : new boolean[] { false, true }) {
            // One thread, so job 9 takes it and 3, 1 and 2 wait in the queue.
            PriorityThreadPoolExecutor<Job> pool = new PriorityThreadPoolExecutor<>(1);
            CountDownLatch gate = new CountDownLatch(1);
            List<Integer> ran = new CopyOnWriteArrayList<>();
            for (int order : new int[] { 9, 3, 1, 2 }) { // 9 takes the only thread, the rest queue
                if (submit) {
                    pool.submit(new Job(order, gate, ran));
                } else {
                    pool.execute(new Job(order, gate, ran));
                }
            }
            gate.countDown();
            pool.shutdown();
            assertTrue(pool.awaitTermination(5, TimeUnit.SECONDS));
            // 9 runs first since it already held the thread, then the queue drains lowest first;
            // both execute and submit give this order.
            assertEquals(List.of(9, 1, 2, 3), ran);
        }
    }
}
