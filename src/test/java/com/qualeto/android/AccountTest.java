/*
 * Robolectric tests that drive the account screens against a local server seeded with one reader:
 * e-mail login, registration of a legacy account, logout, avatar upload, and the screen-name and
 * description editors. Each test starts from home, reaches a screen by tapping labels, then checks
 * what the server recorded, what the injected helpers hold and which activity started next. Steps
 * run in order because each one waits on the main looper for the previous request to finish.
 */
package com.qualeto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import com.qualeto.android.activity.AccountSettingActivity;
import com.qualeto.android.activity.LoginActivity;
import com.qualeto.android.activity.MainActivity;
import com.qualeto.android.activity.ProfileSettingActivity;
import com.qualeto.android.activity.RegistrationActivity;
import com.qualeto.android.activity.ScreenNameSettingActivity;
import com.qualeto.android.activity.SettingsActivity;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.model.service.BaseUserService;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import org.junit.Test;
import standin.Store;

/** E-mail login, registration, logout and the account settings. */
public class AccountTest extends AppTestBase {

    @Test
    public void myLikesWhileLoggedOutLeadsToLoginAndHome() throws Exception {
        LoginActivity login = loginFromMyLikes(this);
        // Noted before login so the last assertion can show that login replaced the cookie.
        String deviceCookie = inject(HttpHelper.class).getCookie();
        type(login, R.id.email, "reader@example.com");
        type(login, R.id.password, "wrong12");
        // A wrong password must end in a failure toast and leave the user logged out before the
        // right password is tried.
        clickOn(login, "登录");
        toast("登录失败，请检查邮箱和密码");
        assertFalse(inject(BaseUserService.class).isLoggedIn());

        type(login, R.id.password, "secret1");
        clickOn(login, "登录");
        Intent next = nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        // Reads the saved login info back from file storage, which shows that login persisted it
        // and did not only set in-memory state.
        assertEquals("reader", inject(FileHelper.class)
                .read(BaseUserService.APP_USER_INFO_FILENAME, BaseUserService.LoginUserInfo.class).getUser().getName());
        assertNotEquals(deviceCookie, inject(HttpHelper.class).getCookie());
    }

    @Test
    public void legacyAccountRegistersWithItsEmailAndIsSignedIn() {
        SettingsActivity settings = settings(this, false);
        clickOn(settings, "账号设置");
        LoginActivity login = launch(nextStarted());
        type(login, R.id.email, "old@example.com");
        type(login, R.id.password, "oldpass1");
        // Logging in with a legacy account does not sign in; it opens registration with the e-mail
        // carried over, as the next two assertions check.
        clickOn(login, "登录");
        RegistrationActivity reg = launch(nextStarted());
        assertEquals("old@example.com", text(reg, R.id.email));
        assertFalse(inject(BaseUserService.class).isLoggedIn());

        EditText name = reg.findViewById(R.id.screen_name);
        // Validation runs when a field loses focus, so focus is moved into the name field and out
        // again instead of only setting its text.
        name.requestFocus();
        name.setText("小读者");
        reg.findViewById(R.id.email).requestFocus();
        toast("该昵称已被使用");
        assertEquals("screenName", server.requests("reg/validate").get(0).params().get("tag").get(0));
        reg.findViewById(R.id.password).requestFocus();
        // Leaving the e-mail field sends a second validate request, this time carrying the e-mail.
        idleUntil(() -> server.requests("reg/validate").size() == 2);
        assertEquals("old@example.com", server.requests("reg/validate").get(1).params().get("value").get(0));
        type(reg, R.id.password, "newpass1");
        clickOn(reg, "注册账号");
        toast("该昵称已被使用");
        // The rejected registration is still sent as the legacy account's user, so the old
        // credentials go with it.
        assertEquals("oldhand", server.requests("reg").get(0).user());

        name.setText("老朋友");
        clickOn(reg, "注册账号");
        idleUntil(reg::isFinishing);
        assertEquals("oldhand", server.requests("user/detail").get(0).user());
        assertEquals("老朋友", inject(BaseUserService.class).getLoginUserInfo().getUser().getScreenName());
        assertTrue(login.isFinishing());
        // Registering also closes the login screen and starts no other activity, so the user ends
        // up back where they were.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void logoutClearsTheUserAndPreferencesAndOpensLogin() {
        SettingsActivity settings = settings(this, true);
        // A non-default text size is stored so the last assertion can show that logout resets
        // preferences to the default 1f.
        inject(PreferencesHelper.class).save(20f, R.id.article_text_size);
        clickOn(settings, "退出登录");
        tapInDialog("确定");
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(settings.isFinishing());
        assertFalse(inject(BaseUserService.class).isLoggedIn());
        assertNull(inject(HttpHelper.class).getCookie());
        assertFalse(inject(FileHelper.class).exists(BaseUserService.APP_USER_INFO_FILENAME));
        // get returns the supplied default only when nothing is stored, so 1f here proves the
        // saved 20f was removed.
        assertEquals(1f, inject(PreferencesHelper.class).get(Float.class, R.id.article_text_size, 1f), 0);
    }

