/*
 * Holds one conditional rule of a data-driven panel: a list of conditions and rows of
 * comma-separated command strings parsed from JSON. Callers ask it to check its conditions against
 * a panel, and for clicks also against the clicked element name. When every check passes,
 * executeActions sends each command, by the name before its first colon, to a method on the target
 * panel or to a global manager. Commands marked @onWatchAdComplete are queued on the panel's
 * watch-ad list at run time. Commands marked @onAnimComplete are skipped at run time;
 * setOnAnimCompleteActions files them under the anim command that comes before them.
 */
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

public class Action {
    public static final String START = "start";
    public static final String STOP = "stop";
    public static final String ATTACH_LABEL = "attachLabel";
    /**
     * Conditions split from the JSON condition text on semicolons, with all spaces removed; every
     * entry must pass for the commands to run.
     */
    protected String[] conditions;
    /**
     * One row per JSON actions entry, each row being that entry split on commas into single
     * commands of the form name:argument.
     */
    protected String[][] actions;

    /**
     * Panel the commands act on; the JSON constructor leaves it null, and executeActions then
     * falls back to the panel the caller passes in.
     */
    private Panel actualPanelToPerformActionOn;
    /**
     * Set only by the callback constructor, linking an on-anim-complete callback to the action
     * whose anim command it follows.
     */
    public Action parentAction;

    public static String TYPE_INIT = "init";
    public static String TYPE_UPDATE = "update";
    /**
     * Same string as START, so an entry event type and the start command share the value start.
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

    private Action(Panel panel, String[] conditions, String[][] actions) {
        this.actualPanelToPerformActionOn = panel;
        this.conditions = conditions;
        this.actions = actions;
    }

    /**
     * Builds an anim-complete callback that remembers its parent action; setOnAnimCompleteActions
     * passes it no conditions and one command.
     */
    private Action(Action action, Panel panel, String[] conditions, String[][] actions) {
        this.parentAction = action;
        this.actualPanelToPerformActionOn = panel;
        this.conditions = conditions;
        this.actions = actions;
    }

