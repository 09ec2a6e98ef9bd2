/*
 * Shows one tutorial page, whose title and text come from two parallel string arrays indexed by
 * step. Any button dismisses this instance and hands control to the listener. Next increments step
 * and passes the new value to onStepChanged. Skip, and the start button on the final page, call
 * onTutorialFinished. Step 9 is treated as the final page: skip and next are hidden, and the
 * presentation and start views are shown.
 */
package com.rennenia.game.antimosquito.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zanzaragames.antimosquito.R;

public class DialogTutorial extends Dialog implements View.OnClickListener
{

    /**
     * Must be non-null, because every handled click calls it.
     */
    private TutorialListener listener;
    private String[] titles;
    private String[] descriptions;
    private int step = 0;
    private TextView titleView;
    private TextView textView;

    public interface TutorialListener
    {
	public void onTutorialFinished();
	public void onStepChanged( int step );
    }

    public DialogTutorial( Context context, TutorialListener listener, int step )
    {
	super( context, android.R.style.Theme_NoTitleBar_Fullscreen );
	getWindow().setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );
	requestWindowFeature( Window.FEATURE_NO_TITLE );
	setContentView( R.layout.dialog_tutorial );
	setCancelable( false );
	this.step = step;
	this.listener = listener;
	initViews();

    }
    
    /**
     * Relabels the start button with the tutorial_menu string; it is only visible on step 9.
     */
    public void updateStartButton()
    {
	((TextView)findViewById( R.id.tutorial_start_game )).setText( getContext().getString( R.string.tutorial_menu ) );
    }

    private void initViews()
    {
	findViewById( R.id.skip_button ).setOnClickListener( this );
	findViewById( R.id.next_step_button ).setOnClickListener( this );
	titleView = (TextView)findViewById( R.id.tutorial_title );
	textView = (TextView)findViewById( R.id.tutorial_text );

	titles = getContext().getResources().getStringArray( R.array.tutorial_titles );
	descriptions = getContext().getResources().getStringArray( R.array.tutorial_desc );

	// step must be a valid index into both arrays, or these lookups throw
	// ArrayIndexOutOfBoundsException.
	titleView.setText( titles[step] );
	textView.setText( descriptions[step] );

	if( step == 9 )
	{
	    findViewById( R.id.skip_button ).setVisibility( View.GONE );
	    findViewById( R.id.next_step_button ).setVisibility( View.GONE );
	    findViewById( R.id.tutorial_help_presentation ).setVisibility( View.VISIBLE );
	    findViewById( R.id.tutorial_start_game ).setVisibility( View.VISIBLE );
	    findViewById( R.id.tutorial_start_game ).setOnClickListener( this );
	}
	else
	{
	    findViewById( R.id.skip_button ).setOnClickListener( this );
	    findViewById( R.id.next_step_button ).setOnClickListener( this );
	}
    }

    @Override
    public void onClick( View v )
    {
	switch( v.getId() )
	{
	// The incremented step is reported only after this dialog is dismissed, so this instance never
	// shows the next page itself.
	case R.id.next_step_button:
	{
	    step++;
	    dismiss();
	    listener.onStepChanged( step );
	    break;
	}
	// Skipping and finishing from the last page produce the same callback.
	case R.id.skip_button:
	{
	    listener.onTutorialFinished();
	    dismiss();
	    break;
	}
	case R.id.tutorial_start_game:
	{
	    listener.onTutorialFinished();
	    dismiss();
	    break;
	}
	}
    }
}
