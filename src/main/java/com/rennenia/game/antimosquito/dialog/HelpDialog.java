/*
 * Shows a full-screen help screen with four lists: weapons, insects, bonuses and interface tips.
 * Only one list is visible at a time, chosen by four tab labels. The constructor first loads all
 * bitmaps and string arrays, then builds one HelpAdapter per list over matching image, title and
 * description arrays. Tab clicks go to onClick, which hides every list and blackens every label
 * before showing the chosen list and whitening its label. The first interface-tips row starts the
 * tutorial on the host activity, and an optional checkbox stores a "donotshowagain" flag in the
 * Settings preferences.
 */
package com.rennenia.game.antimosquito.dialog;

import android.app.Activity;
import android.app.Dialog;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rennenia.applib.logic.Settings;
import com.rennenia.game.antimosquito.activity.main.MainActivity;
import com.rennenia.game.antimosquito.utils.GameResources;
import com.zanzaragames.antimosquito.R;

import java.util.Arrays;

/**
 * The dialog itself is the click listener for the tab labels.
 */
public class HelpDialog	extends Dialog	implements View.OnClickListener	{


    /**
     * Kept for the preference reads and writes and for the tutorial call on the first interface
     * row.
     */
    Activity activity;
    private Bitmap[] weaponImages;
    private String[] weaponNames;
    private String[] weaponDescriptions;
    private String[] insectNames;
    private String[] insectDescriptions;
    private String[] bonusNames;
    private String[] bonusDescriptions;


    LayoutInflater inflater;

    private Bitmap[] insectImages;
    private Bitmap[] bonusImages;
    private ListView weaponsList;
    private ListView insectsList;
    private ListView bonusesList;
    private ListView uiList;
    private Bitmap[] uiImages;
    private String[] uiTitles;
    private String[] uiDescriptions;

    /**
     * showLikeFeature decides whether the "do not show again" checkbox is shown.
     */
    public HelpDialog(Activity activity, boolean showLikeFeature) {
        super(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
        Window w = getWindow();
        w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_help);
        setCancelable(true);
        this.activity = activity;
        inflater = activity.getLayoutInflater();
        // The resources must be loaded before setupLists, because the adapters take these arrays
        // when they are built.
        loadResources();
        setupLists(showLikeFeature);
    }

    private void loadResources() {
        //pomijam pierwsze dwie bronie
        weaponImages=GameResources.loadShopBitmaps(getContext());
        // Images, names and descriptions are each cut by the same two leading entries so they stay
        // aligned. For example, 10 shop bitmaps give 8 rows, and row 0 shows original entry 2.
        // Each source array must hold at least two entries, or copyOfRange throws.
        weaponImages=Arrays.copyOfRange(weaponImages, 2, weaponImages.length);
        uiImages=GameResources.loadHelpBitmaps(getContext());

        insectImages=GameResources.loadHelpInsectBitmaps(getContext());
        bonusImages=GameResources.loadBonusBitmaps(getContext());
        weaponNames=getContext().getResources().getStringArray(R.array.product_names);

        weaponNames=Arrays.copyOfRange(weaponNames, 2, weaponNames.length);
        weaponDescriptions=getContext().getResources().getStringArray(R.array.product_descriptions);
        weaponDescriptions=Arrays.copyOfRange(weaponDescriptions, 2, weaponDescriptions.length);
        insectNames=getContext().getResources().getStringArray(R.array.insects_titles);
        insectDescriptions=getContext().getResources().getStringArray(R.array.insects_descr);
        bonusNames=getContext().getResources().getStringArray(R.array.bonus_title);
        bonusDescriptions=getContext().getResources().getStringArray(R.array.bonus_descr);
        uiTitles=getContext().getResources().getStringArray(R.array.uihelp_titles);
        uiDescriptions=getContext().getResources().getStringArray(R.array.uihelp_descrs);

    }

