/*
 * Handles an incoming SMS broadcast: if a user name is stored, it acquires a wake lock, parses the
 * intent into Sms objects only to log each message's date, then starts SyncService's sync_messages
 * action with a 1-second sleep extra.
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
import com.ixnenex.droidutils.phone.Sms;
import com.ixnenex.droidutils.phone.SmsUtils;
import com.ixnenex.sms_over_xmpp.AppDelegate;
import com.ixnenex.sms_over_xmpp.services.SyncService;

import java.util.List;

public class SmsReceiver extends BroadcastReceiver {

  private static final String TAG = SmsReceiver.class.getSimpleName();
  private static final Logger logger =
      AppDelegate.getInstance().getLogger(SmsReceiver.TAG);

  @Override
  public void onReceive(Context context, Intent intent) {
    logger.d("sms received");

    final String userName = MDRSAuthPreferences.Instance.getUserName();
    if (StringUtils.isBlank(userName)) {
      logger.d("received message but no user is logged in.");
      return;
    }

    // The wake lock is taken before parsing, and its id is handed to the service through the
    // builder below.
    final String wakelockId = WakeLockManager.acquireWakeLock();
    // The parsed list is used only for logging; the sync request does not carry these messages.
    final List<Sms> smsList = SmsUtils.parse(intent);
    for (Sms sms : smsList) {
      logger.d("received sms with date = " + sms.getDate());
    }
    ServiceBase.builder()
        .context(context)
        .serviceClass(SyncService.class)
        .action("sync_messages")
        .wakelockId(wakelockId)
        .extra("sleep_before_sync_seconds", 1)
        .start();
  }

}
