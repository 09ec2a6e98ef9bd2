/*
 * Shows an ad full screen in a non-cancelable dialog that hosts either a web page in a WebView or,
 * for the AdMob content type, an interstitial. requestAd builds an AdContent on a worker thread,
 * and loadContent then posts the actual load to the main looper. WebViewClient and AdListener
 * callbacks report onLoaded or onFailed to the SplashListener and clear the shared requesting
 * flag. show displays whichever is ready and fires a hit request carrying the stored cookie.
 * dismiss closes the dialog and tears down the WebView, setting destroyed so later loadContent
 * calls and touch polls do nothing.
 */
package com.dalvavel.adsdk.browser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.dalvavel.adsdk.AdContent;
import com.dalvavel.adsdk.AdOptions;
import com.dalvavel.adsdk.AdSize2;
import com.dalvavel.adsdk.EmbeddedImages;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class SplashAd {

    protected RelativeLayout layout;
    protected WebView webView;
    protected Context context;
    protected ImageButton closeButton;
    SplashListener listener;
    AdContent content;
    AdOptions options;
    /**
     * Set while a fetch or load is in flight; it is written both from the fetch thread and from
     * main-thread callbacks.
     */
    boolean requesting = false;
    /**
     * Keeps requestAd to one offline report and one scheduled retry until a request actually
     * starts.
     */
    private boolean offlineReported = false;
    /**
     * True only after a WebView page finished without an error; the dialog path of show() requires
     * it.
     */
    boolean pageLoaded = false;
    /**
     * Set by onReceivedError and cleared before each WebView load, so onPageFinished for an error
     * page does not report onLoaded.
     */
    private boolean loadFailed = false;
    /**
     * Set by destroyWebView; once true, loadContent and the touch poll do nothing.
     */
    boolean destroyed = false;
    /**
     * -1 means no override, so getDisplayDuration falls back to the content's own duration.
     */
    private int durationOverride = -1;
    boolean debug;
    /**
     * Delay in milliseconds before every retry; the logs show it divided by 1000, so 30000 appears
     * as 30 seconds.
     */
    int retryDelayMs = 30000;
    /**
     * Created only for the AdMob content type, and show() uses it for that type.
     */
    InterstitialAd interstitialAd;

    private Dialog dialog;

    /**
     * Creates a splash screen.
     *
     * @param context  The context.
     * @param content  Response from the server for ad request by key.
     * @param listener Listener notified when the splash screen loads or fails.
     * @param debug    - If <i>true</i> will log SDK interactions in LogCat.
     */
    public SplashAd(Context context, AdContent content, final SplashListener listener, boolean debug) {
        // Content arrives already fetched, so loadContent can be called without requestAd; options
        // stays null, which the test-mode check in loadContent allows for.
        this.context = context;
        this.listener = listener;
        this.debug = debug;
        this.content = content;
        buildLayout();
    }

    /**
     * Creates a splash screen.
     *
     * @param context         The context.
     * @param adKey           Key of ad from Dalvavel platform.
     * @param listener        Listener notified when the splash screen loads or fails.
     * @param showCloseButton Show close button.
     * @param testMode        Enable test mode.
     * @param debug           - If <i>true</i> will log SDK interactions in LogCat.
     */
    public SplashAd(Context context, final String adKey, final SplashListener listener, boolean showCloseButton, boolean testMode, boolean debug) {
        this.context = context;
        this.listener = listener;
        // Content stays null until requestAd builds it from these options.
        options = new AdOptions(adKey, new AdSize2(0, 0), showCloseButton, testMode, debug, false);
        this.debug = debug;
        buildLayout();
    }

    /**
     * Build Screen screen layout.
     */
    private void buildLayout() {
        // The dialog, layout, close button and WebView are built once here. dismiss later nulls
        // the dialog and the WebView and nothing rebuilds them, so the web page of a dismissed
        // SplashAd cannot be shown again.
        dialog = new Dialog(context, android.R.style.Theme_NoTitleBar_Fullscreen);
        // 0xffffff has zero alpha, so the window background is fully transparent.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0xffffff));
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Not cancelable, so the back key is handled only by the key listener below.
        dialog.setCancelable(false);
        // Runs for every dismissal, whether from the close button, the back key, the duration
        // timer, an external link or the bridge.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                listener.onClosed(SplashAd.this);
            }
        });
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    int action = event.getAction();
                    // Acting on ACTION_UP alone makes one press take one step: back through
                    // WebView history if there is any, otherwise close the splash.
                    if (action == KeyEvent.ACTION_UP) {
                        if (webView != null && webView.canGoBack()) {
                            webView.goBack();

                        } else {
                            dismiss();
                        }
                    }
                }
                // Returning false leaves the event unconsumed after it has been handled above.
                return false;
            }
        });
        this.layout = new RelativeLayout(context);
        layout.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));

        this.closeButton = new ImageButton(context);
        setButtonBackground(closeButton, EmbeddedImages.createCloseButtonDrawable());
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The WebView fills the layout, and the close button is added after it so it draws on top
        // in the top-right corner.
        this.webView = createWebView();

        RelativeLayout.LayoutParams webViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layout.addView(webView, webViewLayoutParams);

        // 30 dp square; at density 2.0, toPixels gives 60 px per side.
        RelativeLayout.LayoutParams closeButtonLayoutParams = new RelativeLayout.LayoutParams(toPixels(30), toPixels(30));
        closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layout.addView(closeButton, closeButtonLayoutParams);

        RelativeLayout.LayoutParams adViewLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        dialog.setContentView(layout, adViewLayout);

        if (debug) {
            Log.i("Dalvavel Splash Screen", "Splash screen created");
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @SuppressWarnings("deprecation")
    private WebView createWebView() {
        final WebView view = new WebView(context);
        // JavaScript must stay on because the touch poll runs script in the page; wide viewport
        // with overview mode fits the page to the screen width.
        view.getSettings().setJavaScriptEnabled(true);
        view.getSettings().setBuiltInZoomControls(false);
        view.getSettings().setSupportZoom(false);
        view.getSettings().setLoadWithOverviewMode(true);
        view.getSettings().setUseWideViewPort(true);
        view.getSettings().setSupportMultipleWindows(false);
        view.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        // The name "dalvavelSDK" must match the window.dalvavelSDK.get call that the touch poll
        // injects.
        view.addJavascriptInterface(new JsBridge(this), "dalvavelSDK");

        WebViewClient webViewClient = createWebViewClient();

        view.setWebViewClient(webViewClient);
        // Black at alpha 0xBB, giving a translucent dark backdrop behind the page.
        view.setBackgroundColor(Color.parseColor("#BB000000"));
        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every finger lift starts its own poll chain, whose first check runs 100 ms
                // later.
                if (event.getAction() == MotionEvent.ACTION_UP) {

                    // Start time of this chain; the repost check below measures elapsed time
                    // against it.
                    final long time = new Date().getTime();
                    // A Handler created without a looper binds to the current thread, which is the
                    // UI thread for touch events.
                    final Handler handler = new Handler();


                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            mainHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    // Polls the ad element's visibility for a second; the page hides it to close the ad
                                    if (!destroyed && view != null && view instanceof WebView && content.getAdId() != null) {
                                        // Each touch-up polls the style.display of the element
                                        // 'adrad' plus the ad id and passes it to the dalvavelSDK
                                        // bridge; a value of "none" makes the bridge dismiss the
                                        // ad. The id is escaped so it cannot end the JS string
                                        // literal.
                                        view.loadUrl("javascript:window.dalvavelSDK.get(document.getElementById('adrad" + escapeJsString(content.getAdId()) + "').style.display" + ");");
                                        // The runnable reposts itself every 100 ms while less than
                                        // 1000 ms has passed since the touch, so one touch gives
                                        // about ten checks, at roughly 100, 200 and on up to 1000
                                        // ms.
                                        long sinceUpdate = new Date().getTime() - time;
                                        if (sinceUpdate < 1000) {
                                            handler.postDelayed(this, 100);
                                        }

                                    }
                                }
                            });
                        }
                    }, 100);
                }
                // Returning false lets the WebView still handle the touch as a normal tap or
                // scroll.
                return false;
            }
        });
        return view;
    }

    /**
     * Encodes a value for use inside a JavaScript string literal.
     */
    private static String escapeJsString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c < 128 && Character.isLetterOrDigit(c)) || c == '-' || c == '_') {
                sb.append(c);
            } else {
                sb.append(String.format(Locale.US, "\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * Create custom WebViewClient.
     */
    private WebViewClient createWebViewClient() {
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                if (debug) {
                    Log.i("Dalvavel Splash Screen", "Should override url: " + url);
                }
                // A true result from handleUrl stops the WebView from loading the URL itself.
                return handleUrl(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // A failed load still finishes here; its error page is no ad, so only a load
                // without an error reports one.
                if (!loadFailed) {
                    pageLoaded = true;
                    requesting = false;
                    listener.onLoaded(SplashAd.this);
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // This flag blocks the onPageFinished that follows the error page from reporting
                // success.
                loadFailed = true;
                pageLoaded = false;
                requesting = false;
                listener.onFailed(SplashAd.this, AdError.ERROR_CREATING_VISUAL_AD);
                if (content != null && content.isDebug()) {
                    Log.e("Dalvavel Splash Screen", "Error: " + AdError.ERROR_CREATING_VISUAL_AD + ". Scheduling re-download after " + retryDelayMs / 1000 + " seconds.");
                }
                // Retries the whole load after retryDelayMs with no attempt limit; loadContent
                // returns at once if the splash was dismissed in the meantime.
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        loadContent();
                    }
                }, retryDelayMs);

                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        };

        return webViewClient;
    }

    /**
     * Handle shouldOverrideUrlLoading event.
     * @param view Web view.
     * @param url  Target url.
     * @return true if is need to override url loading.
     */
    protected boolean handleUrl(WebView view, String url) {
        // When the content has no page URL, every link stays in the WebView.
        if (content.getUrl() != null) {
            try {
                URL pageUrl = new URL(content.getUrl());
                URL overrideUrl = new URL(url);

                // Hosts are compared case-insensitively, so a link whose host differs from the ad
                // page's host only in letter case stays inside, and any other host goes out.
                String pageDomain = pageUrl.getHost();
                String overrideDomain = overrideUrl.getHost();
                if (debug) {
                    Log.i("Dalvavel Splash Screen", "New page url " + url);
                }
                if (pageDomain != null && overrideDomain != null && !pageDomain.equalsIgnoreCase(overrideDomain)) {
                    if (debug) {
                        Log.i("Dalvavel Splash Screen", "Open page url in browser.");
                    }

                    // Hands the link to another app through ACTION_VIEW and then closes the
                    // splash; the cast requires the context to be an Activity.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    ((Activity) context).startActivityForResult(intent, 1111);
                    dismiss();
                    return true;
                } else if (debug) {
                    Log.i("Dalvavel Splash Screen", "Open page url inside.");
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                // The web view cannot load a scheme that URL does not know (market:, tel:) either,
                // so such a link goes to the app that takes it, if there is one.
                if (!URLUtil.isNetworkUrl(url)) {
                    try {
                        ((Activity) context).startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), 1111);
                        dismiss();
                    } catch (ActivityNotFoundException ex) {
                        ex.printStackTrace();
                    }
                    // Returns true even when no app takes the link, so the WebView never tries to
                    // load that scheme itself.
                    return true;
                }
            }
        }
        // Same-host links, and network URLs that failed to parse, load in the WebView.
        return false;
    }

    /**
     * Requests Dalvavel Screen by invoking the DALVAVEL screen SDK. To create an DALVAVEL
     * screen with a placement adKey, call this method.  If the screen creation fails, {@link SplashListener#onFailed(SplashAd, AdError)} will be
     * called. Otherwise, {@link SplashListener#onLoaded(SplashAd)} will be called after the screen is
     * created successfully.
     */
    public final void requestAd() {
        if (debug) {
            Log.i("Admob interstitial", "Call requestAd");
        }
        // When offline, nothing is fetched; only the branch below reports the failure.
        if (isOnline()) {
            if (debug) {
                Log.i("Admob interstitial", "Device online");
            }
            // The requesting flag stops a second request from starting while one is in flight. It
            // is cleared by page load, load error, the AdMob callbacks or a failed request.
            if (!requesting) {
                if (debug) {
                    Log.i("Admob interstitial", "Start requesting ad");
                }
                // Reset so that a later offline spell is reported again.
                offlineReported = false;
                requesting = true;

                // AdContent is built on a new thread and its result is examined there; any WebView
                // or interstitial work goes through loadContent's main-looper post.
                Thread thread = new Thread(new Runnable() {

                    @Override
                    public void run() {

                        // Replaces any earlier content. The valid flag selects loading; otherwise
                        // serverAnswerIncorrect picks which of the two error codes is reported.
                        content = new AdContent(context, options);
                        if (content != null && content.valid && webView != null) {
                            loadContent();
                        } else {
                            requesting = false;
                            if (content != null && content.serverAnswerIncorrect) {
                                pageLoaded = false;
                                // On this path onFailed is called from the worker thread, not the
                                // main thread.
                                listener.onFailed(SplashAd.this, AdError.SERVER_ANSWER_IS_INCORRECT);
                                if (content != null && content.isDebug()) {
                                    Log.e("Dalvavel Splash Screen", "Error: " + AdError.SERVER_ANSWER_IS_INCORRECT + ". Scheduling re-download after " + retryDelayMs / 1000 + " seconds.");
                                }
                            } else {
                                pageLoaded = false;
                                listener.onFailed(SplashAd.this, AdError.RECEIVED_DATA_IS_INCORRECT);
                                if (content != null && content.isDebug()) {
                                    Log.e("Dalvavel Splash Screen", "Error: " + AdError.RECEIVED_DATA_IS_INCORRECT + ". Scheduling re-download after " + retryDelayMs / 1000 + " seconds.");
                                }
                            }
                        }

                        // Only content of TYPE_RETRY schedules a new requestAd here. Because
                        // loadContent only posts the load, pageLoaded is usually still false when
                        // this check runs.
                        if (!pageLoaded && content.getType() == AdContent.TYPE_RETRY) {
                            Log.i("Admob interstitial", "Ad not loaded requesting another");
                            // Cleared first so the scheduled requestAd is not blocked by its own
                            // flag.
                            requesting = false;
                            final Handler handler = new Handler(Looper.getMainLooper());
                            handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    requestAd();
                                }
                            }, retryDelayMs);

                        }
                    }
                });
                thread.start();
            }
        } else {
            if (debug) {
                Log.i("Admob interstitial", "Device offline");
            }
            // Only the first offline call reports and schedules a retry. If the device is still
            // offline when that retry runs, offlineReported is still true, so nothing is reported
            // or rescheduled again.
            if (!offlineReported) {
                offlineReported = true;
                listener.onFailed(SplashAd.this, AdError.NO_INTERNET_CONNECTION);
                if (content != null && content.isDebug()) {
                    Log.e("Dalvavel Splash Screen", "Error: " + AdError.NO_INTERNET_CONNECTION + ". Scheduling re-download after " + retryDelayMs / 1000 + " seconds.");
                }
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        requestAd();
                    }
                }, retryDelayMs);
            }
        }
    }

    /**
     * Loads already fetched content on the main looper, because the WebView and the interstitial
     * are created and used there. While offline it reports a failure and tries again every
     * retryDelayMs with no limit until the splash is dismissed, when it does nothing.
     */
    public final void loadContent() {
        if (destroyed) {
            return;
        }
        if (isOnline()) {
            Handler mainHandler = new Handler(Looper.getMainLooper());

            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    // The AdMob type builds a new InterstitialAd on each call; every other type
                    // loads content.getUrl() in the WebView.
                    if (content.getType() == AdContent.TYPE_ADMOB_INTERSTITIAL) {
                        if (content != null && content.isDebug()) {
                            Log.i("Admob interstitial", "Loading ad");
                        }

                        interstitialAd = new InterstitialAd(context);
                        interstitialAd.setAdUnitId(content.getAdUnitId());
                        AdRequest.Builder builder = new AdRequest.Builder();
                        // Test mode registers the emulator and two fixed device ids as test
                        // devices.
                        if (options != null && options.isTestMode()) {
                            builder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
                            builder.addTestDevice("6EBF40FE67575DF319A749EACE9EB081");
                            builder.addTestDevice("4478E2F44F4ADF56516DA9273D968091");
                        }
                        interstitialAd.setAdListener(new AdListener() {
                                                         @Override
                                                         public void onAdLoaded() {
                                                             super.onAdLoaded();
                                                             requesting = false;
                                                             // onLoaded fires only while the app's process is in
                                                             // the foreground; otherwise the loaded interstitial
                                                             // is kept without a report.
                                                             if (interstitialAd.isLoaded() && isAppInForeground(context)) {
                                                                 if (content != null && content.isDebug()) {
                                                                     Log.i("Admob interstitial", "Ad lodded");
                                                                 }
                                                                 listener.onLoaded(SplashAd.this);
                                                             }
                                                         }

                                                         @Override
                                                         public void onAdFailedToLoad(int errorCode) {
                                                             super.onAdFailedToLoad(errorCode);
                                                             if (content != null && content.isDebug()) {
                                                                 Log.i("Admob interstitial", "Ad filed to load: " + errorCode);
                                                             }
                                                             listener.onFailed(SplashAd.this, AdError.ERROR_CREATING_VISUAL_AD);
                                                             requesting = false;
                                                         }
                                                     });
                        AdRequest ad = builder.build();
                        interstitialAd.loadAd(ad);
                    } else if (!destroyed) {
                        if (content != null && !content.hasCloseButton() && closeButton != null) {
                            closeButton.setVisibility(View.GONE);
                        }
                        // Cleared before each load so that only errors from this load suppress
                        // onLoaded.
                        loadFailed = false;
                        webView.loadUrl(content.getUrl());
                    }
                }
            };
            mainHandler.post(myRunnable);
        } else {
            listener.onFailed(SplashAd.this, AdError.NO_INTERNET_CONNECTION);
            if (content != null && content.isDebug()) {
                Log.e("Dalvavel Splash Screen", "Error: " + AdError.NO_INTERNET_CONNECTION + ". Scheduling re-download after " + retryDelayMs / 1000 + " seconds.");
            }
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    loadContent();
                }
            }, retryDelayMs);
        }
    }

    /**
     * Returns how long the splash screen stays visible.
     *
     * @return Duration in seconds, or -1 if it is not limited.
     */
    public final int getDisplayDuration() {
        // The override wins, then the content's duration. For example, a content duration of 5
        // gives 5, and with no content the result is -1.
        if (durationOverride != -1) {
            return durationOverride;
        } else if (content != null) {
            return content.getDuration();
        }
        return -1;
    }

    /**
     Check if ready and show splash screen.
     */
    public final void show() {
        if (content != null && content.isDebug()) {
            Log.i("SplashTest", "Show started");
        }
        // AdMob content goes straight to interstitialAd, so loadContent must already have created
        // it. The dialog path needs pageLoaded, a dialog that still exists and is not yet showing,
        // and a live Activity.
        if (content.getType() == AdContent.TYPE_ADMOB_INTERSTITIAL && context instanceof Activity) {
            sendCookieHit();
            interstitialAd.show();
        } else if (pageLoaded && dialog != null && !dialog.isShowing() && context instanceof Activity) {
            WeakReference<Activity> activityRef = new WeakReference<Activity>((Activity) context);
            // Showing a dialog while its Activity is finishing can fail, so that case returns
            // without showing.
            if (activityRef.get() == null || activityRef.get().isFinishing()) {
                return;
            }
            if (debug) {
                Log.i("Dalvavel Splash Screen", "Show splash screen");
            }
            // The hit is sent before the dialog appears and runs on its own thread.
            sendCookieHit();
            dialog.show();
            // Auto-dismisses after the duration in seconds; for example, 5 posts dismiss after
            // 5000 ms, and -1 leaves the dialog open until it is closed.
            if (getDisplayDuration() != -1) {
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        dismiss();
                    }
                }, getDisplayDuration() * 1000);
            }
        }
    }

    /**
     * Dismiss the splash screen.
     */
    public final void dismiss() {
        // The cast needs an Activity context. The dialog is dismissed only while the Activity is
        // alive, and it is nulled even if dismiss throws, so a second call skips this block.
        WeakReference<Activity> activityRef = new WeakReference<Activity>((Activity) context);
        if (dialog != null && activityRef.get() != null && !activityRef.get().isFinishing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                dialog = null;
            }
        }
        // The WebView is torn down on every call, even when the dialog step was skipped, which
        // sets destroyed and ends retries and polls.
        destroyWebView(webView);
    }

    /**
     * Deletes the webView content.
     *
     * @param webView web view to destroy. Generally this is the splash screen's web view.
     */
    private final void destroyWebView(WebView webView) {
        // Set first, even for a null view, so a repeated dismiss still marks the splash as
        // destroyed.
        destroyed = true;
        if (webView != null) {
            webView.stopLoading();
            webView.clearView();
            webView.clearCache(true);
            webView.clearHistory();
            webView.loadUrl("about:blank");
            webView.freeMemory();

            // The view is detached from its parent before destroy() is called on it.
            if (webView.getParent() != null && webView.getParent() instanceof ViewGroup) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            webView.destroy();
            // Nulls the field only when the destroyed view is this splash's own, so later calls
            // receive null and skip the teardown.
            if (webView != null && webView.equals(this.webView)) {
                this.webView = null;
            }
        }
    }

    /**
     * Sends cookie to server as a hit.
     */
    private final void sendCookieHit() {
        // Runs on a new thread and does nothing when the app is not in the foreground. Every
        // exception, including a bad hit URL, is printed and dropped.
        new Thread() {
            public void run() {
                try {
                    if (isAppInForeground(context)) {
                        HttpClient hc = new DefaultHttpClient();
                        HttpGet get = new HttpGet();
                        // Attaches the cookie kept by getCookie to the hit request.
                        get.addHeader("Cookie", getCookie());

                        if (debug) {
                            Log.i("Dalvavel", "Sending cookie");
                        }
                        get.setURI(new URI(content.getHitUrl()));
                        hc.execute(get);
                        if (debug) {
                            Log.i("Dalvavel", "Hit fired up");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Is any network available.
     *
     * @return <i>true</i> if are available.
     */
    public final boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A network that is still connecting also counts as online.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    private boolean isAppInForeground(Context context) {
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> l = mActivityManager.getRunningAppProcesses();
        // Returns true only when a running process named after the package has foreground
        // importance; a null process list counts as background.
        if (l != null) {
            Iterator<ActivityManager.RunningAppProcessInfo> i = l.iterator();
            ActivityManager.RunningAppProcessInfo info;
            String pkg = context.getPackageName();
            while (i.hasNext()) {
                info = i.next();
                if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && info.processName.equals(pkg)) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Returns stored cookie.
     *
     * @return Cookie, otherwise an empty string.
     */
    final String getCookie() {
        android.content.SharedPreferences preferences = context.getSharedPreferences("dalvavelCookie", Context.MODE_PRIVATE);
        // Reads the "cookie" key from the private "dalvavelCookie" preferences.
        return preferences.getString("cookie", "");
    }

    /**
     * Get pixel size.
     *
     * @param size Size in Density Independent Pixel.
     */
    protected int toPixels(int size) {
        // Multiplies by the screen density and truncates; for example, 30 dp at density 1.5 gives
        // 45 px. With a null context the dp value is returned unchanged.
        return context != null ? (int) (size * context.getApplicationContext().getResources().getDisplayMetrics().density) : size;
    }

    /**
     * Set button background. Select method depends of API.
     *
     * @param button     Button.
     * @param background Drawable with background image.
     */
    @SuppressLint("NewApi")
    protected void setButtonBackground(ImageButton button, Drawable background) {
        // setBackground exists from API 16 (Jelly Bean); older versions fall back to the
        // deprecated setter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            button.setBackground(background);
        } else {
            button.setBackgroundDrawable(background);
        }
    }

    /**
     * Set button background. Select method depends of API.
     *
     * @param button     Button.
     * @param background Drawable with background image.
     */
    @SuppressLint("NewApi")
    protected void setButtonBackground(Button button, Drawable background) {
        // Same API split as the ImageButton overload, for plain Buttons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            button.setBackground(background);
        } else {
            button.setBackgroundDrawable(background);
        }
    }
}
