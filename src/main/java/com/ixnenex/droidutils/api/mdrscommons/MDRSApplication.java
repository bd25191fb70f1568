/*
 * Application settings returned by the service, parsed from JSON, with a local cache kept in a
 * private SharedPreferences file. cache() stores this object as JSON together with the current
 * time. instantiateFromCache reads both back and discards the object once its own
 * localCacheDurationInMinutes has passed since that time. Field names are also the JSON keys, so
 * the mix of camelCase and underscore names must match the JSON exactly. The remaining helpers
 * find a billing SKU by code and read values from a free-form metadata map.
 */
package com.ixnenex.droidutils.api.mdrscommons;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.GsonUtils;
import com.ixnenex.droidutils.StringUtils;

import java.util.List;
import java.util.Map;

public class MDRSApplication {

    private static final String TAG = MDRSApplication.class.getSimpleName();
    /**
     * cache() writes this key and the time key in one commit, so the stored time belongs to the
     * stored JSON.
     */
    private static final String KEY_MDRS_APPLICATION_CACHE = "mdrs_application_cache";
    private static final String KEY_MDRS_APPLICATION_CACHE_TIME = "mdrs_application_cache_time";

    /**
     * Opened once when the class loads, in a file named after the class's simple name; the
     * AppDelegateBase instance must exist before first use.
     */
    private static final SharedPreferences preferences = AppDelegateBase.getInstance().getSharedPreferences(TAG, Context.MODE_PRIVATE);

    private String name;
    private String packageName;
    private String domain;
    private String supportEmail;
    private String displayName;
    private String gcmSenderId;

    private ApplicationColors applicationColors;
    private String logo_url;

    /**
     * Each URL list stays null when the JSON omits its key.
     */
    private List<String> welcome_instructions_urls;
    private List<String> setup_instructions_urls;

    /**
     * Help, policy and support links; each stays null when the JSON omits it.
     */
    private String account_information_url;
    private String faq_url;
    private String support_forum_url;
    private String security_info_url;
    private String privacy_policy_url;
    private String terms_of_service_url;

    private String welcome_email_template;

    /**
     * Defaults to false when the JSON has no value for it.
     */
    private boolean emails_enabled;

    /**
     * Defaults to 0 when the JSON has no value for it.
     */
    private int latestProductionVersion;

    /**
     * May be null when the JSON has no SKU list; getBillingSku checks for that before searching.
     */
    private List<BillingSku> billingSkus;
    private String billingDeveloperPayload;

    /**
     * Used as the cache lifetime by instantiateFromCache. A missing value gives 0, so a cached
     * copy counts as expired as soon as one millisecond has passed since caching.
     */
    private int localCacheDurationInMinutes;

    /**
     * Share titles, texts, links and image URLs for each network; each stays null when missing.
     */
    private String facebook_share_title;
    private String facebook_share_text;
    private String facebook_share_link;
    private String facebook_share_image_url;

    private String twitter_share_text;
    private String twitter_share_image_url;

    private String reddit_share_url;

    private String google_plus_share_url;

    private String pinterest_share_url;

    private String linkedin_share_url;

    private String default_share_title;
    private String default_share_description;

    /**
     * Free-form values read through getValueFromMetadata; each value has whatever type the JSON
     * parser produced for it.
     */
    private Map<String, Object> metadata;

    /**
     * Held apart from setup_instructions_urls; nothing in this class keeps the two in step.
     */
    private Map<String, MDRSSetupInstruction> setup_instructions_urls_new;

