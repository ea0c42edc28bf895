/*
 * Drives the comment screens of article a101 under Robolectric against the server's store. Each
 * test launches activities from the intents the app starts, waits on the main looper with
 * idleUntil, and checks both what the screens show and the parameters of the last request the
 * server recorded. The helpers below do the shared work. rows and row read each tab's list through
 * its header adapter. menu and pick read and tap the latest dialog's menu_list. editor waits until
 * the user-details load is over. returnResult hands a finished activity's result back to the
 * activity that started it. openComments waits for 4 user comments and 2 weibo comments, and later
 * counts build on those.
 */
package com.qualeto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import com.qualeto.android.activity.ArticleActivity;
import com.qualeto.android.activity.CommentActivity;
import com.qualeto.android.activity.CommentDialogActivity;
import com.qualeto.android.activity.CommentFragmentActivity;
import com.qualeto.android.activity.CommentListFragment;
import com.qualeto.android.activity.MainActivity;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobileCommentDetail;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import standin.StandInServer;
import standin.Store.WeiboComment;

/** The comment tabs of article a101, the comment menu, the editor, the @friend picker, the conversation. */
@Config(qualifiers = "h1000dp")
public class CommentTest extends AppTestBase {

    /**
     * Headline of the home row that is clicked to open article a101.
     */
    private static final String TITLE = "新款折叠屏手机上手体验";

    @Test
    public void commentTabsLoadSortPageRefreshAndReturnTheCountsToTheArticle() {
        MainActivity home = startHome();
        idleUntil(() -> texts(home).contains(TITLE));
        clickOn(home, TITLE);
        ArticleActivity article = launch(nextStarted());
        // The article's comment count shows 6, which is its 4 user comments plus its 2 weibo
        // comments.
        idleUntil(() -> texts(article).contains("6"));
        // One day earlier (86,400,000 ms), so under TIME_DESC the added weibo comments sort after
        // the existing two; subtracting i keeps their times distinct and ordered.
        long old = System.currentTimeMillis() - 86_400_000L;
        // Twenty more weibo comments make 22 on the server, which is more than one page of 20.
        for (int i = 0; i < 20; i++) {
            server.store.weiboComments.add(new WeiboComment("a101", "wb-2", "网友" + i, "网友" + i, false, "旧" + i, old - i));
        }
        // The started intent is kept so that the tabs' result can later be returned to the
        // article.
        clickOn(article, "6");
        Intent started = nextStarted();
        CommentFragmentActivity tabs = launch(started);
        // The weibo tab holds only the first page: 20 of the 22 rows.
        idleUntil(() -> rows(tabs, 0) == 4 && rows(tabs, 1) == 20);
        // The tab labels still show 4 and 2, the counts the article passed, even though the store
        // now holds 22 weibo comments.
        assertEquals(List.of("返回", "评论", "4", "微博评论", "2"), texts(tabs).subList(0, 5));
        assertEquals(List.of("TIME_DESC", "0", "20"), params(last("comment/list/a101"), "ord", "page", "num"));
        // Under TIME_DESC the newest comment, the reply to 小读者, comes first.
        assertEquals("@小读者:谢谢！", row(tabs, 0, 0));

        clickOn(tabs, "微博评论");
        // Scrolling past the 20 rows and idling lays out the load-more footer so it can be
        // clicked.
        list(tabs, 1).setSelection(20);
        shadowOf(Looper.getMainLooper()).idle();
        clickOn(tabs, "查看更多");
        // Page 1 adds the remaining 2 rows, so 20 + 2 = 22, and the ordering is kept.
        idleUntil(() -> rows(tabs, 1) == 22);
        assertEquals(List.of("TIME_DESC", "1"), params(last("comment/weibo/list/a101"), "ord", "page"));

        clickOn(tabs, "评论");
        clickOn(tabs, "排序");
        // The sort menu is a PopupWindow, so it is reached through the application shadow rather
        // than through the activity.
        View popup = shadowOf(app()).getLatestPopupWindow().getContentView();
        find(popup, "按热度").performClick();
        idleUntil(() -> "写得很好，受益匪浅。".equals(row(tabs, 0, 0)));
        assertEquals(List.of("HOT_DESC", "0"), params(last("comment/list/a101"), "ord", "page"));

        // With m3 gone from the server, pulling the list refreshes page 0 under the chosen
        // HOT_DESC order, so the tab drops from 4 to 3 rows.
        server.store.comments.removeIf(c -> c.id.equals("m3"));
        pull(list(tabs, 0));
        idleUntil(() -> rows(tabs, 0) == 3);
        assertEquals(List.of("HOT_DESC", "0"), params(last("comment/list/a101"), "ord", "page"));

        // Back finishes the tabs with a result; once the result is delivered, the article shows
        // 25, which is 3 user comments plus 22 weibo comments.
        tabs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        returnResult(tabs, article, started);
        assertTrue(texts(article).contains("25"));
    }

