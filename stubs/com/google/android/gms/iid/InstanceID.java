// Stand-in for Google Play services' InstanceID. Gives this install a registration token per
// sender and scope, kept in private preferences so it stays the same until the instance id is
// deleted; deleting it tells the app's InstanceIDListenerService (declared with the intent
// action ACTION_TOKEN_REFRESH) that its tokens changed.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    public static final String ACTION_TOKEN_REFRESH = "com.google.android.gms.iid.InstanceID";
    private final Context context;
    private final SharedPreferences tokens;

    private InstanceID(Context context) {
        this.context = context.getApplicationContext();
        tokens = this.context.getSharedPreferences(ACTION_TOKEN_REFRESH, Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public synchronized String getToken(String authorizedEntity, String scope, Bundle options) throws IOException {
        String key = authorizedEntity + "|" + scope;
        String token = tokens.getString(key, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            tokens.edit().putString(key, token).commit();
        }
        return token;
    }

    public synchronized void deleteInstanceID() throws IOException {
        tokens.edit().clear().commit();
        context.startService(new Intent(ACTION_TOKEN_REFRESH).setPackage(context.getPackageName()));
    }
}
