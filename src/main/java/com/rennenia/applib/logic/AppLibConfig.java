package com.rennenia.applib.logic;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.rennenia.applib.R;
import com.rennenia.applib.a4u.A4UDatabase;
import com.rennenia.applib.a4u.AdProvider;
import com.rennenia.applib.a4u.JSONParser;
import com.rennenia.applib.fa4u.FrontApp4You;

import org.json.JSONObject;

/**
 * Class for accessing configuration data stored in App files.
 *
 */
public class AppLibConfig {

    /**
     * Byte constant for Google Play apps.
     */
    public static final byte GOOGLE_PLAY_APP = 0;
    /**
     * Byte constant for Samsung apps.
     */
    public static final byte SAMSUNG_APP = 1;
    /**
     * Byte constant for Amazon apps.
     */
    public static final byte AMAZON_APP = 2;

    /**
     * Starts at -1; the constructor always sets it to one of the three store constants.
     */
    private byte appType = -1;
    private boolean initialized = true;

    private Context context;

    /**
     * Singleton; it keeps the context from the first call, and later calls ignore their context.
     */
    private static AppLibConfig instance = null;

    /**
     * Null when the country lookup is turned off in settings, "EN" while unknown; it is also
     * written by the background IP lookup.
     */
    String countryCode;

    private AppLibConfig(Context context) {
        this.context = context;
        // Without this lookup countryCode stays null, so the ad pickers skip their "pl" branch.
        if (Settings.isOnline(context)) {
            getCountryCode();
        }
        detectAppType();
    }

    /**
     * Method for receiving AppLibConfig instance.
     *
     * @param context - any application context.
     * @return instance of AppLibConfig, providing information about configuration.
     */
    public static AppLibConfig getInstance(Context context) {
        if (instance != null)
            return instance;
        instance = new AppLibConfig(context);
        return instance;
    }


    /**
     * Provides information, if this application is Google Play, Samsung or Amazon.
     *
     * @return One of three types: GOOGLE_PLAY_APP, SAMSUNG_APP or AMAZON_APP.
     */
    public byte getAppType() {
        return appType;
    }

    /**
     * Method returns name of the application.
     *
     * @return Application string name given in manifest.
     */
    public String getAppName() {
        ApplicationInfo app = context.getApplicationInfo();
        int labelRes = app.labelRes;
        return labelRes == 0 ? app.nonLocalizedLabel.toString() : context.getString(labelRes);
    }

    /**
     * Requires "ca-app-pub-", 16 digits, a slash and 10 digits, e.g.
     * "ca-app-pub-1234567890123456/1234567890".
     */
    private final String adPubIdPattern = "ca\\-app\\-pub\\-\\d{16}\\/\\d{10}";
    private final String admobUnitIdKey = "applib_admob_unit_id";
    private final String interstitialIdKey = "applib_interstitial_id";

    /**
     * Method picks the banner ad provider from the database, falling back to the Admob unit id from resources.
     *
     * @return Banner ad provider.
     */
    public AdProvider getBannerProvider() {
        // Any exception while reading providers falls through to the resource-based default.
        try {
            AdProvider[] providers = A4UDatabase.getBannerProviders(context);
            if (providers != null) {
                // Lower-cased substring match, so any code containing "pl" prefers the first "VM"
                // provider.
                if (countryCode != null
                        && countryCode.toLowerCase().contains("pl")) {
                    for (AdProvider provider : providers) {
                        if (provider.adProvider.equals("VM"))
                            return provider;
                    }
                }
                // Only "AM" providers whose pubId matches the pattern are accepted; others are
                // ignored.
                for (AdProvider provider : providers) {
                    if (provider.adProvider.equals("AM")
                            && provider.pubId.matches(adPubIdPattern)) {
                        return provider;
                    }
                }
            }
        } catch (Exception e) {
        }
        // Default provider built from the resource, which is an empty string when missing.
        String pubId = getStringResource(admobUnitIdKey,
                "Admob banner Id");
        return new AdProvider("AM", "BA", pubId,
                10000L);
    }

