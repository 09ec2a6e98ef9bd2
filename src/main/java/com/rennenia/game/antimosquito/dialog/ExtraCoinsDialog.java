/*
 * Shows a full-screen list of ways to earn extra coins, with a check mark on each row whose coin
 * is already earned. Each row's title and description come from string arrays and its icon from
 * GameResources. Its earned state comes from coinKeys at the same position, so these arrays and
 * the key list must line up by index. The adapter reads the dialog's fields directly, and rows
 * past the end of the bitmap array get a +1 button instead of an icon. Tapping certain rows, or
 * clicking +1, dismisses the dialog and calls onCoinRequested, which is empty here, so a subclass
 * must override it for a request to have any effect.
 */
package com.rennenia.game.antimosquito.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennenia.applib.logic.Settings;
import com.rennenia.game.antimosquito.activity.main.SplashAndSideMenuActivity;
import com.rennenia.game.antimosquito.utils.GameResources;
import com.google.android.gms.plus.PlusOneButton;
import com.zanzaragames.antimosquito.R;

import java.util.Calendar;

public class ExtraCoinsDialog extends Dialog{

    /**
     * Host activity, used as the context for each +1 button and as the source of the text that
     * button is initialised with.
     */
    SplashAndSideMenuActivity activity;
    LayoutInflater inflater;
    String []titles;
    String []descriptions;
    Bitmap []images;
    /**
     * Keys by list position: 0 TUTOR_BONUS, 1 TOP100, 2 TOP10, 3 RATE, 4 FB_LIKE, 5 SHARE_CLICKED,
     * 6 MOSQ_KILLED, 7 HONEY, 8 GPLUS_CLICKED. The position picks the key both for the check mark
     * in getView and for the request sent from onItemClick.
     */
    String [] coinKeys="TUTOR_BONUS|TOP100|TOP10|RATE|FB_LIKE|SHARE_CLICKED|MOSQ_KILLED|HONEY|GPLUS_CLICKED".split("\\|");


    /**
     * View holder kept in a row's tag, so a recycled row skips the findViewById lookups.
     */
    static class ExtraListElement{
        final ExtraCoinsDialog dialog;
        ImageView checkIcon;
        TextView title;
        TextView description;
        ImageView icon;

        ExtraListElement(ExtraCoinsDialog h)
        {
            this.dialog = h;
        }
    }

    static class ExtraAdapter	extends BaseAdapter
    {
        final ExtraCoinsDialog dialog;
        ExtraAdapter(ExtraCoinsDialog h)
        {
            super();
            this.dialog = h;
        }
        @Override
        public int getCount() {
            // The row count comes from titles, so descriptions and coinKeys must have at least as
            // many entries for getView to index them.
            return dialog.titles.length;
        }

        @Override
        public Object getItem(int position) {
            return dialog.titles[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ExtraListElement wrapper=null;
            if (convertView==null) {
                convertView=dialog.inflater.inflate(R.layout.extra_coins_element, parent, false);
                wrapper=new ExtraListElement(dialog);
                wrapper.checkIcon = (ImageView) convertView.findViewById(R.id.checkbox_check);
                wrapper.icon=(ImageView)convertView.findViewById(R.id.help_gun_icon);
                wrapper.title=(TextView)convertView.findViewById(R.id.help_gun_tilte);
                wrapper.description=(TextView)convertView.findViewById(R.id.help_gun_description);
                convertView.setTag(wrapper);
            }
            else
            {
                wrapper=(ExtraListElement) convertView.getTag();
            }
            // Rows with no bitmap hide the icon and put a +1 button in the image container
            // instead, replacing the one that a rebound row already holds.
            if(position>=dialog.images.length)
            {
                wrapper.icon.setVisibility(View.INVISIBLE);
                RelativeLayout layout = (RelativeLayout) convertView.findViewById(R.id.image_container);
                for(int i=0;i<layout.getChildCount();i++)
                    if(layout.getChildAt(i) instanceof PlusOneButton)
                        layout.removeViewAt(i);
                PlusOneButton plusOneButton=new PlusOneButton(dialog.activity);
                plusOneButton.setOnPlusOneClickListener(new PlusOneButton.OnPlusOneClickListener() {
                    @Override
                    public void onPlusOneClick(Intent intent) {
                        dialog.dismiss();
                        dialog.onCoinRequested("GPLUS", intent);
                    }
                });
                plusOneButton.setAnnotation(0);
                plusOneButton.initialize(dialog.activity.getShareText(), 986);
                RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                layout.addView(plusOneButton, lp);
            }else{
                wrapper.icon.setVisibility(View.VISIBLE);
                wrapper.icon.setImageBitmap(dialog.images[position]);
                RelativeLayout layout = (RelativeLayout) convertView.findViewById(R.id.image_container);
                // A recycled row that showed a +1 button before being rebound to an icon row drops
                // that button here.
                for(int i=0;i<layout.getChildCount();i++)
                    if(layout.getChildAt(i) instanceof PlusOneButton)
                        layout.removeViewAt(i);

            }
            // INVISIBLE rather than GONE keeps the check mark's space, so rows line up whether
            // earned or not.
            wrapper.checkIcon.setVisibility(dialog.isCoinEarned(dialog.coinKeys[position])?View.VISIBLE:View.INVISIBLE);
            wrapper.title.setText(dialog.titles[position]);
            wrapper.description.setText(dialog.descriptions[position]);
            return convertView;
        }

    }
    private ListView list;