    @Test
    public void commentMenuDeletesOwnAndLikesOthersWithTheFirstLikeHintOnce() {
        server.store.user("reader").bindings.put("SINA", "读者微博");
        CommentFragmentActivity tabs = openComments();
        // The reader's own comment (m2) gets a menu to delete it or view its conversation.
        clickOn(tabs, "@微博达人:同意你的看法。");
        assertEquals(List.of("删除评论", "查看对话", "取消"), menu());
        pick("删除评论");
        idleUntil(() -> rows(tabs, 0) == 3);
        // The delete request carries m2, and the user-comment label (third text, after 返回 and 评论)
        // drops to 3.
        assertEquals(List.of("m2"), params(last("comment/delete"), "id"));
        assertEquals("3", texts(tabs).get(2));

        clickOn(tabs, "学习了。");
        // A comment by another user gets reply, like and likers instead.
        assertEquals(List.of("回复老读者", "赞", "查看赞过的人", "取消"), menu());
        pick("赞");
        // The first like shows a one-time hint, and it must be dismissed before the like goes on.
        tapInDialog("知道了");
        idleUntil(() -> toasted("已赞"));
        assertEquals(List.of("m3"), params(last("comment/like"), "id"));
        idleUntil(() -> server.requests("user/popup/profile").size() == 2);
        // Dismissing the hint records it on the server as FIRST_COMMENT_LIKE.
        assertEquals(List.of("FIRST_COMMENT_LIKE"), params(last("user/prompt/done"), "prompt"));
        // likesShown reads the count shown under the comment, which rises from 1 to 2.
        assertEquals("2", likesShown(tabs, "学习了。"));

        clickOn(tabs, "学习了。");
        // Once the comment is liked, the menu offers 取消赞 in place of 赞.
        pick("取消赞");
        idleUntil(() -> "1".equals(likesShown(tabs, "学习了。")));
        assertEquals(List.of("m3"), params(last("comment/cancelLike"), "id"));
        clickOn(tabs, "学习了。");
        pick("赞");
        idleUntil(() -> server.requests("comment/like").size() == 2);
        // A second like sends a second like request, but no second prompt record, so the hint
        // shows only once.
        assertEquals(1, server.requests("user/prompt/done").size());
    }

    @Test
    public void commentMenuAsksToLogInThenOpensTheReplyLikersAndWeiboRepost() {
        // No logIn here, so tapping a comment starts LoginActivity instead of opening the menu.
        CommentFragmentActivity tabs = launch(commentsIntent());
        idleUntil(() -> rows(tabs, 0) == 4);
        clickOn(tabs, "写得很好，受益匪浅。");
        assertEquals("com.qualeto.android.activity.LoginActivity", nextStarted().getComponent().getClassName());
        logIn();

        clickOn(tabs, "写得很好，受益匪浅。");
        assertEquals(List.of("回复微博达人", "赞", "查看赞过的人", "取消"), menu());
        pick("查看赞过的人");
        Activity likers = launch(nextStarted());
        idleUntil(() -> texts(likers).contains("老读者"));
        assertTrue(texts(likers).contains("小读者"));

        clickOn(tabs, "写得很好，受益匪浅。");
        pick("回复微博达人");
        Activity reply = editor(nextStarted());
        assertEquals("回复微博达人", texts(reply).get(0));
        type(reply, "说得对");
        clickOn(reply, "发表");
        idleUntil(reply::isFinishing);
        // The reply text is prefixed with "@微博达人:", and rcid carries m1, the id of the comment
        // replied to.
        assertEquals(List.of("a101", "@微博达人:说得对", "m1"), params(last("comment/add"), "id", "c", "rcid"));

        clickOn(tabs, "微博评论");
        clickOn(tabs, "转发了，值得一看。");
        // A weibo comment's menu offers only repost and cancel.
        assertEquals(List.of("转发", "取消"), menu());
        pick("转发");
        Activity repost = editor(nextStarted());
        assertEquals("转发", texts(repost).get(0));
        // The repost editor is prefilled with "//@" plus the author and text of the weibo comment.
        assertEquals("//@科技观察者:转发了，值得一看。", ((EditText) repost.findViewById(R.id.edit_box)).getText().toString());
    }

