/*
 * Pairs an AlertDialog with a callback name string so both can be kept and fetched together; it
 * stores them and adds no behavior.
 */
package com.renratia.events;

import android.support.v7.app.AlertDialog;

public class PausableDialog {
    private static final String TAG = PausableDialog.class.getSimpleName();
    private AlertDialog dialog;
    private String callback;

    public PausableDialog(AlertDialog dialog, String callback) {
        this.callback = callback;
        this.dialog = dialog;
    }

    public AlertDialog getDialog() {

        return dialog;
    }

    public String getCallback() {

        return callback;
    }
}
