/*
 * Shows four animated Spine skeletons and four ButtonSpine buttons side by side on one test
 * screen. The constructor loads each skeleton's resources, sets an animation on it and wraps its
 * inner skeleton in a CollisionSpineRI. On each update, every skeleton is pinned to its screen
 * position and advanced, and its collision object is refreshed. paintGUI then draws the skeletons,
 * their collision shapes and the versionNoStr of each resource set. Pointer presses are passed to
 * the buttons. The other listener and lifecycle callbacks do nothing and return false.
 */
package com.taltavik.ext_gamemanager;

import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.taltavik.multispine.ri_spine.BoneRI;
import com.taltavik.multispine.ri_spine.CollisionSpineRI;
import com.taltavik.multispine.ri_spine.SkeletonResourcesRI;
import com.taltavik.multispine.ri_spine.SpineSkeletonRI;

public class SpineVersionTestView extends GameView implements AnimationEventListener {

    /**
     * Each skeleton is paired with the collision object in the same position on the next line. The
     * pair is advanced together in update and drawn together in paintGUI.
     */
    private SpineSkeletonRI adduHeadSpineSkeleton, treasureChestSpineSkeleton, batmanBikerSpineSkeleton, jaKartSpineSkeleton;
    private CollisionSpineRI adduHeadCollisionSpine, treasureChestCollisionSpine, batmanBikerCollisionSpine, jaKartCollisionSpine;
    /**
     * Filled once in the constructor. Array order decides which button takes a press in
     * pointerPressed.
     */
    private ButtonSpine buttonSpineRI[];

    public SpineVersionTestView() {
        super("TestView", -1, null);
        // Each display skeleton follows the same sequence: build it from its resource set, give it
        // an animation, and only then hand its inner skeleton object, not the wrapper, to a
        // CollisionSpineRI.
        SkeletonResourcesRI adduHeadSR = new SkeletonResourcesRI("spineTest/skeleton_addu_hud", 0.22f);
        adduHeadSpineSkeleton = new SpineSkeletonRI(null, adduHeadSR);
        adduHeadSpineSkeleton.setAnimation("swing2", true);
        adduHeadCollisionSpine = new CollisionSpineRI(adduHeadSpineSkeleton.skeleton);

        SkeletonResourcesRI treasureChestSR = new SkeletonResourcesRI("spineTest/treasureChest_skeleton", 0.4f);
        treasureChestSpineSkeleton = new SpineSkeletonRI(null, treasureChestSR);
        treasureChestSpineSkeleton.setAnimation("small_Chest_idle", true);
        treasureChestCollisionSpine = new CollisionSpineRI(treasureChestSpineSkeleton.skeleton);

        SkeletonResourcesRI batmanBikerSR = new SkeletonResourcesRI("spineTest/SKIN_9", 0.35f);
        batmanBikerSpineSkeleton = new SpineSkeletonRI(null, batmanBikerSR);
        batmanBikerSpineSkeleton.setAnimation("Driving", true);
        batmanBikerCollisionSpine = new CollisionSpineRI(batmanBikerSpineSkeleton.skeleton);

        SkeletonResourcesRI jaKartSR = new SkeletonResourcesRI("spineTest/ja_kart", 0.35f);
        jaKartSpineSkeleton = new SpineSkeletonRI(null, jaKartSR);
        jaKartSpineSkeleton.setAnimation("gui_idle", true);
        jaKartCollisionSpine = new CollisionSpineRI(jaKartSpineSkeleton.skeleton);

        // The first ButtonSpine argument steps through 100, 400, 700 and 1100, the same values
        // update uses as skeleton x positions. Each button also gets its own label string and
        // resource set.
        buttonSpineRI = new ButtonSpine[4];
        buttonSpineRI[0] = new ButtonSpine(100, "3.2", new SkeletonResourcesRI("spineTest/soundTest/3.2.01_skeleton", 0.5f));
        buttonSpineRI[1] = new ButtonSpine(400, "3.5", new SkeletonResourcesRI("spineTest/soundTest/3.5.51_skeleton", 0.5f));
        buttonSpineRI[2] = new ButtonSpine(700, "3.8", new SkeletonResourcesRI("spineTest/soundTest/3.8.95_skeleton", 0.5f));
        buttonSpineRI[3] = new ButtonSpine(1100, "4.1", new SkeletonResourcesRI("spineTest/soundTest/4.1.19_skeleton", 0.5f));
    }

    public void animationEventOfSkeleton(int p_trackIndex, float p_time, String p_eventName) {

    }

    public void animationInterruptedOfSkeleton(int fromAnimation, int toAnimation) {

    }

    public void animationStateCompleteOfFrameAnim(int p_track) {

    }

    public void animationStateCompleteOfSkeleton(int p_trackIndex) {

    }

    public void deallocate() {

    }

    public boolean keyPressed(int keyCode) {
        return false;
    }

