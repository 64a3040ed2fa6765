/*
 * Shows the terms and conditions page in a WebView, loading the URL from a string resource, with a
 * progress bar visible only while a page is loading.
 */
package app.com.lightwave.connected.ui.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import app.com.lightwave.connected.R;

public class TermsAndConditionsFragment extends SmartControlFragment {

    //region LifeCycle

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_terms_and_conditions, container, false);
        WebView webview = (WebView) v.findViewById(R.id.terms_conditions_web_view);
        final ProgressBar loadingProgressBar = (ProgressBar) v.findViewById(R.id.loading_page_progress_bar);
        // Hidden until onPageStarted fires, so no spinner shows before loading begins.
        loadingProgressBar.setVisibility(View.INVISIBLE);
        // Setting a WebViewClient keeps followed links inside this WebView, and each such load
        // toggles the progress bar again.
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loadingProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                loadingProgressBar.setVisibility(View.INVISIBLE);
            }
        });
        webview.loadUrl(getString(R.string.url_terms_and_conditions));
        return v;
    }

    //endregion
}