    /**
     * The given panel only receives asset and price pre-loading requests here and is not stored as
     * the target panel.
     */
    public Action(Panel panel, JSONObject jsonObject) throws JSONException {
        String conditionText = jsonObject.getString("condition");
        String[] conditions = conditionText.split(";");
        this.conditions = new String[conditions.length];
        for (int i = 0; i < conditions.length; i++) {
            this.conditions[i] = conditions[i].replace(" ", "");
        }

        JSONArray actionEntries = jsonObject.getJSONArray("actions");
        this.actions = new String[actionEntries.length()][];

        for (int i = 0; i < actionEntries.length(); i++) {
            String entry = actionEntries.getString(i);
            // Spaces are stripped from every entry except those containing showMessage (which also
            // matches showMessageQueue) or attachLabel, where replacing a space with a space
            // leaves message text as written.
            String currentAction = entry.replace(" ", entry.contains("showMessage") || entry.contains(ATTACH_LABEL) ? " " : "");
            String[] commands = currentAction.split(",");
            this.actions[i] = commands;

            // An exception here stops pre-loading for the rest of this entry's commands only; the
            // row itself is already stored above.
            try {
                for (int j = 0; j < commands.length; j++) {
                    boolean isLabelWithAsset = commands[j].contains(ATTACH_LABEL) && commands[j].contains("|asset=");
                    boolean isMessageQueueWithAsset = commands[j].contains("showMessageQueue") && commands[j].contains("|asset=");
                    if (isLabelWithAsset || isMessageQueueWithAsset) {
                        // The asset key is the text after the first equals sign of the last pipe
                        // segment, so attachLabel:title=Hi|asset=font1 asks the panel to also load
                        // the assetsDict entry for font1.
                        String[] splittedStr = commands[j].split("\\|");
                        panel.addAdditionalAssetToLoad(PanelManager.assetsDict.get(splittedStr[splittedStr.length - 1].split("=")[1]));

                    }

                    // Pre-cache the price of the IAP id referenced by a $price$ placeholder
                    if (commands[j].contains("$price$")) {
                        // Takes the argument after the first colon and keeps its first pipe
                        // segment. With $price$ shortened to a single dollar sign, the text after
                        // that segment's first equals sign goes to the panel's price cache.
                        String[] firstSegmentParts = commands[j].replace("$price$", "$").split(":")[1].split("\\|")[0].split("=");
                        try {
                            // A failed price lookup is printed and does not stop the scan of the
                            // remaining commands.
                            panel.cacheIAPIdPrice(firstSegmentParts[1]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false without running anything when a condition fails; otherwise runs every command
     * with the click type and returns true.
     */
    public boolean evaluateClickConditionAndPerformAction(Panel panel, String clickedName) {
        if (!areConditionsSatisfied(panel, clickedName)) {
            return false;
        }
        executeActions(panel, TYPE_CLICK);
        return true;
    }

    /**
     * Conditions mentioning collisionRect are matched against the clicked element name. The full
     * panel-level check also runs on each pass. With no conditions the loop is skipped and the
     * result is true.
     */
    private boolean areConditionsSatisfied(Panel panel, String clickedName) {
        for (int i = 0; i < this.conditions.length; i++) {
            if (this.conditions[i].contains("collisionRect") && !Conditions.isConditionSaftisfied(this.conditions[i], clickedName)) {
                return false;
            }
            if (!areConditionsSatisfied(panel)) {
                return false;
            }
        }
        return true;
    }

    public boolean evaluateConditionAndPerformAction(Panel panel, String actionType) {
        boolean areConditionsSatisfied = areConditionsSatisfied(panel);
        // Trigger events are also refused once the panel is expired; other event types ignore
        // expiry.
        boolean passesExpiryCheck = !actionType.equals(TYPE_TRIGGER) || !panel.isExpired();
        if (!areConditionsSatisfied || !passesExpiryCheck) {
            return false;
        }
        // An exception thrown by a command is swallowed and still reported as true, so callers
        // cannot tell a partly run rule from a complete one.
        try {
            executeActions(panel, actionType);
            return true;
        } catch (Exception unused) {
            return true;
        }
    }

    /**
     * Every condition must pass against the panel; an empty condition list passes.
     */
    private boolean areConditionsSatisfied(Panel panel) {
        for (int i = 0; i < this.conditions.length; i++) {
            if (!Conditions.isConditionSaftisfied(panel, this.conditions[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs rows and commands in stored order. Each command is split on colons, and only the second
     * piece is used as the argument, so text after a second colon is not passed on.
     */
    private void executeActions(Panel panel, String actionType) {
        Panel targetPanel = this.actualPanelToPerformActionOn;
        if (targetPanel == null) {
            targetPanel = panel;
        }
        for (int i = 0; i < this.actions.length; i++) {
            String[] commands = this.actions[i];
            for (int j = 0; j < commands.length; j++) {
                String command = commands[j];
                String[] commandParts = command.split(":");
                String commandName = commandParts[0];
                String argument = commandParts.length > 1 ? commandParts[1] : "";
                // Commands whose argument carries @onAnimComplete are skipped here;
                // setOnAnimCompleteActions files them as callbacks for their anim instead.
                boolean isAnimCompleteCallback = argument.contains("@onAnimComplete");

                if (!isAnimCompleteCallback) {
                    if (command.contains("@onWatchAdComplete")) {
                        // The marker is stripped, and the command is wrapped in a condition-free
                        // action on the target panel's watch-ad-complete list instead of being run
                        // now.
                        Action action = new Action(targetPanel, new String[0], new String[][]{new String[]{command.replace("@onWatchAdComplete", "")}});
                        targetPanel.actionsOnWatchAdComplete.addElement(action);
                    } else {
                        // A name containing # is handed whole to setConditionalVariable; the
                        // argument part is not passed.
                        if (commandName.contains("#")) {
                            targetPanel.setConditionalVariable(commandName);
                        } else {
                            switch (commandName) {
                                case ATTACH_LABEL:
                                    targetPanel.attachLabel(argument);
                                    break;
                                case FULLFILL:
                                    targetPanel.performFullfillAction(argument);
                                    break;
                                case SAVE_STORAGE:
                                    targetPanel.performStorageAction(argument);
                                    break;
                                case FINISH:
                                    targetPanel.performFinishAction(argument);
                                    break;
                                case IAP:
                                    targetPanel.performIAPAction(argument);
                                    break;
                                case IAP_CONSUMABLE:
                                    targetPanel.performConsumableIAPAction(argument);
                                    break;
                                case WATCH_AD:
                                    targetPanel.performWatchAdAction();
                                    break;
                                // shift and updateAll share the same panel handler.
                                case SHIFT:
                                case UPDATE_ALL:
                                    targetPanel.performShiftAction(argument);
                                    break;
                                case ANIM:
                                    // Passes this action and the event type along with the anim
                                    // argument.
                                    targetPanel.performAnimAction(this, argument, actionType);
                                    break;
                                case ANIM_LOOPED:
                                    targetPanel.performLoopAnimAction(argument);
                                    break;
                                case PULL_PACK:
                                    targetPanel.performPullPackAction(argument);
                                    break;
                                case PLAY_SOUND:
                                    targetPanel.playSound(argument);
                                    break;
                                case SHOW_MESSAGE:
                                    targetPanel.showMessage(argument);
                                    break;
                                case HIDE:
                                    // The argument is parsed as a boolean, so any text other than
                                    // true (ignoring case) gives false.
                                    PanelManager.setOtherPanelsVisibility(targetPanel, Boolean.parseBoolean(argument));
                                    break;
                                case FULLFILL_REMOTE:
                                    targetPanel.performFullfillActionRemote(argument);
                                    break;
                                case NOTIFY_CLIENT:
                                    targetPanel.performNotifyAction(argument);
                                    break;
                                case START:
                                    targetPanel.start(argument);
                                    break;
                                case STOP:
                                    targetPanel.stop(argument);
                                    break;
                                case PLAY_CONFETTI:
                                    try {
                                        BurstingConfettiGeneratorTimeBased burstingConfettiGeneratorTimeBased = BurstingConfettiGeneratorTimeBased.getInstance();
                                        DictionaryKeyValueTyped confettiSettings = new DictionaryKeyValueTyped();
                                        // Settings are pipe-separated name-value pairs joined by a
                                        // dash. For example, topLeftCount-8|scale-1.5 sets two
                                        // values, and the rest keep their defaults of 5 per corner
                                        // and scale 1.
                                        for (String setting : argument.isEmpty() ? new String[0] : argument.split("\\|")) {
                                            String[] settingParts = setting.split("-");
                                            confettiSettings.put(settingParts[0], settingParts[1]);
                                        }
                                        burstingConfettiGeneratorTimeBased.setMetaData(Integer.parseInt((String) confettiSettings.get("topLeftCount", "5")), Integer.parseInt((String) confettiSettings.get("topRightCount", "5")), Integer.parseInt((String) confettiSettings.get("bottomLeftCount", "5")), Integer.parseInt((String) confettiSettings.get("bottomRightCount", "5")), Float.parseFloat((String) confettiSettings.get("scale", "1")));
                                        // The burst starts on the shared instance with the fixed
                                        // arguments true and 3.0. Any parse failure skips it and
                                        // only prints the trace.
                                        BurstingConfettiGeneratorTimeBased.getInstance().playConfetti(true, 3.0f);
                                        break;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        break;
                                    }
                                case SHOW_PROMO:
                                    // showPromo:true clears the hide flag, and any other argument
                                    // sets it.
                                    PromoAnimationManager.setHidePromo(!Boolean.parseBoolean(argument));
                                    break;
                                case SHOW_MESSAGE_QUEUE:
                                    try {
                                        String fontAssetName = "";
                                        DictionaryKeyValueTyped messageSettings = new DictionaryKeyValueTyped();
                                        // Each pipe segment is a key and value joined by dashes. A
                                        // value of posX or posY is replaced by the panel's
                                        // position relative to its parent.
                                        for (String segment : argument.split("\\|")) {
                                            String[] segmentParts = segment.split("-");
                                            if (segmentParts.length >= 2) {
                                                if (segmentParts[1].equals("posX")) {
                                                    segmentParts[1] = (targetPanel.getPositionRelativeToParentX() + "");
                                                } else if (segmentParts[1].equals("posY")) {
                                                    segmentParts[1] = (targetPanel.getPositionRelativeToParentY() + "");
                                                }
                                                // A third piece comes from a dash inside the value.
                                                // For example, speedY--5 splits into speedY, empty
                                                // and 5 and is stored as -5, while x-10-posX is
                                                // stored as posX-10.
                                                if (segmentParts.length > 2) {
                                                    if (segmentParts[2].equals("posX") || segmentParts[2].equals("posY")) {
                                                        segmentParts[1] = segmentParts[2] + "-" + segmentParts[1];
                                                    } else {
                                                        segmentParts[1] = "-" + segmentParts[2];
                                                    }
                                                }
                                                messageSettings.put(segmentParts[0], segmentParts[1]);
                                            } else if (segmentParts[0].contains("asset")) {
                                                fontAssetName = segmentParts[0].split("=")[1];
                                            }
                                        }

                                        GameFont gameFont = PanelManager.globalFontDict.get(fontAssetName).gameFont;
                                        String message = (String) messageSettings.get("message", "Message missing");
                                        int time = Integer.parseInt((String) messageSettings.get("time", "2800"));
                                        String x = (String) messageSettings.get("x");
                                        String y = (String) messageSettings.get("y");
                                        // speedY is negated after parsing, so speedY--5 ends up as
                                        // 5. speedY and lerpDist have no default here, unlike
                                        // message, time and scale.
                                        float speedY = -Float.parseFloat((String) messageSettings.get("speedY"));
                                        float scale = Float.parseFloat((String) messageSettings.get("scale", "1"));
                                        int lerpDist = Integer.parseInt((String) messageSettings.get("lerpDist"));
                                        targetPanel.showMessageQueue(gameFont, message, time, x, y, speedY, scale, lerpDist);
                                        break;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        break;
                                    }
                                case LOG_EVENT:
                                    try {
                                        DictionaryKeyValueTyped eventParams = new DictionaryKeyValueTyped();
                                        // Each segment is key=value; a value containing dollar
                                        // signs names a panel variable, and that variable's
                                        // current value is logged instead.
                                        for (String segment : argument.split("\\|")) {
                                            String[] keyValue = segment.split("=");
                                            String key = keyValue[0];
                                            String value = keyValue[1];
                                            if (value.contains("$")) {
                                                String variableName = value.replace("$", "");
                                                String defaultValue = "NA";
                                                // For names containing str_ and a dash, the part
                                                // after the dash is the fallback: $str_pack-none$
                                                // reads variable str_pack with default none. Other
                                                // names fall back to NA.
                                                if (variableName.contains("str_") && variableName.contains("-")) {
                                                    String[] variableParts = variableName.split("-");
                                                    variableName = variableParts[0];
                                                    defaultValue = variableParts[1];
                                                }
                                                value = targetPanel.getValueForVariable(variableName, defaultValue);
                                            }
                                            eventParams.put(key, value);
                                        }
                                        String eventName = (String) eventParams.get("eventName");
                                        // eventName is taken out of the parameters. The event is
                                        // logged only when eventName was present; otherwise no
                                        // analytics call is made.
                                        eventParams.remove("eventName");
                                        if (eventName != null) {
                                            // Parameters are copied key by key into the map type
                                            // that AnalyticsManager takes.
                                            com.taltavik.riextensions.utilities.DictionaryKeyValue analyticsParams = new com.taltavik.riextensions.utilities.DictionaryKeyValue();
                                            Object[] allKeys = eventParams.getAllKeys();
                                            for (int k = 0; k < allKeys.length; k++) {
                                                analyticsParams.put(allKeys[k], eventParams.get((String) allKeys[k]));
                                            }
                                            // Debug feedback: the event is printed, and off
                                            // desktop it is also shown as a toast with duration
                                            // 6000.
                                            if (PanelManager.showToasts) {
                                                System.out.println("LogEvent :" + eventName + "Params :" + eventParams.toString());
                                                if (Gdx.app.getType() != Application.ApplicationType.Desktop) {
                                                    Utility.showToast("Logging Event: " + eventName + ", Params: " + eventParams.toString(), 6000);
                                                }
                                            }
                                            AnalyticsManager.logExtensionEvent(eventName, analyticsParams, false);
                                            break;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        break;
                                    }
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
        Panel animTargetPanel = panel;
        String animName = null;
        for (int i = 0; i < this.actions.length; i++) {
            int j = 0;
            while (j < this.actions[i].length) {
                String command = this.actions[i][j];
                if (command.contains("@onAnimComplete")) {
                    String callbackCommand = command.replace("@onAnimComplete", "");
                    // A callback with no anim before it shows an Anim not set dialog but is still
                    // registered, with the anim name still null.
                    if (animName == null) {
                        ExtensionGDX.gameClientInterface.showOptionsDialogue("Anim not set", "Anim not set for callback", false, new DialogBoxButtonInfo("Ok"));
                    }
                    // Callbacks are stored per panel, keyed first by this action and then by the
                    // hashed anim name, and appended to any list already there.
                    if (animTargetPanel.actionsOnAnimComplete.get(this) == null) {
                        animTargetPanel.actionsOnAnimComplete.put(this, new DictionaryKeyValueTyped());
                    }
                    ArrayList callbacks = animTargetPanel.actionsOnAnimComplete.get(this).get(PlatformService.getHashCode(animName));
                    if (callbacks == null) {
                        callbacks = new ArrayList();
                    }
                    // The callback is bound to the panel passed in, not to the anim's target
                    // panel, and records this action as its parent.
                    callbacks.addElement(new Action(this, panel, new String[0], new String[][]{new String[]{callbackCommand}}));
                    animTargetPanel.actionsOnAnimComplete.get(this).put(PlatformService.getHashCode(animName), callbacks);
                }
                // Remember the most recent anim (and its target panel) for following callbacks
                if (command.split(":")[0].equals(ANIM)) {
                    // Checked after the callback step, so an anim command that itself carries the
                    // marker is filed under the previous anim and then becomes the current one.
                    // Example: anim:open followed by playSound:ding@onAnimComplete files
                    // playSound:ding under open on this panel.
                    String animCommand = command.replace("@onAnimComplete", "");
                    if (!animCommand.contains("@")) {
                        animName = animCommand.split(":")[1];
                        animTargetPanel = panel;
                    } else {
                        // The form panelId@animName switches later callbacks to that panel's
                        // table, found in panelsDict.
                        String[] panelAndAnim = animCommand.split(":")[1].split("@");
                        String panelId = panelAndAnim[0];
                        animName = panelAndAnim[1];
                        animTargetPanel = PanelManager.panelsDict.get(panelId);
                    }
                }
                j++;
            }
        }
    }
}
