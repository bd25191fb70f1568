/*
 * Base Android Service that stops itself when a start intent carries an "action" extra equal to
 * "stop", plus a fluent builder that sends such intents. start() copies the builder's action,
 * wakelock id and extras into an explicit intent. stop() sends only the stop extra, which
 * onStartCommand here acts on.
 */
package com.ixnenex.droidutils;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class ServiceBase extends Service {

    private static final String EXTRA_ACTION = "action";

    private static final String ACTION_STOP = "stop";

    /**
     * Started-only service: returning null refuses binding.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Subclasses that override this should call super so the stop extra is still honored; the
     * intent can be null when the system restarts the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getStringExtra(EXTRA_ACTION);

            if (!StringUtils.isBlank(action)) {
                switch (action) {
                    case ACTION_STOP:
                        stopSelf();
                        break;
                }
            }
        }

        // Returns Service's default start mode, also after a stop request.
        return super.onStartCommand(intent, flags, startId);
    }

    //region Builder-related
    public static ServiceBuilder builder() {
        return new ServiceBuilder();
    }

    public static class ServiceBuilder {
        private Context mContext;

        /**
         * Sent under the extra key wakelock_manager_wakelock_ID, only when non-blank.
         */
        private String mWakelockId;

        private Class mServiceClass;

        private String mAction;

        /**
         * Extras keyed by name; adding the same name twice keeps the last value.
         */
        private Map<String,Object> mExtras = new HashMap<>();

        private ServiceBuilder() {}

        public ServiceBuilder context(Context context) {
            mContext = context;
            return this;
        }

        public ServiceBuilder wakelockId(String wakelockId) {
            mWakelockId = wakelockId;
            return this;
        }

        public ServiceBuilder serviceClass(Class serviceClass) {
            mServiceClass = serviceClass;
            return this;
        }

        public ServiceBuilder action(String action) {
            mAction = action;
            return this;
        }

        public ServiceBuilder extra(String name, Object value) {
            mExtras.put(name, value);
            return this;
        }

        /**
         * context and serviceClass must be set before start or stop, since both build an explicit
         * Intent from them and call startService on the context.
         */
        public void start() {
            Intent intent = new Intent(mContext, mServiceClass);
            if (!StringUtils.isBlank(mAction)) {
                intent.setAction(mAction);
            }

            if (!StringUtils.isBlank(mWakelockId)) {
                intent.putExtra("wakelock_manager_wakelock_ID", mWakelockId);
            }

            if (mExtras.size() > 0) {
                Set<String> keys = mExtras.keySet();
                for (String key : keys) {
                    Object value = mExtras.get(key);
                    // Integer and Boolean keep their types; every other value, e.g. a Long 5L,
                    // arrives as the String "5" and must be read with getStringExtra. A null value
                    // throws NullPointerException at toString.
                    if (value instanceof Integer) {
                        intent.putExtra(key, Integer.parseInt(value.toString()));
                    } else if (value instanceof Boolean) {
                        intent.putExtra(key, (Boolean)value);
                    } else {
                        intent.putExtra(key, value.toString());
                    }
                }
            }

            mContext.startService(intent);
        }

        /**
         * The stop request goes through startService, so a service that is not running is started
         * just to handle it.
         */
        public void stop() {
            Intent intent = new Intent(mContext, mServiceClass);
            intent.putExtra(EXTRA_ACTION, ACTION_STOP);
            mContext.startService(intent);
        }
    }
    //endregion
}
