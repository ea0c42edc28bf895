/*
 * Logs in with email and password. execute(email, password) stores the credentials and starts the
 * run, call posts them to the login endpoint, and onSuccess either stores the returned session or
 * sends legacy accounts to registration.
 */
package com.qualeto.android.activity.task;

import android.content.Context;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.activity.BaseRegistrationActivity;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.model.service.BaseUserService;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.model.domain.mobile.MobileUser;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

public class LoginTask extends ProgressAsyncTask<JsonNode> {
    @Inject
    private HttpHelper httpHelper;
    @Inject
    private ActivityService activityService;
    @Inject
    protected JacksonMapper jacksonMapper;
    private String email;
    private String password;
    private boolean remainInCurrentActivity;

    public LoginTask(Context context, boolean remainInCurrentActivity) {
        super(context, R.string.progressing_text_login);
        this.remainInCurrentActivity = remainInCurrentActivity;
    }

    @Override
    public JsonNode call() throws Exception {
        Map<String, Object> httpParams = new HashMap<String, Object>();
        httpParams.put("email", email);
        httpParams.put("password", password);
        // The login request goes out without the stored cookie; onFinally switches this off again
        // whether the request succeeds or fails.
        httpHelper.setNoCookie(true);
        return httpHelper.post("login", httpParams);
    }

    @Override
    protected void onSuccess(JsonNode node) throws Exception {
        MobileUser user = jacksonMapper.fromJson(node, MobileUser.class, "loginUser");

        // A response without loginUser counts as a rejected login.
        if (user == null) {
            ToastUtil.show(context, R.string.login_error, Toast.LENGTH_SHORT);
        } else {
            String cookie = jacksonMapper.fromJson(node, String.class, "cookie");
            // The returned cookie is set on httpHelper before branching, so later requests on
            // either path carry the new session.
            httpHelper.setCookie(cookie);
            String email = jacksonMapper.fromJson(node, String.class, "email");
            // Legacy accounts are not stored as logged in; they are sent to the registration
            // screen with the returned email.
            if (user.isLegacy()) {
                BaseRegistrationActivity.startFrom(context, remainInCurrentActivity, email);
            } else {
                BaseUserService.LoginUserInfo loginUserInfo = new BaseUserService.LoginUserInfo(user, email, cookie, userService.getDeviceId());
                userService.updateUserInfo(loginUserInfo);
                afterLogin();
            }
        }
    }

    @Override
    protected void processOwnException(Exception e) throws RuntimeException {
        // The exception's message is shown to the user as it is.
        ToastUtil.show(context, e.getMessage(), Toast.LENGTH_SHORT);
    }

    public void execute(String email, String password) {
        this.email = email;
        this.password = password;
        execute();
    }

    @Override
    protected void onFinally() throws RuntimeException {
        httpHelper.setNoCookie(false);
        super.onFinally();
    }

    /**
     * Hands remainInCurrentActivity to activityService, which decides where the user goes next;
     * subclasses may override this.
     */
    protected void afterLogin() {
        activityService.processAfterLogin(context, remainInCurrentActivity);
    }
}
