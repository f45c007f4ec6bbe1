/*
 * Builds and shows a dialog that walks the user through three battery-optimization steps and
 * offers a button to open the settings screen held by a GuideItem. showBatteryGuide inflates a
 * layout (mirrored for right-to-left languages), fills three tip views with HTML-formatted
 * strings, wires a close button and a setup button, then shows the dialog. Both buttons can report
 * analytics events through GuideTracker, labelled with the guide's brand, type and candidate
 * index. Any exception while building the dialog is printed and no dialog appears.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zjlib.permissionguide.PermissionGuide;
import com.zjlib.permissionguide.R;

public class BatteryGuideDialog {

    public boolean notCommon = false;

    public void showBatteryGuide(final Context context, final GuideItem guide) {
        try {
            // Appending "" turns a null language into the string "null", so the comparisons below
            // cannot throw.
            String language = context.getResources().getConfiguration().locale.getLanguage() + "";
            View batteryGuide;
            // Right-to-left languages use a mirrored layout.
            if (language.equals("ar") || language.equals("iw") || language.equals("fa") || language.equals("ur")) {
                batteryGuide = LayoutInflater.from(context).inflate(R.layout
                        .pg_dialog_pm_battery_common_rtl, null);
            } else {
                batteryGuide = LayoutInflater.from(context).inflate(R.layout
                        .pg_dialog_pm_battery_common, null);
            }


            final Dialog dialog = new AlertDialog.Builder
                    (context).setView(batteryGuide).create();

            TextView tip1 = (TextView) batteryGuide.findViewById(R.id.pg_battery_opt_tip_1);
            TextView tip2 = (TextView) batteryGuide.findViewById(R.id.pg_battery_opt_tip_2);
            TextView tip3 = (TextView) batteryGuide.findViewById(R.id.pg_battery_opt_tip_3);
            // Each string resource receives the opening font-color and bold tags and the matching
            // closing tags as format arguments, so the marked words render emphasised; step 2 also
            // receives the app name from PermissionGuide's config.
            String str1 = context.getResources().getString(R.string.pg_battery_common_guide_step_1, "<font color = " +
                    "\"#151515\"><b>", "</b></font>");
            String str2 = context.getResources().getString(R.string.pg_battery_common_guide_step_2, "<font color = " +
                    "\"#151515\"><b>", "</b></font>", PermissionGuide.getInstance().config.name);
            String str3 = context.getResources().getString(R.string.pg_battery_common_guide_step_3, "<font color = " +
                    "\"#151515\"><b>", "</b></font>");

            // The two-argument Html.fromHtml exists only from API 24; earlier versions fall back
            // to the one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                tip1.setText(Html.fromHtml(str1, Html.FROM_HTML_MODE_LEGACY));
                tip2.setText(Html.fromHtml(str2, Html.FROM_HTML_MODE_LEGACY));
                tip3.setText(Html.fromHtml(str3, Html.FROM_HTML_MODE_LEGACY));
            } else {
                tip1.setText(Html.fromHtml(str1));
                tip2.setText(Html.fromHtml(str2));
                tip3.setText(Html.fromHtml(str3));
            }


            ImageButton close = (ImageButton) batteryGuide.findViewById(R.id.btn_close);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(guide != null){
                        // The event label joins brand, type and index with underscores, e.g. brand
                        // "Sony", type 1 and index 1 give "Sony_1_1".
                        GuideTracker.getInstance().sendEvent(context, "PGuide", guide.brand+"_"+
                                guide.type+"_"+guide.intentIndex, "close", null);
                    }
                    if (dialog != null) {
                        dialog.dismiss();

                    }
                }
            });

            Button setup = (Button) batteryGuide.findViewById(R.id.btn_setup);
            setup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The success event is sent only after startActivity returns without
                        // throwing.
                        context.startActivity(guide.intent);

                        if(guide != null){
                            GuideTracker.getInstance().sendEvent(context, "PGuide", guide.brand+"_"+
                                    guide.type+"_"+guide.intentIndex, "setup-success", null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failed launch sends two events: a generic failure and one naming the
                        // exception class, e.g.
                        // "exception-android.content.ActivityNotFoundException".
                        GuideTracker.getInstance().sendEvent(context, "PGuide", guide.brand+"_"+
                                guide.type+"_"+guide.intentIndex, "setup-failed", null);
                        GuideTracker.getInstance().sendEvent(context, "PGuide", guide.brand+"_"+
                                guide.type+"_"+guide.intentIndex, "exception-"+
                                e.getClass().getName(), null);
                    }
                }
            });
            dialog.show();
            // Reached only after show() succeeded; a failure earlier skips this event and lands in
            // the outer catch.
            GuideTracker.getInstance().sendEvent(context, "PGuide", "show dialog", "not common", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
