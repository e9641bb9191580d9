/*
 * Drives a tappable Spine button: it loops an idle animation, plays a one-shot click animation on
 * tap, and returns to idle when the skeleton reports that the click finished. The skeleton is
 * constructed with this object as its listener, which is how completion reaches
 * animationStateCompleteOfSkeleton. Each frame, update positions and advances the skeleton before
 * refreshing its collision boxes, which isClicked then hit-tests.
 */
package com.taltavik.ext_gamemanager;

import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.taltavik.multispine.ri_spine.CollisionSpineRI;
import com.taltavik.multispine.ri_spine.SkeletonResourcesRI;
import com.taltavik.multispine.ri_spine.SpineSkeletonRI;

public class ButtonSpine implements AnimationEventListener {
    public SpineSkeletonRI spineSkeletonRI;
    public CollisionSpineRI collisionSpineRI;
    public int anim_click, anim_idle;
    private float x;

    public ButtonSpine(float x, String animSuffix, SkeletonResourcesRI skeletonResourcesRI) {
        spineSkeletonRI = new SpineSkeletonRI(this, skeletonResourcesRI);
        collisionSpineRI = new CollisionSpineRI(spineSkeletonRI.skeleton);
        this.x = x;
        // Ids are hashes of the suffixed names, e.g. suffix "play" gives "anim_click_play" and
        // "anim_idle_play".
        anim_click = PlatformService.getHashCode("anim_click_" + animSuffix);
        anim_idle = PlatformService.getHashCode("anim_idle_" + animSuffix);
        setIdleAnim();
    }
    private void setIdleAnim() {
        spineSkeletonRI.setAnimation(anim_idle, true);
    }


    public void onClick() {
        // Taps during the click animation are ignored, so it is never restarted mid-play.
        if (spineSkeletonRI.currentAnimation() == anim_idle) {
            spineSkeletonRI.setAnimation(anim_click, false);
        }
    }

    public void update() {
        // Y is fixed at 650; only x comes from the constructor.
        spineSkeletonRI.skeleton.setX(x);
        spineSkeletonRI.skeleton.setY(650);
        spineSkeletonRI.updateFrame();
        collisionSpineRI.update();
    }

    public void paint(PolygonSpriteBatch polygonSpriteBatch) {
        SpineSkeletonRI.paint(polygonSpriteBatch, spineSkeletonRI.skeleton);
        collisionSpineRI.paint(polygonSpriteBatch, Point.Zero);

    }

    @Override
    public void animationEventOfSkeleton(int animId, float TrackTime, String key) {

    }

    @Override
    public void animationStateCompleteOfSkeleton(int animId) {
        if (animId == anim_click)
            setIdleAnim();

    }

    @Override
    public void animationInterruptedOfSkeleton(int fromAnimation, int toAnimation) {

    }

    @Override
    public void animationStateCompleteOfFrameAnim(int animId) {

    }

    public boolean isClicked(float touchX, float touchY) {
        String boxName = collisionSpineRI.getCollidedBoundingBox(touchX, touchY);
        // An empty box name means the touch hit no bounding box.
        return !boxName.equals("");
    }
}
