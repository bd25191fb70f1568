/*
 * Displays images through Universal Image Loader with one shared set of options: memory and disk
 * caching plus a loading placeholder. The placeholder and options are built once in the static
 * initializer from objects obtained from AppDelegateBase, so those must exist when the class first
 * loads. ImageLoader must also be initialized before displayImage is called.
 */
package com.ixnenex.droidutils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.widget.ImageView;

import com.ixnenex.droidutils.api.mdrscommons.MDRSApplication;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public final class ImageHelper {

    private final static MDRSApplication mMDRSApplication = AppDelegateBase.getInstance().getMdrsApplication();

    private final static Context mContext = AppDelegateBase.getInstance().getApplicationContext();

    private final static Drawable mLoadingDrawable;
    private final static DisplayImageOptions mLoadingOptions;

    // disable instantiation
    private ImageHelper() {
    }

    static {
        mLoadingDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(
                mContext,
                R.drawable.loading_mark));

        // Tinting happens only when application colors are present; getPrimaryColor must be a
        // string Color.parseColor accepts, such as "#3F51B5", or class initialization fails with
        // IllegalArgumentException.
        if (mMDRSApplication != null && mMDRSApplication.getApplicationColors() != null) {
            int color = Color.parseColor(mMDRSApplication.getApplicationColors().getPrimaryColor());
            // mutate() gives this drawable its own state so the tint does not spread to other
            // drawables loaded from the same resource.
            DrawableCompat.setTint(mLoadingDrawable.mutate(), color);
        }

        mLoadingOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageOnLoading(mLoadingDrawable)
                .build();
    }

    public static void displayImage(String uri, ImageView imageView) {
        ImageLoader.getInstance().displayImage(uri, imageView, mLoadingOptions);
    }
}
