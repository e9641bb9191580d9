package com.taltavik.multispine.ri_spine;

/**
 * Wraps an animation from one of the four bundled Spine runtimes.
 */
public class AnimationRI {
    /**
     * Each constructor sets one of these and leaves the others null. getName() tests them in the
     * order 4.1, 3.5, 3.2, 3.8, as BoneRI does.
     */
    com.taltavik.multispine.spine_4_1_00.esotericsoftware.spine.Animation animation_4_1_00;
    com.taltavik.multispine.spine_3_5_51.esotericsoftware.spine.Animation animation_3_5_51;
    com.taltavik.multispine.spine_3_2_01.esotericsoftware.spine.Animation animation_3_2_01;
    com.taltavik.multispine.spine_3_8_95.esotericsoftware.spine.Animation animation_3_8_95;

    public AnimationRI(com.taltavik.multispine.spine_4_1_00.esotericsoftware.spine.Animation animation) {
        this.animation_4_1_00 = animation;
    }

    public AnimationRI(com.taltavik.multispine.spine_3_5_51.esotericsoftware.spine.Animation animation) {
        this.animation_3_5_51 = animation;
    }

    public AnimationRI(com.taltavik.multispine.spine_3_2_01.esotericsoftware.spine.Animation animation) {
        this.animation_3_2_01 = animation;
    }

    public AnimationRI(com.taltavik.multispine.spine_3_8_95.esotericsoftware.spine.Animation animation) {
        this.animation_3_8_95 = animation;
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
        } else if (animation_3_8_95 != null) {
            return animation_3_8_95.getName();
        } else {
            return null;
        }
    }
}
