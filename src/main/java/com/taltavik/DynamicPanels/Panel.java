/*
 * Builds a tree of on-screen panels from JSON and drives each panel's life: loading its skeleton
 * or bitmap asset, choosing a position for the current spot, running its scripted action lists,
 * tracking purchase and rewarded-ad results, expiring it, and painting it and handling taps. Each
 * constructor call builds its whole subtree. Spot extraction then looks targets up in
 * PanelManager.panelsDict, asset loading fills in the visuals, and start makes a panel visible.
 * Per frame, update runs from the root down through active children, and paint and pointerPressed
 * follow the same tree. All panels share static state: the price cache filled by a small thread
 * pool, runtime variables set by actions, the shift speed, and the bone marker image used by the
 * editing tool.
 */
package com.taltavik.DynamicPanels;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.taltavik.annontations.Blocking;
import com.taltavik.ext_gamemanager.AnimationEventListener;
import com.taltavik.ext_gamemanager.Bitmap;
import com.taltavik.ext_gamemanager.DialogBoxButtonInfo;
import com.taltavik.ext_gamemanager.ExtensionGDX;
import com.taltavik.ext_gamemanager.GUIObject;
import com.taltavik.ext_gamemanager.GameFont;
import com.taltavik.ext_gamemanager.GameManagerUtility;
import com.taltavik.ext_gamemanager.PlatformService;
import com.taltavik.ext_gamemanager.Point;
import com.taltavik.ext_gamemanager.SoundManager;
import com.taltavik.multispine.ri_spine.BoneRI;
import com.taltavik.multispine.ri_spine.CollisionSpineRI;
import com.taltavik.multispine.ri_spine.SpineSkeletonRI;
import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.PriceUtils;
import com.taltavik.riextensions.admanager.AdManager;
import com.taltavik.riextensions.analytics.analyticsri.collections.DictionaryKeyValueTyped;
import com.taltavik.riextensions.iap.IAP;
import com.taltavik.riextensions.iap.IAPProduct;
import com.taltavik.riextensions.iap.IAPPurchase;
import com.taltavik.riextensions.utilities.ArrayList;
import com.taltavik.riextensions.utilities.Debug;
import com.taltavik.riextensions.utilities.Storage;
import com.ri_extension_desktop.RIExtensionsDesktopInit;
import com.ri_extension_desktop.packcreatortool.PanelCreatorTool;
import com.ri_extension_desktop.packcreatortool.toolinterfaces.IAssetEditor;
import com.ri_extension_desktop.packcreatortool.toolinterfaces.IPanel;
import com.ri_extension_desktop.packcreatortool.toolinterfaces.IVariableEditor;

import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements three callback interfaces: skeleton animation events, purchase results, and the panel
 * interface the desktop creator tool reads.
 */
public class Panel implements AnimationEventListener, ExtensionIAPListener, IPanel {
    /**
     * Worker pool that only cacheIAPIdPrice uses; _initStatic replaces it, so price lookups queued
     * before a re-init are interrupted.
     */
    private static ExecutorService priceFetcherService;
    public static final String IAP_PREFIX_TAG = "Dynamic_";
    public static final String STORAGE_PREFIX = "str_";
    /**
     * Multiplier applied to the elapsed milliseconds that getTimeAfterExpireDays returns.
     */
    public static final float MILLIS_TO_HOUR = 1000;
    public static final String ANIM = "anim";
    public static final String RANDOM = "random";
    public static final String CURRENT_SPOT = "currentSpot";
    public static final String BLANK = "";
    public static final String EXPIRE_DAYS = "expireDays";
    public static final String EXPIRE_TIME = "expireTime";
    public static final String LAUNCH_COUNT = "launchCount";
    /**
     * Default that getValueForVariable(id) passes on; the two-argument lookup also never caches a
     * value into runtimeVariables when this literal is the default.
     */
    public static final String NOT_SET = "not_set";
    public static final String SPACE = " ";
    public static Bitmap boneImage;
    /**
     * Keys are product ids mapped to "currencyCode@formattedPrice", plus "<productId>_micros"
     * mapped to the raw micros; cacheIAPIdPrice writes it from pool threads and
     * getValueForVariable reads it.
     */
    protected static DictionaryKeyValueTypedConcurrent<String, String> prices;
    /**
     * In-memory values written by setConditionalVariable and by cached storage reads; the lookups
     * consult them after client parameters and before persisted data.
     */
    protected static DictionaryKeyValueTypedConcurrent<String, String> runtimeVariables;
    /**
     * Tints applied in paint: full white normally, and 70% alpha for panels that are not the one
     * being edited in the tool.
     */
    private static final Color white = new Color(1, 1, 1, 1.0f), faintColor = new Color(1, 1, 1, 0.7f);

    /**
     * Resets all shared static state between sessions. shutdownNow interrupts price fetches still
     * running, and a fresh pool of five threads replaces the old one.
     */
    public static void _initStatic() {
        if (priceFetcherService != null) {
            priceFetcherService.shutdownNow();
            priceFetcherService = null;
        }
        priceFetcherService = Executors.newFixedThreadPool(5);
        // The constructors recreate these when null; the JSON constructor recreates only
        // runtimeVariables, and the no-argument one recreates both.
        prices = null;
        runtimeVariables = null;
        // The texture is released before the reference is dropped; the next tool-mode constructor
        // reloads it.
        if (Panel.boneImage != null)
            Panel.boneImage.dispose();
        Panel.boneImage = null;
    }

    /**
     * Purchase lifecycle. initiateIAP moves notStarted to inProgress, the listener callbacks set
     * complete or failed, and update consumes those results and returns the state to notStarted.
     */
    private static enum iapStates{inProgress,complete,failed,notStarted};
    private iapStates currentIAPState = iapStates.notStarted;

    public String ID;
    public String assetID;
    public GUIObject guiObject;
    public SpineSkeletonRI animation;

    public Panel parent;
    public ArrayList<Panel> children;
    private Asset asset;

    /**
     * Position captured when a shift begins; update interpolates from it toward the new bone
     * position.
     */
    private Point shiftPosStart;
    /**
     * Current interpolated position during a shift; children read it instead of their own anchors
     * while this panel's shiftPercent is below 1.
     */
    private float shiftPosX, shiftPosY;
    /**
     * Set when a child is stopped; the parent's update then removes the child, and getHoleIndex
     * uses the flag to find the gap that shifting closes.
     */
    private boolean shouldRemove; //Used internally in runtime

    /**
     * Panels whose actions start this one; processStartDependencySpots merges their valid spots
     * into this panel's list.
     */
    private ArrayList<Panel> startDependentPanels;
    /**
     * "default" maps to the info parsed from the "position" key; every other key is a spot id from
     * "spotPositions".
     */
    private DictionaryKeyValueTyped<String, PanelPositionInfo> spotPositions;
    public boolean isSticker;

    @Override
    public String getID() {
        return ID;
    }

    @Override
    public Panel getRootParent() {
        // Follows parent links upward until one is null; a root returns itself.
        Panel panel = this, p = parent;

        while (p != null) {
            panel = p;
            p = p.parent;
        }
        return panel;
    }

    /**
     * Keeps each dependent panel listed once, however many of its actions start this panel.
     */
    private void addStartDependency(Panel panel) {
        if (!startDependentPanels.contains(panel))
            startDependentPanels.addElement(panel);
    }

    private void setParent(Panel parent) {
        this.parent = parent;

    }

    private int getIndexOfChild(Panel panel) {
        return children.getIndex(panel);
    }

    /**
     * The position info in use now; checkAndSetCurrentPositionObject swaps it to the entry for the
     * current spot, falling back to the default.
     */
    private PanelPositionInfo panelPositionInfo;
    /**
     * Maps an action to a table of animation-name hash to follow-up actions;
     * animationStateCompleteOfSkeleton reads it using lastExecutedAnimAction and the finished
     * animation's id.
     */
    public DictionaryKeyValueTyped<Action, DictionaryKeyValueTyped<Integer, ArrayList<Action>>> actionsOnAnimComplete;
    /**
     * Actions run once after a rewarded ad pays out; update clears the list after running it.
     */
    public ArrayList<Action> actionsOnWatchAdComplete;

    /**
     * Each action array stays null when its JSON key is absent, so every user checks for null
     * before looping.
     */
    public Action[] triggerActions;
    private Action[] enterActions;
    private Action[] idleActions;
    private Action[] clickActions;
    private Action[] buyActions;
    private Action[] failedPurchaseAction;
    private Action[] expireActions;

    /**
     * Absolute deadline in epoch milliseconds; -1 means no fixed deadline.
     */
    private long expireTime = -1;
    /**
     * Largest launch count that still shows the panel; -1 disables the check.
     */
    private int maximum_launch_count = -1;
    /**
     * All stay -1 without an "expireDays" key, which isExpired treats as no relative timer; with
     * the key, any part not given becomes 0.
     */
    private int expireDays = -1, expireHours = -1, expireMins = -1;
    /**
     * First start time, persisted under "startTime_<ID>"; -1 until onStart records it, and while
     * it is -1 the relative timer never expires.
     */
    private long startTimeOfExpireDays = -1;
    /**
     * Raised by the ad reward callback and consumed by the next update, so the reward actions run
     * during the panel's own update.
     */
    private boolean executeWatchAdActions;
    /**
     * 1 means at rest. performActualShifting sets it to 0, and update adds shiftSpeed each frame
     * until it reaches 1 again.
     */
    private float shiftPercent = 1;
    /**
     * Shared by every panel; both the constructor and performShiftAction overwrite it, so the last
     * writer sets the speed for all shifts.
     */
    public static float shiftSpeed = 0.05f;
    /**
     * Spot names where this panel may load; "all" is added when the panel starts itself with no
     * spot condition.
     */
    private  ArrayList<String> validSpots;

