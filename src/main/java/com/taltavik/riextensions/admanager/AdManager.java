/*
 * Caches ads per named spot, fetches them through ordered waterfalls of ad networks, shows them on
 * the UI thread and passes lifecycle events to a listener. The shared state is adsDictionary. A
 * spot maps to the BLANK string while its download runs, to an Ad once one is cached, and has no
 * entry otherwise; the download, show and status methods all read that encoding. init binds
 * network names to Ad classes, loads the waterfalls from server feedback and sets isInitialized,
 * which download threads poll before they start. Each network attempt runs on its own thread with
 * a per-entry timeout, and per-entry cache counters rotate which networks are tried first.
 * initStatics and initExecutorServices must run before init, because init and the download and
 * callback paths use the dictionaries and executors those two create.
 */
package com.taltavik.riextensions.admanager;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.chartboost.sdk.Chartboost;
import com.github.anrwatchdog.EventLogger;
import com.taltavik.DynamicPanels.CustomAdEventListener;
import com.taltavik.annontations.Blocking;
import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.admanager.implementations.AdmobAd;
import com.taltavik.riextensions.admanager.implementations.AdmobVideoAd;
import com.taltavik.riextensions.admanager.implementations.ChartboostAd;
import com.taltavik.riextensions.admanager.implementations.ChartboostVideoAd;
import com.taltavik.riextensions.admanager.implementations.FacebookAd;
import com.taltavik.riextensions.admanager.implementations.FacebookVideoAd;
import com.taltavik.riextensions.admanager.implementations.ServersideAd;
import com.taltavik.riextensions.admanager.implementations.UnityAd;
import com.taltavik.riextensions.admanager.implementations.UnityVideoAd;
import com.taltavik.riextensions.admanager.implementations.utils.AdmobInitHelper;
import com.taltavik.riextensions.admanager.implementations.utils.AudienceNetworkInitializeHelper;
import com.taltavik.riextensions.admanager.implementations.utils.UnityInitHelper;
import com.taltavik.riextensions.analytics.AnalyticsManager;
import com.taltavik.riextensions.remoteConfig.AppInitializeConfig;
import com.taltavik.riextensions.utilities.ArrayList;
import com.taltavik.riextensions.utilities.Debug;
import com.taltavik.riextensions.utilities.DictionaryKeyValue;
import com.taltavik.riextensions.utilities.Storage;
import com.taltavik.riextensions.utilities.Utility;
import com.unity3d.ads.metadata.MetaData;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings({"all"})
public class AdManager {
    public static final int timeoutLimit = 15;
    protected static final String UNDERSCORE = "_";
    // Stored under a spot while its download is running. isDownloading treats any String value as
    // the locked state, and isDownloaded treats only an Ad as cached.
    protected static final String BLANK = "";
    // Storage key for the persisted interstitial switch, saved as "true" or "false" by
    // disableInterstitialAd and enableInterstitialAd and read back by initOrders.
    public static final String DISABLE_ADS = "DisableAdsRIExtension";
    // Maps a spot name to its AdServerProperties[] waterfall. getOrdersFromServer fills it from
    // feedback, and _downloadAd copies it before each lookup.
    private static DictionaryKeyValue interstitialOrderDictionary;
    // Waterfall for every spot whose name starts with "video". downloadAdByOrder changes the
    // elements' counters and flags in place, so that state carries over from one download to the
    // next.
    private static AdServerProperties[] videoAdsOrder;
    // Spot name to BLANK (downloading) or Ad (cached). Writes that claim a spot happen inside
    // synchronized(AdManager.class); other reads and removals do not take the lock.
    private static DictionaryKeyValue adsDictionary;
    // Network name to Ad implementation Class. createAdInstance instantiates from this map and
    // returns null for a name that has no binding, so that network is skipped.
    private static DictionaryKeyValue bindingDictionary;
    private static AdManagerEvents listener;
    // Set on every showAd call. rewardUser prefers it over listener and clears it after a single
    // reward callback.
    private static CustomAdEventListener customAdEventListener;
    // Runs waterfalls one at a time in the one-at-a-time mode. The waiting and locking steps run
    // on downloadAdExecutorService, which uses three threads.
    private static ExecutorService downloadAdSingleThreadExecutorService;
    private static ExecutorService downloadAdExecutorService;

    // Names of every network listed in the server orders. initializeAdSDKs checks it to decide
    // whether the Unity SDK needs starting at launch.
    public static HashSet<String> adsInServerOrders;
    // Volatile because download threads on other threads poll it in sleep loops until init
    // finishes.
    public static volatile boolean isInitialized = false;
    // Once true, enableInterstitialAd returns early, so a purchaser stays ad-free until
    // initStatics resets it. It is not persisted to Storage.
    private static boolean interstitialDisabledForPurchaser = false;
    private static boolean retryFailedAds;
    // Bare spot names (without the country suffix) whose download failed while offline. The queue
    // holds at most 4 entries; when it is full, add throws, and downloadAdByName's Throwable
    // handler catches that.
    private static Queue<String> retryBuffer;

    public static String INTERSTITIAL_CLICKED = "ri_interstitial_clicked";
    // logAdClickedEvent compares the event name against this value to tag the click as
    // rewarded_video or interstitial.
    public static String REWARDED_CLICKED = "ri_rewarded_clicked";
    // Three threads for impression analytics, so that showing an ad does not wait on logging.
    private static ExecutorService adEventLogger;

    // Two threads that deliver listener callbacks off the caller's thread. detectAdBlocker also
    // runs its DNS checks here.
    private static ExecutorService adCallbacks;

    public static boolean isInterstitialAdDisabled() {
        return disableInterstitialAd;
    }

    // While the state is showing, showAd refuses new requests. It becomes showing for every
    // non-banner spot and returns to notshowing only when a return event finds a listener set.
    public enum AdStates {
        showing,
        notshowing,
    }

    // Chosen in showAd from the spot name. Only the interstitialAd and video types move
    // previousInterstitialShownTime forward on return or reward, and that time drives ad_interval
    // pacing.
    public enum AdType {
        interstitialAd,
        video,
        others
    }

    private static AdType currentAdType;

    private static boolean disableInterstitialAd = false;
    private static AdStates currentInterstitialAndRewardedState;

    // Drops every cached and in-progress ad entry, the waterfalls and the network bindings, and
    // stops connectivity tracking. Executors are shut down only when the remote config asks for
    // it. isInitialized is left unchanged.
    public static void onExit() {
        adsDictionary.clear();
        interstitialOrderDictionary.clear();
        bindingDictionary.clear();
        unregisterInternetConnectionCallback();

        if (AppInitializeConfig.getInstance() != null && AppInitializeConfig.getInstance().shutDownExecutorsOnDestroy) {
            shutDownExecutorServices();
        }
    }

