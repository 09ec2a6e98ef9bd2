/*
 * Turns the inherited SplashAd web view into a small in-app browser with a bottom toolbar of back,
 * forward, reload, open-externally and close controls, and hides the inherited close button. The
 * constructor lets SplashAd build the web view, close button and layout, then setupViews installs
 * a chrome client, builds the toolbar and adds it with a separator line to that layout. Back and
 * forward buttons are dimmed and disabled by updateNavigationButtons, which runs on every
 * page-progress change and every URL passed to handleUrl. Closing or opening the page externally
 * calls dismiss.
 */
package com.dalvavel.adsdk.browser;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dalvavel.adsdk.AdContent;
import com.dalvavel.adsdk.EmbeddedImages;

public class AdBrowserView extends SplashAd {

    /**
     * Back and forward are kept as fields because updateNavigationButtons restyles them after the
     * toolbar is built; the other toolbar buttons stay local to createToolbar.
     */
    private LinearLayout toolbar;
    private ImageButton backButton;
    private ImageButton forwardButton;

    /**
     * setupViews runs after super because it uses webView, closeButton and layout from
     * SplashAd.
     */
    public AdBrowserView(final Context context, final AdContent content, final SplashListener listener, final boolean debug) {
        super(context, content, listener, debug);

        setupViews();
    }

    private void setupViews() {
        webView.setWebChromeClient(createChromeClient());

        closeButton.setVisibility(View.GONE);

        createToolbar();

        // Thin separator line above the toolbar
        View v = new View(context);
        v.setBackgroundColor(Color.parseColor("#DDDDDD"));
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, toPixels(1));
        // Places the separator directly above the toolbar by referring to the id that
        // createToolbar assigns, so createToolbar must run before this rule is used in layout.
        lp.addRule(RelativeLayout.ABOVE, 101010101);

        // Keep the page content clear of the toolbar and separator
        webView.setPadding(0, 0, 0, toPixels(41));