    @Test
    public void writtenCommentIsPostedAfterTheFirstCommentHintAndShowsOnTop() {
        server.store.user("reader").bindings.put("SINA", "读者微博");
        // With a bound account and syncComment on, the editor's sync box turns checked once the
        // user-details load ends.
        server.store.user("reader").syncComment = true;
        CommentFragmentActivity tabs = openComments();
        clickOn(tabs, "写评论");
        Intent started = nextStarted();
        Activity editor = editor(started);
        CheckBox sync = editor.findViewById(R.id.sync_check_box);
        idleUntil(sync::isChecked);
        TextView publish = find(editor.getWindow().getDecorView(), "发表");
        // Publish stays disabled while the box is empty.
        assertFalse(publish.isEnabled());

        // 301 characters is one over the 300 limit, so publishing is refused with a toast.
        type(editor, "长".repeat(301));
        clickOn(editor, "发表");
        assertTrue(toasted("评论不能超过300个字"));

        type(editor, "很有启发");
        clickOn(editor, "同步到微博");
        // Tapping the sync label turns syncComment off on the server as well as in the checkbox.
        idleUntil(() -> !server.store.user("reader").syncComment);
        assertFalse(sync.isChecked());
        clickOn(editor, "发表");
        // The first publish only shows the first-comment hint; nothing is posted until the hint is
        // dismissed.
        assertTrue(server.requests("comment/add").isEmpty());
        tapInDialog("知道了");
        idleUntil(editor::isFinishing);
        assertEquals(List.of("a101", "很有启发"), params(last("comment/add"), "id", "c"));
        // A fresh comment carries no rcid, unlike a reply.
        assertFalse(last("comment/add").params().containsKey("rcid"));
        idleUntil(() -> !server.requests("user/prompt/done").isEmpty());
        assertEquals(List.of("FIRST_COMMENT"), params(last("user/prompt/done"), "prompt"));

        returnResult(editor, tabs, started);
        assertEquals("很有启发", row(tabs, 0, 0));
        // The returned comment goes on top of the list, and the label goes from 4 to 5.
        assertEquals("5", texts(tabs).get(2));
    }

    @Test
    public void syncToWeiboIsRefusedWhenNoAppIsBound() {
        logIn();
        Activity editor = editor(new Intent(app(), CommentActivity.class).putExtra("itemId", "a101"));
        clickOn(editor, "同步到微博");
        idleUntil(() -> toasted("还没有绑定微博"));
        assertFalse(((CheckBox) editor.findViewById(R.id.sync_check_box)).isChecked());
        // Without a SINA binding the box stays unchecked, and no sync setting is sent.
        assertTrue(server.requests("setting/sync/comment").isEmpty());
    }

