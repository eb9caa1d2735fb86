/*
 * Shows a page in a WebView with back and forward buttons and a title bar, loading either an
 * "html" string extra or a "url" extra, with html taken first. The loaded flag makes refresh load
 * content once per intent, so coming back to the screen does not reload it. onNewIntent clears the
 * flag so a new intent's content loads. After each finished page, the buttons are enabled from the
 * WebView's history.
 */
package com.telterio.maydayhealthcare.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telterio.maydayhealthcare.R;

public class WebViewActivity extends BaseActivity {

    private WebView webView;
    private ImageButton backButton;
    private ImageButton forwardButton;
    private TextView titleLabel;
    /**
     * True once refresh has loaded the current intent; only onNewIntent clears it.
     */
    private boolean loaded;

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        titleLabel = (TextView) findViewById(R.id.WebViewTitleLabel);

        webView = (WebView) this.findViewById(R.id.WebView);
        webView.setWebChromeClient(new WebChromeClient());
        // A WebViewClient keeps link navigation inside this WebView, and onPageFinished keeps the
        // buttons in step with its history.
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The buttons are assigned further down in onCreate; this works because pages load
                // only from refresh, which runs after onCreate returns.
                backButton.setEnabled(webView.canGoBack());
                forwardButton.setEnabled(webView.canGoForward());
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        //Enabling HTML5-Features
        webView.getSettings().setDomStorageEnabled(true);

        backButton = (ImageButton) this.findViewById(R.id.BackButton);
        forwardButton = (ImageButton) this.findViewById(R.id.ForwardButton);

        // Both stay disabled until the first page finishes.
        backButton.setEnabled(false);
        forwardButton.setEnabled(false);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                webView.goBack();
            }
        });

        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                webView.goForward();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();

        refresh();

        if (this.getIntent().hasExtra("title")) {
            // The title falls back to "Web" when the intent has no title extra.
            titleLabel.setText((String) this.getIntent().getExtras().get("title"));
        } else {
            titleLabel.setText("Web");
        }

    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Clearing the flag makes the new intent's content load now. The onResume that follows
        // then finds the flag set and doesn't load the same content again.
        loaded = false;
        setIntent(intent);
        refresh();
    }

    /**
     * Loads the intent's content once: a call that loads sets loaded, and later calls do nothing
     * until onNewIntent clears it.
     */
    private void refresh() {

        if (!loaded) {
            if (this.getIntent().hasExtra("html")) {
                // Relative links and resources in the html resolve against the app's assets
                // folder.
                webView.loadDataWithBaseURL("file:///android_asset/", this.getIntent().getStringExtra("html"), "text/html", "UTF-8", "");
            } else if (this.getIntent().hasExtra("url")) {
                webView.loadUrl(this.getIntent().getStringExtra("url"));
            }
            // Set even when the intent has neither extra, so nothing is tried again until a new
            // intent arrives.
            loaded = true;
        }

    }

}
