package com.ixnenex.droidutils.phone.mms;

import android.database.Cursor;
import android.provider.Telephony;

import com.google.android.mms.APN;
import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.db.CursorUtil;
import com.ixnenex.droidutils.logging.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the carrier's MMS settings from the device's APN table (Telephony.Carriers).
 */
public final class ApnUtils {
    private static final String TAG = ApnUtils.class.getSimpleName();
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(TAG);

    private ApnUtils() {
    }

    /**
     * The APNs of the current carrier that carry MMS (type blank, "*" or listing "mms") and name
     * an MMSC, in the provider's order. A port that is not a number reads as 0. Never null: the
     * list is empty when there are none or the table can't be read, which newer Android versions
     * allow only to system apps.
     */
    public static List<APN> getDefaultApns() {
        List<APN> apns = new ArrayList<APN>();
        Cursor cursor = null;
        try {
            cursor = AppDelegateBase.getInstance().getContentResolver().query(Telephony.Carriers.CONTENT_URI,
                    new String[]{Telephony.Carriers.TYPE, Telephony.Carriers.MMSC, Telephony.Carriers.MMSPROXY, Telephony.Carriers.MMSPORT},
                    Telephony.Carriers.CURRENT + " = ?",
                    new String[]{"1"},
                    null);

            while (cursor != null && cursor.moveToNext()) {
                String type = CursorUtil.GetString(cursor, Telephony.Carriers.TYPE);
                String mmsc = CursorUtil.GetString(cursor, Telephony.Carriers.MMSC);
                if (!isMmsType(type) || mmsc == null || mmsc.trim().isEmpty()) {
                    continue;
                }
                String port = CursorUtil.GetString(cursor, Telephony.Carriers.MMSPORT);

                APN apn = new APN();
                apn.MMSCenterUrl = mmsc.trim();
                apn.MMSProxy = CursorUtil.GetString(cursor, Telephony.Carriers.MMSPROXY);
                apn.MMSProxyPort = port != null && StringUtils.isValidNumber(port.trim()) ? Integer.parseInt(port.trim()) : 0;
                apns.add(apn);
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            CursorUtil.CloseQuitely(cursor);
        }
        return apns;
    }

    private static boolean isMmsType(String type) {
        if (StringUtils.isBlank(type)) {
            return true;
        }
        for (String t : type.split(",")) {
            t = t.trim();
            if (t.equals("*") || t.equalsIgnoreCase("mms")) {
                return true;
            }
        }
        return false;
    }
}
