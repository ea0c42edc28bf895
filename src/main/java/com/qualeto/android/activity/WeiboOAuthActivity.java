/*
 * Completes Weibo OAuth by sending the captured parameters to AuthorizeTask. The service is taken
 * from tokenSecret: null means Sina, non-null means QQ. A result without an "error" field sets the
 * matching result code and closes the screen; otherwise the error text is shown as a long toast
 * and the page stays open.
 */
package com.qualeto.android.activity;

import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.activity.task.AuthorizeTask;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.view.TopBar;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;

import java.util.Map;

import org.codehaus.jackson.JsonNode;

public class WeiboOAuthActivity extends WebViewOAuthActivity {

    @Inject
    private TopBar topBar;

    @Override
    protected void initTopBar() {
        topBar.setTitle(getString(R.string.title_weibo_connect));
    }

    @Override
    protected void startAuthorize(Map<String, Object> accessParams) {
        MobileSocialConnectApp app = tokenSecret == null ? MobileSocialConnectApp.SINA : MobileSocialConnectApp.QQ;
        new AuthorizeTask(this, app) {
            @Override
            protected void onSuccess(JsonNode result) throws Exception {
                String error = jacksonMapper.fromJson(result, String.class, "error");
                if (error == null) {
                    // The caller tells the Sina and QQ outcomes apart by this result code.
                    setResult(tokenSecret == null ? R.id.result_code_sina_oauth : R.id.result_code_qq_oauth);
                    finish();
                } else {
                    ToastUtil.show(context, error, Toast.LENGTH_LONG);
                }
            }
        }.execute(accessParams);
    }
}
