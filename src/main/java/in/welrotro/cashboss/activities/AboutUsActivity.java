/*
 * Shows a web page in a WebView. The address comes from the launching intent's "url" extra, and
 * JavaScript is enabled before the page loads.
 */
package in.welrotro.cashboss.activities;

import android.os.Bundle;
import android.webkit.WebView;

import analytics.Analytics;

import util.ActivityHelper;

import in.welrotro.cashboss.R;

import app.common.InAppUpdateActivity;

public class AboutUsActivity extends InAppUpdateActivity {
    private String url = "";
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        ActivityHelper.setup(this);
        Analytics.trackScreen(this, "About Us Activity");
        // When the intent has no extras, url keeps its empty default. Otherwise it takes whatever
        // the "url" extra holds.
        Bundle extras = (getIntent() != null) ? getIntent().getExtras() : null;
        if (extras != null) {
            url = extras.getString("url");
        }
        webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);

    }
}