    private void setupLists(boolean showLikeFeature) {



        weaponsList=(ListView) findViewById(R.id.weaponsList);
        weaponsList.setAdapter(new HelpAdapter(this, weaponImages, weaponNames, weaponDescriptions));


        insectsList=(ListView) findViewById(R.id.insectsList);
        insectsList.setAdapter(new HelpAdapter(this, insectImages, insectNames, insectDescriptions));

        bonusesList=(ListView) findViewById(R.id.bonusesList);
        bonusesList.setAdapter(new HelpAdapter(this, bonusImages, bonusNames, bonusDescriptions));

        uiList=(ListView) findViewById(R.id.uiList);
        uiList.setAdapter(new HelpAdapter(this, uiImages, uiTitles, uiDescriptions));
        uiList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the first row reacts. The cast requires the host to be a MainActivity, and
                // the tutorial starts before the dialog closes.
                if(position==0)
                {
                    ((MainActivity)activity).startTutorialTransition();
                    dismiss();
                }
            }
        });
        findViewById(R.id.insectSelect).setOnClickListener(this);
        findViewById(R.id.weaponsSelect).setOnClickListener(this);
        findViewById(R.id.bonusesSelect).setOnClickListener(this);
        findViewById(R.id.uiSelect).setOnClickListener(this);
        findViewById(R.id.close_button).setOnClickListener(this);
        CheckBox checkBox=(CheckBox)findViewById(R.id.donotshowcheck);
        // When shown, the checkbox starts from the stored flag, and every change is written back
        // with a synchronous commit.
        if(showLikeFeature)
        {
            checkBox.setVisibility(View.VISIBLE);
            // The initial state is set before the listener is attached, so loading the stored
            // value does not write it back.
            checkBox.setChecked(Settings.getPreferences(activity).getBoolean("donotshowagain", false));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Settings.getPreferences(activity).edit().putBoolean("donotshowagain", isChecked).commit();
                }
            });
        }else{
            checkBox.setVisibility(View.GONE);
        }
        // This replaces the listener set on the same button above, so the close button dismisses
        // here directly instead of through onClick.
        findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });
    }

    /**
     * View holder stored in a row's tag, so recycled rows skip the findViewById lookups.
     */
    static class GunHelpListElement{
        final HelpDialog dialog;
        TextView title;
        TextView description;
        ImageView icon;

        GunHelpListElement(HelpDialog h)
        {
            this.dialog = h;
        }
    }

    /**
     * One adapter class serves all four lists; each instance holds its own three parallel arrays.
     */
    static class HelpAdapter	extends BaseAdapter
    {
        final HelpDialog dialog;
        Bitmap []images;
        String []titles;
        String []descriptions;
        public HelpAdapter(HelpDialog h, Bitmap []images, String []titles, String []descriptions)
        {
            super();
            this.dialog = h;
            this.images=images;
            this.titles=titles;
            this.descriptions=descriptions;
        }
        @Override
        public int getCount() {
            // The row count comes from images, so titles and descriptions must be at least as long
            // as images for getView to index them.
            return images.length;

        }

        @Override
        public Object getItem(int position) {
            return titles[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GunHelpListElement wrapper=null;
            if (convertView==null) {
                convertView=dialog.inflater.inflate(R.layout.help_gun_element, parent, false);
                wrapper=new GunHelpListElement(dialog);
                wrapper.icon=(ImageView)convertView.findViewById(R.id.help_gun_icon);
                wrapper.title=(TextView)convertView.findViewById(R.id.help_gun_tilte);
                wrapper.description=(TextView)convertView.findViewById(R.id.help_gun_description);
                convertView.setTag(wrapper);
            }
            else
            {
                wrapper=(GunHelpListElement) convertView.getTag();
            }
            wrapper.title.setText(titles[position]);
            wrapper.description.setText(descriptions[position]);
            wrapper.icon.setImageBitmap(images[position]);
            return convertView;
        }

    }

    @Override
    public void onClick(View v)
    {
        // Every list is hidden and every label reset first, so afterwards only the chosen list is
        // visible and only the clicked label is white.
        weaponsList.setVisibility(View.INVISIBLE);
        bonusesList.setVisibility(View.INVISIBLE);
        insectsList.setVisibility(View.INVISIBLE);
        uiList.setVisibility(View.INVISIBLE);
        ((TextView)findViewById(R.id.insectSelect)).setTextColor(Color.BLACK);
        ((TextView)findViewById(R.id.weaponsSelect)).setTextColor(Color.BLACK);
        ((TextView)findViewById(R.id.bonusesSelect)).setTextColor(Color.BLACK);
        ((TextView)findViewById(R.id.uiSelect)).setTextColor(Color.BLACK);
        ((TextView)v).setTextColor(Color.WHITE);
        switch(v.getId()){
            case R.id.insectSelect:
                insectsList.setVisibility(View.VISIBLE);
                break;
            case R.id.weaponsSelect:
                weaponsList.setVisibility(View.VISIBLE);
                break;
            case R.id.bonusesSelect:
                bonusesList.setVisibility(View.VISIBLE);
                break;
            case R.id.uiSelect:
                uiList.setVisibility(View.VISIBLE);
                break;
            case R.id.close_button:
                dismiss();
                break;
        }
    }
}
