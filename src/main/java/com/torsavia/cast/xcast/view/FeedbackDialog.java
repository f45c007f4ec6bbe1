/*
 * Builds a dialog from fixed string and layout resources. Its positive button closes the dialog,
 * reports the stored URL through CastAnalytics and then opens a second dialog that shows the URL
 * underlined. setFeedbackUrl must run before the button is pressed for anything to be reported;
 * with no URL set, the report is skipped and the thank-you text is empty.
 */
package com.torsavia.cast.xcast.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.torsavia.cast.xcast.R;

import java.net.MalformedURLException;
import java.net.URL;

import unnamed.CastAnalytics;

public class FeedbackDialog {
    private String feedbackUrl;
    private Context context;
    private DialogBuilder dialog;

    public FeedbackDialog(Context context) {
        this.context = context;
        // The builder is created once here; show only displays it.
        dialog = new DialogBuilder(context).setTitle(R.string.no_res_found).
                setLayout(R.layout.no_res_layout).setNegativeButton(R.string.ok, null).
                setPositiveButton(R.string.feedback, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The outer field is named explicitly because the listener's own dialog
                        // parameter shadows it.
                        FeedbackDialog.this.dialog.dismiss();
                        reportFeedback();
                        showThanks();
                    }
                });
    }

    public void setFeedbackUrl(String url) {
        this.feedbackUrl = url;
    }

    private void reportFeedback() {
        // A null URL skips reporting, and a malformed one is logged and skipped, so an event is
        // sent only with a host parsed from that same string.
        if (feedbackUrl != null) {
            URL url;
            try {
                url = new URL(feedbackUrl);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return;
            }
            // Sends the URL's host along with the full URL string.
            CastAnalytics.sendToggleEvent("feedback_url", url.getHost(), feedbackUrl, false);
        }
    }

    private void showThanks(){
        // A fresh view and dialog are built each time, so every press of the button shows a new
        // thank-you dialog.
        View dialogView=View.inflate(context,R.layout.feedback_success,null);
        TextView feedbackUrl= dialogView.findViewById(R.id.feedback_url);
        feedbackUrl.setText(this.feedbackUrl);
        // Underline is added to the paint's flags, keeping anti-aliasing.
        feedbackUrl.getPaint().setFlags(feedbackUrl.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
        new AlertDialog.Builder(context).setView(dialogView).
                setTitle(R.string.thx_feedback_title).setPositiveButton(R.string.ok,null).show();
    }

    public void show(){
        dialog.show();
    }
}
