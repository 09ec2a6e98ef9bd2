/*
 * Shows a full-screen about screen with a transparent, undimmed background, displaying the app
 * version and offering a support-mail button and a close button. The private constructor does all
 * the setup, so showAboutUs is the only way to build and show one. The version label joins a
 * localized prefix, the package versionName and an integer resource; for example, prefix
 * "Version", name "1.2" and integer 7 give "Version 1.2.7". The mail button fills a send intent
 * whose body ends with app, OS release and device model lines.
 */
package com.rennenia.game.antimosquito.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.zanzaragames.antimosquito.R;

public class AboutUsDialog extends Dialog
{
    private AboutUsDialog( Context context )
    {
	super( context, android.R.style.Theme_NoTitleBar_Fullscreen );
	Window w = getWindow();
	w.setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );
	// FLAG_NOT_TOUCH_MODAL lets touches outside this window reach the windows behind it instead of
	// being consumed.
	w.setFlags( WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
		WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL );
	w.clearFlags( WindowManager.LayoutParams.FLAG_DIM_BEHIND );
	// Android requires window features to be requested before content is added, so this must stay
	// above setContentView.
	requestWindowFeature( Window.FEATURE_NO_TITLE );
	setContentView( R.layout.dialog_aboutus );
	setCancelable( true );

	try
	{
	    // If the lookup fails, the exception is only printed and the label keeps its layout text.
	    PackageInfo pinfo = context.getPackageManager().getPackageInfo( context.getPackageName(), 0 );
	    String versName = context.getString( R.string.applib_version_nr ) + " " + pinfo.versionName + "."
		    + context.getResources().getInteger( R.integer.applib_version );
	    ( (TextView)findViewById( R.id.about_us_ver ) ).setText( versName );
	}
	catch( PackageManager.NameNotFoundException e )
	{
	    e.printStackTrace();
	}

	findViewById( R.id.about_us_main_mail ).setOnClickListener( new View.OnClickListener()
	{
	    @Override
	    public void onClick( View arg0 )
	    {

		String info = "App: " + getContext().getString( R.string.app_name );
		String androidVersion = "Version: " + Build.VERSION.RELEASE;
		String phoneModel = "Model: " + Build.MODEL;

		try
		{
		    // A failed lookup is swallowed, so the info line simply lacks the " v.<name>" suffix.
		    info += " v." + getContext().getPackageManager().getPackageInfo( getContext().getPackageName(), 0 ).versionName;
		}
		catch( Exception e )
		{
		}

		Intent semail = new Intent( Intent.ACTION_SEND );
		semail.setType( "text/html" );
		semail.putExtra( Intent.EXTRA_EMAIL, new String[]
		{ "apps@studio.example",
		} );
		semail.putExtra( Intent.EXTRA_SUBJECT, getContext().getString( R.string.app_name ) );
		// Two leading newlines leave room for the user's message above the separator, with the
		// device details below it.
		semail.putExtra( Intent.EXTRA_TEXT, "\n\n"
			+ "--------------------------------------------------\n" + info + "\n" + androidVersion + "\n" + phoneModel );
		getContext().startActivity( Intent.createChooser( semail, "Send to Sample Studio" ) );
	    }
	} );

	findViewById( R.id.about_us_close ).setOnClickListener( new View.OnClickListener()
	{
	    @Override
	    public void onClick( View arg0 )
	    {
		dismiss();
	    }
	} );
    }

    /**
     * Builds a new dialog on each call, so repeated calls stack separate instances.
     */
    public static void showAboutUs( Context context )
    {
	AboutUsDialog dialog = new AboutUsDialog( context );
	dialog.show();
    }

}
