/*
 * Shows one web page, whose address is read from the fragment argument EXTRA_URL, in a
 * JavaScript-enabled WebView with a progress bar that is hidden once a page finishes loading.
 */
package com.ixnenex.droidutils.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.R;
import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.ui.FragmentBase;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

public class WebBrowserFragment extends FragmentBase {

    /**
     * Argument key under which callers must store the page address before the view is created.
     */
    public static final String EXTRA_URL = "web_browser_fragment_url";
    private static final String TAG = WebBrowserFragment.class.getSimpleName();
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(TAG);
    private WebView mWebview;
    private SmoothProgressBar mProgressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.mdrs_web_browser_fragment, container, false); // Inflate the layout for this fragment

        mWebview = (WebView) view.findViewById(R.id.webView);
        mWebview.getSettings().setJavaScriptEnabled(true); // Enable Javascript
        mProgressBar = (SmoothProgressBar) view.findViewById(R.id.progressBar);

        // Force links and redirects to open in the WebView instead of in a browser
        mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Nothing makes the bar visible again, so later navigations inside the same
                // WebView load without it.
                mProgressBar.setVisibility(View.GONE); // Hide the progress bar
            }
        });

        // Load a web page
        String url = getArgument(EXTRA_URL);

        // A blank or missing URL is logged as an exception and nothing is loaded, so the WebView
        // stays empty and nothing hides the progress bar.
        if (StringUtils.isBlank(url)) {
            logger.e(new Exception("url is null"));
        } else {
            mWebview.loadUrl(url);
        }

        return view;
    }
}
