/*
 * Covers two paths. "Viewed" records written offline go to a queue file under the cache dir and
 * are posted, and the file removed, when a connectivity broadcast reports the network is back. A
 * response marking the session expired logs the user out and opens LoginActivity.
 */
package com.qualeto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.ConnectivityManager;
import com.qualeto.android.activity.ArticleActivity;
import com.qualeto.android.activity.LoginActivity;
import com.qualeto.android.activity.MainActivity;
import com.qualeto.android.model.service.BaseUserService;
import java.io.File;
import org.junit.Test;

/** "Viewed" records queued offline are posted when the network is back; session expiry. */
public class FlushAndExpiryTest extends AppTestBase {

    @Test
    public void viewsQueuedOfflineArePostedWhenTheNetworkComesBack() throws Exception {
        MainActivity home = startHome();
        idleUntil(() -> texts(home).contains("新款折叠屏手机上手体验"));
        setNetwork(null);
        networkSettles();
        clickOn(home, "新款折叠屏手机上手体验");
        ArticleActivity article = launch(nextStarted());
        CoverTest.pressBack(article);
        // The queue sits in a folder named after the device identifier.
        File queue = new File(app().getCacheDir(), inject(BaseUserService.class).getAppUserInfo().getIdentifier()
                + "/" + home.getString(R.string.path_missed_record_items_filename));
        assertTrue(queue.exists());

        setNetwork(ConnectivityManager.TYPE_MOBILE);
        networkSettles();
        // The broadcast carries the now-active network info, as the system sends it.
        Intent back = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                app().getSystemService(ConnectivityManager.class).getActiveNetworkInfo());
        // as Android delivers it to a receiver an activity registered: with that activity as context
        for (BroadcastReceiver receiver : shadowOf(app()).getReceiversForIntent(back)) {
            receiver.onReceive(home, back);
        }
        // The queue file is deleted once its records are posted.
        idleUntil(() -> !queue.exists());
        assertEquals("a101", server.store.views.get(0).itemId());
        assertEquals("VIEWED", server.requests("record").get(0).params().get("action").get(0));
    }

    @Test
    public void anExpiredSessionLogsTheUserOutAndOpensTheLoginScreen() {
        MainActivity home = startHome();
        logIn();
        // The channel request selected next gets the expired answer.
        server.expireNextResponse();
        BrowseTest.selectChannel(home, "科技");
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(inject(BaseUserService.class).isLoggedIn());
    }
}
