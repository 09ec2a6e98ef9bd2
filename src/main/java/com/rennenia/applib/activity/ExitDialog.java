/*
 * Shows a non-cancelable dialog over an activity, with the logo taken from that activity when it
 * is a BaseActivity. The button with id ae dismisses the dialog and finishes the activity, while
 * the button with id Y only dismisses it.
 */
package com.rennenia.applib.activity;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;

import com.rennenia.applib.R;

/**
 * Asks before leaving: "exit" finishes the activity, "cancel" only closes the dialog.
 */
public class ExitDialog extends Dialog {

    public ExitDialog(final Activity activity) {
        super(activity, android.R.style.Theme_Dialog);
        // Not cancelable, so only the two buttons close it.
        setCancelable(false);
        setContentView(R.layout.s);
        findViewById(R.id.ae).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before finishing so the dialog window is not left attached to a
                // finishing activity.
                dismiss();
                activity.finish();
            }
        });
        findViewById(R.id.Y).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        ((ImageView) findViewById(R.id.I)).setImageResource(activity instanceof BaseActivity
                ? ((BaseActivity) activity).getLogoResource() : R.drawable.i);
    }
}
