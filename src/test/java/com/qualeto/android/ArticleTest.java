package com.qualeto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.qualeto.android.activity.ArticleActivity;
import com.qualeto.android.activity.ImageGalleryActivity;
import com.qualeto.android.activity.MainActivity;
import com.qualeto.android.activity.ShareActivity;
import com.qualeto.android.activity.UserListActivity;
import com.qualeto.android.activity.WebViewActivity;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.URLEncoder;
import java.util.List;
import org.apache.commons.io.FileUtils;
import org.codehaus.jackson.type.TypeReference;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import standin.Store;

/** Reading an article from the home list; the page's script is played by the test. */
public class ArticleTest extends AppTestBase {

    /**
     * This title finds the article's row on the home list, and it is also the expected share
     * subject.
     */
    static final String A101 = "新款折叠屏手机上手体验";

    /** Taps the article row on the home list; the page then finishes loading article.html. */
    static ArticleActivity open(MainActivity home, String title) {
        idleUntil(() -> texts(home).contains(title));
        clickOn(home, title);
        ArticleActivity article = launch(nextStarted());
        WebView web = article.findViewById(R.id.web_view);
        // The shadow WebView does not run the page, so the finish callback is fired by hand. This
        // lets the activity go on as if article.html had loaded.
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/article.html");
        return article;
    }

