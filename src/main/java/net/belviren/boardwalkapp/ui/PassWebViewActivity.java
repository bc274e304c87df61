/*
 * Opens the web page for one pass in a full-screen WebView, building the address from the app
 * config's web passes root URL followed by the serial number passed in the intent. JavaScript, DOM
 * storage and script-opened windows are turned on so the page's scripts can run.
 */
package net.belviren.boardwalkapp.ui;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.belviren.boardwalkapp.R;
import net.belviren.boardwalkapp.controller.BoardwalkApplication;

public class PassWebViewActivity extends BaseActivity {
    private WebView webView;

    private String buildUrl(String serialNumber) {
        // Plain string concatenation: the root URL must already end with whatever separator the
        // serial number needs.
        return BoardwalkApplication.getInstance().getConfig().getWebPassesRootUrl() + serialNumber;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // Without extras the serial number is empty, so just the root URL is loaded.
        String serialNumber = extras != null ? extras.getString("serial-number-extra") : "";
        setContentView(R.layout.activity_pass_webview);
        webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Links the page follows are loaded inside this same WebView rather than handed to an
        // outside browser.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }
        });
        webView.loadUrl(buildUrl(serialNumber));
    }
}
