package com.taltavik.riextensions;

import android.app.ActivityManager;
import android.content.Context;

import com.taltavik.ext_gamemanager.ExtensionGDX;
import com.taltavik.ext_gamemanager.assetbundles.AssetsBundleManager;
import com.taltavik.riextensions.admanager.AdManager;
import com.taltavik.riextensions.admanager.AdManagerEvents;
import com.taltavik.riextensions.analytics.analyticsri.RIAnalyticsAgent;
import com.taltavik.riextensions.analytics.analyticsri.RIAnalyticsHelper;
import com.taltavik.riextensions.iap.IAP;
import com.taltavik.riextensions.iap.IAPProduct;
import com.taltavik.riextensions.privacy.PermissionManager;
import com.taltavik.riextensions.utilities.Debug;
import com.taltavik.riextensions.utilities.DictionaryKeyValue;
import com.taltavik.riextensions.utilities.Utility;
import com.unity3d.player.UnityPlayer;

public class UnityWrapper implements AdManagerEvents {

    private static UnityWrapper instance = null;
    private static Object layoutObject;
    private static Object contextObject;
    private static Context applicationContext;
    static final String AD_START = "start";
    static final String AD_MIDDLE = "middle";
    static final String VIDEO_AD_SPOT1 = "video_1";
    static final String VIDEO_AD_SPOT2 = "video_2";
    public static boolean debugMode = false;

    /**
     * Downloads every ad spot that is not downloaded yet.
     */
    public static void cacheAd() {
        if (!AdManager.isDownloaded(VIDEO_AD_SPOT1)) {
            AdManager.downloadAd(VIDEO_AD_SPOT1);
        }
        if (!AdManager.isDownloaded(VIDEO_AD_SPOT2)) {
            AdManager.downloadAd(VIDEO_AD_SPOT2);
        }
        if (!AdManager.isDownloaded(AD_START)) {
            AdManager.downloadAd(AD_START);
        }
        if (!AdManager.isDownloaded(AD_MIDDLE)) {
            AdManager.downloadAd(AD_MIDDLE);
        }
    }

    /**
     * Method to check if Video Ad is Available.
     * Sends "true" or "false" to Unity.
     */
    public static void checkVideoAvailiblityRequest() {
        boolean isAvailible = !getDownloadedVideoAdSpot().isEmpty();
        UnityPlayer.UnitySendMessage("RI-obj", "VideoAdsAvailible", isAvailible + "");
    }

    /**
     * Method to show Ad.
     * Falls back to any downloaded interstitial, otherwise reports a timeout.
     */
    public static void showCachedAd(String spot) {
        // Any spot name containing "video" takes this branch, and the requested name is not used
        // after that. The first downloaded video spot is shown, with VIDEO_AD_SPOT1 ahead of
        // VIDEO_AD_SPOT2.
        if (spot.contains("video")) {
            String availableVideoAd = getDownloadedVideoAdSpot();

            if (availableVideoAd.equals(VIDEO_AD_SPOT1)) {
                AdManager.showAd(VIDEO_AD_SPOT1);
            } else if (availableVideoAd.equals(VIDEO_AD_SPOT2)) {
                AdManager.showAd(VIDEO_AD_SPOT2);
            } else {
                UnityWrapper.getInstance().onReturnFromAdTimeout();
            }
        } else if (spot.equals(AD_START) && AdManager.isDownloaded(AD_START)) {
            AdManager.showAd(AD_START);
        } else if (spot.equals(AD_MIDDLE) && AdManager.isDownloaded(AD_MIDDLE)) {
            AdManager.showAd(AD_MIDDLE);
        } else {
            if (AdManager.isDownloaded(AD_START)) {
                AdManager.showAd(AD_START);
            } else if (AdManager.isDownloaded(AD_MIDDLE)) {
                AdManager.showAd(AD_MIDDLE);
            } else {
                UnityWrapper.getInstance().onReturnFromAdTimeout();
            }
        }
        // Requests a download for whichever spots are no longer downloaded, such as the one just
        // shown.
        cacheAd();
    }

