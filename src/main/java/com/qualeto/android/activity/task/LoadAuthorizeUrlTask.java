/*
 * Requests an authorization URL for a social connect app and opens an activity for result with
 * that URL in a Bundle. A logged-in user gets the "tool/authapp" endpoint and the OAuth activity;
 * anyone else gets "reg/authapp" and the connect activity, which also receives
 * remainInCurrentActivity. For QQ the response's "ts" value is passed along too. A response with
 * no authUrl shows a failure toast instead.
 */
package com.qualeto.android.activity.task;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

public class LoadAuthorizeUrlTask extends ProgressAsyncTask<JsonNode> {

    @Inject
    private HttpHelper httpHelper;

    @Inject
    private JacksonMapper jacksonMapper;
    private final MobileSocialConnectApp app;

    /**
     * Only passed on the not-logged-in path. It stays false when the two-argument constructor is
     * used.
     */
    private boolean remainInCurrentActivity;
    private boolean isLoginUser;
    private String url;

    public LoadAuthorizeUrlTask(Context context, final MobileSocialConnectApp app,
            boolean remainInCurrentActivity) {
        this(context, app);
        this.remainInCurrentActivity = remainInCurrentActivity;
    }

    public LoadAuthorizeUrlTask(final Context context, final MobileSocialConnectApp app) {
        super(context);
        this.app = app;
        // Login state is read once, at construction. The endpoint and the activity chosen later
        // both follow this snapshot, even if the user logs in or out before the task runs.
        this.isLoginUser = userService.isLoggedIn();
        this.url = isLoginUser ? "tool/authapp" : "reg/authapp";
    }

    @Override
    public JsonNode call() throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("app", app);
        return httpHelper.get(url, params);
    }

    @Override
    protected void onSuccess(JsonNode result) throws Exception {
        final Bundle bundle = new Bundle();
        if (app == MobileSocialConnectApp.QQ) {
            // Only QQ needs "ts". Other apps get a Bundle holding only authUrl, plus the flag on
            // the connect path.
            bundle.putString("ts", jacksonMapper.fromJson(result, String.class, "ts"));
        }
        String authUrl = jacksonMapper.fromJson(result, String.class, "authUrl");
        if (authUrl != null) {
            bundle.putString("authUrl", authUrl);
            afterAuthorize(bundle);
        } else {
            ToastUtil.show(context, R.string.toast_reg_url_failed, Toast.LENGTH_SHORT);
        }
    }

    /**
     * The context is cast to Activity in both branches, so the task must be built with an
     * Activity. Both branches use the same request code.
     */
    protected void afterAuthorize(Bundle bundle) {
        if (isLoginUser) {
            Utils.startActivityForResult((Activity) context, R.string.uri_weibo_oauth_component, bundle,
                    R.id.request_code_weibo_oauth_activity);
        } else {
            bundle.putBoolean("remainInCurrentActivity", remainInCurrentActivity);
            Utils.startActivityForResult((Activity) context,
                    R.string.uri_weibo_connect_component, bundle,
                    R.id.request_code_weibo_oauth_activity);
        }
    }
}
