/*
 * Starts a FlushViewRecordsTask whenever a connectivity broadcast reports a network that
 * NetworkHelper considers connected; broadcasts for other network states do nothing.
 */
package com.qualeto.android.receiver;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.inject.Inject;
import com.qualeto.android.activity.task.FlushViewRecordsTask;
import com.qualeto.android.model.helper.NetworkHelper;

import roboguice.receiver.RoboBroadcastReceiver;

public class NetworkStateChangeReceiver extends RoboBroadcastReceiver {
  @Inject
  private NetworkHelper networkHelper;

  @Override
  protected void handleReceive(Context context, Intent intent) {
    // The network state is taken from the broadcast's EXTRA_NETWORK_INFO parcel rather than
    // queried afresh.
    if (networkHelper.isConnected((NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO))) {
      new FlushViewRecordsTask(context).execute();
    }
  }
}
