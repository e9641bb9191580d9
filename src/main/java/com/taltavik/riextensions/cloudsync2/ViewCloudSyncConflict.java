/*
 * Shows a Spine-animated prompt that lets the player settle a cloud-sync conflict by choosing
 * between two cards. The first card is filled from the JSON's currentData entries and the second
 * from cloudData. The panel plays its enter animation, then loops idle, and only while idle does a
 * pointer release on a button's bounding box start that button's click animation. Completion
 * callbacks drive the rest: a finished click records "device" or "cloud", logs it and plays the
 * exit, and the finished exit hands the choice to CloudSyncManager and removes the view. Each
 * update lays out the card texts again, and paintGUI draws them over the skeleton.
 */
package com.taltavik.riextensions.cloudsync2;

import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.utils.JsonValue;
import com.taltavik.ext_gamemanager.AnimationEventListener;
import com.taltavik.ext_gamemanager.ExtensionGDX;
import com.taltavik.ext_gamemanager.GameFont;
import com.taltavik.ext_gamemanager.GameView;
import com.taltavik.ext_gamemanager.PlatformService;
import com.taltavik.ext_gamemanager.Point;
import com.taltavik.multispine.ri_spine.BoneRI;
import com.taltavik.multispine.ri_spine.CollisionSpineRI;
import com.taltavik.multispine.ri_spine.SkeletonResourcesRI;
import com.taltavik.multispine.ri_spine.SpineSkeletonRI;
import com.taltavik.riextensions.ExtensionConstants;
import com.taltavik.riextensions.analytics.AnalyticsManager;
import com.taltavik.riextensions.analytics.analyticsri.collections.DictionaryKeyValueTyped;
import com.taltavik.riextensions.utilities.DictionaryKeyValue;
import com.taltavik.riextensions.utilities.Utility;

import java.io.IOException;
import java.util.ArrayList;

public class ViewCloudSyncConflict extends GameView implements AnimationEventListener {

    // ANIMATION HASH
    private int ANIM_BUTTON_1_CLICK;
    private int ANIM_BUTTON_2_CLICK;
    private int ANIM_PANEL_ENTER;
    private int ANIM_PANEL_IDLE;
    private int ANIM_PANEL_EXIT;

    // SCALE
    private float fontScale;

    // SPINE
    private final SkeletonResourcesRI skeletonResourcesRI;
    private SpineSkeletonRI spineSkeleton;
    private final int gameScreenWidth;
    private final int gameScreenHeight;
    /**
     * Bones are looked up by name once in the constructor: card bones anchor the spread text,
     * lastPlayed bones hold the Last Played line, and the panel bone's X scale sizes all painted
     * text.
     */
    private BoneRI card1Bone;
    private BoneRI card2Bone;
    private final BoneRI lastPlayed1Bone;
    private final BoneRI lastPlayed2Bone;
    private final BoneRI panelBone;
    /**
     * Hit-tests the skeleton's bounding boxes by name and is refreshed on every update so the
     * boxes follow the animated pose.
     */
    private CollisionSpineRI collisionSpineRI;

    // JSON
    private final JsonValue playerInfoJson;
    /**
     * Card texts are built once as "key value" strings. createStringPos works on copies, so these
     * lists stay complete for every later update.
     */
    private final ArrayList<String> card1TextList;
    private final ArrayList<String> card2TextList;
    /**
     * These are rebuilt on every update and stay null until the first update, which paintGUI
     * checks for.
     */
    private ArrayList<StringPosition> card1Strings;
    private ArrayList<StringPosition> card2Strings;

    // GAME FONT
    private GameFont gameFont;

    /**
     * Set to "device" or "cloud" when a button click animation completes, and read when the exit
     * animation completes. The exit only starts from those click branches, so the value is
     * assigned before the exit handler uses it.
     */
    private String selectedData;

