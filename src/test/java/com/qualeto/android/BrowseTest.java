/*
 * Tests the home list: the channel menu, a channel's paged list with load-more, pull-to-refresh
 * and the heat sort, the login-gated likes channel, the offline use of saved channels and
 * articles, and the Wi-Fi batch preload. Each test opens home and waits for a known title. It then
 * acts through menu taps, raw touch events or list selection, and checks the screen against the
 * request parameters the server recorded. Touch mode is turned on before every test.
 */
package com.qualeto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.qualeto.android.activity.LoginActivity;
import com.qualeto.android.activity.MainActivity;
import com.qualeto.android.activity.domain.ImageLoadMode;
import com.qualeto.android.activity.domain.ReaderChannel;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.view.XListView;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowInstrumentation;
import standin.StandInServer;
import standin.Store;

/** The channel menu, browsing and the Wi-Fi preload. */
public class BrowseTest extends AppTestBase {

    /** A user's device is in touch mode (the list's setSelection(0) then keeps its pull header). */
    @Before
    public void touchMode() {
        // This runs before each test, so every list in it behaves as it does on a device.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
    }

    private MainActivity home() {
        MainActivity home = startHome();
        idleUntil(() -> texts(home).contains("新款折叠屏手机上手体验"));
        return home;
    }

    static void selectChannel(MainActivity home, String name) {
        clickOn(home, home.getString(R.string.layout_channels));
        clickOn(home, name);
    }

    private static int rows(MainActivity home) {
        // The XListView count includes a header row and a footer row. A first page of 10 articles
        // therefore counts 12 and gives 10.
        return ((XListView) home.findViewById(R.id.reader_list)).getCount() - 2; // header and footer
    }

    private Map<String, List<String>> lastItemsRequest() {
        List<StandInServer.Request> list = server.requests("auto/site/items");
        // The params of the last request show what the most recent list load asked for.
        return list.get(list.size() - 1).params();
    }

    private static void pullToRefresh(MainActivity home) {
        XListView list = home.findViewById(R.id.reader_list);
        // All three events share one timestamp. The 300-pixel drag down from y 100 to y 400, then
        // release, is the pull gesture.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 100, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, 400, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 400, 0));
    }

    @Test
    public void aChannelListsItsArticlesAndLoadsMoreUntilTheLastPage() {
        MainActivity home = home();
        clickOn(home, home.getString(R.string.layout_channels));
        List<String> menu = texts(home);
        assertEquals(List.of("我喜欢的", "主页", "科技", "文化", "生活"),
                menu.subList(menu.indexOf("我喜欢的"), menu.indexOf("生活") + 1));
        clickOn(home, "科技");
        idleUntil(() -> texts(home).contains("人工智能如何改变日常生活"));
        // The chosen channel is requested with obCateId c1.
        assertEquals(List.of("c1"), lastItemsRequest().get("obCateId"));
        List<String> shown = texts(home);
        assertEquals("科技", shown.get(1));
        // title, time, likes (users and devices), comments (ours and Weibo's); on a mobile network no thumbnail
        assertEquals(List.of("新款折叠屏手机上手体验", "5分钟前", "4", "6"), shown.subList(2, 6));
        // On a mobile network the row's thumbnail view is gone.
        assertEquals(View.GONE, home.findViewById(R.id.content_thumbnail).getVisibility());
        assertEquals(10, rows(home));

        XListView list = home.findViewById(R.id.reader_list);
        list.setSelection(list.getCount() - 1);
        idleUntil(() -> texts(home).contains(home.getString(R.string.xlistview_footer_hint)));
        // Tapping the footer asks for pageMark 10, the count already shown. This brings the list
        // to 12 rows, and the footer hint then disappears because there are no more pages.
        clickOn(home, home.getString(R.string.xlistview_footer_hint));
        idleUntil(() -> rows(home) == 12);
        assertEquals(List.of("10"), lastItemsRequest().get("pageMark"));
        assertTrue("no more pages", !texts(home).contains(home.getString(R.string.xlistview_footer_hint)));
        // No batch content request is made off Wi-Fi, in contrast with the preload test.
        assertTrue(server.requests("batch/item/contents/v3").isEmpty());
    }