    /**
     * The accessors below only read and write fields; the setters matter to code that builds or
     * edits an instance before calling cache().
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getSupportEmail() {
        return supportEmail;
    }

    public void setSupportEmail(String supportEmail) {
        this.supportEmail = supportEmail;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getGcmSenderId() {
        return gcmSenderId;
    }

    public void setGcmSenderId(String gcmSenderId) {
        this.gcmSenderId = gcmSenderId;
    }

    public String getLogo_url() {
        return logo_url;
    }

    public void setLogo_url(String logo_url) {
        this.logo_url = logo_url;
    }

    public List<String> getWelcome_instructions_urls() {
        return welcome_instructions_urls;
    }

    public void setWelcome_instructions_urls(List<String> welcome_instructions_urls) {
        this.welcome_instructions_urls = welcome_instructions_urls;
    }

    public List<String> getSetup_instructions_urls() {
        return setup_instructions_urls;
    }

    public void setSetup_instructions_urls(List<String> setup_instructions_urls) {
        this.setup_instructions_urls = setup_instructions_urls;
    }

    public String getAccount_information_url() {
        return account_information_url;
    }

    public void setAccount_information_url(String account_information_url) {
        this.account_information_url = account_information_url;
    }

    public String getFaq_url() {
        return faq_url;
    }

    public void setFaq_url(String faq_url) {
        this.faq_url = faq_url;
    }

    public String getSupport_forum_url() {
        return support_forum_url;
    }

    public void setSupport_forum_url(String support_forum_url) {
        this.support_forum_url = support_forum_url;
    }

    public String getSecurity_info_url() {
        return security_info_url;
    }

    public void setSecurity_info_url(String security_info_url) {
        this.security_info_url = security_info_url;
    }

    public String getPrivacy_policy_url() {
        return privacy_policy_url;
    }

    public void setPrivacy_policy_url(String privacy_policy_url) {
        this.privacy_policy_url = privacy_policy_url;
    }

    public String getTerms_of_service_url() {
        return terms_of_service_url;
    }

    public void setTerms_of_service_url(String terms_of_service_url) {
        this.terms_of_service_url = terms_of_service_url;
    }

    public String getWelcome_email_template() {
        return welcome_email_template;
    }

    public void setWelcome_email_template(String welcome_email_template) {
        this.welcome_email_template = welcome_email_template;
    }

    public boolean isEmails_enabled() {
        return emails_enabled;
    }

    public void setEmails_enabled(boolean emails_enabled) {
        this.emails_enabled = emails_enabled;
    }

    /**
     * Returns the list itself, so changes made through it alter this object and whatever the next
     * cache() stores.
     */
    public List<BillingSku> getBillingSkus() {
        return billingSkus;
    }

    public void setBillingSkus(List<BillingSku> billingSkus) {
        this.billingSkus = billingSkus;
    }

    public String getBillingDeveloperPayload() {
        return billingDeveloperPayload;
    }

    public void setBillingDeveloperPayload(String billingDeveloperPayload) {
        this.billingDeveloperPayload = billingDeveloperPayload;
    }

    public int getLocalCacheDurationInMinutes() {
        return localCacheDurationInMinutes;
    }

    public void setLocalCacheDurationInMinutes(int localCacheDurationInMinutes) {
        this.localCacheDurationInMinutes = localCacheDurationInMinutes;
    }

    public int getLatestProductionVersion() {
        return latestProductionVersion;
    }

    public void setLatestProductionVersion(int latestProductionVersion) {
        this.latestProductionVersion = latestProductionVersion;
    }

    public String getFacebook_share_title() {
        return facebook_share_title;
    }

    public void setFacebook_share_title(String facebook_share_title) {
        this.facebook_share_title = facebook_share_title;
    }

    public String getFacebook_share_text() {
        return facebook_share_text;
    }

    public void setFacebook_share_text(String facebook_share_text) {
        this.facebook_share_text = facebook_share_text;
    }

    public String getFacebook_share_link() {
        return facebook_share_link;
    }

    public void setFacebook_share_link(String facebook_share_link) {
        this.facebook_share_link = facebook_share_link;
    }

    public String getFacebook_share_image_url() {
        return facebook_share_image_url;
    }

    public void setFacebook_share_image_url(String facebook_share_image_url) {
        this.facebook_share_image_url = facebook_share_image_url;
    }

    public String getTwitter_share_text() {
        return twitter_share_text;
    }

    public void setTwitter_share_text(String twitter_share_text) {
        this.twitter_share_text = twitter_share_text;
    }

    public String getTwitter_share_image_url() {
        return twitter_share_image_url;
    }

    public void setTwitter_share_image_url(String twitter_share_image_url) {
        this.twitter_share_image_url = twitter_share_image_url;
    }

    public String getReddit_share_url() {
        return reddit_share_url;
    }

    public void setReddit_share_url(String reddit_share_url) {
        this.reddit_share_url = reddit_share_url;
    }

    public String getGoogle_plus_share_url() {
        return google_plus_share_url;
    }

    public void setGoogle_plus_share_url(String google_plus_share_url) {
        this.google_plus_share_url = google_plus_share_url;
    }

    public String getPinterest_share_url() {
        return pinterest_share_url;
    }

