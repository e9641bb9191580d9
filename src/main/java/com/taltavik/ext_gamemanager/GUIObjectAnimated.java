/*
 * Drives a GUI object from a Spine skeleton instead of a bitmap. Four animation slots (enter,
 * idle, clicked, exit) hold hashes of animation names. When the skeleton reports that an animation
 * completed, the hash is matched to a slot, which moves the object to its next state and notifies
 * the event listener. Hit testing and the left/right/top/bottom bounds come from a collision shape
 * built from the skeleton, not from width, height and scale. update counts down an initial delay,
 * copies followed bone properties and advances the skeleton and collision shape each frame.
 */
package com.taltavik.ext_gamemanager;

import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.taltavik.multispine.ri_spine.BoneRI;
import com.taltavik.multispine.ri_spine.CollisionSpineRI;
import com.taltavik.multispine.ri_spine.SpineSkeletonRI;
import com.taltavik.riextensions.utilities.Debug;

public class GUIObjectAnimated extends GUIObject implements AnimationEventListener {

    /**
     * The STATE_ values double as indices into animations, so their order must match the order of
     * names given to setAnimations.
     */
    public static final int STATE_ENTER = 0;
    public static final int STATE_IDLE = 1;
    public static final int STATE_CLICKED = 2;
    public static final int STATE_EXIT = 3;

    /**
     * Bit flags that are OR-ed into followProperties; for example FOLLOW_SCALE | FOLLOW_TINT is
     * 20, and update tests each bit with a mask.
     */
    public static final short FOLLOW_SCALE = 4;
    public static final short FOLLOW_POSITION = 2;
    public static final short FOLLOW_ROTATION = 8;
    public static final short FOLLOW_TINT = 16;
    public SpineSkeletonRI spineSkeleton;
    public String debugString;

    /**
     * One entry per state: the name's hash from PlatformService, or -999 when no name was given
     * for that state.
     */
    private int[] animations;
    protected BoneRI followBone;
    protected int currentState;
    protected int currentAnimation;
    protected CollisionSpineRI collisionSpine;
    /**
     * Zero means update skips the follow-bone block entirely.
     */
    protected short followProperties = 0;

    /**
     * While positive, update only counts down and paint draws nothing; for example 20 drops to
     * about 3.33 after one update and below zero after the second, so the third update runs
     * normally.
     */
    public float initialDelayInMilliseconds = 0f;

    protected GUIObjectAnimated(int id) {
        super(id);
    }

    // -999 marks a missing animation: the skeleton is reset to its setup pose instead
    private void setAnimation(int index, boolean loop) {
        if (index == -999) {
            spineSkeleton.skeleton.setToSetupPose();
        } else {
            spineSkeleton.setAnimation(index, loop);
        }
        // Keeping -999 here makes update stop advancing the skeleton and collision shape until a
        // real animation is set.
        currentAnimation = index;

    }

    /**
     * The order matters: the collision shape must exist and be updated before setPosition reads
     * its bounds, the listener is registered before the enter animation starts so its completion
     * reaches this object, and animations are set before setState indexes them. The x and y values
     * are truncated to whole pixels.
     */
    public static GUIObjectAnimated getSimpleAnimatedGUIObjectForPaletteSkeleton(int id, SpineSkeletonRI spineSkeleton, float x, float y, String[] animationNames, GUIObjectEventListener eventListener) {
        GUIObjectAnimated animatedObject = new GUIObjectAnimated(id);
        animatedObject.spineSkeleton = spineSkeleton;
        animatedObject.collisionSpine = new CollisionSpineRI(spineSkeleton.skeleton);
        animatedObject.spineSkeleton.updateFrame();
        animatedObject.collisionSpine.update();
        spineSkeleton.setListener(animatedObject);
        animatedObject.setAnimations(animationNames);
        animatedObject.setState(GUIObjectAnimated.STATE_ENTER);
        animatedObject.eventListener = eventListener;
        animatedObject.setPosition((int) x, (int) y);
        animatedObject.update();
        return animatedObject;
    }

    @Override
    public void animationEventOfSkeleton(int trackIndex, float event_Time, String eventName) {

    }

    @Override
    public void animationInterruptedOfSkeleton(int fromAnimation, int toAnimation) {

    }

    @Override
    public void animationStateCompleteOfFrameAnim(int animation_HashCode) {

    }

    @Override
    public void animationStateCompleteOfSkeleton(int animation_HashCode) {

        // Slots are checked in order, so if enter and idle share a name, every completion of it
        // counts as enter and calls setState(STATE_IDLE) again.
        if (animation_HashCode == animations[STATE_ENTER]) {
            setState(STATE_IDLE);
        } else if (animation_HashCode == animations[STATE_IDLE]) {

        } else if (animation_HashCode == animations[STATE_CLICKED]) {
            // The listener is notified first, then the state returns to idle, and onClick runs
            // last.
            if (eventListener != null) {
                eventListener.onGUIObjectClicked(this);
            }
            setState(STATE_IDLE);
            onClick();
        } else if (animation_HashCode == animations[STATE_EXIT]) {
            // No state change follows exit, so the object stays in STATE_EXIT.
            if (eventListener != null) {
                eventListener.onGUIObjectExited(this);
            }
        }
    }

    /**
     * properties is a mask of FOLLOW_ flags; the bone is read again on every update, not copied
     * once.
     */
    public void assignFollowBone(BoneRI bone, short properties) {
        this.followProperties = properties;
        followBone = bone;
    }