    /**
     * Expects arguments to hold a "json" JsonValue with a playerInfo object whose currentData and
     * cloudData arrays contain objects with key and value fields.
     */
    public ViewCloudSyncConflict(DictionaryKeyValueTyped<String, Object> arguments) {
        super("ViewCloudSyncConflict", ExtensionConstants.VIEW_IDS.CLOUD_SYNC_CONFLICT_VIEW, arguments);

        // Animation names are kept as PlatformService hash codes, so completion callbacks and
        // currentAnimation() are compared as ints rather than strings.
        ANIM_BUTTON_1_CLICK = PlatformService.getHashCode("button1_click");
        ANIM_BUTTON_2_CLICK = PlatformService.getHashCode("button2_click");
        ANIM_PANEL_ENTER = PlatformService.getHashCode("panel_enter");
        ANIM_PANEL_IDLE = PlatformService.getHashCode("panel_idle");
        ANIM_PANEL_EXIT = PlatformService.getHashCode("panel_exit");
        
        fontScale = 1f;

        skeletonResourcesRI = new SkeletonResourcesRI("donotdelete/userPromptCloudSyncSkeleton", 0.8f);
        spineSkeleton = new SpineSkeletonRI(this, skeletonResourcesRI);
        // The enter animation does not loop, so its completion callback can switch to the idle
        // loop.
        spineSkeleton.setAnimation(ANIM_PANEL_ENTER, false);

        gameScreenWidth = ExtensionGDX.gameClientInterface.getGameScreenWidth();
        gameScreenHeight = ExtensionGDX.gameClientInterface.getGameScreenHeight();
        // Centers the skeleton using integer division; for example, a 1081-pixel-wide screen puts
        // it at x 540.
        spineSkeleton.skeleton.setX(gameScreenWidth / 2);
        spineSkeleton.skeleton.setY(gameScreenHeight / 2);
        spineSkeleton.updateFrame();
        spineSkeleton.updateFrame();

        // The card1, card2 and panel bones are used later without null checks, while a null
        // lastPlayed bone is skipped by createStringPos.
        card1Bone = spineSkeleton.skeleton.findBone("card1");
        card2Bone = spineSkeleton.skeleton.findBone("card2");
        lastPlayed1Bone = spineSkeleton.skeleton.findBone("lastPlayed1");
        lastPlayed2Bone = spineSkeleton.skeleton.findBone("lastPlayed2");
        panelBone = spineSkeleton.skeleton.findBone("panel");
        collisionSpineRI = new CollisionSpineRI(spineSkeleton.skeleton);

        playerInfoJson = ((JsonValue) arguments.get("json")).get("playerInfo");
        JsonValue currentDataJson = playerInfoJson.get("currentData");
        JsonValue cloudDataJson = playerInfoJson.get("cloudData");

        card1TextList = getStringArrayList(currentDataJson);
        card2TextList = getStringArrayList(cloudDataJson);

        // If loading fails, the error is only printed and gameFont stays null.
        try {
            gameFont = new GameFont("donotdelete/userPromptCloudSyncSkeleton/font/fonts");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes a shallow copy so createStringPos can remove a line without changing the list it was
     * given.
     */
    private ArrayList<String> copy(ArrayList<String> list) {
        ArrayList<String> copyList = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            copyList.add(list.get(i));
        }
        return copyList;
    }

    /**
     * Builds the positioned lines for one card. The first line containing "Last Played" is
     * attached to lastPlayedBone. The remaining lines share the card bone's world X and take Y
     * values that Utility spreads around the card's world Y, with 30f passed as the spacing. For
     * example, with three lines of which one is Last Played, one line goes on the bone and two are
     * laid out around the card center.
     */
    private ArrayList<StringPosition> createStringPos(ArrayList<String> textList, BoneRI card, BoneRI lastPlayedBone) {
        ArrayList<String> textListCopy = copy(textList);
        ArrayList<StringPosition> strings = new ArrayList<>();
        StringPosition p;

        // The "Last Played" line is pinned to its own bone; the rest are spread around the card's center
        if (lastPlayedBone != null) {
            for (int i = 0; i < textListCopy.size(); i++) {
                String text = textListCopy.get(i);
                if (text.contains("Last Played")) {
                    p = new StringPosition(text);
                    p.bone = lastPlayedBone;
                    strings.add(p);
                    // Removing during the loop works because the loop breaks at once, which also
                    // means only the first matching line is pinned.
                    textListCopy.remove(i);
                    break;
                }
            }
        }

        float[] positions = Utility.getEquiDistantPointsFromCenter(card.getWorldY(), textListCopy.size(), 30f);

        for (int i = 0; i < positions.length; i++) {
            p = new StringPosition(textListCopy.get(i));
            p.x = card.getWorldX();
            p.y = positions[i];
            strings.add(p);
        }

        return strings;
    }

    /**
     * Joins each entry's key and value with one space; for example, key "Level" and value "12"
     * give "Level 12". An empty array gives an empty list.
     */
    private ArrayList<String> getStringArrayList(JsonValue json) {
        int size = json.size;
        ArrayList<String> stringArrayList = new ArrayList<>();

        for (int i = 0; i < size; i++) {
            JsonValue j = json.get(i);
            String key = j.get("key").asString();
            String value = j.get("value").asString();
            String text = key + " " + value;
            stringArrayList.add(text);
        }

        return stringArrayList;
    }

    /**
     * Sends the chosen side together with the whole playerInfo JSON, serialized to a string.
     */
    private void userSelectedAnalytic(String data) {
        DictionaryKeyValue parameterJSON = new DictionaryKeyValue();
        parameterJSON.put("selectedData", data);
        parameterJSON.put("playerInfoJson", playerInfoJson.toString());

        AnalyticsManager.logExtensionEvent("cloudSyncConflictUserSelectedData", parameterJSON, false);
    }

    @Override
    public void animationEventOfSkeleton(int trackIndex, float normalisedTime, String eventName) {

    }

    @Override
    public void animationInterruptedOfSkeleton(int fromAnimation, int toAnimation) {

    }

    @Override
    public void animationStateCompleteOfFrameAnim(int trackIndex) {

    }

    /**
     * Each click branch sets selectedData before starting the exit animation, because the exit's
     * completion branch reads it.
     */
    @Override
    public void animationStateCompleteOfSkeleton(int animationName) {
        if (animationName == ANIM_PANEL_ENTER) spineSkeleton.setAnimation(ANIM_PANEL_IDLE, true);
        else if (animationName == ANIM_BUTTON_1_CLICK) {
            selectedData = "device";
            spineSkeleton.setAnimation(ANIM_PANEL_EXIT, false);
            userSelectedAnalytic(selectedData);
        } else if (animationName == ANIM_BUTTON_2_CLICK) {
            selectedData = "cloud";
            spineSkeleton.setAnimation(ANIM_PANEL_EXIT, false);
            userSelectedAnalytic(selectedData);
        } else if (animationName == ANIM_PANEL_EXIT) {
            // infoTable must hold a SendPrefsToCloudInfo under "sendPrefsInfo". The choice is
            // stored on it before CloudSyncManager is told, and the view removes itself last.
            SendPrefsToCloudInfo sendPrefsToCloudInfo = (SendPrefsToCloudInfo) infoTable.get("sendPrefsInfo");
            sendPrefsToCloudInfo.dataSelectedToResolveConflict = selectedData;
            CloudSyncManager.userSelectedData(sendPrefsToCloudInfo);
            ExtensionGDX.removeView();
        }
    }

    @Override
    public void deallocate() {
        gameFont.dispose();
        skeletonResourcesRI.dispose();
    }

    @Override
    public boolean keyPressed(int pointerKey) {
        return false;
    }

    @Override
    public boolean keyReleased(int pointerKey) {
        return false;
    }

    @Override
    public boolean onBackKey() {
        return false;
    }

    @Override
    public void paintGUI(PolygonSpriteBatch polygonSpriteBatch) {
        // Texts are drawn after the skeleton and collision overlay so they appear on top, scaled
        // with the panel as it animates.
        SpineSkeletonRI.paint(polygonSpriteBatch, spineSkeleton.skeleton);
        collisionSpineRI.paint(polygonSpriteBatch, Point.Zero);

        // The null check covers any paint that happens before the first update.
        for (int i = 0; card1Strings != null && i < card1Strings.size(); i++) {
            card1Strings.get(i).paint(polygonSpriteBatch, gameFont, panelBone.getScaleX());
        }

        for (int i = 0; card2Strings != null && i < card2Strings.size(); i++) {
            card2Strings.get(i).paint(polygonSpriteBatch, gameFont, panelBone.getScaleX());
        }
    }

    @Override
    public boolean pause() {
        return false;
    }

    @Override
    public boolean pointerDragged(int id, float x, float y) {
        return false;
    }

    @Override
    public boolean pointerPressed(int id, float x, float y) {
        return false;
    }

    @Override
    public boolean pointerReleased(int id, float x, float y) {
        // Input is ignored during the enter, click and exit animations, so a second choice cannot
        // start once a button animation is playing.
        if (spineSkeleton.currentAnimation() == ANIM_PANEL_IDLE) {
            String press = collisionSpineRI.getCollidedBoundingBox(x, y);

            if (press.equals("button1_box")) {
                spineSkeleton.setAnimation(ANIM_BUTTON_1_CLICK, false);
            } else if (press.equals("button2_box")) {
                spineSkeleton.setAnimation(ANIM_BUTTON_2_CLICK, false);
            }
        }
        return false;
    }

    @Override
    public boolean resume() {
        return false;
    }

    @Override
    public void update() {
        // Recomputed each update so the texts use the bones' current world positions as the panel
        // moves.
        card1Strings = createStringPos(card1TextList, card1Bone, lastPlayed1Bone);
        card2Strings = createStringPos(card2TextList, card2Bone, lastPlayed2Bone);

        // The game may supply its own layout for the card texts
        ArrayList<StringPosition> card1StringPositions = ExtensionGDX.gameClientInterface.getStringPositionsOnCloudSyncConflictView(card1TextList, true, spineSkeleton);
        if (card1StringPositions != null) card1Strings = card1StringPositions;

        ArrayList<StringPosition> card2StringPositions = ExtensionGDX.gameClientInterface.getStringPositionsOnCloudSyncConflictView(card2TextList, false, spineSkeleton);
        if (card2StringPositions != null) card2Strings = card2StringPositions;

        // Layout reads bone positions before the skeleton is advanced, and collision boxes are
        // then refreshed from the advanced pose.
        spineSkeleton.updateFrame();
        collisionSpineRI.update();
    }
}
