/*
 * Loads a user's profile details (user, detail, follow state, groups and prompts) from the server
 * and hands them to a LoadCallback on the UI thread. The logged-in user's details are also kept in
 * memory and in a file; these serve non-forced loads and act as a fallback when the request fails.
 * Every execute overload ends in the five-argument one, which cancels the earlier run, closes its
 * dialog and sets the per-run fields that onPreExecute, call and the callbacks read. onFinally
 * clears context and exception afterwards.
 */
package com.qualeto.android.activity.task;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.qualeto.android.R;
import com.qualeto.android.activity.domain.UserDetailInfo;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.BaseUserService;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ProgressingDialog;
import com.qualeto.model.domain.mobile.MobilePrompt;
import com.qualeto.model.domain.mobile.MobileUser;
import com.qualeto.model.domain.mobile.MobileUserDetail;
import com.qualeto.model.domain.mobile.MobileUserGroup;
import com.qualeto.model.service.JacksonMapper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

import roboguice.util.SafeAsyncTask;

public class LoadUserDetailInfoTask extends SafeAsyncTask<UserDetailInfo> {
    private HttpHelper httpHelper;
    private FileHelper fileHelper;
    private JacksonMapper jacksonMapper;
    private BaseUserService userService;

    /**
     * Callers implement onSuccess; onException is optional and receives the same exception that
     * showAndLogException has already reported.
     */
    public abstract static class LoadCallback {
        protected abstract void onSuccess(Context context, UserDetailInfo userDetailInfo);

        protected void onException(Context context, Exception e) {
            // do nothing, override it to add more behavior.
        }
    }

    private final static Logger logger = new Logger(LoadUserDetailInfoTask.class);
    /**
     * login user's UserDetailInfo save filename.
     */
    private final static String LOGIN_USER_DETAIL_INFO_FILENAME = "login_user_detail_info";

    private Context context;
    private String screenName;
    private boolean forceUpdate;
    private LoadCallback callback;
    /**
     * Assigned in call only for the logged-in user, and kept between runs until clearCache or the
     * next fresh fetch.
     */
    private UserDetailInfo cachedUserDetailInfo;

    /**
     * Set when the request failed but a stored copy was returned, so onSuccess can still report
     * the failure after delivering the data.
     */
    private Exception exception;
    private ProgressingDialog progressDialog;
    private boolean showProgressing;
    /**
     * The newest Task built by newTask; volatile so the check on the UI thread sees it.
     */
    private volatile Task<UserDetailInfo> latestRun;

    public LoadUserDetailInfoTask(HttpHelper httpHelper, FileHelper fileHelper,
            JacksonMapper jacksonMapper, BaseUserService userService) {
        this.httpHelper = httpHelper;
        this.fileHelper = fileHelper;
        this.jacksonMapper = jacksonMapper;
        this.userService = userService;
    }

    @Override
    protected void onPreExecute() throws Exception {
        if (showProgressing) {
            progressDialog = new ProgressingDialog(context, R.string.toast_loading_user_detail_info);
            progressDialog.show();
        }
    }

