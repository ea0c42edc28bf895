/*
 * Settings screen that shows and edits stored preferences (image load mode, article text size,
 * screen brightness) and offers account, logout, offline download, cache clearing and info pages.
 * Values are read from and written to PreferencesHelper keyed by resource ids, so the labels set
 * in onCreate and the dialog callbacks must use the same keys and defaults. Each onResume
 * recomputes the storage directory size on a background task and refreshes the account rows from
 * the login state. Clearing the cache first cancels any running size task, then runs
 * ClearCacheTask behind a progress dialog.
 */
package com.qualeto.android.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.activity.domain.ImageLoadMode;
import com.qualeto.android.activity.task.ClearCacheTask;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.model.service.BaseUserService;
import com.qualeto.android.service.OfflineDownloadService;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.MessageDialog;
import com.qualeto.android.view.ProgressingDialog;
import com.qualeto.android.view.RadioSelectionDialog;
import com.qualeto.android.view.SeekBarDialog;
import com.qualeto.android.view.TopBar;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;

import roboguice.inject.ContentView;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;
import roboguice.util.RoboAsyncTask;

@ContentView(R.layout.activity_settings)
public class SettingsActivity extends TrackedRoboActivity {

    /**
     * Labels are indexed by ImageLoadMode ordinal, so their order in the array must match the
     * enum's constant order.
     */
    @InjectResource(R.array.image_load_modes)
    private String[] imageLoadModes;

    @InjectView(R.id.account_settings)
    private LinearLayout accountSettings;

    @InjectView(R.id.account_settings_desc)
    private TextView accountSettingsDesc;

    @InjectView(R.id.weibo_bindding)
    private TextView weiboBindding;

    @InjectView(R.id.logout)
    private TextView logout;

    @InjectView(R.id.article_text_size_desc)
    private TextView articleTextSizeDesc;

    @InjectView(R.id.load_mode_desc)
    private TextView loadModeDesc;

    /**
     * Package-private because the inner size task and the clear-cache callback both write it.
     */
    @InjectView(R.id.cache_size)
    TextView cacheSize;

    @InjectView(R.id.seek_bar)
    private SeekBar screenBrightnessBar;

    @Inject
    private TopBar topBar;

    @Inject
    private BaseUserService userService;

    @Inject
    private PreferencesHelper prefHelper;

    @Inject
    private ImageLoader imageLoader;

    @Inject
    private ActivityService activityService;

    @Inject
    private NetworkHelper networkHelper;

    @Inject
    private ActivityManager activityManager;