    /**
     * Same selection as the banner picker, but reads interstitial providers and falls back to the
     * interstitial resource with type "IN".
     */
    public AdProvider getInterstitialProvider() {
        try {
            AdProvider[] providers = A4UDatabase.getInterstitialProviders(context);
            if (providers != null) {
                if (countryCode != null
                        && countryCode.toLowerCase().contains("pl")) {
                    for (AdProvider provider : providers) {
                        if (provider.adProvider.equals("VM"))
                            return provider;
                    }
                }
                for (AdProvider provider : providers) {
                    if (provider.adProvider.equals("AM")
                            && provider.pubId.matches(adPubIdPattern)) {
                        return provider;
                    }
                }
            }
        } catch (Exception e) {
        }
        String pubId = getStringResource(interstitialIdKey,
                "Admob banner Id");
        return new AdProvider("AM", "IN", pubId,
                10000L);
    }


    private final String googlePlayLinkKey = "applib_google_play_link";

    /**
     * Method returns Google Play link from string resources.
     *
     * @return Google Play link or "nolink" if not found.
     */
    public String getPrimaryLink() {
        return getStringOrDefault(googlePlayLinkKey,
                "Google Play link", "nolink");
    }


    private final String samsungAppsLinkKey = "applib_samsung_apps_link";

    /**
     * Method returns Samsung Apps link if exists.
     *
     * @return Link to Samsung Apps application. Default value is "nolink".
     */
    public String getSecondaryLink() {
        return getStringOrDefault(samsungAppsLinkKey,
                "Samsung Apps link", "nolink");
    }


    private final String appStoreLinkKey = "applib_appstore_link";

    /**
     * Method returns AppStore link from string resources.
     *
     * @return AppStore link or "nolink" if not found.
     */
    public String getTertiaryLink() {
        return getStringOrDefault(appStoreLinkKey,
                "AppStore link", "nolink");
    }


    private final String winPhoneLinkKey = "applib_winphone_link";

    /**
     * Method returns Windows Phone link from string resources.
     *
     * @return Windows Phone link or "nolink" if not found.
     */
    public String getQuaternaryLink() {
        return getStringOrDefault(winPhoneLinkKey,
                "Windows Phone link", "nolink");
    }


    private final String authorNameKey = "applib_author_name";

    /**
     * Method returns the author's name, shown with the share links.
     *
     * @return Author name from string resources or "Sample Studio" if not found.
     */
    public String getAuthorName() {
        return getStringOrDefault(authorNameKey,
                "Author name", "Sample Studio");
    }


    private final String appMarketLinkKey = "applib_app_market_link";

    /**
     * Method returns application market aware link from resources.
     *
     * @return Value for key "applib_app_market_link" or empty string if not found.
     */
    public String getAppMarketLink() {
        return getStringResource(appMarketLinkKey,
                "Market link");
    }

    /**
     * Method returns app store link for current market.
     *
     * @return Google Play details link for this package, or the store link resource for other markets.
     */
    public String getMarketUrl() {
        return appType == GOOGLE_PLAY_APP ? "https://market.android.com/details?id="
                + context.getPackageName() : context.getString(R.string.K);
    }


    private final String appRsaKey = "applib_app_rsa";

    private final String adblockIdKey = "applib_app_adblock";

    private final String premiumIdKey = "applib_app_premium";


    /**
     * Parameters wrapper class for billing configuration.
     */
    private class BillingConfiguration implements BillingConfig {

        /**
         * Never null after construction: each value is the resource or an empty string when
         * missing.
         */
        private String rsaKey = "";
        private String adblockId = "";
        private String premiumId = "";

        /**
         * Contructor of configuration class.
         *
         * @param config - getString source of configuration.
         */
        public BillingConfiguration(AppLibConfig config) {

            rsaKey = config.getStringResource(appRsaKey,
                    "App Public Key for Billing");
            adblockId = config.getStringResource(adblockIdKey,
                    "Adblock id for Billing");
            premiumId = config.getStringResource(premiumIdKey,
                    "Premium id for Billing");
        }