    /**
     * One label per bone; attaching a second label to the same bone replaces the first.
     */
    private DictionaryKeyValueTyped<BoneRI, Label> labelDictionaryKeyValue;
    /**
     * The action whose animation is playing now; it selects which follow-up table applies when an
     * animation completes.
     */
    public Action lastExecutedAnimAction;

    /**
     * Throws on missing "id" or malformed numbers. Child panels are built recursively before this
     * panel's expiry and spot data are parsed.
     */
    public Panel(JSONObject panelData) throws Exception {
        // The bone marker image is only needed for inspect painting inside the tool, and it is
        // loaded once while the static field is null.
        if (PanelManager.useTool && Panel.boneImage == null) {
            Panel.boneImage = new Bitmap("donotdelete/bone.png");
        }

        validSpots = new ArrayList<String>();
        startDependentPanels = new ArrayList<Panel>();
        // This resets the shared speed for all panels, not just this one.
        shiftSpeed = 0.05f;
        additionalAssetsToLoad = new ArrayList<JSONObject>();

        labelDictionaryKeyValue = new DictionaryKeyValueTyped<BoneRI, Label>();

        ID = panelData.getString("id");
        // "NA" marks a panel with no asset key; loadAssets still looks that id up in
        // PanelManager.assetsDict for children.
        assetID = panelData.has("asset") ? panelData.getString("asset") : "NA";
        panelPositionInfo = new PanelPositionInfo();
        if (panelData.has("position")) {
            parsePositionString(panelData.getString("position"), panelPositionInfo);
        }

        actionsOnAnimComplete = new DictionaryKeyValueTyped<Action, DictionaryKeyValueTyped<Integer, ArrayList<Action>>>();
        actionsOnWatchAdComplete = new ArrayList<Action>();
        // Each list is parsed into Action objects owned by this panel, or left null when the key
        // is missing.
        triggerActions = loadActions(panelData, "triggerActions");
        enterActions = loadActions(panelData, "enterActions");
        idleActions = loadActions(panelData, "idleActions");
        clickActions = loadActions(panelData, "clickActions");
        buyActions = loadActions(panelData, "buyActions");
        failedPurchaseAction = loadActions(panelData, "failedPurchaseAction");
        expireActions = loadActions(panelData, "expireActions");

        activeChildren = new ArrayList<Panel>();
        children = new ArrayList<Panel>();

        if (panelData.has("children")) {
            JSONArray jsonChildren = panelData.getJSONArray("children");
            for (int i = 0; i < jsonChildren.length(); i++) {
                // The child's constructor runs before setParent, so nothing in a child's
                // construction can reach its parent.
                Panel child = new Panel(jsonChildren.getJSONObject(i));
                children.addElement(child);
                child.setParent(this);
            }
        }
        // Both numeric limits are stored as JSON strings and parsed, so a numeric JSON value would
        // throw here.
        if (panelData.has("expireTime")) {
            expireTime = Long.parseLong(panelData.getString("expireTime"));
        }
        if (panelData.has("maximum_launch_count")) {
            maximum_launch_count = Integer.parseInt(panelData.getString("maximum_launch_count"));
        }

        if (panelData.has("expireDays")) {
            // A stored start time means the relative timer carries over between sessions; "-1"
            // means this panel has never been started.
            startTimeOfExpireDays = Long.parseLong(ExtensionGDX.readData("startTime_" + ID, "-1"));
            DictionaryKeyValueTyped<String, String> dict = new DictionaryKeyValueTyped<String, String>();
            // The format is "days=1|hours=2|mins=30", split on '|' and then '='. For example,
            // "days=1|mins=30" gives expireDays 1, expireHours 0 and expireMins 30. An entry
            // without '=' throws.
            String[] parStr = panelData.getString("expireDays").split("\\|");
            for (int i = 0; i < parStr.length; i++) {
                String s = parStr[i];
                String[] data = s.split("=");
                dict.put(data[0], data[1]);
            }
            expireDays = Integer.parseInt(dict.get("days", "0"));
            expireHours = Integer.parseInt(dict.get("hours", "0"));
            expireMins = Integer.parseInt(dict.get("mins", "0"));
        }

        // Created here only when a prior _initStatic left it null, so all panels keep sharing one
        // dictionary.
        if (runtimeVariables == null) runtimeVariables = new DictionaryKeyValueTypedConcurrent<String, String>();

        spotPositions = new DictionaryKeyValueTyped<String, PanelPositionInfo>();

        // The default entry holds the same object as panelPositionInfo, so changes to the current
        // info while it is the default also change this entry.
        spotPositions.put("default", panelPositionInfo);
        // Each spot value uses the same format as "position" and is parsed into its own info
        // object.
        if (panelData.has("spotPositions")) {
            JSONObject posData = panelData.getJSONObject("spotPositions");
            Iterator<String> iterator = posData.keys();
            while (iterator.hasNext()) {
                String spotId = iterator.next();
                PanelPositionInfo positionInfo = new PanelPositionInfo();
                parsePositionString(posData.getString(spotId), positionInfo);
                spotPositions.put(spotId, positionInfo);
            }
        }
        if (panelData.has("isSticker")) {
            isSticker = panelData.getBoolean("isSticker");
        }
        Debug.print("Panel Init done.. " + ID);
    }

    /**
     * Gathers valid spots from every action list. Start targets are looked up in
     * PanelManager.panelsDict, so every referenced panel must already be registered there.
     */
    public void extractSpots() {
        extractSpotsFromActions(triggerActions);
        extractSpotsFromActions(enterActions);
        extractSpotsFromActions(clickActions);
        extractSpotsFromActions(idleActions);
        extractSpotsFromActions(buyActions);
        extractSpotsFromActions(failedPurchaseAction);
        extractSpotsFromActions(expireActions);
    }

