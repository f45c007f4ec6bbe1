/*
 * Builds its whole screen in code: a single centred TextView with the no-WebView message, 18sp
 * text and 24dp of padding converted to pixels for the device.
 */
package com.torsavia.cast.xcast;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import unnamed.DimenUtil;

/**
 * Shown instead of the browser when the system has no WebView installed.
 */
public class NoWebViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        int padding = DimenUtil.dpToPx(this, 24);
        text.setPadding(padding, padding, padding, padding);
        text.setGravity(Gravity.CENTER);
        text.setTextSize(18);
        text.setText(R.string.no_webview);
        setContentView(text);
    }
}