    /**
     * Fetch IAP pricing for the given SKUs.
     */
    public static void fetchIAPPricing(String[] skus) {
        IapUnityClient.fetchIAPPricing(skus);
    }

    /**
     * @param sku SKU to be verified
     *            Calls back - sku,false / productId,true
     */
    public static void checkIfSkuIsValid(final String sku) {
        logInDebugMode("checkIfSkuIsValid: " + sku);
        // The lookup runs on a new thread, so the caller gets no return value; the answer reaches
        // Unity only through OnReturnFromSkuValidation.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if(sku != null && !sku.trim().isEmpty()){
                        IAPProduct[] product = IAP.getProductInfoById(new String[]{sku});

                        // An unknown SKU leaves its slot null
                        if (product != null && product.length != 0 && product[0] != null) {
                            for (IAPProduct p : product) {
                                if (p != null) {
                                    // One "productId,true" message is sent for each non-null
                                    // product returned, so a single SKU can produce several
                                    // replies.
                                    UnityPlayer.UnitySendMessage("RI-obj", "OnReturnFromSkuValidation", p.productId + ",true");
                                }
                            }
                        } else {
                            UnityPlayer.UnitySendMessage("RI-obj", "OnReturnFromSkuValidation", sku + ",false");
                        }
                    }else{
                        // A null, empty or blank SKU is reported as invalid without a lookup; a
                        // null SKU is sent as "null,false".
                        UnityPlayer.UnitySendMessage("RI-obj", "OnReturnFromSkuValidation", sku + ",false");
                    }
                } catch (Exception e) {
                    // An exception here is only printed, so Unity gets no validation reply at all
                    // for that SKU.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * @param sku SKU to be verified
     * @return always false
     */
    public static boolean isSubscriptionActive(String sku) {
        return false;
    }

    /**
     * Method to Save Dynamic IAP Response
     *
     * @param dynamicResponseString DynamicResponseString
     */
    public static void saveDynamicIapSuccess(String dynamicResponseString) {
        // The key is "Dynamic_" followed by the whole response string, and the stored value is
        // always "true".
        Utility.saveData("Dynamic_" + dynamicResponseString, "true");
        logInDebugMode("Dynamic IAP saved");
    }

    /*
    Get available memory of the device in MB.
   */
    private static long getFreeMemory() {
        try {
            // applicationContext is set only by setLayoutAndContextObjects. If that has not run,
            // the null dereference is caught and 0 is returned, the same value as any other
            // failure.
            ActivityManager activityManager = (ActivityManager) applicationContext.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            // 1048576 is 1024 × 1024 bytes per MB, and integer division drops the remainder:
            // 3221225472 bytes gives 3072 MB.
            long availableInMb = memoryInfo.availMem / 1048576L;
            logInDebugMode("getFreeMemory" + availableInMb);
            return availableInMb;
        } catch (Exception e) {
            return 0L;
        }
    }

    /*
    Check Low Memory
   */
    private static boolean getLowMemory() {
        try {
            ActivityManager activityManager = (ActivityManager) applicationContext.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            logInDebugMode("getLowMemory" + memoryInfo.lowMemory);
            return memoryInfo.lowMemory;
        } catch (Exception e) {
            return false;
        }
    }

    /*
    Get Total Installed Memory of Device in MB.
   */
    private static long getTotalMemory() {
        try {
            ActivityManager activityManager = (ActivityManager) applicationContext.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            long totalInMb = memoryInfo.totalMem / 1048576L;
            logInDebugMode("getTotalMemory" + totalInMb);
            logInDebugMode("lowMemory" + memoryInfo.lowMemory);
            return totalInMb;
        } catch (Exception e) {
            return 0L;
        }
    }

    /*
    Get Used Memory of Device in MB.
   */
    private static long getUsedMemory() {
        try {
            ActivityManager activityManager = (ActivityManager) applicationContext.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            // Used memory is derived as total minus available. For example, 4096 MB total with
            // 1024 MB available reports 3072 MB.
            long usedInMb = (memoryInfo.totalMem - memoryInfo.availMem) / 1048576L;
            logInDebugMode("getUsedMemory" + usedInMb);
            return usedInMb;
        } catch (Exception e) {
        return 0L;
        }
    }

    /*
    Sends total and used memory in MB to Unity.
   */
    public static void getMemoryInfoFromWrapper() {
        logInDebugMode("getMemoryInfoFromWrapper");
        // Unity receives "total:used" in MB, for example "3072:1024". A failed read shows up as 0
        // in its field.
        UnityPlayer.UnitySendMessage("RI-obj", "OnGetMemoryInfoFromWrapper", getTotalMemory() + ":" + getUsedMemory());
    }

    /**
     * Lazily creates the shared ad listener instance.
     */
    private static UnityWrapper getInstance() {
        // The instance is created on first use, by either an ad fallback or initialization, and
        // the same one is reused afterwards.
        if (instance == null) instance = new UnityWrapper();
        return instance;
    }

    /**
     * Method to start the purchase of a product.
     */
    public static void initiateIAPPurchase(String product) {
        IapUnityClient.initiateIAPPurchase(product);
    }

    /**
     * Method to refresh the purchased products from IAP.
     */
    public static void refreshPurchasedProductsList() {}

    /**
     * Method to check subscription ids.
     *
     * @param subscriptionIds subscription ids
     * @return empty string
     */
    public static String getSubscriptionOutputIds(String subscriptionIds) {
        return "";
    }


    /**
     * Method to Get the Active IAP subscriptions details of user.
     *
     * @return empty string
     */
    public static String getActiveSubscriptionIds() {
    return "";
    }

    /**
     * Initializes the extensions and sends memory, launch and session details to Unity.
     *
     * @param extensionId   Extension keys as key=value pairs separated by &&
     * @param extensionData Remote config default values as key=value pairs separated by &&
     */
    public static void initializeUnity(final String extensionId, final String extensionData) {
        // Both dictionaries are parsed on the calling thread, before the UI-thread work is queued.
        final DictionaryKeyValue extensionKeysDictionary = getDictionaryKeyValueFromString(extensionId);
        logInDebugMode("extensionKeysDictionary size: " + extensionKeysDictionary.getAllKeys().length);
        final DictionaryKeyValue remoteDefaultValuesDictionary = getDictionaryKeyValueFromString(extensionData);
        logInDebugMode("remoteDefaultValuesDictionary size: " + remoteDefaultValuesDictionary.getAllKeys().length);
        Utility.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                ExtensionGDX.gameClientInterface = new ExtensionGameClientInterface();
                IapUnityClient.init();
                // contextObject and layoutObject are passed on as last stored, so
                // setLayoutAndContextObjects has to be called before this method.
                ExtensionManager.initStatic(contextObject, extensionKeysDictionary, layoutObject);
                // contextObject is cast to Context here, so it has to be an Android Context.
                RIAnalyticsHelper.setHelperClient(new AnalyticsClientImpl((Context) contextObject));
                AssetsBundleManager.setIsDisabled(true);
                ExtensionManager.init();
                // From this point AdManager callbacks reach the shared UnityWrapper instance,
                // which forwards them to Unity.
                AdManager.setListener(UnityWrapper.getInstance());
                AnalyticsClientUnity.init(remoteDefaultValuesDictionary);
                String memoryDetails = UnityWrapper.getTotalMemory() + ":" + UnityWrapper.getUsedMemory();
                // Unity gets colon-separated fields in this order: total MB, used MB, launch
                // count, UUID, session start, device model, device sub-model, current day and
                // first session start.
                UnityPlayer.UnitySendMessage("RI-obj", "OnExtensionInitialized", memoryDetails + ":" + ExtensionManager.launchCount + ":" + Utility.getUUID() + ":" + RIAnalyticsAgent.getSessionStartTimeStamp() + ":" + RIAnalyticsHelper.getDeviceModel() + ":" + RIAnalyticsHelper.getDeviceSubModel() + ":" + ExtensionManager.currentDay + ":" + RIAnalyticsAgent.getFirstSessionStartTimeStamp());
            }
        });
    }

    /**
     * Method to convert string into dictionary object.
     */
    private static DictionaryKeyValue getDictionaryKeyValueFromString(String extensionKeysString) {
        // Pairs are split on "&&" and each pair on "=", so "a=1&&b=2" gives a→1 and b→2. A pair
        // with no "=" throws on index 1 and is skipped, so an empty input string yields an empty
        // dictionary rather than an error.
        String[] keyValuePairs = extensionKeysString.split("&&");
        logInDebugMode("keyValuePairs size: " + keyValuePairs.length);
        String key = "";
        String value = "";
        DictionaryKeyValue extensionKeysDictionary = new DictionaryKeyValue();
        for (String keyValuePair : keyValuePairs) {
            try {
                String[] keyValueArray = keyValuePair.split("=");
                key = keyValueArray[0];
                value = keyValueArray[1];
                extensionKeysDictionary.put(key, value);
            } catch (Exception e) {
                logInDebugMode("Error parsing key-value pair: " + e.getMessage());
            }
        }
        return extensionKeysDictionary;
    }

    /**
     * Method for checking Internet connection.
     *
     * @return "true" or "false"
     */
    public static String isInternetConnected() {
        // The result is returned as the text "true" or "false" rather than a boolean.
        return Utility.isInternetConnected() + "";
    }

    /**
     * Method for Setup ContextObject, UnityActivity and Context.
     */
    public static void setLayoutAndContextObjects(Object layoutObject, Object contextObject, Context context) {
        UnityWrapper.layoutObject = layoutObject;
        UnityWrapper.contextObject = contextObject;
        UnityWrapper.applicationContext = context;
    }

    /**
     * Method for log in any Analytic Events.
     *
     * @param eventName: Event name.
     * @param keyValues: Key-Values.
     */
    public static void logCustomEvent(Object eventName, Object keyValues) {
        // Unlike the extension strings, entries here alternate key and value with no "=":
        // "level&&3&&mode&&hard" gives level→3 and mode→hard. The bound of length - 1 keeps a
        // trailing key without a value from being read.
        String[] keysAndValues = ((String) keyValues).split("&&");
        DictionaryKeyValue dictionary = new DictionaryKeyValue();
        for (int i = 0; i < keysAndValues.length - 1; i++) {
            try {
                String key = keysAndValues[i];
                // The index advances twice per pass, once here and once in the loop header, so
                // each pass consumes one key and one value.
                i++;
                String value = keysAndValues[i];
                dictionary.put(key, value);
            } catch (Exception e) {}
        }
        AnalyticsClientUnity.logEvent((String) eventName, dictionary);
    }

    /**
     * Sends the activity focus state to Unity.
     */
    public static void setFocus(String focus) {
        UnityPlayer.UnitySendMessage("RI-obj", "OnActivityFocus", focus);
    }

    /**
     * Method for log in Home_Press.
     *
     * @param eventName: EventKey.
     * @param customData: CustomData.
     */
    public static void logHomeButtonPressEvent(Object eventName, Object customData) {
        AnalyticsClientUnity.logHomePressed((String) eventName, (String) customData);
    }

    /**
     * Method for Debugging.
     */
    public static void logInDebugMode(String message) {
        if (debugMode) {
            Debug.print("<<UnityWrapper>> :" + message);
        }
    }

    /**
     * @param viewAreaForIPhoneX first view area value passed to the promo client
     * @param viewAreaForAndroid second view area value passed to the promo client
     * @param informUnityOnHome  not used
     */
    public static void initializePromoAd(int viewAreaForIPhoneX, int viewAreaForAndroid, boolean informUnityOnHome) {
        // Promo initialization runs on a new thread, so this returns before PromoAdClient.init
        // finishes.
        new Thread(() -> PromoAdClient.init(viewAreaForIPhoneX, viewAreaForAndroid)).start();
    }

    /**
     * Forwards media input to Unity.
     *
     * @param mediaInput Input data
     */
    public static void sendMediaInput(String mediaInput) {
        // This line prints whatever debugMode is set to; the next line prints only in debug mode.
        Debug.print("<<KEY>> " + mediaInput);
        logInDebugMode("SendMediaInput " + mediaInput);
        UnityPlayer.UnitySendMessage("RI-obj", "SendMediaInput", mediaInput);
    }

    /**
     * Method for onPromoAdUnhidden.
     *
     * @param promoId of promo unhidden
     */
    public static void onPromoAdUnhidden(int promoId) {
        UnityPlayer.UnitySendMessage("RI-obj", "OnPromoAdUnhidden", Integer.toString(promoId));
    }

    /**
     * Method for showing the privacy policy dialog.
     */
    public static void showPrivacyPolicy() {
        PermissionManager.showPolicyDialogWebView(true);
        logInDebugMode("Privacy policy shown");
    }

    /**
     * Method to tell whether the privacy policy button is required.
     *
     * @return "true" or "false"
     */
    public static String shouldShowPrivacyButton() {
        return Utility.shouldShowConsent() + "";
    }

    /**
     * Sends OnRecentAppsPressed to Unity.
     */
    public static void onRecentAppsPressed() {
        UnityPlayer.UnitySendMessage("RI-obj", "OnRecentAppsPressed", "");
    }

    /**
     * The Callback when user presses HOME button.
     * Sends OnHomePressed to Unity.
     */
    public static void onHomePressed() {
        UnityPlayer.UnitySendMessage("RI-obj", "OnHomePressed", "");
    }

    /**
     * Sends device metrics to Unity as comma separated values.
     */
    public static void onDeviceMetricsSent(float _devX, float _devY, float _rX, float _rY) {
        // The values are sent in the order device X, device Y, rX, rY, separated by commas.
        UnityPlayer.UnitySendMessage("RI-obj", "OnDeviceMetricsReceived", _devX + "," + _devY + "," + _rX + "," + _rY);
    }

    /**
     * Sends OnRemoteConfigInitialized to Unity.
     */
    public static void sendRemoteConfigInitializedCallback(String input){
        UnityPlayer.UnitySendMessage("RI-obj", "OnRemoteConfigInitialized", input);
    }

    /**
     * boolean flag to enable/disable debug observables
     */
    public static void setDebugMode(boolean enabled){
        UnityWrapper.debugMode = enabled;
        // The change is printed whether or not debug mode is on, so turning it off is logged as
        // well.
        Debug.print("<<UnityWrapper>> :Debug mode: " + enabled);

    }

    /**
     * Does nothing.
     *
     * @param skus SKUs
     */
    public static void getIAPPrice(String[] skus) {
    }

    /**
     * Method to initiate promo ad show.
     *
     * @param promoId of promo to be shown
     */
    public static void showPromoAd(int promoId) {
        PromoAdClient.getInstance().showPromo(promoId);
    }

    /**
     * Method to load a promo ad.
     *
     * @param promoId of promo to be loaded
     */
    public static void loadPromoAd(int promoId) {
        PromoAdClient.getInstance().loadPromo(promoId);
    }

    /**
     * Method to initiate promo ad hide.
     */
    public static void hidePromoAd() {
        PromoAdClient.getInstance().hidePromoAd();
    }

    /**
     * Method to initiate promo ad unhide.
     */
    public static void unhidePromoAd() {
        PromoAdClient.getInstance().unhidePromoAd();
    }

    /**
     * Method to initiate promo ad close.
     */
    public static void closePromoAd() {
        PromoAdClient.getInstance().closePromoAd();
    }

    /**
     * Method for onPromoAdHidden.
     */
    public static void onPromoAdHidden() {
        UnityPlayer.UnitySendMessage("RI-obj", "OnPromoAdHidden", "");
    }

    /**
     * Method for onPromoAdLoaded.
     *
     * @param promoId of promo loaded
     */
    public static void onPromoAdLoaded(int promoId) {
        UnityPlayer.UnitySendMessage("RI-obj", "OnPromoAdLoaded", Integer.toString(promoId));
    }

    /**
     * Method for onPromoAdShown.
     *
     * @param promoId                   of promo shown
     * @param promoWidthRelativeToTriWidth of promo
     * @param promoHeightRelativeToTriWidth of promo
     * @param promoNormalizedX              of promo
     * @param promoNormalizedY              of promo
     */
    public static void onPromoAdShown(int promoId, float promoWidthRelativeToTriWidth,
                                       float promoHeightRelativeToTriWidth, float promoNormalizedX,
                                       float promoNormalizedY) {
        // The payload is five comma-separated values: id, relative width, relative height,
        // normalized X and normalized Y.
        UnityPlayer.UnitySendMessage("RI-obj", "OnPromoAdShown", promoId + "," +
                promoWidthRelativeToTriWidth + "," + promoHeightRelativeToTriWidth + "," +
                promoNormalizedX + "," + promoNormalizedY);
    }

    /**
     * Method for onUrl Call.
     *
     * @param promoId of promo shown
     * @param url of promo shown
     */
    public static void onSendPromoUrl(int promoId, String url) {
        // The id comes first and the URL is appended as it stands after the first comma.
        UnityPlayer.UnitySendMessage("RI-obj", "OnSendPromoUrl", promoId + "," + url);
    }

    @Override
    public void onAdDownloadEvent(String adSpot) {
        logInDebugMode("onAdDownloadEvent");
        // The payload is "spot:available", where available is whether any video spot is downloaded
        // at that moment, for example "video_1:true".
        UnityPlayer.UnitySendMessage("RI-obj", "OnAdDownloadEvent", adSpot + ":" + !getDownloadedVideoAdSpot().isEmpty());
    }

    @Override
    public void onAdDownloadFailed(String adSpot) {
        logInDebugMode("onAdDownloadFailed");
        UnityPlayer.UnitySendMessage("RI-obj", "OnAdDownloadFailed", adSpot);
    }

    @Override
    public void onAdShownEvent() {
        logInDebugMode("onAdShownEvent");
        // Every show, return, timeout, reward and skip event sends the current video availability
        // and then requests downloads for the spots that are missing.
        UnityPlayer.UnitySendMessage("RI-obj", "OnAdShownEvent", (!getDownloadedVideoAdSpot().isEmpty()) + "");
        cacheAd();
    }

    @Override
    public void onReturnFromAdEvent() {
        logInDebugMode("onReturnFromAdEvent");
        UnityPlayer.UnitySendMessage("RI-obj", "OnReturnFromAdEvent", (!getDownloadedVideoAdSpot().isEmpty()) + "");
        cacheAd();
    }

    @Override
    public void onReturnFromAdTimeout() {
        logInDebugMode("onReturnFromAdTimeout");
        UnityPlayer.UnitySendMessage("RI-obj", "OnReturnFromAdTimeout", (!getDownloadedVideoAdSpot().isEmpty()) + "");
        cacheAd();
    }

    @Override
    public void onRewardUserEvent() {
        logInDebugMode("onRewardUserEvent");
        UnityPlayer.UnitySendMessage("RI-obj", "OnRewardUserEvent", (!getDownloadedVideoAdSpot().isEmpty()) + "");
        cacheAd();
    }

    @Override
    public void onSkipUserEvent() {
        logInDebugMode("onSkipUserEvent");
        UnityPlayer.UnitySendMessage("RI-obj", "OnSkipUserEvent", (!getDownloadedVideoAdSpot().isEmpty()) + "");
        cacheAd();
    }

    /**
     * VIDEO_AD_SPOT1 is preferred over VIDEO_AD_SPOT2. The empty string means no video is ready,
     * and callers test isEmpty() for availability.
     */
    private static String getDownloadedVideoAdSpot() {
        if (AdManager.isDownloaded(VIDEO_AD_SPOT1)) {
            return VIDEO_AD_SPOT1;
        } else if (AdManager.isDownloaded(VIDEO_AD_SPOT2)) {
            return VIDEO_AD_SPOT2;
        } else {
            return "";
        }
    }
}
