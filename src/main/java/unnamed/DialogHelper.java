/*
 * Builds and shows the app's dialogs and popups: rating prompts, connection notices, feedback
 * forms, a battery-settings prompt, a conversion prompt, a resume-position popup and an SSL
 * warning. Each public static method builds its dialog on the given Activity, wires its buttons,
 * and then either opens another dialog, starts an activity or sends a report through
 * AppUtils.sendReport. The feedback forms share one pattern: the submit button starts disabled,
 * and a text or radio listener enables it once there is input. Page context reaches a report
 * through ReportInfoProvider, whose describe() text becomes the report's extra information.
 * DialogCallbacks lets showEditableFeedback hand the typed text to a caller instead of sending it
 * itself.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.torsavia.cast.core.device.ConnectableDevice;
import com.torsavia.cast.xcast.ControlActivity;
import com.torsavia.cast.xcast.R;
import com.torsavia.cast.xcast.SupportLauncher;
import com.torsavia.cast.xcast.WebActivity;

import java.util.HashMap;
import java.util.Map;

public class DialogHelper {
    /**
     * Supplies the extra-information text that showFeedbackDialog passes to AppUtils.sendReport;
     * with no provider, null is passed instead.
     */
    public interface ReportInfoProvider {
        String describe();
    }

    /**
     * Shows the ensure_dialog layout with Feedback and Cancel buttons; Feedback opens
     * showTextFeedbackDialog with page "cast_to". A failure in show() is printed and swallowed.
     * The support and FAQ click listeners are still attached afterwards, on the same view object
     * the dialog displays.
     */
    public static void showEnsureDialog(final Activity activity) {
        final View view = View.inflate(activity, R.layout.ensure_dialog, null);
        try {
            new AlertDialog.Builder(activity).setView(view).setPositiveButton(R.string.feedback,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            showTextFeedbackDialog(activity, "cast_to");
                        }
                    }).setNegativeButton(R.string.cancel, null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        view.findViewById(R.id.support_zone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SupportLauncher(activity).launch();
            }
        });
        view.findViewById(R.id.faq_zone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.startActivity(new Intent(activity, WebActivity.class));
            }
        });
    }

    /**
     * Inflates the layout without a parent and, if that throws, tries once more. It returns null
     * when both attempts throw, so callers must check the result; showEditableFeedback does and
     * then shows nothing.
     */
    public static View inflateLayout(Context context, int layoutId) {
        View view = null;
        try {
            view = LayoutInflater.from(context).inflate(layoutId, null);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                view = LayoutInflater.from(context).inflate(layoutId, null);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        return view;
    }


    /**
     * Logs the "Show" event, stores the current time under a fixed preference key and asks whether
     * the user enjoys the app. "Yes" opens RateHelper. "Not really" chains to
     * showSendFeedbackDialog, then to showPageFeedback with no page, and finally to the generic
     * feedback form.
     */
    public static Dialog showRateDialog(final Activity activity) {
        CastAnalytics.sendClick("RateDialog", "Show");
        // showSimpleRateDialog writes the same key, so whichever rate dialog was shown last sets
        // the stored timestamp.
        Prefs.putLong("kZYyeQdS", System.currentTimeMillis());
        return new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.rate_enjoy_use, activity.getString(com.cc.promote.adlib.R.string.app_name)))
                .setPositiveButton(R.string.rate_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        CastAnalytics.sendClick("RateDialog", "Enjoy");
                        RateHelper.open(activity);
                        dialogInterface.dismiss();
                    }
                }).setNegativeButton(R.string.rate_not_really, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        CastAnalytics.sendClick("RateDialog", "NotReally");
                        showSendFeedbackDialog(activity);
                        dialogInterface.dismiss();
                    }
                }).show();
    }

    /**
     * Returns null without showing anything when the activity is null, finishing or destroyed, so
     * callers must handle a null result. Otherwise it shows a non-cancelable notice that only the
     * OK button closes.
     */
    public static AlertDialog showConnectRequestDialog(Activity activity, ConnectableDevice device) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.conn_req).setMessage(R.string.conn_req_des)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Same non-cancelable OK notice as the connect request, but with no activity-state check, so
     * the activity must still be usable when this is called.
     */
    public static AlertDialog showConnectFailDialog(Activity activity) {
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.conn_fail).setMessage(R.string.conn_fail_des)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Shorter rate prompt: it logs under "RateDialog/Simple", stamps the same preference key as
     * showRateDialog, and offers only Rate (opens RateHelper) or Cancel.
     */
    public static Dialog showSimpleRateDialog(final Activity activity) {
        CastAnalytics.sendClick("RateDialog/Simple", "Show");
        Prefs.putLong("kZYyeQdS", System.currentTimeMillis());
        return new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.rate_desc))
                .setPositiveButton(R.string.lib_rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        CastAnalytics.sendClick("RateDialog/Simple", "Rate");
                        RateHelper.open(activity);
                        dialogInterface.dismiss();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        CastAnalytics.sendClick("RateDialog/Simple", "No");
                        dialogInterface.dismiss();
                    }
                }).show();
    }

    /**
     * Middle step of the rate flow: confirming the prompt opens the generic feedback form with no
     * page context, and Reject just closes the dialog.
     */
    public static void showSendFeedbackDialog(final Activity activity) {
        new AlertDialog.Builder(activity).setMessage(R.string.rate_feedback_message)
                .setPositiveButton(R.string.send_feedback, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // A null page means the feedback carries no page information.
                        showPageFeedback(activity, null);
                        dialogInterface.dismiss();
                    }
                }).setNegativeButton(R.string.reject, null).show();
    }

    /**
     * Shows a title-less custom Dialog with a text field, opens the soft keyboard and keeps Submit
     * disabled while the field is empty. When callbacks supplies a submit listener, the text and
     * subject go to the callbacks; otherwise the report is sent directly. If the layout fails to
     * inflate, the method returns silently.
     */
    public static void showEditableFeedback(final Activity activity, final String subject, final DialogCallbacks callbacks) {
        View view = inflateLayout(activity, R.layout.show_editable_feedback_dlg);
        if (view == null) {
            return;
        }

        final Dialog dialog = new Dialog(activity);
        // requestWindowFeature must run before setContentView; Android rejects window features
        // requested after content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        // A transparent window background lets the layout's own background show instead of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        final TextView notNowBtn = (TextView) dialog.findViewById(R.id.not_now_btn);
        final TextView submitBtn = (TextView) dialog.findViewById(R.id.submit_btn);
        final EditText feedbackEt = (EditText) dialog.findViewById(R.id.suggest_feedback_et);

        AppUtils.applyStyle(notNowBtn, activity);
        AppUtils.applyStyle(submitBtn, activity);
        // Submit starts disabled and dimmed, in a teal tint with alpha (int)(255 * 0.3) = 76,
        // while the field is empty.
        if (submitBtn != null && feedbackEt.getText().length() == 0) {
            submitBtn.setClickable(false);
            submitBtn.setEnabled(false);
            submitBtn.setTextColor(Color.argb((int) (255 * 0.3), 0x1d, 0xe9, 0xb6));
        }

        final InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Clearing these flags lets the dialog window take focus and receive the soft keyboard.
        // The visible soft-input mode, requestFocus and toggleSoftInput then open the keyboard
        // with the cursor in the field.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        feedbackEt.requestFocus();
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        feedbackEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty text enables Submit with the resource color; clearing the field
                // disables it again with black at alpha (int)(255 * 0.26) = 66.
                String text = s.toString();
                if (text != null) {
                    if (text.length() > 0) {
                        submitBtn.setClickable(true);
                        submitBtn.setEnabled(true);
                        submitBtn.setTextColor(activity.getResources().getColor(R.color.custom_video_size_dialog_btn_text_color));
                    } else {
                        submitBtn.setClickable(false);
                        submitBtn.setEnabled(false);
                        submitBtn.setTextColor(Color.argb((int) (255 * 0.26), 0, 0, 0));
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        notNowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before the dialog closes, so it does not stay up over the
                // activity.
                inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                dialog.dismiss();
                // callbacks is optional; without a not-now listener, this button only closes the
                // dialog.
                View.OnClickListener notNowListener = callbacks == null ? null : callbacks.getNotNowListener();
                if (null != notNowListener) {
                    dialog.dismiss();
                    notNowListener.onClick(v);
                }
            }
        });

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                dialog.dismiss();
                View.OnClickListener submitListener = callbacks == null ? null : callbacks.getSubmitListener();
                if (submitListener != null) {
                    // create desc
                    String feedbackText = "";
                    feedbackText += feedbackEt.getText().toString();
                    // The subject is the text length in parentheses followed by the given subject,
                    // so "hello" with subject "X" gives "(5)X". Both values are stored in the
                    // callbacks' extras under "report" and "subject" before the listener runs.
                    String length = "(" + feedbackText.length() + ")";
                    String fbSubject = length + subject;
                    callbacks.put("report", feedbackText);
                    callbacks.put("subject", fbSubject);
                    submitListener.onClick(v);
                } else {
                    // With no submit listener, the report is sent directly with the same
                    // length-prefixed subject and no extra information.
                    String text = feedbackEt.getText().toString();
                    if (text != null) {
                        String length = "(" + text.length() + ")";
                        String fbSubject = length + subject;
                        AppUtils.sendReport(activity, text, null, fbSubject);
                    }
                }
            }
        });

        // These are set after show() but before any user input. Both buttons call dismiss(), so a
        // dismiss listener fires for Submit and Not now as well as for back-press cancels.
        dialog.setOnCancelListener(callbacks == null ? null : callbacks.getCancelListener());
        dialog.setOnDismissListener(callbacks == null ? null : callbacks.getDismissListener());

    }

    /**
     * Opens the generic feedback form with a provider describing the media being played; no cancel
     * listener is passed.
     */
    public static void showPlayingPageFeedback(Activity activity, final String mediaUrl, final String mimeType, final String protocol) {
        ReportInfoProvider provider = new ReportInfoProvider() {
            @Override
            public String describe() {
                StringBuffer builder = new StringBuffer();
                if (mediaUrl != null) {
                    builder.append("url:").append(mediaUrl).append("\n");
                }
                if (mimeType != null) {
                    builder.append("mime:").append(mimeType).append("\n");
                }
                if (protocol != null) {
                    builder.append("protocol:").append(protocol).append("\n");
                }
                // Null fields are left out; with only mediaUrl "a" set this returns
                // "page:playing_page\nurl:a\n".
                return "page:playing_page\n" + builder.toString();
            }
        };
        showFeedbackDialog(activity, provider, null);
    }

    /**
     * Shows a text form whose Submit sends the typed text, the provider's describe() text (null
     * without a provider) and a subject built from feedback_subject and the app name. Submit and
     * Not now each dismiss the dialog and then call cancelListener.onCancel. The builder also gets
     * that listener for back-press cancels, so the caller hears about every way the dialog closes.
     */
    public static void showFeedbackDialog(final Activity activity, final ReportInfoProvider provider, final DialogInterface.OnCancelListener cancelListener) {
        View layout = inflateLayout(activity, R.layout.dialog_feedback);
        final EditText feedbackEt = (EditText) layout.findViewById(R.id.suggest_feedback_et);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setView(layout).setPositiveButton(R.string.feedback_submit,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String text = feedbackEt.getText().toString();
                        AppUtils.sendReport(activity, text, provider == null ? null : provider.describe(), activity.getResources().getString(R.string.feedback_subject,
                                activity.getResources().getString(com.cc.promote.adlib.R.string.app_name)));
                        dialog.dismiss();
                        if (cancelListener != null) {
                            cancelListener.onCancel(dialog);
                        }
                    }
                }).setNegativeButton(R.string.feedback_not_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (cancelListener != null) {
                    cancelListener.onCancel(dialog);
                }
            }
        });
        if (cancelListener != null) {
            builder.setOnCancelListener(cancelListener);
        }
        // AlertDialog creates its buttons only when shown, so getButton and the initial disabling
        // must come after builder.show().
        AlertDialog dialog = builder.show();
        final Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setEnabled(false);
        feedbackEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString();
                // Submit is enabled exactly while the field holds at least one character.
                if (text.length() > 0) {
                    button.setEnabled(true);
                } else {
                    button.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Shows a full-width popup, 45dp tall, 5dp below the anchor, reading "progress/duration"
     * through resume_time_style. The cancel view carries the PopupWindow as its tag, so the
     * caller's listener can reach and dismiss it through getTag.
     */
    public static void showResumePopup(Activity activity, View anchor, int progress, int duration, View.OnClickListener cancelListener) {
        PopupWindow popupWindow = new PopupWindow(activity, null, 0, R.style.popup_window_style);
        View view = View.inflate(activity, R.layout.resume_layout, null);
        TextView textView = (TextView) view.findViewById(R.id.msg);
        String msg = AppUtils.formatDuration(progress) + "/" + AppUtils.formatDuration(duration);
        String resume = activity.getString(R.string.resume_time_style, msg);
        textView.setText(resume);

        View cancel = view.findViewById(com.facebook.ads.R.id.button);
        cancel.setTag(popupWindow);
        cancel.setOnClickListener(cancelListener);

        popupWindow.setContentView(view);
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        popupWindow.setFocusable(true);
        popupWindow.setHeight(DimenUtil.dpToPx(activity, 45));
        popupWindow.setWidth(DimenUtil.getScreenWidth(activity));

        // Posting to the anchor defers showing until the anchor's queued layout work has run. The
        // popup is skipped if the activity has gone by then.
        anchor.post(new Runnable() {
            @Override
            public void run() {
                if (!activity.isDestroyed() && !activity.isFinishing()) {
                    popupWindow.showAsDropDown(anchor, 0, DimenUtil.dpToPx(activity, 5));
                }
            }
        });
        // Auto-dismisses after 10000 ms (10 s) if the popup is still showing and the activity is
        // still alive.
        anchor.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!activity.isDestroyed() && !activity.isFinishing()) {
                    if (popupWindow != null && popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    }
                }
            }
        }, 10000);
    }

    /**
     * Opens the generic feedback form, tagging the report with "page:<page>" when a page name is
     * given.
     */
    public static void showPageFeedback(final Activity activity, final String page) {
        ReportInfoProvider provider = new ReportInfoProvider() {
            @Override
            public String describe() {
                // Empty or null page yields null, meaning "no extra info" rather than an empty
                // "page:" line.
                return TextUtils.isEmpty(page) ? null : "page:" + page;
            }
        };
        // The provider is passed only when page is non-empty; otherwise describe() would return
        // null and the report carries no page line.
        showFeedbackDialog(activity, provider.describe() == null ? null : provider, null);
    }

    /**
     * Shows a feedback form with a custom two-line title and a text field. Submit sends a two-line
     * report with the fixed subject from sendFeedbackReport and stays disabled while the field is
     * empty. The keyboard is opened once the field is attached.
     */
    public static void showTextFeedbackDialog(final Activity activity, final String page) {
        View view = View.inflate(activity, R.layout.feedback_dialog, null);
        final EditText feedbackMsg = (EditText) view.findViewById(R.id.feedback_msg);
        final Button button = new AlertDialog.Builder(activity)
                .setCustomTitle(buildFeedbackTitle(activity)).setView(view)
                .setPositiveButton(R.string.feedback_submit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Kept as a guard even though the button is disabled for empty text: an
                        // empty field just closes the dialog without sending anything.
                        if (TextUtils.isEmpty(feedbackMsg.getText())) {
                            dialog.dismiss();
                        } else {
                            StringBuffer report = new StringBuffer();
                            // The report is two lines: "page:<page>" and
                            // "cast_device:<message>".
                            report.append("page:").append(page).append("\n");
                            report.append("cast_device:").append(feedbackMsg.getText().toString()).append("\n");
                            sendFeedbackReport(activity, report.toString());
                        }
                    }
                }).setNegativeButton(R.string.cancel, null).show().getButton(AlertDialog.BUTTON_POSITIVE);
        button.setEnabled(false);
        feedbackMsg.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The button tracks the final text after each edit, so deleting every character
                // disables it again.
                if (TextUtils.isEmpty(s)) {
                    button.setEnabled(false);
                } else {
                    button.setEnabled(true);
                }
            }
        });

        // Deferring showSoftInput until the field is in the shown dialog's window keeps the
        // request from being ignored for a view that is not yet attached.
        feedbackMsg.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(feedbackMsg, 0);
            }
        });
    }

    /**
     * Builds the title block: 24dp padding on the left, top and right and none at the bottom, a
     * bold 18dp black title at 0.87 alpha, and a 14dp subtitle at 0.54 alpha with a 16dp top
     * margin.
     */
    private static View buildFeedbackTitle(Activity activity) {
        LinearLayout parent = new LinearLayout(activity);
        parent.setOrientation(LinearLayout.VERTICAL);

        int padding = DimenUtil.dpToPx(activity, 24);
        parent.setPadding(padding, padding, padding, 0);
        TextView titleText = new TextView(activity);
        titleText.setText(R.string.feedback);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        titleText.setTextColor(Color.BLACK);
        titleText.setAlpha(0.87f);
        titleText.getPaint().setFakeBoldText(true);
        parent.addView(titleText);

        TextView subtitle = new TextView(activity);
        subtitle.setTextColor(Color.BLACK);
        subtitle.setAlpha(0.54f);
        subtitle.setText(R.string.feedback_subtitle_msg);
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = DimenUtil.dpToPx(activity, 16);
        subtitle.setLayoutParams(layoutParams);
        parent.addView(subtitle);
        return parent;
    }

    /**
     * Every report built here uses the fixed subject "Cast Web Video" and no extra information;
     * the caller's text carries all the context.
     */
    private static void sendFeedbackReport(Activity activity, String report) {
        AppUtils.sendReport(activity, report, null, "Cast Web Video");
    }

    /**
     * OK just closes the dialog; Help opens WebActivity with no extras.
     */
    public static void showConnectionTimeoutDialog(final Activity activity) {
        new AlertDialog.Builder(activity).setTitle(R.string.connection_time_out_tip_title).setMessage(R.string.scan_page_hint).setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.help, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.startActivity(new Intent(activity, WebActivity.class));
            }
        }).show();
    }

    /**
     * Explains battery optimization, with the app name filled into both placeholders of
     * battery_opti_msg. Only a ControlActivity runs its permission guide from "Go to settings";
     * any other activity just sees the dialog close.
     */
    public static void showBatteryOptimizationDialog(final Activity activity) {
        View view = View.inflate(activity, R.layout.battery_view, null);
        String appName = activity.getResources().getString(com.cc.promote.adlib.R.string.app_name);
        TextView batteryText = (TextView) view.findViewById(R.id.battery_opt);
        batteryText.setText(activity.getResources().getString(R.string.battery_opti_msg, appName, appName));
        new AlertDialog.Builder(activity, R.style.subtitle_dialog).setView(view).setPositiveButton(R.string.go_to_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // If the activity is finishing or destroyed, the click returns without dismissing
                // or starting the guide.
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                dialog.dismiss();
                if (activity instanceof ControlActivity) {
                    ((ControlActivity) activity).checkPermissionGuide();
                }
            }
        }).setNegativeButton(R.string.feedback_not_now, null).show();
    }

    /**
     * Asks two radio questions, one about restarting the app and one about rebooting the device,
     * and sends their answers with protocol, page and media type. Submit is enabled only after
     * both groups have a selection.
     */
    public static void showRestartCastDialog(final Activity activity, final String protocol, final String page, final String mediaType) {
        View view = View.inflate(activity, R.layout.choice_feedback_layout, null);
        TextView tryRoot = (TextView) view.findViewById(R.id.try_root);
        String restartMsg = activity.getResources().getString(R.string.try_restart_cast_msg, activity.getResources().getString(com.cc.promote.adlib.R.string.app_name));
        tryRoot.setText(restartMsg);
        final RadioGroup castGroup = (RadioGroup) view.findViewById(R.id.cast_group);
        final RadioGroup deviceGroup = (RadioGroup) view.findViewById(R.id.device_group);
        final Button button = new AlertDialog.Builder(activity, R.style.subtitle_dialog).setView(view)
                .setPositiveButton(R.string.feedback_submit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Each answer is the 1-based position of the checked button in its group:
                        // checking the second button gives index 1, which is written as
                        // "restart_app:2".
                        int restartChoice = castGroup.indexOfChild(castGroup.findViewById(castGroup.getCheckedRadioButtonId()));
                        int restartDeviceChoice = deviceGroup.indexOfChild(deviceGroup.findViewById(deviceGroup.getCheckedRadioButtonId()));
                        StringBuffer buffer = new StringBuffer();
                        buffer.append("restart_app:").append(restartChoice + 1).append("\n");
                        buffer.append("reboot_device:").append(restartDeviceChoice + 1).append("\n");
                        // StringBuffer writes a null String as "null", so a missing protocol, page
                        // or media type appears literally as "null" in the report.
                        buffer.append("protocol:").append(protocol + "").append("\n");
                        buffer.append("page:").append(page).append("\n");
                        buffer.append("media_type:").append(mediaType).append("\n");
                        sendFeedbackReport(activity, buffer.toString());
                    }
                }).setNegativeButton(R.string.cancel, null).show().getButton(AlertDialog.BUTTON_POSITIVE);
        // The disabled look is white text at 0.12 alpha; once both groups are answered, the button
        // switches to the accent color at full alpha.
        button.setTextColor(Color.WHITE);
        button.setAlpha(0.12f);
        button.setEnabled(false);
        // One listener serves both groups, so a change in either group re-checks that both have a
        // selection.
        RadioGroup.OnCheckedChangeListener listener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (castGroup.getCheckedRadioButtonId() != -1 && deviceGroup.getCheckedRadioButtonId() != -1) {
                    button.setEnabled(true);
                    button.setTextColor(activity.getResources().getColor(R.color.colorAccent));
                    button.setAlpha(1.0f);
                } else {
                    button.setEnabled(false);
                    button.setTextColor(Color.WHITE);
                    button.setAlpha(0.12f);
                }
            }
        };
        castGroup.setOnCheckedChangeListener(listener);
        deviceGroup.setOnCheckedChangeListener(listener);
    }

    /**
     * The checkbox shows the stored "always_do" preference and writes each toggle immediately,
     * logging "on" or "off", whichever button is pressed later. Convert and Don't convert go
     * straight to the caller's listeners.
     */
    public static void showConvertDialog(Context context, DialogInterface.OnClickListener clickListener, DialogInterface.OnClickListener cancelListener) {
        View view = View.inflate(context, R.layout.always_do, null);
        AppCompatCheckBox checkBox = (AppCompatCheckBox) view.findViewById(com.rateus.lib.R.id.checkbox);
        checkBox.setChecked(Prefs.getBoolean("always_do", false));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                CastAnalytics.sendClick("WebPage", "always_do/" + (isChecked ? "on" : "off"));
                Prefs.putBoolean("always_do", isChecked);
            }
        });
        new AlertDialog.Builder(context).setTitle(R.string.convert_this_video).setMessage(R.string.convert_tips).setView(view)
                .setPositiveButton(R.string.convert, clickListener).setNegativeButton(R.string.donot_convert, cancelListener).show();

    }

    /**
     * Offers a radio list of web-cast problems plus a free-text field that is shown only for the
     * "others" option. Submit sends the chosen canned message or the typed text, with
     * "url:<pageUrl>" as extra information. Help opens WebActivity at the "web_play" anchor.
     */
    public static void showWebFeedbackDialog(final Activity activity, final String pageUrl) {
        View view = View.inflate(activity, R.layout.web_browser_feedback, null);
        final EditText feedbackEt = (EditText) view.findViewById(R.id.feedback);
        // AppUtils.setFocusStyle restyles the field as it gains or loses focus.
        feedbackEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    AppUtils.setFocusStyle(activity, feedbackEt, true);
                } else {
                    AppUtils.setFocusStyle(activity, feedbackEt, false);
                }
            }
        });
        feedbackEt.setVisibility(View.GONE);
        final RadioGroup group = (RadioGroup) view.findViewById(R.id.issue_group);
        final Button button = new AlertDialog.Builder(activity).setTitle(R.string.feedback).setView(view).setPositiveButton(R.string.feedback_submit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                int checkedRadioButtonId = group.getCheckedRadioButtonId();
                String msg = "";
                switch (checkedRadioButtonId) {
                    case R.id.media_play:
                        msg = activity.getResources().getString(R.string.not_play_proper);
                        break;
                    case R.id.open_page:
                        msg = activity.getResources().getString(R.string.cannot_open);
                        break;
                    case R.id.no_source:
                        msg = activity.getResources().getString(R.string.no_source);
                        break;
                    // Any checked id other than the three canned ones, including "others", sends
                    // the trimmed typed text, which can be empty.
                    default:
                        if (feedbackEt.getText() != null) {
                            msg = feedbackEt.getText().toString().trim();
                        }
                        break;
                }
                AppUtils.sendReport(activity, msg, "url:" + pageUrl, "Web Cast v");
            }
        }).setNeutralButton(R.string.help, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                activity.startActivity(new Intent(activity, WebActivity.class).putExtra("anchor", "web_play"));
            }
        }).setNegativeButton(R.string.cancel, null).show().getButton(AlertDialog.BUTTON_POSITIVE);

        // Submit is enabled on the first selection and stays enabled, since tapping a radio button
        // cannot clear a group's selection.
        button.setEnabled(false);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                button.setEnabled(true);
                if (checkedId == R.id.others) {
                    feedbackEt.setVisibility(View.VISIBLE);
                    // Posting the focus request lets the field become visible and laid out before
                    // it takes focus.
                    feedbackEt.post(new Runnable() {
                        @Override
                        public void run() {
                            feedbackEt.requestFocus();
                        }
                    });
                } else {
                    // Focus is cleared before hiding the field, so a hidden view does not keep
                    // focus and the keyboard.
                    feedbackEt.clearFocus();
                    feedbackEt.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Asks whether to load a page despite an SSL error: Continue calls handler.proceed() and
     * Cancel calls handler.cancel(), each after closing the dialog.
     */
    public static void showSslWarningDialog(final Activity activity, final SslErrorHandler handler) {
        new AlertDialog.Builder(activity).setTitle("Security Warning").setMessage("Unverified website. There may be some security risks. Do you want to continue?").setPositiveButton("Continue", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                handler.proceed();
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                handler.cancel();
            }
        }).show();
    }

    /**
     * Optional hooks for showEditableFeedback. Every getter returns null unless a subclass
     * overrides it, and a null listener makes that dialog fall back to its built-in behavior. put
     * stores values in a private map, where showEditableFeedback writes "report" and "subject"
     * before calling the submit listener.
     */
    public static abstract class DialogCallbacks {
        private Map<String, Object> extras = new HashMap<>();

        public View.OnClickListener getSubmitListener() {
            return null;
        }

        public View.OnClickListener getNotNowListener() {
            return null;
        }

        public DialogInterface.OnCancelListener getCancelListener() {
            return null;
        }

        public DialogInterface.OnDismissListener getDismissListener() {
            return null;
        }

        public void put(String key, Object value) {
            extras.put(key, value);
        }
    }
}
