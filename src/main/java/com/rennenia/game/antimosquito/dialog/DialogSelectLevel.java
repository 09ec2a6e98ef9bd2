/*
 * Shows a grid of level numbers, highlights the current level, fades the locked ones and reports a
 * tapped unlocked level through onLevelSelected, which is empty here and meant to be overridden.
 * The constructor reads GAMELEVEL and MAXLEVEL from shared preferences once, each defaulting to 1.
 * The adapter and the click listener use those cached fields, so preference changes made while the
 * dialog is open are not reflected. The grid always has more cells than unlocked levels once past
 * 28, so locked levels appear as faded numbers that ignore taps.
 */
package com.rennenia.game.antimosquito.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.rennenia.applib.logic.Settings;
import com.zanzaragames.antimosquito.R;

public class DialogSelectLevel extends Dialog
{
    int currentLevel;
    int maxLevel;
    /**
     * Used only to pick the initial scroll position.
     */
    private int selectedLevel;

    public DialogSelectLevel( Context context )
    {
	super( context, android.R.style.Theme_NoTitleBar_Fullscreen );
	Window w = getWindow();
	w.setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );
	w.setFlags( WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
		WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL );
	w.clearFlags( WindowManager.LayoutParams.FLAG_DIM_BEHIND );
	requestWindowFeature( Window.FEATURE_NO_TITLE );
	setContentView( R.layout.dialog_select_level );
	setCancelable( true );

	currentLevel = getCurrentLevel();
	maxLevel = getMaxLevel();
	selectedLevel = currentLevel;

	findViewById( R.id.select_level_close ).setOnClickListener( new View.OnClickListener()
	{

	    @Override
	    public void onClick( View v )
	    {
		dismiss();
	    }
	} );

	GridView grid = (GridView)findViewById( R.id.levelsGrid );
	grid.setAdapter( new BaseAdapter()
	{
	    @Override
	    public int getCount()
	    {
		// Up to 28 unlocked levels gives exactly 28 cells. Beyond that, the count rounds up to
		// whole blocks of 28 and adds 7: maxLevel 30 gives (1+1)*28+7 = 63, and maxLevel 56 gives
		// 3*28+7 = 91.
		return maxLevel > 28 ? ( maxLevel / 28 + 1 ) * 28 + 7 : 28;
	    }

	    public Integer levelAt( int pos )
	    {
		// Cell position 0 holds level 1.
		return pos + 1;
	    }

	    @Override
	    public Object getItem( int pos )
	    {
		return levelAt( pos );
	    }

	    @Override
	    public long getItemId( int pos )
	    {
		return pos;
	    }

	    @Override
	    public View getView( int pos, View convertView, ViewGroup parent )
	    {
		// Recycled cells are reused as-is; text and colour are reset below for every position, so
		// no stale state leaks.
		if( null == convertView )
		    convertView = getLayoutInflater().inflate( R.layout.select_level_grid_item, parent, false );

		TextView txtTextView = (TextView)convertView;
		int iLevel = levelAt( pos );
		txtTextView.setText( "" + iLevel );

		// The current level is white and other unlocked levels are black. Locked levels are black
		// with alpha 0x55.
		if( iLevel <= maxLevel )
		    txtTextView.setTextColor( iLevel == currentLevel ? 0xffffffff : 0xff000000 );
		else
		    txtTextView.setTextColor( 0x55000000 );

		return convertView;
	    }
	} );
	// The position is zero-based, so the 1-based level's cell is one before it.
	grid.setSelection( selectedLevel - 1 );
	grid.setOnItemClickListener( new AdapterView.OnItemClickListener()
	{

	    @Override
	    public void onItemClick( AdapterView<?> parent, View view, int position, long id )
	    {
		// position < maxLevel is the same as level position+1 <= maxLevel, so taps on locked cells
		// do nothing and leave the dialog open.
		if( position < maxLevel )
		{
		    onLevelSelected( position + 1 );
		    dismiss();
		}
	    }
	} );
    }

    private int getCurrentLevel()
    {
	return getPreferences().getInt( "GAMELEVEL", 1 );
    }

    private int getMaxLevel()
    {
	return getPreferences().getInt( "MAXLEVEL", 1 );
    }

    /**
     * Called with the 1-based level before the dialog is dismissed.
     */
    public void onLevelSelected( int newLevel )
    {
    }

    private SharedPreferences getPreferences()
    {
	return Settings.getPreferences( getContext() );
    }

}