    public boolean keyReleased(int keyCode) {
        return false;
    }

    public boolean onBackKey() {
        return false;
    }


    public void paintGUI(PolygonSpriteBatch p_spriteBatch) {
        // For each skeleton the drawing order is body, then collision shapes on top, then the
        // label. The label is centred at the root bone's world x and world y plus 100, as left by
        // the last update, so the text moves with the skeleton.
        SpineSkeletonRI.paint(p_spriteBatch, adduHeadSpineSkeleton.skeleton);
        adduHeadCollisionSpine.paint(p_spriteBatch, Point.Zero);
        BoneRI bone = adduHeadSpineSkeleton.skeleton.getRootBone();
        Bitmap.drawStringCentered(p_spriteBatch, "" + adduHeadSpineSkeleton.skeletonResourcesRef.versionNoStr, bone.getWorldX(), bone.getWorldY() + 100, Point.Zero);


        SpineSkeletonRI.paint(p_spriteBatch, treasureChestSpineSkeleton.skeleton);
        treasureChestCollisionSpine.paint(p_spriteBatch, Point.Zero);
        bone = treasureChestSpineSkeleton.skeleton.getRootBone();
        Bitmap.drawStringCentered(p_spriteBatch, "" + treasureChestSpineSkeleton.skeletonResourcesRef.versionNoStr, bone.getWorldX(), bone.getWorldY() + 100, Point.Zero);


        SpineSkeletonRI.paint(p_spriteBatch, batmanBikerSpineSkeleton.skeleton);
        batmanBikerCollisionSpine.paint(p_spriteBatch, Point.Zero);
        bone = batmanBikerSpineSkeleton.skeleton.getRootBone();
        Bitmap.drawStringCentered(p_spriteBatch, "" + batmanBikerSpineSkeleton.skeletonResourcesRef.versionNoStr, bone.getWorldX(), bone.getWorldY() + 100, Point.Zero);


        SpineSkeletonRI.paint(p_spriteBatch, jaKartSpineSkeleton.skeleton);
        jaKartCollisionSpine.paint(p_spriteBatch, Point.Zero);
        bone = jaKartSpineSkeleton.skeleton.getRootBone();
        Bitmap.drawStringCentered(p_spriteBatch, "" + jaKartSpineSkeleton.skeletonResourcesRef.versionNoStr, bone.getWorldX(), bone.getWorldY() + 100, Point.Zero);

        // Buttons are drawn after all skeletons, so they appear over them.
        for (int i = 0; i < buttonSpineRI.length; i++) {
            buttonSpineRI[i].paint(p_spriteBatch);
        }

    }

    public boolean pause() {
        return false;
    }

    public boolean pointerDragged(int pointerId, float x, float y) {
        return false;
    }

    /**
     * The loop stops at the first button whose isClicked accepts the point. With overlapping
     * buttons the lower index wins, and only that button gets onClick. Returning true marks the
     * press as consumed; false lets it pass on.
     */
    public boolean pointerPressed(int pointerId, float x, float y) {
        if(buttonSpineRI != null){
            for (int i = 0; i < buttonSpineRI.length; i++) {
                ButtonSpine button = buttonSpineRI[i];
                if (button.isClicked(x,y)) {
                    button.onClick();
                    return true;
                }
            }
        }
        return false;
    }

    public boolean pointerReleased(int pointerId, float x, float y) {
        return false;
    }

    public boolean resume() {
        return false;
    }

    public void update() {
        // Positions are reassigned on every update before updateFrame, so any other change to a
        // skeleton's x or y is overwritten each frame. All four skeletons share y 300 and sit at x
        // 1100, 700, 100 and 400.
        adduHeadSpineSkeleton.skeleton.setX(1100);
        adduHeadSpineSkeleton.skeleton.setY(300);
        adduHeadSpineSkeleton.updateFrame();
        // The collision update runs after updateFrame, so it sees the skeleton as advanced this
        // frame.
        adduHeadCollisionSpine.update();

        treasureChestSpineSkeleton.skeleton.setX(700);
        treasureChestSpineSkeleton.skeleton.setY(300);
        treasureChestSpineSkeleton.updateFrame();
        treasureChestCollisionSpine.update();

        batmanBikerSpineSkeleton.skeleton.setX(100);
        batmanBikerSpineSkeleton.skeleton.setY(300);
        batmanBikerSpineSkeleton.updateFrame();
        batmanBikerCollisionSpine.update();

        jaKartSpineSkeleton.skeleton.setX(400);
        jaKartSpineSkeleton.skeleton.setY(300);
        jaKartSpineSkeleton.updateFrame();
        jaKartCollisionSpine.update();

        // Buttons are updated after all four skeleton and collision pairs.
        for (int i = 0; i < buttonSpineRI.length; i++) {
            buttonSpineRI[i].update();
        }
    }
}
