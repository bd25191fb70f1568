/*
 * Holds the single Firebase database reference that the repositories use, signs it in with the
 * app's custom auth token, and keeps registered query listeners attached across sign-ins.
 * initialize must run first: it configures the client, builds the reference and subscribes to
 * sticky auth events, so a stored signed-in event can start authentication at once. An auth event
 * or a lost Firebase session starts authenticateBlocking on a new thread. That method retries with
 * a doubling delay until sign-in succeeds or the user signs out. Listeners are kept in
 * mListenerMap by token; they are detached when the session drops and re-attached after each
 * successful sign-in.
 */
package com.ixnenex.sms_over_xmpp.repositories.firebase;

import android.content.Context;

import com.firebase.client.AuthData;
import com.firebase.client.ChildEventListener;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.Query;
import com.firebase.client.ValueEventListener;
import com.ixnenex.droidutils.ResultAwaiter;
import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.api.mdrscommons.MDRSTokenAuthenticator;
import com.ixnenex.droidutils.auth.MDRSAuthEvent;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.threading.ThreadUtils;
import com.ixnenex.sms_over_xmpp.AppDelegate;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class FirebaseClient implements Firebase.AuthStateListener {
    private static final String TAG = FirebaseClient.class.getSimpleName();
    private static final String KEY_FIREBASE_ENDPOINT = "firebase_endpoint";
    private static final Logger logger = AppDelegate.getInstance().getLogger(TAG);

    /**
     * The one instance; the constructor is private, so every repository shares this reference and
     * this listener map.
     */
    public static final FirebaseClient Instance = new FirebaseClient();

    private AtomicInteger mFirebaseOnlineCounter = new AtomicInteger();
    /**
     * Null until initialize runs, and repositories call getFirebaseRef().child(...) directly, so
     * any repository call before initialize throws NullPointerException.
     */
    private Firebase mFirebaseRef;
    /**
     * Maps each token to its container. Because the map is concurrent, the auth callbacks can
     * iterate it while other threads register or unregister, with no
     * ConcurrentModificationException; such iteration may or may not see those concurrent changes.
     */
    private ConcurrentHashMap<String, FirebaseListenerContainer> mListenerMap;
    /**
     * Set for the length of an auth attempt, including its sleeps between retries;
     * onAuthStateChanged leaves listeners alone while it is set.
     */
    private boolean mAuthenticating;

    private FirebaseClient() {
    }

    public Firebase getFirebaseRef() {
        return mFirebaseRef;
    }

    public void initialize() {
        // Initialize Firebase.
        Firebase.setAndroidContext(AppDelegate.getInstance().getApplicationContext());
        // Persistence and log level go on the default config before the first reference is
        // created, because the client needs them in place before any reference is used.
        Firebase.getDefaultConfig().setPersistenceEnabled(true);
        if (AppDelegate.getInstance().isDebug()) {
            Firebase.getDefaultConfig().setLogLevel(com.firebase.client.Logger.Level.DEBUG);
        }
        String endpoint = getFirebaseEndpoint("https://app-database.example/");
        // A database host outside firebaseio.com must name an authentication server before the
        // auth state listener is added; custom token sign-in itself goes over the database link.
        Firebase.getDefaultConfig().setAuthenticationServer(endpoint);
        mFirebaseRef = new Firebase(endpoint);

        // Initialize Listeners.
        mListenerMap = new ConcurrentHashMap<>();

        // register listeners.
        EventBus.getDefault().register(this);
        // The auth state listener is added only after mListenerMap exists, because its callback
        // iterates that map.
        mFirebaseRef.addAuthStateListener(this);
    }

    /**
     * The database address: a stored setting, as for the commons API endpoint, else the default.
     * Takes effect at the next initialize.
     */
    private String getFirebaseEndpoint(String defaultUrl) {
        // The preference file is named by TAG, and a missing or blank value yields the default.
        String url = AppDelegate.getInstance().getSharedPreferences(TAG, Context.MODE_PRIVATE)
                .getString(KEY_FIREBASE_ENDPOINT, null);
        return StringUtils.isBlank(url) ? defaultUrl : url;
    }

    public void goOnline() {
    }

    public void goOffline() {
    }

    /**
     * Register a listener on firebase.
     */
    public String registerListener(Query query, Object listener) {
        // A random UUID is the handle the caller keeps for unregistering; each call gets a new
        // token, so registering the same listener twice gives two entries and two attachments.
        String token = UUID.randomUUID().toString();

        FirebaseListenerContainer listenerContainer = new FirebaseListenerContainer();
        listenerContainer.setQuery(query);
        // Only the two Firebase listener types get attached; any other object is stored with just
        // its query, so later add and remove calls do nothing for it, and a token is still
        // returned.
        if (listener instanceof  ChildEventListener) {
            ChildEventListener childEventListener = (ChildEventListener) listener;
            query.addChildEventListener(childEventListener);
            listenerContainer.setChildEventListener(childEventListener);
        } else if (listener instanceof ValueEventListener) {
            ValueEventListener valueEventListener = (ValueEventListener) listener;
            query.addValueEventListener(valueEventListener);
            listenerContainer.setValueEventListener(valueEventListener);
        }
        mListenerMap.put(token, listenerContainer);
        return token;
    }

    /**
     * Unregister a previously added listener.
     */
    public void unregisterListener(String token) {
        // An unknown or already-used token is logged as an error and otherwise ignored, so
        // unregistering twice has no further effect.
        if (!mListenerMap.containsKey(token)) {
            logger.e(new Exception("Token " + token + " doesnt exist in listener map"));
        } else {
            FirebaseListenerContainer container = mListenerMap.get(token);
            container.removeListeners();
            mListenerMap.remove(token);
        }
    }

    /**
     * Sticky, so the last posted auth event arrives as soon as initialize registers; it arrives on
     * the main thread, which is why authentication runs on its own thread.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMDRSAuthEvent(MDRSAuthEvent event) {
        if (event.isAuthenticated()) {
            authenticate(false /* forceRefresh */);
        } else {
            logger.d("signing out.");
            // Unauth ends the session and raises onAuthStateChanged with null; if the preferences
            // by then report signed out, that callback only detaches listeners.
            mFirebaseRef.unauth();
        }
    }

    /**
     * Each call starts a new thread, which locks the instance monitor, so a second attempt waits
     * until the running one, including its sleeps and retries, has returned. The caller, the main
     * thread, must not wait on that monitor: the running attempt's result arrives on it.
     */
    private void authenticate(final boolean forceRefreshToken) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                authenticateBlocking(0, forceRefreshToken);
            }
        });
        thread.start();
    }

    private synchronized void authenticateBlocking(final int delaySeconds, boolean forceRefreshToken) {
        int authDelay = 10;
        if (mAuthenticating) {
            logger.d("previous authenticate is in progress");
            return;
        }
        // Checked on every retry as well, so a sign-out during the sleeps ends the retry chain.
        if (!MDRSAuthPreferences.Instance.isAuthenticated()) {
            logger.d("user signout while we are trying to reauth them.");
            return;
        }
        mAuthenticating = true;

        // retry delay doubles on each failed attempt
        if (delaySeconds == 0) {
            authDelay = 10;
        } else {
            // Example: the first call passes 0 and gets 10; its retry passes 10 and gets 20; the
            // next gets 40, then 80.
            authDelay = delaySeconds * 2;
        }
        if (forceRefreshToken) {
            boolean refreshTokenSuccessful = MDRSTokenAuthenticator.authenticateWithRefreshToken();
            // A failed refresh is retried only while the user is still signed in; if they signed
            // out in the meantime, the code goes on to sign in with whatever token is stored.
            if (!refreshTokenSuccessful && MDRSAuthPreferences.Instance.isAuthenticated()) {
                logger.d("force refresh token failed, retrying in " + authDelay + " seconds");
                ThreadUtils.sleep(authDelay);
                // The flag is cleared before the recursive call, which runs on this same thread
                // and re-enters the monitor, so the in-progress check at the top does not stop it.
                mAuthenticating = false;
                authenticateBlocking(authDelay, true /* forceRefresh */);
                return;
            }
        }
        // Read only now, so a token refreshed just above is the one used.
        String token = MDRSAuthPreferences.Instance.getAuthToken();

        final ResultAwaiter<Boolean> resultAwaiter = new ResultAwaiter<>();
        // The auth callback fills the awaiter, and this thread blocks on it for up to the
        // 10-second timeout.
        resultAwaiter.setTimeoutSeconds(10);
        mFirebaseRef.authWithCustomToken(token,
                new Firebase.AuthResultHandler() {
                    @Override
                    public void onAuthenticated(AuthData authData) {
                        logger.d("Firebase auth successful for " + authData.getUid());
                        // re add listeners and set the result.
                        Set<String> listenerTokens = mListenerMap.keySet();
                        // Re-attaching makes each listener fire again for data already present.
                        for(String listenerToken : listenerTokens) {
                            FirebaseListenerContainer listenerContainer = mListenerMap.get(listenerToken);
                            listenerContainer.removeListeners(); // one registered while signing in is attached already
                            listenerContainer.addListeners();
                        }
                        // The result is set after re-attaching, so the waiting thread resumes only
                        // once the listeners are back.
                        resultAwaiter.setResult(true);
                    }

                    @Override
                    public void onAuthenticationError(FirebaseError firebaseError) {
                        resultAwaiter.setException(firebaseError.toException());
                    }
                });
        try {
            resultAwaiter.awaitResult();
            mAuthenticating = false;
        } catch (Exception exception) {
            // Any exception from awaitResult, including the auth error set above, leads to a sleep
            // of authDelay and then a retry with a forced token refresh and a doubled delay.
            logger.d("failed auth, retrying in " + authDelay + " seconds");
            ThreadUtils.sleep(authDelay);
            mAuthenticating = false;
            authenticateBlocking(authDelay, true /* forceRefresh */);
        }
    }

    @Override
    public void onAuthStateChanged(AuthData authData) {
        logger.d("AuthState changed, authData = " + authData);
        // remove all the listeners if we need to reauths.
        if (authData == null && !mAuthenticating) {
            Set<String> listenerTokens = mListenerMap.keySet();
            for(String listenerToken : listenerTokens) {
                FirebaseListenerContainer listenerContainer = mListenerMap.get(listenerToken);
                listenerContainer.removeListeners();
            }
            if (MDRSAuthPreferences.Instance.isAuthenticated()) {
                // Runs only while the app still holds a sign-in, and uses a forced token refresh.
                authenticate(true /* forceRefresh */);
            }
        }
    }
}
