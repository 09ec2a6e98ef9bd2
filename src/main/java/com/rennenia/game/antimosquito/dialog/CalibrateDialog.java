/*
 * A full-screen dialog with a transparent window and no title, holding a RadarCalibration view
 * that the opener reaches through the public radar field. It cannot be cancelled, so whoever shows
 * it must also dismiss it.
 */
package com.rennenia.game.antimosquito.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import com.rennenia.game.antimosquito.utils.RadarCalibration;
import com.zanzaragames.antimosquito.R;

/**
 * Full-screen calibration dialog that cannot be cancelled with back, so the code that opens it
 * must dismiss it.
 */
public class CalibrateDialog extends Dialog
{
    public RadarCalibration radar;
    

    public CalibrateDialog( Context context )
    {
	super( context, android.R.style.Theme_NoTitleBar_Fullscreen );
	Window w = getWindow();
	w.setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );

	// requestWindowFeature must come before setContentView, which is why the calls are in this
	// order.
	requestWindowFeature( Window.FEATURE_NO_TITLE );
	setContentView( R.layout.dialog_calibrate2 );
	setCancelable( false );

	initRadar();

    }

    private void initRadar()
    {
	// Must run after setContentView, or the radar view cannot be found.
	radar = (RadarCalibration)findViewById( R.id.calibration_radar );
    }
    

}
