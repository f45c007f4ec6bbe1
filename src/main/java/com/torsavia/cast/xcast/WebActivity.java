package com.torsavia.cast.xcast;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;

/**
 * The help page, opened at the section named by the "anchor" extra (e.g. "play", "web_play"), or
 * the privacy policy when the "content" extra is "Policy". Both pages ship with the app as assets.
 */
public class WebActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        boolean policy = "Policy".equals(getIntent().getStringExtra("content"));
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        getSupportActionBar().setTitle(policy ? R.string.privacy_policy : R.string.help);

        String url = policy ? "file:///android_asset/policy.html" : "file:///android_asset/help.html";
        String anchor = getIntent().getStringExtra("anchor");
        if (!policy && anchor != null) {
            url += "#" + anchor;
        }
        ((WebView) findViewById(R.id.web_view)).loadUrl(url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
