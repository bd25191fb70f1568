/*
 * Provides a base Application that, on creation, sets up optional Crashlytics and Loggly logging,
 * the default EventBus, a Retrofit client for the MDRS commons API and the image loader, then
 * resolves the MDRSApplication configuration. Non-debug builds take a cached copy when one exists;
 * otherwise the app is fetched from the server, falling back to the cache on an error or failed
 * call. These resolution paths end by posting a sticky MDRSAppInitializedEvent, which
 * ensureInitialized waits for. Subclasses supply debug mode, app name and optional toggles, and
 * the static instance lets utility classes reach the application without a Context.
 */
package com.ixnenex.droidutils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.crashlytics.android.Crashlytics;
import com.github.welbelor.timber.loggly.LogglyTree;
import com.ixnenex.droidutils.analytics.AnalyticsProvider;
import com.ixnenex.droidutils.api.mdrscommons.MDRSApiResponse;
import com.ixnenex.droidutils.api.mdrscommons.MDRSApplication;
import com.ixnenex.droidutils.api.mdrscommons.MDRSCommonsApi;
import com.ixnenex.droidutils.api.mdrscommons.MDRSCommonsApiUtils;
import com.ixnenex.droidutils.api.mdrscommons.MDRSTokenAuthenticator;
import com.ixnenex.droidutils.logging.ConsoleLogger;
import com.ixnenex.droidutils.logging.CrashlyticsAndLogglyLogger;
import com.ixnenex.droidutils.logging.CrashlyticsLogger;
import com.ixnenex.droidutils.logging.Logger;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import io.fabric.sdk.android.Fabric;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import timber.log.Timber;

public abstract class AppDelegateBase extends Application {

    private static final String TAG = AppDelegateBase.class.getSimpleName();

    private static final String KEY_MDRS_COMMONS_API_ENDPOINT = "commons_api_endpoint";
    /**
     * Set in the constructor, so it exists as soon as Android instantiates the Application, but
     * fields filled in onCreate such as logger and mdrsCommonsApi stay null until onCreate runs.
     */
    private static AppDelegateBase instance;
    private MDRSCommonsApi mdrsCommonsApi;

    public static AppDelegateBase getInstance() {
        return instance;
    }

    public MDRSCommonsApi getMdrsCommonsApi() {
        return mdrsCommonsApi;
    }

    protected Logger logger;

    public Logger getLogger() {
        return logger;
    }

    private MDRSApplication mdrsApplication;

    public MDRSApplication getMdrsApplication() {
        // Used when startup has not yet set a configuration; the cache is read with true here,
        // unlike the false used on the non-debug startup path.
        if (mdrsApplication == null) {
            mdrsApplication = MDRSApplication.instantiateFromCache(true);
        }
        return mdrsApplication;
    }

    private SharedPreferences mSharedPreferences;

    public AppDelegateBase() {
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (crashlyticsEnabled()) {
            Fabric.with(this, new Crashlytics());
        }

        // The default getLogglyToken returns null, so no Loggly tree is planted unless a subclass
        // overrides it.
        if (!StringUtils.isBlank(getLogglyToken())) {
            Timber.plant(new LogglyTree(getLogglyToken()));
        }

        // Must run before any EventBus.getDefault() call, including the sticky posts made by
        // initializeApplication; subscriber exceptions are rethrown rather than swallowed.
        EventBus.builder().throwSubscriberException(true).installDefaultEventBus();

        // Opened before initializeCommonsApi because getMDRSCommonsApiEndpoint reads the base URL
        // from these preferences.
        mSharedPreferences = getSharedPreferences(TAG, Context.MODE_PRIVATE);

        initializeCommonsApi();

        logger = getLogger(TAG);

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).build();
        ImageLoader.getInstance().init(config);

