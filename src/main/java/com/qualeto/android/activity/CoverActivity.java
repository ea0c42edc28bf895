/*
 * Cover screen shown at startup: when the launch is not yet authenticated it starts
 * authentication, and in every case it runs a background task that asks the server for update
 * info. The task waits at most 2000 ms for the HTTP request, then sleeps until about 2000 ms have
 * passed since it began. Its outcome picks the next step. No info or NEWEST forwards, to
 * MainActivity when unauthenticated, and finishes; another version state shows a dialog that can
 * start AppDownloadService; an exception dismisses. The back key and onDestroy also end the
 * screen, the latter by cancelling the task.
 */
package com.qualeto.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.KeyEvent;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.activity.task.AuthenticateTask;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.service.BaseUserService;
import com.qualeto.android.service.AppDownloadService;
import com.qualeto.android.util.Logger;
import com.qualeto.android.view.MessageDialog;
import com.qualeto.model.domain.mobile.MobileAppUpdateInfo;

import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.codehaus.jackson.type.TypeReference;

import roboguice.inject.ContentView;
import roboguice.inject.InjectExtra;
import roboguice.util.RoboAsyncTask;

@ContentView(R.layout.activity_cover)
public class CoverActivity extends TrackedRoboActivity {
    /**
     * Serves both as the wait limit for the update request and as the minimum run time of call();
     * e.g. if the request answers after 600 ms, threadSleep sleeps about 1400 ms more.
     */
    private static final int AWAIT_IN_MILLISECOND = 2000;

    @Inject
    private BaseUserService userService;
    /**
     * When false, this screen starts authentication, logs out on dismiss and opens MainActivity
     * when forwarding; when true it only finishes.
     */
    @InjectExtra("authenticated")
    private boolean authenticated;
    @Inject
    private AuthenticateTask authenticateTask;

    /**
     * Kept so onDestroy can cancel it; it is only assigned in onCreate.
     */
    private CheckAppUpdateTask checkAppUpdateTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only authentication depends on the flag; the update check below runs either way.
        if (!authenticated) {
            authenticateTask.execute(this, null);
        }

