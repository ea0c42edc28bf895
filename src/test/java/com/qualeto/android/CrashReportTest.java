package com.qualeto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import com.qualeto.android.model.service.BaseUserService;
import java.util.Map;
import org.acra.ACRA;
import org.acra.ReportField;
import org.junit.Test;

/** An error ACRA handles reaches ErrorSender, which posts it to the server. */
public class CrashReportTest extends AppTestBase {

    @Test
    public void anErrorIsPostedAsACrashReport() {
        startHome();
        // Logged in, so the report carries the reader's user id, u1.
        logIn();
        // Robolectric gives android.os.Build an instance field, which ACRA's BUILD collector reads
        // as a constant and fails on, losing the fields after it; a device has none: skip BUILD.
        ACRA.getConfig().setCustomReportContent(new ReportField[] { ReportField.ANDROID_VERSION,
                ReportField.APP_VERSION_NAME, ReportField.APP_VERSION_CODE, ReportField.PHONE_MODEL, ReportField.BRAND,
                ReportField.USER_CRASH_DATE, ReportField.STACK_TRACE });
        ACRA.getErrorReporter().handleException(new IllegalStateException("boom"));
        // The report is posted off the main thread; wait till the server has it.
        idleUntil(() -> !server.store.crashReports.isEmpty());
        Map<String, String> report = server.store.crashReports.get(0);
        assertEquals("Qualeto", report.get("app_name"));
        assertEquals(Build.VERSION.RELEASE, report.get("android_version"));
        assertEquals("1.0", report.get("app_version_name"));
        assertEquals("1", report.get("app_version_code"));
        assertEquals(Build.MODEL, report.get("model"));
        assertEquals(Build.BRAND, report.get("brand"));
        assertNotNull(report.get("crash_date"));
        assertTrue(report.get("stack_trace").startsWith("java.lang.IllegalStateException: boom"));
        assertEquals("u1", report.get("mobile_user_id"));
        // The device id is the one the app keeps for this install.
        assertEquals(inject(BaseUserService.class).getAppUserInfo().getIdentifier(), report.get("device_id"));
    }
}