        initializeApplication();
    }

    /**
     * Crashlytics off gives a ConsoleLogger; Crashlytics on with a non-blank Loggly token gives
     * CrashlyticsAndLogglyLogger, and on without a token gives CrashlyticsLogger.
     */
    public Logger getLogger(String tag) {
        return crashlyticsEnabled()
                ? (!StringUtils.isBlank(getLogglyToken())
                ? new CrashlyticsAndLogglyLogger(tag) : new CrashlyticsLogger(tag))
                : new ConsoleLogger(tag);
    }

    protected String getLogglyToken() {
        return null;
    }

    /**
     * Blocks the caller for up to 30 seconds; true means an initialization event was posted, even
     * one whose isSuccess is false, and false means a timeout or other exception, which is logged.
     */
    public boolean ensureInitialized() {
        boolean initialized = false;
        ExecutorService executor = null;

        try {
            executor = Executors.newSingleThreadExecutor();

            // Polls until the sticky initialization event has been posted
            Callable<MDRSAppInitializedEvent> appInitialized = new Callable<MDRSAppInitializedEvent>() {
                @Override
                public MDRSAppInitializedEvent call() throws Exception {
                    MDRSAppInitializedEvent event;
                    // Spins on the worker thread until a sticky event is present.
                    do {
                        event = EventBus.getDefault().getStickyEvent(MDRSAppInitializedEvent.class);
                    } while (event == null);

                    return event;
                }
            };

            Future<MDRSAppInitializedEvent> appInitializedEventFuture = executor.submit(appInitialized);
            // A TimeoutException after 30 seconds lands in the catch below and leaves initialized
            // false.
            MDRSAppInitializedEvent appInitializedEvent = appInitializedEventFuture.get(30L, TimeUnit.SECONDS);

            initialized = appInitializedEvent != null;

        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (executor != null) {
                executor.shutdown();
            }
        }

        return initialized;
    }

    public AnalyticsProvider getAnalyticsProvider() {
        return AnalyticsProvider.EMPTY;
    }

    protected boolean crashlyticsEnabled() {
        return false;
    }

    public abstract boolean isDebug();

    public Class<?> getAppSetupActivity() {
        return null;
    }

    public Class<?> getWelcomeActivityClass() {
        return null;
    }

    /**
     * Posted as a sticky event so late subscribers and ensureInitialized still see it; error is
     * null when success is true.
     */
    public static class MDRSAppInitializedEvent {
        private boolean success;
        private Throwable error;

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public Throwable getError() {
            return error;
        }

        public void setError(Throwable error) {
            this.error = error;
        }

        public MDRSAppInitializedEvent(boolean success, Throwable error) {
            this.success = success;
            this.error = error;
        }
    }

    /**
     * The Retrofit client is built once, so the endpoint read here stays in use for the life of
     * the process.
     */
    private void initializeCommonsApi() {
        String baseUrl = getMDRSCommonsApiEndpoint();

        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder()
                .connectTimeout(1, TimeUnit.MINUTES)
                .readTimeout(1, TimeUnit.MINUTES)
                .writeTimeout(1, TimeUnit.MINUTES);

        // Full request and response bodies are logged only in debug builds.
        if (isDebug()) {
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);
            httpClientBuilder.addInterceptor(logging);
        }

        // OkHttp consults the authenticator when a response comes back 401 unauthorized.
        httpClientBuilder.authenticator(new MDRSTokenAuthenticator());

        OkHttpClient httpClient = httpClientBuilder.retryOnConnectionFailure(true).build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient)
                .build();

        mdrsCommonsApi = retrofit.create(MDRSCommonsApi.class);
    }

    private void initializeApplication() {
        // Debug builds skip this branch and always fetch from the server.
        if (!isDebug()) {
            mdrsApplication = MDRSApplication.instantiateFromCache(false);
            if (mdrsApplication != null) {
                EventBus.getDefault().postSticky(new MDRSAppInitializedEvent(true, null));
                return;
            }
        }

        logger.d("initializing app from mdrs commons server");

        String appName = getMDRSAppName();

        mdrsCommonsApi.getApplication(appName).enqueue(new Callback<MDRSApiResponse<MDRSApplication>>() {
            @Override
            public void onResponse(Call<MDRSApiResponse<MDRSApplication>> call, Response<MDRSApiResponse<MDRSApplication>> response) {
                if (response.isSuccess()) {
                    mdrsApplication = response.body().getResult();
                    // Caches the fresh result so later non-debug startups can skip the network
                    // call.
                    mdrsApplication.cache();

                    EventBus.getDefault().postSticky(new MDRSAppInitializedEvent(true, null));
                } else {
                    // The local variable shadows the field, which is why the field is assigned
                    // through AppDelegateBase.this.
                    MDRSApplication mdrsApplication = MDRSApplication.instantiateFromCache(true);
                    if (mdrsApplication != null) {
                        AppDelegateBase.this.mdrsApplication = mdrsApplication;

                        EventBus.getDefault().postSticky(new MDRSAppInitializedEvent(true, null));
                    } else {
                        // The message is taken from the error body of the HTTP response when no
                        // cached copy is available.
                        String errorMessage = MDRSCommonsApiUtils.getErrorMessage(response.errorBody());
                        Exception exception = new Exception(errorMessage);

                        logger.e(exception);

                        EventBus.getDefault().postSticky(new MDRSAppInitializedEvent(false, exception));
                    }
                }
            }

            @Override
            public void onFailure(Call<MDRSApiResponse<MDRSApplication>> call, Throwable t) {
                // A network failure falls back to the cache the same way as an unsuccessful HTTP
                // response.
                MDRSApplication mdrsApplication = MDRSApplication.instantiateFromCache(true);
                if (mdrsApplication != null) {
                    AppDelegateBase.this.mdrsApplication = mdrsApplication;

                    EventBus.getDefault().postSticky(new MDRSAppInitializedEvent(true, null));
                } else {
                    EventBus.getDefault().postSticky(new MDRSAppInitializedEvent(false, t));
                }
            }
        });
    }

    protected abstract String getMDRSAppName();

    /**
     * A null or blank stored value yields the built-in default endpoint.
     */
    public String getMDRSCommonsApiEndpoint() {
        String baseUrl = mSharedPreferences.getString(KEY_MDRS_COMMONS_API_ENDPOINT, null);
        if (StringUtils.isBlank(baseUrl)) {
            baseUrl = "https://commons-api.example/v1/";
        }
        return baseUrl;
    }

    /**
     * commit writes synchronously, but the new endpoint takes effect only when
     * initializeCommonsApi runs again on the next onCreate.
     */
    public void updateMDRSCommonsApiEndpoint(String baseUrl) {
        mSharedPreferences.edit().putString(KEY_MDRS_COMMONS_API_ENDPOINT, baseUrl).commit();
    }
}
