/*
 * Checks that the launcher path passes the cover, reaches a home screen showing an article, and
 * requests first exactly once.
 */
package com.qualeto.android;

import static org.junit.Assert.assertEquals;

import com.qualeto.android.activity.MainActivity;
import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void launcherLeadsThroughTheCoverToTheHomeScreen() {
        MainActivity home = startHome();
        idleUntil(() -> texts(home).contains("新款折叠屏手机上手体验"));
        assertEquals(1, server.requests("first").size());
    }
}
