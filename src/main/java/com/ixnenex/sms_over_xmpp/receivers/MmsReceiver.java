/*
 * Reacts to an incoming MMS broadcast by starting SyncService's sync_messages action under a
 * freshly acquired wake lock, asking the service to wait 3 seconds before syncing; it returns
 * early when no user name is stored.
 */
package com.ixnenex.sms_over_xmpp.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixnenex.droidutils.ServiceBase;
import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.WakeLockManager;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.sms_over_xmpp.AppDelegate;
import com.ixnenex.sms_over_xmpp.services.SyncService;

public class MmsReceiver extends BroadcastReceiver {

  private static final String TAG = MmsReceiver.class.getSimpleName();
  private static final Logger logger =
      AppDelegate.getInstance().getLogger(MmsReceiver.TAG);

  @Override
  public void onReceive(Context context, Intent intent) {
    logger.d("mms received");

    final String userName = MDRSAuthPreferences.Instance.getUserName();
    // A blank user name counts as logged out, so no wake lock is taken; this differs from the
    // isAuthenticated check used by the boot and connectivity receivers.
    if (StringUtils.isBlank(userName)) {
      logger.d("received mms but no user is logged in.");
      return;
    }

    final String wakelockId = WakeLockManager.acquireWakeLock();
    // The wait requested here is 3 seconds, compared with 1 second in the SMS receiver.
    ServiceBase.builder()
        .context(context)
        .serviceClass(SyncService.class)
        .action("sync_messages")
        .wakelockId(wakelockId)
        .extra("sleep_before_sync_seconds", 3)
        .start();
  }
}
