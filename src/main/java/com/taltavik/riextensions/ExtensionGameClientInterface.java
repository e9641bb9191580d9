/*
 * Supplies the game manager with a mostly inert client: most callbacks are empty and most queries
 * return null, -1, 0, false or empty arrays. The working parts are showOptionsDialogue, which
 * turns button descriptions into a native dialog, the Storage-backed removeData, readData and
 * saveData, and fixed answers for screen size, app name and device id.
 */
package com.taltavik.riextensions;

import com.taltavik.ext_gamemanager.DialogBoxButtonInfo;
import com.taltavik.ext_gamemanager.GameClientInterface;
import com.taltavik.ext_gamemanager.assetbundles.GameViewInterface;
import com.taltavik.multispine.ri_spine.SpineSkeletonRI;
import com.taltavik.riextensions.cloudsync2.StringPosition;
import com.taltavik.riextensions.ui.dialogbox.DialogboxListener;
import com.taltavik.riextensions.ui.dialogbox.implementations.AndroidDialogbox;
import com.taltavik.riextensions.utilities.Storage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ExtensionGameClientInterface implements GameClientInterface, DialogboxListener {

    @Override
    public void showOptionsDialogue(String title, String message, boolean isCancelable, DialogBoxButtonInfo... buttons) {
        // Names and actions are copied into parallel arrays at the same index, so button i of the
        // dialog runs buttons[i].actionToPerform; zero buttons give empty arrays.
        Runnable[] actions = new Runnable[buttons.length] ;
        String[] buttonNames = new String[buttons.length] ;
        for(int i = 0; i< buttons.length; i++){
            actions[i] = buttons[i].actionToPerform;
            buttonNames[i] = buttons[i].buttonName;
        }
        // The dialog is built with panel id 1 and a null final argument, then shown at once.
        AndroidDialogbox dialogbox = new AndroidDialogbox(1, title, message, buttonNames, actions, null);
        dialogbox.show();
    }

    @Override
    public void onButtonClicked(int buttonIndex, int panelID, Runnable[] actions) {

    }

    @Override
    public void setView(int viewID) {
    }

    @Override
    public void addBlankGuiView() {

    }

    @Override
    public void removeBlankGUIView() {

    }

    @Override
    public void stopLoadingThread() {

    }

    @Override
    public GameViewInterface getCurrentView() {
        // Null here, so callers must cope with having no current view.
        return null;
    }

    @Override
    public Map<String, String> getDataInMap() {
        return null;
    }

    @Override
    public void notifyClient(HashMap<String, String> panelData) {
    }

    @Override
    public int get_iap_pack_spot() {
        // -1 matches none of the spot ids 0 to 11 in ExtensionConstants.
        return -1;
    }

    @Override
    public void hide_iap_pack(boolean flag) {
        //CallBack to game to hide iappack if any.
        //Nothing to Do.
    }

    @Override
    public void deallocateCurrentViewAndSetDefaultView() {
        //Nothing to do.
    }

    @Override
    public int getDefaultViewID() {
        // View id 0 as default, below the 12 and 13 declared in VIEW_IDS.
        return 0;
    }

    /**
     * Returns a fixed package-style name rather than reading it from the running app.
     */
    public String getAppName_forAssetBundleManager(){ return "com.taltavik.deadtownzombie3d";}

    @Override
    public int getPromoSpot() {
        // Same -1 as get_iap_pack_spot, outside the spot id range.
        return -1;
    }

    /**
     * The Unity game never asks to hide the promo; PromoAnimationManager.setHidePromo still can.
     */
    @Override
    public boolean shouldHidePromo() {
        return false;
    }

    @Override
    public boolean isPublishedBuild() {
        return false;
    }

    public int getGameScreenWidth(){
        // Fixed logical screen size of 1280 by 786, with no aspect ratio offset.
        return 1280;
    }

    public int getGameScreenHeight(){
        return 786;
    }

    public float getAspectRatioOffset(){
        return 0.0f;
    }

    public String[] getApkShippedBundlePaths(){
        // Empty arrays rather than null, so callers can iterate without a null check.
        return new String[0];
    }

    public String[] getDelayedPreloadingBundles(){
        return new String[0];
    }

    public String[] getExcludeList_forAssetBundle(){
        return new String[0];
    }

    public String[] getNonDefaultBundlePaths(){
        return new String[0];
    }

    public JSONObject getDefaultPanelsJSON(){
        // Unlike the bundle lists, these lookups return null.
        return null;
    }

    public String getValueForParameter(String key){
        return null;
    }

    @Override
    public void recordSkeleton(SpineSkeletonRI skeleton) {

    }

    @Override
    public void recordText(String characters, float scaleX, float scaleY, float radAngle, int at) {

    }

    @Override
    public ArrayList<StringPosition> getStringPositionsOnCloudSyncConflictView(ArrayList<String> optionStrings, boolean isResolved, SpineSkeletonRI skeleton) {
        return null;
    }

    @Override
    public void fulfillDynamicIAPProduct(HashMap<String, String> iapRequestTrackerRow) {
    }

    @Override
    public void removeData(String key){
        // These three use the same Storage store that AnalyticsClientImpl reads and writes.
        Storage.removeData(key);
    }

    @Override
    public String readData(String key, String defaultValue){
        return Storage.readData(key, defaultValue);
    }

    @Override
    public void saveData(String key, String value){
        Storage.saveData(key, value);
    }

    @Override
    public void onDynamicIAPPanelExit() {

    }

    @Override
    public void clearPrefs() {

    }

    @Override
    public void triggerRestartOnCloudSync() {

    }

    @Override
    public HashMap<String, String> getExtraParametersForAssetBundleManager(){
        // A new map is built on each call; its deviceUID is the same literal returned by
        // getDeviceUIDForDesktop, so editing one means editing both.
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("deviceUID", "bd20390e-f14d-4b40-b445-10ca1ad1abe1");
        return hashMap;
    }

    @Override
    public String getDeviceUIDForDesktop() {
        return "bd20390e-f14d-4b40-b445-10ca1ad1abe1";
    }

    @Override
    public String getInstallationIDForDesktop() {
        return null;
    }

    @Override
    public void changeLoadingScreenToViewDownloader() {

    }

}
