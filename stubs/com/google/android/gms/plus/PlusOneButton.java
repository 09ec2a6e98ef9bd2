// Stand-in for Google+'s PlusOneButton: a plain "+1" button whose click hands the listener a +1 Intent.
package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

public class PlusOneButton extends Button {

    public interface OnPlusOneClickListener {
        void onPlusOneClick(Intent intent);
    }

    private OnPlusOneClickListener listener;

    public PlusOneButton(Context context) {
        super(context);
        setText("+1");
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPlusOneClick(new Intent("com.google.android.gms.plus.action.PLUS_ONE"));
                }
            }
        });
    }

    /**
     * This stub ignores url and activityRequestCode; the real initialize sets the page that the
     * button +1s.
     */
    public void initialize(String url, int activityRequestCode) {
    }

    public void setAnnotation(int annotation) {
    }

    public void setOnPlusOneClickListener(OnPlusOneClickListener listener) {
        this.listener = listener;
    }
}
