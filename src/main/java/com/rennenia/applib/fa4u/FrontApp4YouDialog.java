/*
 * Shows one app's bitmap with a close button, for a given FrontApp4You or for one obtained from
 * FA4UDataLoader.loadApp(null). Every public constructor ends in the private one, which picks the
 * theme, inflates the layout and wires both clicks. When no app was found, show() dismisses the
 * dialog again straight away.
 */
package com.rennenia.applib.fa4u;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.rennenia.applib.R;
import com.rennenia.applib.a4u.A4UInstallVerifier;

/**
 * Full-screen promotion of one FrontApp4You: a click on its image opens its link. Without an app
 * the dialog dismisses itself as soon as it is shown.
 */
public class FrontApp4YouDialog extends Dialog {

    private final FrontApp4You app;

    public FrontApp4YouDialog(Context context, FrontApp4You app) {
        // An explicit app always gets the full-screen theme.
        this(context, app, false);
    }

    /**
     * Picks the app itself, as FA4UDataLoader does.
     */
    public FrontApp4YouDialog(Activity activity) {
        this(activity, false);
    }

    public FrontApp4YouDialog(Activity activity, boolean asDialog) {
        // The loader's showDialog is overridden with an empty body, so only the value returned by
        // loadApp(null) is used, and a null value is handled further down.
        this(activity, new FA4UDataLoader(activity, asDialog) {
            @Override
            public void showDialog(FrontApp4YouDialog dialog, boolean asDialog) {
            }
        }.loadApp(null), asDialog);
    }

    private FrontApp4YouDialog(Context context, final FrontApp4You app, boolean asDialog) {
        // asDialog true gives the windowed Theme_Dialog; false gives a full-screen theme without a
        // title bar.
        super(context, asDialog ? android.R.style.Theme_Dialog : android.R.style.Theme_NoTitleBar_Fullscreen);
        this.app = app;
        setContentView(R.layout.applib_front_app);
        findViewById(R.id.front_app_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Without an app the image gets no bitmap and no click listener, so only the close button
        // reacts.
        if (app != null) {
            ImageView image = (ImageView) findViewById(R.id.front_app_image);
            image.setImageBitmap(app.getIcon());
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The link is held in the title.
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(app.getTitle())));
                    // The install is reported under "METHOD_FA4U" right after the view intent is
                    // started and before the dialog closes.
                    A4UInstallVerifier.reportInstall(getContext(), app.getPackageName(), "METHOD_FA4U");
                    dismiss();
                }
            });
        }
    }

    @Override
    public void show() {
        super.show();
        // Dismissing right after super.show() closes an app-less dialog as soon as it appears, so
        // callers can show it without checking first.
        if (app == null) {
            dismiss();
        }
    }
}