    @Test
    public void accountShowsTheUserAndUploadsAPickedPictureCutTo120() throws IOException {
        SettingsActivity settings = settings(this, true);
        clickOn(settings, "账号设置");
        AccountSettingActivity account = launch(nextStarted());
        assertTrue(texts(account).containsAll(List.of("邮箱：reader@example.com", "昵称：小读者", "个人简介：喜欢读新闻")));
        // The account screen fetches the current avatar from the server, so the test waits for
        // that request before changing it.
        idleUntil(() -> !server.requests("profile_images/mu1.png").isEmpty());

        ContentValues photo = new ContentValues();
        photo.put(MediaStore.MediaColumns.DISPLAY_NAME, "photo.png");
        // Inserting into MediaStore gives a content URI, and its DATA column gives the file path
        // behind it, where a real 300 by 600 PNG is written for the app to decode.
        Uri uri = account.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);
        Cursor c = account.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
        c.moveToFirst();
        File picture = new File(c.getString(0));
        c.close();
        picture.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(300, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        clickOn(account, "更换头像");
        tapInDialog("从相册选择");
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // The picked image comes back as the chooser's activity result, carrying the URI.
        shadowOf(account).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        Store.User reader = server.store.users.get("u1");
        idleUntil(() -> reader.avatar != null);
        // In a PNG, the IHDR chunk stores the width at byte 16 and the height at byte 20 as
        // big-endian ints, which ByteBuffer reads by default; 120 for both shows the 300 by 600
        // picture was cut to a 120 square.
        ByteBuffer png = ByteBuffer.wrap(reader.avatar);
        assertEquals(120, png.getInt(16));
        assertEquals(120, png.getInt(20));
        idleUntil(() -> ((ImageView) account.findViewById(R.id.avatar)).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) account.findViewById(R.id.avatar)).getDrawable()).getBitmap().getWidth() == 120);
    }

    @Test
    public void screenNameAndDescriptionAreSavedWithTheNewCookie() {
        server.store.users.get("u1").screenName = "_reader";
        SettingsActivity settings = settings(this, true);
        clickOn(settings, "账号设置");
        AccountSettingActivity account = launch(nextStarted());

        clickOn(account, "昵称：_reader");
        Intent intent = nextStarted();
        ScreenNameSettingActivity name = launch(intent);
        type(name, R.id.edit_box, "微博达人");
        clickOn(name, "保存");
        toast("该昵称已被使用");
        // Noted after the rejected save so the later assertion can show the successful save
        // replaced the cookie.
        String cookie = inject(HttpHelper.class).getCookie();
        type(name, R.id.edit_box, "新名字");
        clickOn(name, "保存");
        idleUntil(name::isFinishing);
        assertNotEquals(cookie, inject(HttpHelper.class).getCookie());
        // The editor's result is handed to the account screen by hand, which then shows the new
        // name.
        shadowOf(account).receiveResult(intent, shadowOf(name).getResultCode(), null);
        assertTrue(texts(account).contains("昵称：新名字"));
        assertFalse(account.findViewById(R.id.screen_name).hasOnClickListeners());

        clickOn(account, "个人简介：喜欢读新闻");
        intent = nextStarted();
        ProfileSettingActivity profile = launch(intent);
        // A 101-character description is refused before any request is sent, as the empty request
        // list below shows.
        type(profile, R.id.edit_box, "长".repeat(101));
        clickOn(profile, "保存");
        toast("个人简介超出字数限制");
        assertTrue(server.requests("setting/profile").isEmpty());
        type(profile, R.id.edit_box, "爱读书");
        clickOn(profile, "保存");
        idleUntil(profile::isFinishing);
        assertEquals("reader", server.requests("setting/profile").get(0).user());
        assertEquals("爱读书", server.store.users.get("u1").description);
        shadowOf(account).receiveResult(intent, shadowOf(profile).getResultCode(), null);
        assertTrue(texts(account).contains("个人简介：爱读书"));
    }

    /** The login screen, opened by choosing "my likes" in home's channel menu while logged out. */
    protected static LoginActivity loginFromMyLikes(AppTestBase test) {
        MainActivity home = test.startHome();
        clickOn(home, "频道");
        // The channel menu fills in asynchronously, so the test waits for the entry before tapping
        // it.
        idleUntil(() -> texts(home).contains("我喜欢的"));
        clickOn(home, "我喜欢的");
        return launch(nextStarted());
    }

    /** The settings screen reached from home's channel menu, with or without the seeded reader logged in. */
    protected static SettingsActivity settings(AppTestBase test, boolean loggedIn) {
        MainActivity home = test.startHome();
        // Login goes through the login screen after home is up, so settings then opens in the
        // logged-in state.
        if (loggedIn)
            test.logIn();
        clickOn(home, "频道");
        idleUntil(() -> texts(home).contains("设置"));
        clickOn(home, "设置");
        return launch(nextStarted());
    }
}
