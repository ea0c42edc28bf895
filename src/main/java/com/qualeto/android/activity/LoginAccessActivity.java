/*
 * Base for screens that need a signed-in user; a subclass calls shouldBlock early and should skip
 * further setup when it returns true, since the login screen is already open and finish() has been
 * called.
 */
package com.qualeto.android.activity;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.model.service.BaseUserService;
import com.qualeto.android.util.Utils;

public abstract class LoginAccessActivity extends TrackedRoboActivity {
    @Inject
    protected BaseUserService userService;

    /**
     * 未登录时跳转到登录页并结束当前页面
     *
     * @return 是否没有登录
     */
    protected boolean shouldBlock() {
        if (!userService.isLoggedIn()) {
            Utils.startActivity(this, R.string.uri_login_component, null);
            finish();
            return true;
        } else {
            return false;
        }
    }

}