    /**
     * One instance is created per activity and reused by every onResume; its processing flag keeps
     * a second run from starting while one is in progress.
     */
    UpdateCacheSizeTask updateCacheSizeTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Adds this activity to activityService, whose clearActivityStack is called on logout.
        activityService.add(this, false);
        topBar.setTitle(getString(R.string.settings));
        // Falls back to ONLY_WIFI when no mode was saved; the ordinal picks the matching label.
        loadModeDesc.setText(imageLoadModes[prefHelper.get(ImageLoadMode.class, R.id.image_load_mode,
                ImageLoadMode.ONLY_WIFI).ordinal()]);
        updateCacheSizeTask = new UpdateCacheSizeTask(getApplicationContext());
        // The default is the integer resource widened to float, the same default the text size
        // dialog uses, so label and dialog agree before any save.
        articleTextSizeDesc.setText(String.valueOf(prefHelper.get(Float.class, R.id.article_text_size, (float) getResources()
                .getInteger(R.integer.default_text_size))));
    }

    @Override
    protected void onResume() {
        // With false, a new size computation starts only if none is in progress; running on every
        // resume lets the shown size catch up with changes made on other screens.
        updateCacheSizeTask.execute(false);
        // Padding is reapplied after setBackgroundResource, because setting a background drawable
        // can replace the view's padding with the drawable's own.
        int padding = getResources().getDimensionPixelOffset(R.dimen.more_bg_item_padding);
        // When logged in, the account row becomes the top of a group and the binding and logout
        // rows below it are shown; when logged out, it stands alone and both rows are hidden.
        if (userService.isLoggedIn()) {
            accountSettings.setBackgroundResource(R.drawable.round_corner_item_above_bg);
            accountSettingsDesc.setText(userService.getLoginUserInfo().getUser().getScreenName());
            weiboBindding.setVisibility(View.VISIBLE);
            logout.setVisibility(View.VISIBLE);
        } else {
            accountSettings.setBackgroundResource(R.drawable.round_corner_item_single_bg);
            accountSettingsDesc.setText(getString(R.string.not_login));
            weiboBindding.setVisibility(View.GONE);
            logout.setVisibility(View.GONE);
        }
        accountSettings.setPadding(padding, 0, padding, 0);
        initScreenBrightness();
        super.onResume();
    }

    private void initScreenBrightness() {
        screenBrightnessBar.setMax(99);
        float screenBrightness = Utils.getScreenBrightness(getWindow(), prefHelper);
        // Maps brightness 0.01–1.0 onto progress 0–99, e.g. a stored 0.51 becomes (0.51 - 0.01) *
        // 100 = 50, rounded so a float sum just under it does not drop to 49.
        screenBrightnessBar.setProgress(Math.round((screenBrightness - Constants.MIN_SCREEN_BRIGHTNESS) * 100));
        screenBrightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saved only when the drag ends, while onProgressChanged applies each step live;
                // e.g. progress 50 is saved as 0.5 plus MIN_SCREEN_BRIGHTNESS.
                prefHelper.save(seekBar.getProgress() / 100.0f + Constants.MIN_SCREEN_BRIGHTNESS, R.id.screen_brightness);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Changes only this window's brightness and stores nothing.
                Utils.changeScreenBrightness(SettingsActivity.this.getWindow(), progress / 100.0f + Constants.MIN_SCREEN_BRIGHTNESS);
            }
        });
    }

    // 用户注销
    public void logout(View view) {
        // On confirm, the user is logged out and cleaned up, LoginActivity is started, and then
        // the registered activity stack is cleared.
        new MessageDialog.ConfirmDialogBuilder(this, R.string.login_out_msg) {
            @Override
            protected void onConfirm() {
                userService.logoutAndClean();
                startActivity(new Intent(context, LoginActivity.class));
                activityService.clearActivityStack();
            }
        }.show();
    }

    public void accountSettings(View view) {
        // Logged-in users go to account settings; others are sent to login through startWithNext.
        if (userService.isLoggedIn())
            startActivity(new Intent(this, AccountSettingActivity.class));
        else
            LoginActivity.startWithNext(this);
    }

    public void showLoadModeDialog(View view) {
        // The saved mode, or ONLY_WIFI, is preselected; the EnumConverter built from
        // ImageLoadMode.class links list entries to enum values.
        new RadioSelectionDialog<ImageLoadMode>(this, getString(R.string.image_load_mode), Arrays.asList(imageLoadModes),
                prefHelper.get(ImageLoadMode.class, R.id.image_load_mode, ImageLoadMode.ONLY_WIFI),
                new RadioSelectionDialog.EnumConverter<ImageLoadMode>(ImageLoadMode.class)) {
            @Override
            protected void onSelected(ImageLoadMode selectedMode) {
                // Saves the choice and updates the label in place; onCreate reads the same key on
                // later visits.
                prefHelper.save(selectedMode, R.id.image_load_mode);
                loadModeDesc.setText(imageLoadModes[selectedMode.ordinal()]);
            }
        }.show();
    }

    public void offlineDownload(View view) {
        // With no connection, only a toast is shown.
        if (networkHelper.isConnected()) {
            boolean isRunningService = false;
            // Looks through at most 30 running services for a foreground OfflineDownloadService.
            for (ActivityManager.RunningServiceInfo serviceInfo : activityManager.getRunningServices(30)) {
                if (serviceInfo.foreground && serviceInfo.service.getClassName().equals(OfflineDownloadService.class.getName())) {
                    isRunningService = true;
                    break;
                }
            }
            // On Wi-Fi, or with the service already running in the foreground, the screen opens
            // directly; otherwise the user must first confirm downloading without Wi-Fi.
            if (networkHelper.isWifiConnected() || isRunningService) {
                startActivity(new Intent(this, OfflineDownloadActivity.class));
            } else {
                new MessageDialog.ConfirmDialogBuilder(this, R.string.offline_download_on_not_wifi_tip) {
                    @Override
                    protected void onConfirm() {
                        startActivity(new Intent(SettingsActivity.this, OfflineDownloadActivity.class));
                    }
                }.show();
            }
        } else {
            ToastUtil.show(getApplicationContext(), R.string.network_unavailable, Toast.LENGTH_SHORT);
        }
    }

    public void showTextSizeSettingDialog(View view) {
        // The dialog starts at the saved size or at the resource default.
        new SeekBarDialog(this, prefHelper.get(Float.class, R.id.article_text_size, (float) getResources()
                .getInteger(R.integer.default_text_size))) {
            @Override
            protected void onConfirmed(float progress) {
                prefHelper.save(progress, R.id.article_text_size);
                // The unrounded float is saved, while the label shows Utils.round(progress, 1).
                articleTextSizeDesc.setText(String.valueOf(Utils.round(progress, 1)));
            }
        }.show();
    }

    public void clearCache(View view) {
        new MessageDialog.ConfirmDialogBuilder(this, R.string.clear_cache_msg) {
            @Override
            protected void onConfirm() {
                // ClearCacheTask runs with overridden callbacks that show progress and reset the
                // size label.
                new ClearCacheTask(context) {

                    private ProgressingDialog progressDialog = new ProgressingDialog(context, R.string.progressing_text_clear_cache);

                    @Override
                    protected void onPreExecute() throws Exception {
                        // Stops an in-flight size computation so it cannot overwrite the label
                        // after clearing; an UnsupportedOperationException from cancel is
                        // swallowed so clearing still proceeds.
                        try {
                            updateCacheSizeTask.cancel(true);
                        } catch (UnsupportedOperationException ignored) {
                        }
                        progressDialog.show();
                    }

                    @Override
                    protected void onSuccess(Void t) throws Exception {
                        // Set directly rather than recomputed, matching how UpdateCacheSizeTask
                        // shows anything under 1024 bytes.
                        cacheSize.setText("0KB");
                    }

                    @Override
                    protected void onFinally() throws RuntimeException {
                        progressDialog.dismiss();
                    }
                }.execute();
            }
        }.show();
    }

    /**
     * Background task that sums the bytes under Utils.getStorageDirectory and shows them in
     * cacheSize; processing is true from onPreExecute until onFinally and is checked by
     * execute(boolean).
     */
    class UpdateCacheSizeTask extends RoboAsyncTask<Long> {

        private boolean processing;
        private final Logger logger = new Logger(UpdateCacheSizeTask.class);

        protected UpdateCacheSizeTask(Context context) {
            super(context);
        }

        @Override
        protected void onPreExecute() throws Exception {
            processing = true;
        }

        @Override
        public Long call() throws Exception {
            File storageDirectory = Utils.getStorageDirectory(getContext());
            return FileUtils.sizeOfDirectory(storageDirectory);
        }

        @Override
        protected void onSuccess(Long length) throws Exception {
            // Sizes under 1024 bytes show as 0KB; larger ones use commons-io's format, which
            // truncates to whole units, e.g. 1536 bytes shows as "1 KB".
            if (length < 1024) {
                cacheSize.setText("0KB");
            } else {
                cacheSize.setText(FileUtils.byteCountToDisplaySize(length));
            }
        }

        @Override
        protected void onInterrupted(Exception e) {
            // A cancel from clearCache lands here and is only logged.
            logger.w("UpdateCacheSizeTask was canceled.");
        }

        @Override
        protected void onFinally() throws RuntimeException {
            processing = false;
        }

        /**
         * With true, any running task is cancelled and the flag reset so a new run starts at once;
         * with false, a run already in progress is left alone and no new one starts.
         */
        public void execute(boolean cancel) {
            if (cancel) {
                this.cancel(true);
                processing = false;
            }
            if (!processing)
                this.execute();
        }
    }

    /**
     * Click handlers such as this take a single View, the signature a layout's android:onClick
     * needs.
     */
    public void aboutUs(View view) {
        startActivity(new Intent(this, AboutActivity.class));
    }

    public void sendFeedback(View view) {
        startActivity(new Intent(this, FeedbackActivity.class));
    }

    public void weiboBindding(View view) {
        startActivity(new Intent(this, WeiboBindingActivity.class));
    }
}
