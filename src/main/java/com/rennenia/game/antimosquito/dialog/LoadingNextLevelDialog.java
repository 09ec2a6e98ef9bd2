/*
 * Shows a "loading next level" screen that may show an interstitial ad and then reveals a resume
 * button. Pressing that button calls the abstract onContinue and closes the dialog. A Handler
 * created in the constructor runs every delayed step: after one second the views are bound, and
 * tryShowAd either starts an ad request or schedules the resume button two seconds later.
 * ShowContinue swaps the loading image for the resume layout and sets adFinished, which stops an
 * ad that loads afterwards from being shown. An ad request also schedules a ten-second fallback
 * beside the listener's callbacks, so the swap may run more than once, each time with the same
 * result.
 */
package com.rennenia.game.antimosquito.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.rennenia.applib.logic.Settings;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.zanzaragames.antimosquito.R;

public abstract class LoadingNextLevelDialog extends Dialog {
    View loadingView;
    View resumeLayout;
    InterstitialAd interstitialAd;
    private AdRequest adRequest;
    long adRequestTime=0;


    public LoadingNextLevelDialog(Context context) {
        super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
        Window w = getWindow();
        w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.loading_next_level);
        // Not cancelable, so the back key cannot skip ahead; the resume button is the only way
        // out.
        setCancelable(false);
        // new Handler() binds to the constructing thread's Looper, so the constructor must run on
        // a thread that has one, and the view updates it posts run there.
        handler=new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setupViews();
                if (!tryShowAd()) {
                    scheduleContinue(2000);
                }
            }
        }, 1000);


    }

    public abstract void onContinue();

    private Handler handler;

    final void setupViews()
    {
        int currentLevel=getGameLevel();
        String levelName = getContext().getString(R.string.level_button_text, currentLevel);
        ((TextView)findViewById(R.id.current_level_text)).setText(levelName);
        loadingView=findViewById(R.id.loadingImg);
        resumeLayout=findViewById(R.id.resume_layout);
        findViewById(R.id.resume_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onContinue();
                dismiss();
            }
        });
    }

    boolean adFinished;
    final boolean tryShowAd()
    {
        // An ad is requested only if the ENDLEVEL_INTERSTITIAL feature is on (default 1),
        // interstitials are enabled and the user is not ad-free.
        if (Settings.isFeatureEnabled(getContext(), "ENDLEVEL_INTERSTITIAL", 1) && isInterstitialEnabled() && !Settings.isAdFree(getContext()))
        {
            adRequest=createAdRequest();
            adFinished=false;
            adRequestTime=System.currentTimeMillis();
            interstitialAd = new InterstitialAd(getContext());
            interstitialAd.setAdUnitId(getContext().getString(R.string.applib_interstitial_id));
            interstitialAd.setAdListener(new InterstitialListener(this));
            interstitialAd.loadAd(adRequest);
            // Fallback: the resume button appears after ten seconds even if the ad neither loads
            // nor fails.
            scheduleContinue(10000);
            return true;
        }
        return false;

    }
    public AdRequest createAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        return builder.build();
    }


    final void scheduleContinue(long delay)
    {
        handler.postDelayed(new ShowContinue(this), delay);
    }

    private boolean isInterstitialEnabled() {
        return Settings.isInterstitialEnabled(this.getContext());
    }

    private SharedPreferences getPrefs() {
        return Settings.getPreferences(getContext());
    }

    private int getGameLevel() {
        return getPrefs().getInt("GAMELEVEL", 1);
    }

    static class InterstitialListener extends AdListener
    {
        final LoadingNextLevelDialog dialog;

        InterstitialListener(LoadingNextLevelDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            dialog.adFinished=true;
            // A quick failure still keeps the loading screen up a little longer. For example, a
            // failure 400 ms after the request shows the button about 1.9 s after it, while a
            // failure at 3000 ms shows it 100 ms later.
            if(System.currentTimeMillis()-dialog.adRequestTime<1500)
                 dialog.scheduleContinue(1500);
            else
                dialog.scheduleContinue(100);
        }

        @Override
        public void onAdLoaded() {
            // Once adFinished is set, whether by an earlier failure, by ShowContinue or by a
            // previous load, a late ad is not shown over the resume button.
            if(!dialog.adFinished)
            {
                dialog.adFinished=true;
                dialog.interstitialAd.show();
            }
        }

        @Override
        public void onAdClosed() {
            dialog.scheduleContinue(100);
        }
    }

    public static class ShowContinue implements Runnable{
        final LoadingNextLevelDialog dialog;

        public ShowContinue(LoadingNextLevelDialog p)
        {
            this.dialog=p;

        }

        @Override
        public void run() {
                dialog.adFinished=true;
            // Any exception from the view updates is swallowed, so a late post after the dialog is
            // gone does nothing.
            try {
                dialog.loadingView.setVisibility(View.INVISIBLE);
                dialog.resumeLayout.setVisibility(View.VISIBLE);
            }catch (Exception e){}
        }
    }
}
