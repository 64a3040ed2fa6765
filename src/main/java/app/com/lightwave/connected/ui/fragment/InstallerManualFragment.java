package app.com.lightwave.connected.ui.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import app.com.lightwave.connected.BuildConfig;
import app.com.lightwave.connected.R;

/**
 * Shows the installer manual in a web view, with a progress bar while pages load.
 */
public class InstallerManualFragment extends SmartControlFragment {

    @SuppressLint("SetJavaScriptEnabled")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_installer_manual, container, false);

        // Web View setup
        final WebView webView = (WebView) rootView.findViewById(R.id.installer_manual_web_view);
        webView.getSettings().setJavaScriptEnabled(true);

        //  Open downloaded files through the Google Docs viewer
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                String docs = "http://docs.google.com/gview?embedded=true&url=" + url;
                webView.loadUrl(docs);
            }
        });

        //  Allowing third party cookies for that web view
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        //  Grab progress bar for page loading
        final ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.loading_page_progress_bar);
        // Hidden until a page starts loading. The client below shows it on each page start and
        // hides it again on finish.
        progressBar.setVisibility(View.INVISIBLE);

        //  Set Web View Client to the web view
        webView.setWebViewClient(new WebViewClient(){
            //  When the page starts loading the web view
            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                //  Display progress bar
                progressBar.setVisibility(View.VISIBLE);
            }

            //  When the page finishes loading the web view
            @Override
            public void onPageFinished(WebView webView, String url) {
                //  Hide progress bar
                progressBar.setVisibility(View.INVISIBLE);
            }

        });

        // The smartControl flavour loads the smartcontrol manual.
        webView.loadUrl(getString(BuildConfig.FLAVOR.equals("carlink") ? R.string.url_installer_manual_carlink : R.string.url_installer_manual_smartcontrol));

        return rootView;
    }
}