    /**
     * Plain flags are read straight from the shared preferences. RATE counts as earned when the
     * stored RATESTATUS is 1 or 2, and is false for 0 or anything else.
     */
    final boolean isCoinEarned(String key)
    {

        switch(key)
        {
            case "TUTOR_BONUS":
            case "TOP100":
            case "TOP10":
            case "FB_LIKE":
            case "GPLUS_CLICKED":
                return getPrefs().getBoolean(key, false);
            case "RATE":
                int w=Settings.getPreferences(getContext()).getInt("RATESTATUS", 0);
                return (w==1 || w==2);
            case "SHARE_CLICKED":
            case "MOSQ_KILLED":
                // Each key reads its own time. A stored 0 means never, otherwise the coin counts
                // only on the same day of the same year.
                long clickTime=getPrefs().getLong(key, 0);
                // For example, a time stored on 31 December and checked on 1 January gives
                // different day-of-year values, so it reads false. The same day-of-year one year
                // later fails on the year check.
                Calendar cal=Calendar.getInstance();
                cal.setTimeInMillis(clickTime);
                int day1=cal.get(Calendar.DAY_OF_YEAR);
                int year1=cal.get(Calendar.YEAR);
                cal.setTimeInMillis(System.currentTimeMillis());
                int day2=cal.get(Calendar.DAY_OF_YEAR);
                return clickTime!=0 && day2==day1 && year1==cal.get(Calendar.YEAR);
            // HONEY and any unknown key are never reported as earned.
            case "HONEY":
            default:
                return false;
        }
    }

    public void onCoinRequested(String key, Intent intent)
    {}

    public ExtraCoinsDialog(SplashAndSideMenuActivity activity) {
        // The full-screen theme, transparent background and cleared dim flag let the screen behind
        // stay visible and undarkened.
        super(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
        Window w = getWindow();
        w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // requestWindowFeature has to run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_extra_coins);
        this.setCancelable(true);
        this.activity = activity;
        inflater = activity.getLayoutInflater();
        titles = this.activity.getResources().getStringArray(R.array.extra_coins_titles);
        descriptions = this.activity.getResources().getStringArray(R.array.extra_coins_desc);
        // If this array holds fewer bitmaps than there are titles, the extra rows show the +1
        // button.
        images = GameResources.loadExtraCoinBitmaps(getContext());
        findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        list = (ListView) findViewById(R.id.extra_coins_list);
        list.setAdapter(new ExtraAdapter(this));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only positions 0, 3, 4, 5 and 8 (TUTOR_BONUS, RATE, FB_LIKE, SHARE_CLICKED,
                // GPLUS_CLICKED) react; other rows ignore taps. The dialog is dismissed before the
                // callback runs.
                if (position == 0 || position == 3 || position==4 || position == 5 || position==8)
                {
                    dismiss();
                    onCoinRequested(coinKeys[position], null);
                }
            }
        });
    }

    private SharedPreferences getPrefs() {
        return Settings.getPreferences(getContext());
    }

}