    public void setPinterest_share_url(String pinterest_share_url) {
        this.pinterest_share_url = pinterest_share_url;
    }

    public String getLinkedin_share_url() {
        return linkedin_share_url;
    }

    public void setLinkedin_share_url(String linkedin_share_url) {
        this.linkedin_share_url = linkedin_share_url;
    }

    public String getDefault_share_title() {
        return default_share_title;
    }

    public void setDefault_share_title(String default_share_title) {
        this.default_share_title = default_share_title;
    }

    public String getDefault_share_description() {
        return default_share_description;
    }

    public void setDefault_share_description(String default_share_description) {
        this.default_share_description = default_share_description;
    }

    public ApplicationColors getApplicationColors() {
        return applicationColors;
    }

    public void setApplicationColors(ApplicationColors applicationColors) {
        this.applicationColors = applicationColors;
    }

    /**
     * Returns the map itself, so changes through it alter this object and the next cache().
     */
    public Map<String, Object> getMetadata() {
        return metadata;
    }

    public void setMetadata(Map<String, Object> metadata) {
        this.metadata = metadata;
    }

    public Map<String, MDRSSetupInstruction> getSetup_instructions_urls_new() {
        return setup_instructions_urls_new;
    }

    public void setSetup_instructions_urls_new(Map<String, MDRSSetupInstruction> setup_instructions_urls_new) {
        this.setup_instructions_urls_new = setup_instructions_urls_new;
    }

    /**
     * Returns null when nothing is stored, when the stored JSON is blank, or when it parses to
     * null. Unless ignoreExpired is true, it also returns null once the cache has expired; passing
     * true returns the stored copy whatever its age.
     */
    public static MDRSApplication instantiateFromCache(boolean ignoreExpired) {
        String mdrsApplicationJSON = preferences.getString(KEY_MDRS_APPLICATION_CACHE, null);
        // A missing timestamp reads as 0, so the expiry lands shortly after the epoch and the
        // entry counts as expired unless the duration is enormous.
        long mdrsApplicationCacheTime = preferences.getLong(KEY_MDRS_APPLICATION_CACHE_TIME, 0);
        MDRSApplication application = null;
        if (!StringUtils.isBlank(mdrsApplicationJSON)) {
            application = GsonUtils.from(mdrsApplicationJSON, MDRSApplication.class);
            if (application != null && !ignoreExpired) {
                // Evaluated left to right: minutes * 60 in int arithmetic, then * 1000L as a long.
                // For 30 minutes that is 1,800 and then 1,800,000 ms added to the stored time.
                long expireTime = mdrsApplicationCacheTime + (application.getLocalCacheDurationInMinutes() * 60 * 1000L);
                // Strictly greater, so the copy still counts as valid at the exact expiry
                // millisecond.
                if (System.currentTimeMillis() > expireTime) {
                    // Expired Cache.
                    application = null;
                }
            }
        }
        return application;
    }

    public void cache() {
        // The timestamp stored below is the moment of caching, not the moment the data was fetched
        // from the service.
        String mdrsAppJson = GsonUtils.to(this);
        // commit() writes synchronously and blocks the calling thread until the file is saved,
        // unlike apply().
        preferences.edit().putString(KEY_MDRS_APPLICATION_CACHE, mdrsAppJson)
                .putLong(KEY_MDRS_APPLICATION_CACHE_TIME, System.currentTimeMillis()).commit();
    }

    /**
     * Linear search that returns the first entry whose code matches ignoring case, or null when
     * the list is null or nothing matches. Every entry's getSku() must be non-null because it
     * receives the comparison; a null argument simply matches nothing.
     */
    public BillingSku getBillingSku(String sku) {
        if (billingSkus != null) {
            for (BillingSku billingSku : billingSkus) {
                if (billingSku.getSku().equalsIgnoreCase(sku)) {
                    return billingSku;
                }
            }
        }

        return null;
    }

    /**
     * Gets a value out of the dynamic metadata object.
     * @param key the metadata keys (must of type String)
     * @param <T> the return type
     * @return returns the value of the key specified, otherwise null.
     */
    public <T> T getValueFromMetadata(String key) {
        // The cast is unchecked, so a wrong T still compiles and fails only when the caller uses
        // the value, with a ClassCastException where it is assigned.
        return metadata != null && metadata.get(key) != null ? (T) metadata.get(key) : null;
    }
}
