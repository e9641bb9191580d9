/*
 * Loads remotely configured panel packs from JSON, downloads the asset bundles they name, and
 * shows, updates and paints the resulting panels. A pack arrives from init (the saved file or the
 * built-in default) or from onIapPackReceived, and processJSON starts a thread that downloads its
 * bundles one at a time through onPreloadBundleComplete. When update sees a new view ID,
 * onViewChanged frees the current panels and rebuilds them from the live JSON if all its bundles
 * are ready, else from the cached JSON, else from the default one. Loaded panels feed back through
 * onPanelReadyToShow, onPanelStartedToShow and onPanelStopped, and update re-runs their triggers
 * when the spot changes. Most state is static and shared by the UI thread, the loader executor and
 * download threads, and init must run before paint, update or the pointer methods, which use its
 * lists without null checks.
 */
package com.taltavik.DynamicPanels;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.taltavik.DynamicPanels.RemoteAssets.RemoteAsset;
import com.taltavik.DynamicPanels.RemoteAssets.RemoteAssetManager;
import com.taltavik.DynamicPanels.ui.MessageQueueDynamicPanel;
import com.taltavik.SpotManager;
import com.taltavik.annontations.BackgroundThread;
import com.taltavik.annontations.Blocking;
import com.taltavik.ext_gamemanager.AnimationEventListener;
import com.taltavik.ext_gamemanager.Bitmap;
import com.taltavik.ext_gamemanager.BitmapCacher;
import com.taltavik.ext_gamemanager.ExtensionGDX;
import com.taltavik.ext_gamemanager.GameFont;
import com.taltavik.ext_gamemanager.LoadResources;
import com.taltavik.ext_gamemanager.PlatformService;
import com.taltavik.ext_gamemanager.Point;
import com.taltavik.ext_gamemanager.assetbundles.AssetsBundleManager;
import com.taltavik.multispine.ri_spine.SkeletonResourcesRI;
import com.taltavik.multispine.ri_spine.SpineSkeletonRI;
import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.analytics.analyticsri.collections.DictionaryKeyValueTyped;
import com.taltavik.riextensions.pushmessage.dynamicConfig.DynamicConfigManager;
import com.taltavik.riextensions.pushmessage.dynamicConfig.IAPPackListener;
import com.taltavik.riextensions.remoteConfig.RemoteConfigManager;
import com.taltavik.riextensions.utilities.Storage;
import com.taltavik.riextensions.utilities.Utility;
import com.ri_extension_desktop.RIExtensionsDesktopInit;
import com.ri_extension_desktop.packcreatortool.PanelCreatorTool;
import com.ri_extension_desktop.packcreatortool.ProcessCompleteListner;
import com.ri_extension_desktop.packcreatortool.toolinterfaces.IDynamicIapPanelManager;
import com.ri_extension_desktop.packcreatortool.toolinterfaces.IPanel;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listener object for bundle downloads, live pack delivery and the desktop tool. init assigns
 * instance to a fresh PanelManager, so download callbacks reach that object while the pack
 * listener is the object init ran on; both act on the same static state.
 */
public class PanelManager implements AssetBundleManagerListner, IAPPackListener, IDynamicIapPanelManager {

    /**
     * Storage key for the names of downloaded panel bundles, saved as the list's toString and
     * parsed back in init by stripping brackets and spaces and splitting on commas.
     */
    public static final String PANEL_BUNDLES = "panel_bundles";
    /**
     * Tool-mode counterpart of initActionFlags: true once init actions have run for the JSON open
     * in the tool; processJSON with resetVariables sets it back to false.
     */
    private boolean initActionsCalledForActiveJSONInTool;
    private String lastSavedAppVersionName;
    boolean isPressedInFirstPointer = false;
    /**
     * Storage key for the app version seen on the previous launch, compared in
     * invalidateCachedPacks.
     */
    private static final String LAST_DETECTED_APP_VERSION_NAME = "last_detected_app_version_name_panel_manager";

