package com.ixnenex.droidutils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.ixnenex.droidutils.logging.Logger;

public final class ApplicationUtils {

    private static final String TAG = ApplicationUtils.class.getSimpleName();
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(TAG);

    private ApplicationUtils() {
    }

    public static String getPackageName() {
        return AppDelegateBase.getInstance().getPackageName();
    }

    /**
     * The versionCode of the installed package, as its manifest declares it. Gives 0 if the
     * package cannot be read.
     */
    public static int getVersionCode() {
        int versionCode = 0;
        try {
            versionCode = AppDelegateBase.getInstance().getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            logger.e(e);
        }

        return versionCode;
    }

    /**
     * Opens the url in whatever app handles it, usually the browser. A blank url does nothing.
     */
    public static void openLink(Context context, String url) {
        if (StringUtils.isBlank(url)) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(context, intent);
    }

    /**
     * Opens an email app with a new message. A blank address leaves the recipient to the user; a
     * null body leaves the message empty.
     */
    public static void sendEmail(Context context, String emailAddress, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", emailAddress == null ? "" : emailAddress, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (body != null) {
            intent.putExtra(Intent.EXTRA_TEXT, body);
        }
        startActivity(context, intent);
    }

    /**
     * Opens this app's page in the Play Store app, or on the Play Store web site when the store
     * app is missing.
     */
    public static void openPlayStore(Context context) {
        String packageName = getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    private static void startActivity(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            logger.e(e);
        }
    }
}
