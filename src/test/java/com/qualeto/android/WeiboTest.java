/*
 * Covers Sina and QQ sign-in, account binding, Weibo sync settings and sharing. Each provider page
 * is simulated by signIn, which fires WebViewClient callbacks on the page's WebView. The
 * ContextImpl shadow is installed for every test in the class. Each test runs the app's flow
 * against the test server and checks both what the app shows and what the server was sent or
 * stored.
 */
package com.qualeto.android;

import static com.qualeto.android.AccountTest.loginFromMyLikes;
import static com.qualeto.android.AccountTest.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.qualeto.android.activity.ArticleActivity;
import com.qualeto.android.activity.LoginActivity;
import com.qualeto.android.activity.MainActivity;
import com.qualeto.android.activity.SettingsActivity;
import com.qualeto.android.activity.ShareActivity;
import com.qualeto.android.activity.WeiboBindingActivity;
import com.qualeto.android.activity.WeiboConnectActivity;
import com.qualeto.android.activity.WeiboOAuthActivity;
import com.qualeto.android.activity.WeiboSettingActivity;
import com.qualeto.android.model.service.BaseUserService;
import com.qualeto.android.view.RadioSelectionDialog;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import standin.StandInServer.Request;
import standin.Store;

/** Sina/QQ sign-in, binding, Weibo sync settings and sharing. */
@Config(shadows = WeiboTest.TargetSdk17Context.class)
public class WeiboTest extends AppTestBase {

    /**
     * ContextImpl as Android runs this app (target SDK 17): binding an implicit service intent is
     * allowed, and unbinding calls no onServiceDisconnected.
     */
    @Implements(className = "android.app.ContextImpl")
    public static class TargetSdk17Context extends ShadowContextImpl {
        @Override
        protected void validateServiceIntent(Intent service) {
        }

        @Implementation
        @Override
        protected void unbindService(ServiceConnection connection) {
        }
    }