    /**
     * Storage key holding the signature of the live JSON last written to SAVED_PACK_JSON.
     */
    public static final String LAST_PROCESSED_SIGNATURE = "lastProcessedSignature";
    /**
     * Local file keeping the last live pack JSON; init reads it back as cachedJSON.
     */
    public static final String SAVED_PACK_JSON = "savedPack.json";
    /**
     * Copied from SpotManager in init; when true, onViewChanged loads on panelLoader and paint
     * shows the loading animation while that runs.
     */
    private static boolean loadPacksOnThread;
    public static boolean showToasts;
    public static boolean useTestPurchases = false;
    public static boolean useTool = false;
    public static boolean showDebugStats = false;
    /**
     * Number of downloaded bundles allowed in storage before checkAndDeleteUnusedBundles deletes
     * ones the current JSON does not list; init resets it to 1.
     */
    public static int panel_download_buffer_size = 1;
    /**
     * Pack sources in onViewChanged's fallback order: hotSwapJSON is the live pack from
     * onIapPackReceived, cachedJSON the one read from file, defaultOfflineJSON the built-in one;
     * loadedJSON is whichever loaded last, or null.
     */
    private static JSONObject cachedJSON, defaultOfflineJSON, hotSwapJSON, loadedJSON;
    /**
     * Top-level panels in the order the JSON lists them; their children are only in panelsDict.
     */
    private static com.taltavik.riextensions.utilities.ArrayList<Panel> all_ordered_panels_from_json;
    /**
     * Panels that reported onPanelStopped, removed from all_active_panels at the end of update so
     * the list is not changed while panels update.
     */
    private static com.taltavik.riextensions.utilities.ArrayList<Panel> removeList;
    /**
     * Top-level panels that loadPanels() tries to load when their spots match activeSpots.
     */
    private static com.taltavik.riextensions.utilities.ArrayList<Panel> all_ordered_panels_triggered_ready_to_load;
    /**
     * Panels that finished loading; update evaluates their triggers again whenever the spot
     * changes.
     */
    private static com.taltavik.riextensions.utilities.ArrayList<Panel> all_ordered_panels_loaded_ready_to_show;
    /**
     * Root panels on screen; their order sets paint and input order within the sticker and
     * non-sticker groups. Children are tracked by their parent.
     */
    private static com.taltavik.riextensions.utilities.ArrayList<Panel> all_active_panels;
    /**
     * Storage keys of expired panels, which may carry the expired_ prefix; clearInvalidExpiredKeys
     * drops the ones whose panel is no longer loaded.
     */
    private static com.taltavik.riextensions.utilities.ArrayList<String> expiredPanelIds;
    /**
     * Asset JSON by asset ID, filled by loadPanels and handed to a panel when its assets load.
     */
    public static DictionaryKeyValueTypedConcurrent<String, JSONObject> assetsDict;
    /**
     * Every panel by ID, children included, used by getPanel and the post-load passes in
     * loadPanelsFromJSON.
     */
    public static DictionaryKeyValueTypedConcurrent<String, Panel> panelsDict;
    public static DictionaryKeyValueTyped<String, Asset> globalFontDict;
    public static DictionaryKeyValueTypedConcurrent<String, RemoteAsset> remoteAssets;
    public static DictionaryKeyValueTypedConcurrent<String, String> debugStats;
    /**
     * Assets registered through cacheAsset; each is deallocated when the lists are cleared.
     */
    private static DictionaryKeyValueTypedConcurrent<String, Asset> cachedAssets;
    /**
     * Single-thread executor, so view-change loads run one after another rather than overlapping.
     */
    private static Executor panelLoader;
    private static MessageQueueDynamicPanel messageQueueDynamicPanel;
    /**
     * Context panel that init and cleanup actions are evaluated against and that parses pack-level
     * action arrays.
     */
    private static Panel dataInfoPanel;
    /**
     * Cleanup action arrays saved from the JSON whose init actions fired last, run just before
     * another JSON's init actions fire.
     */
    private static com.taltavik.riextensions.utilities.ArrayList<Action[]> cleanUpActionsList;
    /**
     * Animation events from animationEvent, cleared at the end of each update, so hasEvent only
     * sees events recorded since then.
     */
    private static com.taltavik.riextensions.utilities.ArrayList<AnimEvent> animEvents;
    /**
     * Bundle names in storage, oldest download first, since saveBundleNameInStorage moves each
     * finished one to the end.
     */
    private static com.taltavik.riextensions.utilities.ArrayList<String> downloadedBundlesInStorage;
    /**
     * Panel that update shows again on a spot change instead of re-running triggers; invalidate
     * clears it.
     */
    private static Panel panelBeforeMessage;
    private static String lastProcessedSignature;
    private static int currentViewID;
    /**
     * -999 means no pointer is tracked; otherwise the ID of the pointer whose press was sent to
     * panels.
     */
    private static int pointerPressedID = -999;
    /**
     * Spot seen at the last spot-change pass; a mismatch with getCurrentSpot starts the next one.
     */
    private static int currentSpot;
    /**
     * Download queue state: bundles comes from the JSON given to processJSON, downloadIndex points
     * at the bundle being fetched and bundleToDownload is its name, checked against completion
     * callbacks.
     */
    private static String bundleToDownload;
    private static int downloadIndex;
    private static String[] bundles;
    /**
     * Spot names for the current view from SpotManager, passed to each panel's canLoad.
     */
    private static ArrayList<String> activeSpots;
    /**
     * Whether init actions have fired, keyed by the pack JSON object.
     */
    private static DictionaryKeyValueTyped<JSONObject, Boolean> initActionFlags;
    public static PanelManager instance;
    private static SpineSkeletonRI loadingAnimation;
    /**
     * True while onViewChanged is loading; paint, onBackKey and pointerDragged read it.
     */
    private static boolean isLoadingPacks;
    /**
     * Volatile because onIapPackReceived polls it from another thread until init finishes.
     */
    public static volatile boolean isInitialized = false;

    /**
     * Start time of the current bundle download, logged when it completes.
     */
    private static long startTimeForDownloadTimeCalculation;

    /**
     * Registers every descendant of parent in panelsDict, depth first, so getPanel and the passes
     * in loadPanelsFromJSON see nested panels.
     */
    private static void addChildren(Panel parent) {
        for (int i = 0; i < parent.children.size(); i++) {
            Panel child = parent.children.elementAt(i);
            panelsDict.put(child.ID, child);
            addChildren(child);
        }
    }

    /**
     * Queues a message on the current message panel at (x, y) with colour 255, 255, 255; string
     * concatenation turns a null text into the word null.
     */
    public static void addMessage(GameFont font, String text, int width, float x, float y, float duration, float fontSize, float fontScaleFactor) {
        messageQueueDynamicPanel.addMessageDynamicPanel(font, "" + text, width, new Point(x, y), new Point(0, duration), 255, 255, 255, fontSize, true, fontScaleFactor, false);
    }

    /**
     * Stats are recorded only while showDebugStats is on; paint draws them.
     */
    public static void addPerformanceStat(String tag, String value) {
        if (showDebugStats) {
            debugStats.put(tag, value);
        }
    }

    /**
     * @param panelID ID of the panel to be mark expired
     */
    public static void addToExpiredList(String panelID) {
        // Skips duplicates, so each ID is listed once.
        if (!expiredPanelIds.contains(panelID)) {
            expiredPanelIds.addElement(panelID);
        }
    }

    /**
     * Keyed by asset ID, so a later asset with the same ID replaces the earlier one in the cache.
     */
    public static void cacheAsset(Asset asset, Panel panel) {
        cachedAssets.put(asset.ID, asset);
    }

