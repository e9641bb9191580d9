/*
 * Exposes a skeleton's shared data (animations, bones and default skin) without the caller needing
 * to know which Spine runtime built the skeleton. The constructor takes the data from the first
 * non-null skeleton in a SkeletonRI, in the order 4_1_00, 3_5_51, 3_2_01, 3_8_95, and wraps its
 * default skin once. On each call, getAnimations and getBones rebuild fresh AnimationRI or
 * BoneDataRI arrays by walking the stored data's list.
 */
package com.taltavik.multispine.ri_spine;

import com.badlogic.gdx.utils.Array;
import com.taltavik.multispine.spine_4_1_00.esotericsoftware.spine.Animation;
import com.taltavik.multispine.spine_4_1_00.esotericsoftware.spine.BoneData;
import com.taltavik.multispine.spine_4_1_00.esotericsoftware.spine.Skeleton;
import com.taltavik.multispine.spine_4_1_00.esotericsoftware.spine.SkeletonData;

public class SkeletonDataRI {

    public SkeletonData skeletonData_4_1_00;
    /**
     * Built once in the constructor and handed out as the same object by getDefaultSkin. It stays
     * null when the SkeletonRI holds no skeleton.
     */
    private SkinRI defaultSkin ;
    public com.taltavik.multispine.spine_3_5_51.esotericsoftware.spine.SkeletonData skeletonData_3_5_51;
    public com.taltavik.multispine.spine_3_2_01.esotericsoftware.spine.SkeletonData skeletonData_3_2_01;
    public com.taltavik.multispine.spine_3_8_95.esotericsoftware.spine.SkeletonData skeletonData_3_8_95;

    /**
     * Only one data field is filled: the first found in this order. The 3_5_51 and 3_2_01 skins
     * are also given their data's slot count, which the SkinRI constructors used for 4_1_00 and
     * 3_8_95 do not take.
     */
    public SkeletonDataRI(SkeletonRI skeletonRI) {
        Skeleton skeleton_4_1_00 = skeletonRI.skeleton_4_1_00;
        if (skeleton_4_1_00 != null) {
            this.skeletonData_4_1_00 = skeleton_4_1_00.getData();
            this.defaultSkin = new SkinRI(skeletonData_4_1_00.getDefaultSkin());

        } else if (skeletonRI.skeleton_3_5_51 != null) {
            this.skeletonData_3_5_51 = skeletonRI.skeleton_3_5_51.getData();
            this.defaultSkin = new SkinRI(skeletonData_3_5_51.getDefaultSkin(), skeletonData_3_5_51.getSlots().size);

        } else if (skeletonRI.skeleton_3_2_01 != null) {
            this.skeletonData_3_2_01 = skeletonRI.skeleton_3_2_01.getData();
            this.defaultSkin = new SkinRI(skeletonData_3_2_01.getDefaultSkin(), skeletonData_3_2_01.getSlots().size);

        } else if (skeletonRI.skeleton_3_8_95 != null) {
            this.skeletonData_3_8_95 = skeletonRI.skeleton_3_8_95.getData();
            this.defaultSkin = new SkinRI(skeletonData_3_8_95.getDefaultSkin());
        }
    }

    /**
     * Builds a new array on every call, with one new AnimationRI per animation in the stored
     * data's order. Callers can add to or remove from it without changing the runtime's own
     * animation list. When none of the data fields checked here is set, the result is an empty
     * array rather than null.
     */
    public Array<AnimationRI> getAnimations() {
        Array<AnimationRI> animations = new Array<>();
        if (skeletonData_4_1_00 != null) {
            Array<Animation> animations1 = skeletonData_4_1_00.getAnimations();
            int i = 0;
            while (i < animations1.size) {
                Animation animation = animations1.get(i);
                animations.add(new AnimationRI(animation));
                i++;
            }
        } else if (skeletonData_3_5_51 != null) {
            Array<com.taltavik.multispine.spine_3_5_51.esotericsoftware.spine.Animation> animations2 = skeletonData_3_5_51.getAnimations();
            for (int i = 0; i < animations2.size; i++) {
                com.taltavik.multispine.spine_3_5_51.esotericsoftware.spine.Animation animation2 = animations2.get(i);
                animations.add(new AnimationRI(animation2));
            }
        } else if (skeletonData_3_2_01 != null) {
            Array<com.taltavik.multispine.spine_3_2_01.esotericsoftware.spine.Animation> animations3 = skeletonData_3_2_01.getAnimations();
            for (int i = 0; i < animations3.size; i++) {
                com.taltavik.multispine.spine_3_2_01.esotericsoftware.spine.Animation animation3 = animations3.get(i);
                animations.add(new AnimationRI(animation3));
            }
        }
        return animations;
    }

    /**
     * Follows the same pattern as getAnimations. For example, three bones give a three-element
     * array whose index 0 wraps bones.get(0). The result is empty, not null, when none of the
     * checked fields is set.
     */
    public Array<BoneDataRI> getBones() {
        Array<BoneDataRI> boneData = new Array<>();
        if (skeletonData_4_1_00 != null) {
            Array<BoneData> bones = skeletonData_4_1_00.getBones();
            int i = 0;
            while (i < bones.size) {
                BoneData boneData1 = bones.get(i);
                boneData.add(new BoneDataRI(boneData1));
                i++;
            }
        } else if (skeletonData_3_5_51 != null) {
            Array<com.taltavik.multispine.spine_3_5_51.esotericsoftware.spine.BoneData> bones = skeletonData_3_5_51.getBones();
            for (int i = 0; i < bones.size; i++) {
                com.taltavik.multispine.spine_3_5_51.esotericsoftware.spine.BoneData boneData2 = bones.get(i);
                boneData.add(new BoneDataRI(boneData2));
            }
        } else if (skeletonData_3_2_01 != null) {
            Array<com.taltavik.multispine.spine_3_2_01.esotericsoftware.spine.BoneData> bones = skeletonData_3_2_01.getBones();
            for (int i = 0; i < bones.size; i++) {
                com.taltavik.multispine.spine_3_2_01.esotericsoftware.spine.BoneData boneData3 = bones.get(i);
                boneData.add(new BoneDataRI(boneData3));
            }
        }
        return boneData;
    }

    /**
     * Returns the instance built in the constructor, so repeated calls give the same object. The
     * result is null if no skeleton was found.
     */
    public SkinRI getDefaultSkin() {
        return defaultSkin;
    }
}
