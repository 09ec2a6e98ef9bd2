/*
 * Shows a pause screen whose two buttons close it and then call the abstract onBack or onResume,
 * leaving the subclass to decide what each means. showWarning turns the same dialog into a
 * warning: only the resume button stays, the title changes and the description text appears.
 */
package com.rennenia.game.antimosquito.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.zanzaragames.antimosquito.R;

public abstract class PauseDialog	extends Dialog	implements View.OnClickListener	{

    public PauseDialog(Context context)
    {
        super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
        Window w = getWindow();
        w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_pause);
        // Not cancelable, so the back key cannot close it; the buttons are the only way out.
        setCancelable(false);
        setupListeners();
    }

    private void setupListeners()
    {
        findViewById(R.id.back_button).setOnClickListener(this);
        findViewById(R.id.resume_button).setOnClickListener(this);
        // The description stays hidden unless showWarning reveals it.
        findViewById(R.id.pause_dialog_desc).setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.back_button)
        {
            // A failed dismiss is ignored, so the callback below still runs.
            try{
                dismiss();
            }catch(Exception e)
            {}
            onBack();
        }else if(v.getId()==R.id.resume_button)
        {
            try{
                dismiss();
            }catch(Exception e)
            {}
            onResume();
        }
    }

    public abstract void onResume();

    public abstract void onBack();

    public void showWarning() {
        // With the back button gone, resume is the only way to leave the warning.
        findViewById(R.id.back_button).setVisibility(View.GONE);
        TextView tv=(TextView)findViewById(R.id.pause_dialog_title);
        tv.setText(getContext().getString(R.string.donotkillbees_title));
        findViewById(R.id.pause_dialog_desc).setVisibility(View.VISIBLE);
    }
}
