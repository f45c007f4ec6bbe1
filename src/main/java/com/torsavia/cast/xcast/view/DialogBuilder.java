/*
 * Wraps AlertDialog.Builder. The setters forward to the builder and return this for chaining;
 * show() builds and displays the dialog and keeps it, and dismiss() closes the kept dialog.
 * Calling dismiss before show does nothing.
 */
package com.torsavia.cast.xcast.view;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * Chainable AlertDialog builder that keeps the dialog it shows, so the same object can dismiss it.
 */
public class DialogBuilder {
    private final AlertDialog.Builder builder;
    /**
     * Null until show(). Each show() replaces it with the newly shown dialog, so dismiss() only
     * closes the latest one.
     */
    private AlertDialog dialog;

    public DialogBuilder(Context context) {
        builder = new AlertDialog.Builder(context);
    }

    public DialogBuilder setTitle(int titleRes) {
        builder.setTitle(titleRes);
        return this;
    }

    public DialogBuilder setLayout(int layoutRes) {
        builder.setView(layoutRes);
        return this;
    }

    public DialogBuilder setPositiveButton(int textRes, DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(textRes, listener);
        return this;
    }

    public DialogBuilder setNegativeButton(int textRes, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(textRes, listener);
        return this;
    }

    public void show() {
        dialog = builder.show();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
