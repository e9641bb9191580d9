package com.taltavik.DynamicPanels;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.taltavik.ext_gamemanager.DialogBoxButtonInfo;
import com.taltavik.ext_gamemanager.ExtensionGDX;
import com.taltavik.ext_gamemanager.GameFont;
import com.taltavik.ext_gamemanager.PlatformService;
import com.taltavik.riextensions.admanager.promoanims.PromoAnimationManager;
import com.taltavik.riextensions.analytics.AnalyticsManager;
import com.taltavik.riextensions.utilities.ArrayList;
import com.taltavik.riextensions.utilities.Utility;
import com.taltavik.riextensions.analytics.analyticsri.collections.DictionaryKeyValueTyped;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One rule of a panel: every condition must hold, then each command in "actions" runs in order.
 * Each actions entry is a comma-separated list of "name:argument" commands.
 */
public class Action {
    public static final String START = "start";
    public static final String STOP = "stop";
    public static final String ATTACH_LABEL = "attachLabel";
    protected String[] conditions;
    protected String[][] actions;

    /**
     * When null, actions run on the panel passed to the evaluate methods.
     */
    private Panel actualPanelToPerformActionOn;
    /**
     * Set only for callback actions built in setOnAnimCompleteActions.
     */
    public Action parentAction;

    public static String TYPE_INIT = "init";
    public static String TYPE_UPDATE = "update";
    /**
     * Same string as START.
     */
    public static String TYPE_ENTRY = "start";
    public static String TYPE_EXIT = "exit";
    public static String TYPE_CLICK = "click";
    public static String TYPE_EXPIRE = "expire";
    public static String TYPE_CLEANUP = "cleanup";
    public static String TYPE_ON_ANIM_COMPLETE = "onAnimComplete";
    public static String TYPE_WATCH_AD_COMPLETE = "onWatchAdComplete";
    public static String TYPE_IDLE = "idle";
    public static String TYPE_TRIGGER = "trigger";

    public static final String SHIFT = "shift";
    public static final String UPDATE_ALL = "updateAll";
    public static final String HIDE = "hideOtherPanels";
    public static final String ANIM = "anim";
    public static final String ANIM_LOOPED = "animLooped";
    public static final String IAP = "iap";
    public static final String IAP_CONSUMABLE = "iapConsumable";
    public static final String WATCH_AD = "watchAd";
    public static final String FULLFILL = "fulfill";
    public static final String FINISH = "finish";
    public static final String SAVE_STORAGE = "saveStorage";
    public static final String SHOW_MESSAGE = "showMessage";
    public static final String SHOW_MESSAGE_QUEUE = "showMessageQueue";
    public static final String FULLFILL_REMOTE = "fulfillRemote";
    public static final String NOTIFY_CLIENT = "notifyClient";
    public static final String PLAY_CONFETTI = "playConfetti";
    public static final String SHOW_PROMO = "showPromo";
    public static final String PULL_PACK = "pullPack";
    public static final String LOG_EVENT = "logEvent";
    public static final String PLAY_SOUND = "playSound";

    /**
     * Used for single deferred commands. An empty conditions array makes every condition check
     * pass.
     */
    private Action(Panel panel, String[] conditions, String[][] actions) {
        this.actualPanelToPerformActionOn = panel;
        this.conditions = conditions;
        this.actions = actions;
    }

    private Action(Action action, Panel panel, String[] conditions, String[][] actions) {
        this.parentAction = action;
        this.actualPanelToPerformActionOn = panel;
        this.conditions = conditions;
        this.actions = actions;
    }