    @Test
    public void sinaWithoutTheWeiboAppSignsInOnTheWebPage() {
        LoginActivity login = loginFromMyLikes(this);
        clickOn(login, "新浪微博");
        Intent intent = nextStarted();
        assertEquals(WeiboConnectActivity.class.getName(), intent.getComponent().getClassName());
        // The Sina app is requested from reg/authapp before the web page is used.
        assertEquals("SINA", server.requests("reg/authapp").get(0).params().get("app").get(0));
        // With no callback given, signIn goes on to the next parameter of the loaded URL.
        signIn(launch(intent), null);
        // A successful bind opens MainActivity, logs in the user weibofan and finishes the login
        // screen.
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertNotNull(server.requests("login/bindapp/SINA").get(0).params().get("code"));
        assertEquals("weibofan", inject(BaseUserService.class).getLoginUserInfo().getUser().getName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void qqSignInSendsTokenVerifierAndTsAndAnErrorCallbackClosesThePage() {
        LoginActivity login = loginFromMyLikes(this);
        clickOn(login, "腾讯微博");
        WeiboConnectActivity connect = launch(nextStarted());
        // A callback carrying error_uri must close the connect page without calling bindapp.
        signIn(connect, server.baseUrl() + "oauth/callback?app=QQ&error_uri=access_denied");
        assertTrue(connect.isFinishing());
        assertTrue(server.requests("login/bindapp/QQ").isEmpty());

        clickOn(login, "腾讯微博");
        signIn(launch(nextStarted()), null);
        // The second attempt succeeds. Login completes asynchronously, so the test waits for it.
        idleUntil(() -> inject(BaseUserService.class).isLoggedIn());
        Map<String, List<String>> sent = server.requests("login/bindapp/QQ").get(0).params();
        // A QQ bind must send oauth_token, oauth_verifier and ts.
        assertTrue(sent.keySet().containsAll(List.of("oauth_token", "oauth_verifier", "ts")));
        assertEquals("_qq_101", inject(BaseUserService.class).getLoginUserInfo().getUser().getScreenName());
        assertEquals("QQ读者", server.store.user("_qq_101").bindings.get("QQ"));
    }

    @Test
    public void bindingShowsTheStateAndBindsSinaOnTheWebPage() {
        SettingsActivity settings = settings(this, true);
        clickOn(settings, "账号绑定");
        WeiboBindingActivity binding = launch(nextStarted());
        // Before binding, the Sina row shows the bind label.
        bindingShown(binding, "绑定");
        assertEquals("绑定", text(binding, R.id.qq_weibo));
        binding.findViewById(R.id.sina_weibo).performClick();
        Intent intent = nextStarted();
        WeiboOAuthActivity oauth = launch(intent);
        assertEquals("SINA", server.requests("tool/authapp").get(0).params().get("app").get(0));
        signIn(oauth, null);
        idleUntil(oauth::isFinishing);
        assertEquals("SINA", server.requests("tool/bindapp").get(0).params().get("app").get(0));
        // The OAuth result is handed to the binding screen by hand. Sina then shows the
        // sync-settings label, while QQ still offers binding.
        shadowOf(binding).receiveResult(intent, shadowOf(oauth).getResultCode(), null);
        bindingShown(binding, "同步设置");
        assertEquals("绑定", text(binding, R.id.qq_weibo));
        assertEquals("小读者", server.store.users.get("u1").bindings.get("SINA"));
    }

    @Test
    public void syncSettingsShowTheSavedStyleAndPostEveryChange() {
        Store.User reader = server.store.users.get("u1");
        reader.bindings.put("SINA", "小读者");
        // Seeds the server with the title-only style and with comment sync on.
        reader.appSettings.put("SINA", new HashMap<>(Map.of("likeFormat", "TITLE", "syncLike", true,
                "syncComment", true, "syncCommentLike", false)));
        SettingsActivity settings = settings(this, true);
        clickOn(settings, "账号绑定");
        WeiboBindingActivity binding = launch(nextStarted());
        bindingShown(binding, "同步设置");
        binding.findViewById(R.id.sina_weibo).performClick();
        WeiboSettingActivity sync = launch(nextStarted());
        // Waits for the GET of tool/apps and for the TITLE style to show as its label.
        idleUntil(() -> !server.requests("tool/apps").isEmpty() && "仅标题".equals(text(sync, R.id.display_style)));
        // Showing the saved style must not open the style picker.
        assertFalse("no style picker on load", ShadowDialog.getLatestDialog() instanceof RadioSelectionDialog);

        sync.findViewById(R.id.comment).findViewById(R.id.setting_check_box).performClick();
        // Unchecking comment sync posts it, and likeFormat must stay TITLE.
        idleUntil(() -> Boolean.FALSE.equals(reader.appSettings.get("SINA").get("syncComment")));
        assertEquals("TITLE", reader.appSettings.get("SINA").get("likeFormat"));
        clickOn(sync, "微博显示样式");
        tapInDialog("标题+缩略图");
        idleUntil(() -> "TITLE|THUMBNAIL".equals(reader.appSettings.get("SINA").get("likeFormat")));
        assertEquals("标题+缩略图", text(sync, R.id.display_style));
        List<Request> posts = server.requests("tool/apps").stream().filter(r -> r.method().equals("POST")).toList();
        // Each change is posted once: the comment toggle and the style pick make exactly two
        // POSTs.
        assertEquals(2, posts.size());
    }

    @Test
    public void afterAFailedLoadAChangeSavesNothing() throws Exception {
        server.store.users.get("u1").bindings.put("SINA", "小读者");
        startHome();
        logIn();
        setNetwork(null);
        networkSettles();
        WeiboSettingActivity sync = launch(new Intent(app(), WeiboSettingActivity.class).putExtra("app", "SINA"));
        // With no network, the sync screen's load fails with the network toast.
        toast("网络不可用，请检查网络连接");
        setNetwork(ConnectivityManager.TYPE_WIFI);
        networkSettles();
        // After the network returns, a change must not be sent, since nothing was loaded.
        sync.findViewById(R.id.comment).findViewById(R.id.setting_check_box).performClick();
        long until = System.currentTimeMillis() + 1000;
        // Gives the app a second to send anything it would.
        idleUntil(() -> System.currentTimeMillis() > until);
        assertTrue(server.requests("tool/apps").isEmpty());
    }

    @Test
    public void shareToQQAuthorizesFirstThenPostsTheText() {
        MainActivity home = startHome();
        logIn();
        idleUntil(() -> texts(home).contains("新款折叠屏手机上手体验"));
        clickOn(home, "新款折叠屏手机上手体验");
        ArticleActivity article = launch(nextStarted());
        clickOn(article, "分享");
        tapInDialog("腾讯微博");
        ShareActivity share = launch(nextStarted());
        idleUntil(() -> text(share, R.id.edit_box).startsWith("【新款折叠屏手机上手体验】"));
        // The share text is built from share/get, asked for the QQ app, and starts with the
        // article's bracketed title.
        assertEquals("QQ", server.requests("share/get").get(0).params().get("app").get(0));

        clickOn(share, "授权");
        Intent intent = nextStarted();
        WeiboOAuthActivity oauth = launch(intent);
        signIn(oauth, null);
        idleUntil(oauth::isFinishing);
        shadowOf(share).receiveResult(intent, shadowOf(oauth).getResultCode(), null);
        // 141 characters is one over the 140 limit, so sharing is refused with a toast.
        type(share, R.id.edit_box, "长".repeat(141));
        clickOn(share, "分享");
        toast("分享内容不能超过140个字");
        type(share, R.id.edit_box, "好文推荐");
        clickOn(share, "分享");
        toast("分享成功");
        assertTrue(share.isFinishing());
        // Authorizing from the share screen binds QQ for user u1.
        assertEquals("小读者", server.store.users.get("u1").bindings.get("QQ"));
        Map<String, String> shared = server.store.shares.get(0);
        assertEquals("好文推荐", shared.get("content"));
        assertEquals("QQ", shared.get("app"));
        // The share is recorded with QQ as the app and the logged-in user's name, reader.
        assertEquals("reader", shared.get("user"));
    }

    /** Waits until the Sina button shows this label and the binding state has finished loading. */
    private static void bindingShown(WeiboBindingActivity binding, String sina) {
        // The binding state loads behind a dialog, so waiting for the dialog to close avoids
        // reading a stale label.
        idleUntil(() -> sina.equals(text(binding, R.id.sina_weibo)) && !ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * What the provider's sign-in page does in the WebView: it starts loading, then goes on to
     * its callback URL ("next" in the page's URL) or to the given one.
     */
    private static void signIn(Activity page, String callback) {
        WebView web = page.findViewById(R.id.web_view);
        String url = shadowOf(web).getLastLoadedUrl();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Mimics a page load: start and finish on the current URL, then start on the callback URL,
        // where the app sees the provider's redirect.
        client.onPageStarted(web, url, null);
        client.onPageFinished(web, url);
        client.onPageStarted(web, callback != null ? callback : Uri.parse(url).getQueryParameter("next"), null);
    }
}