    @Test
    public void pullToRefreshShowsNewArticlesAndTheMainChannelSortsByHeat() {
        MainActivity home = home();
        // The new item is stamped now, so the refresh shows it.
        server.store.items.put("a999", new Store.Item("a999", "c2", "刚刚发布的新闻", "示例文化网",
                System.currentTimeMillis(), List.of("a101-1"), List.of("正文")));
        // ALL_NETWORK image mode shows thumbnails without Wi-Fi.
        inject(PreferencesHelper.class).save(ImageLoadMode.ALL_NETWORK, R.id.image_load_mode);
        pullToRefresh(home);
        idleUntil(() -> texts(home).contains("刚刚发布的新闻"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.content_thumbnail).getVisibility());

        home.findViewById(R.id.sort_by).performClick();
        // The sort menu is a popup, and its child 1 is the hot sort.
        ViewGroup sorts = (ViewGroup) shadowOf(app()).getLatestPopupWindow().getContentView();
        assertEquals(home.getString(R.string.layout_sort_by_hot), ((TextView) sorts.getChildAt(1)).getText().toString());
        sorts.getChildAt(1).performClick();
        idleUntil(() -> texts(home).contains("国产芯片迎来新突破"));
        assertEquals(List.of("HOT_DESC"), lastItemsRequest().get("ord"));
        List<String> hot = texts(home); // the hotter article of 42 minutes ago before that of 16
        assertTrue(hot.indexOf("国产芯片迎来新突破") < hot.indexOf("博物馆夜场开放受欢迎"));
    }

    @Test
    public void myLikesAskForALoginThenListTheLikedArticles() throws Exception {
        MainActivity home = startHome();
        selectChannel(home, "我喜欢的");
        // Without a login, picking the likes channel opens the login screen.
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        logIn();
        List<Store.Action> liked = new ArrayList<>(server.store.likes);
        // The likes are emptied, so the first load after login shows the empty hint.
        server.store.likes.clear();
        selectChannel(home, "我喜欢的");
        idleUntil(() -> home.findViewById(R.id.no_like_items_hint).getVisibility() == View.VISIBLE);

        // Liked elsewhere since: the saved list is fresh but empty, so the server's list shows and is saved.
        server.store.likes.addAll(liked);
        MainActivity again = launch(new Intent(app(), MainActivity.class).putExtra("skipCover", true));
        selectChannel(again, "我喜欢的");
        idleUntil(() -> texts(again).contains("示例科技网"));
        // Request 1 is the new activity's load, so the saved empty list did not stop the fetch.
        StandInServer.Request likes = server.requests("user/article/get").get(1);
        assertEquals(List.of("reader"), likes.params().get("u"));
        assertEquals(5, rows(again));
        assertEquals(View.GONE, again.findViewById(R.id.no_like_items_hint).getVisibility());
        // The server's list is saved under reader/reader_modules/ using the channel's name.
        File saved = new File(app().getCacheDir(), "reader/reader_modules/" + ReaderChannel.MY_LIKES.getName());
        assertTrue(FileUtils.readFileToString(saved, "UTF-8").contains("示例科技网"));
    }

    @Test
    public void offlineTheSavedChannelsAndArticlesShowWhateverTheirAge() throws Exception {
        home();
        // Every cached file is aged 13 hours before going offline.
        long old = System.currentTimeMillis() - 13 * 3600 * 1000L;
        for (File f : FileUtils.listFiles(app().getCacheDir(), null, true)) {
            f.setLastModified(old);
        }
        setNetwork(null);
        networkSettles();
        MainActivity home = launch(new Intent(app(), MainActivity.class).putExtra("skipCover", true));
        idleUntil(() -> texts(home).contains("新款折叠屏手机上手体验"));
        clickOn(home, home.getString(R.string.layout_channels));
        assertTrue(texts(home).containsAll(List.of("科技", "文化", "生活")));
        // There is still only one request of each, so the aged saved files were shown.
        assertEquals(1, server.requests("auto/site/categories").size());
        assertEquals(1, server.requests("auto/site/items").size());
    }

    @Test
    public void onWifiTheListedArticlesArePreloaded() throws Exception {
        setNetwork(ConnectivityManager.TYPE_WIFI);
        MainActivity home = startHome();
        File article = new File(app().getCacheDir(), home.getString(R.string.path_article_filename) + "/a104");
        idleUntil(article::exists);
        // The first batch request asks for 10 article ids at once.
        assertEquals(10, server.requests("batch/item/contents/v3").get(0).params().get("itemId[]").size());
        assertTrue(FileUtils.readFileToString(article, "UTF-8").contains("五款实用的效率工具推荐"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.content_thumbnail).getVisibility());
    }
}
