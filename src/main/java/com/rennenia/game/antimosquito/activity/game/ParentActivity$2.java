package com.rennenia.game.antimosquito.activity.game;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zanzaragames.antimosquito.R;

/**
 * Shows a bonus toast whose custom toast_bonus view holds the given text and image.
 */
class ParentActivity$2 implements Runnable {
    final ParentActivity activity;
    final String text;
    final Bitmap image;

    ParentActivity$2(ParentActivity activity, String text, Bitmap image) {
        this.activity = activity;
        this.text = text;
        this.image = image;
    }

    @Override
    public void run() {
        // Inflated without a parent because the toast hosts the view.
        View view = this.activity.getLayoutInflater().inflate(R.layout.toast_bonus, null, false);
        TextView title = (TextView) view.findViewById(R.id.bonus_toast_tilte);
        ImageView img = (ImageView) view.findViewById(R.id.bonus_toast_img);
        title.setText(this.text);
        img.setImageBitmap(this.image);
        Toast toast = new Toast(this.activity);
        toast.setGravity(49, 0, 3);
        toast.setDuration(1);
        toast.setView(view);
        toast.show();
    }
}
