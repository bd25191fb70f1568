/*
 * Broadcast receiver that, only when the user is authenticated, acquires a wake lock and starts
 * SyncService with the sync_messages action, passing the wake lock id along; otherwise it does
 * nothing.
 */
package com.ixnenex.sms_over_xmpp.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixnenex.droidutils.ServiceBase;
import com.ixnenex.droidutils.WakeLockManager;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.sms_over_xmpp.services.SyncService;

public class BootCompletedReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {

    if (MDRSAuthPreferences.Instance.isAuthenticated()) {

      // The lock is taken before the service start is requested, and its id is the only handle on
      // it that this receiver passes on.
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