        checkAppUpdateTask = new CheckAppUpdateTask(this);
        checkAppUpdateTask.execute();
    }

    @Override
    protected void onDestroy() {
        // cancel(true) interrupts the task thread, so a pending future.get or sleep in call()
        // throws.
        checkAppUpdateTask.cancel(true);
        super.onDestroy();
    }

    /**
     * Leaves without forwarding; a launch that was not authenticated is logged out and cleaned
     * before finishing.
     */
    private void dismiss() {
        if (!authenticated) {
            userService.logoutAndClean();
        }
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is consumed on both down and up, but only the up event sets RESULT_OK and
        // dismisses, so one press acts once; other keys take the normal dispatch path.
        boolean r = true;
        int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                setResult(RESULT_OK);
                dismiss();
            }
        } else {
            r = super.dispatchKeyEvent(event);
        }
        return r;
    }

    /**
     * call() does the blocking work off the main thread; onSuccess or onException then picks the
     * next screen from its outcome.
     */
    private class CheckAppUpdateTask extends RoboAsyncTask<MobileAppUpdateInfo> {

        private final Logger logger = new Logger(CheckAppUpdateTask.class);

        @Inject
        private PackageInfo packageInfo;

        /**
         * Single-thread executor for the one request; call() shuts it down in finally, so a second
         * call() on the same task would be rejected by submit.
         */
        private ExecutorService executor = Executors.newFixedThreadPool(1);

        @Inject
        private HttpHelper httpHelper;
        @Inject
        private NetworkHelper networkHelper;

        protected CheckAppUpdateTask(Context context) {
            super(context);
        }

        @Override
        public MobileAppUpdateInfo call() throws Exception {
            long start = System.currentTimeMillis();
            // With no connection no request is made, but the screen still waits out the minimum
            // time before the NetworkErrorException reaches onException.
            if (!networkHelper.isConnected()) {
                threadSleep(start);
                throw new HttpHelper.NetworkErrorException();
            }

            // The request runs on its own thread so the wait can be bounded by future.get; any
            // exception inside is logged and becomes a null result.
            Future<MobileAppUpdateInfo> future = executor.submit(new Callable<MobileAppUpdateInfo>() {

                @Override
                public MobileAppUpdateInfo call() throws Exception {
                    MobileAppUpdateInfo mobileAppUpdateInfo = null;
                    try {
                        mobileAppUpdateInfo = httpHelper.get("android/update", Collections.emptyMap(),
                                new TypeReference<MobileAppUpdateInfo>() {
                                }, "mobileAppUpdateInfo");
                    } catch (Exception e) {
                        logger.e(e);
                    }
                    return mobileAppUpdateInfo;
                }
            });

            MobileAppUpdateInfo updateInfo = null;
            try {
                // A timeout or failure leaves updateInfo null; the request may keep running on the
                // executor after the wait gives up, and its thread ends with it.
                updateInfo = future.get(AWAIT_IN_MILLISECOND, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // Cancelled by onDestroy: onInterrupted dismisses instead of forwarding.
                throw e;
            } catch (TimeoutException e) {
                logger.w("Timeout to wait fetch AppUpdateInfo");
            } catch (ExecutionException e) {
                logger.e(e);
            } finally {
                executor.shutdown();
            }
            // Pads the total run of call() to AWAIT_IN_MILLISECOND whether the result came early,
            // timed out or failed.
            threadSleep(start);
            return updateInfo;
        }

        private void threadSleep(long start) {
            // remain is what is left of the minimum period; e.g. after 2150 ms elapsed, remain is
            // -150 and no sleep happens.
            long remain = AWAIT_IN_MILLISECOND - (System.currentTimeMillis() - start);
            if (remain >= 0) {
                try {
                    Thread.sleep(remain);
                } catch (InterruptedException e) {
                    // An interrupt during the sleep ends call() with an unchecked exception
                    // instead of a result.
                    throw new RuntimeException(e);
                }
            }
        }

        @Override
        protected void onSuccess(final MobileAppUpdateInfo info) throws Exception {
            // A null result, from a failed request, a timeout or an execution error, is handled
            // like being up to date and forwards.
            if (info == null) {
                forward();
            } else {
                final MobileAppUpdateInfo.MobileVersionState versionState = info.getVersionState();
                if (versionState == MobileAppUpdateInfo.MobileVersionState.NEWEST) {
                    forward();
                } else {
                    // The cancel button is passed as null only for MUST_UPDATE, leaving update as
                    // the only choice there.
                    new MessageDialog(context, info.getReleaseNote(), R.string.app_update,
                            info.getVersionState() == MobileAppUpdateInfo.MobileVersionState.MUST_UPDATE ? null
                                    : R.string.cancel, false) {

                        @Override
                        protected void onClick(int itemViewId) {
                            // SUPPORT forwards on either button and still downloads on ok; for
                            // other states only cancel forwards, so update leaves this screen open
                            // while the service runs.
                            if (versionState == MobileAppUpdateInfo.MobileVersionState.SUPPORT
                                    || itemViewId == R.id.cancel) {
                                forward();
                            }

                            if (itemViewId == R.id.ok) {
                                // Everything the download service gets is passed here as extras,
                                // including the authenticated flag of this launch.
                                Intent intent = new Intent(context, AppDownloadService.class);
                                intent.putExtra("logoResId", R.drawable.ic_notification);
                                intent.putExtra("newestVersion", info.getNewestVersion());
                                intent.putExtra("url", info.getDownloadUrl());
                                intent.putExtra("versionState", versionState);
                                intent.putExtra("authenticated", authenticated);
                                context.startService(intent);
                            }
                        }

                        @Override
                        public boolean dispatchKeyEvent(KeyEvent keyEvent) {
                            int keyCode = keyEvent.getKeyCode();
                            // Back is swallowed so the dialog can only be left through its
                            // buttons.
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                return true;
                            } else {
                                return super.dispatchKeyEvent(keyEvent);
                            }
                        }
                    }.show();
                }
            }
        }

        @Override
        protected void onException(Exception e) throws RuntimeException {
            // NetworkErrorException is the expected no-connection case, so only other exceptions
            // are logged; every exception dismisses.
            if (!(e instanceof HttpHelper.NetworkErrorException)) {
                logger.e(e);
            }
            dismiss();
        }

        /**
         * MainActivity is started only for an unauthenticated launch; an authenticated one just
         * finishes.
         */
        private void forward() {
            if (!authenticated) {
                MainActivity.startFrom(context);
            }
            finish();
        }

    }

}