    /**
     * For each action, spot names come from any condition containing "spot". The text after the
     * first '=' is split on '|', so "spot=menu|shop" gives [menu, shop]. Those spots are then
     * credited to each panel the action starts.
     */
    private void extractSpotsFromActions(Action[] actionsList) {
        if (actionsList != null) {
            for (int i = 0; i < actionsList.length; i++) {
                ArrayList<String> spotList = new ArrayList<String>();
                Action action = actionsList[i];
                String[] conditions = action.conditions;

                for (int j = 0; j < conditions.length; j++) {
                    String condition = conditions[j];
                    if(condition.contains("spot")) {
                        // A spot condition without '=' throws here, which aborts spot extraction
                        // for the remaining actions.
                        String[] values = condition.split("=")[1].split("\\|");
                        for (int k = 0; k < values.length; k++) {
                            spotList.addElement(values[k]);
                        }
                    }
                }
                String[][] actions = action.actions;
                for (int j = 0; j < actions.length; j++) {
                    for (int k = 0; k < actions[j].length; k++) {
                        String value = actions[j][k];
                        // Completion markers are stripped so "start@onAnimComplete:X" is still
                        // recognised as a start of X.
                        if(value.contains("@onAnimComplete"))
                            value = value.replace("@onAnimComplete","");
                        if(value.contains("@onWatchAdComplete"))
                            value = value.replace("@onWatchAdComplete","");
                        String[] actionData = value.split(":");
                        String actionType = actionData[0];
                        String secondParam = "";
                        if(actionData.length > 1)
                            secondParam = actionData[1];
                        // A bare "start" credits the spots to this panel. "start:X" credits them
                        // to X and records this panel as X's start dependency.
                        if(actionType.equals("start")){
                            if(secondParam.equals("")){
                                addValidSpots(spotList,this);
                            }else{
                                // The target id must be present in panelsDict, because its result
                                // is dereferenced at once.
                                Panel panel = PanelManager.panelsDict.get(secondParam);
                                panel.addStartDependency(this);
                                addValidSpots(spotList,panel);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * An empty spot list for a self-start adds the wildcard "all" once. An empty list for another
     * panel adds nothing. Otherwise each spot is added to the target if it is not already there.
     */
    private void addValidSpots(ArrayList<String> spotList, Panel panel) {
        if(spotList.size() == 0 && !validSpots.contains("all") && panel.equals(this))
            panel.validSpots.addElement("all");
        else {
            for (int i = 0; i < spotList.size(); i++) {
                if(!panel.validSpots.contains(spotList.elementAt(i))){
                    panel.validSpots.addElement(spotList.elementAt(i));
                }
            }
        }
    }

    /**
     * Copies each dependent panel's current spot list. It only sees spots those panels had
     * gathered before this call, so it should run after extractSpots has run on every panel.
     */
    public void processStartDependencySpots() {
        for (int i = 0; i < startDependentPanels.size(); i++) {
            ArrayList<String> dependentSpots = startDependentPanels.elementAt(i).validSpots;
            for (int j = 0; j < dependentSpots.size(); j++) {
                if (!validSpots.contains(dependentSpots.elementAt(j)))
                    validSpots.addElement(dependentSpots.elementAt(j));
            }
        }
    }

    /**
     * Each parsed action is bound to this panel as its owner; a malformed entry throws and aborts
     * the whole list.
     */
    public Action[] loadActions(JSONArray actionList) throws Exception {
        Action[] actions = new Action[actionList.length()];
        for (int i = 0; i < actionList.length(); i++) {
            Action action = new Action(this, actionList.getJSONObject(i));
            actions[i] = action;
        }
        return actions;
    }

    /**
     * Returns null rather than an empty array when the key is missing, which callers use to tell
     * "no actions" apart.
     */
    public Action[] loadActions(JSONObject panelJson, String id) throws Exception {
        if (panelJson.has(id)) {
            JSONArray actionList = panelJson.getJSONArray(id);
            return loadActions(actionList);
        }
        return null;
    }

    /**
     * Runs on the calling thread. Children load first, each with the asset JSON registered under
     * its own assetID, then extra assets such as fonts, and this panel's own asset last. That
     * order lets the root's readiness check see loaded children.
     */
    @Blocking
    public void loadAssets(JSONObject assetData) throws Exception {
        for (int i = 0; i < children.size(); i++) {
            children.elementAt(i).loadAssets(PanelManager.assetsDict.get(children.elementAt(i).assetID));
        }
        for (int i = 0; i < additionalAssetsToLoad.size(); i++) {
            loadAssetActual(additionalAssetsToLoad.elementAt(i));
        }
        loadAssetActual(assetData);
    }

    /**
     * A cached asset is reused by its id, otherwise a new one is built and loaded. Either way, an
     * asset left unloaded ends in an IllegalStateException.
     */
    @Blocking
    private void loadAssetActual(JSONObject assetData) throws Exception {
        // No asset data marks the panel as intentionally empty, so isLoaded treats it as ready and
        // it is reported ready at once.
        if (assetData == null) {
            noAsset = true;
            PanelManager.onPanelReadyToShow(this);
            return;
        }
        log("<<Panel>> Loading " + ID);

        Asset asset = PanelManager.getCachedAsset(assetData.getString("id"));
        if (asset == null) {
            asset = new Asset(assetData, this);
            asset.load();
            if (asset.isLoaded) {
                log("<<Panel>> Loaded" + ID);
                onAssetsLoaded(asset);
            }
        } else { //Load from cache
            log("<<Panel>> Loaded from cache" + ID);
            onAssetsLoaded(asset);
        }
        if (!asset.isLoaded) throw new IllegalStateException("Asset Loading Failed..");

    }

    private void log(String message) {
        System.out.println("Panel_" + ID + ": " + message);
    }

    /**
     * Every loaded asset is cached, but only the one whose id equals assetID becomes this panel's
     * visual. Font assets, matching or not, are also published in the global font dictionary for
     * attachLabel.
     */
    @Blocking
    public void onAssetsLoaded(Asset asset) {
        //Cache it
        PanelManager.cacheAsset(asset, this);
        if (asset.ID.equals(assetID)) {
            this.asset = asset;
            // A skeleton gets a collision helper for tap hit-testing. A bitmap becomes a GUI
            // object at the current anchor, which paint keeps updating.
            if (asset.type.equals("skeleton")) {
                animation = new SpineSkeletonRI(this, asset.skeletonResources);
                collisionSpine = new CollisionSpineRI(animation.skeleton);
            } else if (asset.type.equals("bitmap")) {
                guiObject = GUIObject.getSimpleBitmapGUIObject(-1, getPositionRelativeToParentX(), getPositionRelativeToParentY(), asset.bitmap);
            }
            // Children may be anchored to bones of this skeleton, which did not exist when they
            // first tried to resolve them.
            for (int i = 0; i < children.size(); i++) {
                children.elementAt(i).checkAndSetParentBone();
            }
            if (parent == null) {
                Debug.print("loaded");
                // Only a root reports readiness, and only once its whole subtree has an asset or
                // is marked empty.
                if (allChildrenLoaded()) {
                    PanelManager.onPanelReadyToShow(this);
                }
            }
        }
        if (asset.type.equals("font")) {
            PanelManager.globalFontDict.put(asset.ID, asset);
        }
    }

    /**
     * Checks direct children through isLoaded, which itself recurses through each child's subtree.
     */
    private boolean allChildrenLoaded() {
        for (int i = 0; i < children.size(); i++) {
            if (!children.elementAt(i).isLoaded()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Lets every action in every list register its follow-up actions on this panel's completion
     * table.
     */
    public void setOnAnimCompleteActions() {

        setOnAnimCompleteActions(triggerActions);
        setOnAnimCompleteActions(enterActions);
        setOnAnimCompleteActions(idleActions);
        setOnAnimCompleteActions(buyActions);
        setOnAnimCompleteActions(clickActions);
        setOnAnimCompleteActions(expireActions);
        setOnAnimCompleteActions(failedPurchaseAction);
    }

    private void setOnAnimCompleteActions(Action[] actionList) {
        if (actionList != null)
            for (int i = 0; i < actionList.length; i++) {
                actionList[i].setOnAnimCompleteActions(this);
            }
    }

    /**
     * Skeleton events, interruptions and frame-animation completions are ignored; only skeleton
     * completion drives actions.
     */
    @Override
    public void animationEventOfSkeleton(int id, float time, String eventName) {
    }

    @Override
    public void animationInterruptedOfSkeleton(int fromAnimation, int toAnimation) {
    }

    @Override
    public void animationStateCompleteOfFrameAnim(int id) {
    }

    /**
     * Clears the click or entry marker when that animation ends, which stops
     * checkBlockInputConditions from blocking input. The follow-ups for the finished animation are
     * then looked up.
     */
    @Override
    public void animationStateCompleteOfSkeleton(int animId) {
        if (animId == CLICK_ANIM) CLICK_ANIM = 0;
        if (animId == ENTRY_ANIM) ENTRY_ANIM = 0;

        if (lastExecutedAnimAction != null) {
            if (actionsOnAnimComplete.get(lastExecutedAnimAction) != null) {
                ArrayList<Action> completeActions = actionsOnAnimComplete.get(lastExecutedAnimAction).get(Integer.valueOf(animId));
                System.out.println("IAP>> Anim Complete Action " + ID);
                // Cleared before the follow-ups run, so a follow-up that starts another animation
                // can set a new value. It stays set when the action has no completion table.
                lastExecutedAnimAction = null;
                if (completeActions != null) {
                    for (int i = 0; i < completeActions.size(); i++) {
                        completeActions.elementAt(i).evaluateConditionAndPerformAction(this, Action.TYPE_ON_ANIM_COMPLETE);
                    }
                }
            }
        } else {
            Debug.print("last executed actions is null,Error please check...");
        }
    }

    /**
     * True only when the current animation's action has a completion table registered.
     */
    private boolean hasPendingAnimCompleteAction() {
        return lastExecutedAnimAction != null && actionsOnAnimComplete.get(lastExecutedAnimAction) != null;
    }

    /**
     * A hidden panel is never active and a visible root always is. A child is active only while
     * its parent lists it in activeChildren, and onStart empties that list.
     */
    @Override
    public boolean isActive() {
        if (hidden) return false;
        if (parent == null) return true;

        if (parent.isChildTriggered(this)) return true;
        return false;
    }

    private boolean isChildTriggered(Panel panel) {
        return activeChildren.contains(panel);
    }

    /**
     * Runs the first enter action whose conditions pass and then stops. Idle actions run instead
     * only when there is no enter list at all, so an empty list runs neither.
     */
    public void onEntry() {
        if (enterActions != null) {
            for (int i = 0; i < enterActions.length; i++) {
                if (enterActions[i].evaluateConditionAndPerformAction(this, Action.TYPE_ENTRY))
                    break;
            }
        }
        if (enterActions == null) {
            onIdle();
        }
    }

    /**
     * Clearing the markers for this panel and its direct children drops any input blocking left
     * from before.
     */
    public void onStart() {
        //onStart doesn't actually start any animation
        ENTRY_ANIM = 0;
        CLICK_ANIM = 0;
        //Reset anim anim complete variables
        for (int i = 0; i < children.size(); i++) {
            children.elementAt(i).ENTRY_ANIM = 0;
            children.elementAt(i).CLICK_ANIM = 0;
        }

        // Every child becomes inactive until an action adds it back with addToActiveList.
        activeChildren.removeAllElements();
        // An expired panel is neither positioned nor reported to PanelManager as started.
        if (!isExpired()) {
            // Order matters here: the spot choice decides the bone name, the bone lookup needs
            // that name, and setProperPosition needs the bone.
            checkAndSetCurrentPositionObject();
            checkAndSetParentBone();
            setProperPosition();
            // The relative expiry timer starts at the first start ever and is persisted, so later
            // starts keep the original start time.
            if(startTimeOfExpireDays == -1){
                ExtensionGDX.saveData("startTime_" + ID, System.currentTimeMillis() + "");
                startTimeOfExpireDays = System.currentTimeMillis();
            }

            onEntry();
            PanelManager.onPanelStartedToShow(this);
        }
    }

    /**
     * Clears the markers that block input and notifies PanelManager; any animation keeps playing.
     */
    public void onStop() {
        //onStop doesn't actually stop any animation
        ENTRY_ANIM = 0;
        CLICK_ANIM = 0;
        PanelManager.onPanelStopped(this);
    }

    /**
     * Only skeleton panels are placed here; bitmap panels are placed on every paint. The
     * aspect-ratio shift moves x on landscape screens and y on portrait ones.
     */
    private void setProperPosition() {
        if (animation != null) {
            float x = getPositionRelativeToParentX();
            float y = getPositionRelativeToParentY();
            if (panelPositionInfo.applyAspectRatioOffset) {
                if (ExtensionGDX.getGameScreenWidth() > ExtensionGDX.getGameScreenHeight()) {
                    x = getAspectRatioShiftedPos(panelPositionInfo.position.x, ExtensionGDX.getGameScreenWidth(), x);
                } else
                    y = getAspectRatioShiftedPos(panelPositionInfo.position.y, ExtensionGDX.getGameScreenHeight(), y);
            }
            animation.skeleton.setPosition(x, y);
        }
    }

    /**
     * Moves a position toward the centre by the aspect-ratio offset. With a width of 1280, a
     * default x of 1000 lies right of 640 and loses the offset, while x 200 gains it.
     */
    private float getAspectRatioShiftedPos(float defaultPosition, int windowSize, float newPos) {
        if (defaultPosition > windowSize / 2.0f) {//Check for right
            newPos = newPos - ExtensionGDX.getAspectRatioOffset();
        } else newPos = newPos + ExtensionGDX.getAspectRatioOffset();
        return newPos;
    }

    /**
     * Picks this spot's info, or the default when the current spot has none, and repeats this for
     * the whole subtree.
     */
    private void checkAndSetCurrentPositionObject() {
        String currentSpotName = Conditions.getSpotIDName(PanelManager.getCurrentSpot());
        PanelPositionInfo panelPositionInfo = spotPositions.get(currentSpotName);
        if (panelPositionInfo != null) {
            this.panelPositionInfo = panelPositionInfo;
        } else {
            this.panelPositionInfo = spotPositions.get("default");
        }

        for (int i = 0; i < children.size(); i++) {
            children.elementAt(i).checkAndSetCurrentPositionObject();
        }
    }

    /**
     * Resolves the bone name against the parent's skeleton. While the parent has no skeleton the
     * previous parentBone is kept. The method then recurses so the whole subtree is re-anchored.
     */
    private void checkAndSetParentBone() {
        String boneName = panelPositionInfo.boneName;

        if (boneName != null) {
            SpineSkeletonRI parentPosition = parent.animation;
            if (parentPosition != null) {
                panelPositionInfo.parentBone = parentPosition.skeleton.findBone(boneName);
            }
        }
        for (int i = 0; i < children.size(); i++) {
            children.elementAt(i).checkAndSetParentBone();
        }
    }

    /**
     * While the parent is mid-shift its children follow the parent's interpolated x. Otherwise a
     * bone anchor gives the bone's world x plus the offset, and a plain anchor gives the stored x.
     */
    public float getPositionRelativeToParentX() {
        if (panelPositionInfo.parentBone != null) {
            if (parent != null) {
                if (parent.shiftPercent < 1)
                    return parent.shiftPosX;
                else
                    return panelPositionInfo.parentBone.getWorldX() + panelPositionInfo.boneOffset.x;
            } else
                return panelPositionInfo.parentBone.getWorldX() + panelPositionInfo.boneOffset.x;
        } else {
            if (parent != null) {
                if (parent.shiftPercent < 1)
                    return parent.shiftPosX;
                else
                    return panelPositionInfo.position.x;
            }
            else
                return panelPositionInfo.position.x;
        }
    }

    /**
     * Chooses y with the same cases as the x version, so both coordinates always come from the
     * same source.
     */
    public float getPositionRelativeToParentY() {
        if (panelPositionInfo.parentBone != null) {
            if (parent != null){
                if(parent.shiftPercent < 1)
                    return parent.shiftPosY;
                else
                    return panelPositionInfo.parentBone.getWorldY() + panelPositionInfo.boneOffset.y;
            }
            else
                return panelPositionInfo.parentBone.getWorldY() + panelPositionInfo.boneOffset.y;
        } else {
            if (parent != null){
                if(parent.shiftPercent < 1)
                    return parent.shiftPosY;
                else
                    return panelPositionInfo.position.y;
            }
            else
                return panelPositionInfo.position.y;
        }
    }

    /**
     * Plain form "x,y" or "x,y:true", where the flag enables the aspect-ratio shift. Bone form
     * "bone:name" or "bone:name:dx,dy:flag". For example, "120,340:true" gives position (120,340)
     * with the shift, and "bone:3:10,-5:false" gives bone "3" at offset (10,-5).
     */
    private void parsePositionString(String posString, PanelPositionInfo panelPositionInfo) {
        String[] positionData;
        // A string with "bone" in it, or with no comma, takes the bone branch; its first segment
        // is not read.
        if (posString.contains(",") && !posString.contains("bone")) { //Contains position

            if (posString.contains(":")) { //Need to account for aspect ratio change
                String[] data = posString.split(":");
                if (data.length > 1) {
                    posString = data[0];
                    panelPositionInfo.applyAspectRatioOffset = Boolean.parseBoolean(data[1]);
                }
            }
            positionData = posString.split(",");
            panelPositionInfo.position = new Point(Float.parseFloat(positionData[0]), Float.parseFloat(positionData[1]));
        } else { //Contain bone info
            positionData = posString.split(":");
            // An offset segment must be followed by the aspect flag segment, because index 3 is
            // read without a length check.
            if (positionData.length > 2) { //Actually contains offset

                String[] data = positionData[2].split(",");
                panelPositionInfo.boneOffset = new Point(Float.parseFloat(data[0]), Float.parseFloat(data[1]));
                panelPositionInfo.applyAspectRatioOffset = Boolean.parseBoolean(positionData[3]);
            }
            panelPositionInfo.boneName = positionData[1];
        }
    }
    //Message Queue
    public void showMessageQueue(GameFont font, String id, int framesToLive, String xOff, String yOff, float velX, float velY, int reachPointFrames) {
        // Starts from the panel's anchor, applies the aspect shift, then adds signed integer
        // offsets and queues a floating message there.
        float posX = getPositionRelativeToParentX();

        float posY = getPositionRelativeToParentY();

        if (panelPositionInfo.applyAspectRatioOffset) {
            if (ExtensionGDX.getGameScreenWidth() > ExtensionGDX.getGameScreenHeight()) {
                posX = getAspectRatioShiftedPos(panelPositionInfo.position.x, ExtensionGDX.getGameScreenWidth(), posX);
            } else
                posY = getAspectRatioShiftedPos(panelPositionInfo.position.y, ExtensionGDX.getGameScreenHeight(), posY);
        }
        // Offsets are "+N" or "-N". With posX 100, "-15" gives 85 and "+20" gives 120. A string
        // without a sign leaves the position unchanged, and '-' is tested first.
        if (xOff != null) {
            if (xOff.contains("-")) {
                xOff = xOff.split("-")[1];
                posX = posX - Integer.parseInt(xOff);
            } else if (xOff.contains("+")) {
                xOff = xOff.split("\\+")[1];
                posX = posX + Integer.parseInt(xOff);
            }
        }
        if (yOff != null) {
            if (yOff.contains("-")) {
                yOff = yOff.split("-")[1];
                posY = posY - Integer.parseInt(yOff);
            } else if (yOff.contains("+")) {
                yOff = yOff.split("\\+")[1];
                posY = posY + Integer.parseInt(yOff);
            }
        }
        PanelManager.addMessage(font, id, framesToLive, posX, posY, velX, velY, reachPointFrames);

    }


    /**
     * Plays a one-shot animation and records which action started it so completion can trigger
     * follow-ups. A name of the form "panel@anim" targets another panel.
     */
    public void performAnimAction(Action action,String animName,String animActionType){
        System.out.println("IAP>> complete, Setting Anim "+animName);

        // Only the segments before and after the first '@' are used; the target panel's state is
        // updated, not this panel's.
        if(animName.contains("@")){
            String[] data = animName.split("@");
            String panelId = data[0];
            String anim = data[1];
            // Animations are identified by the hash of their name, which is also the value stored
            // in the entry and click markers.
            int intVal = PlatformService.getHashCode(anim);
            Panel targetPanel = PanelManager.panelsDict.get(panelId);
            if (targetPanel != null) {
                // A follow-up records its parent action, so the next completion is looked up in
                // the parent's table rather than the follow-up's.
                if (!animActionType.equals(Action.TYPE_ON_ANIM_COMPLETE))
                    targetPanel.lastExecutedAnimAction = action;
                else
                    targetPanel.lastExecutedAnimAction = action.parentAction;

                if (targetPanel.animation.currentAnimation() != intVal)
                    targetPanel.animation.setAnimation(anim, false);
                     // This check runs whether or not the animation was switched; an entry
                     // animation also advances one frame at once so its first pose shows.
                     if (animActionType.equals(Action.TYPE_ENTRY)) {
                        targetPanel.ENTRY_ANIM = intVal;
                        targetPanel.animation.updateFrame();
                    } else targetPanel.ENTRY_ANIM = 0;
                if (animActionType.equals(Action.TYPE_CLICK)) targetPanel.CLICK_ANIM = intVal;
                else targetPanel.CLICK_ANIM = 0;
            }
            System.out.println("IAP>> complete, Anim Set Secondary "+PlatformService.getString(intVal));

        }else {
            // The same steps as the targeted branch, applied to this panel.
            int intVal = PlatformService.getHashCode(animName);
            if (!animActionType.equals(Action.TYPE_ON_ANIM_COMPLETE))
                lastExecutedAnimAction = action;
            else
                lastExecutedAnimAction = action.parentAction;

            // The animation is not restarted when the requested one is already current.
            if (animation.currentAnimation() != intVal)
            {
                animation.setAnimation(animName, false);

            }
            if (animActionType.equals(Action.TYPE_ENTRY)) {
                ENTRY_ANIM = intVal;
                animation.updateFrame();
            } else ENTRY_ANIM = 0;
            if (animActionType.equals(Action.TYPE_CLICK)) CLICK_ANIM = intVal;
            else CLICK_ANIM = 0;

            System.out.println("IAP>> complete, Anim Set " + PlatformService.getString(intVal));
        }
    }

    /**
     * Loops the animation with no marker or action tracking, and sets it even when it is already
     * playing.
     */
    public void performLoopAnimAction(String animName){
        if(animName.contains("@")){
            String[] data = animName.split("@");
            String panelId = data[0];
            String anim = data[1];

            Panel targetPanel = PanelManager.panelsDict.get(panelId);
            if (targetPanel != null) {
                targetPanel.animation.setAnimation(anim, true);
            }
        }else {
            animation.setAnimation(animName, true);
        }
    }

    /**
     * Sounds are registered on first use, keyed by the hash of their name, then played at full
     * volume without looping.
     */
    public void playSound(String soundName) {
        //Adding sound if not present
        int soundId = PlatformService.getHashCode(soundName);
        if (!SoundManager.isLoaded(soundId)) SoundManager.add(PlatformService.getHashCode(soundName), soundName);
        //Play sound
        SoundManager.play(PlatformService.getHashCode(soundName), 1, false, null);
    }

    /**
     * Returns true as soon as one click action fires for the given bounding box; later actions are
     * not tried.
     */
    public boolean onClick(String boundingBoxName) {
        if (clickActions != null) {
            for (int i = 0; i < clickActions.length; i++) {
                if (clickActions[i].evaluateClickConditionAndPerformAction(this, boundingBoxName))
                    return true;
            }
        }
        return false;
    }

    /**
     * Called from update every frame while the panel is active. Only the first idle action whose
     * conditions pass runs.
     */
    public void onIdle() {
        if (idleActions != null)
            for (int i = 0; i < idleActions.length; i++) {
                if (idleActions[i].evaluateConditionAndPerformAction(this, Action.TYPE_IDLE))
                    break;
            }
    }

/////////////////VALID SPOTS///////////////////////////
    public ArrayList<String> getValidSpots() {
        return validSpots;
    }
    /**
     * A null list means no filter. A panel holding "all" matches only when currentSpots itself
     * contains "all"; there is no wildcard matching here.
     */
    public boolean canLoad(java.util.ArrayList<String> currentSpots) {
        if(currentSpots == null) return true;
        for (int i = 0; i < validSpots.size(); i++) {
            if(currentSpots.contains(validSpots.elementAt(i))){
                return true;
            }
        }
        return false;
    }
///////////////////CHILD MANIPULATION OPTIONS
    public void start(String id) {
        // "X" or "X@anything" starts panel X, and the part after '@' is ignored. An empty id
        // starts this panel and then runs setSelector on its subtree.
        if (id.contains("@")) {
            String[] data = id.split("@");
            Panel panel = PanelManager.panelsDict.get(data[0]);
            panel.start("");
        } else {
            if (!id.equals("")) {
                Panel panel = PanelManager.panelsDict.get(id);
                panel.start("");
            } else {
                onStart();
                log(":-Started");
                setSelector();
            }
        }
    }

    /**
     * An empty id stops this panel; other ids are resolved exactly as in start.
     */
    public void stop(String id) {
        if (id.contains("@")) {
            String[] data = id.split("@");
            Panel panel = PanelManager.panelsDict.get(data[0]);
            panel.stop("");
        } else {
            if (!id.equals("")) {
                Panel panel = PanelManager.panelsDict.get(id);
                panel.stop("");
            } else {
                onStop();
                // A root is never flagged. A child is removed by its parent's next update, and the
                // root is invalidated so the manager refreshes it.
                if (parent != null) shouldRemove = true;
                PanelManager.invalidate(getRootParent());
            }
        }
    }

    /**
     * Start from the next panel
     */
    public void performShiftAction(String bgId) {
        // The argument is the shift speed as text, and empty means 0.05. For example, "0.1"
        // completes a shift in about ten updates.
        if (bgId.equals(""))
            shiftSpeed = 0.05f;
        else
            shiftSpeed = Float.parseFloat(bgId);

        // Shifting works on the root's children, so a root panel cannot shift and only a notice is
        // shown.
        if (parent == null) {
            ExtensionGDX.gameClientInterface.showOptionsDialogue("Error", "Parent is null, and trying to shift", true, new DialogBoxButtonInfo("Ok"));
        } else {

            Panel rootParent = getRootParent();
            // Every active sibling after the gap moves one slot back. With no gap getHoleIndex
            // returns 0, so shifting starts from the second child.
            int holeIndex = rootParent.getHoleIndex();
            int start = holeIndex + 1;

            for (int i = start; i < rootParent.children.size(); i++) {
                Panel child = rootParent.children.elementAt(i);
                if (child.isActive()) {
                    child.performActualShifting();
                }
            }
        }
    }

    /**
     * Bone names are numeric slots, and the panel moves one slot lower but never below 1: "4"
     * becomes "3" and "1" stays "1".
     */
    private void performActualShifting() {
        try {
            // A missing or non-numeric bone name throws here, before any field changes, so the
            // panel stays where it is.
            String boneName = "" + panelPositionInfo.boneName;
            int currentBone = Integer.parseInt(boneName);
            if (currentBone > 1)
                currentBone--;
            panelPositionInfo.boneName = currentBone + "";
            // The old anchor is captured before the bone changes, so update can interpolate from
            // the old slot to the new one.
            shiftPosStart = new Point(getPositionRelativeToParentX(), getPositionRelativeToParentY());
            panelPositionInfo.parentBone = parent.animation.skeleton.findBone(panelPositionInfo.boneName);
            shiftPercent = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the first active child flagged for removal, or 0 when there is none, which looks the
     * same as a gap at index 0.
     */
    public int getHoleIndex() {
        for (int i = 0; i < children.size(); i++) {
            if (children.elementAt(i).isActive() && children.elementAt(i).shouldRemove)
                return i;
        }
        return 0;
    }
///////////////////////////////////////////////


    public void update() {
        // An inactive panel does nothing, and its whole subtree is skipped.
        if (!isActive()) return;

        // Counts frames spent waiting on a purchase, capped at MAX_IAP_BLOCK_FRAME_COUNT. Input is
        // blocked only while the count is below the cap, so at 60 updates per second the block
        // ends after five seconds.
        if(currentIAPState == iapStates.inProgress) {
            iapBlockFrameCount++;
            if (iapBlockFrameCount > MAX_IAP_BLOCK_FRAME_COUNT)
                iapBlockFrameCount = MAX_IAP_BLOCK_FRAME_COUNT;
        }else
            iapBlockFrameCount = 0;

        // Purchase results are handled here rather than in the callbacks. Each result resets the
        // state, runs its action list, and skips the rest of this frame.
        if(currentIAPState == iapStates.complete){
            System.out.println("IAP>> complete "+ID);
            currentIAPState = iapStates.notStarted;
            onIapOrWatchAdFinished();
            return;
        }else if (currentIAPState == iapStates.failed) {
            currentIAPState = iapStates.notStarted;
            onIAPOrWatchAdFailed();
            return;
        }

        // Expiry stops the panel and runs its expire actions; onExpire's persisted flag ensures
        // they run only once.
        if (isExpired()) {
            stop("");
            onExpire();
            return;
        }

        // The reward flag is consumed once. The first watch-ad action that fires ends the scan,
        // the list is cleared, and the buy actions then run as for a completed purchase.
        if (executeWatchAdActions) {
            executeWatchAdActions = false;
            for (int i = 0; i < actionsOnWatchAdComplete.size(); i++) {
                if (this.actionsOnWatchAdComplete.elementAt(i).evaluateConditionAndPerformAction(this, Action.TYPE_WATCH_AD_COMPLETE))
                    break;

            }
            actionsOnWatchAdComplete.removeAllElements();
            onIapOrWatchAdFinished();
        }

        // Idle actions are evaluated every frame, so their conditions decide how often they fire.
        onIdle();

        if (animation != null) {
            // The target is recomputed from the new bone each frame. At speed 0.05 the shift takes
            // 20 frames, and the first frame at or past 1 falls into the final branch and snaps
            // into place.
            if(shiftPercent < 1){
                shiftPosX = GameManagerUtility.interpolate(shiftPosStart.x, getPositionRelativeToParentX(), shiftPercent);
                shiftPosY = GameManagerUtility.interpolate(shiftPosStart.y, getPositionRelativeToParentY(), shiftPercent);
                animation.skeleton.setPosition(shiftPosX, shiftPosY);
                shiftPercent += shiftSpeed;
            }
            else if (isInspectMode) {
                if (assetEditor != null && animation.currentAnimation() != assetEditor.getInspectAnimation()) {
                    animation.skeleton.setToSetupPose();
                    animation.setAnimation(assetEditor.getInspectAnimation(), true);
                }
            } else
            {
                // The value is pinned to exactly 1 so that overshoot never leaves children
                // following shiftPosX.
                shiftPercent = 1;
                setProperPosition();
            }

            // A bone-anchored panel takes the bone's x scale times its asset scale, so it grows
            // and shrinks with the parent's bone.
            animation.skeleton.getRootBone().setScale((panelPositionInfo.parentBone != null ? panelPositionInfo.parentBone.getScaleX() : 1) * asset.scale);
            animation.updateFrame();
            collisionSpine.update();
        } else if (guiObject != null) {
            guiObject.setScale(asset.scale);
            guiObject.update();
        }

        // Labels follow their bones, so they update after the skeleton has moved this frame.
        Object[] allKeys = labelDictionaryKeyValue.getAllKeys();
        for (int i = 0; i < allKeys.length; i++) {
            BoneRI allKey = (BoneRI) allKeys[i];
            labelDictionaryKeyValue.get(allKey).update();
        }
        // While inspecting, only this panel animates; its children are neither updated nor
        // removed.
        if (isInspectMode) return;
        // Flagged children are removed with their child lists emptied, and i is stepped back so
        // the element that slides into this index is not skipped.
        for (int i = 0; i < children.size(); i++) {
            if (children.elementAt(i).shouldRemove) {
                children.elementAt(i).children.removeAllElements();
                children.removeElementAt(i);
                i--;
            } else children.elementAt(i).update();
        }
    }

    /**
     * Runs the buy actions after a purchase or reward, with the first action that fires ending the
     * scan. It does the same for every child, active or not, then notifies the client; client
     * errors are printed.
     */
    public void onIapOrWatchAdFinished() {
        if (buyActions != null) {
            for (int i = 0; i < buyActions.length; i++) {
                if (buyActions[i].evaluateConditionAndPerformAction(this, Action.TYPE_EXIT))
                    break;
            }
        }
        for (int i = 0; i < children.size(); i++) {
            children.elementAt(i).onIapOrWatchAdFinished();
        }

        try {
            ExtensionGDX.gameClientInterface.onDynamicIAPPanelExit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only between initiateIAP and the next update after a purchase result.
     */
    public boolean isIAPInProgress() {
        return currentIAPState == iapStates.inProgress ? true : false;
    }

    /**
     * True when this panel or any descendant blocks; children are checked first.
     */
    public boolean shouldBlockInput() {
        for (int i = 0; i < children.size(); i++) {
            if (children.elementAt(i).shouldBlockInput())
                return true;
        }
        return checkBlockInputConditions();
    }

    /**
     * A panel blocks input while active and either a purchase is pending and under the frame cap,
     * or a click animation is still playing.
     */
    private boolean checkBlockInputConditions() {
        if (!isActive()) return false;
        if(isIAPInProgress() && iapBlockFrameCount < MAX_IAP_BLOCK_FRAME_COUNT) return true;
        if (CLICK_ANIM != 0) return true;
        return false;
    }

    /**
     * Runs the first failure action whose conditions pass; nothing else is reset here.
     */
    private void onIAPOrWatchAdFailed() {
        if (failedPurchaseAction != null) {
            for (int i = 0; i < failedPurchaseAction.length; i++) {
                if (failedPurchaseAction[i].evaluateConditionAndPerformAction(this, Action.TYPE_EXIT))
                    break;
            }
        }
    }

    /**
     * Marks a child as active, which makes isActive true for it; duplicates are ignored.
     */
    public void addToActiveList(Panel panel) {
        if (!activeChildren.contains(panel))
            activeChildren.addElement(panel);
    }

    /**
     * Any of three independent limits expires the panel: launch count, absolute deadline, or the
     * relative timer.
     */
    public boolean isExpired() {
        long currentTime = getCurrentTime();
        long millis;

        boolean isLaunchCountExpired = false;
        // Expiry begins once launches exceed the maximum, so a maximum of 3 expires on the fourth
        // launch.
        if (maximum_launch_count == -1) isLaunchCountExpired = false;
        else if (maximum_launch_count < ExtensionManager.launchCount) isLaunchCountExpired = true;

        // A deadline equal to the current time already counts as expired.
        boolean isTimeExpired = expireTime != -1 && (expireTime - currentTime) <= 0;

        boolean isDaysExpired = false;
        // Deadline is start + days + hours + minutes; days=1 and mins=30 after start T give T +
        // 88,200,000 ms.
        millis = startTimeOfExpireDays + TimeUnit.DAYS.toMillis(expireDays) + TimeUnit.HOURS.toMillis(expireHours) + TimeUnit.MINUTES.toMillis(expireMins);
        // The timer never fires before the first start records the start time, nor when all three
        // parts are -1, which means no "expireDays" key.
        if ((startTimeOfExpireDays == -1 ? 0 : millis - currentTime) < 0 && !(expireDays == -1 && expireMins == -1 && expireHours == -1))
            isDaysExpired = true;

        boolean expire = isLaunchCountExpired || isTimeExpired || isDaysExpired;
        return expire;
    }

    /**
     * Uses the same deadline and guards as isExpired. It returns the time since the deadline
     * scaled by MILLIS_TO_HOUR, or Float.MAX_VALUE while the timer has not run out or does not
     * apply.
     */
    public float getTimeAfterExpireDays() {
        long currentTime = getCurrentTime();
        long millis = startTimeOfExpireDays + TimeUnit.DAYS.toMillis(expireDays) + TimeUnit.HOURS.toMillis(expireHours) + TimeUnit.MINUTES.toMillis(expireMins);
        if ((startTimeOfExpireDays == -1 ? 0 : millis - currentTime) < 0 && !(expireDays == -1 && expireMins == -1 && expireHours == -1))
            return (currentTime - millis) * MILLIS_TO_HOUR;
        return Float.MAX_VALUE;
    }

    /**
     * Inside the tool, a "dateMillis" value from the variable editor replaces the clock so expiry
     * can be tested at any date; values that fail to parse are ignored.
     */
    private long getCurrentTime() {
        long currentTime = System.currentTimeMillis();

        if (PanelManager.useTool && PanelCreatorTool.instance != null) {
            IVariableEditor editor = RIExtensionsDesktopInit.instance.getVariableEditor();
            try {
                if (editor.getValues().get("dateMillis") != null)
                    currentTime = Long.parseLong((String) editor.getValues().get("dateMillis"));
            } catch (Exception e) {
            }
        }
        return currentTime;
    }

    public void onExpire() {

        // The persisted flag keeps expire actions from running again in later updates or sessions;
        // each child checks its own flag.
        String expiredKey = "expired_" + ID;
        String expiredValue = ExtensionGDX.readData(expiredKey, "false");
        if(Boolean.parseBoolean(expiredValue))return;

        ExtensionGDX.saveData(expiredKey,"true");
        if (expireActions != null) {
            for (int i = 0; i < expireActions.length; i++) {
                if (expireActions[i].evaluateConditionAndPerformAction(this, Action.TYPE_EXPIRE))
                    break;
            }
        }
        // Children run their own expire actions even though they were never checked for expiry
        // themselves.
        for (int i = 0; i < children.size(); i++) {
            Panel child = children.elementAt(i);
            child.onExpire();
        }
    }

    /**
     * Shortcut used when no purchase object exists, such as test or free purchases; no consumption
     * happens.
     */
    public void onIAPFinished(String data) {
        onIAPFinished(data, null);
    }

    /**
     * Persists ownership as "Dynamic_<pID>" = "true" and marks the state complete, so the next
     * update runs the buy actions.
     */
    @Override
    public void onIAPFinished(String pID, IAPPurchase purchase) {
        ExtensionGDX.saveData(IAP_PREFIX_TAG + pID, true + "");
        currentIAPState = iapStates.complete;
        // Consumption happens only for purchases started through performConsumableIAPAction and
        // only when a purchase object was delivered; the flag is cleared so it happens once.
        if(purchase != null){
            if(isConsumable){
                isConsumable = false;
                IAP.consume(purchase);
            }
        }
        AdManager.disableInterstitialAd();
    }

    /**
     * The next update turns this into the failure actions.
     */
    @Override
    public void onIAPFailed(String pID) {
        currentIAPState = iapStates.failed;
    }

    /**
     * Fetches a product's price in the background and stores it in prices. Every failure is
     * swallowed, so the price simply stays absent.
     */
    public void cacheIAPIdPrice(final String id) {
        priceFetcherService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // '$' characters are removed from the id before the store query.
                    IAPProduct[] products = IAP.getProductInfoById(new String[]{id.replace("$", "")});
                    if (products != null && products.length > 0) {
                        IAPProduct product = products[0];
                        if (product != null) {
                            String price = PriceUtils.formatPrice(product.priceInMicros);
                            // For a product "gems" priced at 990000 micros, this stores
                            // "gems_micros" = "990000" and "gems" = currency code + "@" + the
                            // formatted price.
                            prices.put(products[0].productId + "_micros", products[0].priceInMicros + "");
                            prices.put(products[0].productId, products[0].currencyCode + "@" + price);
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Delegates to the static global lookup, so it skips tool overrides, prices and the per-panel
     * values that the two-argument version handles.
     */
    public String getValueForVariable(String id) {
        return getGlobalValueForVariable(id, NOT_SET);
    }

    /**
     * Resolves a variable without a panel, in this order: current spot, "str_" storage keys,
     * desktop launch count, client parameters, runtime variables, and finally persisted data.
     */
    public static String getGlobalValueForVariable(String id, String defaultValue) {
        if (id.equals(CURRENT_SPOT)) {
            return Conditions.getSpotIDName(PanelManager.getCurrentSpot());
        } else if (id.startsWith(STORAGE_PREFIX)) {
            id = id.replace(STORAGE_PREFIX, "");
            String data = ExtensionGDX.readData(id, null);
            if (data == null) {
                String backupValue = Storage.readData(id, defaultValue);
                if (backupValue == null) data = defaultValue;
                else data = backupValue;
            }
            return data;
        } else if (id.equals(LAUNCH_COUNT) && PlatformService.isDesktop()) {
            return ExtensionGDX.readData(id, "0");
        }
        // The client answers "NA" when it has no value, and the lookup then moves on.
        String valueForParameter = ExtensionGDX.gameClientInterface.getValueForParameter(id);
        if (!valueForParameter.equals("NA"))
            return valueForParameter;
        if (runtimeVariables.containsKey(id)) {
            return runtimeVariables.get(id, defaultValue);
        }
        return ExtensionGDX.readData(id, defaultValue);
    }

    /**
     * Ready when this panel has an asset or is marked empty and every descendant is ready as well.
     */
    private boolean isLoaded() {
        if (asset == null && !noAsset)
            return false;
        for (int i = 0; i < children.size(); i++) {
            if (!children.elementAt(i).isLoaded())
                return false;
        }
        return true;
    }

    /**
     * Returns true when the tap is consumed.
     */
    public boolean pointerPressed(float xRef, float yRef) {
        if (!isActive()) return false;
        if(isInspectMode) return false;
        // Taps pass through while inspecting or while this panel is mid-shift.
        if(this.shiftPercent < 1) return false;

        // A blocked panel swallows the tap, so nothing beneath it reacts during a pending purchase
        // or a click animation.
        if (shouldBlockInput()) return true;

        if (parent != null) {
            if (parent.shouldBlockInput())
                return true;
        }

        // Children are tried last to first, which is the reverse of paint order, so the child
        // drawn on top gets the tap first.
        for (int i = children.size() - 1; i >= 0; i--) {
            if (children.elementAt(i).pointerPressed(xRef, yRef))
                return true;
        }

        //Chk for click
        if (collisionSpine != null) {
            // An empty box name means no box was hit. It is passed to click actions as "null" so
            // they can react to taps outside every box.
            String collisionBoxName = collisionSpine.getCollidedBoundingBox(xRef, yRef);
            boolean collision = onClick(collisionBoxName.equals("") ? "null" : collisionBoxName);
            // Hitting any box consumes the tap even when no action fired; a miss is consumed only
            // if an action fired.
            return collisionBoxName.equals("") ? collision : true;
        } else if (guiObject != null) {
            boolean pressed = guiObject.containsPoint((int) xRef, (int) yRef);
            // A bitmap panel runs its click actions with an empty box name and consumes any tap
            // inside its bounds.
            if (pressed) onClick("");
            return pressed;
        }
        return false;
    }

    /**
     * Draws this panel, its labels, and then its children in list order, so later children appear
     * on top.
     */
    public void paint(PolygonSpriteBatch g) {
        if (!isActive()) return;

        if (animation != null) {
            SpineSkeletonRI.paint(g, animation.skeleton);

            // Inspect mode marks the bone selected in the tool and draws the collision boxes.
            if (this.isInspectMode) {
                String selectedBoneName = assetEditor.getInspectBone();
                BoneRI boneRI = animation.skeleton.findBone(selectedBoneName);
                Bitmap.drawBitmap(g, boneImage, (int) boneRI.getWorldX() - (boneImage.getWidth() / 2), (int) boneRI.getWorldY() - (boneImage.getHeight() / 2));
                collisionSpine.forcePaint(g, Point.Zero);
            }
            else if( !PanelManager.useTool || PanelCreatorTool.instance == null)
            {
                // Outside the tool every skeleton is drawn white. In the tool, the panel being
                // edited stays white, others fade to 70% alpha, and nothing is changed when no
                // panel is selected.
                animation.skeleton.setColor(white);
            }
            else if (PanelCreatorTool.instance.currentActivePanel == null){
            }
            else if (!PanelCreatorTool.instance.currentActivePanel.equals(this)) animation.skeleton.setColor(faintColor);
            else animation.skeleton.setColor(white);

        }
        // Bitmap panels are positioned on every paint with the same anchor and aspect rules as
        // skeletons.
        if (guiObject != null) {
            float x = getPositionRelativeToParentX();
            float y = getPositionRelativeToParentY();
            if (panelPositionInfo.applyAspectRatioOffset) {
                if (ExtensionGDX.getGameScreenWidth() > ExtensionGDX.getGameScreenHeight()) {
                    x = getAspectRatioShiftedPos(panelPositionInfo.position.x, ExtensionGDX.getGameScreenWidth(), x);
                } else
                    y = getAspectRatioShiftedPos(panelPositionInfo.position.y, ExtensionGDX.getGameScreenHeight(), y);
            }
            guiObject.setPosition(x, y);
            guiObject.paint(g);
        }
        Object[] allKeys = labelDictionaryKeyValue.getAllKeys();
        for (int i = 0; i < allKeys.length; i++) {
            BoneRI boneRI = (BoneRI) allKeys[i];
            labelDictionaryKeyValue.get(boneRI).paint(g);
        }
        // Children check their own active state, so inactive children draw nothing.
        for (int i = 0; i < children.size(); i++) {
            children.elementAt(i).paint(g);

        }
    }

    /**
     * Records the root before the dialog opens, so PanelManager knows which panel was showing.
     */
    public void showMessage(String message) {
        PanelManager.setPanelBeforeMessage(getRootParent());
        ExtensionGDX.gameClientInterface.showOptionsDialogue("Notice", message, true, new DialogBoxButtonInfo("Ok"));
    }

    /**
     * Passing true hides the panel, because the argument is stored directly as hidden.
     */
    public void setVisibility(boolean visibility) {
        hidden = visibility;
    }
    //==================Storage Methods======================

    public void setConditionalVariable(String var_orig) {
        // '#' characters are stripped. "key+=n" and "key-=n" adjust integers, and "key=value"
        // assigns. The result goes only to runtimeVariables, so it does not persist. For example,
        // "#coins+=5" with coins at "10" stores "15".
        String var = var_orig.replace("#", "");
        // The "+=" and "-=" forms are tested before "=" because both also contain '='.
        if (var.contains("+=")) {
            String[] data = var.split("\\+=");
            String key = data[0];
            int val = Integer.parseInt(data[1]);
            String currentValue = getValueForVariable(key, "0");
            int existingInt = Integer.parseInt(currentValue);
            existingInt += val;
            runtimeVariables.put(key, existingInt + "");
        } else if (var.contains("-=")) {
            String[] data = var.split("-=");
            String key = data[0];
            int val = Integer.parseInt(data[1]);
            String currentValue = getValueForVariable(key, "0");
            int existingInt = Integer.parseInt(currentValue);
            existingInt -= val;
            runtimeVariables.put(key, existingInt + "");
        } else if (var.contains("=")) {
            String[] data = var.split("=");
            String key = data[0];
            String val = data[1];
            // A value that names a variable is resolved first, so "best=@score" copies score's
            // value and "roll=random" stores a fresh random number.
            if(val.contains("@str_") || val.contains("str_") || val.equals(RANDOM) || val.contains("@"))
                val = getValueForVariable(val.replace("@",""),"0");

            runtimeVariables.put(key, val + "");
        }
    }

    /**
     * Resolution order: tool overrides, then panel-specific ids, then storage keys and launch
     * count, then prices, client parameters, runtime variables, and persisted data.
     */
    public String getValueForVariable(String id, String defaultValue) {
        // In the tool, a non-empty editor value wins, looked up under the id with "str_" removed.
        if (PanelManager.useTool && PanelCreatorTool.instance != null) {
            IVariableEditor editor = RIExtensionsDesktopInit.instance.getVariableEditor();
            DictionaryKeyValueTyped<String, String> mapRi4 = new DictionaryKeyValueTyped<String, String>(editor.getValues());
            String id3 = id.replace(STORAGE_PREFIX, "");
            if (mapRi4.containsKey(id3) && !mapRi4.get(id3).equals(""))
                return mapRi4.get(id3, defaultValue);
        }
        // The remaining time until the absolute deadline, formatted. A passed deadline gives
        // negative parts such as "-5s".
        if (id.equals(EXPIRE_TIME)) {
            return getTimeStringWithLetters(expireTime - getCurrentTime());
        } else if(id.equals(EXPIRE_DAYS)){
            long milis = startTimeOfExpireDays;
            milis += TimeUnit.DAYS.toMillis(expireDays);
            milis += TimeUnit.HOURS.toMillis(expireHours);
            milis += TimeUnit.MINUTES.toMillis(expireMins);
            milis -= getCurrentTime();
            return getTimeStringWithLetters(milis);
        }else if (id.startsWith(ANIM)) {
            return animation.currentAnimation() + "";
        } else if (id.equals(RANDOM)) {
            return PlatformService.nextInt(1, 101) + "";
        } else if (id.equals(CURRENT_SPOT)) {
            return Conditions.getSpotIDName(PanelManager.getCurrentSpot());
        } else if (id.startsWith(STORAGE_PREFIX)) { //All variables are string Only
            id = id.replace(STORAGE_PREFIX, "");
            String data = ExtensionGDX.readData(id, null);
            if (data == null) {
                String backupValue = Storage.readData(id,defaultValue);
                if (backupValue == null) data = defaultValue;
                else data = backupValue;
            }
            return data;
        } else if (id.equals(LAUNCH_COUNT)) {
            // On desktop the count comes from ExtensionGDX storage; elsewhere it comes from
            // Storage under "launchCount".
            if(PlatformService.isDesktop())
                return ExtensionGDX.readData(id, "0");
            else
                return Storage.readData("launchCount","0");
        }
        else {
            // Cached prices are checked before client parameters, so a product id resolves to
            // "currency@price" once fetched.
            if (prices.containsKey(id)) {
                return prices.get(id);
            }
            String valueForParameter = ExtensionGDX.gameClientInterface.getValueForParameter(id);
            if (valueForParameter != null && !valueForParameter.equals("NA"))
                return valueForParameter;
            else {
                if (runtimeVariables.containsKey(id)) {
                    return runtimeVariables.get(id, defaultValue);
                } else {
                    String data = ExtensionGDX.readData(id, defaultValue);
                    // A stored value is cached only when a real default was supplied, meaning
                    // neither "not_set" nor blank. After that, runtimeVariables answers the id
                    // even if storage changes.
                    if (!defaultValue.equals("not_set") && !defaultValue.replace(" ", "").equals(""))
                        runtimeVariables.put(id, data);

                    return data;
                }
            }
        }
    }


    public void performStorageAction(String data) {
        String[] arr = data.split(";");
        String key = arr[0];
        String val = arr[1];

        if (val.contains("@"))
            val = getValueForVariable(val.replace("@", ""), "0");

        if (val.equals("null")) ExtensionGDX.removeData(key);
        else ExtensionGDX.saveData(key, val);

    }
    /**
     * Formats milliseconds with the two most significant units.
     */
    public static String getTimeStringWithLetters(long time) {
        int seconds = (int) (time / 1000);
        String str = "";

        // Whole seconds are split into hours, minutes and seconds, and hours are then split into
        // days. For example, 90,061,000 ms gives 1 day, 1 hour, 1 minute and 1 second.
        int hours = seconds / (60 * 60);
        int minutes = (seconds - (hours * 60 * 60)) / 60;
        seconds = seconds - (hours * 60 * 60 + minutes * 60);

        int days = hours / 24;
        hours = hours - days * 24;
        str = "";
        // Days show "d h", hours show "h" or "h m", minutes show "m s", and seconds show "s". So
        // 90,061,000 gives "1d 1h", 45,000 gives "45s", and anything under a second gives
        // "Instant".
        if (days == 0) {
            if (hours == 0) {
                if (minutes == 0) {
                    if (seconds == 0) {
                        str = "Instant";
                    } else {
                        str = seconds + "s";
                    }
                } else {
                    str = minutes + "m " + seconds + "s";
                }
            } else {
                if (minutes == 0) {
                    str = hours + "h";
                } else {
                    str = hours + "h " + minutes + "m";
                }
            }
        } else {
            str = days + "d " + hours + "h";
        }
        return str;
    }
    //Ad related methods
    public void performWatchAdAction() {
        // The reward callback only raises a flag; the reward actions run in this panel's next
        // update.
        ExtensionGDX.showAd(new CustomAdEventListener() {
            @Override
            public void onRewardUserEvent() {
                executeWatchAdActions = true;
            }
        }, "dynamicIAPWatchAD");
    }
    //IAP RELATED

    public void performIAPAction(String product_id) {
        // Non-consumable purchase: the desktop tool handles it when present. An empty id, or
        // test-purchase mode, completes at once without payment.
        isConsumable = false;
        if (RIExtensionsDesktopInit.instance != null) {
            RIExtensionsDesktopInit.instance.onIAPInitiated(product_id, this);
        } else {
            if (product_id.equals("")) onIAPFinished("", null);
            else if (PanelManager.useTestPurchases) onIAPFinished(product_id, null);
            else {
                initiateIAP(product_id,false);
            }
        }
    }

    /**
     * Frames spent in the in-progress state; update resets it whenever no purchase is pending.
     */
    private int iapBlockFrameCount;


    /**
     * A purchase starts only from notStarted, so repeated taps during a pending purchase never
     * open a second payment.
     */
    private void initiateIAP(String id,boolean isConsumableIAP) {
        if (currentIAPState == iapStates.notStarted) {
            currentIAPState = iapStates.inProgress;
            ExtensionGDX.makePayment(id, this, isConsumableIAP);
        }
    }
    //Consumable Items

    private boolean isConsumable;
    /**
     * Cap for iapBlockFrameCount, and the point where a pending purchase stops blocking input.
     */
    private final int MAX_IAP_BLOCK_FRAME_COUNT = 300;

    public void performConsumableIAPAction(String product_id) {
        // The flag is set before payment so onIAPFinished consumes the purchase; the empty and
        // test shortcuts pass no purchase object, so nothing is consumed.
        isConsumable = true;
        if (product_id.equals("")) onIAPFinished("", null);
        else if (PanelManager.useTestPurchases) onIAPFinished(product_id, null);
        else
            initiateIAP(product_id,true);
    }

    /**
     * Releases PanelManager's lists and cached resources; the argument is not used.
     */
    public void performFinishAction(String data) {
        PanelManager.clearListsAndDeallocateCachedResources();
    }

    /**
     * The format is "k|v;k|v", so "event|buy;sku|gems" yields two entries. Malformed entries are
     * printed and skipped, and the map goes to the client.
     */
    public void performNotifyAction(String data) {
        String[] arr1 = data.split(";");

        DictionaryKeyValueTyped<String, String> dict = new DictionaryKeyValueTyped<String, String>();
        for (int i = 0; i < arr1.length; i++) {
            try {
                String[] arr = arr1[i].split("\\|");
                dict.put(arr[0], arr[1]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ExtensionGDX.gameClientInterface.notifyClient(dict.hashMap);
    }

    /**
     * The format is "k=v|k=v"; entries without '=' are dropped, and the map asks PanelManager to
     * fetch new content.
     */
    public void performPullPackAction(String data) {
        DictionaryKeyValueTyped<String, String> dataDict = new DictionaryKeyValueTyped<String, String>();
        String[] arr = data.split("\\|");
        for (int i = 0; i < arr.length; i++) {
            String[] ins = arr[i].split("=");
            if (ins.length > 1) dataDict.put(ins[0], ins[1]);
        }
        PanelManager.getInstance().fetchNewJSON(dataDict);
    }

    /**
     * Same "k|v;k|v" format as the notify action, but the map is passed to the client's fulfilment
     * hook.
     */
    public void performFullfillAction(String data) {
        String[] arr1 = data.split(";");

        DictionaryKeyValueTyped<String, String> dict = new DictionaryKeyValueTyped<String, String>();
        for (int i = 0; i < arr1.length; i++) {
            try {
                String[] arr = arr1[i].split("\\|");
                dict.put(arr[0], arr[1]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ExtensionGDX.gameClientInterface.fulfillDynamicIAPProduct(dict.hashMap);
    }

    /**
     * Each ';' entry names a remote asset by the text before its first '|'.
     */
    public void performFullfillActionRemote(String data) {
        String[] arr = data.split(";");
        for (int i = 0; i < arr.length; i++) {
            PanelManager.fullfillRemoteAsset(arr[i].split("\\|")[0]);
        }
    }

    public void attachLabel(String data) {
        // "panelId@labelSpec" forwards the spec to another panel, and the call is silently ignored
        // when that panel is unknown.
        if(data.contains("@")){ //Contains other panels
            String[] arr = data.split("@");
            String panelID = arr[0];
            String labelData = arr[1];
            Panel panel = PanelManager.panelsDict.get(panelID);
            if(panel != null)
                panel.attachLabel(labelData);
            return;
        }

        // The spec looks like "bone=text|asset=fontId|width=200|verticalLineSpacing=10|scale=1".
        // The first entry gives the bone and the label text, and every entry, the first included,
        // also fills the option dictionary.
        String actualData = data;
        String[] arr = actualData.split("\\|");

        DictionaryKeyValueTyped<String, String> dict = new DictionaryKeyValueTyped<String, String>();
        String boneId = arr[0];
        for (int i = 0; i < arr.length; i++) {
            String arr1 = arr[i];
            String[] data1 = arr1.split("=");
            dict.put(data1[0], data1[1]);
        }
        // The font is taken from the fonts registered during asset loading; without an "asset"
        // option the label gets a null font.
        GameFont font = null;
        if (dict.containsKey("asset")) {
            String fontID = dict.get("asset");
            Asset fontAsset = PanelManager.globalFontDict.get(fontID);
            font = fontAsset.gameFont;
        }

        //text pos
        String boneIdWithText = boneId.split("=")[0];
        // Text is everything between the first and second '=', so label text cannot contain '=' or
        // '|'.
        String text = boneId.split("=")[1];

        // Defaults are a width of 200, line spacing of 10 and a scale of 1.
        int width = Integer.parseInt(dict.get("width", "200"));
        int verticalLineSpacing = Integer.parseInt(dict.get("verticalLineSpacing", "10"));
        float scale = Float.parseFloat(dict.get("scale", "1f"));
        BoneRI boneRI = animation.skeleton.findBone(boneIdWithText);
        Label label = new Label(font, this, text, boneRI, width, verticalLineSpacing, scale);
        // Keyed by the bone object, so relabelling a bone replaces its previous label.
        labelDictionaryKeyValue.put(boneRI, label);
    }

    /**
     * Only recurses into children; no panel-level work happens here.
     */
    public void setSelector() {
        for (int i = 0; i < children.size(); i++) {
            children.elementAt(i).setSelector();
        }
    }
    /**
     * Entering stores the tool's editor for update and paint. Leaving resets the skeleton and
     * restarts the panel through onStart, so it needs a skeleton asset.
     */
    public void setInspectMode(boolean b, IAssetEditor assetEditor) {
        this.isInspectMode = b;
        this.assetEditor = assetEditor;
        if(!b)
        {
            animation.skeleton.setToSetupPose();
            animation.clearTracks();
            onStart();
        }
    }

    private boolean isInspectMode;
    private IAssetEditor assetEditor;
    /**
     * Creates the shared dictionaries when they are null and leaves every instance collection
     * null.
     */
    public Panel(){
        if(prices == null)
            prices = new DictionaryKeyValueTypedConcurrent<String, String>();
        if(runtimeVariables == null)
        runtimeVariables = new DictionaryKeyValueTypedConcurrent<String, String>();
    }
    /**
     * Hit-tests taps against the skeleton's bounding boxes; it exists only for skeleton panels.
     */
    private CollisionSpineRI collisionSpine;

    /**
     * Name hash of the animation started by a click or entry action, 0 when none; a nonzero click
     * value blocks input until that animation completes.
     */
    private int CLICK_ANIM = 0;
    private int ENTRY_ANIM = 0;
    /**
     * Children made visible by actions since the last onStart; isActive on a child checks this
     * list.
     */
    private ArrayList<Panel> activeChildren;
    private boolean hidden;

    /**
     * Loaded before this panel's own asset, so fonts are registered before labels need them.
     */
    private ArrayList<JSONObject> additionalAssetsToLoad;
    public void addAdditionalAssetToLoad(JSONObject assetData) {
        additionalAssetsToLoad.addElement(assetData);
    }

    /**
     * Set when a panel has no asset data, so isLoaded treats it as ready without an asset.
     */
    private boolean noAsset;
    /**
     * Applies position edits from the tool. "default" is parsed into the info currently selected,
     * then the spot choice and bone anchors are refreshed for the whole subtree.
     */
    public void onPositionUpdated(JSONObject data) {
        try {
            if (data.has("default")) {
                parsePositionString(data.getString("default"), panelPositionInfo);
            }
            if (data.has("spotPositions")) {
                JSONObject posData = data.getJSONObject("spotPositions");
                Iterator<String> iterator = posData.keys();
                while (iterator.hasNext()) {
                    String spotId = iterator.next();
                    PanelPositionInfo positionInfo = new PanelPositionInfo();
                    parsePositionString(posData.getString(spotId), positionInfo);
                    spotPositions.put(spotId, positionInfo);
                }
            }
            // Re-selecting after parsing lets a newly added spot entry take effect at once, and
            // the bone lookup then uses the new bone names.
            checkAndSetCurrentPositionObject();
            checkAndSetParentBone();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
