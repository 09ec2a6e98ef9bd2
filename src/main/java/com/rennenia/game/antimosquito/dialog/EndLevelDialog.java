/*
 * Offers an end-of-level reward choice between two random bonuses the player does not already own
 * and a coin amount scaled by the current level. The chosen reward goes to the abstract
 * onBonusRewarded or onCoinsRewarded, and the dialog closes. The constructor runs setupRewards,
 * which filters the bonus types through purchase flags in shared preferences, trims the candidates
 * at random to two, and binds their bitmaps and click listeners. The dialog is not cancelable, so
 * a reward has to be picked to leave it.
 */
package com.rennenia.game.antimosquito.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.rennenia.applib.logic.Settings;
import com.rennenia.game.antimosquito.insects.Bonus.BonusType;
import com.rennenia.game.antimosquito.utils.GameResources;
import com.zanzaragames.antimosquito.R;

import java.util.ArrayList;
import java.util.Random;

public abstract class EndLevelDialog extends Dialog implements View.OnClickListener
{

    /**
     * The initial 100 is always overwritten in setupRewards.
     */
    private int rewardCoins = 100;
    /**
     * After setup, index 0 backs rew1 and index 1 backs rew2.
     */
    private ArrayList<BonusElement> bonusElements = new ArrayList<EndLevelDialog.BonusElement>();
    /**
     * Lazily filled cache of the products_ids array; see getProductIds.
     */
    String[] products;

    class BonusElement
    {
	BonusType bonusType;
	Bitmap bitmap;

	public BonusElement( BonusType bonusType, Bitmap bitmap )
	{
	    super();
	    this.bonusType = bonusType;
	    this.bitmap = bitmap;
	}
    };

    public EndLevelDialog( Context context )
    {
	super( context, android.R.style.Theme_NoTitleBar_Fullscreen );
	Window w = getWindow();
	w.setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );
	w.clearFlags( WindowManager.LayoutParams.FLAG_DIM_BEHIND );
	requestWindowFeature( Window.FEATURE_NO_TITLE );
	setContentView( R.layout.dialog_endlevel );
	setCancelable( false );

	setupRewards();
    }

    @Override
    public void onClick( View v )
    {
	switch( v.getId() )
	{
	case R.id.rew1:
	{
	    onBonusRewarded( bonusElements.get( 0 ).bonusType );
	    dismiss();
	    break;
	}
	case R.id.rew2:
	{
	    onBonusRewarded( bonusElements.get( 1 ).bonusType );
	    dismiss();
	    break;
	}
	case R.id.rew3:
	// The coin image and its amount label both claim the coin reward.
	case R.id.rew3text:
	{
	    onCoinsRewarded( rewardCoins );
	    dismiss();
	    break;
	}
	}
    }

    public abstract void onCoinsRewarded( int amount );

    public abstract void onBonusRewarded( BonusType bonus );

    private void setupRewards()
    {
	Bitmap[] bitmaps = GameResources.loadBonusBitmaps( getContext() );
	for( BonusType b : BonusType.copyValues() )
	{
	    if( !isBonusOwned( b ) )
		bonusElements.add( new BonusElement( b, getBonusBitmap( bitmaps, b ) ) );
	}
	// Keep two randomly chosen bonuses to offer
	Random r = new Random();
	// Removes random entries one at a time until two remain; each remaining candidate is equally
	// likely to survive.
	while( bonusElements.size() > 2 )
	{
	    bonusElements.remove( r.nextInt( bonusElements.size() ) );
	}

	// Level 1 yields 0 coins and level 4 yields (4-1)*100 = 300.
	rewardCoins = ( getCurrentLevel() - 1 ) * 100;
	ImageButton rew1 = (ImageButton)findViewById( R.id.rew1 );
	ImageButton rew2 = (ImageButton)findViewById( R.id.rew2 );
	TextView rew3 = (TextView)findViewById( R.id.rew3text );
	rew1.setImageBitmap( bonusElements.get( 0 ).bitmap );
	rew2.setImageBitmap( bonusElements.get( 1 ).bitmap );
	rew3.setText( "" + rewardCoins );
	rew1.setOnClickListener( this );
	rew2.setOnClickListener( this );
	rew3.setOnClickListener( this );
	findViewById( R.id.rew3 ).setOnClickListener( this );
    }

    /**
     * Maps each bonus to a product index. PLASTER and SHIELD never count as owned, and any type
     * not listed counts as owned, which excludes it from the offer.
     */
    private boolean isBonusOwned( BonusType bonus )
    {
	switch( bonus )
	{
	case FLAMER1_CLIP:
	    return isProductPurchased( (byte)5 );
	case GLOCK_CLIP:
	    return isProductPurchased( (byte)3 );
	case PLASTER:
	    return false;
	case UZI_CLIP:
	    return isProductPurchased( (byte)4 );
	case FLAMER2_CLIP:
	    return isProductPurchased( (byte)6 );
	case SHIELD:
	    return false;
	case SHOTGUN_CLIP:
	    return isProductPurchased( (byte)2 );
	}
	return true;
    }

    /**
     * Maps a bonus type to its slot in the loaded bitmap array; unlisted types fall back to slot
     * 0.
     */
    private Bitmap getBonusBitmap( Bitmap[] bitmaps, BonusType bonus )
    {
	switch( bonus )
	{
	case FLAMER1_CLIP:
	    return bitmaps[2];
	case GLOCK_CLIP:
	    return bitmaps[3];
	case PLASTER:
	    return bitmaps[0];
	case UZI_CLIP:
	    return bitmaps[4];
	case FLAMER2_CLIP:
	    return bitmaps[5];
	case SHIELD:
	    return bitmaps[6];
	case SHOTGUN_CLIP:
	    return bitmaps[1];
	}
	return bitmaps[0];
    }

    private boolean isProductPurchased( byte index )
    {
	// A bonus counts as owned if the flag for product id 0 is set, or the flag for its own id, or
	// that id prefixed with "viacoins_". For example, index 3 checks ids[0], ids[3] and
	// "viacoins_" + ids[3].
	return getPreferences().getBoolean( getProductIds()[ 0 ], false ) ||
		getPreferences().getBoolean( getProductIds()[ index ], false ) ||
		getPreferences().getBoolean( "viacoins_" + getProductIds()[ index ], false )
		;
    }

    private String[] getProductIds()
    {
	if( products == null )
	    products = getContext().getResources().getStringArray( R.array.products_ids );
	return products;
    }

    private SharedPreferences getPreferences()
    {
	return Settings.getPreferences( getContext() );
    }

    private int getCurrentLevel()
    {
	// Reads the same GAMELEVEL key as the level selector, defaulting to 1.
	return getPreferences().getInt( "GAMELEVEL", 1 );
    }
}