    @Test
    public void atFriendListsAllFollowingPagesFiltersAndReturnsTheName() throws Exception {
        logIn();
        for (int i = 0; i < 10; i++) {
            follow("朋友" + i);
        }
        Activity editor = editor(new Intent(app(), CommentActivity.class).putExtra("itemId", "a101"));
        type(editor, "看看");
        clickOn(editor, "@好友");
        Intent started = nextStarted();
        Activity picker = launch(started);
        ListView list = picker.findViewById(R.id.receiver_list);
        // The reader already follows 微博达人, so the 10 new follows make 11 rows.
        idleUntil(() -> list.getAdapter().getCount() == 11);
        // The picker asks for page 0 and then page 1, so it reads every page of followings.
        assertEquals(List.of("0", "1"), List.of(server.requests("user/list/followings").get(0).params().get("p").get(0),
                server.requests("user/list/followings").get(1).params().get("p").get(0)));

        type(picker, R.id.search_receiver, "微博");
        // Filtering by 微博 leaves only 微博达人.
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idle();
        list.performItemClick(list.getChildAt(0), 0, 0);
        returnResult(picker, editor, started);
        // The picked name is appended at the cursor, which type left at the end, followed by a
        // space.
        assertEquals("看看@微博达人 ", ((EditText) editor.findViewById(R.id.edit_box)).getText().toString());

        // With the reader's followings cleared on the server, a new picker still lists 11 after
        // its third request goes out.
        server.store.user("reader").followings.clear();
        Activity again = launch(started);
        ListView cached = again.findViewById(R.id.receiver_list);
        idleUntil(() -> server.requests("user/list/followings").size() == 3);
        assertEquals(11, cached.getAdapter().getCount());
    }

    @Test
    public void conversationShowsTheThreadAppendsAReplyAndReloadsAfterADelete() {
        CommentFragmentActivity tabs = openComments();
        clickOn(tabs, "@小读者:谢谢！");
        pick("查看对话");
        Intent conversation = nextStarted();
        // The conversation of m4, the reply to 小读者.
        Activity dialog = launch(conversation);
        idleUntil(() -> texts(dialog).contains("谢谢！"));
        List<String> thread = texts(dialog);
        assertTrue(thread.indexOf("写得很好，受益匪浅。") < thread.indexOf("同意你的看法。"));
        // The thread is listed oldest first: m1, then m2, then m4.
        assertTrue(thread.indexOf("同意你的看法。") < thread.indexOf("谢谢！"));

        clickOn(dialog, "写得很好，受益匪浅。");
        pick("回复微博达人");
        Intent started = nextStarted();
        Activity reply = editor(started);
        type(reply, "再补充一点");
        clickOn(reply, "发表");
        idleUntil(reply::isFinishing);
        returnResult(reply, dialog, started);
        ListView rows = dialog.findViewById(R.id.comment_list);
        // The reply is appended as the last row of the conversation's list.
        assertEquals("@微博达人:再补充一点", content(rows.getAdapter().getItem(rows.getCount() - 1)));

        clickOn(dialog, "同意你的看法。");
        pick("删除评论");
        // Deleting m2 reloads the thread (a second dialog request), and m1 then drops out while m4
        // stays.
        idleUntil(() -> server.requests("comment/dialog/m4").size() == 2 && !texts(dialog).contains("写得很好，受益匪浅。"));
        assertTrue(texts(dialog).contains("谢谢！"));

        // The reply reaches a conversation made anew (as after a restart) before its load is over:
        // Android hands it over between onStart and onResume.
        ActivityController<CommentDialogActivity> remade = Robolectric.buildActivity(CommentDialogActivity.class, conversation)
                .create().start();
        // The result arrives after onStart but before onResume.
        returnResult(reply, remade.get(), started);
        remade.resume().visible();
        // The load begun on create still finishes and shows the thread.
        idleUntil(() -> texts(remade.get()).contains("谢谢！"));
    }

    // helpers

    private static Intent commentsIntent() {
        // The counts 4 and 2 are the ones the tab labels show.
        return new Intent(app(), CommentFragmentActivity.class).putExtra("itemId", "a101")
                .putExtra("numUsersCommentIt", 4L).putExtra("numWeiboCommentIt", 2L);
    }

    /** The comment tabs of a101 as the article opens them, for the logged-in reader. */
    private CommentFragmentActivity openComments() {
        // The menu checks assume a logged-in reader.
        logIn();
        CommentFragmentActivity tabs = launch(commentsIntent());
        idleUntil(() -> rows(tabs, 0) == 4 && rows(tabs, 1) == 2);
        return tabs;
    }

