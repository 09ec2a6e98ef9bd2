/*
 * Shows a full-screen dialog on a transparent window background with one shop image picked by
 * index. The close button dismisses it and the watch button calls onAdWatched. The base
 * onAdWatched does nothing, so a caller gets a reaction only by overriding it, for example in an
 * anonymous subclass.
 */
package com.rennenia.game.antimosquito.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.rennenia.game.antimosquito.utils.GameResources;
import com.zanzaragames.antimosquito.R;

public class WatchAdDialog extends Dialog {

    public WatchAdDialog(Context context, int adIndex) {
        super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Must stay before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_watch_ad);
        // adIndex must be a valid position in the returned array, or construction throws
        // ArrayIndexOutOfBoundsException.
        Bitmap bitmap = GameResources.loadShopBitmaps(getContext())[adIndex];
        bindAdImage(bitmap);
    }

    private void bindAdImage(Bitmap bitmap) {
        findViewById(R.id.button_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.watch_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the close button, this one leaves the dialog open, so closing it is up to
                // the override.
                WatchAdDialog.this.onAdWatched();
            }
        });
        ((ImageView) findViewById(R.id.dialoginfo_img)).setImageBitmap(bitmap);
    }

    public void onAdWatched() {
    }
}
