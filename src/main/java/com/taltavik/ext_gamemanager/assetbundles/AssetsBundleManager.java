/*
 * Makes sure the zip asset bundle holding a game file, chosen by path prefix, is unpacked before
 * the file is read. checkBundle and checkAndReturnFileHandle find the bundle with
 * getBundleNameOfFile; a missing bundle goes to preloadBundle, which unzips a stored copy or, in
 * preloadDownload, downloads one named by a server, compares its checksum and unzips it before
 * markBundlePreloaded records it. init() builds the static maps, buffers, counter and executors
 * and is called lazily; view and storage changes go to the render thread while downloads and
 * deletions use worker threads. generate and restore pack and unpack asset trees at build time.
 */
package com.taltavik.ext_gamemanager.assetbundles;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.net.NetJavaImpl;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.taltavik.DynamicPanels.AssetBundleManagerListner;
import com.taltavik.DynamicPanels.DictionaryKeyValueTypedConcurrent;
import com.taltavik.DynamicPanels.PanelManager;
import com.taltavik.DynamicPanels.RemoteAssets.RemoteAssetManager;
import com.taltavik.ext_gamemanager.DialogBoxButtonInfo;
import com.taltavik.ext_gamemanager.ExtensionGDX;
import com.taltavik.ext_gamemanager.FileDownloader;
import com.taltavik.ext_gamemanager.GameManagerUtility;
import com.taltavik.ext_gamemanager.LoadResources;
import com.taltavik.ext_gamemanager.PlatformService;
import com.taltavik.ext_gamemanager.Timer;
import com.taltavik.riextensions.analytics.AnalyticsManager;
import com.taltavik.riextensions.analytics.analyticsri.collections.DictionaryKeyValueTyped;
import com.taltavik.riextensions.remoteConfig.AppInitializeConfig;
import com.taltavik.riextensions.remoteConfig.RemoteConfigManager;
import com.taltavik.riextensions.utilities.ArrayList;
import com.taltavik.riextensions.utilities.Debug;
import com.taltavik.riextensions.utilities.DictionaryKeyValue;
import com.taltavik.riextensions.utilities.Storage;
import com.taltavik.riextensions.utilities.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class AssetsBundleManager {


    /**
     * Path prefixes of bundles shipped inside the app, taken from the game client in init or
     * generate. getBundleNameOfFile checks them after nonDefaultBundlePaths, and makeChain puts
     * them first in the chain order.
     */
    private static String[] apkShippedBundlePaths;
    /**
     * Bundles to preload with delay
     */
    private static String[] delayedPreloadinBundles;

    public static String bundles = "";

    /**
     * Starts true, but init and initStatics clear it; verifyChecksums sets it again once the
     * server's checksums have been applied, and the delayedPreloading worker polls it before
     * fetching anything.
     */
    public static boolean checksumResponseReceived = true;

    /**
     * View to show after the next missing bundle is preloaded. checkBundle consumes it and writes
     * -1, which means no view switch; any other value, including the default 0, is passed on as a
     * view ID.
     */
    public static int loadingViewID;

    /**
     * Prefixes added at runtime, consulted last by getBundleNameOfFile, so a prefix also listed in
     * either fixed array is matched there first.
     */
    private static ArrayList<String> dynamicAssetBundles = new ArrayList<String>();

    /**
     * Returns null before init. makeChain stores its keys with a .zip suffix, so chains it built
     * are found only with names such as maps_World1_Level2.zip.
     */
    public static String[] getChainedBundle(String bundle){
        if(dict_chainedBundlesList==null){
            return null;
        }
        return dict_chainedBundlesList.get(bundle);
    }

    public static String getPackageName() {
        return Utility.getPackageName();
    }

    /**
     * Three single-thread executors: invalid-bundle deletions, chained preloading and zip-file
     * deletion each run one task at a time in submission order. init shuts down any existing pool
     * with shutdownNow and creates a new one, so tasks still queued from before never run.
     */
    private static ExecutorService invalidBundleDeletionThreadPool;
    private static ExecutorService chainBundleDownloaderThreadPool;
    private static ExecutorService deleteBundleThreadPool;

    /**
     * Needs init to have run, because dict_preloadedBundles is null before. Names are returned as
     * stored and also joined with .zip and '|', so keys a and b give the array {a, b} and the
     * string a.zip|b.zip; an empty dictionary gives an empty array and an empty string.
     */
    public static BundlesMetaData getPreloadedBundlesMetData() {
        Object[] allKeys = dict_preloadedBundles.getAllKeys();
        String[] bundles1 = new String[allKeys.length];
        String bundles2 = "";
        for (int i = 0; i < allKeys.length; i++) {
            if (i != allKeys.length - 1)
                bundles2 += (allKeys[i] + ".zip") + "|";
            else
                bundles2 += (allKeys[i] + ".zip");

            bundles1[i] = ((String) (allKeys[i]));
        }
        BundlesMetaData metData = new BundlesMetaData(bundles1, bundles2);
        return metData;
    }

    /**
     * Clears the preloaded dictionary and the flags, so isInitialized turns false and the next
     * lazy entry point runs init again; executors and buffers are left for init to replace.
     */
    public static void initStatics() {
        checksumResponse = null;
        dict_preloadedBundles = null;
        checksumResponseReceived = false;
        initialized = false;
    }

    /**
     * Plain holder pairing preloaded bundle names with their '|'-joined .zip list.
     */
    public static class BundlesMetaData {
        public String[] bundles;
        public String bundleString;

        public BundlesMetaData(String[] bundles, String bundleString) {
            this.bundles = bundles;
            this.bundleString = bundleString;
        }
    }

    /**
     * Number of recently used levels to keep when deleting cached bundles.
     */
    public static int noOfLevelsToKeepAfterDeleting = 10;

    /**
     * Overload Method
     *
     * @see #deleteAndSaveLevels(String fileToLoad, String dontChain)
     */
    public static void deleteAndSaveLevels(String fileToLoad) {
        deleteAndSaveLevels(fileToLoad, null);
    }

    /**
     * This method saves data in localStorage for managing caches and will delete all the unwanted cache to new one.
     *
     * @param fileToLoad this parameter is used as bundle Name to save in local storage and not to delete.
     * @param dontChain  bundle whose cache counter is reused for this bundle, or null to use the current counter.
     *                   <p>
     *                   Note: <p>
     *                   Please set {@link #noOfLevelsToKeepAfterDeleting} to define no of levels to keep after deleting.
     *                   <p>
     *                   Please set {@link #noOfLevelsInChain} to define no of levels to save in a chain.
     */
    public static void deleteAndSaveLevels(String fileToLoad, String dontChain) {
        // A file outside every bundle prefix gives null, and then no counter is stamped and
        // nothing is deleted.
        String bundleName = getBundleNameOfFile(fileToLoad);
        if (bundleName == null) return;
        // saveCacheCountOfLevel only builds the updated 'bundle|counter' list; deleteBundles
        // prunes it and writes it to storage.
        String dataToDeleteFromLocalStorage = saveCacheCountOfLevel(bundleName, dontChain);
        deleteBundles(noOfLevelsToKeepAfterDeleting, bundleName, dataToDeleteFromLocalStorage);
    }

    /**
     * Stores the cache counter of the given bundle and returns the updated "bundle|counter" list.
     */
    private static String saveCacheCountOfLevel(String bundleName, String dontChain) {
        // Stored data is 'bundle|counter' pairs joined by commas. Example with counter 5 and
        // stored a|3,b|4: saving b with dontChain null finds b at 4, which equals 5 - 1, so the
        // list stays as is and the counter is not advanced; saving c appends c|5 and the counter
        // moves to 6. An empty stored value splits into one empty entry that matches no bundle.
        String savedData = ExtensionGDX.readData(BUNDLE_CACHE_COUNTER, "");
        String[] entries = savedData.split(",");
        // The default stamp is the current counter; a dontChain bundle found in the list lends its
        // own stamp instead, so the new bundle is treated as the same age.
        long counter = getCacheCounter();
        if (dontChain != null) {
            for (int i = 0; i < entries.length; i++) {
                if (dontChain.equals(entries[i].split("\\|")[0])) {
                    counter = Integer.parseInt(entries[i].split("\\|")[1]);
                    break;
                }
            }
        }
        boolean found = false;
        boolean shouldIncrement = true;
        for (int i = 0; i < entries.length; i++) {
            if (entries[i].split("\\|")[0].equals(bundleName)) {
                found = true;
                // Without dontChain, a bundle whose stamp is exactly one below the counter was the
                // last one stamped, so reloading it neither restamps it nor advances the counter;
                // the break means only the first match is handled.
                if (dontChain == null) {
                    if (Integer.parseInt(entries[i].split("\\|")[1]) != getCacheCounter() - 1L) {
                        entries[i] = bundleName + "|" + getCacheCounter();
                    } else {
                        shouldIncrement = false;
                    }
                    break;
                }
                // With dontChain there is no break, so every entry of this bundle takes the
                // borrowed stamp.
                entries[i] = bundleName + "|" + counter;
            }
        }
        String dataToSave = "";
        for (int i = 0; i < entries.length; i++) {
            dataToSave += entries[i];
            if (i != entries.length - 1) {
                dataToSave += ",";
            }
        }
        // A bundle seen for the first time is appended, with a comma only when something was
        // stored before.
        if (!found) {
            if (!savedData.equals("")) {
                dataToSave += ",";
            }
            if (dontChain != null) {
                dataToSave += bundleName + "|" + counter;
            } else {
                dataToSave += bundleName + "|" + getCacheCounter();
            }
        }
        try {
            // Blocks the calling thread for 100 ms before the counter moves; an interruption is
            // printed and the method carries on.
            Thread.sleep(100L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The counter advances only for a save without dontChain that stamped a new value, so
        // chained saves leave it unchanged.
        if (shouldIncrement && dontChain == null) {
            incrementCounter();
        }
        return dataToSave;
    }

    /**
     * This method deletes unwanted caches and maintains the cache counters.
     * <p>
     * 1.It checks defined condition of chain bundle and deletes the bundles not satisfying the conditions
     *
     * @param dataToDeleteFromLocalStorage this is data retrieved from local storage. This data contains bundle name
     *                                     and their save counter.
     * @param noOfLevelsToKeepAfterDelete  i.e if this parameter is set to 5 and current run counter is at 20 level and
     *                                     it has 0 to 20 levels and now it will remove 0 to 15 and keep 5 levels after
     *                                     deleting.
     * @see #getCacheCounter()
     */
    public static void deleteBundles(final int noOfLevelsToKeepAfterDelete, String bundleName, String dataToDeleteFromLocalStorage) {
        try {
            String dataToSaveInLocalStorage = "";
            // An empty list leaves storage untouched.
            if (dataToDeleteFromLocalStorage.equals("")) {
                return;
            }
            String[] bundles = dataToDeleteFromLocalStorage.split(",");
            for (int i = 0; i < bundles.length; i++) {
                if (Integer.parseInt(bundles[i].split("\\|")[1]) < getCacheCounter() - noOfLevelsToKeepAfterDelete) {
                    // Bundles in the chain of the one being loaded are kept however old, since
                    // preloadBundlesInChain asks for those same bundles.
                    if (!doesChainBundleContainsBundleName(bundleName, bundles[i].split("\\|")[0])) {
                        deleteBundle((bundles[i].split("\\|")[0]));
                        // Nulled entries are skipped when the list is rebuilt below.
                        bundles[i] = null;
                    }
                }
            }
            for (int i = 0; i < bundles.length; i++) {
                if (bundles[i] != null) {
                    dataToSaveInLocalStorage += bundles[i];
                    if (bundles.length - 1 != i) {
                        dataToSaveInLocalStorage += ",";
                    }
                }
            }
            if (Debug.allowPrinting) {
                System.out.println("[ABM-E] Savimg1:: " + dataToSaveInLocalStorage);
            }
            ExtensionGDX.saveData(BUNDLE_CACHE_COUNTER, dataToSaveInLocalStorage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues the deletion on the invalid-bundle executor and returns at once. Any exception from
     * scheduling, such as a null pool before init, is ignored.
     */
    public static void deleteInvalidBundle(final String _bundle) {
        try {
            invalidBundleDeletionThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    deleteBundle(_bundle);
                }
            });
        } catch (Exception e) {

        }

    }

    /**
     * Only bundles named in delayedPreloadinBundles are recorded, each once. The list is saved as
     * its toString with brackets and spaces removed, which readDeleteBuffer splits back on commas.
     */
    private static void addToDeletedBundlesList(final String bundle) {
        try {
            if(GameManagerUtility.contains(delayedPreloadinBundles,bundle)) {
                if (!delete_buffer.contains(bundle)) {
                    delete_buffer.addElement(bundle);
                    String builtStringFromVector = delete_buffer.toString().replace("[", "").replace("]", "").replace(" ", "");
                    ExtensionGDX.saveData(DELETE_BUFFER, builtStringFromVector);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Called when a bundle is preloaded again, so delayedPreloading stops treating it as deleted;
     * removing an absent name still rewrites storage.
     */
    private static void removeFromDeletedBundleList(String bundle) {
        try {
            delete_buffer.removeElement(bundle);
            String builtStringFromVector = delete_buffer.toString().replace("[", "").replace("]", "").replace(" ", "");
            ExtensionGDX.saveData(DELETE_BUFFER, builtStringFromVector);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Appends without a duplicate check.
     */
    public static void addToDynamicBundlesList(String bundlePath) {
        dynamicAssetBundles.addElement(bundlePath);
    }

    /**
     * Grows the array by one per new path and checks each path against the grown array, so
     * duplicates inside paths are dropped too. Needs nonDefaultBundlePaths set by init or
     * generate.
     */
    public static void addToNonDefaultListFromMapInfo(String paths) {
        String[] newPaths = paths.split(",");
        for (int i = 0; i < newPaths.length; i++) {
            String path = newPaths[i];
            if (!GameManagerUtility.contains(nonDefaultBundlePaths, path)) {
                nonDefaultBundlePaths = GameManagerUtility.stretchArray(nonDefaultBundlePaths, 1);
                nonDefaultBundlePaths[nonDefaultBundlePaths.length - 1] = path;
            }
        }
    }

    /**
     * Same result as addToNonDefaultListFromMapInfo, built in one pass: existing paths go into a
     * lookup, a second lookup skips repeats within the input, and the array is rebuilt once.
     * Example: existing {a} and paths 'a,b,b,c' give {a, b, c}.
     */
    public static void addToNonDefaultListFromMapInfoBulk(String paths) {
        String[] newPaths = paths.split(",");
        ArrayList pathsToAdd = new ArrayList();
        DictionaryKeyValue existingPaths = new DictionaryKeyValue();
        for (int i = 0; i < nonDefaultBundlePaths.length; i++) {
            existingPaths.put(nonDefaultBundlePaths[i], nonDefaultBundlePaths[i]);
        }
        DictionaryKeyValueTyped addedPaths = new DictionaryKeyValueTyped();
        for (int i = 0; i < newPaths.length; i++) {
            String path = newPaths[i];
            if (existingPaths.get(path) == null && !addedPaths.containsKey(path)) {
                addedPaths.put(path, 1);
                pathsToAdd.addElement(path);
            }
        }
        ArrayList allPaths = new ArrayList();
        allPaths.addAllElements(nonDefaultBundlePaths);
        // With nothing new the array object is kept as it is.
        if (pathsToAdd.getLength() > 0) {
            allPaths.addAllElements(pathsToAdd);
            nonDefaultBundlePaths = (String[]) allPaths.toStringArray();
        }
    }

    public static String getAppName() {
        return ExtensionGDX.gameClientInterface.getAppName_forAssetBundleManager();
    }

    /**
     * Whether the asset bundle manager is disabled.
     */
    private static boolean isDisabled = false;

    public static boolean isIsDisabled() {
        return isDisabled;
    }

    public static void setIsDisabled(boolean disableAssetBundleManger) {
        isDisabled = disableAssetBundleManger;
    }

    /**
     * Background downloads, run one at a time.
     */
    public static ArrayList<Runnable> backgroundDownloadQueue = new ArrayList<Runnable>();

    /**
     * Preloads the bundles chained after the given bundle in background.
     */
    private static void preloadBundlesInChain(String bundle) {
        // Chain keys carry .zip, so the bundle name is suffixed for the lookup; an unknown or
        // unchained bundle yields null and nothing is queued.
        String[] bundles = dict_chainedBundlesList.get(bundle + ".zip");
        if (bundles != null) {
            for (String preloadBundle : bundles) {
                if (isPreloadedBundle(preloadBundle) || isPreloadingBundle(bundle)) {
                    continue;
                }
                Debug.print("[ABM-E]  Is Preloaded " + isPreloadedBundle(bundle) + " Is Preloading" + isPreloadingBundle(bundle));
                // Each chained bundle is preloaded as a background request without a new thread,
                // so on the chain executor each download finishes before the next starts.
                preloadWithMultipleTriesOnNewThread(preloadBundle, true, false);
            }
        }

    }

    /**
     * Checks the bundle of the given file. If the bundle is not preloaded, it starts preloading it
     * (switching to the downloader view when {@link #loadingViewID} is set) and its chained bundles.
     *
     * @param fileToLoad the file to check.
     * @return true if the file is not available yet, false if it can be loaded.
     */
    public static boolean checkBundle(String fileToLoad) {
        // Returns true when the caller must wait, because the bundle is missing or the file is in
        // no bundle and absent from internal assets, and false when the file can be read. The path
        // may first be replaced by RemoteAssetManager, and every later step uses the replacement.
        if (!isInitialized()) {
            init();
        }
        final String replacedPath = RemoteAssetManager.checkAndReplacePath(fileToLoad);
        if (replacedPath != null) {
            fileToLoad = replacedPath;
        }
        String bundleName = null;

        FileHandle assetInInternalStorage = Gdx.files.internal(fileToLoad);
        bundleName = getBundleNameOfFile(fileToLoad);
        // Files marked excluded skip the bundle logic and are judged only by the handle from
        // Gdx.files.internal at the end.
        if (bundleName != null && !ZipUtils.shouldExcludeFile(fileToLoad)) {
            //HELPS IN DELETING LEAST IMPORTANT BUNDLES
            markbundleAsAccessed(bundleName);


            // Extracted folders use the bundle name with '_' turned back into '/', except that
            // Scene_ is kept. For example Images_GUI_story_Scene_1-5 maps to
            // Images/GUI/story/Scene_1-5, and maps_World1_Level2 to maps/World1/Level2.
            FileHandle extractedFile = Gdx.files.local("assets_bundles_extracted/" + bundleName.replace("_", "/").replace("Scene/","Scene_"));
            //If current extracted bundle is not exists means we doesn't need to mess with checksum db
            if(!extractedFile.exists() && isPreloadedBundle(bundleName)) {
                // A bundle counted as preloaded with no extracted folder keeps that status only if
                // it is a shipped bundle whose stored checksum equals the shipped one; a different
                // checksum or a missing shipped entry removes it, so the check below starts a
                // preload.
                if (defaultShippedMapsChecksum.containsKey(bundleName)) {
                    try {
                        if (!(dict_preloadedBundles.get(bundleName)).equals(defaultShippedMapsChecksum.get(bundleName))) {
                            removeInvalidBundleFromList(bundleName);
                        }
                    } catch (Exception e) {
                        removeInvalidBundleFromList(bundleName);

                    }
                } else {
                    removeInvalidBundleFromList(bundleName);
                }
            }

            if (!isPreloadedBundle(bundleName)) {
                // remember which view to show once the bundle is preloaded
                if (loadingViewID != -1) {
                    //for loading view
                    preloadBundleOfFile(bundleName, loadingViewID, ExtensionGDX.gameClientInterface.getCurrentView(), true);
                    loadingViewID = -1;
                    ExtensionGDX.gameClientInterface.changeLoadingScreenToViewDownloader();
                } else {
                    // Without a view the bundle is still fetched as a foreground request, but no
                    // view change follows.
                    preloadBundleOfFile(bundleName, -1, null, true);
                }

                // Chained bundles are queued on the single chain executor whether or not this
                // bundle was ready, so the bundles listed after this one are fetched in the
                // background.
                final String finalBundleNameToPreload = bundleName;
                //this will help preload the other level

                chainBundleDownloaderThreadPool.submit(new Runnable() {
                    @Override
                    public void run() {
                        preloadBundlesInChain(finalBundleNameToPreload);
                    }
                });


                // true tells the caller the file is not available yet.
                return true;
            } else {
                final String finalBundleNameAfterLoad = bundleName;
                //this will help preload the other level

                chainBundleDownloaderThreadPool.submit(new Runnable() {
                    @Override
                    public void run() {
                        preloadBundlesInChain(finalBundleNameAfterLoad);
                    }
                });
                return false;
            }
        }
        // Files outside every bundle count as available only when the Gdx.files.internal handle passes exists().
        if (assetInInternalStorage.exists()) {
            return false;
        }
        if (Debug.allowPrinting) {
            System.out.println("[ABM-E] This file is missing from bundles please add it: " + fileToLoad);
        }
        return true;

    }

    /**
     * This method will reveal actual path of the file.
     * Extracted bundle files are preferred over the internal ones when their bundle was downloaded.
     *
     * @param fileToLoad the file path as passed to FileHandle or loaders.
     * @return file handle to use for the given file.
     */
    public static FileHandle checkAndReturnFileHandle(String fileToLoad) {
        // Resolves the handle to read for a file. The copy under assets_bundles_extracted is
        // preferred for a preloaded bundle whose recorded checksum differs from the shipped one.
        // Otherwise the Gdx.files.internal handle is used when it passes exists(), and the extracted path is the
        // last fallback.
        if (!isInitialized()) {
            init();
        }

        String replacedPath = RemoteAssetManager.checkAndReplacePath(fileToLoad);
        if (replacedPath != null) {
            fileToLoad = replacedPath;
        }

        String bundleName = getBundleNameOfFile(fileToLoad);

        if (bundleName != null && isPreloadedBundle(bundleName)) {
            try {
                // Bundles unzipped from storage are recorded with an empty checksum and downloads
                // with the server's, so both differ from a shipped checksum and read from the
                // extracted copy; a null stored value makes equals throw, and the catch takes the
                // same path.
                if (!(dict_preloadedBundles.get(bundleName)).equals(defaultShippedMapsChecksum.get(bundleName))) {
                    FileHandle f = Gdx.files.local("assets_bundles_extracted/" + fileToLoad);
                    if (f.exists()) {
                        return f;
                    }
                }
            } catch (Exception e) {

                FileHandle f = Gdx.files.local("assets_bundles_extracted/" + fileToLoad);
                if (f.exists()) {
                    return f;
                }
            }

        }

        FileHandle f = Gdx.files.internal(fileToLoad);
        if (f.exists()) {
            return f;
        } else {

            // The fallback handle is returned even when its file does not exist, so callers still
            // need exists() to detect a missing asset.
            return Gdx.files.local("assets_bundles_extracted/" + fileToLoad);
        }

    }

    /**
     * A registered downloader's progress wins; otherwise a preloaded bundle reports 100 and
     * anything else 0. Needs init, since both dictionaries are null before.
     */
    public static int getTotalProgressOfBundle(String bundle) {
        if (dict_DownloderMapping.containsKey(bundle)) {
            return dict_DownloderMapping.get(bundle).getTotalProgress();
        } else if (dict_preloadedBundles.containsKey(bundle)) {
            return 100;
        } else {
            return 0;
        }
    }

    /**
     * Blocks the calling thread through up to three attempts when the bundle is missing; for a
     * bundle already preloaded only the listener is told. Every exception, including a failing
     * debug stat, is printed and swallowed.
     */
    public static void delayedPreloading(String bundle) {
        try {
            if (!isPreloadedBundle(bundle)) {
                try {
                    PanelManager.debugStats.put("Downloading..", bundle);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                preloadWithMultipleTries(bundle, true);
            } else if (downloadListner != null) {
                downloadListner.onPreloadBundleComplete(bundle);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads one bundle name per line from the internal assets_bundles_list.txt, skips blank lines
     * and preloads each in turn with retries on the calling thread; a missing list does nothing.
     */
    public static void preloadAllBundles(boolean isBackground) {
        try {
            FileHandle bundleList = Gdx.files.internal("assets_bundles_list.txt");
            if (bundleList.exists()) {
                String[] lines = GameManagerUtility.split(bundleList.readString(), "\n");
                for (int i = 0; i < lines.length; i++) {
                    String bundle = lines[i].trim();
                    if (!bundle.equals("")) {
                        preloadWithMultipleTries(bundle, isBackground);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first registration of a view per bundle is kept, so a later request cannot redirect
     * an ongoing download. preloadBundle is then called as a foreground request with
     * runOnNewThread true whatever this method's own flag says, and only when the bundle is not
     * preloaded.
     */
    public static void preloadBundleOfFile(String bundle, int viewToSet, GameViewInterface viewToDeallocate, boolean runOnNewThread) {
        if (viewToSet != -1 && !bundle_viewToSetAfterPreloading_dict.containsKey(bundle)) {
            bundle_viewToSetAfterPreloading_dict.put(bundle, viewToSet);
        }
        if (viewToDeallocate != null && !bundle_viewToDeallocateAfterPreloading_dict.containsKey(bundle)) {
            bundle_viewToDeallocateAfterPreloading_dict.put(bundle, viewToDeallocate);
        }
        preloadWithMultipleTriesOnNewThread(bundle, false, true);
    }

    /**
     * Up to three calls to preloadBundle with two 3 s pauses between them. A call that downloads
     * returns false, and the next attempt returns true once the posted markBundlePreloaded has
     * added the bundle; a bundle still being preloaded elsewhere also returns false until it
     * finishes.
     */
    private static boolean preloadWithMultipleTries(String bundle, boolean isBackground) {
        if (!isPreloadedBundle(bundle)) {
            int noOfTries = 3;
            while (noOfTries > 0) {
                if (preloadBundle(bundle, isBackground, false)) {
                    return true;
                }
                if ((--noOfTries) > 0) {
                    PlatformService.sleepThread(3000);
                }
            }
            if (Debug.allowPrinting && Debug.allowPrinting) {
                System.out.println("[ABM-E] Assets bundle preloading failed: " + bundle + " TID " + Thread.currentThread().getId());
            }
        }

        return false;
    }

    /**
     * A single attempt; runOnNewThread decides whether a download runs on its own thread or on the
     * caller's.
     */
    private static void preloadWithMultipleTriesOnNewThread(String bundle, boolean isBackground, boolean runOnNewThread) {
        if (!isPreloadedBundle(bundle)) {
            preloadBundle(bundle, isBackground, runOnNewThread);
        }
    }

    /**
     * Accepts a path with or without .zip. For maps/World1/Level2.zip, fileToDownload is
     * maps/World1/Level2 and the bundle key maps_World1_Level2. Returns true when the bundle is
     * already preloaded or was just unzipped from a stored zip; a download, a failure or a preload
     * already in progress returns false.
     */
    public static boolean preloadBundle(String fileToLoad, final boolean isBackground, boolean runOnNewThread) {
        if (!isInitialized()) {
            init();
        }
        final String fileToDownload = fileToLoad.replace(".zip", "");
        final String bundle = fileToDownload.replace("/", "_");
        try {

            if (isPreloadedBundle(bundle)) {
                if (Debug.allowPrinting) {
                    System.out.println("[ABM-E] Asset Bundle already preloaded:" + bundle);
                }
                return true;
            } else if (dict_preloadingBundles.containsKey(bundle)) {
                if (!isBackground) {
                    // put bundles in this dict once we have to show the progress dialog for it in foreground
                    foreGroundRequiredBundles.put(fileToDownload, fileToDownload);
                    FileDownloader dmanager = dict_DownloderMapping.get(bundle);
                    if (dmanager != null) {
                        dmanager.showProgressBar(bundle, false);
                    }
                    if (Debug.allowPrinting) {
                        System.out.println("[ABM-E] Preloading on foregroud:" + bundle);
                    }
                }
                if (Debug.allowPrinting) {
                    System.out.println("[ABM-E] Asset Bundle already preloading:" + bundle);
                }

                return false;
            } else {
                if (Debug.allowPrinting) {
                    System.out.println("[ABM-E] Preloading Asset bundle:" + bundle);
                }
                // The in-progress mark goes in before any disk or network work, so concurrent
                // callers see it; the completion paths below and the end of preloadDownload remove
                // it.
                dict_preloadingBundles.put(bundle, "");
            }

            //we will check if the asset is preloaded in internal storage of device
            FileHandle assetInInternalStorage = Gdx.files.internal("assets_bundles/" + fileToDownload + ".zip");
            if (assetInInternalStorage.exists()) {
                if (Debug.allowPrinting) {
                    System.out.println("[ABM-E] Asset bundle found in internal storage: " + fileToDownload);
                }
                if (!isPreloadedBundle(bundle)) {
                    if (unzip(assetInInternalStorage, Gdx.files.getLocalStoragePath() + File.separator + "assets_bundles_extracted" + File.separator)) {
                        markBundlePreloaded(bundle, "");
                        onPreloadComplete(bundle);
                        dict_preloadingBundles.remove(bundle);
                        return true;
                    } else {
                        if (Debug
                                .allowPrinting) {
                            System.out.println("[ABM-E] Asset bundle unzip failed: " + fileToDownload);
                        }
                    }
                }
            }


            //we will check if the asset is preloaded in local storage of device
            FileHandle assetInLocalStorage = Gdx.files.local("assets_bundles/" + fileToDownload + ".zip");
            // A zip left in local storage, for example by an interrupted download, is deleted here
            // unless it was unzipped in the branch below, and the download further on replaces it.
            if (assetInLocalStorage.exists()) {
                if (Debug.allowPrinting) {
                    System.out.println("[ABM-E] Asset bundle found in local storage: " + fileToDownload);
                }
                if (isPreloadedBundle(bundle)) {
                    if (unzip(assetInLocalStorage, Gdx.files.getLocalStoragePath() + File.separator + "assets_bundles_extracted" + File.separator)) {
                        markBundlePreloaded(bundle, "");
                        onPreloadComplete(bundle);
                        assetInLocalStorage.delete();
                        dict_preloadingBundles.remove(bundle);
                        return true;
                    }
                }
                if (Debug.allowPrinting) {
                    System.out.println("[ABM-E] Asset bundle unzip failed, deleting...: " + fileToDownload);
                }
                assetInLocalStorage.delete();

            }
            //otherwise download and preload it
            final boolean finalIsBackground = isBackground;
            // On a new thread, the listener is told and the in-progress mark cleared after
            // preloadDownload returns, whether or not it succeeded; on the calling thread
            // preloadDownload clears the mark itself and this method returns false afterwards.
            if (runOnNewThread) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        preloadDownload(fileToDownload, bundle, finalIsBackground);
                        onPreloadComplete(bundle);
                        dict_preloadingBundles.remove(bundle);
                    }
                }).start();
            } else {
                preloadDownload(fileToDownload, bundle, finalIsBackground);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Shows one failure dialog and returns to the default view. canChangeToMenuView lets only the
     * first failure do this until it is set again. Reason codes: 1 extraction
     * failed, 2 tries over with internet, 3 no internet, 4 foreground bundle left unhandled.
     */
    private static void changeToMenuView(String bundle, int reason, String details) {
        // Each call hides all progress bars and drops this bundle's downloader, even when an
        // earlier failure already holds canChangeToMenuView.
        hideAllProgressDialogues(bundle);
        if (canChangeToMenuView) {
            canChangeToMenuView = false;
            if (Debug.allowPrinting) {
                System.out.println("[ABM-E] Setting gameView:Menu View");
            }
            ExtensionGDX.gameClientInterface.stopLoadingThread();
            GameViewInterface view = ExtensionGDX.gameClientInterface.getCurrentView();
            int menuView = ExtensionGDX.gameClientInterface.getDefaultViewID();
            // Already on the default view: the flag is restored at once and no dialog or analytics
            // event is produced.
            if (view == null || view.getID() != menuView) {
                Gdx.app.postRunnable(new Runnable() {

                    @Override
                    public void run() {
                        // Runs on the render thread: switch view, re-arm the flag, then pick the
                        // dialog; details equal to exception give the error dialog, any other
                        // value the connection dialog.
                        ExtensionGDX.gameClientInterface.deallocateCurrentViewAndSetDefaultView();
                        canChangeToMenuView = true;
                        if (details.equals("exception")) {
                            ExtensionGDX.gameClientInterface.showOptionsDialogue("Error", "You seem to have encountered an error, please contact us at support@studio.example", true, new DialogBoxButtonInfo("Ok"));

                        } else {
                            ExtensionGDX.gameClientInterface.showOptionsDialogue("No Internet Connection", "Please check your internet connection and try again later. ", true, new DialogBoxButtonInfo("Ok"));
                        }
                        // The analytics event carries the numeric reason, bundle and details, for
                        // example reason 2 with details serverResponse_ followed by the response
                        // text.
                        DictionaryKeyValue dict = new DictionaryKeyValue();
                        dict.put("reason", reason);
                        dict.put("bundle", bundle);
                        dict.put("details", details);
                        AnalyticsManager.logExtensionEvent("downloadFailed", dict, false);
                    }
                });
            } else {
                canChangeToMenuView = true;
            }
        }
    }

    /**
     * Three tries with a 3 s pause after each of the first two failures. With a connection each
     * try asks the server, and a third failure ends with triesOver and, in the foreground, reason
     * 2. Without one no request is made and the third try ends with noInternet and reason 3. An
     * exception or an unzip result ends the loop at once. On desktop the connection check is
     * skipped.
     */
    private static void preloadDownload(final String fileToDownload, final String _bundle, final boolean isBackground) {
        int noOfTries = 3;
        String reason = "";
        // true once the download finished with an unzip success or failure that was already handled
        boolean handled = false;
        while (noOfTries > 0) {
            try {
                if (PlatformService.isDesktop() || Utility.isInternetConnected()) {
                    String requestString = "";
                    // Mobile platforms send the shared request parameters; the desktop build
                    // assembles package name, app version and any extra client parameters itself.
                    // bundleName is added in both cases with .zip appended.
                    if (!PlatformService.isDesktop()) {
                        requestString += Utility.getParametersAsString(Utility.getRequestParameters(true));
                    } else {
                        requestString += "&packageName=" +getPackageName();
                        requestString += "&appVersion=" + Utility.getAppVersion();
                        HashMap<String, String> dict = ExtensionGDX.gameClientInterface.getExtraParametersForAssetBundleManager();
                        if (dict != null) {
                            for (Map.Entry<java.lang.String, java.lang.String> entrySet : dict.entrySet()) {
                                String key = entrySet.getKey();
                                String value = entrySet.getValue();
                                requestString += "&" + key + "=" + value;
                            }
                        }
                    }
                    requestString += "&bundleName=" + fileToDownload + ".zip";
                    // The timeout comes from the remote app config and is in milliseconds, as the
                    // log line shows.
                    int requestTimeout = AppInitializeConfig.getInstance().getAssetBundleManagerTimeOut();
                    if (Debug.allowPrinting) {
                        System.out.println("[ABM-E] " + fileToDownload + " :: Contacting Server: https://api.example/RemoteAssets/getAssetBundle.php");
                    }
                    if (Debug.allowPrinting) {
                        System.out.println("[ABM-E] Waiting For Server Response.. timeout is " + requestTimeout + "ms");
                    }
                    long t = PlatformService.currentTimeMillis(); // ms

                    PlatformService s=new PlatformService();
                    String jsonString = s.getStringResponseFromServer("https://api.example/RemoteAssets/getAssetBundle.php", requestString, requestTimeout);
                    if (Debug.allowPrinting) {
                        System.out.println("[ABM-E] " + fileToDownload + " server Response timeTaken: " + (PlatformService.currentTimeMillis() - t));
                    }
                    // A null response skips processing and falls through to the try-limit check
                    // below.
                    if (jsonString != null) {
                        if (Debug.allowPrinting) System.out.println("[ABM-E] RESPONSE: " + jsonString);
                        JsonReader jsonReader = new JsonReader();
                        // The response must hold url, checksum and filesize; libGDX's JsonValue
                        // throws when one is missing, which ends the loop with reason exception.
                        JsonValue value = jsonReader.parse(jsonString);
                        String url = value.getString("url");
                        String serverChecksum = value.getString("checksum");
                        long filesize = value.getLong("filesize");

                        // one thread for background downloads, more for foreground downloads
                        FileDownloader downloader = new FileDownloader(1);

                        if (!isBackground) {
                            downloader.threadCount = 3;
                        }


                        // Registered before downloading, so a foreground request for the same
                        // bundle, getTotalProgressOfBundle and hideAllProgressDialogues can reach
                        // this downloader.
                        dict_DownloderMapping.put(_bundle, downloader);
                        downloader.downloadFile(fileToDownload, url, Gdx.files.local("assets_bundles/" + fileToDownload + ".zip"), filesize, isBackground);
                        // The checksum check reads the file as soon as downloadFile returns.
                        FileHandle downloadedFile = Gdx.files.local("assets_bundles/" + fileToDownload + ".zip");

                        //add an extra check to validate the file
                        boolean checksumMatched = false;
                        // getChecksum returns an empty string when the file cannot be read, so a
                        // missing file fails the comparison; the second getChecksum call below
                        // only feeds the debug log.
                        try {
                            checksumMatched = getChecksum(downloadedFile).equals(serverChecksum);
                        } catch (GdxRuntimeException gdxEx) {
                            gdxEx.printStackTrace();
                        }
                        if (!checksumMatched) {
                            if (Debug.allowPrinting) {
                                System.out.println("[ABM-E] Incorrect bundle checksum: " + getChecksum(downloadedFile) + " :" + fileToDownload);
                            }
                            // A mismatched file is queued for deletion and this try counts as
                            // failed.
                            deleteFile(downloadedFile);
                        } else if (downloadedFile.exists()) {
                            if (Debug.allowPrinting) {
                                System.out.println("[ABM-E] Asset bundle found in remote storage: " + fileToDownload);
                            }
                            // A good zip is unzipped, recorded with the server checksum, announced
                            // to the listener and queued for deletion, and the in-progress mark is
                            // cleared.
                            if (unzip(downloadedFile, Gdx.files.getLocalStoragePath() + "assets_bundles_extracted/")) {
                                markBundlePreloaded(_bundle, serverChecksum);
                                onPreloadComplete(_bundle);
                                deleteFile(downloadedFile);
                                dict_preloadingBundles.remove(_bundle);
                                // With no view registered for this bundle, the loop ends without
                                // switching views.
                                if (bundle_viewToSetAfterPreloading_dict.get(_bundle) == null) {
                                    handled = true;
                                    foreGroundRequiredBundles.remove(_bundle);
                                    reason = "noViewToSet";
                                    break;
                                }
                                // The view switch is made for a foreground download, or for a
                                // background one listed in foreGroundRequiredBundles; otherwise
                                // the bundle is only recorded.
                                final int viewToSet = bundle_viewToSetAfterPreloading_dict.get(_bundle);
                                if (viewToSet != -1 && (!isBackground || foreGroundRequiredBundles.containsKey(_bundle))) {
                                    if (Debug.allowPrinting) {
                                        System.out.println("[ABM-E] Setting gameView:" + viewToSet);
                                    }
                                    // the loading thread is no longer required
                                    ExtensionGDX.gameClientInterface.stopLoadingThread();
                                    // Deallocating the old view, hiding the dialogs and setting
                                    // the new view are posted together through Gdx.app.postRunnable. The view
                                    // is set even if the cleanup throws.
                                    Gdx.app.postRunnable(new Runnable() {
                                        @Override
                                        public void run() {
                                            GameViewInterface gvi = bundle_viewToDeallocateAfterPreloading_dict.get(_bundle);
                                            try {
                                                if (gvi != null) gvi.deallocate();
                                                bundle_viewToDeallocateAfterPreloading_dict.remove(_bundle);
                                                // hide all download dialogs
                                                hideAllProgressDialogues("");
                                                // Once the downloader is removed,
                                                // getTotalProgressOfBundle falls back to 100 for the
                                                // preloaded bundle.
                                                dict_DownloderMapping.remove(_bundle);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            ExtensionGDX.gameClientInterface.setView(viewToSet);
                                        }
                                    });
                                }
                                // Success ends the loop and clears the foreground and view
                                // registrations, even when no view switch was made.
                                handled = true;
                                foreGroundRequiredBundles.remove(_bundle);
                                bundle_viewToSetAfterPreloading_dict.remove(_bundle);
                                reason = "unzipSuccess";
                                break;
                            } else {
                                // A failed unzip is not retried: the zip is deleted and a
                                // foreground request falls back to the menu with reason 1.
                                handled = true;
                                deleteFile(downloadedFile);
                                dict_preloadingBundles.remove(_bundle);
                                if (Debug.allowPrinting) {
                                    System.out.println("[ABM-E] unzip failed.." + _bundle + " is On bg " + isBackground);
                                }
                                if (!isBackground) {
                                    changeToMenuView(_bundle, 1, "");
                                }

                                dict_DownloderMapping.remove(_bundle);
                                reason = "unzipFailed";
                                break;
                            }
                        }
                    }
                    // Reached after a null response, a checksum mismatch or a vanished file. On
                    // the last try a foreground request falls back with reason 2 and the server
                    // response in its details.
                    if (noOfTries<=1) {
                        if (Debug.allowPrinting) {
                            System.out.println("[ABM-E] Max tries over..but internet is connected" + _bundle + " is On bg " + isBackground);
                        }
                        if (!isBackground) {
                            changeToMenuView(_bundle, 2, "serverResponse_"+jsonString);
                        }
                        reason = "triesOver";
                        break;
                    }

                } else if (noOfTries <= 1) {
                    if (Debug.allowPrinting) {
                        System.out.println("[ABM-E] Max tries over..no internet" + _bundle + " is On bg " + isBackground + " TID " + Thread.currentThread().getId());
                    }
                    if (!isBackground) {
                        changeToMenuView(_bundle, 3, "");

                    }
                    reason = "noInternet";
                    break;
                }

                if (Debug.allowPrinting) {
                    System.out.println("[ABM-E] Current Try " + noOfTries + " over.." + _bundle + " is On bg " + isBackground + " TID " + Thread.currentThread().getId());
                }
                // The decrement comes after the checks above, so they see 3, 2 and 1.
                noOfTries--;
                // Wait for 3 seconds before trying again
                PlatformService.sleepThread(3000);
            } catch (Exception e) {
                e.printStackTrace();
                reason = "exception";
                break;
            }
        }
        // A bundle required in the foreground that was not handled falls back to the menu once
        // more with reason 4 and the loop's reason as details, so a reason of exception shows the
        // error dialog.
        if (foreGroundRequiredBundles.containsKey(_bundle) && !handled) {
            dict_DownloderMapping.remove(_bundle);
            foreGroundRequiredBundles.remove(_bundle);
            changeToMenuView(_bundle, 4, reason);

        }
        // The in-progress mark is cleared on every exit from the loop, success or failure.
        dict_preloadingBundles.remove(_bundle);
    }

    /**
     * Cleared by the first failure that switches to the default view and set again on the render
     * thread after the switch, so failures in between give one dialog.
     */
    private static boolean canChangeToMenuView = true;

    /**
     * Hides every registered progress bar but removes only the downloader registered under
     * _bundle; an empty name removes nothing unless such a key exists. Does nothing before init,
     * when the mapping is null.
     */
    private static void hideAllProgressDialogues(String _bundle) {
        if (dict_DownloderMapping != null) {
            for (Object key : dict_DownloderMapping.getAllKeys()) {
                FileDownloader downloader = dict_DownloderMapping.get((String) key);
                if (downloader != null) {
                    downloader.hideProgressBar(false);
                }
            }
            dict_DownloderMapping.remove(_bundle);
        }
    }

    /**
     * The listener is optional; without one, completion is silent.
     */
    private static void onPreloadComplete(final String _bundle) {

        if (downloadListner != null) {
            downloadListner.onPreloadBundleComplete(_bundle);
        }
    }

    /**
     * Queued on the single deletion thread, so deletions run one at a time. While f.exists() holds,
     * f.delete() is called up to 10 times with a 3 s wait before each call, which can keep the thread
     * busy for 30 s per file.
     */
    private static void deleteFile(final FileHandle f) {
        // Submission returns at once with no result, and the zip may still be on disk when the
        // caller continues.
        deleteBundleThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                int tries = 0;

                while (f.exists() && tries < 10) {
                    ++tries;
                    PlatformService.sleepThread(3000);
                    f.delete();
                }
                if (Debug.allowPrinting) {
                    System.out.println("[ABM-E] MAX TRIES = " + tries + " " + f.file().getPath());
                }
            }
        });

    }

    /**
     * Delayed bundles whose extracted files were deleted, restored from storage by
     * readDeleteBuffer; delayedPreloading does not refresh bundles listed here.
     */
    private static ArrayList<String> delete_buffer;
    /**
     * Bundles in order of access, most recent last, persisted under ACCESS_BUFFER.
     */
    private static ArrayList<String> access_buffer;
    public final static String DELETE_BUFFER = "delete_buffer";
    public final static String ACCESS_BUFFER = "access_buffer";
    /**
     * Storage key of the 'bundle|counter' list kept by saveCacheCountOfLevel and deleteBundles.
     */
    public final static String BUNDLE_CACHE_COUNTER = "bundle_cache_counter";

    /**
     * Persists the new value under CACHE_COUNTER at once, the key init reads back.
     */
    public static void incrementCounter() {
        cacheCounter++;
        ExtensionGDX.saveData("CACHE_COUNTER", cacheCounter + "");
    }

    /**
     * Moves the bundle to the end of the access list, so [a, b, c] becomes [b, c, a] when a is
     * accessed. Accessing the same bundle as last time skips the list update and storage write.
     * Needs init, which creates access_buffer.
     */
    public static void markbundleAsAccessed(String currentBundle) {
        if (!currentBundle.equals(prevAccessedBundle)) {
            access_buffer.removeElement(currentBundle);
            access_buffer.addElement(currentBundle);
            /** Save Access Buffer to Local Storage*/
            String builtStringFromVector = access_buffer.toString().replace("[", "").replace("]", "").replace(" ", "");
            ExtensionGDX.saveData(ACCESS_BUFFER, builtStringFromVector);

        }
        prevAccessedBundle = currentBundle;
    }

    /**
     * Rebuilds the list from storage, skipping duplicates. An empty stored value splits into one
     * empty entry, so the list then holds an empty string.
     */
    private static void readDeleteBuffer() {
        /** Read Delete Buffer- bundles that were deleted */
        try {
            delete_buffer = new ArrayList();
            String dataBuffers = ExtensionGDX.readData(DELETE_BUFFER, "");
            if (dataBuffers != null) {
                dataBuffers = dataBuffers.replace(" ", "");
                String[] buffersCaches = dataBuffers.split(",");
                for (int i = 0; i < buffersCaches.length; i++) {
                    if (!delete_buffer.contains(buffersCaches[i])) {
                        delete_buffer.addElement(buffersCaches[i]);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same parsing as readDeleteBuffer, for the access order; the stored order is kept.
     */
    private static void readAccessBuffer() {
        try {
            /** Read Access Buffer- values (bundles) which accessed recently*/
            access_buffer = new ArrayList();
            String accessBuffers = ExtensionGDX.readData(ACCESS_BUFFER, "");
            if (accessBuffers != null) {
                accessBuffers = accessBuffers.replace(" ", "");
                String[] buffersCaches = accessBuffers.split(",");
                for (int i = 0; i < buffersCaches.length; i++) {
                    if (!access_buffer.contains(buffersCaches[i])) {
                        access_buffer.addElement(buffersCaches[i]);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Each stored name passes through addToPreloadedHistoryList, so names no longer in
     * delayedPreloadinBundles are dropped. Needs the history list that init creates before calling
     * this.
     */
    private static void readDownloadHistory() {
        /** Reads bundles which are downloaded in background*/
        try {
            String dataBuffer = ExtensionGDX.readData(PRELOADED_BG_BUNDLES_HISTORY, "");
            if (dataBuffer != null) {
                dataBuffer = dataBuffer.replace(" ", "");
                String[] buffersCaches = dataBuffer.split(",");
                for (int i = 0; i < buffersCaches.length; i++) {
                    addToPreloadedHistoryList(buffersCaches[i]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Last bundle given to markbundleAsAccessed, used to skip repeated writes.
     */
    private static String prevAccessedBundle;

    /**
     * Ignored before init, when the chain dictionary does not exist; otherwise it replaces any
     * chain under the same key, and it matches chains built by makeChain only when the key uses
     * the .zip form.
     */
    public static void setChainingBundles(String bundle, String[] bundles) {
        if (dict_chainedBundlesList == null) return;
        dict_chainedBundlesList.put(bundle, bundles);
    }

    /**
     * Both names get a .zip suffix if missing, to match makeChain's keys and values. Example:
     * (maps_World1_Level2, maps_World1_Level3) looks up the chain under maps_World1_Level2.zip and
     * searches it for maps_World1_Level3.zip. An unknown chain or any exception gives false.
     */
    public static boolean doesChainBundleContainsBundleName(String chainBundleName, String bundle) {
        try {
            if (!chainBundleName.endsWith(".zip")) {
                chainBundleName += ".zip";
            }

            if (!bundle.endsWith(".zip")) {
                bundle += ".zip";
            }

            String[] names = dict_chainedBundlesList.get(chainBundleName);
            if (names == null) return false;

            for (int i = 0; i < names.length; i++) {
                if (names[i].equals(bundle)) return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Bundle name with .zip to the following bundle names, also with .zip, filled by makeChain and
     * setChainingBundles.
     */
    private static DictionaryKeyValueTyped<String, String[]> dict_chainedBundlesList;

    /**
     * Bundle name without .zip to its checksum: the shipped checksum from the default list, the
     * server checksum after a download, the stored value restored by init, or an empty string
     * after unzipping a stored zip. It is changed on both the render thread and worker threads.
     */
    public static DictionaryKeyValueTypedConcurrent<String, String> dict_preloadedBundles;

    /**
     * Queues a background preload. When the queue is empty the download starts at once and stays
     * in the queue. When one finishes it removes itself, then starts the head of the queue, which
     * stays there until it finishes. The queue is changed only inside runnables passed to Gdx.app.postRunnable.
     */
    public static void downloadViaQueue(final String _bundleName) {

        // The queue is inspected and changed only on the render thread; the download itself runs
        // on a plain new thread.
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                final Runnable downloaderRunnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // preloadWithMultipleTries blocks this worker thread through its
                            // retries.
                            if (!isPreloadedBundle(_bundleName)) {
                                preloadWithMultipleTries(_bundleName, true);
                            }
                            // this is downloaderRunnable, the same object placed in the queue, so
                            // it can remove itself by identity.
                            final Runnable tempRunnable = this;
                            Gdx.app.postRunnable(new Runnable() {

                                @Override
                                public void run() {
                                    /** Remove current Thread which has been just completed task*/
                                    backgroundDownloadQueue.removeElement(tempRunnable);
                                    /** Background downloads run one by one*/

                                    if (backgroundDownloadQueue.size() > 0) {
                                        /** Run the first thread*/
                                        new Thread(backgroundDownloadQueue.elementAt(0)).start();
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                };

                // An empty queue means nothing is running, so the new entry starts now; otherwise
                // it waits until the running one posts its completion and starts the head.
                if (backgroundDownloadQueue.size() == 0) {
                    backgroundDownloadQueue.addElement(downloaderRunnable);
                    new Thread(downloaderRunnable).start();
                } else {
                    backgroundDownloadQueue.addElement(downloaderRunnable);
                }
            }
        });
    }

    /**
     * Told by onPreloadComplete and by delayedPreloading(String) when a bundle is ready; null
     * means no one listens.
     */
    public static AssetBundleManagerListner downloadListner = null;

    /**
     * All updates are posted through Gdx.app.postRunnable. The bundle leaves the deleted list, and download
     * history is saved before the bundle is added to the preloaded list.
     */
    private static void markBundlePreloaded(final String bundle, final String checksum) {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                removeFromDeletedBundleList(bundle);
                saveDownloadHistory();
                dict_preloadedBundles.put(bundle, checksum);
        /*
        A downloaded bundle whose checksum equals the shipped one is deleted again.
         */
                try {
                    // deleteBundle keeps the list entry because the checksums match, so
                    // checkAndReturnFileHandle then serves the internal file.
                    if (defaultShippedMapsChecksum.containsKey(bundle) && checksum.equals(defaultShippedMapsChecksum.get(bundle))) {
                        invalidBundleDeletionThreadPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                deleteBundle(bundle);
                            }
                        });
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

        /*
        downloaded and preloaded the bundle save it in local storage
         */
                saveBundleListInStorage();
            }
        });

    }

    /**
     * Writes 'name,checksum' pairs joined by '|' with no trailing separator; {a: x, b: empty}
     * gives a,x|b, and init reads this format back.
     */
    public static void savePreloadedBundlesInStorage() {

        Object[] keys = dict_preloadedBundles.getAllKeys();
        String bundles = "";
        for (int i = 0; i < keys.length; i++) {
            bundles += (((String) (keys[i])) + "," + dict_preloadedBundles.get((String) keys[i]));
            if (i != keys.length - 1)
                bundles += "|";
        }

       /* Save the bundle list */
        ExtensionGDX.saveData(PRELOADED_ASSETS_BUNDLES_KEY, bundles);
    }

    /**
     * Deletes the bundle's extracted folder, found by turning "_" back into "/". It makes up to 3
     * calls 5 ms apart while the handle passes exists(). Afterwards the bundle leaves the preloaded
     * list unless its checksum equals the shipped one, and the save and the deleted-list update
     * are posted through Gdx.app.postRunnable.
     */
    public static void deleteBundle(final String bundle) {
        // Runs on whatever thread calls it: directly from deleteBundles, on the invalid-bundle
        // executor from deleteInvalidBundle and markBundlePreloaded.
        try {
            long s = System.currentTimeMillis();
            FileHandle bundleFile = Gdx.files.local("assets_bundles_extracted/" + (bundle.replace("_", "/").replace("Scene/","Scene_")));
            int maxTries = 3;

            while (bundleFile.exists() && maxTries>0) {
                --maxTries;
                PlatformService.sleepThread(5);
                if (Debug.allowPrinting) {
                    System.out.println("[ABM-E] Deleting: " + bundle);
                }
                bundleFile.deleteDirectory();
            }


            long e = System.currentTimeMillis();
            if (Debug.allowPrinting) {
                System.out.println("[ABM-E] Deletion: Took " + (e - s) + " For Bundle " + bundle);
            }

            try {
                // A null stored checksum makes equals throw and the catch removes the entry; a
                // bundle absent from the shipped list compares against null and is removed too.
                if (!(dict_preloadedBundles.get(bundle)).equals(defaultShippedMapsChecksum.get(bundle))) {
                    // shipped bundles with an unchanged checksum stay in the list
                    dict_preloadedBundles.remove(bundle);
                }
            } catch (Exception e2) {
                //if defaultshippped map does not contain any key
                dict_preloadedBundles.remove(bundle);
            }

            /*schedule the job to save and get the bundle deleted pref changed*/

            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    savePreloadedBundlesInStorage();
                    addToDeletedBundlesList(bundle);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Returns the total size in bytes of all files beneath the directory and deletes it when that
     * is zero, handling subdirectories first by recursion. File.delete on a directory succeeds
     * only when it is empty, so a folder holding only zero-byte files stays. Expects a directory,
     * since list() is null otherwise.
     */
    private static long deleteIfEmptyDirectory(String directoryName) {
        File f = new File(directoryName);
        String files[] = f.list();
        long totalSize = 0;
        for (String temp : files) {
            //construct the file structure
            long fileSize;
            File fileDelete = new File(directoryName + "/" + temp);
            if (fileDelete.isDirectory()) {
                fileSize = deleteIfEmptyDirectory(fileDelete.getAbsolutePath());
            } else {
                fileSize = fileDelete.length();
            }
            totalSize += fileSize;
        }

        if (totalSize == 0) {
            f.delete();
        }
        return totalSize;
    }

    private static boolean initialized = false;

    /**
     * Also true once init has created dict_preloadedBundles, before init finishes, so lazy calls
     * made during init do not start it again.
     */
    public static boolean isInitialized() {
        return initialized || dict_preloadedBundles != null;
    }

    public static void init() {
        // The network helper is created once and survives re-initialization.
        initNet();
        checksumResponseReceived = false;
        defaultShippedMapsChecksum = new DictionaryKeyValueTyped<String, String>();
        nonDefaultBundlePaths = ExtensionGDX.gameClientInterface.getNonDefaultBundlePaths();
        apkShippedBundlePaths = ExtensionGDX.gameClientInterface.getApkShippedBundlePaths();
        delayedPreloadinBundles = ExtensionGDX.gameClientInterface.getDelayedPreloadingBundles();
        excludeList = ExtensionGDX.gameClientInterface.getExcludeList_forAssetBundle();

        // The counter is read and written back so the key exists from the first run; a stored
        // value that is not an integer makes parseInt throw.
        String cacheCounterr = ExtensionGDX.readData("CACHE_COUNTER", "0");
        ExtensionGDX.saveData("CACHE_COUNTER", cacheCounterr);

        cacheCounter = Integer.parseInt((cacheCounterr));


        FileDownloader.isShowingProgressBar = false;

        canChangeToMenuView = true;

        // Every tracking container is replaced, so state from an earlier init, such as queued
        // downloads or chains, is discarded.
        backgroundDownloadQueue = new ArrayList<Runnable>();
        foreGroundRequiredBundles = new DictionaryKeyValueTyped();
        dict_preloadedBundles = new DictionaryKeyValueTypedConcurrent<String, String>();
        dict_preloadingBundles = new DictionaryKeyValueTyped();
        dict_DownloderMapping = new DictionaryKeyValueTyped();
        dict_chainedBundlesList = new DictionaryKeyValueTyped();
        background_bundles_download_history = new ArrayList<String>();

        try {
            if (invalidBundleDeletionThreadPool != null && !invalidBundleDeletionThreadPool.isShutdown()) {
                invalidBundleDeletionThreadPool.shutdownNow();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        invalidBundleDeletionThreadPool = Executors.newSingleThreadExecutor();


        if (chainBundleDownloaderThreadPool != null) {
            try {
                chainBundleDownloaderThreadPool.shutdownNow();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        chainBundleDownloaderThreadPool = Executors.newSingleThreadExecutor();


        if (deleteBundleThreadPool != null) {
            deleteBundleThreadPool.shutdownNow();
        }

        deleteBundleThreadPool = Executors.newSingleThreadExecutor();


        // Shipped bundles come from default_assets_bundles_list.txt, written by
        // createAssetsBundles. Each one not yet preloaded is recorded both as shipped and as
        // preloaded with that checksum; isPreloadedBundle does not recurse into init here because
        // dict_preloadedBundles already exists.
        if (apkShippedBundlePaths != null && apkShippedBundlePaths.length > 0) {
            DictionaryKeyValueTyped<String, String> bundlesList = LoadResources.loadCSVFile("default_assets_bundles_list.txt");
            Object[] keys = bundlesList.getAllKeys();
            for (int j = 0; j < keys.length; j++) {
                String bundleName = (String) keys[j];

                if (!isPreloadedBundle(bundleName)) {
                    defaultShippedMapsChecksum.put(bundleName, bundlesList.get(bundleName));
                    //if this is not already preloaded, add it as preloaded to void any error in future
                    dict_preloadedBundles.put(bundleName, bundlesList.get(bundleName));
                }
            }
        }

        /** Lets read all the already downloaded bundles*/
        String dataBuffers = ExtensionGDX.readData(PRELOADED_ASSETS_BUNDLES_KEY, null);
        // Downloaded bundles are restored only when the assets_bundles_extracted folder still
        // exists; without it the stored list is ignored and overwritten by saveBundleListInStorage
        // below. Each 'name,checksum' part restores one entry, overriding a shipped checksum, and
        // parts without a checksum are skipped.
        if (dataBuffers != null && Gdx.files.local("assets_bundles_extracted").exists()) {
            String[] buffersCaches = GameManagerUtility.split(dataBuffers, "\\|");
            if (buffersCaches.length > 0) {
                for (int i = 0; i < buffersCaches.length; i++) {
                    String[] dataBuffer = GameManagerUtility.split(buffersCaches[i], ",");
                    if (1 < dataBuffer.length) {
                        String checksum = dataBuffer[1];
                        dict_preloadedBundles.put(dataBuffer[0], checksum);
                    }

                }
            }
        }
        /** Delete History Management- Information to retain useful bundles*/
        readDeleteBuffer();
        /** Access Cache Management- Information to retain useful bundles*/
        readAccessBuffer();
        readDownloadHistory();
        // Writing the list back makes storage match what was just loaded.
        saveBundleListInStorage();
        initialized = true;
    }

    /**
     * NetJavaImpl is created with at most 6 threads, and only if none exists yet.
     */
    public static void initNet() {
        if(netJava == null)
            netJava = new NetJavaImpl(6);
    }

    /**
     * Delayed bundles that have been preloaded at some point, persisted under
     * PRELOADED_BG_BUNDLES_HISTORY; delayedPreloading downloads a delayed bundle on its own only
     * while it is absent here.
     */
    private static ArrayList<String> background_bundles_download_history;

    /**
     * Adds a name only when it is in delayedPreloadinBundles and not already present; exceptions
     * are printed and ignored.
     */
    public static void addToPreloadedHistoryList(String bundle) {
        try {
            boolean isInDelayedPreLoadList = GameManagerUtility.contains(delayedPreloadinBundles, bundle);
            if (!background_bundles_download_history.contains(bundle) && isInDelayedPreLoadList) {
                background_bundles_download_history.addElement(bundle);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * True for a name never recorded in the history, which delayedPreloading treats as never
     * downloaded.
     */
    private static boolean bundleNotExists(String b) {
        return !background_bundles_download_history.contains(b);
    }

    /**
     * Adds each currently preloaded bundle that passes the delayed-list filter, then saves the
     * whole history as a comma list.
     */
    private static void saveDownloadHistory() {
        Object allKeys[] = dict_preloadedBundles.getAllKeys();
        for (int i = 0; i < allKeys.length; i++) {
            addToPreloadedHistoryList((String) allKeys[i]);
        }
        String builtFromVector = background_bundles_download_history.toString().replace("[", "").replace("]", "").replace(" ", "");
        ExtensionGDX.saveData(PRELOADED_BG_BUNDLES_HISTORY, builtFromVector);
    }

    /**
     * Keys are bundle names without .zip, as produced by getBundleNameOfFile or preloadBundle.
     */
    public static boolean isPreloadedBundle(String bundle) {
        if (!isInitialized()) {
            init();
        }
        return dict_preloadedBundles.containsKey(bundle);
    }

    /**
     * Bundles whose preload has started and not finished; values are empty strings and only the
     * keys matter.
     */
    private static DictionaryKeyValueTyped<String, String> dict_preloadingBundles;

    /**
     * Bundle name to its active downloader, used for progress and progress bars.
     */
    private static DictionaryKeyValueTyped<String, FileDownloader> dict_DownloderMapping;

    public static boolean isPreloadingBundle(String bundle) {
        if (!isInitialized()) {
            init();
        }
        return dict_preloadingBundles.containsKey(bundle);
    }

    /**
     * A prefix matches only when it ends at the end of the path, at a space or at '/'. Example:
     * prefix maps/World1 matches assets/maps/World1/Level2.tmx but not maps/World10/x. Without
     * shipped prefixes it returns false.
     */
    public static boolean isPackedInAPK(String path) {
        if (apkShippedBundlePaths == null) {
            return false;
        }
        for (int i = 0; i < apkShippedBundlePaths.length; i++) {
            if (path.contains(apkShippedBundlePaths[i])) {
                int index = path.indexOf(apkShippedBundlePaths[i]) + apkShippedBundlePaths[i].length();

                //check if path ends here or there is a whitespace here or still continues
                if (index == path.length() || path.charAt(index) == ' ' || path.charAt(index) == '/') {
                    apkShippedBundlePaths[i].endsWith("/");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Storage key of the 'name,checksum|...' preloaded list.
     */
    public static String PRELOADED_ASSETS_BUNDLES_KEY = "preloaded_assets_bundles";
    private static String PRELOADED_BG_BUNDLES_HISTORY = "background_preloaded_bundles_history";
    /**
     * Bundles requested in the foreground while already downloading.
     */
    private static DictionaryKeyValueTyped<String, String> foreGroundRequiredBundles;
    /**
     * View to set once a bundle is preloaded; only the first request per bundle is stored.
     */
    private static DictionaryKeyValueTyped<String, Integer> bundle_viewToSetAfterPreloading_dict = new DictionaryKeyValueTyped<String, Integer>();
    /**
     * View to deallocate when that switch happens.
     */
    private static DictionaryKeyValueTyped<String, GameViewInterface> bundle_viewToDeallocateAfterPreloading_dict = new DictionaryKeyValueTyped<String, GameViewInterface>();

    /**
     * Bundle name to checksum for bundles shipped with the app, loaded from
     * default_assets_bundles_list.txt by init.
     */
    private static DictionaryKeyValueTyped<String, String> defaultShippedMapsChecksum;
    /**
     * Same format as savePreloadedBundlesInStorage: each key and value joined by ',', pairs joined
     * by '|', last '|' trimmed. Keys and values are read as separate arrays, and a missing value
     * becomes an empty string.
     */
    private static void saveBundleListInStorage() {

        Object[] keys = dict_preloadedBundles.getAllKeys();
        Object[] values = dict_preloadedBundles.getAllValues();
        String bundles = "";
        for (int i = 0; i < keys.length; i++) {
            String value = "";
            if (i < values.length) {
                value = values[i].toString();
            }
            bundles += (keys[i] + "," + value + "|");
        }

        if (bundles.length() == 0) {
            ExtensionGDX.saveData(PRELOADED_ASSETS_BUNDLES_KEY, "");
        } else {
            ExtensionGDX.saveData(PRELOADED_ASSETS_BUNDLES_KEY, bundles.substring(0, bundles.length() - 1));
        }
    }

    /**
     * Hex MD5 of the file read in 16 KB blocks. BigInteger drops leading zeros, so a digest
     * starting with zero bits gives fewer than 32 digits and is left-padded with '0'. Any failure,
     * such as a missing file, returns an empty string.
     */
    public static String getChecksum(FileHandle file) {
        try {
            //Use MD5 algorithm
            MessageDigest md5Digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[1024 * 16];
            //Get the checksum
            InputStream ins = file.read();
            int l;
            while ((l = ins.read(buffer)) > 0) {
                md5Digest.update(buffer, 0, l);
            }

            byte[] md5sum = md5Digest.digest();
            BigInteger bigInt = new BigInteger(1, md5sum);
            String output = bigInt.toString(16);
            // Fill to 32 chars
            output = String.format("%32s", output).replace(' ', '0');

            ins.close();
            return output;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Prefixes of bundles not shipped with the app, checked first by getBundleNameOfFile; null
     * until init or generate sets them.
     */
    private static String[] nonDefaultBundlePaths;

    /**
     * Overload Method
     * Only used to generate bundles.
     *
     * @see #generate(String path, String urlPath)
     */
    public static void generate(String path) throws Exception {

        generate(path, null);

    }

    /**
     * Only used to generate bundles
     */
    public static void generate(String path, String urlPath) throws Exception {
        // Bundle names are built by replacing '/' with '_', and checkBundle and deleteBundle
        // reverse that, so a prefix containing '_' would map back to the wrong folder; each such
        // prefix is listed and the JVM exits before anything changes.
        nonDefaultBundlePaths = ExtensionGDX.gameClientInterface.getNonDefaultBundlePaths();

        boolean haveError = false;

        for (int i = 0; i < nonDefaultBundlePaths.length; i++) {
            if (nonDefaultBundlePaths[i].contains("_")) {
                if (!haveError) {
                    if (Debug.allowPrinting) {
                        System.out.println("[ABM-E] OPS!!! BUNDLE NAME CANNOT HAVE UNDERSCORE ( _ ) ");
                    }
                    haveError = true;
                }
                if (Debug.allowPrinting) {
                    System.out.println("[ABM-E] Check:  " + nonDefaultBundlePaths[i]);
                }
            }
        }

        if (haveError) {
            System.exit(0);
            return;
        }

        // These arrays are read here because generate runs without init.
        delayedPreloadinBundles = ExtensionGDX.gameClientInterface.getDelayedPreloadingBundles();
        apkShippedBundlePaths = ExtensionGDX.gameClientInterface.getApkShippedBundlePaths();
        excludeList = ExtensionGDX.gameClientInterface.getExcludeList_forAssetBundle();

        if (Debug.allowPrinting) {
            System.out.println("[ABM-E] ********************** Creating assetsBundles ***");
        }
        if (Debug.allowPrinting) {
            System.out.println("[ABM-E] **********************************************************************");
        }
        //key=Bundle name
        //value=contains filepaths which needs to be compress
        DictionaryKeyValueTyped<String, ArrayList<String>> r = new DictionaryKeyValueTyped();

        // Order matters: files are grouped, empty bundles are noted before createAssetsBundles
        // removes their staging folders, files are moved and zipped, emptied source folders are
        // removed, and the JSON and chain listings are written from the finished zips. The JVM
        // exits at the end.
        scanFiles(path, r); //read all file and put them in particular bundle
        java.util.ArrayList<String> emptyBundle = getEmptyAssetBundles(r);
        createAssetsBundles(path, r);
        deleteEmptyDirectories(path);
        writeJsonCode(path, emptyBundle, urlPath);
        writeChainedBundles(path);
        System.exit(0);

    }

    /**
     * Bundles with no files, such as those under shipped prefixes that scanFiles registers with
     * empty lists; returned with .zip appended for comparing with zip file names.
     */
    private static java.util.ArrayList<String> getEmptyAssetBundles(DictionaryKeyValueTyped<String, ArrayList<String>> r) {
        java.util.ArrayList<String> empty = new java.util.ArrayList<String>();
        Object allKeys[] = r.getAllKeys();
        for (int i = 0; i < allKeys.length; i++) {
            ArrayList<String> bundle = r.get((String) allKeys[i]);
            if (bundle.size() == 0) {
                String bundleName = ((String) (allKeys[i])) + ".zip";
                empty.add(bundleName);
            }
        }

        return empty;
    }

    /**
     * Walks the tree depth first. Under a shipped prefix the directory path passes isPackedInAPK,
     * so the bundle gets an empty list and its files stay in place; other bundled files are listed
     * for moving. Files in no bundle are skipped.
     */
    private static void scanFiles(String path, DictionaryKeyValueTyped<String, ArrayList<String>> r) {
        File root = new File(path);
        File[] list = root.listFiles();
        for (int i = 0; i < list.length; i++) {
            if (list[i].isFile()) {
                String filePath = list[i].getPath();
                String bundleName = getBundleNameOfFile(filePath);
                if (bundleName != null) {
                    if (r.containsKey(bundleName) && !isPackedInAPK(path)) {
                        ArrayList<String> bundle = r.get(bundleName);
                        bundle.addElement(filePath);
                    } else {
                        if (isPackedInAPK(path)) {
                            r.put(bundleName, new ArrayList<String>());
                        } else {
                            ArrayList<String> dataBundle = new ArrayList<String>();
                            dataBundle.addElement(filePath);
                            r.put(bundleName, dataBundle);
                        }
                    }
                }
            } else if (list[i].isDirectory()) {
                scanFiles(path + "/" + list[i].getName(), r);
            }
        }
    }

    /**
     * Turns '\' into '/' and trims one leading and one trailing '/', then checks
     * nonDefaultBundlePaths, apkShippedBundlePaths and dynamicAssetBundles in that order; the
     * first prefix that ends at the end of the path, a space or '/' wins. Example: prefix
     * maps/World1 and file maps/World1/Level2.tmx give maps_World1. Paths inside
     * assets_bundles_extracted are never bundled. Needs the arrays set by init or generate.
     */
    public static String getBundleNameOfFile(String file) {
        file = file.replace('\\', '/');
        if (file.startsWith("/"))
            file = file.substring(1); //remove the pre /
        if (file.endsWith("/"))
            file = file.substring(0, file.length() - 1); //remove the last /

        //file is already a bundle file
        if (file.contains("assets_bundles_extracted"))
            return null;

        for (int i = 0; i < nonDefaultBundlePaths.length; i++) {
            if (file.contains(nonDefaultBundlePaths[i])) {

                int index = file.indexOf(nonDefaultBundlePaths[i]) + nonDefaultBundlePaths[i].length();

                //check if path ends here or there is a whitespace here or still continues
                if (index == file.length() || file.charAt(index) == ' ' || file.charAt(index) == '/') {
                    if (nonDefaultBundlePaths[i].endsWith("/")) {
                        int from = file.lastIndexOf("/");
                        String subfile = file.substring(from + 1);
                        return (nonDefaultBundlePaths[i] + subfile).replace("/", "_");
                    }
                    return nonDefaultBundlePaths[i].replace("/", "_");
                }
            }
        }


        for (int i = 0; i < apkShippedBundlePaths.length; i++) {
            if (file.contains(apkShippedBundlePaths[i])) {

                int index = file.indexOf(apkShippedBundlePaths[i]) + apkShippedBundlePaths[i].length();

                //check if path ends here or there is a whitespace here or still continues
                if (index == file.length() || file.charAt(index) == ' ' || file.charAt(index) == '/') {
                    if (apkShippedBundlePaths[i].endsWith("/")) {
                        int from = file.lastIndexOf("/");
                        String subfile = file.substring(from + 1);
                        return (apkShippedBundlePaths[i] + subfile).replace("/", "_");
                    }
                    return apkShippedBundlePaths[i].replace("/", "_");
                }
            }
        }

        // Runtime prefixes are checked last, with the same boundary rule.
        for (int i = 0; i < dynamicAssetBundles.size(); i++) {
            String elm = dynamicAssetBundles.elementAt(i);
            if (file.contains(elm)) {

                int index = file.indexOf(elm) + elm.length();

                //check if path ends here or there is a whitespace here or still continues
                if (index == file.length() || file.charAt(index) == ' ' || file.charAt(index) == '/') {
                    if (elm.endsWith("/")) {
                        int from = file.lastIndexOf("/");
                        String subfile = file.substring(from + 1);
                        return (elm + subfile).replace("/", "_");
                    }
                    return elm.replace("/", "_");
                }
            }
        }

        return null;
    }

    /**
     * Starts from an empty assets_bundles folder. Each bundle's files are moved, not copied, into
     * a staging folder that keeps their relative path: with path assets,
     * assets/maps/World1/Level2.tmx moves to
     * assets/assets_bundles/maps_World1/maps/World1/Level2.tmx. Files excluded by ZipUtils stay in
     * place.
     */
    private static void createAssetsBundles(String path, DictionaryKeyValueTyped<String, ArrayList<String>> r) throws Exception {
        File oldBundleFiles = new File(path + "/assets_bundles");
        if (oldBundleFiles.exists()) {
            recursiveDelete(oldBundleFiles);
        }

        Object allKeys[] = r.getAllKeys();
        //bundleName;MD5_checksum
        String checksumList = "";

        for (int i = 0; i < allKeys.length; i++) {
            String bundleName = (String) allKeys[i];
            if (Debug.allowPrinting) {
                System.out.println("[ABM-E] *** Creating asset bundle: " + bundleName + ".zip");
            }
            ArrayList<String> bundle = r.get((String) allKeys[i]);
            //save bundle in zip file with name bundleName.zip
            //first move all the files here

            File f = new File(path + "/assets_bundles/" + bundleName);
            f.mkdirs();

            for (int j = 0; j < bundle.size(); j++) {
                File file = new File(bundle.elementAt(j));
                File destFile = new File(f.getPath() + file.getPath().replace(path, ""));
                if (!ZipUtils.shouldExcludeFile(file.getPath())) {
                    destFile.getParentFile().mkdirs();
                    file.renameTo(destFile);
                }
            }

            //if no files detected in bundle then creating a empty file in bundle to keep it unaffected
            boolean emptyBundle = bundle.size() == 0;
            if (emptyBundle) {
                LoadResources.saveFileAsString(f.getPath().replace(path, "") + "/entry.txt", "");
            }


            zipFolder(f.getPath(), path + "/assets_bundles/" + bundleName + ".zip");

            // Each empty bundle also writes its zip as empty_for_offline_bundle.zip, so the last
            // empty bundle's zip is the one that remains.
            if (emptyBundle) {
                zipFolder(f.getPath(), path + "/assets_bundles/" + "empty_for_offline_bundle" + ".zip");/*** Creating a bundle for offline mode ***/
            }

            // One 'name;md5' line per bundle, collected into the default_assets_bundles_list.txt
            // that init reads as the shipped checksums.
            checksumList += bundleName + ";" + (getChecksum(Gdx.files.internal(path + "/assets_bundles/" + bundleName + ".zip"))) + "\n";
            // The staging folder is removed once zipped.
            recursiveDelete(f);
        }

        //now write all these checksum to a file


        FileHandle checksumFile = new FileHandle(path + "/default_assets_bundles_list.txt");
        Writer writer = checksumFile.writer(false, "UTF-8");
        writer.write(checksumList);
        writer.close();
    }

    /**
     * Returns true only when at least one file entry was written, so an empty or directory-only
     * zip counts as a failure. Entry names get '\' turned into '/', and an entry resolving outside
     * directoryPath stops with false, leaving files already written. A directory that cannot be
     * created also returns false. An IOException is printed and the result reflects files written
     * before it.
     */
    private static boolean unzip(FileHandle f, String directoryPath) {
        int BUFFER = 1024;
        File outputDirectory = new File(directoryPath);
        if (!outputDirectory.exists()) {
            outputDirectory.mkdirs();
        }


        boolean at_least_one = false;

        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(f.read());
            ZipEntry entry = zis.getNextEntry();
            byte data[] = new byte[BUFFER];
            while (entry != null) {

                //prepare the path where to place this path
                File outputFile = new File(directoryPath, entry.getName().replace("\\", "/"));
                if (!isInsideDirectory(outputDirectory, outputFile)) {
                    zis.close();
                    return false;
                }
                File parent;
                if (entry.isDirectory()) {
                    parent = outputFile;

                } else {
                    parent = outputFile.getParentFile();
                }
                if (!parent.isDirectory()) {
                    if (!parent.mkdirs()) {
                        return false;
                    }
                }
                if (entry.isDirectory()) {

                    zis.closeEntry();
                    entry = zis.getNextEntry();
                    continue;

                }
                //write the data now
                FileOutputStream fos = new FileOutputStream(outputFile);


                int count;
                try {
                    while ((count = zis.read(data)) > 0) {
                        fos.write(data, 0, count);

                    }
                } finally {
                    fos.close();
                }
                at_least_one = true;

                zis.closeEntry();
                entry = zis.getNextEntry();
            }

            zis.closeEntry();
            zis.close();

            f.read().close();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return at_least_one;

    }

    /**
     * Compares canonical paths, which resolve '..' and symbolic links. The separator appended to
     * the prefix keeps /out2/x from counting as inside /out; the directory itself counts as
     * inside.
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        String directoryPath = directory.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = directoryPath.endsWith(File.separator) ? directoryPath : directoryPath + File.separator;
        return filePath.equals(directoryPath) || filePath.startsWith(prefix);
    }

    protected static String[] excludeList;

    private static void zipFolder(String srcPath, String dstPath) throws Exception {

        ZipUtils zipUtils = new ZipUtils(srcPath, dstPath);
        zipUtils.generate();
    }

    /**
     * Children are deleted before their directory because File.delete fails on a non-empty
     * directory; a missing file is ignored.
     */
    private static void recursiveDelete(File file) {
        if (!file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            for (File f : file.listFiles()) {
                recursiveDelete(f);
            }
        }
        file.delete();
    }

    /**
     * Every file in assets_bundles is unzipped into path and then deleted whether or not the unzip
     * worked, and emptied folders are removed afterwards. A missing assets_bundles folder goes
     * straight to the empty-directory sweep.
     */
    public static void restore(String path) {
        if (Debug.allowPrinting) {
            System.out.println("[ABM-E] ********************** Restoring files from assetsBundles ***");
        }
        if (Debug.allowPrinting) {
            System.out.println("[ABM-E] **********************************************************************");
        }
        File root = new File(path + "/assets_bundles");
        File[] list = root.listFiles();
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                if (Debug.allowPrinting) {
                    System.out.println("[ABM-E] *** Extracting " + list[i].getName());
                }
                unzip(new FileHandle(list[i].getPath()), path);
                list[i].delete();
            }
        }
        deleteEmptyDirectories(path);

    }

    /**
     * Visits subdirectories depth first, so nested empty folders go before their parents are
     * examined; expects path to be a directory.
     */
    private static void deleteEmptyDirectories(String path) {
        File root = new File(path);
        File[] list = root.listFiles();
        for (int i = 0; i < list.length; i++) {
            if (list[i].isDirectory()) {
                deleteEmptyDirectories(path + "/" + list[i].getName());
                deleteIfEmptyDirectory(list[i].getPath());
            }
        }
    }

    /**
     * Builds a JSON object keyed by zip file name, each value holding url, checksum and filesize,
     * prints it with the list of URLs and writes both to assets_bundles/JsonAndPurgeUrl.txt. The
     * shared empty_for_offline_bundle zip gets no entry of its own, while empty bundles point
     * their url at it and have their own zip deleted.
     */
    private static void writeJsonCode(String path, java.util.ArrayList<String> emptyBundle, String urlPath) {
        System.out.println("[ABM-E] ********************** php Code ***");
        System.out.println("[ABM-E] **********************************************************************");
        File bundleFolder = new File(path + "/assets_bundles");
        File[] list = bundleFolder.listFiles();
        ArrayList<String> urlList = new ArrayList<String>();
        String jsonCode = "";
        // A null or empty urlPath adds nothing to the URLs; otherwise spaces are removed and a
        // trailing '/' added, so 'v 2' becomes 'v2/'.
        if (urlPath == null || urlPath.equals("")) {
            urlPath = "";
        } else {
            urlPath = urlPath.replace(" ", "");
            if (!urlPath.endsWith("/")) {
                urlPath += "/";
            }
        }
        if (list != null) {
            jsonCode = "{\n";

            for (int i = 0; i < list.length; i++) {
                if (list[i].getName().contains("empty_for_offline_bundle")) continue;
                urlList.addElement("https://assets.example/RemoteAssets/" + getPackageName() + "/" + urlPath + list[i].getName());
                String urlCode = "\t\t\t\"url\": " + "\"https://assets.example/RemoteAssets/" + getPackageName() + "/" + urlPath + list[i].getName() + "\",\n";
                if (emptyBundle.contains(list[i].getName())) {
                    urlCode = "\t\t\t\"url\": " + "\"https://assets.example/RemoteAssets/" + getPackageName() + "/" + "empty_for_offline_bundle" + ".zip" + "\",\n";
                }
                String checksumCode = "\t\t\t\"checksum\": " + "\"" + getChecksum(new FileHandle(list[i].getPath())) + "\",\n";
                String filesize = "\t\t\t\"filesize\": " + new FileHandle(list[i].getPath()).length() + "\n";
                // A comma separates entries; the first entry is detected by jsonCode still being
                // just the opening brace.
                if (!jsonCode.equals("{\n")) {
                    jsonCode += ",\n";
                }
                jsonCode += "\t\"" + list[i].getName() + "\":{\n\t\n" + urlCode + checksumCode + filesize + "\t\n\t}";
                if (emptyBundle.contains(list[i].getName())) recursiveDelete(list[i]);
            }

        }

        jsonCode += "\n}";
        System.out.println("[ABM-E] " +  jsonCode);
        System.out.println("[ABM-E] **********************************************************************");
        String allUrlCode = "*************************************** URLS ***********************************\n";
        for (int i = 0; i < urlList.size(); i++) {
            allUrlCode += (urlList.elementAt(i) + "\n");
        }
        allUrlCode += "*************************************** URLS ***********************************\n";
        System.out.println("[ABM-E] " + allUrlCode);
        System.out.println("[ABM-E] **********************************************************************");

        try {
            String fileToPurge = bundleFolder.getPath() + "/JsonAndPurgeUrl" + ".txt";
            File purgeFile = new File(fileToPurge);
            Writer u = new FileWriter(purgeFile);
            u.write("*************************************** Json ***********************************\n");
            u.write(jsonCode);
            u.write("*************************************** Json ***********************************\n\n");
            u.write(allUrlCode);
            u.close();
        } catch (Exception e) {
            System.out.println("[ABM-E] An error occurred.");
            e.printStackTrace();
        }


    }

    /**
     * Returns the sentinel 'bundle not found' both for a file in no bundle and for a bundle that
     * is not preloaded; a bundle unzipped from a stored zip yields an empty string.
     */
    public static String getChecksumForCurrentLevel(String filename) {
        filename = getBundleNameOfFile(filename);
        if (filename == null) return "bundle not found";
        String checksum = dict_preloadedBundles.get(filename);
        return checksum == null ? "bundle not found" : checksum;
    }

    /**
     * Last server checksum object as text; initStatics clears it.
     */
    public static String checksumResponse=null;
    /**
     * Each bundle name with .zip may map to an object with a checksum field or directly to a
     * checksum string. Bundles with neither are left alone, as are shipped bundles whose server
     * value contains 'bundle not found' in any letter case. A stored checksum that differs, such
     * as abc against abd, drops the bundle from the preloaded list so it is fetched again. A null
     * object or empty list only sets checksumResponseReceived.
     */
    public static void verifyChecksums(final String [] loadedBundles,final JSONObject checksum) {
        try {
            if (checksum != null) {
                checksumResponse = checksum.toString();
                if (loadedBundles.length > 0) {
                    // The comparison runs on the render thread, and checksumResponseReceived turns
                    // true there only after storage and history are saved.
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < loadedBundles.length; i++) {
                                if(dict_preloadedBundles.containsKey(loadedBundles[i])){
                                    String oldChecksum = dict_preloadedBundles.get(loadedBundles[i]);
                                    String validChecksum;
                                    try {
                                        validChecksum = checksum.getJSONObject(loadedBundles[i] + ".zip").getString("checksum");
                                    } catch (Exception e) {
                                        try {
                                            validChecksum = checksum.getString(loadedBundles[i] + ".zip");
                                        } catch (JSONException exx) {
                                            exx.printStackTrace();

                                            continue;
                                        }
                                    }

                                    try {
                                        //some of the bundles are recently added and and doesn't contains entries in the default_assets_bundle_list.txt
                                        if (defaultShippedMapsChecksum.containsKey(loadedBundles[i])&&
                                                validChecksum.toLowerCase().contains("bundle not found")) continue;
                                    }catch (Exception e){

                                    }

                                    if (!dict_preloadedBundles.get(loadedBundles[i]).equals(validChecksum)) {
                                        // the stored bundle is outdated, it has to be downloaded again
                                        dict_preloadedBundles.remove(loadedBundles[i]);
                                    }
                                }
                            }
                            savePreloadedBundlesInStorage();
                            saveDownloadHistory();
                            checksumResponseReceived=true;
                        }
                    });

                } else {
                    checksumResponseReceived=true;
                }
            } else {
                checksumResponseReceived=true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static long getCacheCounter() {
        return cacheCounter;
    }

    /**
     * Stamp given to newly saved bundles; read from storage by init and advanced by
     * incrementCounter.
     */
    private static long cacheCounter;

    public static void makeChain() {
        makeChain(null);
    }

    /**
     * Number of following bundles chained to each bundle, used to preload the next levels after a level is loaded.
     */
    private static int noOfLevelsInChain = 10;

    /**
     * Takes effect at the next makeChain call; chains already built keep their length.
     */
    public static void setNoOfLevelsInChain(int _noOfLevelsInChain) {
        noOfLevelsInChain = _noOfLevelsInChain;
    }

    /**
     * This will create a chain of maps supported by assets bundle manager. This will also help preload the otherlevel after player loads this level.
     */
    public static void makeChain(String dontChain) {
        // Orders bundles as shipped prefixes, then non-default prefixes, and chains each to the
        // ones after it, at most noOfLevelsInChain. Example with bundles A, B, C, D and a limit of
        // 2: A gets B.zip and C.zip, B gets C.zip and D.zip, C gets D.zip and D an empty array.
        // Needs both arrays from init.
        String[] bundles = new String[nonDefaultBundlePaths.length + apkShippedBundlePaths.length];

        java.util.ArrayList<String> arrayList = new java.util.ArrayList<String>();
        arrayList.addAll(Arrays.asList(apkShippedBundlePaths));
        arrayList.addAll(Arrays.asList(nonDefaultBundlePaths));
        bundles = arrayList.toArray(bundles);

        for (int i = 0; i < bundles.length; i++) {

            //make chain for 1st level
            String bundleName = bundles[i].replace("/", "_");

            // Capped by the number of bundles left, so the inner loop fills every slot of the
            // array.
            int chainLength = (noOfLevelsInChain > (bundles.length - i - 1)) ? (bundles.length - i - 1) : noOfLevelsInChain;
            String[] listOfChainedBundle = new String[chainLength];
            for (int j = 1; j <= noOfLevelsInChain; j++) {
                if ((i + j) >= bundles.length) {
                    break;
                }

                try {
                    listOfChainedBundle[j - 1] = (bundles[i + j].replace("/", "_") + ".zip").intern();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // A bundle whose name contains dontChain gets no chain of its own, though it still
            // appears in the chains of others; keys and values end in .zip and are interned.
            if (dontChain == null || !bundleName.contains(dontChain))
                dict_chainedBundlesList.put((bundleName + ".zip").intern(), listOfChainedBundle);

        }

    }

    /**
     * Should be called in border case when internet connection is present but bundle is corrupted, invalid etc.
     *
     * @param bundle
     */
    private static void removeInvalidBundleFromList(String bundle) {
        // Removes the bundle and rewrites the stored list in the same format as
        // saveBundleListInStorage, directly on the calling thread.
        dict_preloadedBundles.remove(bundle);
        Object[] keys = dict_preloadedBundles.getAllKeys();
        Object[] values = dict_preloadedBundles.getAllValues();
        String bundleString = "";
        for (int i = 0; i < keys.length; i++) {
            String value = "";
            if (i < values.length) {
                value = values[i].toString();
            }
            bundleString += (keys[i] + "," + value + "|");
        }

        if (bundleString.length() == 0) {
            ExtensionGDX.saveData(PRELOADED_ASSETS_BUNDLES_KEY, "");
        } else {
            ExtensionGDX.saveData(PRELOADED_ASSETS_BUNDLES_KEY, bundleString.substring(0, bundleString.length() - 1));
        }


    }

    /**
     * Shared libGDX network helper, created once by initNet.
     */
    public static NetJavaImpl netJava;

    /**
     * Prints each zip name in assets_bundles beside the next one in listing order, as a suggested
     * chain; nothing is stored.
     */
    private static void writeChainedBundles(String path) {
        System.out.println("[ABM-E] ********************** Chained Bundles ***");
        System.out.println("[ABM-E] **********************************************************************");
        File bundleFolder = new File(path + "/assets_bundles");
        File[] list = bundleFolder.listFiles();
        String response = "";
        if (list != null) {
            for (int i = 0; i + 1 < list.length; i++) {
                response += "\"" + list[i].getName() + "\", /* ----> */ ";
                response += "\"" + list[i + 1].getName() + "\",\n";
            }
        }
        System.out.println(response);
        System.out.println("[ABM-E] **********************************************************************");

    }

    /**
     * Same kind of printout for a fixed list of bundle names; n names give n - 1 lines and nothing
     * is stored.
     */
    public static void writeChainedBundles() {
        System.out.println("[ABM-E] ********************** Chained Bundles ***");
        System.out.println("[ABM-E] **********************************************************************");

        String [] list = new String[] {
                "maps_World1_Level2.zip",
                "audio_music_level_music7.ogg.zip",
                "maps_World1_Level3.zip",
                "Images_GameObjects_Player_pets_frog.zip",
                "audio_music_bossFight_music1.ogg.zip",
                "audio_semiBoss_monkey.zip",
                "Images_GUI_story_Scene_1-whiteMonkeyBoss.zip",
                "audio_music_bossFight_music2.ogg.zip",
                "audio_mainBoss_gorilla.zip",
                "maps_World1_whiteMonkeyBoss.zip",
                "Images_GameObjects_enemies_semiBoss.zip",
                "maps_World1_Level4.zip",
                "audio_music_level_music5.ogg.zip",
                "Images_GUI_story_Scene_1-5.zip",
                "audio_music_bossFight_music4.ogg.zip",
                "audio_mainBoss_rhino.zip",
                "maps_World1_Level5.zip",
                "audio_music_chase_music1.ogg.zip",
                "maps_World1_gorillaBoss.zip",
                "maps_World2_Level1.zip",
                "audio_music_level_music8.ogg.zip",
                "audio_music_chase_music2.ogg.zip",
                "maps_World2_Level2.zip",
                "audio_music_level_music2.ogg.zip",
                "Images_GameObjects_Player_pets_ostrich.zip",
                "maps_World2_Level3.zip",
                "audio_semiBoss_scorpio.zip",
                "audio_music_level_music9.ogg.zip",
                "Images_GameObjects_Interactables_Rocks.zip",
                "maps_World2_scorpionBoss.zip",
                "maps_World2_Level4.zip",
                "Images_GameObjects_Interactables_WaterFruit.zip",
                "audio_music_level_music13.ogg.zip",
                "maps_World2_Level5.zip",
                "Images_GameObjects_Interactables_Box_Cave.zip",
                "audio_music_level_music10.ogg.zip",
                "audio_mainBoss_mummy.zip",
                "Images_GUI_story_Scene_2-mummyBoss.zip",
                "maps_World2_mummyBoss.zip",
                "Images_GameObjects_enemies_bosses.zip",
                "maps_World3_Level1.zip",
                "audio_music_level_music6.ogg.zip",
                "audio_semiBoss_angler.zip",
                "maps_World3_Level2.zip",
                "maps_World3_Level3.zip",
                "audio_music_level_music4.ogg.zip",
                "maps_World3_Level4.zip",
                "audio_music_level_music14.ogg.zip",
                "maps_World3_anglerFishBoss.zip",
                "Images_GUI_story_Scene_3-5.zip",
                "audio_mainBoss_giantCrab.zip",
                "maps_World3_Level5.zip",
                "maps_World3_crabBoss.zip",
                "maps_World4_Level1.zip",
                "audio_music_level_music12.ogg.zip",
                "maps_World4_Level2.zip",
                "maps_World4_Level3.zip",
                "audio_mainBoss_giantEagle.zip",
                "Images_GameObjects_Player_pets_polarBear.zip",
                "maps_World4_giantEagleBoss.zip",
                "maps_World4_Level4.zip",
                "Images_GameObjects_Player_pets_mineCart.zip",
                "maps_World4_Level5.zip",
                "audio_music_level_music11.ogg.zip",
                "Images_GUI_story_Scene_4-rhinoBoss.zip",
                "maps_World4_rhinoBoss.zip",
                "audio_music_bossFight_music3.ogg.zip",
                "audio_mainBoss_rhinoBig.zip",
                "Images_GUI_story_end.zip",
        };


            String response = "";
            for (int i = 0; i + 1 < list.length; i++) {
                response += "\"" + list[i] + ",";
                response += "\"" + list[i + 1] + ",\n";
            }
            System.out.println(response);

        System.out.println("[ABM-E] **********************************************************************");

    }

    /**
     * Does nothing before init. Rebuilds the chains, then a new thread polls every 100 ms until
     * checksum verification, init and the first remote config fetch are done. Delayed bundles
     * never recorded in the history are downloaded first, each with retries; recorded ones that
     * are now neither preloaded nor in the delete buffer, and appear in the access list, become
     * refresh candidates.
     */
    public static void delayedPreloading() {
        if(!isInitialized()) return;
        makeChain();
        new Thread(new Runnable() {
            @Override
            public void run() {

                ArrayList<String> failedPreloadedBundles = new ArrayList<String>();

                try {
                    while (!checksumResponseReceived || !isInitialized() || !RemoteConfigManager.isIsInitialFetchComplete()) {
                        Utility.sleepThread(100);
                    }

                    ArrayList<String> fetchForRecentAccessedBundles = new ArrayList<String>();
                    //first fetch new bundles
                    String bundleToDownload;
                    for (int i = 0; i < delayedPreloadinBundles.length; i++) {

                        bundleToDownload = delayedPreloadinBundles[i].replace(".zip", "");
                        // bundleNotExists checks the download history, not the disk.
                        if (bundleNotExists(bundleToDownload)) {
                            if (!preloadWithMultipleTries(bundleToDownload, true)) {
                                //Retry Later
                                failedPreloadedBundles.addElement(bundleToDownload);
                            }
                        } else {
                            // A candidate is, for example, a bundle that verifyChecksums dropped
                            // as outdated after it was accessed.
                            if (!delete_buffer.contains(bundleToDownload)
                                    &&
                                    access_buffer.contains(bundleToDownload) && !isPreloadedBundle(bundleToDownload)) {
                                //Fetch latest bundles
                                fetchForRecentAccessedBundles.addElement(bundleToDownload);
                            }

                        }
                    }
                    //Then fetch recent bundles because these are outdated
                    if (fetchForRecentAccessedBundles.getLength() != 0) {
                        // Up to N of the most recently accessed entries are examined, N read from
                        // storage with 3 as default. N drops for every entry examined, not only
                        // for candidates: with access list [a, b, c, d] and N of 3, d, c and b are
                        // checked and a is skipped.
                        int noOfLevelToTryForUpdate = 3;
                        try {
                            noOfLevelToTryForUpdate = Integer.parseInt(Storage.readData("checksum_changed_preload_count", String.valueOf(noOfLevelToTryForUpdate)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        //not more than  no of latest played item
                        for (int j = access_buffer.size() - 1; j >= 0 && noOfLevelToTryForUpdate > 0; --noOfLevelToTryForUpdate, --j) {
                            bundleToDownload = access_buffer.elementAt(j);
                            if (fetchForRecentAccessedBundles.contains(access_buffer.elementAt(j))) {
                                if (!preloadWithMultipleTries(bundleToDownload, true)) {
                                    failedPreloadedBundles.addElement(bundleToDownload);
                                }
                            }

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                //Try bundles which has failed
                if (failedPreloadedBundles.size() > 0) {
                    // Failed bundles are retried one per timer tick of 1 s, up to
                    // max_offline_preload_tries from remote config, 9999 by default or when
                    // unreadable. The head of the list stays at the front until it succeeds, and
                    // each retry can itself take several seconds of attempts.
                    final float delay = 1;//delay in seconds
                    Timer t = new Timer(delay);
                    t.activate();
                    int tries = 9999;
                    try {
                        tries = Integer.parseInt(RemoteConfigManager.getParameterValue("max_offline_preload_tries", tries + ""));
                    } catch (Exception e) {

                    }
                    while (failedPreloadedBundles.size() > 0 && tries > 0) {
                        if (t.update()) {
                            tries--;
                            String bundleToDownload = failedPreloadedBundles.elementAt(0);
                            if (preloadWithMultipleTries(bundleToDownload, true)) {
                                failedPreloadedBundles.removeElement(bundleToDownload);
                            }
                        }
                    }
                }
            }
        }).start();

    }
}