    /**
     * A pack can load only when every bundle it names is already preloaded; no bundles means yes,
     * and null or unreadable JSON means no. Example: bundles a and b with only a preloaded gives
     * false.
     */
    private static boolean canLoad(JSONObject panelInfo) {
        if (panelInfo == null) {
            return false;
        }
        try {
            String[] reqBundles = getBundlesFromJSON(panelInfo);
            if (reqBundles.length == 0) {
                return true;
            }
            boolean canLoad = true;
            for (int i = 0; i < reqBundles.length; i++) {
                // One bundle that is not preloaded keeps the result false for the rest of the
                // loop.
                canLoad = canLoad & AssetsBundleManager.isPreloadedBundle(reqBundles[i]);
            }
            return canLoad;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    @BackgroundThread
    private static void checkAndDeleteUnusedBundles() {
        // Runs on the UI thread, where saveBundleNameInStorage also changes
        // downloadedBundlesInStorage.
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                // Deletes bundles the current JSON does not list, oldest first, until only
                // panel_download_buffer_size remain. Example: buffer 1, storage [a, b, c], bundles
                // [c]: a is deleted, the index steps back to b, b is deleted, leaving [c].
                if (downloadedBundlesInStorage.size() > panel_download_buffer_size) {
                    for (int i = 0; i < downloadedBundlesInStorage.size()
                            && downloadedBundlesInStorage.size() > panel_download_buffer_size; i++) {
                        String bundleName = downloadedBundlesInStorage.elementAt(i);
                        boolean found = false;
                        for (int l = 0; l < bundles.length; l++) {
                            if (bundles[l].equals(bundleName)) {
                                found = true;
                            }
                        }
                        if (!found) {
                            AssetsBundleManager.deleteInvalidBundle(bundleName);
                            downloadedBundlesInStorage.removeElement(bundleName);
                            // Step back so the element shifted into this index is checked next.
                            i--;
                        }
                    }
                    // Persists the trimmed list under PANEL_BUNDLES.
                    ExtensionGDX.saveData(PANEL_BUNDLES, downloadedBundlesInStorage.toString());
                }
            }
        });

    }

    /**
     * Drops expired entries whose panel is not in panelsDict, removing their stored data too.
     * Example: expired_p1 maps to panel p1, and if p1 is not loaded the stored key expired_p1 is
     * removed.
     */
    private static void clearInvalidExpiredKeys() {
        for (int i = 0; i < expiredPanelIds.size(); i++) {
            String panelId = expiredPanelIds.elementAt(i);
            panelId = panelId.replace("expired_", "");
            if (!panelsDict.containsKey(panelId)) {
                ExtensionGDX.removeData(expiredPanelIds.elementAt(i));
                expiredPanelIds.removeElementAt(i);
                // Step back because removal shifted the next entry into this index.
                i--;
            }
        }
    }

    /**
     * Empties all panel lists and dictionaries and deallocates cached assets on the UI thread,
     * blocking the caller until done; on the UI thread it runs inline, since posting there and
     * then waiting would never let the runnable run.
     */
    public static void clearListsAndDeallocateCachedResources() {
        final boolean wait[] = {true};

        Runnable deallocatePanels = new Runnable() {
            @Override
            public void run() {
                long startTime = System.currentTimeMillis();
                try {
                    // deallocate all lists

                    all_ordered_panels_triggered_ready_to_load.removeAllElements();
                    all_ordered_panels_loaded_ready_to_show.removeAllElements();
                    all_active_panels.removeAllElements();

                    // deallocate the dictionaries
                    panelsDict.clear();
                    all_ordered_panels_from_json.removeAllElements();
                    all_ordered_panels_triggered_ready_to_load.removeAllElements();

                    // deallocate assets
                    assetsDict.clear();
                    // Every cached asset gets deallocate() before the map is emptied.
                    Object[] assetIds = cachedAssets.getAllKeys();

                    for (int i = 0; i < assetIds.length; i++) {
                        cachedAssets.get((String) assetIds[i]).deallocate();
                    }
                    cachedAssets.clear();

                } catch (Exception e) {
                    e.printStackTrace();
                }

                long endTime = System.currentTimeMillis();
                System.out.println("TimeToDeallocatePanels>>" + (endTime - startTime));
                wait[0] = false;
            }
        };


        if (Thread.currentThread().getId() == ExtensionGDX.uiThreadID) {
            deallocatePanels.run();
            return;
        }

        Gdx.app.postRunnable(deallocatePanels);


        // Polls every 10 ms until the posted runnable clears the flag.
        while (wait[0]) {
            Utility.sleepThread(10);
        }
    }


    @Blocking
    private static void deallocateCurrentPanels() {
        boolean isUIThread = (Thread.currentThread().getId() == ExtensionGDX.uiThreadID);

        if (!isUIThread) {
            final boolean wait[] = {true};
            Runnable deallocatePanels = new Runnable() {
                @Override
                public void run() {
                    clearListsAndDeallocateCachedResources();
                    wait[0] = false;
                }
            };

            Gdx.app.postRunnable(deallocatePanels);
            while (wait[0]) {
                Utility.sleepThread(16);
            }
        } else {
            clearListsAndDeallocateCachedResources();
        }

    }

    @BackgroundThread
    private static void downloadBundles() {
        if (bundles.length > 0) {

            debugStats.put("Downloading..", bundles[downloadIndex]);
            startTimeForDownloadTimeCalculation = System.currentTimeMillis();
            // Completion callbacks go to instance, where onPreloadBundleComplete filters them by
            // bundleToDownload.
            AssetsBundleManager.downloadListner = PanelManager.instance;
            bundleToDownload = bundles[downloadIndex];
            AssetsBundleManager.delayedPreloading(bundleToDownload);
        }
    }

    /**
     * For each stored array, runs its actions in order against dataInfoPanel and stops that array
     * at the first action returning true; an exception skips the remaining arrays.
     */
    public static void evaluateCleanupActions(com.taltavik.riextensions.utilities.ArrayList<Action[]> actions) {
        try {
            if (actions != null) {
                for (int i = 0; i < actions.size(); i++) {
                    Action[] cleanUp = actions.elementAt(i);
                    for (int j = 0; j < cleanUp.length; j++) {
                        boolean res = cleanUp[j].evaluateConditionAndPerformAction(dataInfoPanel, Action.TYPE_CLEANUP);
                        if (res) {
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Actions are tried in order and the first one returning true ends the pass; null means
     * nothing to do.
     */
    public static void evaluateInitActions(Action[] actions) {
        try {
            if (actions != null) {
                for (int i = 0; i < actions.length; i++) {
                    boolean res = actions[i].evaluateConditionAndPerformAction(dataInfoPanel, Action.TYPE_INIT);
                    if (res) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decides whether a panel starts: an expired panel gets onExpire instead; trigger actions run
     * first-match; a child with no or empty triggers starts at once, while a root with none does
     * nothing.
     */
    private static void evaluateTriggerConditions(Panel panel) {
        if (panel.isExpired()) {
            panel.onExpire();
            return;
        }
        if (panel.triggerActions != null) {
            if (panel.triggerActions.length == 0 && panel.parent != null) {
                panel.onStart();
                return;
            }

            for (int i = 0; i < panel.triggerActions.length; i++) {
                boolean res = panel.triggerActions[i].evaluateConditionAndPerformAction(panel, Action.TYPE_TRIGGER);
                if (res) {
                    break;
                }
            }
        } else if (panel.parent != null) {
            panel.onStart();
        }
    }

    /**
     * The ID must be in remoteAssets, filled from a pack's remoteAssets array in loadPanels; the
     * asset's data is saved before the download starts.
     */
    public static void fullfillRemoteAsset(String id) {
        RemoteAsset asset = remoteAssets.get(id);
        asset.saveData();
        asset.download();
    }

    /**
     * Collects bundle names from a single pack (a top-level panels key) or, for a map of packs,
     * from each pack object with both bundles and panels, merged without duplicates. Example:
     * packs A [x, y] and B [y, z] give [x, y, z] when iterated A then B. Errors are printed, not
     * thrown.
     */
    private static String[] getBundlesFromJSON(JSONObject panelInfo) throws JSONException {
        String[] reqBundles = new String[0];
        try {
            if (panelInfo.has("panels")) {
                if (panelInfo.has("bundles") && panelInfo.has("panels")) {
                    JSONArray jsonArray = panelInfo.getJSONArray("bundles");
                    reqBundles = new String[jsonArray.length()];
                    for (int i = 0; i < jsonArray.length(); i++) {
                        reqBundles[i] = jsonArray.getString(i);
                    }
                }
            } else {
                //Process if it has many packs array
                com.taltavik.riextensions.utilities.ArrayList<String> bundlesList = new com.taltavik.riextensions.utilities.ArrayList<>();
                Iterator<String> packKeys = panelInfo.keys();
                while (packKeys.hasNext()) {
                    Object packValue = panelInfo.get(packKeys.next());
                    if (packValue instanceof JSONObject) {
                        JSONObject pack = (JSONObject) packValue;
                        if (pack.has("bundles") && pack.has("panels")) {
                            JSONArray jsonArray = pack.getJSONArray("bundles");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                String bundle = jsonArray.getString(i);
                                if (!bundlesList.contains(bundle)) {
                                    bundlesList.addElement(bundle);
                                }
                            }
                        }
                    }
                }

                reqBundles = (String[]) bundlesList.toStringArray();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return reqBundles;
    }

    public static Asset getCachedAsset(String id) {

        return cachedAssets.get(id);
    }

    /**
     * Spot from the game client; in tool mode the variable editor's currentSpot value overrides it
     * and must parse as an int.
     */
    public static int getCurrentSpot() {
        int nextSpot = ExtensionGDX.gameClientInterface.get_iap_pack_spot();
        if (useTool) {
            if (PanelCreatorTool.instance != null) {
                String toolSpot = (String) RIExtensionsDesktopInit.instance.getVariableEditor().getValues().get("currentSpot");
                if (toolSpot != null) {
                    nextSpot = Integer.parseInt(toolSpot);
                }
            }
        }
        return nextSpot;
    }

    /**
     * Comma-joined IDs with a trailing comma, such as p1,p2, for the debug overlay.
     */
    private static String getIds(com.taltavik.riextensions.utilities.ArrayList<Panel> list) {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            ids.append(list.elementAt(i).ID).append(",");
        }
        return ids.toString();
    }

    public static PanelManager getInstance() {
        return instance;
    }

    /**
     * Builds a query fragment with each key and value URL-encoded as UTF-8 and prefixed by &; an
     * entry that fails, such as a non-String value, is skipped. Example: key a with value x y
     * gives &a=x+y.
     */
    public static String getParametersAsString(DictionaryKeyValueTyped map) {
        Object[] keys = map.getAllKeys();
        String output = "";
        for (int i = 0; i < keys.length; i++) {
            try {
                String key = URLEncoder.encode((String) keys[i], "UTF-8");
                String value = URLEncoder.encode((String) map.get(keys[i]), "UTF-8");
                output = output + "&" + key + "=" + value;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return output;
    }

    /**
     * Clears panelBeforeMessage whatever panel is passed.
     */
    public static void invalidate(Panel panel) {
        panelBeforeMessage = null;
    }

    /**
     * Deletes the saved pack JSON when the app version changed since the last launch, or when no
     * version was recorded and this is not the first launch, so a pack saved by another build is
     * not reused; then records the current version.
     */
    private void invalidateCachedPacks() {
        try {

            lastSavedAppVersionName = Storage.readData(LAST_DETECTED_APP_VERSION_NAME, null);
            String currentAppVersionName = Utility.getAppVersionName();
            if (lastSavedAppVersionName != null && !lastSavedAppVersionName.equals(currentAppVersionName)) {
                Gdx.files.local(SAVED_PACK_JSON).delete();
            } else if (lastSavedAppVersionName == null && ExtensionManager.launchCount > 1) {
                Gdx.files.local(SAVED_PACK_JSON).delete();
            }
            Storage.saveData(LAST_DETECTED_APP_VERSION_NAME, currentAppVersionName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks each root active panel; the first that reports a purchase in progress makes the answer
     * true.
     */
    public static boolean isIAPInProgress() {
        for (int i = 0; i < all_active_panels.size(); i++) {
            if (all_active_panels.elementAt(i).isIAPInProgress()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A panel counts as active when it or its root parent is in the root active list, so any child
     * of a shown root is reported active.
     */
    public static boolean isPanelActive(Panel panel) {
        if (all_active_panels == null || panel == null) {
            return false;
        }
        for (int i = 0; i < all_active_panels.size(); i++) {
            if (all_active_panels.elementAt(i).ID.equals(panel.ID) || all_active_panels.elementAt(i).ID.equals(panel.getRootParent().ID)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isSpotChanged() {
        return (getCurrentSpot() != currentSpot);
    }

    /**
     * Reads one pack: the assets and panels arrays are required, since getJSONArray throws without
     * them, and remoteAssets is optional. Assets are stored by id, each top-level panel is
     * registered and queued for loading, and its descendants go into panelsDict only.
     */
    private static void loadPanels(JSONObject panelInfo) throws Exception {
        JSONArray assets = panelInfo.getJSONArray("assets");
        for (int i = 0; i < assets.length(); i++) {
            JSONObject assetInfo = assets.getJSONObject(i);
            assetsDict.put(assetInfo.getString("id"), assetInfo);
        }
        // A pack's remote assets, which its panels' fulfillRemote actions hand on by ID.
        JSONArray packRemoteAssets = panelInfo.optJSONArray("remoteAssets");
        for (int i = 0; packRemoteAssets != null && i < packRemoteAssets.length(); i++) {
            RemoteAsset remoteAsset = new RemoteAsset(packRemoteAssets.getJSONObject(i));
            remoteAssets.put(remoteAsset.ID, remoteAsset);
        }

        JSONArray panels = panelInfo.getJSONArray("panels");
        for (int i = 0; i < panels.length(); i++) {
            JSONObject panelData = panels.getJSONObject(i);
            Panel panel = new Panel(panelData);
            log("created panel with meta data " + panelData);
            String launchCount = "" + panel.getValueForVariable("str_launchCount", "not defined");
            log("Launch count is " + launchCount);
            panelsDict.put(panel.ID, panel);
            all_ordered_panels_from_json.addElement(panel);
            all_ordered_panels_triggered_ready_to_load.addElement(panel);
            addChildren(panel);
        }
    }

    /**
     * Builds panels for a JSON holding one pack or a map of packs, links them, fires init actions
     * the first time this JSON is loaded, and starts asset loading. Each call replaces the message
     * queue with a new one.
     */
    private static void loadPanelsFromJSON(JSONObject packs) throws Exception {
        messageQueueDynamicPanel = new MessageQueueDynamicPanel();

        if (packs.has("panels")) {
            loadPanels(packs);
        } else {
            Iterator<String> packKeys = packs.keys();
            while (packKeys.hasNext()) {
                Object packValue = packs.get(packKeys.next());
                if (packValue instanceof JSONObject) {
                    JSONObject pack = (JSONObject) packValue;
                    if (pack.has("panels")) {
                        loadPanels(pack);
                    }
                }
            }
        }

        // Runs over every registered panel, children included, only after every pack has been
        // read.
        Object[] keys = panelsDict.getAllKeys();

        for (int k = 0; k < keys.length; k++) {
            Panel panelToRead = panelsDict.get((String) keys[k]);
            panelToRead.setOnAnimCompleteActions();

            // Spots are extracted from root panels only.
            if (panelToRead.parent == null) {
                panelToRead.extractSpots();
            }
        }

        // Start dependencies are handled in a second loop, after every root has its spots.
        for (int k = 0; k < keys.length; k++) {
            Panel panelToRead = panelsDict.get((String) keys[k]);
            panelToRead.processStartDependencySpots();
        }

        boolean initActionsNotFiredForThisJSON = false;

        //check if initActions need to be called in case of Asset Tool
        if (useTool) {
            initActionsNotFiredForThisJSON = !instance.initActionsCalledForActiveJSONInTool;
        } else {
            //check if actions have been fired for this JSON
            initActionsNotFiredForThisJSON = !initActionFlags.get(packs, Boolean.FALSE);
        }

        if (initActionsNotFiredForThisJSON) {
            initActionFlags.put(packs, true);
            if (useTool) {
                instance.initActionsCalledForActiveJSONInTool = true;
            }

            // Cleanup actions saved from the previously initialised JSON run before this JSON's
            // init actions and are then replaced by this JSON's cleanupActions.
            evaluateCleanupActions(cleanUpActionsList);
            cleanUpActionsList.removeAllElements();
            //Process if it has single pack only
            if (packs.has("panels")) {
                if (packs.has("initActions")) {
                    JSONArray initActions = packs.getJSONArray("initActions");
                    Action[] actions = dataInfoPanel.loadActions(initActions);
                    evaluateInitActions(actions);
                }
                if (packs.has("cleanupActions")) {
                    JSONArray cleanupActions = packs.getJSONArray("cleanupActions");
                    Action[] actions = dataInfoPanel.loadActions(cleanupActions);
                    cleanUpActionsList.addElement(actions);
                }
            } else {
                //Process if it has many packs array
                Iterator<String> packKeys = packs.keys();
                while (packKeys.hasNext()) {
                    Object packValue = packs.get(packKeys.next());
                    if (packValue instanceof JSONObject) {
                        JSONObject pack = (JSONObject) packValue;
                        if (pack.has("initActions")) {
                            JSONArray initActions = pack.getJSONArray("initActions");
                            Action[] actions = dataInfoPanel.loadActions(initActions);
                            evaluateInitActions(actions);
                        }
                        if (pack.has("cleanupActions")) {
                            JSONArray cleanupActions = pack.getJSONArray("cleanupActions");
                            Action[] actions = dataInfoPanel.loadActions(cleanupActions);
                            cleanUpActionsList.addElement(actions);
                        }
                    }
                }
            }
        }
        // Asset loading for queued panels comes last, after the init and cleanup handling above.
        loadPanels();

        log("Loaded panels");
    }

    /**
     * Loads assets for each queued panel whose canLoad accepts activeSpots, or for every queued
     * panel in tool mode, using the asset JSON stored under the panel's assetID.
     */
    private static void loadPanels() throws Exception {
        for (int i = 0; i < all_ordered_panels_triggered_ready_to_load.size(); i++) {
            if (all_ordered_panels_triggered_ready_to_load.elementAt(i).canLoad(activeSpots) || useTool) {
                Panel panelToLoad = all_ordered_panels_triggered_ready_to_load.elementAt(i);
                JSONObject assetToLoad = assetsDict.get(panelToLoad.assetID);
                panelToLoad.loadAssets(assetToLoad);
            }
        }
    }

    public static void log(String log) {
        System.out.println("PanelManager>> " + log);
    }

    /**
     * Returns true only while a view-change load is running.
     */
    public static boolean onBackKey() {
        return isLoadingPacks;
    }

    /**
     * Called when a panel has loaded; outside the tool its triggers are evaluated on the next spot
     * change in update, while the tool evaluates them at once unless its checkTriggerConditions is
     * off.
     */
    public static void onPanelReadyToShow(Panel panel) {
        log("Panel ready to show " + panel.ID);
        all_ordered_panels_loaded_ready_to_show.addElement(panel);

        if (useTool) {
            if (PanelCreatorTool.instance == null || PanelCreatorTool.instance.checkTriggerConditions) {
                evaluateTriggerConditions(panel);
            }
        }
    }

    /**
     * Root panels join all_active_panels and children join their parent's active list; each
     * child's triggers are then evaluated, which starts children without triggers. A panel already
     * in the root list is ignored.
     */
    public static void onPanelStartedToShow(Panel panel) {
        log("Added to main panel list");
        if (!all_active_panels.contains(panel)) {

            if (panel.parent == null) {
                all_active_panels.addElement(panel);
            } else {
                panel.parent.addToActiveList(panel);
            }
            if (panel.children != null) {
                for (int i = 0; i < panel.children.size(); i++) {
                    evaluateTriggerConditions(panel.children.elementAt(i));
                }
            }
        }
    }

    /**
     * Removal is deferred to the end of update.
     */
    public static void onPanelStopped(Panel panel) {
        removeList.addElement(panel);
    }

    @Blocking
    public static void onViewChanged(final int viewID) {
        if (useTool) {
            return;
        }
        Runnable loadPanels = new Runnable() {
            @Override
            public void run() {
                long startTime = System.currentTimeMillis();
                debugStats.put("Loading...", "True");
                isLoadingPacks = true;
                deallocateCurrentPanels();
                // Spots are looked up by the view ID as a string.
                activeSpots = SpotManager.viewIDsVsSpotMapping.get((viewID + ""));
                loadedJSON = null;
                if (canLoad(hotSwapJSON)) {
                    try {
                        loadPanelsFromJSON(hotSwapJSON);
                        // Writes the live JSON to file only when its signature differs from the
                        // stored one, so the same JSON is not saved on every view change.
                        String lastSavedSignature = ExtensionGDX.readData(LAST_PROCESSED_SIGNATURE, "not_set");
                        if (!lastSavedSignature.equals(lastProcessedSignature)) {
                            LoadResources.saveFileAsString(SAVED_PACK_JSON, hotSwapJSON.toString());
                            ExtensionGDX.saveData(LAST_PROCESSED_SIGNATURE, lastProcessedSignature);

                        }
                        // The live JSON replaces the cached one from here on, and stored bundles
                        // and expired keys are trimmed against it.
                        loadedJSON = hotSwapJSON;
                        loadedJSON.put("meta_data", "Live Server JSON");
                        cachedJSON = null;
                        checkAndDeleteUnusedBundles();
                        clearInvalidExpiredKeys();
                    } catch (Exception e) {
                        e.printStackTrace();
                        hotSwapJSON = null;
                        loadedJSON = null;
                        deallocateCurrentPanels();
                    }
                }
                // Used only when the live JSON was absent, not ready or failed.
                if (loadedJSON == null && cachedJSON != null) {
                    try {
                        loadPanelsFromJSON(cachedJSON);
                        loadedJSON = cachedJSON;
                        loadedJSON.put("meta_data", "Last Cached JSON");
                    } catch (Exception e) {
                        deallocateCurrentPanels();
                        e.printStackTrace();
                    }
                }
                // Default offline JSON as the last resort; a failure here leaves no panels.
                if (loadedJSON == null) {
                    try {
                        loadPanelsFromJSON(defaultOfflineJSON);
                        loadedJSON = defaultOfflineJSON;
                        loadedJSON.put("meta_data", "Default Offline JSON");
                    } catch (Exception e) {
                        deallocateCurrentPanels();
                        e.printStackTrace();
                    }
                }
                isLoadingPacks = false;
                debugStats.put("Loading...", "false");
                long endTime = System.currentTimeMillis();
                System.out.println("TimeToLoadPanels>>" + (endTime - startTime));
            }
        };
        if (loadPacksOnThread) {
            panelLoader.execute(loadPanels);
        } else {
            loadPanels.run();
        }
    }

    /**
     * Draws the loading animation at screen centre while a background load runs, then root panels
     * with stickers first so regular panels are drawn over them, then confetti, messages and, when
     * enabled, debug stats.
     */
    public static void paint(PolygonSpriteBatch g) {
        if (isLoadingPacks && loadingAnimation != null && loadPacksOnThread) {
            loadingAnimation.skeleton.setPosition(ExtensionGDX.getGameScreenWidth() / 2.0f, ExtensionGDX.getGameScreenHeight() / 2.0f);
            loadingAnimation.updateFrame();
            SpineSkeletonRI.paint(g, loadingAnimation.skeleton);
        }
        int activeCount = all_active_panels.size();
        if (activeCount <= 0) {
            return;
        }
        Panel panel;
        com.taltavik.riextensions.utilities.ArrayList<Panel> stickersArray = new com.taltavik.riextensions.utilities.ArrayList<>();
        com.taltavik.riextensions.utilities.ArrayList<Panel> panelsArray = new com.taltavik.riextensions.utilities.ArrayList<>();
        for (int i = 0; i < activeCount; i++) {
            panel = all_active_panels.elementAt(i);
            if (panel.isSticker) {
                stickersArray.addElement(panel);
            } else {
                panelsArray.addElement(panel);
            }
        }
        // Stickers first, then the rest; pointerPressed walks the same order in reverse so input
        // reaches what is drawn on top.
        stickersArray.addAllElements(panelsArray);
        for (int i = 0; i < stickersArray.getLength(); i++) {
            stickersArray.elementAt(i).paint(g);
        }

        BurstingConfettiGeneratorTimeBased.getInstance().paintGUI(g);

        try {
            messageQueueDynamicPanel.paint(g);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (showDebugStats) {
            if (loadedJSON != null && loadedJSON.has("meta_data")) {
                try {
                    debugStats.put("Loaded JSON Source", "" + (loadedJSON.has("meta_data") ? loadedJSON.getString("meta_data") : "not_set"));
                    if (useTool) {
                        debugStats.put("Init Actions Fired? ", "" + instance.initActionsCalledForActiveJSONInTool);
                    } else {
                        debugStats.put("Init Actions Fired? ", "" + initActionFlags.get(loadedJSON, Boolean.FALSE));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            debugStats.put("LaunchCount", "" + ExtensionManager.launchCount);
            debugStats.put("Signature Of Processed JSON", "" + lastProcessedSignature);
            debugStats.put("Bundles in Storage", "" + downloadedBundlesInStorage.size());
            debugStats.put("Spot", "" + Conditions.getSpotIDName(getCurrentSpot()));
            debugStats.put("Ready To Load panels:", "" + getIds(all_ordered_panels_triggered_ready_to_load));
            debugStats.put("Loaded Panels:", "" + getIds(all_ordered_panels_loaded_ready_to_show));

            Object[] stats = debugStats.getAllKeys();
            for (int i = 0; i < stats.length; i++) {
                String stat = stats[i] + ": " + debugStats.get((String) stats[i]);
                // Stats stack upward from the bottom edge, one line each with 1 px spacing.
                // Example: with a line height of 20, stat 0 is at screenHeight - 21 and stat 1 at
                // screenHeight - 42.
                Bitmap.drawString(g, stat, 0, ExtensionGDX.getGameScreenHeight() - (Bitmap.getStringHeight() + 1) * (i + 1), 255, 0, 0, 255, 0.8f);
            }


            // Copies runtime variables into the stats, drawn from the next frame on, skipping
            // values containing INR or Buy.
            Object[] keys = Panel.runtimeVariables.getAllKeys();
            for (int i = 0; i < keys.length; i++) {
                if (Panel.runtimeVariables.get((String) keys[i]) != null) {
                    String value = Panel.runtimeVariables.get((String) keys[i]);
                    if (value.contains("INR") || value.contains("Buy")) {
                        continue;
                    }
                    debugStats.put((String) keys[i], Panel.runtimeVariables.get((String) keys[i]));
                }
            }
        }
    }

    public static boolean pointerDragged(float x, float y) {
        return isLoadingPacks;
    }

    /**
     * Only the first pointer down is sent to panels, topmost first, until one handles it; later
     * pointers get no dispatch. Returns true when a panel blocks input, handled this press, or
     * still holds the first pointer.
     */
    public static boolean pointerPressed(int id, float x, float y) {
        com.taltavik.riextensions.utilities.ArrayList<Panel> stickersArray = new com.taltavik.riextensions.utilities.ArrayList<>();
        com.taltavik.riextensions.utilities.ArrayList<Panel> panelsArray = new com.taltavik.riextensions.utilities.ArrayList<>();
        Panel panel;

        for (int i = 0; i < all_active_panels.size(); i++) {
            panel = all_active_panels.elementAt(i);
            if (panel.isSticker) {
                stickersArray.addElement(panel);
            } else {
                panelsArray.addElement(panel);
            }
        }
        stickersArray.addAllElements(panelsArray);

        boolean result = false;
        // No pointer is down yet, so this press becomes the tracked one.
        if (pointerPressedID == -999) {
            pointerPressedID = id;
            for (int i = stickersArray.getLength() - 1; i >= 0; i--) {
                result = stickersArray.elementAt(i).pointerPressed(x, y);
                if (result)
                    break;
            }

            instance.isPressedInFirstPointer = result;
        }

        // Any active panel that blocks input makes the press consumed even if no panel handled it.
        for (int i = stickersArray.getLength() - 1; i >= 0; i--) {
            if (stickersArray.elementAt(i).shouldBlockInput()) {
                return true;
            }
        }

        if (result || instance.isPressedInFirstPointer) {
            return true;
        }
        return false;
    }

    /**
     * Only releasing the tracked pointer frees the slot for the next press.
     */
    public static void pointerReleased(int id, float x, float y) {
        if (id == pointerPressedID) {
            instance.isPressedInFirstPointer = false;
            pointerPressedID = -999;
        }
    }

    @BackgroundThread
    private synchronized void processJSON(JSONObject packs) {
        processJSON(packs, false, null);
    }

    /**
     * Matches the panel itself, then its direct children, returning the first match or null.
     */
    private static Panel returnPanel(String id, Panel parent) {
        if (parent.ID.equals(id)) {
            return parent;
        }
        for (int i = 0; i < parent.children.size(); i++) {
            Panel child = parent.children.elementAt(i);
            if (child.ID.equals(id)) {
                return child;
            }
            if (child.children.size() > 0) {
                returnPanel(id, child);
            }
        }
        return null;
    }

    /**
     * Applies to root active panels other than the given one.
     */
    public static void setOtherPanelsVisibility(Panel panel, boolean visible) {
        for (int i = 0; i < all_active_panels.size(); i++) {
            Panel currPanel = all_active_panels.elementAt(i);
            if (!currPanel.equals(panel)) {
                currPanel.setVisibility(visible);
            }
        }
    }

    public static void setPanelBeforeMessage(Panel panelBeforeMessage) {
        PanelManager.panelBeforeMessage = panelBeforeMessage;
    }

    public static void setSelector() {
        if (all_active_panels == null) {
            return;
        }
        for (int i = 0; i < all_active_panels.size(); i++) {
            all_active_panels.elementAt(i).setSelector();
        }
    }

    /**
     * Collected for hasEvent and cleared at the end of update.
     */
    public void animationEvent(int trackIndex, float time, String name) {
        animEvents.addElement(new AnimEvent(trackIndex, time, name));
    }

    public void clearActivePanels() {
        all_active_panels.removeAllElements();
    }

    /**
     * On desktop asks the stub; otherwise copies the entries into a DictionaryKeyValue for
     * DynamicConfigManager.
     */
    public void fetchNewJSON(DictionaryKeyValueTyped iapResponseMap) {
        if (PlatformService.isDesktop()) {
            DesktopStub.getIapResponse(iapResponseMap);
        } else {
            com.taltavik.riextensions.utilities.DictionaryKeyValue iapResponse = new com.taltavik.riextensions.utilities.DictionaryKeyValue();
            Object[] keys = iapResponseMap.getAllKeys();
            for (int i = 0; i < keys.length; i++) {
                iapResponse.put(keys[i], iapResponseMap.get(keys[i]));
            }

            DynamicConfigManager.getIapResponse(iapResponse);
        }
    }

    /**
     * Matches only events recorded since the last update.
     */
    public boolean hasEvent(String spineName, String animationName, String eventName) {
        for (int i = 0; i < animEvents.size(); i++) {
            if (animEvents.elementAt(i).matches(spineName, animationName, eventName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the saved pack against the app version, resets all static state, restores stored
     * bundle names and the signature, then processes the saved pack or else the default one, which
     * starts bundle downloads. isInitialized turns true last.
     */
    public void init() {

        invalidateCachedPacks();

        pointerPressedID = -999;
        initActionFlags = new DictionaryKeyValueTyped<>();
        cleanUpActionsList = new com.taltavik.riextensions.utilities.ArrayList<>();
        animEvents = new com.taltavik.riextensions.utilities.ArrayList<>();
        // A second object becomes instance; download callbacks and the tool's init flag read
        // through instance go to it, not to this.
        instance = new PanelManager();
        debugStats = new DictionaryKeyValueTypedConcurrent<>();
        SpotManager.init();
        // This object receives live packs through onIapPackReceived.
        DynamicConfigManager.setIapPackListener(this);
        bundleToDownload = "";
        downloadIndex = 0;
        bundles = null;
        loadPacksOnThread = SpotManager.useBackgroundThread;
        panelLoader = Executors.newSingleThreadExecutor();
        try {
            // Loading spinner drawn by paint; if creating it fails it stays unset and paint skips
            // it.
            loadingAnimation = new SpineSkeletonRI(new AnimationEventListener() {
                @Override
                public void animationEventOfSkeleton(int trackIndex, float time, String name) {

                }

                @Override
                public void animationInterruptedOfSkeleton(int fromAnimation, int toAnimation) {

                }

                @Override
                public void animationStateCompleteOfFrameAnim(int id) {

                }

                @Override
                public void animationStateCompleteOfSkeleton(int id) {

                }
            }, new SkeletonResourcesRI("loading_skeleton", 0.5f));
            loadingAnimation.setAnimation("idle", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Panel._initStatic();
        dataInfoPanel = new Panel();
        isLoadingPacks = false;
        isInitialized = false;
        hotSwapJSON = null;
        lastProcessedSignature = null;
        all_ordered_panels_from_json = new com.taltavik.riextensions.utilities.ArrayList<>();
        all_ordered_panels_triggered_ready_to_load = new com.taltavik.riextensions.utilities.ArrayList<>();
        all_ordered_panels_loaded_ready_to_show = new com.taltavik.riextensions.utilities.ArrayList<>();
        all_active_panels = new com.taltavik.riextensions.utilities.ArrayList<>();
        removeList = new com.taltavik.riextensions.utilities.ArrayList<>();
        assetsDict = new DictionaryKeyValueTypedConcurrent<>();
        panelsDict = new DictionaryKeyValueTypedConcurrent<>();
        cachedAssets = new DictionaryKeyValueTypedConcurrent<>();
        globalFontDict = new DictionaryKeyValueTyped();
        remoteAssets = new DictionaryKeyValueTypedConcurrent<>();
        expiredPanelIds = new com.taltavik.riextensions.utilities.ArrayList<>();
        downloadIndex = 0;
        bundleToDownload = "";
        panel_download_buffer_size = 1;
        messageQueueDynamicPanel = new MessageQueueDynamicPanel();
        RemoteAssetManager.init();
        try {
            BitmapCacher.loadBurstingConfetti();
        } catch (Exception e) {
            e.printStackTrace();
        }
        downloadedBundlesInStorage = new com.taltavik.riextensions.utilities.ArrayList<>();
        String bundlesStorage = ExtensionGDX.readData(PANEL_BUNDLES, "");
        // Parses the stored list, so [a, b] becomes a and b, and keeps only names
        // AssetsBundleManager still reports as preloaded.
        bundlesStorage = bundlesStorage.replace("[", "").replace("]", "").replace(" ", "");
        String[] storedBundles = bundlesStorage.split(",");

        for (int i = 0; i < storedBundles.length; i++) {
            if (AssetsBundleManager.isPreloadedBundle(storedBundles[i])) {
                downloadedBundlesInStorage.addElement(storedBundles[i]);
            }
        }
        lastProcessedSignature = ExtensionGDX.readData(LAST_PROCESSED_SIGNATURE, "");
        JSONObject savedJSON = null;

        try {
            // A missing or unreadable file leaves savedJSON null.
            savedJSON = new JSONObject(Gdx.files.local(SAVED_PACK_JSON).readString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            defaultOfflineJSON = null;
            hotSwapJSON = null;
            cachedJSON = null;
            // In tool mode nothing is processed here.
            if (!useTool) {
                defaultOfflineJSON = ExtensionGDX.getDefaultJSONForIap_packs();
                // The saved pack wins over the default one and also becomes cachedJSON for
                // onViewChanged.
                if (savedJSON != null) {
                    cachedJSON = savedJSON;
                    processJSON(savedJSON);
                } else if (defaultOfflineJSON != null) {
                    processJSON(defaultOfflineJSON);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        isInitialized = true;
    }

    @Override
    public void onIapPackReceived(JSONObject params) {
        log("onIAPPackReceived not using test json" + params + " " + this);

        while (!isInitialized) {
            PlatformService.sleepThread(100);
        }

        try {

            JSONObject paramsObject = params.getJSONObject("params");
            String signature = paramsObject.getString("signature");
            if (!signature.equals(lastProcessedSignature)) {
                log("onIAPPackReceived last processed signature does not match" + params);
                hotSwapJSON = paramsObject;
                lastProcessedSignature = signature;
                processJSON(hotSwapJSON);
                log("onIAPPackReceived Json processed" + params);

                // store_data holds a JSON string, so it is parsed again before its entries are
                // stored.
                if (hotSwapJSON.has("store_data")) {
                    String storeDataString = hotSwapJSON.getString("store_data");
                    JSONObject storeDataJson = new JSONObject(storeDataString);
                    com.taltavik.riextensions.utilities.DictionaryKeyValue map = RemoteConfigManager.parseJsonToDictionary(storeDataJson);
                    if (map != null) {
                        for (Object key : map.getAllKeys()) {
                            if (map.containsKey(key.toString())) {
                                RemoteConfigManager.storeDynamicData((String) key, (String) map.get(key));
                            }
                        }
                    }

                }
            }
        } catch (
                Exception e) {
            log("Exception while matching signature" + params);
            e.printStackTrace();
        }
    }


    @BackgroundThread
    @Blocking
    @Override
    public void onPreloadBundleComplete(String bundleName) {
        if (!bundleName.equals(bundleToDownload)) {
            return;
        }
        saveBundleNameInStorage(bundleName);
        debugStats.remove("Downloading..");
        downloadIndex++;

        if (downloadIndex < bundles.length) {
            downloadBundles();
        } else {
            AssetsBundleManager.downloadListner = null;
            downloadIndex = 0;
            bundleToDownload = "";
        }
        log("Time To download " + bundleName + (System.currentTimeMillis() - startTimeForDownloadTimeCalculation));
    }

    /**
     * Per-frame step: updates messages and confetti, reloads panels when the view ID changes,
     * re-runs triggers when the spot changes, updates root panels, then applies deferred removals
     * and clears the recorded animation events.
     */
    public void update() {
        messageQueueDynamicPanel.update();

        BurstingConfettiGeneratorTimeBased.getInstance().update();
        if (ExtensionGDX.gameClientInterface.getCurrentView() != null) {
            int currViewID = ExtensionGDX.gameClientInterface.getCurrentView().getID();
            if (currentViewID != currViewID) {
                currentViewID = currViewID;
                onViewChanged(currViewID);
            }
        }

        // On a spot change, shows panelBeforeMessage again if it is set, something has loaded and
        // the spot is not -1; otherwise clears the active list and re-evaluates the triggers of
        // every loaded panel.
        if (isSpotChanged()) {
            currentSpot = getCurrentSpot();

            if (all_ordered_panels_loaded_ready_to_show.size() > 0) {
                if (panelBeforeMessage != null && currentSpot != -1) {
                    onPanelStartedToShow(panelBeforeMessage);
                    // Returning here skips the rest of this update, including deferred removals
                    // and clearing animEvents.
                    return;
                }
            }
            if (useTool) {
                RIExtensionsDesktopInit.instance.onSpotChanged();
            } else {
                // Clearing first makes each loaded panel earn its place again through its
                // triggers.
                all_active_panels.removeAllElements();
                for (int i = 0; i < all_ordered_panels_loaded_ready_to_show.size(); i++) {
                    Panel panel = all_ordered_panels_loaded_ready_to_show.elementAt(i);
                    if (!all_active_panels.contains(panel)) {
                        evaluateTriggerConditions(all_ordered_panels_loaded_ready_to_show.elementAt(i));
                    }
                }
            }
        }

        // Iterates from the end, so panels appended during this loop are not updated until the
        // next frame.
        for (int i = all_active_panels.size() - 1; i >= 0; i--) {
            all_active_panels.elementAt(i).update();
        }

        for (int i = 0; i < removeList.size(); i++) {
            all_active_panels.removeElement(removeList.elementAt(i));
        }

        removeList.removeAllElements();

        if (useTool) {
            RIExtensionsDesktopInit.instance.getVariableEditor().update(dataInfoPanel);
        }

        animEvents.removeAllElements();
    }

    @Override
    public Panel getPanel(String id) {
        Object[] panelIds = panelsDict.getAllKeys();
        for (int i = 0; i < panelIds.length; i++) {
            Panel panel = returnPanel(id, panelsDict.get((String) panelIds[i]));
            if (panel != null) {
                return panel;
            }

        }
        return null;
    }

    @BackgroundThread
    public void processJSON(final JSONObject packs, final boolean resetVariables,
                            final ProcessCompleteListner processCompleteListner) {
        // In tool mode current panels are cleared before the thread starts, blocking until the UI
        // thread has done it.
        if (useTool) {
            clearListsAndDeallocateCachedResources();
        }
        new Thread(new Runnable() {
            public void run() {
                try {
                    if (!useTool) {
                        bundles = getBundlesFromJSON(packs);
                        downloadIndex = 0;
                        downloadBundles();
                    } else {
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (resetVariables) {
                                        PanelManager.this.initActionsCalledForActiveJSONInTool = false;
                                        Panel.runtimeVariables = null;
                                    }

                                    loadPanelsFromJSON(packs);
                                    if (processCompleteListner != null) {
                                        processCompleteListner.onProcessComplete();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Returns the panel's own isActive answer once it or its root is found in the root active
     * list, else false.
     */
    public boolean isPanelActive(IPanel panelInterface) {
        if (all_active_panels == null || panelInterface == null) {
            return false;
        }
        for (int i = 0; i < all_active_panels.size(); i++) {
            Panel panel = all_active_panels.elementAt(i);
            if (panel.ID.equals(panelInterface.getID()) || panel.ID.equals(panelInterface.getRootParent().getID())) {
                return panelInterface.isActive();
            }
        }
        return false;
    }

    @BackgroundThread
    @Blocking
    private void saveBundleNameInStorage(final String bundleName) {
        final boolean wait[] = {true};
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                AssetsBundleManager.addToNonDefaultListFromMapInfo(bundleName.replace("_", "/"));
                downloadedBundlesInStorage.removeElement(bundleName);
                downloadedBundlesInStorage.addElement(bundleName);
                ExtensionGDX.saveData(PANEL_BUNDLES, downloadedBundlesInStorage.toString());
                wait[0] = false;
            }
        });
        while (wait[0]) {
            Utility.sleepThread(10);
        }
    }

}