        @Override
        public String getRsaKey() {
            return rsaKey;
        }

        @Override
        public String getAdblockId() {
            return adblockId;
        }

        @Override
        public String getPremiumId() {
            return premiumId;
        }
    }


    private final String samsungAdblockGroupIdKey = "applib_samsung_adblock_group_id";

    /**
     * Method for App Samsung Iap product group id.
     *
     * @return Samsung IAP adblock group id or empty string if not found.
     */
    public String getBuyGroupId() {
        return getStringResource(samsungAdblockGroupIdKey,
                "Samsung IAP Adblock group ID");
    }


    private final String samsungAdblockItemIdKey = "applib_samsung_adblock_item_id";

    /**
     * Method for App Samsung Iap product id.
     *
     * @return Samsung IAP adblock item id or empty string if not found.
     */
    public String getBuyItemId() {
        return getStringResource(samsungAdblockItemIdKey,
                "Samsung IAP Adblock item ID");
    }


    /**
     * Method fetching app_icon from resources.
     *
     * @return Id of resource containing app icon.
     */
    public int getAppIconId() {
        // Returns -1 when this app's own package cannot be looked up.
        int iconId;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), 0);
            iconId = info.icon;
        } catch (PackageManager.NameNotFoundException e) {
            logError("App Icon not found exception. "
                    + "Please add icon to your app or/and overide method "
                    + "com.rennenia.applib.activity.BaseActivity.getAppIconID");
            iconId = -1;
        }
        return iconId;
    }

    /**
     * Method returning Name of the store this app uses to distribute itself.
     *
     * @return Name of the AppStore where app is distributed.
     */
    public String getStoreName() {
        // Any type other than SAMSUNG_APP or AMAZON_APP takes the last branch.
        return context.getString(appType == SAMSUNG_APP ? R.string.W : (appType == AMAZON_APP ? R.string.R : R.string.p));
    }

    /**
     * Method returning resource id of AppStore icon. <br />
     * Function fetches resources from AppLib module to return icon of AmazonApps, SamsungApps or GooglePlay, depending on ATYPE of application.
     *
     * @return Resource id of small icon representing the store of this application.
     */
    public int getAppIconRes() {
        return appType == SAMSUNG_APP ? R.drawable.m : (appType == AMAZON_APP ? R.drawable.a : R.drawable.g);
    }


    /**
     * Method for inner class giving global access to payment properties for all modules from this package.<br />
     *<p>
     * Inner class is necessary to use this class as resources getString and therefor to send errors to Logcat.
     * @return New instance of BillingConfiguration class containing payment proporties.
     */
    public BillingConfig getBillingConfig() {
        // A new instance on each call, reading the resources at that moment.
        return new BillingConfiguration(this);
    }

    /**
     * Method for inner class giving global access to App For You properties for all initialization of App For You.<br />
     *<p>
     * Inner class is necessary to use this class as resources getString and therefor to send errors to Logcat.
     * @return New instance of App4UInitConf class containing App For You properties.
     */
    public AppsForYouConfig getAppsForYouConfig() {
        return new App4UInitConf(this);
    }


    private final String app4uNamesKey = "applib_app4u_names";
    private final String app4uDescsKey = "applib_app4u_descs";
    private final String app4uLinksKey = "applib_app4u_links";
    private final String app4uIconsKey = "applib_app4u_icons";

    /**
     * Wrapper class for AppLib Apps4You Promotions module.
     */
    private class App4UInitConf implements AppsForYouConfig {

        /**
         * Any array may be null when its resource is missing; iconIds stays null without icon
         * names. Lengths are not checked against each other.
         */
        private String[] names;
        private String[] descriptions;
        private String[] links;
        private int[] iconIds;
        final AppLibConfig config;

        /**
         * Constructor of App4UInitConf
         * @param config - configuration passed as String source.
         */
        public App4UInitConf(AppLibConfig config) {
            this.config = config;
            names = config.getStringArrayResource(app4uNamesKey, "App4You Apps Names");
            descriptions = config.getStringArrayResource(app4uDescsKey, "App4You Apps Descriptions");
            links = config.getStringArrayResource(app4uLinksKey, "App4You Apps Links");
            String[] iconNames = config.getStringArrayResource(app4uIconsKey, "App4You Apps Icons files names");
            if (iconNames != null) {
                iconIds = new int[iconNames.length];

                for (int i = 0; i < iconIds.length; i++) {
                    // getIdentifier returns 0 for an unknown name, so a missing icon gives id 0.
                    iconIds[i] = config.getDrawableId(iconNames[i], "Apps4You App icon drawables");
                }
            }
        }


        @Override
        public String[] getNames() {
            return names;
        }

        @Override
        public String[] getDescriptions() {
            return descriptions;
        }

        @Override
        public String[] getLinks() {
            return links;
        }

        @Override
        public int[] getIconIds() {
            return iconIds;
        }
    }


    private final String frontApp4uIdsKey = "applib_frontapp4u_ids";
    private final String frontApp4uLinksKey = "applib_frontapp4u_links";
    private final String frontApp4uImgsKey = "applib_frontapp4u_imgs";
    private final String adRotatorIndexKey = "ad_rotatror_index";

    /**
     * Method for picking Front Apps4You content from configuration.
     *
     * @param context - any context for accessing preferences.
     * @return Picked item from list of promoted applications.
     */
    public FrontApp4You pickFrontApp4You(Context context) {
        FrontApp4You toReturn = null;
        String[] ids = getStringArrayResource(
                frontApp4uIdsKey, "IDs for FrontApps4You");

        String[] urls = getStringArrayResource(
                frontApp4uLinksKey, "Links for FrontApps4You");
        String[] imgs = getStringArrayResource(
                frontApp4uImgsKey, "Icons for FrontApps4You");


        // All three arrays must exist and share one non-zero length; otherwise a warning is logged
        // and null returned.
        if (urls != null && imgs != null && ids != null && urls.length == imgs.length && urls.length == ids.length && urls.length != 0) {

            // Stored rotation index; an out-of-range value wraps to 0, e.g. 3 entries and stored 3
            // gives position 0.
            int pos = Settings.getPreferences(context).getInt(adRotatorIndexKey, 0);
            if (pos >= urls.length)
                pos = 0;
            int resId = getDrawableId(imgs[pos], "Icon " + imgs[pos] + " from FrontApps4You config");
            // The app is still returned when decoding fails, with a null icon.
            Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), resId);
            if (bmp == null) {
                logWarning("Failed to load Icon " + imgs[pos] + " from FrontApps4You config");
            }
            // Stores pos + 1, which may equal the length; the wrap happens on the next read.
            Settings.getPreferences(context).edit()
                    .putInt(adRotatorIndexKey, pos + 1).commit();
            // The link entry goes into the title field.
            toReturn = new FrontApp4You(ids[pos], urls[pos], bmp);
        } else {
            logWarning("WRONG FrontApps4You Config");
        }
        return toReturn;
    }

    private final String isSamsungAppKey = "applib_is_samsung_app";

    /**
     * Check, if it is Samsung Apps version of application.
     *
     * @return true if the Samsung Apps marker string resource exists, else false.
     */
    public boolean isSamsungApp() {
        try {
            // Only the presence of the marker resource matters; its value is unused. getString(0)
            // on an unknown name throws NotFoundException.
            String isSamsung = context.getString(context.getResources().getIdentifier(isSamsungAppKey, "string", context.getPackageName()));
        } catch (Resources.NotFoundException e) {
            return false;
        }
        return true;
    }

    private final String isAmazonAppKey = "applib_is_amazon_app";

    /**
     * Check, if it is Amazon Apps version of application.
     *
     * @return true if the Amazon Apps marker string resource exists, else false.
     */
    public boolean isAmazonApp() {
        try {
            String isAmazon = context.getString(context.getResources().getIdentifier(isAmazonAppKey, "string", context.getPackageName()));
        } catch (Resources.NotFoundException e) {
            return false;
        }
        return true;
    }


    public static void logError(String message) {
        Log.e("AppLib Config Loader", "AppLib Error: " + message);
    }

    public static void reportMissingString(String key, String description) {
        logError(description
                + " not found. Please add <string name=\"" + key
                + "\">YOUR VALUE<string> into \"applib.xml\" in your resources or override method");
    }

    public static void reportMissingStringArray(String key, String description) {
        logError(description
                + " not found. Please add <string-array name=\"" + key
                + "\"><item>YOUR VALUE</item><string> into \"applib.xml\" in your resources or override method");
    }

    public static void reportMissingDrawable(String key, String description) {
        logError(description
                + " not found. Please add drawable named \"" + key
                + "\" into your resources or override method");
    }

    public static void logWarning(String message) {
        Log.w("AppLib Config Loader", "AppLib Warning: " + message);
    }

    /**
     * Returns 0 when the name does not resolve.
     */
    final int getDrawableId(String fileName, String icoDescription) {
        int resId = 0;
        try {
            resId = context.getResources().getIdentifier(fileName, "drawable", context.getPackageName());
        } catch (Resources.NotFoundException e) {
            reportMissingDrawable(fileName, icoDescription);
        }
        return resId;
    }

    final String getStringResource(String key, String description) {
        String stringResource;
        try {
            stringResource = context.getString(context.getResources().getIdentifier(key, "string", context.getPackageName()));
        } catch (Resources.NotFoundException e) {
            reportMissingString(key, description);
            stringResource = "";
        }
        return stringResource;
    }

    private String getStringOrDefault(String key, String description, String defaultResource) {
        String stringResource;
        try {
            stringResource = context.getString(context.getResources().getIdentifier(key, "string", context.getPackageName()));
        } catch (Resources.NotFoundException e) {
            reportMissingString(key, description);
            stringResource = defaultResource;
        }
        return stringResource;
    }


    /**
     * Returns null when the array is missing, so callers must check for null.
     */
    final String[] getStringArrayResource(String key, String description) {
        String[] resource;
        try {

            resource = context
                    .getResources()
                    .getStringArray(
                            context.getResources().getIdentifier(key, "array",
                                    context.getPackageName()));
        } catch (Resources.NotFoundException e) {
            reportMissingStringArray(key, description);
            resource = null;
        }
        return resource;
    }


    /**
     * The Samsung marker wins if both markers exist; with neither, the app counts as Google Play.
     */
    private void detectAppType() {
        if (isSamsungApp()) {
            appType = SAMSUNG_APP;
        } else if (isAmazonApp()) {
            appType = AMAZON_APP;
        } else {
            appType = GOOGLE_PLAY_APP;
        }
    }


    /**
     * Returns the network country code; when it is unknown, "EN" is used and a lookup by IP is started.
     */
    public String getCountryCode() {
        // Codes shorter than two characters count as unknown and are looked up again.
        if (countryCode == null || countryCode.length() < 2) {
            TelephonyManager operator = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            String code;
            if (operator != null) {
                code = operator.getNetworkCountryIso();
            } else {
                code = "";
            }
            // "EN" is set at once so callers get a value; the async lookup may replace it later.
            if (code == null || code.length() < 2) {
                this.countryCode = "EN";
                CountryFromIP country = new CountryFromIP(this);
                country.execute();
            } else {
                this.countryCode = code;
            }
        }
        return countryCode;
    }

    /**
     * Background country lookup by public IP; only codes of two or more characters replace
     * countryCode, and any failure leaves "EN".
     */
    class CountryFromIP extends AsyncTask<Void, Void, Void> {
        final AppLibConfig config;

        CountryFromIP(AppLibConfig config) {
            this.config = config;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONObject result = new JSONParser()
                        .getJSONFromUrl("http://ip-api.com/json");
                String code = result.getString("countryCode");
                if (code != null && code.length() > 1) {
                    // Written from the background thread, so earlier callers may already have read
                    // "EN".
                    countryCode = code;
                }
            } catch (Exception e) {
                // Nothing special to do here.
            }

            return null;
        }
    }
}