    /** What the page's script does: navigates to qualeto://hybrid?info={action, args}. */
    static void page(ArticleActivity article, String action, String args) throws Exception {
        WebView web = article.findViewById(R.id.web_view);
        // The payload is URL-encoded JSON holding the action and the raw args. A true result means
        // the activity took the hybrid URL instead of letting the WebView navigate.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "qualeto://hybrid?info="
                + URLEncoder.encode("{\"action\":\"" + action + "\",\"args\":" + args + "}", "UTF-8")));
    }

    /** The argument of the latest call of this page function, waiting for the call. */
    static String js(String function) {
        // For setContent the prefix is "javascript:setContent(". A loaded URL
        // "javascript:setContent({...})" then yields "{...}" once the prefix and the closing
        // parenthesis are cut off.
        String prefix = "javascript:" + function + "(";
        String[] last = new String[1];
        idleUntil(() -> {
            // Each poll scans the whole list, so last[0] ends as the latest match. Any earlier
            // match also ends the wait, which is why tests clear the list before waiting for a
            // repeated call.
            for (String url : RecordingWebView.loaded)
                if (url.startsWith(prefix))
                    last[0] = url.substring(prefix.length(), url.length() - 1);
            return last[0] != null;
        });
        return last[0];
    }

    /** Waits for the latest dialog to show this text. */
    static void dialogWith(String text) {
        // The search covers the dialog's whole decor view, so the text may sit in any child view.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null);
    }

    static String read(File file) {
        try {
            return FileUtils.readFileToString(file, "UTF-8");
        } catch (IOException e) {
            // The checked exception is rethrown as an assertion error, so callers, including
            // lambdas, need no handling.
            throw new AssertionError(e);
        }
    }

    @Test
    public void articleComesFromTheServerOrTheCacheIntoThePageWithItsCounts() throws Exception {
        MainActivity home = startHome();
        ArticleActivity article = open(home, A101);
        // The first open requests reader/article/v3 with id a101 and writes articles/a101 into the
        // cache dir.
        JSONObject content = new JSONObject(js("setContent"));
        assertEquals("a101", server.requests("reader/article/v3").get(0).params().get("id").get(0));
        assertTrue(content.getString("content").contains("<p>新款折叠屏手机上手体验：这是一篇示例文章的正文第一段。</p>"));
        // 18.0 is the text size when none is saved. The more-dialog test shows it becoming 20.0.
        assertEquals(18.0, content.getDouble("textSize"), 0.01);
        assertTrue(content.getInt("style") < 2);
        assertTrue(new File(app().getCacheDir(), "articles/a101").exists());

        // The on-screen comment count of 6 is commentCount 4 plus weiboCommentCount 2.
        assertEquals("{\"isLikedByLoginUser\":false,\"likeCount\":4,\"commentCount\":4,\"weiboCommentCount\":2}",
                js("setArticleInfo"));
        // The loading text stays until the page reports setContentFinish.
        assertTrue(texts(article).contains("加载中…"));
        page(article, "setContentFinish", "{}");
        assertFalse(texts(article).contains("加载中…"));
        assertEquals("4", ((TextView) article.findViewById(R.id.like)).getText().toString());
        assertEquals("6", ((TextView) article.findViewById(R.id.comment)).getText().toString());

        clickOn(article, "返回");
        assertTrue(article.isFinishing());
        // Clearing the record means js("setContent") below can only return the second open's call.
        RecordingWebView.loaded.clear();
        open(home, A101);
        assertTrue(new JSONObject(js("setContent")).getString("content").contains("正文第一段"));
        // There is still one article request, so the reopened article came from the cache file.
        assertEquals(1, server.requests("reader/article/v3").size());
    }

    @Test
    public void viewIsRecordedOnlineAndQueuedOffline() throws Exception {
        MainActivity home = startHome();
        clickOn(open(home, A101), "返回");
        // Closing the article while online records one view of a101 on the server.
        idleUntil(() -> server.store.views.size() == 1);
        assertEquals("a101", server.store.views.get(0).itemId());

        // With no network the view cannot be sent, so on close the item id is queued under
        // missed_record_items in FileHelper storage.
        setNetwork(null);
        networkSettles();
        ArticleActivity offline = open(home, A101);
        assertTrue(new JSONObject(js("setContent")).getString("content").contains("正文第一段"));
        // Half a second of real time passes so the offline article-info load runs before the
        // screen closes. The log check below requires that it logged no error.
        long infoFailed = System.currentTimeMillis() + 500;
        idleUntil(() -> System.currentTimeMillis() > infoFailed);
        clickOn(offline, "返回");
        List<String> missed = inject(FileHelper.class).read("missed_record_items", new TypeReference<List<String>>() {
        });
        assertEquals(List.of("a101"), missed);
        assertEquals(1, server.store.views.size());
        assertTrue(ShadowLog.getLogsForTag("com.qualeto.android.activity.task.LoadArticleInfoTask").stream()
                .noneMatch(l -> l.type == Log.ERROR));
    }

    @Test
    public void imagesLoadOnWifiIntoTheImageCacheAndTheCachedArticlePointsAtThem() throws Exception {
        setNetwork(ConnectivityManager.TYPE_WIFI);
        MainActivity home = startHome();
        File cached = new File(app().getCacheDir(), "articles/a101");
        // On Wi-Fi the list preloads the article into the cache before it is opened. The last
        // assertion shows that no single-article request was needed.
        idleUntil(cached::exists);
        open(home, A101);
        for (int i = 1; i <= 3; i++) {
            String url = server.baseUrl() + "images/a101-" + i + ".png";
            String path = Utils.getImageCacheFile(app(), url).getAbsolutePath();
            // The cached HTML wraps each image in a link to its URL, with src pointing at the
            // local file from getImageCacheFile.
            idleUntil(() -> read(cached).contains("<a href=\"" + url + "\"><img src=\"" + path + "\""));
            assertTrue(new File(path).exists());
            // The expected call has every slash escaped, so images/a101-1.png appears as
            // images\/a101-1.png.
            assertTrue(RecordingWebView.loaded.contains(("javascript:replaceImageSrc('" + url + "', '" + path + "')").replace("/", "\\/")));
        }
        assertEquals(0, server.requests("reader/article/v3").size());
    }

    @Test
    public void likeAndUnlikeChangeCountAndIconAndTheFirstLikeHintShowsOnce() throws Exception {
        server.store.user("reader").bindings.put("SINA", "小读者"); // the hint shows only to users with a Weibo bound
        MainActivity home = startHome();
        logIn();
        ((ListView) home.findViewById(R.id.reader_list)).setSelection(5); // scrolls to the 5th article
        // The fifth article is a202, as the like assertion below shows.
        ArticleActivity article = open(home, "一部老电影的修复故事");
        // The test waits for the info so the like count holds its starting value before the tap.
        js("setArticleInfo");
        TextView count = article.findViewById(R.id.like);
        clickOn(article, "喜欢");
        // The first like shows the hint dialog. Profile requests are counted before dismissing it,
        // so the refresh that follows can be detected.
        dialogWith(article.getString(R.string.first_action_hint_like_article));
        int profileLoads = server.requests("user/popup/profile").size();
        tapInDialog("知道了");
        assertEquals("true", js("updateLikeState"));
        assertEquals("1", count.getText().toString());
        assertEquals(R.drawable.article_like, shadowOf(count.getBackground()).getCreatedFromResId());
        assertEquals("已喜欢", toast());
        // The like is stored for a202 with actor u1, the logged-in user.
        assertTrue(server.store.likes.stream().anyMatch(l -> l.itemId().equals("a202") && l.actor().equals("u1")));
        // The server records the FIRST_ITEM_LIKE prompt, so the later taps below open no hint
        // dialog.
        idleUntil(() -> server.store.user("reader").prompts.contains("FIRST_ITEM_LIKE"));
        idleUntil(() -> server.requests("user/popup/profile").size() > profileLoads); // the refresh after the prompt
        // Half a second of real time lets the prompt's background work finish before the next tap.
        long written = System.currentTimeMillis() + 500;
        idleUntil(() -> System.currentTimeMillis() > written);

        RecordingWebView.loaded.clear();
        clickOn(article, "喜欢");
        assertEquals("false", js("updateLikeState"));
        // After unliking, a count of 0 shows as empty text, not "0".
        assertEquals("", count.getText().toString());
        assertEquals(R.drawable.article_dislike, shadowOf(count.getBackground()).getCreatedFromResId());
        assertTrue(server.store.likes.stream().noneMatch(l -> l.itemId().equals("a202")));

        RecordingWebView.loaded.clear();
        clickOn(article, "喜欢");
        assertEquals("true", js("updateLikeState"));
        assertEquals("1", count.getText().toString());
    }

    @Test
    public void moreDialogChangesBrightnessAndTextSizeLiveAndKeepsThem() throws Exception {
        MainActivity home = startHome();
        ArticleActivity article = open(home, A101);
        js("setContent");
        clickOn(article, "更多");
        Dialog more = ShadowDialog.getLatestDialog();
        ((SeekBar) more.findViewById(R.id.seek_screen_brightness)).setProgress(49);
        // The more dialog's own window brightness changes at once, while the dialog is still open.
        assertEquals(0.5f, more.getWindow().getAttributes().screenBrightness, 0.001f);
        ((SeekBar) more.findViewById(R.id.seek_text_size)).setProgress(50);
        // Progress 50 on the text-size bar is sent to the page at once as size 20.0.
        assertEquals("20.0", js("setFontSize"));
        more.cancel(); // a tap outside
        // Cancelling the dialog, rather than confirming it, still keeps the brightness on the
        // article window.
        assertEquals(0.5f, article.getWindow().getAttributes().screenBrightness, 0.001f);

        clickOn(article, "返回");
        RecordingWebView.loaded.clear();
        ArticleActivity again = open(home, A101);
        // The reopened article gets the saved text size and brightness.
        assertEquals(20.0, new JSONObject(js("setContent")).getDouble("textSize"), 0.01);
        assertEquals(0.5f, again.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    @Test
    public void shareGridSendsTheArticleTextOrOpensTheWeiboShareScreen() throws Exception {
        for (String scheme : new String[] { "smsto:", "mailto:" }) // a messaging and an e-mail app
            shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_SENDTO, Uri.parse(scheme)), new ResolveInfo());
        MainActivity home = startHome();
        ArticleActivity article = open(home, A101);
        js("setContent");
        // The shared text is the bracketed title followed by the article body paragraphs.
        String text = "【新款折叠屏手机上手体验】新款折叠屏手机上手体验：这是一篇示例文章的正文第一段。 第二段讲述更多细节，供阅读和评论。";

        Intent sms = share(article, "短信");
        assertEquals("smsto:", sms.getDataString());
        assertEquals(text, sms.getStringExtra("sms_body"));
        Intent mail = share(article, "邮件");
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals(A101, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(text, mail.getStringExtra(Intent.EXTRA_TEXT));
        // The more entry starts an intent that wraps an ACTION_SEND intent in EXTRA_INTENT.
        Intent send = share(article, "更多").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));

        clickOn(article, "分享");
        tapInDialog("微信");
        // No app resolves for WeChat here, so a toast shows instead of an activity start.
        assertEquals("没有找到可以发送微信的应用", toast());
        Intent sina = share(article, "新浪微博");
        // Both Weibo entries open ShareActivity with the item id and the target app.
        assertEquals(ShareActivity.class.getName(), sina.getComponent().getClassName());
        assertEquals("a101", sina.getStringExtra("itemId"));
        assertEquals(MobileSocialConnectApp.SINA, sina.getSerializableExtra("appToShare"));
        assertEquals(MobileSocialConnectApp.QQ, share(article, "腾讯微博").getSerializableExtra("appToShare"));
    }

    /** Picks an item of the share grid; returns the activity intent it started. */
    static Intent share(ArticleActivity article, String item) {
        clickOn(article, "分享");
        Dialog grid = ShadowDialog.getLatestDialog();
        tapInDialog(item);
        // The grid must close once an item is picked.
        assertFalse(grid.isShowing());
        return nextStarted();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // MediaStore decodes the saved image
    public void tappedImageLoadsAndOpensTheGalleryThatPagesSavesAndShares() throws Exception {
        MainActivity home = startHome();
        ArticleActivity article = open(home, A101);
        js("setContent");
        String url = server.baseUrl() + "images/a101-2.png";
        File image = Utils.getImageCacheFile(app(), url);
        page(article, "loadImage", "{\"url\":\"" + url + "\"}");
        assertEquals(("'" + url + "', '" + image.getAbsolutePath() + "'").replace("/", "\\/"), js("replaceImageSrc"));
        assertTrue(image.exists());
        // loadImage downloads only the requested image, so a101-3 is never fetched.
        assertEquals(0, server.requests("images/a101-3.png").size());

        page(article, "showImageInGallery", "{\"url\":\"" + url + "\"}");
        ImageGalleryActivity gallery = launch(nextStarted());
        // The gallery opens on the tapped image, the second of three.
        assertTrue(texts(gallery).contains("2/3"));
        ByteArrayOutputStream pictures = new ByteArrayOutputStream(); // the system's picture store
        // Registering an output stream for the first inserted MediaStore row captures the bytes
        // that the save writes.
        shadowOf(app().getContentResolver()).registerOutputStream(
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), pictures);
        clickOn(gallery, "保存");
        idleUntil(() -> "图片已保存".equals(toast()));
        ContentValues saved = shadowOf(app().getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(url, saved.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals((byte) 0xFF, pictures.toByteArray()[0]); // a JPEG
        ((ViewPager) gallery.findViewById(R.id.img_view_pager)).setCurrentItem(2);
        assertTrue(texts(gallery).contains("3/3"));

        clickOn(gallery, "分享");
        tapInDialog("更多");
        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        // Sharing from the gallery also starts with the article's bracketed title.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("【" + A101 + "】"));
    }

    @Test
    public void linkOpensTheSourcePage() throws Exception {
        ArticleActivity article = open(startHome(), A101);
        js("setContent");
        String source = server.baseUrl() + "source/a101";
        page(article, "clickOnLink", "{\"url\":\"" + source + "\"}");
        WebViewActivity web = launch(nextStarted());
        assertEquals(source, shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertTrue(texts(web).contains("原文链接"));
    }

    @Test
    public void likersListOpensFromThePageAndPagesOn() throws Exception {
        // The constructor is reached by reflection with setAccessible.
        Constructor<Store.User> newUser = Store.User.class.getDeclaredConstructor(String.class);
        newUser.setAccessible(true);
        for (int i = 1; i <= 10; i++) { // 12 likers: two pages
            Store.User fan = newUser.newInstance("f" + i);
            fan.name = fan.id;
            fan.screenName = "书迷" + i;
            fan.imageName = "u1.png";
            server.store.users.put(fan.id, fan);
            // Each fan's like of a101 is added with i as its third value.
            server.store.likes.add(new Store.Action("a101", fan.id, i));
        }
        MainActivity home = startHome();
        logIn();
        ArticleActivity article = open(home, A101);
        js("setContent");
        page(article, "clickOnUsersLikeIt", "{}");
        UserListActivity likers = launch(nextStarted());
        // The first page holds the earlier likers and 书迷10. 书迷1 needs the second page.
        idleUntil(() -> texts(likers).containsAll(List.of("喜欢的人", "小读者", "微博达人", "书迷10")));
        ListView list = likers.findViewById(R.id.list_view);
        list.setSelection(list.getCount() - 2); // scrolls to the last liker
        idleUntil(() -> texts(likers).contains("查看更多"));
        assertFalse(texts(likers).contains("书迷1"));
        clickOn(likers, "查看更多");
        idleUntil(() -> server.requests("item/like/users").size() == 2);
        // The first request carries no p, and the more request asks for p=1.
        assertEquals(List.of("1"), server.requests("item/like/users").get(1).params().get("p"));
        assertNull(server.requests("item/like/users").get(0).params().get("p"));
        // The 14 list rows are the 12 likers plus two rows that are not likers.
        idleUntil(() -> list.getCount() == 14 && !texts(likers).contains("查看更多")); // all 12, no more pages
    }
}
