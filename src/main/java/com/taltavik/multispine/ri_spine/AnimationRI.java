package com.taltavik.multispine.ri_spine;

/**
 * Wraps an animation from the bundled 4.1, 3.5 or 3.2 Spine runtime.
 */
public class AnimationRI {
    /**
     * Each constructor sets one of these and leaves the others null. getName() tests them in the
     * order 4.1, 3.5, 3.2, as BoneRI does. SkeletonDataRI.getAnimations() reads no 3.8 data.
     */
    com.taltavik.multispine.spine_4_1_00.esotericsoftware.spine.Animation animation_4_1_00;
    com.taltavik.multispine.spine_3_5_51.esotericsoftware.spine.Animation animation_3_5_51;
    com.taltavik.multispine.spine_3_2_01.esotericsoftware.spine.Animation animation_3_2_01;

    public AnimationRI(com.taltavik.multispine.spine_4_1_00.esotericsoftware.spine.Animation animation) {
        this.animation_4_1_00 = animation;
    }

    public AnimationRI(com.taltavik.multispine.spine_3_5_51.esotericsoftware.spine.Animation animation) {
        this.animation_3_5_51 = animation;
    }

    public AnimationRI(com.taltavik.multispine.spine_3_2_01.esotericsoftware.spine.Animation animation) {
        this.animation_3_2_01 = animation;
    }

    /**
     * Null when no animation is held.
     */
    public String getName() {
        if (animation_4_1_00 != null) {
            return animation_4_1_00.getName();
        } else if (animation_3_5_51 != null) {
            return animation_3_5_51.getName();
        } else if (animation_3_2_01 != null) {
            return animation_3_2_01.getName();
        } else {
            return null;
        }
    }
}