    public Action(Panel panel, JSONObject jsonObject) throws JSONException {
        String actionConditionAt = jsonObject.getString("condition");
        // For example, "a == 1; b" becomes "a==1" and "b".
        String[] conditions = actionConditionAt.split(";");
        this.conditions = new String[conditions.length];
        for (int i = 0; i < conditions.length; i++) {
            String condition = conditions[i];
            this.conditions[i] = condition.replace(" ", "");
        }

        JSONArray actionActionsAt = jsonObject.getJSONArray("actions");
        this.actions = new String[actionActionsAt.length()][];

        for (int i = 0; i < actionActionsAt.length(); i++) {
            String limitedString = actionActionsAt.getString(i);
            // Spaces are kept only in entries mentioning showMessage (which includes
            // showMessageQueue) or attachLabel, because those carry display text. Text still
            // cannot contain commas, since the entry is split on them next.
            String currentAction = limitedString.replace(" ", limitedString.contains("showMessage") || limitedString.contains(ATTACH_LABEL) ? " " : "");
            String[] array = currentAction.split(",");
            // Stored before the asset and price scan, so a malformed command below is still kept
            // and executed later.
            this.actions[i] = array;

            try {
                for (int j = 0; j < array.length; j++) {
                    // The asset name is taken from the last "|" segment. For example,
                    // "attachLabel:bone=Hi|asset=font1" loads "font1" from
                    // PanelManager.assetsDict, so the asset segment must come last.
                    boolean z = array[j].contains(ATTACH_LABEL) && array[j].contains("|asset=");
                    boolean z2 = array[j].contains("showMessageQueue") && array[j].contains("|asset=");
                    if (z || z2) {
                        String[] splittedStr = array[j].split("\\|");
                        panel.addAdditionalAssetToLoad(PanelManager.assetsDict.get(splittedStr[splittedStr.length - 1].split("=")[1]));

                    }

                    // Pre-cache the price of the IAP id referenced by a $price$ placeholder
                    if (array[j].contains("$price$")) {
                        // For example, "attachLabel:bone=com.pack|text=$price$" gives
                        // "bone=com.pack" as the first segment after the colon, and "com.pack" is
                        // cached.
                        String[] ss3 = array[j].replace("$price$", "$").split(":")[1].split("\\|")[0].split("=");
                        try {
                            panel.cacheIAPIdPrice(ss3[1]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Click rules fire only when collision-rect conditions match the clicked name and the whole
     * condition list holds for the panel.
     */
    public boolean evaluateClickConditionAndPerformAction(Panel panel, String str) {
        if (!areConditionsSatisfied(panel, str)) {
            return false;
        }
        executeActions(panel, TYPE_CLICK);
        return true;
    }

    private boolean areConditionsSatisfied(Panel panel, String str) {
        for (int i = 0; i < this.conditions.length; i++) {
            if (this.conditions[i].contains("collisionRect") && !Conditions.isConditionSaftisfied(this.conditions[i], str)) {
                return false;
            }
            // Runs on every iteration, so every condition, collision-rect ones included, must also
            // pass the panel check.
            if (!areConditionsSatisfied(panel)) {
                return false;
            }
        }
        return true;
    }

    public boolean evaluateConditionAndPerformAction(Panel panel, String str) {
        boolean areConditionsSatisfied = areConditionsSatisfied(panel);
        // Only trigger rules are refused once the panel has expired; other types run regardless.
        boolean z = !str.equals(TYPE_TRIGGER) || !panel.isExpired();
        if (!areConditionsSatisfied || !z) {
            return false;
        }
        try {
            executeActions(panel, str);
            return true;
        } catch (Exception unused) {
            return true;
        }
    }

    private boolean areConditionsSatisfied(Panel panel) {
        for (int i = 0; i < this.conditions.length; i++) {
            if (!Conditions.isConditionSaftisfied(panel, this.conditions[i])) {
                return false;
            }
        }
        return true;
    }

    private void executeActions(Panel panel, String str) {
        Panel panel2 = this.actualPanelToPerformActionOn;
        if (panel2 == null) {
            panel2 = panel;
        }
        for (int i = 0; i < this.actions.length; i++) {
            String[] strArr = this.actions[i];
            for (int i2 = 0; i2 < strArr.length; i2++) {
                String str2 = strArr[i2];
                String[] split = str2.split(":");
                String str3 = split[0];
                String str4 = split.length > 1 ? split[1] : "";
                boolean contains = str4.contains("@onAnimComplete");

                if (!contains) {
                    if (str2.contains("@onWatchAdComplete")) {
                        // The command is deferred rather than run. Every execution of this rule
                        // appends another deferred action.
                        Action action = new Action(panel2, new String[0], new String[][]{new String[]{str2.replace("@onWatchAdComplete", "")}});
                        panel2.actionsOnWatchAdComplete.addElement(action);
                    } else {
                        if (str3.contains("#")) {
                            // The whole name is passed, and any argument after the colon is
                            // ignored.
                            panel2.setConditionalVariable(str3);
                        } else {
                            switch (str3) {
                                case ATTACH_LABEL:
                                    panel2.attachLabel(str4);
                                    break;
                                case FULLFILL:
                                    panel2.performFullfillAction(str4);
                                    break;
                                case SAVE_STORAGE:
                                    panel2.performStorageAction(str4);
                                    break;
                                case FINISH:
                                    panel2.performFinishAction(str4);
                                    break;
                                case IAP:
                                    panel2.performIAPAction(str4);
                                    break;
                                case IAP_CONSUMABLE:
                                    panel2.performConsumableIAPAction(str4);
                                    break;
                                case WATCH_AD:
                                    panel2.performWatchAdAction();
                                    break;
                                case SHIFT:
                                // Both names share one handler.
                                case UPDATE_ALL:
                                    panel2.performShiftAction(str4);
                                    break;
                                case ANIM:
                                    panel2.performAnimAction(this, str4, str);
                                    break;
                                case ANIM_LOOPED:
                                    panel2.performLoopAnimAction(str4);
                                    break;
                                case PULL_PACK:
                                    panel2.performPullPackAction(str4);
                                    break;
                                case PLAY_SOUND:
                                    panel2.playSound(str4);
                                    break;
                                case SHOW_MESSAGE:
                                    panel2.showMessage(str4);
                                    break;
                                case HIDE:
                                    // Any argument other than "true", in any case, makes the value
                                    // false.
                                    PanelManager.setOtherPanelsVisibility(panel2, Boolean.parseBoolean(str4));
                                    break;
                                case FULLFILL_REMOTE:
                                    panel2.performFullfillActionRemote(str4);
                                    break;
                                case NOTIFY_CLIENT:
                                    panel2.performNotifyAction(str4);
                                    break;
                                case START:
                                    panel2.start(str4);
                                    break;
                                case STOP:
                                    panel2.stop(str4);
                                    break;
                                case PLAY_CONFETTI:
                                    try {
                                        BurstingConfettiGeneratorTimeBased burstingConfettiGeneratorTimeBased = BurstingConfettiGeneratorTimeBased.getInstance();
                                        DictionaryKeyValueTyped dictionaryKeyValue = new DictionaryKeyValueTyped();
                                        // For example, "topLeftCount-3|scale-1.5". Missing counts
                                        // default to 5 and scale defaults to 1. A count cannot be
                                        // negative because "-" is the separator. A malformed pair
                                        // skips the confetti entirely.
                                        for (String str5 : str4.isEmpty() ? new String[0] : str4.split("\\|")) {
                                            String[] split2 = str5.split("-");
                                            dictionaryKeyValue.put(split2[0], split2[1]);
                                        }
                                        burstingConfettiGeneratorTimeBased.setMetaData(Integer.parseInt((String) dictionaryKeyValue.get("topLeftCount", "5")), Integer.parseInt((String) dictionaryKeyValue.get("topRightCount", "5")), Integer.parseInt((String) dictionaryKeyValue.get("bottomLeftCount", "5")), Integer.parseInt((String) dictionaryKeyValue.get("bottomRightCount", "5")), Float.parseFloat((String) dictionaryKeyValue.get("scale", "1")));
                                        BurstingConfettiGeneratorTimeBased.getInstance().playConfetti(true, 3.0f);
                                        break;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        break;
                                    }
                                case SHOW_PROMO:
                                    // "showPromo:true" un-hides promos.
                                    PromoAnimationManager.setHidePromo(!Boolean.parseBoolean(str4));
                                    break;
                                case SHOW_MESSAGE_QUEUE:
                                    try {
                                        String str6 = "";
                                        DictionaryKeyValueTyped dictionaryKeyValue2 = new DictionaryKeyValueTyped();
                                        // Segments are "key-value". A value of posX or posY
                                        // becomes the panel's position relative to its parent. A
                                        // double dash encodes a negative value: "speedY--3" splits
                                        // to "speedY", "", "3", giving "-3".
                                        for (String str7 : str4.split("\\|")) {
                                            String[] split3 = str7.split("-");
                                            if (split3.length >= 2) {
                                                if (split3[1].equals("posX")) {
                                                    split3[1] = (panel2.getPositionRelativeToParentX() + "");
                                                } else if (split3[1].equals("posY")) {
                                                    split3[1] = (panel2.getPositionRelativeToParentY() + "");
                                                }
                                                if (split3.length > 2) {
                                                    if (split3[2].equals("posX") || split3[2].equals("posY")) {
                                                        // For example, "x-20-posX" stores "posX-20".
                                                        split3[1] = split3[2] + "-" + split3[1];
                                                    } else {
                                                        split3[1] = "-" + split3[2];
                                                    }
                                                }
                                                dictionaryKeyValue2.put(split3[0], split3[1]);
                                            } else if (split3[0].contains("asset")) {
                                                str6 = split3[0].split("=")[1];
                                            }
                                        }

                                        GameFont gameFont = ((Asset) PanelManager.globalFontDict.get(str6)).gameFont;
                                        String str9 = (String) dictionaryKeyValue2.get("message", "Message missing");
                                        // Defaults are a time of 2800 and a scale of 1. speedY and
                                        // lerpDist have no fallback.
                                        int parseInt = Integer.parseInt((String) dictionaryKeyValue2.get("time", "2800"));
                                        String str10 = (String) dictionaryKeyValue2.get("x");
                                        String str11 = (String) dictionaryKeyValue2.get("y");
                                        // The sign is flipped, so a positive configured speedY is
                                        // passed as a negative speed.
                                        float parseFloat = -Float.parseFloat((String) dictionaryKeyValue2.get("speedY"));
                                        float parseFloat2 = Float.parseFloat((String) dictionaryKeyValue2.get("scale", "1"));
                                        int parseInt2 = Integer.parseInt((String) dictionaryKeyValue2.get("lerpDist"));
                                        panel2.showMessageQueue(gameFont, str9, parseInt, str10, str11, parseFloat, parseFloat2, parseInt2);
                                        break;
                                    } catch (Exception e2) {
                                        e2.printStackTrace();
                                        break;
                                    }
                                case LOG_EVENT:
                                    try {
                                        DictionaryKeyValueTyped dictionaryKeyValue3 = new DictionaryKeyValueTyped();
                                        String[] split4 = str4.split("\\|");
                                        for (String str12 : split4) {
                                            // Segments are "key=value". For example,
                                            // "eventName=pack_shown|coins=$coins$" resolves coins
                                            // through the panel.
                                            String[] split5 = str12.split("=");
                                            String str13 = split5[0];
                                            String str14 = split5[1];
                                            if (str14.contains("$")) {
                                                String replace = str14.replace("$", "");
                                                String str15 = "NA";
                                                // "$str_title-Shop$" looks up "str_title" with
                                                // "Shop" as the second argument. Otherwise "NA" is
                                                // passed.
                                                if (replace.contains("str_") && replace.contains("-")) {
                                                    String[] split6 = replace.split("-");
                                                    replace = split6[0];
                                                    str15 = split6[1];
                                                }
                                                str14 = panel2.getValueForVariable(replace, str15);
                                            }
                                            dictionaryKeyValue3.put(str13, str14);
                                        }
                                        String str16 = (String) dictionaryKeyValue3.get("eventName");
                                        // eventName is sent as the event name, not as a parameter.
                                        dictionaryKeyValue3.remove("eventName");
                                        if (str16 != null) {
                                            // The parameters are copied into the dictionary type
                                            // that AnalyticsManager accepts.
                                            com.taltavik.riextensions.utilities.DictionaryKeyValue dictionaryKeyValue4 = new com.taltavik.riextensions.utilities.DictionaryKeyValue();
                                            Object[] allKeys = dictionaryKeyValue3.getAllKeys();
                                            for (int i3 = 0; i3 < allKeys.length; i3++) {
                                                dictionaryKeyValue4.put(allKeys[i3], dictionaryKeyValue3.get((String) allKeys[i3]));
                                            }
                                            if (PanelManager.showToasts) {
                                                System.out.println("LogEvent :" + str16 + "Params :" + dictionaryKeyValue3.toString());
                                                if (Gdx.app.getType() != Application.ApplicationType.Desktop) {
                                                    Utility.showToast("Logging Event: " + str16 + ", Params: " + dictionaryKeyValue3.toString(), 6000);
                                                }
                                            }
                                            AnalyticsManager.logExtensionEvent(str16, dictionaryKeyValue4, false);
                                            break;
                                        }
                                    } catch (Exception e3) {
                                        e3.printStackTrace();
                                        break;
                                    }
                                    // Reached when no eventName was given, so nothing is logged.
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }

    public void setOnAnimCompleteActions(Panel panel) {
        Panel panel2 = panel;
        String str = null;
        for (int i = 0; i < this.actions.length; i++) {
            int i2 = 0;
            while (i2 < this.actions[i].length) {
                String str2 = this.actions[i][i2];
                if (str2.contains("@onAnimComplete")) {
                    String replace = str2.replace("@onAnimComplete", "");
                    if (str == null) {
                        ExtensionGDX.gameClientInterface.showOptionsDialogue("Anim not set", "Anim not set for callback", false, new DialogBoxButtonInfo("Ok"));
                    }
                    // Keyed first by this rule, then by the hash of the anim name.
                    if (((DictionaryKeyValueTyped) panel2.actionsOnAnimComplete.get(this)) == null) {
                        panel2.actionsOnAnimComplete.put(this, new DictionaryKeyValueTyped());
                    }
                    ArrayList arrayList = (ArrayList) ((DictionaryKeyValueTyped) panel2.actionsOnAnimComplete.get(this)).get(PlatformService.getHashCode(str));
                    if (arrayList == null) {
                        arrayList = new ArrayList();
                    }
                    // The callback is stored on the anim's target panel, but it runs on the panel
                    // passed in here.
                    arrayList.addElement(new Action(this, panel, new String[0], new String[][]{new String[]{replace}}));
                    ((DictionaryKeyValueTyped) panel2.actionsOnAnimComplete.get(this)).put(PlatformService.getHashCode(str), arrayList);
                }
                // Remember the most recent anim (and its target panel) for following callbacks
                if (str2.split(":")[0].equals(ANIM)) {
                    // The marker is removed first so that its "@" is not mistaken for a panel
                    // target.
                    String replace2 = str2.replace("@onAnimComplete", "");
                    if (!replace2.contains("@")) {
                        // "anim:open" targets anim "open" on the given panel.
                        str = replace2.split(":")[1];
                        panel2 = panel;
                    } else {
                        // "anim:popup@open" targets anim "open" on the panel registered as "popup"
                        // in PanelManager.panelsDict.
                        String[] split = replace2.split(":")[1].split("@");
                        String str3 = split[0];
                        str = split[1];
                        panel2 = PanelManager.panelsDict.get(str3);
                    }
                }
                i2++;
            }
        }
    }
}
