/*
 * Shows the page given by the webBrowserUrl intent extra in an in-app WebView, with a toolbar of
 * back, forward, refresh, share and open-externally buttons plus matching menu items. onCreate
 * wires the toolbar first and then builds the WebView. Each time a load reaches 100, the WebView's
 * progress callback hides the progress bar and retints back and forward. PDF addresses are routed
 * through the Google Docs viewer, and an empty or missing address loads a fixed home page. The
 * click and menu handlers act on the webView field, which onCreate assigns in both branches, using
 * a detached WebView when the layout has none.
 */
package com.lanretro.joulebug.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.lanretro.joulebug.pbj.carebug.R;

import app.analytics.DialogHelper;

import app.account.AppManager;
import app.account.AppUtils;

public class WebBrowserActivity extends BaseActivity implements View.OnClickListener {
    private WebView webView;
    private View forwardButton;
    private View backButton;
    private View navigationBar;

    private WebView setUpWebView() {
        final WebView browser = findViewById(R.id.web_view);

        if (browser != null) {
            // A plain WebViewClient keeps link navigation inside this WebView instead of handing
            // it to another app.
            browser.setWebViewClient(new WebViewClient());
            return configureWebView(browser);
        } else {
            return null;
        }
    }

    private WebView configureWebView(final WebView browser) {
        // A missing extra becomes an empty string so the emptiness and PDF checks have something
        // to test; the loads below still read the raw extra.
        final String urlString = getIntent().getStringExtra("webBrowserUrl") != null ? getIntent().getStringExtra("webBrowserUrl") : "";
        final ProgressBar progressBar = findViewById(R.id.web_browser_progress_bar);
        final boolean isEmpty = urlString.trim().isEmpty();
        if (getIntent().getStringExtra("webBrowserTitle") != null) {
            setTitle(getIntent().getStringExtra("webBrowserTitle"));
        }

        // Below 100, the bar is shown again if hidden and its progress updated. At 100, the bar
        // hides, and back and forward are enabled and tinted light only when history allows,
        // otherwise disabled and tinted inactive. This reads backButton and forwardButton, so
        // onCreate must assign them before the WebView is set up.
        browser.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(final WebView view, final int progress) {
                if (progress < 100 && progressBar.getVisibility() == ProgressBar.GONE) {
                    progressBar.setVisibility(ProgressBar.VISIBLE);
                }

                if (progress < 100) {
                    progressBar.setProgress(progress);
                } else if (progress == 100) {
                    progressBar.setVisibility(ProgressBar.GONE);

                    if (browser.canGoBack()) {
                        ((ImageButton) backButton).setImageDrawable(AppUtils.tintDrawable(((ImageButton) backButton).getDrawable(), WebBrowserActivity.this, R.color.ic_light));
                        backButton.setEnabled(true);
                    } else {
                        ((ImageButton) backButton).setImageDrawable(AppUtils.tintDrawable(((ImageButton) backButton).getDrawable(), WebBrowserActivity.this, R.color.ic_dark_inactive));
                        backButton.setEnabled(false);
                    }

                    if (browser.canGoForward()) {
                        ((ImageButton) forwardButton).setImageDrawable(AppUtils.tintDrawable(((ImageButton) forwardButton).getDrawable(), WebBrowserActivity.this, R.color.ic_light));
                        forwardButton.setEnabled(true);
                    } else {
                        ((ImageButton) forwardButton).setImageDrawable(AppUtils.tintDrawable(((ImageButton) forwardButton).getDrawable(), WebBrowserActivity.this, R.color.ic_dark_inactive));
                        forwardButton.setEnabled(false);
                    }
                }
            }
        });

        browser.getSettings().setJavaScriptEnabled(true);
        browser.getSettings().setBuiltInZoomControls(true);
        browser.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Overview mode together with a wide viewport lays a page out at its own viewport width
        // and zooms out to fit the screen.
        browser.getSettings().setLoadWithOverviewMode(true);
        browser.getSettings().setUseWideViewPort(true);

        // PDF links are shown through the Google Docs viewer
        if (!isEmpty && urlString.contains(".") && urlString.substring(urlString.lastIndexOf('.') + 1, urlString.length()).trim().equalsIgnoreCase("pdf")) {
            // The check takes the trimmed text after the last dot, so report.PDF gives pdf and
            // matches, while an address with any other suffix loads directly. The raw extra is
            // appended to the viewer address as given.
            browser.loadUrl("http://docs.google.com/gview?embedded=true&url=" + getIntent().getStringExtra("webBrowserUrl"));
        } else if (!isEmpty) {
            browser.loadUrl(getIntent().getStringExtra("webBrowserUrl"));
        } else {
            // Used when the extra is missing or only whitespace.
            browser.loadUrl("https://shine-app.joulebug.com/");
        }

        return browser;
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.imageButtonBack:
                // Back and forward act only when history allows, matching the enabled state set by
                // the progress callback.
                if (webView.canGoBack()) {
                    webView.goBack();
                }
                break;
            case R.id.imageButtonBrowser:
                try {
                    // Opens the address this screen was started with, not the page currently
                    // shown. A missing extra makes Uri.parse throw NullPointerException, and the
                    // catch then shows a toast ending in the current page's address and records
                    // the exception.
                    final Uri uri = Uri.parse(getIntent().getStringExtra("webBrowserUrl"));
                    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } catch (final NullPointerException e) {
                    final String curUrl = webView.getUrl();
                    DialogHelper.showToast(WebBrowserActivity.this, getString(R.string.could_not_open_url) + curUrl);
                    AppManager.recordException(e);
                }
                break;
            case R.id.imageButtonForward:
                if (webView.canGoForward()) {
                    webView.goForward();
                }
                break;
            case R.id.imageButtonRefresh:
                webView.reload();
                break;
            case R.id.imageButtonShare:
                // Shares the current page address as plain text; after navigation it can differ
                // from the starting address.
                final Intent txtIntent = new Intent();
                txtIntent.putExtra(Intent.EXTRA_TEXT, webView.getUrl());
                txtIntent.setAction(Intent.ACTION_SEND);
                txtIntent.setType("text/plain");
                startActivity(txtIntent);
                break;
        }
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.setupActivity(savedInstanceState, true, R.layout.activity_web_browser, R.menu.activity_web_browser);
        navigationBar = findViewById(R.id.web_navigation_bar);

        // Back and forward start disabled and tinted inactive until the first completed load
        // decides their state.
        backButton = findViewById(R.id.imageButtonBack);
        backButton.setOnClickListener(this);
        backButton.setEnabled(false);
        ((ImageButton) backButton).setImageDrawable(AppUtils.tintDrawable(((ImageButton) backButton).getDrawable(), this, R.color.ic_dark_inactive));

        forwardButton = findViewById(R.id.imageButtonForward);
        forwardButton.setOnClickListener(this);
        forwardButton.setEnabled(false);
        ((ImageButton) forwardButton).setImageDrawable(AppUtils.tintDrawable(((ImageButton) forwardButton).getDrawable(), this, R.color.ic_dark_inactive));

        (findViewById(R.id.imageButtonRefresh)).setOnClickListener(this);
        (findViewById(R.id.imageButtonShare)).setOnClickListener(this);
        (findViewById(R.id.imageButtonBrowser)).setOnClickListener(this);

        // Without a web_view in the layout, a WebView on the application context stands in so the
        // handlers still have an object to call.
        final WebView browser = setUpWebView();
        if (browser == null) {
            webView = new WebView(getApplicationContext());
        } else {
            webView = browser;
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Returns true for every item, handled or not, so no item reaches the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            // Same external-open path as the toolbar's browser button, including the toast
            // fallback when the extra is missing.
            case R.id.open_new_window:
                try {
                    final Uri uri = Uri.parse(getIntent().getStringExtra("webBrowserUrl"));
                    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } catch (final NullPointerException e) {
                    final String curUrl = webView.getUrl();
                    DialogHelper.showToast(WebBrowserActivity.this, getString(R.string.could_not_open_url) + curUrl);
                    AppManager.recordException(e);
                }
                break;
            case R.id.refresh_browser:
                webView.reload();
                break;
        }

        return true;
    }

    @Override
    protected void onResume() {
        // The toolbar colour is applied on every resume, before the base class's onResume runs.
        navigationBar.setBackgroundColor(getResources().getColor(R.color.primaryColor));

        super.onResume();
    }
}