    private static XListView list(CommentFragmentActivity tabs, int tab) {
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so tab 0
        // is the user comments and tab 1 the weibo comments.
        return ((CommentListFragment) tabs.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + tab)).getListView();
    }

    private static int rows(CommentFragmentActivity tabs, int tab) {
        // XListView wraps its adapter with header and footer views, so the wrapped adapter's count
        // is the comment rows alone.
        return ((HeaderViewListAdapter) list(tabs, tab).getAdapter()).getWrappedAdapter().getCount();
    }

    private static String row(CommentFragmentActivity tabs, int tab, int index) {
        return content(((HeaderViewListAdapter) list(tabs, tab).getAdapter()).getWrappedAdapter().getItem(index));
    }

    /** The like count shown under a comment. */
    private static String likesShown(Activity activity, String comment) {
        List<String> shown = texts(activity);
        // Relies on the count text coming right after the comment text in view order.
        return shown.get(shown.indexOf(comment) + 1);
    }

    private static String content(Object commentDetail) {
        // Rows of both tabs and of the conversation are MobileCommentDetail items.
        return ((MobileCommentDetail) commentDetail).getComment().getContent();
    }

    /** A new user on the server (registered as the app does), followed by the reader. */
    private void follow(String screenName) throws Exception {
        // Registers through the app's reg request. The e-mail comes from the name's hash so each
        // name gets its own address, and the name is URL-encoded since it is Chinese. Opening and
        // closing the stream sends the GET.
        new URL(server.baseUrl() + "app/mobile/reg?password=secret2&email=" + screenName.hashCode()
                + "@example.com&screenName=" + URLEncoder.encode(screenName, "UTF-8")).openStream().close();
        server.store.user("reader").followings.add(server.store.user(screenName).id);
    }

    private StandInServer.Request last(String path) {
        List<StandInServer.Request> all = server.requests(path);
        assertFalse(path + " never asked", all.isEmpty());
        // Fails with the path in the message when it was never requested; otherwise returns the
        // latest request.
        return all.get(all.size() - 1);
    }

    private static List<String> params(StandInServer.Request request, String... names) {
        List<String> out = new ArrayList<>();
        for (String name : names) {
            // Takes the first value of each name; a name the request lacks makes get return null
            // and this throw.
            out.add(request.params().get(name).get(0));
        }
        return out;
    }

    private static ListView menuList() {
        Dialog menu = ShadowDialog.getLatestDialog();
        // Idling lets the dialog lay out its list, so the children can be read.
        shadowOf(Looper.getMainLooper()).idle();
        return menu.findViewById(R.id.menu_list);
    }

    /** The items of the comment menu showing. */
    private static List<String> menu() {
        List<String> out = new ArrayList<>();
        ListView list = menuList();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return out;
    }

    /** Taps the item with this text in the comment menu. */
    private static void pick(String item) {
        ListView list = menuList();
        int i = menu().indexOf(item);
        assertTrue(item + " not in " + menu(), i >= 0);
        // Child index, position and id are all i, matching the order menu returns.
        list.performItemClick(list.getChildAt(i), i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the editor as Android does and waits till its load of the user's details is over. */
    private Activity editor(Intent intent) {
        // Counting earlier loads makes the wait below need a load by this editor, not an old one.
        int loads = server.requests("user/popup/profile").size();
        Activity editor = launch(intent);
        idleUntil(() -> server.requests("user/popup/profile").size() > loads && !ShadowDialog.getLatestDialog().isShowing());
        return editor;
    }

    private static void type(Activity editor, String text) {
        EditText box = editor.findViewById(R.id.edit_box);
        box.setText(text);
        // The cursor is put at the end, where the picked @name is inserted.
        box.setSelection(text.length());
    }

    /** Pulls the list down past its header and lets go. */
    private static void pull(View list) {
        long t = SystemClock.uptimeMillis();
        // Down at y 10, then a move to y 400 after 50 ms and up after 100 ms: a 390 px drag down
        // that releases the refresh header.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 400, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 400, 0));
    }

    /** Hands the result a finished activity set to the one that started it, as Android does. */
    private static void returnResult(Activity from, Activity to, Intent started) {
        assertTrue(from.isFinishing());
        // Passes the code and data the finished activity set; the idle then runs the work
        // onActivityResult queued.
        shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
