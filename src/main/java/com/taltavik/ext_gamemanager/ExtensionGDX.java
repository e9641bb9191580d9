/*
 * Acts as a static hub between a libGDX render loop and the extension systems: one full-screen
 * view, the PanelManager overlay, in-app purchases, rewarded ads, debug overlays and key-value
 * storage reached through gameClientInterface. init() sets up the task queue, the sound executor
 * and static state, then posts a runnable that finishes Bitmap and dynamic IAP setup on the next
 * glThreadUpdate(). Each frame the host calls glThreadUpdate() to drain queued tasks and update
 * sound, the view, panels and analytics, then glThreadPaint() to draw them. Pointer and back-key
 * input goes to PanelManager before currentView, while key events reach only currentView.
 */
package com.taltavik.ext_gamemanager;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.taltavik.DynamicPanels.CustomAdEventListener;
import com.taltavik.DynamicPanels.DesktopStub;
import com.taltavik.DynamicPanels.ExtensionIAPListener;
import com.taltavik.DynamicPanels.IGeneralInterfaceClient;
import com.taltavik.DynamicPanels.PanelManager;
import com.taltavik.ext_gamemanager.debug.DebugScreenDisplay;
import com.taltavik.multispine.ri_spine.SpineSkeletonRI;
import com.taltavik.riextensions.ExtensionConstants;
import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.admanager.AdManager;
import com.taltavik.riextensions.admanager.promoanims.PromoAnimationManager;
import com.taltavik.riextensions.analytics.AnalyticsManager;
import com.taltavik.riextensions.analytics.analyticsri.RIAnalyticsAgent;
import com.taltavik.riextensions.analytics.analyticsri.collections.DictionaryKeyValueTyped;
import com.taltavik.riextensions.cloudsync2.CloudSyncManager;
import com.taltavik.riextensions.cloudsync2.ViewCloudSyncConflict;
import com.taltavik.riextensions.iap.IAP;
import com.taltavik.riextensions.iap.IAPPurchase;
import com.taltavik.riextensions.iap.billing.IAPPurchaseResponse;
import com.taltavik.riextensions.utilities.ArrayList;
import com.taltavik.riextensions.utilities.Debug;
import com.taltavik.riextensions.utilities.DictionaryKeyValue;
import com.taltavik.riextensions.utilities.Utility;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class ExtensionGDX {
    public static ExtensionGDX instance = null;
    public boolean NO_STUB = true;
    /**
     * Sound tasks from postSoundRunnable run on this single thread, one at a time in submission
     * order, off the GL thread; each init() replaces it.
     */
    public static ExecutorService executor;
    /**
     * Holds tasks for the next glThreadUpdate; it is only created in init(), so postRunnable
     * before init() throws NullPointerException.
     */
    private static ArrayList<Runnable> runnableQueue;
    public static GameFont fontPrice;
    public static long uiThreadID;
    public static boolean soundEnabled;
    /**
     * At most one view is live; changeView and removeView deallocate the previous one before
     * replacing or clearing it.
     */
    public static GameView currentView = null;
    /**
     * Set by the runnable posted in init(), so it turns true only after the first glThreadUpdate
     * that follows init(), even if that setup threw.
     */
    private static boolean isInitialized = false;
    private static boolean load;
    private static boolean keyPressedConsumed = false;
    /**
     * Kept from the last pointerPressed until the next one, so pointerReleased can report a
     * release as consumed when its press was.
     */
    private static boolean pointerPressedConsumed = false;
    /**
     * Must be assigned by the host before clearStorage, readData, saveData, removeData or the
     * screen-size getters, which call it without a null check.
     */
    public static GameClientInterface gameClientInterface;

    public static void animationEvent(int eventType, float loopCount, String name) {
        if (PanelManager.getInstance() != null)
            PanelManager.getInstance().animationEvent(eventType, loopCount, name);
    }

    public static void changeView(int ID) {
        changeView(ID, new DictionaryKeyValueTyped<String, Object>());
    }

    /**
     * The old view is always removed first, so an ID with no matching case leaves no view at all
     * rather than keeping the previous one.
     */
    public static void changeView(int ID, DictionaryKeyValueTyped<String, Object> params) {
        removeView();
        
        switch (ID) {
            // cloud sync conflict view
            case ExtensionConstants.VIEW_IDS.CLOUD_SYNC_CONFLICT_VIEW:
                currentView = new ViewCloudSyncConflict(params);
                break;
        }
    }
    public static void clearStorage() {
        gameClientInterface.clearPrefs();
    }

    public static float getAspectRatioOffset() {
        return gameClientInterface.getAspectRatioOffset();
    }

    public static Map<String, String> getDataInMap() {
        return gameClientInterface.getDataInMap();
    }

    public static JSONObject getDefaultJSONForIap_packs() {
        return gameClientInterface.getDefaultPanelsJSON();
    }

    public static int getGameScreenHeight() {
        return gameClientInterface.getGameScreenHeight();
    }

    public static int getGameScreenWidth() {
        return gameClientInterface.getGameScreenWidth();
    }

    /**
     * A null batch skips the frame; standard alpha blending is set on every call because other
     * drawing code may have changed the blend function.
     */
    public static void glThreadPaint(PolygonSpriteBatch compositeCamera) {
        if (compositeCamera == null)
            return;
        compositeCamera.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        paint(compositeCamera);
    }

    /**
     * Queued runnables run before anything else, so work posted by init(), such as Bitmap setup,
     * is done before sound, views and panels update in the same tick.
     */
    public static void glThreadUpdate(long uiThreadID) {
        ExtensionGDX.uiThreadID = uiThreadID;
        runRunnablesQueue();
        Sound.update();
        update();
        RIAnalyticsAgent.update();
    }

    /**
     * The host polls this to pause its own loop; it holds true only while the cloud sync conflict
     * view is current.
     */
    public static boolean haltUpdateLoop() {
        // the cloud sync conflict view halts the game's update loop
        if (currentView != null && currentView.ID == ExtensionConstants.VIEW_IDS.CLOUD_SYNC_CONFLICT_VIEW)
            return true;
        return false;
    }

    public static void init() {
        instance = new ExtensionGDX();
        // A fresh queue drops any runnables still pending from an earlier init().
        runnableQueue = new ArrayList<Runnable>();
        if (executor != null) {
            // shutdownNow interrupts whatever sound task the previous executor was running and
            // discards queued ones before a new executor takes over.
            executor.shutdownNow();
            executor = null;
        }
        executor = Executors.newSingleThreadExecutor();
        PlatformService.initStatics();

        SoundManager._initStatic();
        Sound.initStatics();

        //Sets data mentioned in Desktop manifest
        if (PlatformService.isDesktop()) {
            DesktopStub.populateDataFromManifest();
        }

        // Bitmap and IAP setup are deferred to the GL thread's next update instead of running
        // inside init().
        postRunnable(new Runnable() {
            boolean NO_STUB = true;

            public void run() {

                try {
                    Bitmap.initStatics();

                    initDynamicIAPSystem();


                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached even when the setup above threw, because the catch only prints the
                // error.
                isInitialized = true;
            }
        });


    }

    private static void initDynamicIAPSystem() {
        new PanelManager().init();
        // On desktop without the tool, panel data comes from a stub server response instead of a
        // live one.
        if (!PanelManager.useTool && PlatformService.isDesktop()) {
            DesktopStub.getServerResponse();
        }
        if (PanelManager.useTool) {
            new IGeneralInterfaceClient();
        }
    }

    /**
     * Only clears the flag; the queue, executor and views keep their current state.
     */
    public static void initStatics() {
        isInitialized = false;
    }

    public static boolean isInitialized() {
        return isInitialized;
    }

    public static boolean isPublishedBuild() {
        if (gameClientInterface != null)
            return gameClientInterface.isPublishedBuild();
        return false;
    }

    public static boolean keyPressed(int keyCode) {
        keyPressedConsumed = false;
        if (currentView != null)
            keyPressedConsumed = currentView.keyPressed(keyCode);
        return keyPressedConsumed;
    }

    public static boolean keyReleased(int keyCode) {
        boolean result = false;
        if (currentView != null)
            result = currentView.keyReleased(keyCode);
        return result;
    }

    /**
     * Panels get the first chance; the view is asked only if no panel handled the back key.
     */
    public static boolean onBackKey() {
        boolean shouldInform = false;
        if (PanelManager.getInstance() != null) {
            if (PanelManager.onBackKey())
                shouldInform = true;
        }

        if (currentView != null && !shouldInform) {
            shouldInform = currentView.onBackKey();
        }
        return shouldInform;

    }
    /**
     * On desktop the purchase reports finished right away with a null purchase and no store call;
     * elsewhere the store work runs on a new thread, so listener callbacks arrive off the GL
     * thread.
     */
    public static void makePayment(final String productID, final ExtensionIAPListener iapPurchaseListener, final boolean consumable) {
        if (PlatformService.isDesktop()) {
            if (iapPurchaseListener != null) {
                iapPurchaseListener.onIAPFinished(productID, null);
            }
            return;
        }
        try {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Offline is caught before any store call, shows a message box and reports
                        // failure to the listener.
                        if (!Utility.isInternetConnected()) {
                            IAP.showMessageBox(1010, "Failed", "Purchase Failed, Please connect to the internet and try again", new String[]{"OK"}, null);
                            if (iapPurchaseListener != null) {
                                iapPurchaseListener.onIAPFailed(productID);
                            }
                            return;
                        }
                        // If purchaseProduct throws, resp stays 0, which onPaymentEvent treats as
                        // a failure through its default case.
                        int resp = 0;
                        IAPPurchase purchase = null;
                        try {
                            IAPPurchaseResponse iapPurchaseResponse = IAP.purchaseProduct(productID, consumable, true);
                            purchase = iapPurchaseResponse.purchase;
                            resp = iapPurchaseResponse.responseCode;
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        Debug.print(" IAPResponse = " + resp);
                        ExtensionGDX.onPaymentEvent(productID, purchase, resp, consumable, iapPurchaseListener);
                    }
                    catch (Throwable t) { t.printStackTrace(); }
                }

            });
            thread.start();
        }
        catch (Throwable t) { t.printStackTrace(); }
    }

    /**
     * Only codes 101 and 103 count as success; for both a null purchase returns without any
     * callback, and every other code reports onIAPFailed.
     */
    private static void onPaymentEvent(String ProductId, IAPPurchase purchase, int response, boolean consumable, ExtensionIAPListener iapPurchaseListener) {
        switch (response) {
            // purchase succeeded
            case 101: {
                if (purchase == null) {
                    return;
                }
                // Consumable items are consumed before the success callback; a failed consume is
                // only printed and the purchase is still reported finished.
                if (consumable)
                    try {
                        IAP.consume(purchase);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                iapPurchaseListener.onIAPFinished(ProductId, purchase);

            }
            break;

            // item already owned
            case 103: {
                if (purchase == null) {
                    return;
                }
                iapPurchaseListener.onIAPFinished(ProductId, purchase);
            }
            break;

            default: {
                iapPurchaseListener.onIAPFailed(ProductId);

            }
        }
    }

    /**
     * Drawing order sets stacking: view first, then panels, promo animations and, on unpublished
     * builds, debug text on top.
     */
    private static void paint(PolygonSpriteBatch compositeCamera) {
        if (currentView != null) {

            currentView.paintView(compositeCamera);
        }
        if (PanelManager.getInstance() != null)
            PanelManager.paint(compositeCamera);

        if (PromoAnimationManager.instance != null) {
            PromoAnimationManager.instance.paint();
        }

        // The debug lines are drawn at scale 0.5 and stepped by stringHeight * 1.2 * 0.5; for a
        // string height of 40 that step is 24, putting the rows at y 0, 24, 48 and 72 on the right
        // edge.
        if (gameClientInterface != null && !gameClientInterface.isPublishedBuild()) {
            try {
                Bitmap.drawString_TopRightAligned(compositeCamera, ExtensionManager.getSendDataRuleNumberStr(), getGameScreenWidth(), 0, 0.5f);
            }
            catch (Exception e) {
            }
            if (Bitmap.font != null) {
                try {
                    Bitmap.drawString_TopRightAligned(compositeCamera, "Consent=" + ExtensionManager.userConsent, getGameScreenWidth(), Bitmap.font.stringHeight() * 1.2f * 0.5f, 0.5f);
                    Bitmap.drawString_TopRightAligned(compositeCamera, "RemoteConfig=" + ExtensionManager.remoteConfigState, getGameScreenWidth(), Bitmap.font.stringHeight() * 1.2f * 0.5f * 2, 0.5f, 255, 0, 0, 255);
                    Bitmap.drawString_TopRightAligned(compositeCamera, "CloudPrimaryKey=" + CloudSyncManager.userPK_debug, getGameScreenWidth(), Bitmap.font.stringHeight() * 1.2f * 0.5f * 3, 0.5f, 255, 0, 0, 255);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            DebugScreenDisplay.getInstance().paintGUI(compositeCamera);
        }
    }

    public static void playClickSound() {
    }

    /**
     * The view only receives the drag when no panel consumed it.
     */
    public static boolean pointerDragged(int pointer, float x, float y) {
        boolean result = false;

        if (PanelManager.getInstance() != null) {
            if(PanelManager.pointerDragged(x, y))
                result = true;
        }
        if (currentView != null && !result) {
            return currentView.pointerDragged(pointer, x, y);
        }
        return result;
    }

    /**
     * Panels get the press first, and the view sees it only when they decline; the outcome is kept
     * for pointerReleased.
     */
    public static boolean pointerPressed(int pointer, float x, float y) {
        pointerPressedConsumed = false;
        if (PanelManager.getInstance() != null) {
            if (PanelManager.pointerPressed(pointer, x, y) == true)
                pointerPressedConsumed = true;
        }

        if (!pointerPressedConsumed) {
            if (currentView != null)
                pointerPressedConsumed = currentView.pointerPressed(pointer, x, y);
        }

        return pointerPressedConsumed;
    }

    /**
     * Both panels and the view always receive the release, whatever the press did; the panel's own
     * result is ignored.
     */
    public static boolean pointerReleased(int pointer, float x, float y) {
        boolean result = false;
        if (PanelManager.getInstance() != null) {

            PanelManager.pointerReleased(pointer, x, y);
        }

        if (currentView != null)
            result = currentView.pointerReleased(pointer, x, y);

        // A release counts as consumed when the view handles it or when the preceding press was
        // consumed, so a press taken by a panel also has its release reported as consumed.
        return result || pointerPressedConsumed;
    }

    public static void postRunnable(Runnable r) {
        runnableQueue.addElement(r);
    }
    /**
     * Errors from execute, such as rejection, are printed and the task is dropped.
     */
    public static void postSoundRunnable(Runnable r) {
        try {
            executor.execute(r);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    public static String readData(String key, String defaultValue) {
        return gameClientInterface.readData(key, defaultValue);
    }

    public static void recordSkeleton(SpineSkeletonRI skeleton) {
        try {
            if (gameClientInterface != null)
                gameClientInterface.recordSkeleton(skeleton);
        }
        catch (Exception e) {
        }
    }

    public static void recordText(String str, float x, float y, float scale, int alignment) {
        try {
            if (gameClientInterface != null)
                gameClientInterface.recordText(str, x, y, scale, alignment);
        }
        catch (Exception e) {
        }
    }

    public static void removeData(String key) {
        gameClientInterface.removeData(key);
    }

    public static void removeView() {
        if (currentView != null)
            currentView.deallocate();
        currentView = null;
    }

    /**
     * The size is read again on every pass of the loop, so runnables posted while the queue drains
     * also run in this tick before the whole queue is cleared.
     */
    private static void runRunnablesQueue() {
        if (runnableQueue != null && runnableQueue.size() > 0) {
            for (int i = 0; i < runnableQueue.size(); i++) {
                runnableQueue.elementAt(i).run();
            }
            runnableQueue.removeAllElements();
        }
    }

    public static void saveData(String key, String value) {
        gameClientInterface.saveData(key, value);
    }

    /**
     * On desktop the reward is granted at once with no ad shown; offline shows a dialog and
     * returns before any analytics are logged.
     */
    public static void showAd(final CustomAdEventListener customAdEventListener, String place) {
        if (PlatformService.isDesktop()) {
            customAdEventListener.onRewardUserEvent();
            return;
        }
        if (Utility.isInternetConnected() == false) {
            gameClientInterface.showOptionsDialogue("No Internet Connection.", "Please Connect to Internet", true, new DialogBoxButtonInfo("Ok"));
            return;
        }
        try {
            DictionaryKeyValue extensionData = new DictionaryKeyValue();
            extensionData.put("place", "" + place);
            AnalyticsManager.logExtensionEvent("rewarded_ad", extensionData, false);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Two ad slots alternate: with video1 ready it is shown and video2 is fetched, otherwise
        // video2 is shown and video1 fetched, so one slot can load while the other plays; with
        // neither ready only video1 is requested.
        if (AdManager.isDownloaded("video1")) {
            Debug.print("//** " + " Showing video1");
            AdManager.showAd("video1", customAdEventListener);
            AdManager.downloadAd("video2");
        }
        else if (AdManager.isDownloaded("video2")) {
            Debug.print("//** Showing video2");
            AdManager.showAd("video2", customAdEventListener);
            AdManager.downloadAd("video1");
        }
        else {
            Debug.print("NO VIDEO DOWNLOAD");
            AdManager.downloadAd("video1");
            gameClientInterface.showOptionsDialogue("No Video", "Sorry no video available. Please try again after some time", true, new DialogBoxButtonInfo("Ok"));
        }

    }
    /**
     * The view updates before panels, so panels see the view's state as of this tick.
     */
    private static void update() {
        if (currentView != null) {
            currentView.updateView();
        }
        if (PanelManager.getInstance() != null)
            PanelManager.getInstance().update();
    }
}
