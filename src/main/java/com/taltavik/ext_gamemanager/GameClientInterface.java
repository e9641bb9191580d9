/*
 * Lists what the extension layer needs from a game client: screen size and view switching, in-app
 * purchase and promo hooks, string key-value storage, asset bundle configuration, dialogs,
 * recording of text and skeletons, and cloud sync conflict layout. Implementations supply the
 * values; this interface holds no state.
 */
package com.taltavik.ext_gamemanager;

import com.taltavik.ext_gamemanager.assetbundles.GameViewInterface;
import com.taltavik.multispine.ri_spine.SpineSkeletonRI;
import com.taltavik.riextensions.cloudsync2.StringPosition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public interface GameClientInterface {


    int getDefaultViewID();

    int getGameScreenWidth();

    int getGameScreenHeight();

    /**
     * Takes a view ID, for example the one that getDefaultViewID returns.
     */
    void setView(int defaultViewID);

    GameViewInterface getCurrentView();

    void changeLoadingScreenToViewDownloader();

    //Stuff for iap
    void hide_iap_pack(boolean b);

    int get_iap_pack_spot();

    void fulfillDynamicIAPProduct(HashMap<String, String> data);

    void onDynamicIAPPanelExit();

    void notifyClient(HashMap<String, String> data);

    boolean isPublishedBuild();

    String getInstallationIDForDesktop();

    String getDeviceUIDForDesktop();

    String readData(String key, String defaultValue);

    void saveData(String key, String value);

    void removeData(String key);

    JSONObject getDefaultPanelsJSON();

    HashMap<String, String> getExtraParametersForAssetBundleManager();

    String[] getApkShippedBundlePaths();

    String[] getNonDefaultBundlePaths();

    String[] getDelayedPreloadingBundles();

    int getPromoSpot();

    boolean shouldHidePromo();

    void deallocateCurrentViewAndSetDefaultView();

    void clearPrefs();

    float getAspectRatioOffset();

    String getAppName_forAssetBundleManager();

    String[] getExcludeList_forAssetBundle();

    Map<String, String> getDataInMap();

    void removeBlankGUIView();

    void addBlankGuiView();

    void stopLoadingThread();

    void recordText(String text, float playerScore, float x, float y, int i);

    void recordSkeleton(SpineSkeletonRI itemEntity);

    /**
     * The varargs parameter lets a caller pass any number of buttons, including none.
     */
    void showOptionsDialogue(String title, String message, boolean cancelledOnTouchOutside, DialogBoxButtonInfo... buttonList);

    /**
     * Returns positions for the given strings, to be laid out on the cloud sync conflict view.
     */
    ArrayList<StringPosition> getStringPositionsOnCloudSyncConflictView(ArrayList<String> strings, boolean levelMode, SpineSkeletonRI guidingBone);

    void triggerRestartOnCloudSync();

    String getValueForParameter(String key);

}