        // The separator is added before the toolbar; both go into the inherited layout on top of
        // the web view.
        layout.addView(v, lp);
        layout.addView(toolbar);
    }

    @Override
    protected boolean handleUrl(WebView view, String url) {
        // Refreshes the back and forward state for each URL handled, and returns false in every
        // case.
        updateNavigationButtons();
        return false;
    }



    private WebChromeClient createChromeClient() {
        WebChromeClient chromeClient = new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress changes fire repeatedly during a load, so the button states catch up
                // once the history changes, including on loads that do not pass through handleUrl.
                updateNavigationButtons();
                super.onProgressChanged(view, newProgress);
            }

        };

        return chromeClient;
    }

    private void createToolbar() {
        // Create toolbar
        toolbar = new LinearLayout(context);
        // This id is the anchor for the separator's ABOVE rule in setupViews.
        toolbar.setId(101010101);
        toolbar.setOrientation(LinearLayout.HORIZONTAL);
        toolbar.setBackgroundColor(Color.parseColor("#FFFFFF"));
        // Height toPixels(40) here plus the separator's toPixels(1) is why the web view gets
        // toPixels(41) bottom padding.
        RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, toPixels(40));
        rllp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        toolbar.setLayoutParams(rllp);

        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(toPixels(40), toPixels(40));

        // Define states
        ShapeDrawable def = new ShapeDrawable(new RectShape());
        // A fully transparent fill, so buttons show no background until pressed.
        def.getPaint().setColor(Color.parseColor("#00000000"));

        ShapeDrawable press = new ShapeDrawable(new RectShape());
        press.getPaint().setColor(Color.parseColor("#330099FF"));
        StateListDrawable sld = new StateListDrawable();
        // The pressed state must be added before the empty state set, because an empty set matches
        // every state and the first matching entry wins.
        sld.addState(new int[] {
                android.R.attr.state_pressed
        }, press);
        sld.addState(new int[] {}, def);

        // Create back button
        backButton = new ImageButton(context);
        backButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        backButton.setPadding(0, 0, 0, 0);

        backButton.setImageBitmap(EmbeddedImages.loadBackBitmap());

        // Each button gets its own drawable from the shared constant state, so pressing one button
        // does not highlight the others.
        setButtonBackground(backButton, sld.getConstantState().newDrawable());
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });

        // Create forward button
        forwardButton = new ImageButton(context);
        forwardButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        forwardButton.setPadding(0, 0, 0, 0);

        forwardButton.setImageBitmap(EmbeddedImages.loadForwardBitmap());

        setButtonBackground(forwardButton, sld.getConstantState().newDrawable());
        forwardButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (webView != null && webView.canGoForward()) {
                    webView.goForward();
                }
            }
        });

        // Create refresh button
        ImageButton refreshButton = new ImageButton(context);
        refreshButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        refreshButton.setPadding(0, 0, 0, 0);

        refreshButton.setImageBitmap(EmbeddedImages.loadRefreshBitmap());

        setButtonBackground(refreshButton, sld.getConstantState().newDrawable());
        refreshButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (webView != null) {
                    webView.reload();
                }
            }
        });

        // Create open in browser button
        ImageButton safariButton = new ImageButton(context);
        safariButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        safariButton.setPadding(0, 0, 0, 0);

        safariButton.setImageBitmap(EmbeddedImages.loadBrowserBitmap());

        setButtonBackground(safariButton, sld.getConstantState().newDrawable());
        safariButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (webView != null) {
                    // Opens the current page in another app and then dismisses this view; context
                    // must be an Activity or the cast throws ClassCastException.
                    Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(webView.getUrl()));
                    ((Activity) context).startActivityForResult(i, 1111);
                    dismiss();
                }
            }
        });

        View spacer = new View(context);
        spacer.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
        // Width 0 with weight 1 makes the spacer take all leftover width, pushing the text button
        // to the right edge after the four toPixels(40) icon buttons.
        LinearLayout.LayoutParams spll = new LinearLayout.LayoutParams(0, toPixels(40));
        spll.weight = 1;

        // This local button shadows the inherited closeButton field, which setupViews has already
        // hidden.
        Button closeButton = new Button(context);
        closeButton.setText("Gotowe");
        closeButton.setTextColor(Color.parseColor("#303030"));
        closeButton.setTextSize(20);
        closeButton.setGravity(Gravity.CENTER);
        setButtonBackground(closeButton, sld.getConstantState().newDrawable());
        LinearLayout.LayoutParams cll = new LinearLayout.LayoutParams(toPixels(100), toPixels(40));
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // The same LayoutParams object is reused for all four icon buttons, giving each a
        // toPixels(40) square.
        toolbar.addView(backButton, llp);
        toolbar.addView(forwardButton, llp);
        toolbar.addView(refreshButton, llp);
        toolbar.addView(safariButton, llp);
        toolbar.addView(spacer, spll);
        toolbar.addView(closeButton, cll);
    }

    final void updateNavigationButtons() {
        // Does nothing until createToolbar has assigned both buttons and the web view exists.
        if (webView != null && backButton != null && forwardButton != null) {

            // Each call restarts an alpha animation even if the state is unchanged, so a button
            // already dimmed animates from full opacity to 0.3 again.
            if (!webView.canGoBack()) {
                AlphaAnimation alpha = new AlphaAnimation(1F, 0.3F);
                // Keeps the final alpha after the animation ends; without it the button would snap
                // back to full opacity while still disabled.
                alpha.setFillAfter(true);
                backButton.startAnimation(alpha);
                backButton.setEnabled(false);
            } else {
                AlphaAnimation alpha = new AlphaAnimation(0.3F, 1F);
                alpha.setFillAfter(true);
                backButton.startAnimation(alpha);
                backButton.setEnabled(true);
            }

            if (!webView.canGoForward()) {
                AlphaAnimation alpha = new AlphaAnimation(1F, 0.3F);
                alpha.setFillAfter(true);
                forwardButton.startAnimation(alpha);
                forwardButton.setEnabled(false);
            } else {
                AlphaAnimation alpha = new AlphaAnimation(0.3F, 1F);
                alpha.setFillAfter(true);
                forwardButton.startAnimation(alpha);
                forwardButton.setEnabled(true);
            }
        }
    }

}
