/*
 * Finishes an SSO login. The base bind task sends its request to the login/bindapp/SINA path. When
 * the response carries a user, this stores the login info (user, email, cookie, device id) and
 * calls the subclass's afterLogin; otherwise the server's msg, if present, is shown as a toast.
 */
package com.qualeto.android.activity.task;

import android.content.Context;
import android.widget.Toast;

import com.qualeto.android.model.service.BaseUserService;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.model.domain.mobile.MobileUser;

import org.codehaus.jackson.JsonNode;

public abstract class LoginBySSOTask extends BindBySSOTask {

    /**
     * Called only after the new login info has been stored.
     */
    protected abstract void afterLogin();

    public LoginBySSOTask(Context context) {
        super(context, "login/bindapp/SINA");
    }

    @Override
    protected void onSuccess(JsonNode result) throws Exception {
        MobileUser user = jacksonMapper.fromJson(result, MobileUser.class, "user");
        if (user != null) {
            BaseUserService.LoginUserInfo loginUserInfo = new BaseUserService.LoginUserInfo(user, jacksonMapper.fromJson(result, String.class, "email"),
                    jacksonMapper.fromJson(result, String.class, "cookie"), userService.getDeviceId());
            userService.updateUserInfo(loginUserInfo);
            afterLogin();
        } else {
            String msg = jacksonMapper.fromJson(result, String.class, "msg");
            if (msg != null) {
                ToastUtil.show(context, msg, Toast.LENGTH_SHORT);
            }
        }
    }
}
