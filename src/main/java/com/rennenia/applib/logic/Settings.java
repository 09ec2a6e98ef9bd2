/*
 * Static helpers over one private preference file: every read goes through getPreferences, and
 * most writes go through putBoolean, which commits synchronously. Purchases, analytics, rating,
 * sound and feature switches each live under a fixed key, with a default that applies until the
 * key is first written. The rate, share and Play-services screens are all AlertActivity started
 * with a different "TYPE" extra. The music methods share one static MediaPlayer and the id of its
 * sound across every caller, with no locking.
 */
package com.rennenia.applib.logic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.rennenia.applib.R;
import com.rennenia.applib.activity.AlertActivity;
import com.rennenia.applib.utils.SkuDetails;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Settings of the library and the game, kept in the "APPLIB_PREFS" preferences, and the small
 * jobs around them: network state, the rate, share and Play-services screens, background music.
 */
public class Settings {

    /**
     * Null while no music plays; while it is non-null, playBackgroundSound does not start a second
     * player.
     */
    private static MediaPlayer backgroundPlayer;
    /**
     * Resource id of the last sound started; it is kept after a stop, so setBackgroundSound
     * compares against it even then.
     */
    private static int backgroundSoundId;
    /**
     * One counter for the whole process, shared by every key passed to checkTrigger.
     */
    private static int triggerChecks;

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("APPLIB_PREFS", Context.MODE_PRIVATE);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        // commit() writes to disk before returning, so a value read straight after is already the
        // new one.
        getPreferences(context).edit().putBoolean(key, value).commit();
    }

    /**
     * True on the first and then every n-th check of this run, while the boolean under key is
     * unset or true; putBoolean(key, false) switches the trigger off.
     */
    public static boolean checkTrigger(Context context, String key, int n) {
        // The && short-circuits, so the counter advances only while the key is on; with n = 3 the
        // checks answer true, false, false, true. n must be non-zero, since % 0 throws
        // ArithmeticException.
        return getPreferences(context).getBoolean(key, true) && triggerChecks++ % n == 0;
    }

    public static boolean isOnline(Context context) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when there is no network at all, which counts as
        // offline.
        return network != null && network.isConnected();
    }

    /**
     * Offline fallback: opens the system's network settings so that the user can connect.
     */
    public static void showNoConnectionMessage(Activity activity) {
        // The settings screen opens on top, so the calling activity resumes when the user comes
        // back.
        activity.startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
    }

    public static List<ApplicationInfo> getInstalledApplications(Context context, int flags) {
        return context.getPackageManager().getInstalledApplications(flags);
    }

    /**
     * True once the ad-block item or the premium version is bought; each is stored on its own, as
     * the billing queries refresh them one after the other.
     */
    public static boolean isAdFree(Context context) {
        // Both keys default to false, so the app shows ads until either purchase has been stored.
        return getPreferences(context).getBoolean("ADBLOCK_PURCHASED", false)
                || getPreferences(context).getBoolean("PREMIUM_PURCHASED", false);
    }

    public static void setAdblockPurchased(Context context, boolean purchased) {
        putBoolean(context, "ADBLOCK_PURCHASED", purchased);
    }

    public static void setPremiumPurchased(Context context, boolean purchased) {
        putBoolean(context, "PREMIUM_PURCHASED", purchased);
    }

    public static SkuDetails getLastSkuDetails(Context context) {
        String json = getPreferences(context).getString("LAST_SKU_DETAILS", null);
        try {
            // Returns null when nothing is stored or the text is not valid JSON; a JSON object
            // without productId gets the SKU "".
            return json == null ? null : new SkuDetails(new JSONObject(json).optString("productId"), json);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Stores the JSON the details were made from, which their toString() gives after "SkuDetails:".
     */
    public static void storeSkuDetails(Context context, SkuDetails details) {
        String text = details.toString();
        // The text is cut after the first colon, so "SkuDetails:{...}" stores "{...}"; without a
        // colon indexOf gives -1, the offset becomes 0, and the whole text is stored.
        getPreferences(context).edit().putString("LAST_SKU_DETAILS", text.substring(text.indexOf(':') + 1)).commit();
    }

    public static boolean isAnalyticsEnabled(Context context, boolean defaultValue) {
        return getPreferences(context).getBoolean("ANALYTICS", defaultValue);
    }

    public static void setAnalyticsEnabled(Context context, boolean enabled) {
        putBoolean(context, "ANALYTICS", enabled);
    }

    /**
     * Due until the user has rated: "RATESTATUS" 0 means never asked or declined.
     */
    public static boolean shouldShowRateDialog(Context context) {
        // Any non-zero status, whatever its meaning, stops the dialog for good.
        return getPreferences(context).getInt("RATESTATUS", 0) == 0;
    }

    public static void setRateStatus(Context context, int status) {
        getPreferences(context).edit().putInt("RATESTATUS", status).commit();
    }

    /**
     * Asked on leaving the app, so the dialog ends the app when it is declined.
     */
    public static void showRateDialog(Activity activity, String text, int logoResId) {
        // EXTRA_IS_FOR_CLOSE_APP is always true here, so this is the variant shown on leaving the
        // app.
        activity.startActivity(new Intent(activity, AlertActivity.class).putExtra("TYPE", AlertActivity.TYPE_RATE)
                .putExtra(AlertActivity.EXTRA_TEXT, text).putExtra(AlertActivity.EXTRA_LOGO, logoResId)
                .putExtra(AlertActivity.EXTRA_IS_FOR_CLOSE_APP, true));
    }

    /**
     * Opens the share chooser with the author and each store link that is set ("nolink" is not).
     */
    public static void share(Activity activity, String author, String... links) {
        StringBuilder text = new StringBuilder(author);
        for (String link : links) {
            // For example, author "A" with links "x", "nolink", "y" gives the text "A\nx\ny".
            if (!"nolink".equals(link)) {
                text.append('\n').append(link);
            }
        }
        activity.startActivity(new Intent(activity, AlertActivity.class).putExtra("TYPE", AlertActivity.TYPE_SHARE)
                .putExtra(AlertActivity.EXTRA_TEXT, text.toString()));
    }

    /**
     * The notice is the same whether the billing check or a purchase attempt asks for it.
     */
    public static void showPlayServicesDialog(Activity activity, boolean onPurchase) {
        activity.startActivity(new Intent(activity, AlertActivity.class).putExtra("TYPE", AlertActivity.TYPE_PLAY_SERVICES)
                .putExtra(AlertActivity.EXTRA_TEXT, activity.getString(R.string.applib_play_services_missing)));
    }

    /**
     * Master mute: no sound and no music while it is set.
     */
    public static boolean isSoundMuted(Context context) {
        return getPreferences(context).getBoolean("MUTED", false);
    }

    public static void setSoundMuted(Context context, boolean muted) {
        putBoolean(context, "MUTED", muted);
    }

    /**
     * Sound effects.
     */
    public static boolean isSoundEnabled(Context context) {
        return getPreferences(context).getBoolean("SOUND", true);
    }

    public static void setSoundEnabled(Context context, boolean enabled) {
        putBoolean(context, "SOUND", enabled);
    }

    public static boolean isMusicEnabled(Context context) {
        return getPreferences(context).getBoolean("MUSIC", true);
    }

    /**
     * Switching music off stops the playing music; switching it on starts the raw sound resId,
     * unless it is 0.
     */
    public static void setMusicEnabled(Context context, boolean enabled, int resId) {
        // The preference is stored first, so playBackgroundSound below reads the new value.
        putBoolean(context, "MUSIC", enabled);
        if (!enabled) {
            stopBackgroundSound();
        } else if (resId != 0) {
            // The mute check still applies there: with "MUTED" set, music is switched on but
            // nothing plays until a later play call.
            playBackgroundSound(context, resId);
        }
    }

    /**
     * A screen with another sound than the playing one stops it.
     */
    public static void setBackgroundSound(int resId) {
        // Only stops the old sound; the new one is started by playBackgroundSound, which calls
        // this first.
        if (resId != backgroundSoundId) {
            stopBackgroundSound();
        }
    }

    /**
     * Loops the raw sound resId while music is on and sound is not muted; nothing happens while it
     * already plays.
     */
    public static void playBackgroundSound(Context context, int resId) {
        setBackgroundSound(resId);
        // Calling again with the id that is already playing does nothing; a different id has
        // already been stopped by setBackgroundSound, so a new player is created.
        if (backgroundPlayer == null && isMusicEnabled(context) && !isSoundMuted(context)) {
            backgroundPlayer = MediaPlayer.create(context, resId);
            // MediaPlayer.create returns null when the sound cannot be prepared; then nothing
            // plays and backgroundSoundId keeps its old value.
            if (backgroundPlayer != null) {
                backgroundSoundId = resId;
                backgroundPlayer.setLooping(true);
                backgroundPlayer.start();
            }
        }
    }

    public static void stopBackgroundSound() {
        if (backgroundPlayer != null) {
            // Releasing frees the player's resources, and nulling the field lets the next play
            // call create a fresh one.
            backgroundPlayer.release();
            backgroundPlayer = null;
        }
    }

    public static void stopMusic() {
        stopBackgroundSound();
    }

    public static boolean isAchievementsEnabled(Context context, boolean defaultValue) {
        return getPreferences(context).getBoolean("ACHIEVEMENTS", defaultValue);
    }

    public static void setAchievementsEnabled(Context context, boolean enabled) {
        putBoolean(context, "ACHIEVEMENTS", enabled);
    }

    /**
     * A feature switched by an int under its own key; any value but 0 turns it on.
     */
    public static boolean isFeatureEnabled(Context context, String key, int defaultValue) {
        // A stored 2 counts as on; a missing key with default 0 counts as off.
        return getPreferences(context).getInt(key, defaultValue) != 0;
    }

    /**
     * Interstitial ads follow the "Feat" bit 4 (splash ad) that the apps-for-you sync stores.
     */
    public static boolean isInterstitialEnabled(Context context) {
        // With nothing stored, the default 14 gives 14 & 4 = 4, so interstitials are on; a stored
        // 3 gives 0, so they are off.
        return (getPreferences(context).getInt("Feat", 14) & 4) == 4;
    }
}
