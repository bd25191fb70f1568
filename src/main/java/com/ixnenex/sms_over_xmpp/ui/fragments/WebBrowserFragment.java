/*
 * Shows one web page in a WebView, with the URL taken from the fragment arguments under EXTRA_URL.
 * JavaScript is enabled and a WebViewClient is set before loading, and the progress bar is hidden
 * when a page finishes. A blank or missing URL is logged and nothing is loaded.
 */
package com.ixnenex.sms_over_xmpp.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.ui.FragmentBase;
import com.ixnenex.sms_over_xmpp.AppDelegate;
import com.ixnenex.sms_over_xmpp.R;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

public class WebBrowserFragment extends FragmentBase
{
    /**
     * Callers put the page address into the fragment arguments under this key.
     */
    public static final String EXTRA_URL = "web_browser_fragment_url";

    private static final String TAG = WebBrowserFragment.class.getSimpleName();
    private static final Logger logger = AppDelegate.getInstance().getLogger(TAG);

    private WebView mWebview;
    private SmoothProgressBar mProgressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.web_browser_fragment, container, false);
        mWebview = (WebView) view.findViewById(R.id.webView);
        // JavaScript is turned on before loadUrl, so it applies to the first page.
        mWebview.getSettings().setJavaScriptEnabled(true);
        mProgressBar = (SmoothProgressBar) view.findViewById(R.id.progressBar);

        // Setting a WebViewClient keeps link navigation inside this WebView instead of handing it
        // to an external browser. onPageFinished fires for every page, but the bar is never shown
        // again, so after the first load it stays hidden.
        mWebview.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                mProgressBar.setVisibility(View.GONE);
            }
        });

        // When the URL is blank or absent, the error is logged and the WebView stays empty, and
        // because no page ever finishes the progress bar stays visible.
        String url = getArgument(EXTRA_URL);
        if(StringUtils.isBlank(url))
        {
            logger.e(new Exception("url is null"));
        }
        else
        {
            mWebview.loadUrl(url);
        }

        return view;
    }
}
