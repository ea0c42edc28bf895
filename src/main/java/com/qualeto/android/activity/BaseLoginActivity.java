/*
 * Provides the shared login screen that subclasses extend, offering a Sina Weibo login, a QQ
 * login, and an abstract hook for their own login button. On creation the activity registers
 * itself with the injected activity service. A Sina click first tries single sign-on through a
 * helper, whose result comes back through onActivityResult and is handed back to that helper. A
 * successful sign-on runs a login task and then lets the activity service decide where to go,
 * while a cancelled one falls back to an authorize-URL task. The QQ login always uses that
 * authorize-URL task.
 */
package com.qualeto.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.activity.task.LoadAuthorizeUrlTask;
import com.qualeto.android.activity.task.LoginBySSOTask;
import com.qualeto.android.model.helper.SinaSSOAuthListener;
import com.qualeto.android.model.helper.SinaSSOHelper;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;

import java.util.Map;

import roboguice.inject.InjectExtra;

public abstract class BaseLoginActivity extends TrackedRoboActivity {

    @Inject
    private ActivityService activityService;
    /**
     * Optional extra that defaults to false when absent: startWithNext sets it to true, while
     * startFrom passes no bundle and so leaves it false.
     */
    @InjectExtra(value = "remainInCurrentActivity", optional = true)
    protected boolean remainInCurrentActivity;
    private SinaSSOHelper ssoHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityService.add(this, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the Sina request code is handled, and it is forwarded to the helper created by the
        // latest Sina click; without a click in this instance the helper is null.
        if (requestCode == R.id.request_code_sina_main_tab_activity) {
            if (ssoHelper != null) {
                ssoHelper.authorizeCallback(requestCode, resultCode, data);
            } else {
                //正常业务逻辑不该到达
                ToastUtil.show(getApplicationContext(), R.string.toast_login_weibo_failed, Toast.LENGTH_SHORT);
            }
        }
    }

    public void clickOnSinaLoginBtn(View view) {
        // A fresh helper is made on every click and replaces any earlier one, so onActivityResult
        // always reaches the helper of the latest attempt.
        ssoHelper = new SinaSSOHelper(this);
        ssoHelper.authorize(new SinaSSOAuthListener() {
            @Override
            public void onComplete(Map<String, Object> ssoParams) {
                new LoginBySSOTask(BaseLoginActivity.this) {
                    @Override
                    protected void afterLogin() {
                        activityService.processAfterLogin(context, remainInCurrentActivity);
                    }
                }.execute(ssoParams);
            }

            @Override
            public void onCancel() {
                // When single sign-on is cancelled, the Sina login falls back to the same
                // authorize-URL flow that QQ uses, keeping the remainInCurrentActivity choice.
                new LoadAuthorizeUrlTask(BaseLoginActivity.this, MobileSocialConnectApp.SINA, remainInCurrentActivity).execute();
            }

            @Override
            public void onError(String e) {
                ToastUtil.show(getApplicationContext(), R.string.toast_login_weibo_failed, Toast.LENGTH_SHORT);
            }
        });
    }

    public void clickOnQQLoginBtn(View view) {
        new LoadAuthorizeUrlTask(this, MobileSocialConnectApp.QQ, remainInCurrentActivity).execute();
    }

    public abstract void clickOnLoginBtn(View view);

    public static void startWithNext(Context context) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("remainInCurrentActivity", true);
        Utils.startActivity(context, R.string.uri_login_component, bundle);
    }

    public static void startFrom(Context context) {
        Utils.startActivity(context, R.string.uri_login_component, null);
    }

}