    @Override
    public UserDetailInfo call() throws Exception {
        // Read once: a later execute sets the field for its own run while this one may still go on.
        String screenName = this.screenName;
        // try cachedUserDetailInfo first if it's not forceUpdate
        if (!forceUpdate) {
            // Unless forced, the memory copy is used first; the file is tried only for the
            // logged-in user.
            if (cachedUserDetailInfo != null) {
                return cachedUserDetailInfo;
            }

            if (isLoginUser(screenName)) {
                UserDetailInfo userDetailInfo = readLoginUserDetailInfo();
                if (userDetailInfo != null) {
                    cachedUserDetailInfo = userDetailInfo;
                    return cachedUserDetailInfo;
                }
            }
        }

        // read from httpHelper if (forceUpdate || cachedUserDetailInfo == null || readLoginUserDetailInfo == null)
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("n", screenName);
            // The response has several top-level fields, and jacksonMapper.fromJson reads each one
            // separately.
            JsonNode rootNode = httpHelper.get("user/popup/profile", params);

            MobileUserDetail userDetail = jacksonMapper.fromJson(rootNode, MobileUserDetail.class, "userDetail");
            // When the detail lists no app user names, every MobilePrompt is offered; otherwise
            // the server's userPrompts list is used.
            UserDetailInfo result = new UserDetailInfo(jacksonMapper.fromJson(rootNode, MobileUser.class, "pageUser"), userDetail,
                    jacksonMapper.fromJson(rootNode, Boolean.class, "isFollowing"), jacksonMapper.fromJson(rootNode, Boolean.class,
                            "isFollowed"), jacksonMapper.fromJson(rootNode, new TypeReference<List<MobileUserGroup>>() {
            }, "groups"), userDetail.getAppUserNames().isEmpty() ? Arrays.asList(MobilePrompt.values()) : jacksonMapper.fromJson(
                    rootNode, new TypeReference<List<MobilePrompt>>() {
                    }, "userPrompts"));
            // save login user's userDetailInfo
            if (isLoginUser(screenName)) {
                // Only the logged-in user's fresh data is written and cached, replacing any older
                // copy.
                fileHelper.write(result, LOGIN_USER_DETAIL_INFO_FILENAME);
                cachedUserDetailInfo = result;
            }
            return result;
        } catch (Exception e) {
            // Kept so that onSuccess still reports the failure if the fallback below returns
            // stored data; with nothing stored, the exception is rethrown to onException.
            exception = e;
            // try read from readLoginUserDetailInfo if exception occurred
            if (isLoginUser(screenName)) {
                UserDetailInfo userDetailInfo = readLoginUserDetailInfo();
                if (userDetailInfo != null) {
                    cachedUserDetailInfo = userDetailInfo;
                    return cachedUserDetailInfo;
                }
            }
            throw e;
        }
    }

    /**
     * A stored file without a user counts as absent, so the caller falls through to the network or
     * rethrows.
     */
    private UserDetailInfo readLoginUserDetailInfo() throws JacksonMapper.JacksonException {
        UserDetailInfo userDetailInfo = fileHelper.read(LOGIN_USER_DETAIL_INFO_FILENAME, UserDetailInfo.class);
        return userDetailInfo.getUser() == null ? null : userDetailInfo;
    }

    /**
     * Compares with the logged-in user's screen name, so it needs a logged-in user and a non-null
     * screenName.
     */
    private boolean isLoginUser(String screenName) {
        return screenName.equals(userService.getLoginUserInfo().getUser().getScreenName());
    }

    @Override
    protected void onSuccess(UserDetailInfo result) throws Exception {
        // Delivery is skipped when there is no callback, no result or no context.
        if (callback != null && result != null && context != null) {
            callback.onSuccess(context, result);
        }
        if (exception != null) {
            showAndLogException(exception);
        }
    }

    @Override
    protected void onInterrupted(Exception e) {
        // ignore
    }

    @Override
    protected void onException(Exception e) throws RuntimeException {
        showAndLogException(e);
        if (callback != null) {
            callback.onException(context, e);
        }
    }

    /**
     * Network errors only show a toast. An authentication failure marks the stored login invalid
     * and starts re-login. Any other error is logged and shown, and after a one-second background
     * sleep the Activity is finished, so context must be an Activity in that case.
     */
    private void showAndLogException(Exception e) {
        if (e instanceof HttpHelper.NetworkErrorException) {
            ToastUtil.show(context, R.string.network_unavailable, Toast.LENGTH_SHORT);
        } else if (e instanceof HttpHelper.AuthenticationException) {
            userService.markUserInfoInvalid();
            Utils.reLogin(context);
        } else {
            logger.e(e);
            ToastUtil.show(context, R.string.toast_user_is_invalid, Toast.LENGTH_SHORT);
            // wait 1 second to performing finish(), so that user can have a chance to see the toast.
            new QualetoAsyncTask<Void>(context) {
                @Override
                public Void call() throws Exception {
                    Thread.sleep(1000);
                    return null;
                }

                @Override
                protected void onSuccess(Void result) throws Exception {
                    ((Activity) context).finish();
                }

            }.execute();
        }
    }

    /**
     * Clearing context and exception keeps the Activity from being held between runs and keeps the
     * next run from reporting a stale exception.
     */
    @Override
    protected void onFinally() throws RuntimeException {
        // only dismiss the progress dialog if it'not null
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        context = null;
        exception = null;
    }

    /**
     * A run that a later execute cancelled may still go on in the background; its callbacks are
     * dropped on the UI thread, so they never reach the newer run's context, callback or dialog.
     */
    @Override
    protected Task<UserDetailInfo> newTask() {
        return latestRun = new Task<UserDetailInfo>(this) {
            @Override
            protected void postToUiThreadAndWait(final Callable c) throws Exception {
                final Task<UserDetailInfo> run = this;
                super.postToUiThreadAndWait(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        return run == latestRun ? c.call() : null;
                    }
                });
            }
        };
    }

    /**
     * execute the task with showProgressing decided by callback, forceUpdate and the cached info.
     * 
     * @param context
     * @param forceUpdate
     * @param callback
     */
    public void execute(Context context, boolean forceUpdate, LoadCallback callback) {
        // Shows the dialog only when there is a callback and either the load is forced or nothing
        // is cached. For example, with a callback, forceUpdate false and a filled cache there is
        // no dialog; with a null callback there is never one.
        execute(context, forceUpdate, callback,
                callback != null && (forceUpdate || !forceUpdate && cachedUserDetailInfo == null));
    }

    /**
     * canceling any eariler execution, and execute the task with new arguments
     * 
     * @param context
     * @param screenName
     * @param forceUpdate
     * @param callback
     * @param showProgressing
     */
    public void execute(Context context, String screenName, boolean forceUpdate, LoadCallback callback, boolean showProgressing) {
        try {
            cancel(true);
        } catch (UnsupportedOperationException e) {
            // ignore
        }
        // The cancelled run's onFinally is dropped, so its dialog is closed here.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // These fields are read by the new run; call copies screenName once at its start.
        this.context = context;
        this.screenName = screenName;
        this.forceUpdate = forceUpdate;
        this.callback = callback;
        this.showProgressing = showProgressing;
        execute();
    }

    /**
     * loading login user's userDetailInfo.
     * 
     * @param context
     * @param forceUpdate
     * @param callback
     * @param showProgressing
     */
    public void execute(Context context, boolean forceUpdate, LoadCallback callback, boolean showProgressing) {
        // Needs a logged-in user; that user's screen name is looked up when this is called.
        execute(context, userService.getLoginUserInfo().getUser().getScreenName(), forceUpdate, callback, showProgressing);
    }

    /**
     * The next non-forced load then goes to the login user's file or to the network.
     */
    public void clearCache() {
        cachedUserDetailInfo = null;
    }
}
