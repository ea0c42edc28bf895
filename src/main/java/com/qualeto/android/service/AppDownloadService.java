/*
 * Downloads an app update APK in the background while an ongoing notification is shown, then
 * either opens the package installer or reports the failure. onStartCommand reads the request
 * extras, posts the notification and starts a download thread. That thread reports back by sending
 * a message to handler, which stops the service after either outcome. apkFile, versionState and
 * authenticated are set in onStartCommand and its thread before handler reads them.
 */
package com.qualeto.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.model.service.BaseUserService;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.MessageDialog;
import com.qualeto.model.domain.mobile.MobileAppUpdateInfo.MobileVersionState;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.apache.commons.io.FileUtils;

import roboguice.service.RoboService;

public class AppDownloadService extends RoboService {
  private static final int DOWN_COMPLETE = 0;
  private static final int DOWN_EXCPTION = 1;
  private static final Logger logger = new Logger(AppDownloadService.class);

  @Inject
  private NotificationManager notificationManager;
  @Inject
  private BaseUserService userService;
  private Notification notification;
  private MobileVersionState versionState;
  private boolean authenticated;
  private File apkFile;

  /**
   * Created without a Looper argument, this handler binds to the looper of the thread that builds
   * the service, so startActivity, the dialog and toasts run there rather than on the download
   * thread.
   */
  private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case DOWN_COMPLETE:
          Intent intent = new Intent(Intent.ACTION_VIEW);
          intent.setDataAndType(Uri.parse("file://" + apkFile.getPath()),
              "application/vnd.android.package-archive");
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          // The installer is opened directly, and the updated notification carries the same
          // intent, so tapping it opens the installer again.
          startActivity(intent);
          PendingIntent contentIntent = PendingIntent.getActivity(AppDownloadService.this, 0, intent, 0);
          notification.setLatestEventInfo(AppDownloadService.this,
              getString(R.string.app_name),
              getString(R.string.dialog_success_download), contentIntent);
          notificationManager.notify(R.id.notify_download, notification);
          break;
        case DOWN_EXCPTION:
          notificationManager.cancel(R.id.notify_download);
          String errMsg = getString(R.string.toast_download_error);
          // A mandatory update cannot be skipped: the dialog's click handler ends the process,
          // logging out and cleaning first when the user was not authenticated.
          if (versionState == MobileVersionState.MUST_UPDATE) {
            new MessageDialog(AppDownloadService.this, errMsg, R.string.dialog_btn_text_quit, null, false) {
              @Override
              protected void onClick(int which) {
                if (!authenticated) userService.logoutAndClean();
                Process.killProcess(Process.myPid());
                System.exit(0);
              }
            }.show();
          } else {
            ToastUtil.show(getApplicationContext(), errMsg, Toast.LENGTH_SHORT);
          }
          break;
      }
      stopSelf();
    }
  };

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    versionState = (MobileVersionState) intent.getSerializableExtra("versionState");
    authenticated = intent.getBooleanExtra("authenticated", false);
    final int logoResId = intent.getIntExtra("logoResId", 0);
    final String appDownloading = getString(R.string.app_downloading);
    notification = new Notification(logoResId, appDownloading, System.currentTimeMillis());
    // FLAG_NO_CLEAR keeps the user from dismissing the notification while the download runs.
    notification.flags = Notification.FLAG_NO_CLEAR;
    final String appName = getString(R.string.app_name);
    notification.setLatestEventInfo(this, appName, appDownloading,
        PendingIntent.getActivity(this, 0, new Intent(), 0));
    notificationManager.notify(R.id.notify_download, notification);
    final String newestVersion = intent.getStringExtra("newestVersion");
    final String url = intent.getStringExtra("url");
    new Thread(new Runnable() {
      @Override
      public void run() {
        String apkName = appName + "-" + newestVersion + ".apk";
        // The APK is saved under temp/ in the app storage directory, named from the app name and
        // the requested version.
        apkFile = new File(Utils.getStorageDirectory(getApplicationContext()), "temp/" + apkName);
        try {
          FileUtils.copyURLToFile(new URL(url), apkFile);
          handler.sendEmptyMessage(DOWN_COMPLETE);
        } catch (IOException e) {
          logger.e(e);
          handler.sendEmptyMessage(DOWN_EXCPTION);
        }
      }
    }).start();
    // If the system kills the process, the service is restarted with the same intent, which starts
    // the download again.
    return START_REDELIVER_INTENT;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
