/*
 * Presents a fixed list of social sharing targets and turns each tap into a share action built
 * from the titles, texts, links and image URLs held by the MDRS application object. The base list
 * fragment calls getSimpleListItems to build the rows and onItemClick with the tapped row's tag,
 * so the tags here must match the switch cases or a tap does nothing. Facebook sharing goes
 * through a ShareDialog whose outcome comes back through onActivityResult to the callback manager
 * created in onCreate. Twitter sharing first downloads an image and writes it to a cache file
 * before opening the tweet composer. Every target but Facebook records its analytics action right
 * after the tap.
 */
package com.ixnenex.droidutils.ui.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.ApplicationUtils;
import com.ixnenex.droidutils.BitmapUtils;
import com.ixnenex.droidutils.FileUtils;
import com.ixnenex.droidutils.R;
import com.ixnenex.droidutils.analytics.AnalyticsProvider;
import com.ixnenex.droidutils.api.mdrscommons.MDRSApplication;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.ui.DialogUtils;
import com.ixnenex.droidutils.ui.model.SimpleListItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareFragment extends SimpleListFragmentBase {

    private static final String TAG = ShareFragment.class.getSimpleName();
    /**
     * These two statics are read from the AppDelegateBase singleton when the class first loads, so
     * that singleton must exist before ShareFragment is touched; both are shared by all instances.
     */
    private static final AnalyticsProvider mAnalyticsProvider = AppDelegateBase.getInstance().getAnalyticsProvider();
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(TAG);
    /**
     * Source of every share title, text, link and image URL used below, read once per fragment
     * instance.
     */
    private MDRSApplication mMdrsApplication = AppDelegateBase.getInstance().getMdrsApplication();
    private ShareDialog mFacebookShareDialog;
    private CallbackManager mFacebookCallbackManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The callback manager must exist before registerCallback below and before any activity
        // result arrives, because onActivityResult forwards to it.
        mFacebookCallbackManager = CallbackManager.Factory.create();
        mFacebookShareDialog = new ShareDialog(this);
        mFacebookShareDialog.registerCallback(mFacebookCallbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                // Facebook is the only target whose analytics action waits for a confirmed
                // success; a cancel records nothing and an error is only logged.
                mAnalyticsProvider.recordAction("facebook_share");
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                logger.e(error);
            }
        });
    }

    @Override
    protected List<SimpleListItem> getSimpleListItems() {
        List<SimpleListItem> items = new ArrayList<>();

        // Parsed on every call, including each refresh; Color.parseColor throws
        // IllegalArgumentException if the configured string is not a valid color.
        int primaryColor = Color.parseColor(mMdrsApplication.getApplicationColors().getPrimaryColor());

        // The first argument of each item is the tag that onItemClick switches on, so renaming a
        // tag means renaming it in both places.
        items.add(new SimpleListItem("share_facebook", R.drawable.social_media_facebook, "Facebook", "Share on Facebook"));
        items.add(new SimpleListItem("share_twitter", R.drawable.social_media_twitter, "Twitter", "Share on Twitter"));
        items.add(new SimpleListItem("share_reddit", R.drawable.social_media_reddit, "Reddit", "Share on Reddit"));
        items.add(new SimpleListItem("share_pinterest", R.drawable.social_media_pinterest, "Pinterest", "Share on Pinterest"));
        items.add(new SimpleListItem("share_google_plus", R.drawable.social_media_gplus, "Google+", "Share on Google+"));
        items.add(new SimpleListItem("share_linkedin", R.drawable.social_media_linked_in, "LinkedIn", "Share on LinkedIn"));
        items.add(new SimpleListItem("share_email", R.drawable.social_media_gmail, "Email", "Share via Email"));
        // Only this row passes a tint color; the base adapter tints an icon whenever its tint is
        // not -1, so this icon takes the app's primary color.
        items.add(new SimpleListItem("share_other", R.drawable.connection, primaryColor, "More", "Click here to see more sharing options"));

        return items;
    }

    @Override
    protected String getTitle() {
        return "Share " + getString(R.string.app_name);
    }

    @Override
    protected void onItemClick(String tag, SimpleListItem item) {
        // A tag with no matching case is ignored without any action or analytics.
        switch (tag) {
            case "share_facebook":
                shareFacebook();
                break;
            case "share_twitter":
                shareTwitter();
                // Recorded as soon as the image download is started, so it counts taps rather than
                // tweets actually sent.
                mAnalyticsProvider.recordAction("share_twitter");
                break;
            case "share_reddit":
                // The four link targets differ only in which configured share URL they hand to
                // ApplicationUtils.openLink.
                ApplicationUtils.openLink(getActivity(), mMdrsApplication.getReddit_share_url());
                mAnalyticsProvider.recordAction("share_reddit");
                break;
            case "share_google_plus":
                ApplicationUtils.openLink(getActivity(), mMdrsApplication.getGoogle_plus_share_url());
                mAnalyticsProvider.recordAction("share_google_plus");
                break;
            case "share_pinterest":
                ApplicationUtils.openLink(getActivity(), mMdrsApplication.getPinterest_share_url());
                mAnalyticsProvider.recordAction("share_pinterest");
                break;
            case "share_linkedin":
                ApplicationUtils.openLink(getActivity(), mMdrsApplication.getLinkedin_share_url());
                mAnalyticsProvider.recordAction("share_linkedin");
                break;
            case "share_email":
                ApplicationUtils.sendEmail(getActivity(), "", mMdrsApplication.getDefault_share_title(), mMdrsApplication.getDefault_share_description());
                mAnalyticsProvider.recordAction("share_email");
                break;
            case "share_other":
                // A plain-text ACTION_SEND wrapped in a chooser lets the user pick any installed
                // app that accepts text, with the same title and description as the email row.
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, mMdrsApplication.getDefault_share_title());
                intent.putExtra(Intent.EXTRA_TEXT, mMdrsApplication.getDefault_share_description());
                startActivity(Intent.createChooser(intent, "How do you want to share?"));
                mAnalyticsProvider.recordAction("share_other");
                break;
        }
    }

    private void shareTwitter() {
        // Loading is asynchronous: the progress dialog shown on start is dismissed in each of the
        // three ending callbacks, so every ending path must keep dismissing it.
        ImageLoader.getInstance().loadImage(mMdrsApplication.getTwitter_share_image_url(), new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
                DialogUtils.showProgressDialogOnUIThread(getActivity());
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                DialogUtils.dismissProgressDialogOnUIThread(getActivity());
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                DialogUtils.dismissProgressDialogOnUIThread(getActivity());

                // The fixed file name means each share overwrites the previous image in the
                // external cache directory.
                String tempFile = getContext().getExternalCacheDir().getAbsolutePath() + "/twitter_share_image.png";

                // The file must be written before its Uri is built and the composer shown, because
                // the composer receives only the file Uri, not the bitmap.
                FileUtils.Write(getContext(), tempFile, BitmapUtils.getBitmapBytes(bitmap));

                File shareImage = new File(tempFile);
                Uri shareImageUri = Uri.fromFile(shareImage);
                TweetComposer.Builder builder = new TweetComposer.Builder(getActivity()).text(mMdrsApplication.getTwitter_share_text()).image(shareImageUri);

                builder.show();
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
                DialogUtils.dismissProgressDialogOnUIThread(getActivity());
            }
        });
    }

    private void shareFacebook() {

        // Both the link and the image address are turned into Uris with Uri.parse straight from
        // the configured strings.
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentTitle(mMdrsApplication.getFacebook_share_title())
                .setContentDescription(mMdrsApplication.getFacebook_share_text())
                .setContentUrl(Uri.parse(mMdrsApplication.getFacebook_share_link()))
                .setImageUrl(Uri.parse(mMdrsApplication.getFacebook_share_image_url()))
                .build();

        // Show through the dialog that carries the registered callback
        mFacebookShareDialog.show(content);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // This forwarding is what delivers the share dialog's result to the callback registered in
        // onCreate.
        mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