    // Loads the persisted interstitial switch and installs built-in waterfalls. The dictionary
    // must already exist (initStatics). The AdServerProperties arguments are the network name, the
    // timeout in seconds, the max cache count and the ad unit id.
    public static void initOrders() {
        // The single "=" assigns the stored flag and then tests it, with "false" passed as the
        // fallback when nothing has been saved.
        if (disableInterstitialAd = Boolean.parseBoolean(Storage.readData(DISABLE_ADS, "false"))) {
            Debug.print("InterstitialAds disabled");
        } else {
            Debug.print("InterstitialAds enabled");
        }
        Debug.print(">>> Getting HardCoded waterFall");

        // Ids come from ExtensionManager.idsDictionary. A missing key yields a null ad unit id,
        // which createAdInstance rejects, so that network is passed over during the waterfall.
        interstitialOrderDictionary.put("start", new AdServerProperties[]{
                new AdServerProperties("admob", 120, 1, (String) ExtensionManager.idsDictionary.get("admob_start")),
                new AdServerProperties("unity", 30, 1, (String) ExtensionManager.idsDictionary.get("unity_start")),
                new AdServerProperties("serverside", 60, 0, "NA")
        });

        interstitialOrderDictionary.put("middle", new AdServerProperties[]{
                new AdServerProperties("admob", 120, 1, (String) ExtensionManager.idsDictionary.get("admob_middle")),
                new AdServerProperties("unity", 30, 1, (String) ExtensionManager.idsDictionary.get("unity_middle")),
                new AdServerProperties("serverside", 60, 0, "NA")
        });

        // The "end" spot uses only the server-side network, with a 300-second timeout and a cache
        // count of 999, so the counters almost never force it to be skipped.
        interstitialOrderDictionary.put("end", new AdServerProperties[]{
                new AdServerProperties("serverside", 300, 999, "NA")
        });

        // Used by every spot that starts with "video". getOrdersFromServer replaces it only when
        // the feedback carries a "videoAds" array.
        videoAdsOrder = new AdServerProperties[]{
                new AdServerProperties("admobVideo", 120, 1, (String) ExtensionManager.idsDictionary.get("admobVideo_unitID")),
                new AdServerProperties("unityVideo", 30, 1, (String) ExtensionManager.idsDictionary.get("unityVideo_video")),
        };
    }

    // Resets flags and creates fresh containers. It must run before initOrders, init or any
    // download, because they all write into these maps.
    public static void initStatics() {
        isInitialized = false;
        interstitialDisabledForPurchaser = false;
        initLists();
        adsDictionary = new DictionaryKeyValue();
        bindingDictionary = new DictionaryKeyValue();
    }

    // Creates new instances instead of clearing the old ones, so threads that still hold
    // references to the previous objects keep seeing the old contents.
    private static void initLists(){
        invalidSpots = new ArrayList<String>();
        adsInServerOrders = new HashSet<String>();
        interstitialOrderDictionary = new DictionaryKeyValue();
    }

    // Calls each network's static init hook and two SDK helpers' static init hooks, in a fixed
    // order, before bindings are set.
    private static void initAdLibraries() {
        AdmobInitHelper._initStatics();
        AudienceNetworkInitializeHelper._initStatics();
        ServersideAd._init();
        AdmobAd._init();
        UnityAd._init();
        ChartboostAd._init();
        FacebookAd._init();
        AdmobVideoAd._init();
        UnityVideoAd._init();
        ChartboostVideoAd._init();
        FacebookVideoAd._init();
    }

    // Shuts down any previous pools first, so a repeated call replaces the pools instead of
    // leaving old threads alive. The fixed pool sizes cap concurrent analytics tasks at 3,
    // callbacks at 2 and download-wait tasks at 3.
    public static void initExecutorServices() {
        shutDownExecutorServices();
        adEventLogger = Executors.newFixedThreadPool(3);
        adCallbacks = Executors.newFixedThreadPool(2);
        downloadAdSingleThreadExecutorService = Executors.newSingleThreadExecutor();
        downloadAdExecutorService = Executors.newFixedThreadPool(3);
    }


    // Order matters here. The retry buffer and connectivity callback come first, then the library
    // hooks and bindings, and only then the server orders, because parsing them fills
    // adsInServerOrders, which initializeAdSDKs reads.
    public static void init() {
        try {
            retryBuffer = new LinkedBlockingQueue<>(4);
            retryFailedAds = AppInitializeConfig.getInstance().shouldRetryFailedAdsDueToNoInternet();

            // Unregistering before registering means a second init does not leave two callbacks
            // retrying the same spots.
            unregisterInternetConnectionCallback();
            if(retryFailedAds) { registerInternetConnectionCallback(); }

            EventLogger.e("RI_AdManagerInit");
            currentInterstitialAndRewardedState = AdStates.notshowing;
            initAdLibraries(); //init ads libraries
            setBindings();
            try {
                getOrdersFromServer(ExtensionManager.serverFeedbackJSON);
                initializeAdSDKs();
                isInitialized = true;
            } catch (Exception e) {
                // Set even after a failure so that download threads blocked in their wait loops
                // are released. They then run on whatever orders are present, such as the
                // built-ins from initOrders.
                isInitialized = true;
                Debug.printException("AdManager->init->thread", e);
                Utility.reportError("AdManager->init->thread", e);
            }
        } catch (Exception e) {
            Debug.printException("AdManager->init", e);
            Utility.reportError("AdManager->init", e);
        }
        EventLogger.e("RI_AdManagerInitCompleted");
    }


    // A reward from a video ad counts as an ad shown for pacing. The listener call is queued on
    // adCallbacks, so it runs after this method returns.
    public static void rewardUser(final Ad ad) {
        if (currentAdType == AdType.video) {
            previousInterstitialShownTime = System.currentTimeMillis();
        }
        adCallbacks.submit(new Runnable() {
            @Override
            public void run() {
                if (customAdEventListener != null) {
                    customAdEventListener.onRewardUserEvent();
                    customAdEventListener = null;
                } else if (listener != null) {
                    listener.onRewardUserEvent();
                }
            }
        });
    }


    public static void onAdClick(Ad ad) {
    }

