/*
 * On each connectivity-change broadcast, logs the event and, only if the device is online and the
 * user is authenticated, acquires a wake lock and starts SyncService with the sync_messages
 * action.
 */
package com.ixnenex.sms_over_xmpp.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixnenex.droidutils.NetworkUtils;
import com.ixnenex.droidutils.ServiceBase;
import com.ixnenex.droidutils.WakeLockManager;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.sms_over_xmpp.AppDelegate;
import com.ixnenex.sms_over_xmpp.services.SyncService;

public class ConnectivityReceiver extends BroadcastReceiver {

  private static final String TAG = ConnectivityReceiver.class.getSimpleName();
  /**
   * The logger comes from the application singleton during class initialization, so AppDelegate
   * must be ready before this receiver class loads.
   */
  private static final Logger logger =
      AppDelegate.getInstance().getLogger(ConnectivityReceiver.TAG);

  @Override
  public void onReceive(Context context, Intent intent) {

    logger.d("connectivity changed");

    // Broadcasts that arrive while offline or signed out are only logged, and no sync is started
    // for them.
    if (NetworkUtils.isOnline() && MDRSAuthPreferences.Instance.isAuthenticated()) {

      logger.d("syncing messages through connectivity change");

      final String wakelockId = WakeLockManager.acquireWakeLock();
      ServiceBase.builder()
          .context(context)
          .serviceClass(SyncService.class)
          .action("sync_messages")
          .wakelockId(wakelockId)
          .start();
    }
  }
}
