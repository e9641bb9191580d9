/*
 * Runs promotional web-view ads inside a game by turning stored promo configuration JSON into a
 * table of named spots, then driving the shared PromoAdView from a per-frame loop. All state is
 * static and shared: the spot table, the active spot, the current and requested spot indices, the
 * game-to-screen scale factors and one event listener. initStatics must run first to reset that
 * state and install the singleton as listener, then processNotificationAndRegisterPromo loads or
 * registers the configuration. After that, paint is called each frame: it asks the game which spot
 * index is active and closes, loads or moves the view on the UI thread. When a view reports
 * loaded, onPromoAdViewLoaded sizes it from the active spot's ad dimensions.
 */
package com.taltavik.riextensions.admanager.promoanims;

import android.content.Context;

import com.taltavik.ext_gamemanager.ExtensionGDX;
import com.taltavik.ext_gamemanager.PromoAdEventListener;
import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.admanager.AdManager;
import com.taltavik.riextensions.pushmessage.PushMessageManager;
import com.taltavik.riextensions.ui.webView.implementations.PromoAdView;
import com.taltavik.riextensions.utilities.Debug;
import com.taltavik.riextensions.utilities.DictionaryKeyValue;
import com.taltavik.riextensions.utilities.Utility;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromoAnimationManager implements PromoAdEventListener {

    /**
     * Reset to true by initStatics and set to false once registerPromoAction has stored the
     * configuration.
     */
    public static boolean signatureChange = true;
    public static PromoSpot[] PROMO_SPOTS;

    public static PromoSpot spot;
    public static PromoAnimationManager instance;

    public static boolean isDebug;
    public static String dirPath;

    public static PromoAdEventListener promoAdEventListener;
    protected static int currentSpot, newSpot;

    public enum PromoWebViewAction{
        LEFT_PRESSED,RIGHT_PRESSED,CLICKED
    }

    public static void d(String message){
        Debug.print("PromoAnimationManager.java >>> "+message);
    }

    /**
     * Context.getDir creates the app-private directory when it does not yet exist, so the returned
     * path is usable at once.
     */
    public static String getDirPath(String file_id) {
        File directory = ((Context) ExtensionManager.context).getDir(file_id, Context.MODE_PRIVATE);
        return directory.getPath();
    }


    /**
     * Linear search by spotID that returns null when no spot matches; PROMO_SPOTS must already be
     * built or the loop throws.
     */
    public static PromoSpot getPromoSpot(String spotID) {
        for (int i = 0; i < PROMO_SPOTS.length; i++) {
            if (PROMO_SPOTS[i].spotID.equals(spotID))
                return PROMO_SPOTS[i];
        }
        return null;
    }

    /**
     * The promo is hidden when either the game asks for it or setHidePromo set the static flag.
     */
    private boolean hidePromo(){
        return ExtensionGDX.gameClientInterface.shouldHidePromo() || PromoAnimationManager.hidePromo;
    }
    /**
     * Rebuilds the fixed table of twelve spots (ExtensionConstants.SPOT_*). The game picks a spot by
     * index, so this order is part of the contract: for example, 4 is "level_pause". Spots not named
     * in "spots" stay uninitialized.
     */
    protected static void initSpots(JSONObject promoActionJSON) throws JSONException {
        JSONArray spots = promoActionJSON.getJSONArray("spots");
        PROMO_SPOTS = new PromoSpot[]{
                new PromoSpot("menu", 0, 0),
                new PromoSpot("level_select", 0, 0),
                new PromoSpot("character_select", 0, 0),
                new PromoSpot("level_loading", 0, 0),
                new PromoSpot("level_pause", 0, 0),
                new PromoSpot("level_complete", 0, 0),
                new PromoSpot("level_over", 0, 0),
                new PromoSpot("help", 0, 0),
                new PromoSpot("credits", 0, 0),
                new PromoSpot("gameplay", 0, 0),
                new PromoSpot("shop", 0, 0),
                new PromoSpot("save_me", 0, 0)
        };

        // Each entry has its own try block, so a malformed entry is logged and skipped. A missing
        // "position", "rotation" or "scale", or a pair without ':', throws into that catch.
        for (int i = 0; i < spots.length(); i++) {
            try {
                JSONObject jObj = spots.getJSONObject(i);

                String spotName = jObj.getString("name");

                String fileID = "promoAnim";

                // "echoExtensions" holds comma separated "fileName:extension" pairs
                DictionaryKeyValue fileNameExtensionMapping = new DictionaryKeyValue();
                if (jObj.has("echoExtensions")) {

                    String value = jObj.getString("echoExtensions");

                    if (!value.equalsIgnoreCase("null")) {

                        // For example "a.json:txt, b.png:jpg" maps "a.json" to "txt" and "b.png"
                        // to "jpg" after trimming.
                        String[] val1 = value.split(",");

                        for (int st = 0; st < val1.length; st++) {

                            String[] extMappingWithAdType = val1[st].split(":");

                            fileNameExtensionMapping.put(extMappingWithAdType[0].trim(), extMappingWithAdType[1].trim());
                        }
                    }
                }


                String promoUrl = null;
                if (jObj.has("promo_url")) {
                    promoUrl = jObj.getString("promo_url");
                }
                String promoType = null;
                if (jObj.has("type")) {
                    promoType = jObj.getString("type");
                }

                int adHeight, adWidth;

                // Both stay 0 unless "adDimensions" is a real "width,height" pair, for example
                // "320,50" gives width 320 and height 50.
                adWidth = adHeight = 0;
                if (jObj.has("adDimensions")) {
                    String dimensions = jObj.getString("adDimensions");
                    if (!dimensions.equalsIgnoreCase("") && !dimensions.equalsIgnoreCase("null")) {
                        adWidth = Integer.parseInt(dimensions.split(",")[0]);
                        adHeight = Integer.parseInt(dimensions.split(",")[1]);
                    }
                }

                if (jObj.has("file_id")) {
                    String tmp_file_id = jObj.getString("file_id");
                    if (!tmp_file_id.equalsIgnoreCase("null")) {
                        fileID = tmp_file_id;
                    }
                }

                JSONArray files;

                // A per-spot "files" list overrides the shared top-level list.
                if (jObj.has("files")) {
                    files = jObj.getJSONArray("files");
                } else {
                    files = promoActionJSON.getJSONArray("files");
                }

                String pos = jObj.getString("position");
                int xPos = Integer.parseInt(pos.split(",")[0]);
                int yPos = Integer.parseInt(pos.split(",")[1]);
                // Rotation and scale are parsed, which rejects bad values, but they are only used
                // in the log line below.
                int rotation = Integer.parseInt(jObj.getString("rotation"));
                String scale = jObj.getString("scale");
                float scaleX = Float.parseFloat(scale.split(",")[0]);
                float scaleY = Float.parseFloat(scale.split(",")[1]);


                d("Spot to be loaded (" + spotName + "," + xPos + ", " + yPos + ", " + rotation + ", " + scaleX + ", " + scaleY + ")");
                for (int j = 0; j < PROMO_SPOTS.length; j++) {

                    PromoSpot promoSpot = PROMO_SPOTS[j];

                    // Every table entry is checked, so if two JSON entries name the same spot, the
                    // later one overwrites the earlier.
                    if (promoSpot.spotID.equals(spotName)) {

                        promoSpot.file_id = fileID;

                        // A spot whose files cannot be prepared aborts the whole method, so
                        // entries after it in "spots" are not processed. Fields are assigned only
                        // after success, so isInitialized implies that every file exists.
                        if (!promoSpot.initializeFiles(files, promoType, fileNameExtensionMapping)) {
                            return;
                        }

                        promoSpot.fileNameExtensionMapping = fileNameExtensionMapping;
                        promoSpot.adWidth = adWidth;
                        promoSpot.adHeight = adHeight;
                        promoSpot.positionX = xPos;
                        promoSpot.positionY = yPos;
                        promoSpot.promoUrl = promoUrl;
                        promoSpot.adType = PromoSpot.AdType.TRANSPARENT_WEB_VIEW;
                        promoSpot.isInitialized = true;

                    }
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void initStatics() {
        signatureChange(true);
        PROMO_SPOTS = null;
        spot = null;
        currentSpot = -1;
        newSpot = -1;

        try {
            // On failure the factors keep their previous values, which are 0 on the first run, and
            // that collapses positions and sizes to 0.
            SCALE_FACTOR_WIDTH = (float)Utility.getScreenWidth() / ExtensionGDX.getGameScreenWidth();
            SCALE_FACTOR_HEIGHT = (float)Utility.getScreenHeight() / ExtensionGDX.getGameScreenHeight();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        // The singleton becomes the default listener, so its onPromoAdViewLoaded handles sizing
        // until loadPromoView installs another listener.
        instance = new PromoAnimationManager();
        setPromoAdEventListener(instance);
        PromoAdView.init();
    }

    /**
     * Everything runs on the UI thread. The given listener replaces the current one, and
     * onPromoAdViewLoaded is called directly once loadPromoAdView returns.
     */
    public static void loadPromoView(final String spotID, final String promoUrlToLoad, final PromoAdEventListener listener){
        Utility.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                setPromoAdEventListener(listener);
                if(PromoAdView.instance != null){
                    PromoAdView.instance.loadPromoAdView(spotID, promoUrlToLoad);
                    if(promoAdEventListener != null){
                        promoAdEventListener.onPromoAdViewLoaded(promoUrlToLoad);
                    }
                }
            }
        });

    }

    public static void onPromoClicked() {
        if (spot != null && (spot.adType == PromoSpot.AdType.TRANSPARENT_WEB_VIEW || spot.adType == PromoSpot.AdType.SCROLLABLE)) {
            openURLOnSelector();
        }
    }

    /**
     * The parameter shadows the static field. If it equals the stored index it becomes -1 before
     * the table lookup.
     */
    public static void onSpotChanged(int currentSpot) {
        if (PROMO_SPOTS == null) {
            spot = null;
            return;
        }
        if (PromoAnimationManager.currentSpot == currentSpot)
            currentSpot = -1;
        spot = PROMO_SPOTS[currentSpot];
        // The stored index changes only for an initialized spot. For an uninitialized one, update
        // keeps seeing newSpot != currentSpot and repeats closeAd and this call every frame.
        if (spot.isInitialized)
            PromoAnimationManager.currentSpot = currentSpot;
    }

    public static void openURLOnSelector() {
        Utility.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (PromoAdView.instance != null) {
                        PromoAdView.instance.openJavascript();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The JSON is read from local storage, and the method returns early when it is absent or the
     * cached notification's launch count has expired.
     */
    public static void processNotificationAndRegisterPromo() {
        try {
            String promo_action_json = Utility.readData("promo_action_json", "null");
            JSONObject promoActionJSON = promo_action_json.equals("null") ? null : new JSONObject(Utility.readData("promo_action_json", null));

            if (promo_action_json.equals("null")) {
                d("PROMO_ACTION_JSON is null");
                return;
            }

            JSONObject notificationParams = new JSONObject(PushMessageManager.getCachedNotification());
            if (PushMessageManager.isLaunchCountExpired(notificationParams, "notification", false)) {
                d("launch count is expired");
                return;
            }

            dirPath = getDirPath("promoAnim");

            // Spots are built only when the stored JSON already carries the registration flag. On
            // a first run this call only registers, and a later call builds the spots.
            if (promoActionJSON.has("promo_action_isregistered"))
                initSpots(promoActionJSON);

            // registerPromoAction puts the flag into this same object, so the loop exits after one
            // pass once that put succeeds.
            while (!promoActionJSON.has("promo_action_isregistered")) {
                d("Promo action not registered");
                registerPromoAction(promoActionJSON);
                Utility.sleepThread(50);
            }
        } catch (Exception e) {
            d("Some exception occured while initializing");
            e.printStackTrace();
        }
    }

    /**
     * The existing promo directory and stored JSON are cleared first, then the flagged JSON is
     * saved in their place.
     */
    public static void registerPromoAction(JSONObject promoActionObject) {
        unregisterPromoAction();
        d("Registering promoAction " + promoActionObject);
        try {
            promoActionObject.put("promo_action_isregistered", "true");
            Utility.saveData("promo_action_json", promoActionObject.toString());
            signatureChange = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the listener only if it is the one given, so removing a listener that is no longer
     * current leaves a newer one in place.
     */
    public static void removePromoAdEventListener(final PromoAdEventListener listener){
        if(promoAdEventListener == listener){
            promoAdEventListener = null;
        }
    }

    /**
     * With both indices at -1, the next update treats any requested spot as a change and reloads
     * the view.
     */
    public static void reset(){
        currentSpot = -1;
        newSpot = -1;
    }

    private static boolean hidePromo;
    public static void setHidePromo(boolean hide){
        PromoAnimationManager.hidePromo = hide;
        // The flag is also forwarded to the game's hide_iap_pack.
        ExtensionGDX.gameClientInterface.hide_iap_pack(hide);
    }

    public static void setPromoAdEventListener(PromoAdEventListener listener){
        promoAdEventListener = listener;
    }

    /**
     * The sizes are copied into finals because the anonymous Runnable captures them and runs later
     * on the UI thread.
     */
    public static void showPromoView(float width, float height) {
        final float width_f = width, height_f = height;
        Utility.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (PromoAdView.instance != null) {
                        PromoAdView.instance.showPromoAd(width_f, height_f);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void signatureChange(boolean signChange) {
        signatureChange = signChange;
    }

    /**
     * Deletes downloaded promo files and the stored configuration, then resets the indices so no
     * spot counts as current. Failures are printed, not thrown.
     */
    public static void unregisterPromoAction() {
        try {
            Utility.deleteRecursive(new File(getDirPath("promoAnim")));
            Utility.removeData("promo_action_json");
            currentSpot = -1;
            newSpot = -1;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void updatePromoView(float x, float y) {
        final float x_pos = x, y_pos = y;
        Utility.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (PromoAdView.instance != null) {
                    PromoAdView.instance.updateAdView(x_pos, y_pos);
                }
            }
        });
    }

    private static float SCALE_FACTOR_WIDTH, SCALE_FACTOR_HEIGHT;

    @Override
    public void onPromoAdViewLoaded(String promoUrl) {
        try {
            SCALE_FACTOR_WIDTH = (float)Utility.getScreenWidth() / ExtensionGDX.getGameScreenWidth();
            SCALE_FACTOR_HEIGHT = (float)Utility.getScreenHeight() / ExtensionGDX.getGameScreenHeight();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        if(promoUrl != null){
            if(spot != null) {
                // Only a load for the active spot's URL (case-insensitive) shows the view. For
                // example, adWidth 320 with a 1080 screen over a 720 game (factor 1.5) shows a
                // width of 480.
                if (promoUrl.equalsIgnoreCase(spot.promoUrl)) {
                    showPromoView(spot.adWidth * SCALE_FACTOR_WIDTH, spot.adHeight * SCALE_FACTOR_HEIGHT);
                }
            }
        }
    }

    @Override
    public void onPromoWebViewAction(PromoWebViewAction action, Object object) {

    }

    public void paint() {
        // While interstitial ads are disabled, any open promo is closed and no spot tracking
        // happens.
        if (AdManager.isInterstitialAdDisabled()) {
            if (PromoAdView.instance != null)
                PromoAdView.instance.closeAd();
            return;
        }
        try {
            this.update();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void update() {
        if (ExtensionGDX.gameClientInterface.getCurrentView() == null)
            return;

        try {
            // The game reports the requested spot as an index into PROMO_SPOTS, with -1 meaning no
            // promo.
            newSpot = ExtensionGDX.gameClientInterface.getPromoSpot();
            // Hide or unhide is applied every frame, so a change to either hide source takes
            // effect on the next frame.
            if (hidePromo()) {
                if(PromoAdView.instance != null){
                    PromoAdView.instance.hide();
                }
            } else {
                if(PromoAdView.instance != null){
                    PromoAdView.instance.unhide();
                }
            }
            if (newSpot == -1) {
                currentSpot = newSpot;
                if (PromoAdView.instance != null)
                    PromoAdView.instance.closeAd();
                return;
            }
            // On a spot change the old ad is closed before the new spot is looked up and loaded.
            if (newSpot != currentSpot) {
                if (PromoAdView.instance != null)
                    PromoAdView.instance.closeAd();

                PromoAnimationManager.onSpotChanged(newSpot);

                if (PromoAnimationManager.newSpot == -1)
                    return;

                if (spot == null)
                    return;


                try {
                    if (spot.isInitialized) {
                        loadPromoView(spot.spotID, spot.promoUrl, this);
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
            // The view is repositioned every frame from the spot's game coordinates. For example,
            // positionX 100 with a width factor of 1.5 moves it to x 150.
            if (spot != null && spot.isInitialized) {
                updatePromoView(spot.positionX * SCALE_FACTOR_WIDTH, spot.positionY * SCALE_FACTOR_HEIGHT);
            }
            // Clearing the index when no spot resolved makes the next frame treat the request as a
            // change again.
            if (spot == null) {
                currentSpot = -1;
            }
        } catch (Exception exception) {
        }
    }
}