    @Override
    public boolean containsPoint(float x, float y) {
        // A hit changes state: it starts the clicked animation and plays the click sound, so
        // calling this only to test a point still triggers a click. Coordinates are truncated to
        // int.
        boolean contains = collisionSpine.isCollisionWithPoint((int) x, (int) y);
        if (contains) {
            setState(STATE_CLICKED);
            ExtensionGDX.playClickSound();
        }
        return contains;
    }

    @Override
    public void deallocate() {
        if (collisionSpine != null)
            collisionSpine.deallocate();
        collisionSpine = null;
        // After this, paint, update and setPosition can no longer be used, because they all
        // dereference spineSkeleton.
        spineSkeleton.deallocate();
        spineSkeleton = null;
        followBone = null;
    }

    public int getCurrentState() {
        return currentState;
    }

    @Override
    public int getID() {
        return ID;
    }

    public int getWidth() {
        // Width comes from the collision shape, truncated, not from the inherited width field.
        return (int) collisionSpine.getWidth();
    }

    @Override
    public float getX() {
        return x;
    }

    @Override
    public float getY() {
        return y;
    }

    public void moveObject(float deltaX, float deltaY) {
        // This goes through setPosition, so the skeleton and the bounds move with the object.
        setPosition(x + deltaX, y + deltaY);
    }

    public void onClick() {
        // Runs after the listener has been notified and the state is back to idle; subclasses
        // override it to react to a click.
        Debug.print("This should not print");
    }

    @Override
    public void paint(PolygonSpriteBatch tempCanvas) {

        // Unlike the base class, visible is not checked; only the initial delay suppresses
        // drawing.
        if (initialDelayInMilliseconds > 0) {
            return;
        }
        SpineSkeletonRI.paint(tempCanvas, spineSkeleton.skeleton);

        // The collision shape is drawn with a zero offset, and debugString, when set, is drawn at
        // the left bound and the object's y.
        collisionSpine.paint(tempCanvas, Point.Zero);
        if (debugString != null) {
            Bitmap.drawString(tempCanvas, debugString, left, (int) getY(), 255, 255, 255, 255);
        }

    }

    public int[] setAnimations(String[] animationNames) {
        // animationNames needs at least four entries, in enter, idle, clicked, exit order; a null
        // entry becomes -999.
        int[] animations = new int[4];
        animations[0] = animationNames[0] != null ? PlatformService.getHashCode(animationNames[0]) : -999;
        animations[1] = animationNames[1] != null ? PlatformService.getHashCode(animationNames[1]) : -999;
        animations[2] = animationNames[2] != null ? PlatformService.getHashCode(animationNames[2]) : -999;
        animations[3] = animationNames[3] != null ? PlatformService.getHashCode(animationNames[3]) : -999;
        this.animations = animations;
        return animations;
    }

    public void setAnimations(int[] animations) {
        // The array is stored as given and must have one slot for each of the four states.
        this.animations = animations;
    }

    @Override
    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
        spineSkeleton.skeleton.setPosition(x, y);
        // The collision shape must be refreshed after the skeleton moves, otherwise the bounds
        // copied below would be those of the old position.
        collisionSpine.update();
        this.left = (int) collisionSpine.getLeft();
        this.right = (int) collisionSpine.getRight();
        this.top = (int) collisionSpine.getTop();
        this.bottom = (int) collisionSpine.getBottom();
    }

    public void setState(int state) {
        // An unknown state is still stored but starts no animation.
        currentState = state;
        switch (state) {
            case STATE_ENTER: {
                // Enter, clicked and exit play once, so their completion callback drives the next
                // step; only idle loops.
                setAnimation(animations[STATE_ENTER], false);
                break;
            }
            case STATE_CLICKED: {
                setAnimation(animations[STATE_CLICKED], false);
                // A missing clicked animation never completes, so finish the click at once.
                if (animations[STATE_CLICKED] == -999) {
                    if (eventListener != null) {
                        eventListener.onGUIObjectClicked(this);
                    }
                    // This recursive call leaves currentState as STATE_IDLE before the break
                    // below.
                    setState(STATE_IDLE);
                    onClick();
                }
                break;
            }
            case STATE_EXIT: {
                setAnimation(animations[STATE_EXIT], false);
                break;
            }
            case STATE_IDLE: {
                setAnimation(animations[STATE_IDLE], true);
                break;
            }
        }
    }

    @Override
    public void toggle() {
    }

    @Override
    public void update() {

        // the delay is counted down by a fixed frame time per update
        if (initialDelayInMilliseconds > 0) {
            initialDelayInMilliseconds -= 16.6666f;
            return;
        }

        if (followProperties != 0) {
            if (followBone != null) {
                if ((followProperties & FOLLOW_SCALE) != 0) {
                    // Scale and rotation are applied to this skeleton's root bone, while tint
                    // copies the colour of the whole skeleton that owns the followed bone.
                    spineSkeleton.skeleton.getRootBone().setScale(followBone.getScaleX(), followBone.getScaleY());
                }
                if ((followProperties & FOLLOW_ROTATION) != 0) {
                    spineSkeleton.skeleton.getRootBone().setRotation(followBone.getRotation());
                }
                if ((followProperties & FOLLOW_TINT) != 0) {
                    spineSkeleton.skeleton.setColor(followBone.getSkeleton().getColor());
                }
            }

        }

        if (currentAnimation != -999) {
            spineSkeleton.updateFrame();
            collisionSpine.update();
        }

    }
}