    // Queues the return callback on adCallbacks instead of calling it directly, so a listener that
    // blocks does not hold up the UI or the timeout thread.
    private static void _onReturnFromAdEvent() {
        adCallbacks.submit(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onReturnFromAdEvent();
                }
            }
        });
    }

    // The showing state goes back to notshowing only when a listener is set. With no listener,
    // showAd keeps refusing new requests.
    public static void onReturnFromAdEvent() {
        if (currentAdType == AdType.interstitialAd || currentAdType == AdType.video) {
            previousInterstitialShownTime = System.currentTimeMillis();
        }
        if (listener != null) {
            _onReturnFromAdEvent();
            currentInterstitialAndRewardedState = AdStates.notshowing;
        }
    }

    public static void onSkipUserEvent() {
        if (listener != null) {
            listener.onSkipUserEvent();
        }
    }

    // Sends both the return and the timeout callbacks. Return is queued on adCallbacks while
    // timeout runs at once on this thread, so the listener may see timeout first.
    public static void onReturnTimeout() {
        if (currentAdType == AdType.interstitialAd || currentAdType == AdType.video) {
            previousInterstitialShownTime = System.currentTimeMillis();
        }
        if (listener != null) {
            _onReturnFromAdEvent();
            listener.onReturnFromAdTimeout();
            currentInterstitialAndRewardedState = AdStates.notshowing;
        }
    }

    public static void onAdShownEvent() {
        if (listener != null) {
            listener.onAdShownEvent();
        }
    }

    // Entry point for caching a spot. Interstitial spots are refused while disabled, and video
    // spots are exempt. The quick already-cached check runs only after init. Before init, the
    // worker threads repeat it once init is done. A null spot throws on startsWith.
    public static void downloadAd(String spot) {
        if(!spot.startsWith("video") && disableInterstitialAd){
            Debug.print(" Interstitial Ads are disabled ");
            return;
        }
        if (isInitialized) {
            if (isDownloaded(spot)) {
                return;
            } else if (isDownloading(spot)) {
                return;
            }
        }

        // Chooses the threading model from the remote config. Both paths wait for init, lock the
        // spot with BLANK and then run _downloadAd.
        if (!AppInitializeConfig.getInstance().downloadOneAdAtATime) {
            try {
                useMultiThreadDownload(spot);
            } catch(Exception ex){
                ex.printStackTrace();
            }
        } else {
            try {
                downloadOneAdAtATime(spot);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Spots invalidated while their download was in flight. When _downloadAd finishes such a spot,
    // it drops the result and starts a fresh download.
    private static ArrayList<String> invalidSpots;

    // Works in two stages. A pool thread waits for init, checks the spot and locks it. The
    // single-thread executor then runs the waterfall. Waiting happens in parallel, but only one
    // waterfall runs at a time.
    private static void downloadOneAdAtATime(String spot) {
        logAdManager("downloadOneAdAtATime " + spot);
        downloadAdExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                logAdManager("downloadAdExecutorService start " + spot);
                if (!isInitialized) {
                    Debug.print("Admanager:" + spot + ": (waiting for init to finish)");
                }
                while (!isInitialized) {
                    Utility.sleepThread(1000);
                }
                if (isDownloaded(spot)) {
                    return;
                } else if (isDownloading(spot)) {
                    return;
                }
                //// LOCK others until download complete
                if (spot.startsWith("video")) {
                    // Holds at most one of video1 and video2 at a time. For example, a request for
                    // video1 while video2 is cached sleeps in 1-second steps until video2 is shown
                    // and removed.
                    while (isDownloading("video1") || isDownloaded("video1") || isDownloading("video2") || isDownloaded("video2")) {
                        Utility.sleepThread(1000);
                    }
                }
                try {
                    // Re-checks under the class lock because the earlier checks were not
                    // synchronized, and two threads asking for the same spot could both have
                    // passed them.
                    synchronized (AdManager.class) {
                        if (isDownloaded(spot) || isDownloading(spot)) {
                            return;
                        }
                        adsDictionary.put(spot, BLANK); //locks spot:
                    }
                    downloadAdSingleThreadExecutorService.submit(new Runnable() {
                        @Override
                        public void run() {
                            logAdManager("downloadAdSingleThreadExecutorService start " + spot);
                            _downloadAd(spot);
                            logAdManager("downloadAdSingleThreadExecutorService end   " + spot);
                        }
                    });
                } catch (Exception e) {
                    // unlock the spot on error
                    if (adsDictionary.get(spot) != null) {
                        // Reached when submit throws, for example when the single-thread executor
                        // has been shut down. Removing the BLANK entry lets the spot be requested
                        // again.
                        adsDictionary.remove(spot);
                    }
                    Debug.printException("AdManager->downloadAd:" + spot, e);
                    Utility.reportError("AdManager->downloadAd" + spot, e);
                }
                logAdManager("downloadAdExecutorService end " + spot);
            }
        });
    }

    private static void logAdManager(String msg){
        Debug.print("<<AdManager>> " + msg);
    }

    // Shows a spot as soon as its download finishes, polling every second on a new thread. If the
    // download fails, the entry disappears and this returns with no callback. It skips showAd's
    // pacing and disabled checks and leaves currentAdType as it was.
    public static void showAdOnCache(final String spot) {
        try {
            {
                new Thread() {
                    public void run() {
                        try {
                            if (adsDictionary.get(spot) instanceof String) {
                                Debug.print("Admanager:" + spot + ": (waiting for download to finish)");
                            }
                            while (adsDictionary.get(spot) != null && adsDictionary.get(spot) instanceof String) {
                                Utility.sleepThread(1000);
                            }
                            if (adsDictionary.get(spot) == null) {
                                return;
                            }
                            showAd_callMeOnAnyThread(spot);
                        } catch (Exception e) {
                            if (listener != null) {
                                _onReturnFromAdEvent();
                            }
                            Debug.printException("AdManager->showAd->thread:" + spot, e);
                            Utility.reportError("AdManager->showAd->thread:" + spot, e);
                        }
                    }
                }.start();
            }
        } catch (Exception e) {
            Debug.printException("AdManager->showAd->Dispatcher:" + spot, e);
            Utility.reportError("AdManager->showAd->Dispatcher:" + spot, e);
        }
    }

    // Banner spots do not set the showing state, so a banner on screen does not block interstitial
    // or rewarded requests.
    private static void showAd_callMeOnAnyThread(String spot) { //put showing state here.
        if (spot != null) {
            if (!spot.contains("banner")) {
                currentInterstitialAndRewardedState = AdStates.showing;
            }
        }
        // Needs ExtensionManager.context to be an Activity when called off the main thread. On the
        // main thread, the show runs directly.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showAd_callMeOnUIThread(spot);
        } else {
            ((Activity) ExtensionManager.context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showAd_callMeOnUIThread(spot);
                }
            });
        }
    }

    // Removes the ad from the cache before showing it, so the spot is free to download again.
    // Banner entries stay cached for reuse. Any failure produces a return event, so callers
    // waiting on the listener are released.
    private static void showAd_callMeOnUIThread(String spot) {
        try {
            final Ad ad = (Ad) adsDictionary.get(spot);
            if (ad != null) //if downloaded
            {
                Debug.print("Show " + ad.getClass().getName() + " Ad: spot = " + spot);

                final String adNetworkName = adsDictionary.get(spot).getClass().getSimpleName();
                //// REMOVE ADVERTISEMENT BEFORE SHOWING:
                if (!spot.contains("bannerAd")) {
                    adsDictionary.remove(spot);
                }
                Debug.print("SHOWING AD");

                Debug.print("Show Ad" + ad.getClass().getSimpleName());
                //// ANALYTICS:
                try {
                    adEventLogger.submit(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                DictionaryKeyValue dict = new DictionaryKeyValue();
                                dict.put("NetworkName", adNetworkName);
                                dict.put("spot", spot);
                                dict.put("mediationNetwork", ad.mediationNetwork);
                                dict.put("adUnitId", ad.adUnitID);
                                dict.put("cacheTimeInSec", ad.getCacheDurationTimeInSeconds());
                                String ad_type = "NA";
                                String lowerSpot = spot.toLowerCase();
                                // Spot names decide the analytics type. For example, "video1" logs
                                // a rewarded impression and "middle" logs an interstitial. A spot
                                // such as "bannerAd" keeps "NA" and logs only the generic
                                // impression events.
                                if (lowerSpot.contains("video")) {
                                    ad_type = "rewarded_video";
                                    AnalyticsManager.logExtensionEvent("ri_rewarded_impression", dict, false);
                                } else if (lowerSpot.contains("start") || lowerSpot.contains("middle") || lowerSpot.contains("end")) {
                                    ad_type = "interstitial";
                                    AnalyticsManager.logExtensionEvent("ri_interstital_impression", dict, false);
                                }

                                AnalyticsManager.logExtensionEvent("ri_ad_impression", dict, false);
                                try {
                                    dict.put("ad_type", ad_type);
                                    AnalyticsManager.logEventWithoutForcingPrefixes("AdImpression", dict, false);
                                } catch (Exception e) {

                                }

                            } catch (Exception e) {
                                Debug.print(adNetworkName + "AdShow event failed");
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

                //// ACTUAL SHOW AD:
                String spotToShow;
                // Chartboost ads were cached under spot + "__" + country (see downloadAdByName),
                // so showing must use the same key. For example, "start" in country "IN" becomes
                // "start__IN".
                if (ad.getClass().getSimpleName().toLowerCase().contains("chartboost")) {
                    spotToShow = spot + "__" + ExtensionManager.country;
                    Debug.print("SPOT WITH COUNTRY CODE : " + spotToShow);
                } else {
                    spotToShow = spot;
                }
                ad.showAd(spotToShow);

                // Runs apart from the UI thread. If the ad still reports not shown, it is
                // cancelled and a return event fires with type others, so the pacing timestamp is
                // not advanced for an ad that never appeared.
                new Thread() //// TIMEOUT THREAD
                {
                    public void run() {
                        try {
                            keepAliveAdapters();
                            if (ad != null && !ad.isShown()) {
                                Debug.print(spot + ": AD FAILED TO SHOW (Time out) !!!!!");
                                ad.cancelAd();
                                currentAdType = AdType.others;
                                onReturnFromAdEvent();
                            }
                        } catch (Exception e) {
                            Debug.printException("AdManager->ad.isShown:" + spot, e);
                            Utility.reportError("AdManager->ad.isShown:" + spot, e);
                        }
                    }
                }.start();
            } else {
                // The spot had no cached Ad (it was downloading or had been removed), so the
                // caller still gets a return event instead of waiting.
                onReturnFromAdEvent(); //show failed returning:
            }
        } catch (Throwable e) {
            onReturnFromAdEvent(); //show failed returning:
            Debug.printException("AdManager->showAd:" + spot, e);
            Utility.reportError("AdManager->showAd:" + spot, e);
        }
    }

    // Returns every spot key in the cache, including spots still downloading (BLANK). It iterates
    // over a copy, so changes made meanwhile by download threads do not affect the loop.
    public static ArrayList<String> getAdsToDrop() {
        DictionaryKeyValue allAds = new DictionaryKeyValue();
        allAds.putAll(adsDictionary);
        ArrayList<String> resultArrList = new ArrayList<String>();

        Object[] spots = allAds.getAllKeys();
        for (int i = 0; i < spots.length; i++) {
            if (!resultArrList.contains((String) spots[i])) {
                resultArrList.addElement((String) spots[i]);
            }
        }
        return resultArrList;
    }

    private static void keepAliveAdapters() {
    }

    // Builds a WebView on the UI thread and logs how long that took. The elapsed milliseconds go
    // into the event name, for example WebViewLoadingTime_85ms. Because the exception is caught
    // inside, the touch flag is always cleared afterwards.
    public static void loadEmptyWebView() {
        Utility.runOnUIThreadWithLogging("RI_AdManager_loadEmptyWebView", new Runnable() {
            @Override
            public void run() {
                // block touches (FLAG_NOT_TOUCHABLE) while the WebView is being created
                ((Activity) ExtensionManager.context).getWindow().setFlags(16, 16);
                long startTime = System.currentTimeMillis();
                try {
                    new WebView((Context) ExtensionManager.context).loadUrl("");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                long diff = System.currentTimeMillis() - startTime;
                Log.d("WebView", "WebView init diff: " + diff);
                EventLogger.e("WebViewLoadingTime_" + diff + "ms");
                ((Activity) ExtensionManager.context).getWindow().clearFlags(16);
            }
        });
    }

    // Runs the cache-count pass first and, if no ad results, a second pass without counters. The
    // result replaces BLANK, or a failure removes the entry so the spot can be requested again. A
    // spot with no waterfall gives a null order, which throws inside downloadAdByOrder, and the
    // catch releases the lock.
    private static void _downloadAd(String spot) {
        try {
            Ad ad = null;
            if (spot.startsWith("video")) {
                // Copies only the references, so the counters and flags changed during the
                // waterfall still belong to the shared videoAdsOrder elements.
                AdServerProperties[] videoAds = new AdServerProperties[videoAdsOrder.length];
                for (int i = 0; i < videoAds.length; i++) {
                    videoAds[i] = videoAdsOrder[i];
                }

                Debug.print("<<CachedCount>>=================Downloading via cache count waterfall(Video)===============");
                ad = downloadAdByOrder(spot, videoAds,true);
                Debug.print("<<CachedCount>>=================Downloading via cache count waterfall complete(Video)===============");
                if (ad == null) {
                    Debug.print("<<CachedCount>>=================Downloading without cache count waterfall(Video)===============");
                    ad = downloadAdByOrder(spot, videoAds, false);
                    Debug.print("<<CachedCount>>=================Downloading without cache count waterfall complete(Video)===============");
                }
            } else //Not Video, basically interstitial
            {
                DictionaryKeyValue dic = new DictionaryKeyValue();
                dic.putAll(interstitialOrderDictionary);
                AdServerProperties[] adsOrder = (AdServerProperties[]) dic.get(spot);

                Debug.print("<<CachedCount>>=================Downloading via cache count waterfall(Interstitial)===============");
                ad = downloadAdByOrder(spot, adsOrder, true);
                Debug.print("<<CachedCount>>=================Downloading via cache count waterfall complete(Interstitial)===============");
                if (ad == null) {
                    Debug.print("<<CachedCount>>=================Downloading without cache count waterfall(Interstitial)===============");
                    ad = downloadAdByOrder(spot, adsOrder, false);
                    Debug.print("<<CachedCount>>=================Downloading without cache count waterfall complete(Interstitial)===============");
                }
            }
            if (ad != null) {
                adsDictionary.put(spot, ad); //replace the adsDictionary with downloaded ad.
                if (listener != null) {
                    listener.onAdDownloadEvent(spot);
                }
            } else {
                // Removing the BLANK lock is what marks the failure. Both isDownloaded and
                // isDownloading now return false, so a later downloadAd starts over.
                adsDictionary.remove(spot);
                if (listener != null) {
                    listener.onAdDownloadFailed(spot);
                }
                Debug.print("Admanager:" + spot + ": (download failed!!!)");
            }
            // The spot was invalidated during this download, so the fresh result is discarded and
            // a new download is started straight away.
            if(invalidSpots.contains(spot)){
                invalidSpots.removeElement(spot);
                removeAd(spot);
                downloadAd(spot);
            }
        }
        catch (Exception e) {
            // unlock the spot on error
            if (adsDictionary.get(spot) != null) {
                adsDictionary.remove(spot);
            }
            if(invalidSpots.contains(spot)){
                invalidSpots.removeElement(spot);
            }
            Debug.printException("AdManager->downloadAd->thread:" + spot, e);
            Utility.reportError("AdManager->downloadAd->thread:" + spot, e);
        }
    }

    // Walks one waterfall. With usecache, entries whose counter has reached 0 are skipped,
    // failures are marked isUnfilled and each visited entry's counter drops by 1. Without
    // usecache, only entries that were not marked unfilled are retried, which are those skipped
    // earlier, and counters stay unchanged. For example, with [admob 1, unity 1], admob is tried
    // first and its count becomes 0. The next download skips admob and tries unity. The download
    // after that finds both ignored, resets both to 1 and starts again with admob.
    private static Ad downloadAdByOrder(String spot, AdServerProperties[] adsOrder, boolean usecache) {
        // Changing isUnfilled state according to useCache value
        if (!usecache) {
            // If every network already failed in the cached pass, the second pass would only
            // repeat those failures, so the flags are cleared and the pass ends with null.
            boolean checkForAllUnfilled = true;
            for (int i = 0; i < adsOrder.length; i++) {
                if (adsOrder[i].isUnfilled == false) {
                    checkForAllUnfilled = false;
                    break;
                }
            }
            if (checkForAllUnfilled) {
                for (int i = 0; i < adsOrder.length; i++) {
                    adsOrder[i].isUnfilled = false;
                }
                return null;
            }
        } else {
            for (int i = 0; i < adsOrder.length; i++) {
                adsOrder[i].isUnfilled = false;
            }
        }

        // for ads which can be ignored we reset the isIgnored if all ads can be ignored
        boolean noAdCanBeIgnored = true;
        for (int i = 0; i < adsOrder.length; i++) {
            if (adsOrder[i].isIgnored == false) {
                noAdCanBeIgnored = false;
                break;
            }
        }
        // Once every entry is ignored, the counters reset to MAX_CACHE_COUNT and are saved, so
        // rotation starts over instead of skipping the whole waterfall.
        if (noAdCanBeIgnored) {
            for (int i = 0; i < adsOrder.length; i++) {
                adsOrder[i].adCachedCount = adsOrder[i].MAX_CACHE_COUNT;
                adsOrder[i].resetCachedCountInStorage();
                adsOrder[i].isIgnored = false;
                Debug.print("<<NewAd>> Resetting Default Cache count for " + adsOrder[i].name);
            }
        }
        for (int i = 0; i < adsOrder.length; i++) {
            if (adsOrder[i].adCachedCount <= 0) {
                Debug.print("<<NewAd>> Cache Counter is 0, setting isIgnored to true");
                adsOrder[i].isIgnored = true;
            }
            Debug.print("<<CachedCount>> Downloading ad for spot = " + spot + " Ad = " + adsOrder[i].name);

            Ad ad = null;
            // In the cached pass an ignored entry is skipped outright. In the uncached pass it is
            // still tried unless it is unfilled, which lets skipped networks fill in when the
            // preferred ones had no fill.
            if (adsOrder[i].isIgnored && usecache) {
                Debug.print("<<CachedCount>> Ad ignored = " + adsOrder[i].cacheKey + " for spot = " + spot);
            } else {
                if (adsOrder[i].isIgnored == true) {
                    Debug.print("<<CachedCount>> Ad can be ignored but since no fill we will download this ad = " + adsOrder[i].cacheKey);
                }
                if (usecache) {
                    ad = downloadAdByNameNewThread(spot, adsOrder[i]);
                } else if (!adsOrder[i].isUnfilled) {
                    ad = downloadAdByNameNewThread(spot, adsOrder[i]);
                    Debug.print("<<CachedCount>> ShouldIgnoreisIgnored is false download Ad which were ignored " + adsOrder[i].name);
                }

                if (ad == null && usecache) {
                    adsOrder[i].isUnfilled = true;
                    Debug.print("<<CachedCount>> No fill fo this ad setting isUnfilled as true for " + adsOrder[i].name);

                }
            }
            Debug.print("<<NewAd>> Current Cache Counter for spot =  " + spot + " and ad  = " + adsOrder[i].name + " = " + adsOrder[i].adCachedCount);

            // Only the cached pass counts attempts. The saved counter persists the rotation
            // through Storage as well.
            if (adsOrder[i].adCachedCount > 0 && usecache) {
                adsOrder[i].adCachedCount--;
                adsOrder[i].saveCacheCountInStorage();
                Debug.print("<<NewAd>> Cache Counter After Decreasing for ad " + adsOrder[i].name + " " + adsOrder[i].adCachedCount);
            }
            if (ad != null) {
                return ad;
            }
            // Stops walking the waterfall once the app has begun exiting, instead of starting
            // another network with its own timeout.
            if (ExtensionManager.isExit) {
                Debug.print("App exited. Cancelling ad download for:" + spot);
                return null;
            }
        }
        return null;
    }
    // Minimum session age, in seconds, before any interstitial may show. For example, 10 seconds
    // after ExtensionManager.sessionStartTime, 10 < 15, so showAd answers with onReturnTimeout.
    private final static int FIRST_AD_INTERVAL = 15;// in seconds
    public static int perSessionFirstAdTime = FIRST_AD_INTERVAL;
    // Minimum number of seconds between interstitial or video shows. previousInterstitialShownTime
    // starts at 0, so the first check always passes.
    public static int ad_interval = 60; //sec

    private static long previousInterstitialShownTime = 0;

    // When true, each network attempt first waits, in 2-second polls, until no interstitial or
    // rewarded ad is showing.
    public static boolean sleepDownloadAdWhileShowing = false;


    // Starts a worker thread that creates and caches the ad while this thread polls once per
    // second for up to timeoutSecs. With a 30-second timeout, it waits at most about 30 seconds,
    // and even a quick load costs at least one second. A timeout of 0 skips the loop and is
    // treated as a timeout unless the worker has already finished. On timeout, the worker keeps
    // running and its result is discarded.
    private static Ad downloadAdByNameNewThread(final String spot, final AdServerProperties adProvider) {
        if (sleepDownloadAdWhileShowing) {
            while (currentInterstitialAndRewardedState == AdStates.showing) {
                Utility.sleepThread(2000);
            }
        }
        // Shared with the worker. isFinished tells this thread a result is ready, and isTimedOut
        // tells the worker to record a timeout reason.
        final Wrapp wrapp = new Wrapp();
        final Ad[] ad = {null};
        Thread downladThread = new Thread() {
            @Override
            public void run() {
                wrapp.ad = createAdInstance(adProvider);
                if (wrapp.ad != null) {
                    ad[0] = downloadAdByName(spot, adProvider, wrapp);
                }
                wrapp.isFinished = true;
            }
        };
        downladThread.start();
        for (int j = 0; j < adProvider.timeoutSecs; j++) {
            Utility.sleepThread(1000);
            if (wrapp.isFinished || ExtensionManager.isExit) {
                break;
            }
        }
        if(wrapp.isFinished){
            return ad[0];
        } else{
            wrapp.isTimedOut = true;
            Debug.print("Time out:" + adProvider.name + ":" + spot);
            if(wrapp.ad != null) {
                wrapp.ad.cancelAd();
            }
            return null;
        }
    }

    // Instantiates the bound class through its public no-argument constructor. A missing binding,
    // a null ad unit id or a failed reflective call all lead to null, which the caller treats as
    // no fill.
    private static Ad createAdInstance(AdServerProperties adProvider) {
        Class<Ad> classs = null;
        Ad ad = null;
        try {
            Object o = bindingDictionary.get(adProvider.name); //get implementation class by its name:
            if (o == null) {
                Debug.print("Ad implementation class not found for: " + adProvider.name);
                return null;
            }

            if(adProvider.adUnitID == null){
                Debug.print("AdUnitID not found for: " + adProvider.adUnitID);
                return null;
            }

            classs = ((java.lang.Class<Ad>) o);
            ad = classs.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ad;
    }

    // Runs on the worker thread from downloadAdByNameNewThread, and cacheAd blocks until the
    // network reports success or failure. It copies the waterfall entry's name, id and timeout
    // onto the Ad before caching. Any Throwable, including a full retry buffer rejecting add, ends
    // in null.
    @Blocking
    private static Ad downloadAdByName(String spot, AdServerProperties adProvider, Wrapp wrapp) {
        long startTime = System.currentTimeMillis();
        String adUnitIdentifier = adProvider.adUnitID;
        try {
            Ad ad = wrapp.ad;
            ad.networkName = adProvider.name;
            ad.adUnitID = adUnitIdentifier;
            ad.timeOut = adProvider.timeoutSecs;

            Debug.print("Caching " + adProvider.name + " ad with spot = " + spot);
            Debug.print("Caching " + adProvider.name + " ad with ID = " + adUnitIdentifier);

            // Keeps the bare spot for the retry buffer, because downloadAd on reconnect needs the
            // spot name without the country suffix.
            String retrySpot = spot;
            if (adProvider.name.contains("chartboost"))
                spot = spot + UNDERSCORE + UNDERSCORE + ExtensionManager.country;

            logAdRequestEvent(adProvider.name, spot, adUnitIdentifier);

            try {
                EventLogger.e("RI_AdManager_cacheAd_" + adProvider.name + "_spot_" + spot);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (ad.cacheAd(spot, adUnitIdentifier)) {
                logAdRequestSuccess(ad, adProvider.name, spot, adUnitIdentifier);
                Debug.print("Ad loaded : " + adProvider.name + " : " + spot);
                return ad;
            }
            // A timeout reason is recorded only when the caller gave up before cacheAd returned
            // false. A failure that comes back in time keeps the network's own code.
            if (wrapp.isTimedOut) {
                checkAndSetTimeoutReason(startTime, ad);
            }
            logAdRequestFailed(ad, adProvider.name, spot, adUnitIdentifier);

            Debug.print("Ad caching failed for:" + adProvider.name);
            // Queues the spot for the connectivity callback only when the device is offline and
            // the spot is not already queued, so one reconnect retries each spot once.
            if (retryFailedAds && (!Utility.isInternetConnected()) && (!retryBuffer.contains(retrySpot))) {
                retryBuffer.add(retrySpot);
            }

        } catch(Throwable e) {
            Debug.print("Ad caching failed with exception for:" + adProvider.name);
            Debug.printException("adManager->downloadbyName", e);
        }
        return null;
    }

    // Fills in the timeout only when the network left both values at "NA". The code is the elapsed
    // seconds as a float, so 31500 ms becomes 31.5.
    private static void checkAndSetTimeoutReason(long startTime, Ad ad) {
        try {
            long endTime = System.currentTimeMillis();
            if (ad != null) {
                if (ad.getFailureCode().equals("NA") && ad.getFailureReason().equals("NA")) {
                    ad.setFailureCode((endTime - startTime) / 1000.0f);
                    ad.setFailureReason("timeout");
                }
            }
        } catch (Exception e) {

        }
    }

    // Logs the click once under the given event name and once as a generic AdClick tagged
    // rewarded_video or interstitial. A failure in the second log is ignored.
    public static void logAdClickedEvent(String eventName, float extraValue, String networkName, String spot, String adUnitId) {
        DictionaryKeyValue dict = new DictionaryKeyValue();
        dict.put("NetworkName", networkName);
        dict.put("spot", spot);
        dict.put("adUnitId", adUnitId);
        AnalyticsManager.logExtensionEvent(eventName, dict, false);
        try {
            if (eventName.equals(REWARDED_CLICKED)) {
                dict.put("ad_type", "rewarded_video");
            } else {
                dict.put("ad_type", "interstitial");
            }
            AnalyticsManager.logEventWithoutForcingPrefixes("AdClick", dict, false);
        } catch (Exception e) {

        }
    }

    // Logged before every network attempt, together with the device's connectivity at that moment,
    // so failed requests can be matched against the network state.
    private static void logAdRequestEvent(String networkName, String spot, String adUnitId) {
        DictionaryKeyValue dict = new DictionaryKeyValue();
        dict.put("NetworkName", networkName);
        dict.put("spot", spot);
        dict.put("adUnitId", adUnitId);
        dict.put("isInternetConnected", Utility.isInternetConnected());
        dict.put("isWiFiConnected", Utility.isWiFiConnected());
        AnalyticsManager.logExtensionEvent("ri_ad_request", dict, false);
    }

    // Reads the reason code and message from the Ad. After a timeout, checkAndSetTimeoutReason may
    // have set them to the elapsed seconds and "timeout".
    private static void logAdRequestFailed(Ad ad, String networkName, String spot, String adUnitId) {
        DictionaryKeyValue dict = new DictionaryKeyValue();
        dict.put("NetworkName", networkName);
        dict.put("spot", spot);
        dict.put("isInternetConnected", Utility.isInternetConnected());
        dict.put("isWiFiConnected", Utility.isWiFiConnected());
        dict.put("reason_code", ad.getFailureCode());
        dict.put("reason_message", ad.getFailureReason());
        dict.put("adUnitId", adUnitId);
        AnalyticsManager.logExtensionEvent("ri_ad_request_failed", dict, false);
    }

    private static void logAdRequestSuccess(Ad ad, String networkName, String spot, String adUnitId) {
        DictionaryKeyValue dict = new DictionaryKeyValue();
        dict.put("NetworkName", networkName);
        dict.put("spot", spot);
        dict.put("isInternetConnected", Utility.isInternetConnected());
        dict.put("isWiFiConnected", Utility.isWiFiConnected());
        dict.put("adUnitId", adUnitId);
        dict.put("cacheTimeInSec", ad.getCacheDurationTimeInSeconds());
        AnalyticsManager.logExtensionEvent("ri_ad_request_filled", dict, false);
    }

    // True only when the spot holds a finished Ad. A BLANK lock or no entry gives false.
    public static boolean isDownloaded(String spot) {
        return (adsDictionary.get(spot) != null) && (adsDictionary.get(spot) instanceof Ad);
    }

    // True while the spot holds the BLANK lock set by a download thread.
    public static boolean isDownloading(String spot) {
        return (adsDictionary.get(spot) != null) && (adsDictionary.get(spot) instanceof String);
    }

    // A cached ad is dropped and fetched again at once. Otherwise the spot is recorded, and
    // whenever a download of it next finishes, that result is thrown away and a new download
    // begins.
    public static void invalidateSpot(String spot){
        if (isDownloaded(spot)) {
            removeAd(spot);
            downloadAd(spot);
        } else {
            invalidSpots.addElement(spot);
        }
    }

    public static void showAd(String spot) {
        showAd(spot, null);
    }

    // Gates a show by state, type and pacing. A request made while an ad is showing, or for a spot
    // still downloading or not cached, returns with no callback. The custom listener is stored
    // before any gate, so a refused request still leaves it in place for the next reward.
    public static void showAd(String spot, CustomAdEventListener customAdEventListener) {
        if (currentInterstitialAndRewardedState == AdStates.showing) {
            return;
        }
        AdManager.customAdEventListener = customAdEventListener;

        try {
            long currentTime = System.currentTimeMillis();
            // Spot names containing start, middle or end count as interstitials. For example,
            // "middle" 40 seconds after the last show fails the 60-second ad_interval, so the
            // caller gets onReturnTimeout.
            if (spot.contains("start") || spot.contains("middle") || spot.contains("end")) {
                if (disableInterstitialAd) {
                    if (listener != null) {
                        _onReturnFromAdEvent();
                        currentInterstitialAndRewardedState = AdStates.notshowing;
                    }

                    return;
                }
                currentAdType = AdType.interstitialAd;
                if (((currentTime - ExtensionManager.sessionStartTime) / 1000) < perSessionFirstAdTime) {
                    System.out.println("<<RI_EXTENSIONS>>  Returning from showAd: firstAdInterval" + perSessionFirstAdTime + " current interval" + (currentTime - ExtensionManager.sessionStartTime) / 1000);
                    currentAdType = AdType.others;
                    onReturnTimeout();
                    return;
                }
                if (((currentTime - previousInterstitialShownTime) / 1000) < ad_interval) {
                    currentAdType = AdType.others;
                    onReturnTimeout();
                    return;
                }
            } else if (spot.contains("video")) {
                currentAdType = AdType.video;
            } else {
                currentAdType = AdType.others;
            }
            if (adsDictionary.get(spot) instanceof String) //--> downloading
                return;

            if (adsDictionary.get(spot) == null) //--> not downloaded
                return;

            // Native ads are never shown through this path. A cached one is discarded here while
            // interstitials are enabled.
            if (spot.contains("nativeAd")) {
                //  1. return if interstitial is disabled
                if (disableInterstitialAd) {
                    return;
                }
                //  2. remove native ad if interstitial enabled.
                adsDictionary.remove(spot);
                return;
            }
            // show immediately if downloaded.
            showAd_callMeOnAnyThread(spot);
            return;
        } catch (Exception e) {
            onReturnFromAdEvent(); //show failed returning:
            Debug.printException("AdManager->showAd->thread:" + spot, e);
            Utility.reportError("AdManager->showAd->thread:" + spot, e);
        }
    }

    public static void removeAd(String s) {
        adsDictionary.remove(s);
    }

    // Returns the live map, not a copy, so changes made through it affect the download and show
    // logic directly.
    public static DictionaryKeyValue getAdsDictionary() {
        return adsDictionary;
    }

    // The Facebook bindings follow userConsent. setConsent only updates the flag, so a consent
    // change reaches the bindings the next time init calls this.
    private static void setBindings()
    {
        if (userConsent) {
            bindingDictionary.put("facebook", FacebookAd.class);
        } else if (bindingDictionary.containsKey("facebook")) {
            bindingDictionary.remove("facebook");
        }
        bindingDictionary.put("chartboost", ChartboostAd.class);
        bindingDictionary.put("chartboostVideo", ChartboostVideoAd.class);
        bindingDictionary.put("unity", UnityAd.class);
        bindingDictionary.put("admob", AdmobAd.class);
        bindingDictionary.put("serverside",ServersideAd.class);

        if (userConsent) {
            bindingDictionary.put("facebookVideo", FacebookVideoAd.class);
        } else if (bindingDictionary.containsKey("facebookVideo")) {
            bindingDictionary.remove("facebookVideo");
        }
        bindingDictionary.put("unityVideo", UnityVideoAd.class);
        bindingDictionary.put("admobVideo", AdmobVideoAd.class);
    }

    public static AdStates getCurrentInterstitialAndRewardedState() {
        return currentInterstitialAndRewardedState;
    }

    // Replaces the interstitial orders with the "ads" array, one waterfall per spot. The video
    // order is replaced by "videoAds" when that key is present; otherwise the previous video order
    // stays. initLists also clears invalidSpots and adsInServerOrders. No feedback or a missing
    // "ads" key throws out of here before that, so the built-in orders stay; a non-numeric timeout
    // throws too.
    public static void getOrdersFromServer(JSONObject jsonObj) throws Exception {
        // maxCacheCount and adUnitID carry over to later entries that don't define them
        int maxCacheCount = 999;
        String adUnitID = null;

        Debug.print(">>> Getting WaterFall from server");
        Log.d("AppsFlyerManager", "Getting WaterFall from server");
        // Key "ads" is required and getJSONArray throws if it is missing. Each element needs
        // "spot", "order" and, for every order entry, "name" and "timeout".
        JSONArray jsonAds = jsonObj.getJSONArray("ads");
        initLists();
        for (int i = 0; i < jsonAds.length(); i++) {
            String spot = jsonAds.getJSONObject(i).getString("spot");
            JSONArray jsonOrder = jsonAds.getJSONObject(i).getJSONArray("order");

            ///////// Get all orders for spot:
            AdServerProperties[] adsOrder = new AdServerProperties[jsonOrder.length()];
            for (int j = 0; j < adsOrder.length; j++) {
                String name = jsonOrder.getJSONObject(j).getString("name");
                int timeout = Integer.parseInt(jsonOrder.getJSONObject(j).getString("timeout"));

                // Absent means true. Boolean.parseBoolean turns any string other than "true"
                // (ignoring case) into false.
                Boolean          resetCacheCountOnExit = true;

                if (jsonOrder.getJSONObject(j).has("resetCacheCountOnExit")) {
                    String resetCacheCountOnExitStr = jsonOrder.getJSONObject(j).getString("resetCacheCountOnExit");
                    resetCacheCountOnExit = Boolean.parseBoolean(resetCacheCountOnExitStr);
                }
                // The carry-over also crosses spots and continues into videoAds. For example, if
                // the last "ads" entry sets maxCacheCount 3 and adUnitId X, a video entry that
                // sets neither gets 3 and X.
                if (jsonOrder.getJSONObject(j).has("maxCacheCount")) {
                    maxCacheCount = Integer.parseInt(jsonOrder.getJSONObject(j).getString("maxCacheCount"));
                }
                if (jsonOrder.getJSONObject(j).has("adUnitId")) { //sometimes, keyName doesn't exist
                    adUnitID = jsonOrder.getJSONObject(j).getString("adUnitId");
                }
                adsOrder[j] = new AdServerProperties(name, timeout, maxCacheCount, adUnitID)
                        .setAdditionalMetaData(spot,resetCacheCountOnExit);

                adsInServerOrders.add(name);
            }
            // If the same spot appears twice in "ads", the later waterfall replaces the earlier
            // one.
            interstitialOrderDictionary.put(spot, adsOrder);
        }

        if (jsonObj.has("videoAds")) {
            JSONArray videoJsonArray = jsonObj.getJSONArray("videoAds");
            videoAdsOrder = new AdServerProperties[videoJsonArray.length()];
            for (int i = 0; i < videoJsonArray.length(); i++) {
                String name = videoJsonArray.getJSONObject(i).getString("name");
                int timeout = Integer.parseInt(videoJsonArray.getJSONObject(i).getString("timeout"));

                Boolean          resetCacheCountOnExit = true;

                if (videoJsonArray.getJSONObject(i).has("resetCacheCountOnExit")) {
                    String resetCacheCountOnExitStr = videoJsonArray.getJSONObject(i).getString("resetCacheCountOnExit");
                    resetCacheCountOnExit = Boolean.parseBoolean(resetCacheCountOnExitStr);
                }
                if (videoJsonArray.getJSONObject(i).has("maxCacheCount")) {
                    maxCacheCount = Integer.parseInt(videoJsonArray.getJSONObject(i).getString("maxCacheCount"));
                }
                if (videoJsonArray.getJSONObject(i).has("adUnitId")) {  //sometimes, keyName doesn't exist
                    adUnitID = videoJsonArray.getJSONObject(i).getString("adUnitId");
                }

                adsInServerOrders.add(name);
                videoAdsOrder[i] = new AdServerProperties(name, timeout, maxCacheCount, adUnitID)
                        .setAdditionalMetaData("", resetCacheCountOnExit);
            }
        }
    }

    private static boolean userConsent = true;

    // Passes the choice to the Chartboost and Unity SDKs. userConsent changes only if both calls
    // succeed, because an exception skips the assignment.
    public static void setConsent(boolean consent) {
        try {
            if (consent) {
                Chartboost.setPIDataUseConsent((Context) ExtensionManager.context, Chartboost.CBPIDataUseConsent.YES_BEHAVIORAL);
            } else {
                Chartboost.setPIDataUseConsent((Context) ExtensionManager.context, Chartboost.CBPIDataUseConsent.NO_BEHAVIORAL);
            }

            MetaData metaData = new MetaData((Context) ExtensionManager.context);
            metaData.set("gdpr.consent", consent);
            metaData.commit();

            userConsent = consent;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Gives each spot its own thread, which waits for init and runs the waterfall directly.
    // Several waterfalls can therefore run at once, unlike the one-at-a-time path.
    private static void useMultiThreadDownload(final String spot) {
        new Thread() {
            @Override
            public void run() {
                if (!isInitialized) {
                    Debug.print("Admanager:" + spot + ": (waiting for init to finish)");
                }
                while (!isInitialized) {
                    Utility.sleepThread(1000);
                }
                // The mode is checked again after the wait, because the remote config may have
                // switched to one-at-a-time while init was running.
                if (AppInitializeConfig.getInstance().downloadOneAdAtATime) {
                    downloadOneAdAtATime(spot);
                    return;
                }
                if (isDownloaded(spot)) {
                    return;
                } else if (isDownloading(spot)) {
                    return;
                }
                //// LOCK others until download complete
                if (spot.startsWith("video")) {
                    while (isDownloading("video1") || isDownloaded("video1") || isDownloading("video2") || isDownloaded("video2")) {
                        Utility.sleepThread(1000);
                    }
                }
                try {
                    synchronized (AdManager.class) {
                        if (isDownloaded(spot) || isDownloading(spot)) {
                            return;
                        }
                        adsDictionary.put(spot, BLANK); //locks spot:
                    }

                    //// ACTUAL DOWNLOAD BEGINS HERE:
                    _downloadAd(spot);
                } catch (Exception e) {
                    // unlock the spot on error
                    if (adsDictionary.get(spot) != null) {
                        adsDictionary.remove(spot);
                    }
                    Debug.printException("AdManager->downloadAd:" + spot, e);
                    Utility.reportError("AdManager->downloadAd" + spot, e);
                }
            }
        }.start();
    }

    // Reads the game's own music preference under the key named by gameMusicKey. A stored "true"
    // means music is on, so this returns false. A missing key or a read error also gives false.
    private static boolean isGameMuted() {
        try {
            if (ExtensionManager.idsDictionary.containsKey("gameMusicKey")) {
                String gameMusicKey = ExtensionManager.idsDictionary.get("gameMusicKey").toString();
                String callBack = Utility.getGamePreference(true).getString(gameMusicKey, "true");

                boolean result = Boolean.parseBoolean(callBack);
                return !result;// Playing = true

            }

        } catch (Exception e) {
        }
        return false;
    }


    // Acts only when the remote config enables muting and isGameMuted is true, and then mutes the
    // music stream. Errors from the audio service are ignored.
    public static void muteSound(Context context) {

        if(!AppInitializeConfig.getInstance().muteSoundOnAdShown){
            return;
        }

        if (isGameMuted()) {
            try {
                AudioManager audManage = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                audManage.setStreamMute(AudioManager.STREAM_MUSIC, true);
            } catch (Exception e) {

            }
        }
    }

    // Same conditions as muteSound. It unmutes the music stream only when the config flag is set
    // and isGameMuted is true.
    public static void unmuteSound(Context context) {

        if(!AppInitializeConfig.getInstance().muteSoundOnAdShown){
            return;
        }

        if (isGameMuted()) {
            try {
                AudioManager audManage = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                audManage.setStreamMute(AudioManager.STREAM_MUSIC, false);
            } catch (Exception e) {

            }
        }
    }

    // Persists the switch to Storage, so initOrders restores it on the next launch.
    public static void disableInterstitialAd() {
        Debug.print(" Interstitial Ads disabled ");
        Storage.saveData(DISABLE_ADS, "true");
        disableInterstitialAd = true;
    }

    // Does nothing for a purchaser, so a later enable call cannot bring interstitials back.
    public static void enableInterstitialAd() {
        if(interstitialDisabledForPurchaser) return;
        Debug.print(" Interstitial Ads enabled ");
        Storage.saveData(DISABLE_ADS, "false");
        disableInterstitialAd = false;
    }

    // Not saved to Storage, unlike disableInterstitialAd, so it lasts only until initStatics runs
    // again.
    public static void disableInterstitialAdForPurchaser() {
        interstitialDisabledForPurchaser = true;
        disableInterstitialAd = true;
        System.out.println("Interstitial Ads are disabled for purchaser");
    }

    public static void setListener(AdManagerEvents l) {
        listener = l;
    }


    // Starts the Unity SDK at launch only when the config allows it and a server order lists
    // "unity" or "unityVideo". Other networks are not started here.
    private static void initializeAdSDKs(){

        if(!AppInitializeConfig.getInstance().shouldInitAdSdksOnLaunch()) return ;

        if(adsInServerOrders != null && (adsInServerOrders.contains("unity") || adsInServerOrders.contains("unityVideo"))) {
            UnityInitHelper.init();
        }
    }

    // Watches for any network with internet capability over Wi-Fi or cellular. On each
    // onAvailable, every queued spot that is neither cached nor downloading is requested again,
    // and the buffer is then cleared.
    private static void registerInternetConnectionCallback() {
        networkRequest = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .build();

        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                super.onAvailable(network);
                try{
                    System.out.println("INTERNET>> CONNECTED " + retryBuffer.size());
                    for(String spot: retryBuffer){
                        if(!isDownloaded(spot) && !isDownloading(spot)) {
                            System.out.println("INTERNET>> Retry " + spot.toString());
                            downloadAd(spot);
                        } else{
                            System.out.println("INTERNET>> SKIPPED, Already Downloading " + spot.toString());
                        }
                    }
                    retryBuffer.clear();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onLost(@NonNull Network network) {
                super.onLost(network);
                System.out.println("INTERNET>> DISCONNECTED");
            }
        };

        // Registration runs through Utility.runOnUIThread, so connectivityManager is set only once
        // that runnable has run. unregisterInternetConnectionCallback checks it for null.
        Utility.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                connectivityManager = ((Context)ExtensionManager.context).getSystemService(ConnectivityManager.class);
                connectivityManager.registerNetworkCallback(networkRequest, networkCallback);
            }
        });

    }

    private static ConnectivityManager connectivityManager;

    private static ConnectivityManager.NetworkCallback networkCallback;

    private static NetworkRequest networkRequest;

    // The fields stay set after unregistering. Unregistering a callback that is not registered
    // throws IllegalArgumentException, which the catch absorbs.
    private static void unregisterInternetConnectionCallback() {
        try {
            if (connectivityManager != null && networkCallback != null) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // shutdownNow interrupts running tasks and discards queued ones. The fields become null, so
    // any submit before initExecutorServices runs again throws NullPointerException.
    private static void shutDownExecutorServices() {
        if (adEventLogger != null) {
            if (!adEventLogger.isShutdown()) {
                adEventLogger.shutdownNow();
            }
            adEventLogger = null;
        }

        if (adCallbacks != null) {
            if (!adCallbacks.isShutdown()) {
                adCallbacks.shutdownNow();
            }
            adCallbacks = null;
        }

        if (downloadAdSingleThreadExecutorService != null) {
            if (!downloadAdSingleThreadExecutorService.isShutdown()) {
                downloadAdSingleThreadExecutorService.shutdownNow();
            }
            downloadAdSingleThreadExecutorService = null;
        }

        if (downloadAdExecutorService != null) {
            if (!downloadAdExecutorService.isShutdown()) {
                downloadAdExecutorService.shutdownNow();
            }
            downloadAdExecutorService = null;
        }
    }

    public static void detectAdBlocker(final JSONArray domainsToCheck, final String[] spots, final AdBlockerStatusListener listener) {

        {

            adCallbacks.execute(new Runnable() {

                @Override
                public void run() {

                    int errorCount = 0;

                    try {

                        for (int i = 0; i < domainsToCheck.length(); i++) {

                            try {

                                InetAddress addr = InetAddress.getByName(domainsToCheck.getString(i));
                                boolean isAny = addr.isAnyLocalAddress();
                                boolean isLoop = addr.isLoopbackAddress();

                                if (!isAny && !isLoop) {
                                    continue;
                                }

                            } catch (Exception e) {
                            }

                            errorCount++;

                        }

                    } catch (Exception e) {

                        e.printStackTrace();

                    }

                    boolean resp = false;

                    // Starts true only when spots were given, so an empty spots array never
                    // reports an ad blocker.
                    boolean isAllAdsEmpty = spots.length > 0;

                    for (int i = 0; i < spots.length; i++) {

                        if (isDownloaded(spots[i])) {
                            isAllAdsEmpty = false;
                        }

                    }

                    if (errorCount == domainsToCheck.length() && isAllAdsEmpty) {
                        resp = true;
                    }

                    listener.AdBlockerDetectionResult(resp);
                }
            });

        }
    }

}
