/*
 * Shows the help page in a WebView with JavaScript and third-party cookies enabled, and shows a
 * progress bar while a page loads. onCreateView sets up the view and keeps it in a field so that
 * onResume, which runs after it, can load the help URL.
 */
package app.com.lightwave.connected.ui.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import app.com.lightwave.connected.R;

public class AppHelpFragment extends SmartControlFragment {

    private WebView webView;


    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public @Nullable
    View onCreateView(LayoutInflater layoutInflater, ViewGroup container,
                      Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.fragment_app_help, container, false);

        webView = (WebView) view.findViewById(R.id.help_web_view);
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.loading_page_progress_bar);

        // Enable JavaScript
        webView.getSettings().setJavaScriptEnabled(true);
        CookieManager cookieManager = CookieManager.getInstance();
        // Third-party cookies are allowed only for this WebView, through the shared CookieManager.
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        // Set a WebViewClient to manage the progress bar
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // INVISIBLE, rather than GONE, keeps the bar's space in the layout, so the page
                // does not shift when loading ends.
                progressBar.setVisibility(View.INVISIBLE);
            }

        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Because the load is in onResume, the help page reloads each time the fragment returns to
        // the foreground.
        webView.loadUrl(getString(R.string.url_help));
    }
}
