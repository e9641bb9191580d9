package com.taltavik.multispine.ri_spine;

/**
 * Wraps a bone's setup data from one of the four bundled Spine runtimes.
 */
public class BoneDataRI {
    /**
     * Each constructor sets one of these and leaves the others null. getName() tests them in the
     * order 4.1, 3.5, 3.2, 3.8, as BoneRI does.
     */
    com.taltavik.multispine.spine_4_1_00.esotericsoftware.spine.BoneData boneData_4_1_00;
    com.taltavik.multispine.spine_3_5_51.esotericsoftware.spine.BoneData boneData_3_5_51;
    com.taltavik.multispine.spine_3_2_01.esotericsoftware.spine.BoneData boneData_3_2_01;
    com.taltavik.multispine.spine_3_8_95.esotericsoftware.spine.BoneData boneData_3_8_95;

    public BoneDataRI(com.taltavik.multispine.spine_4_1_00.esotericsoftware.spine.BoneData boneData) {
        this.boneData_4_1_00 = boneData;
    }

    public BoneDataRI(com.taltavik.multispine.spine_3_5_51.esotericsoftware.spine.BoneData boneData) {
        this.boneData_3_5_51 = boneData;
    }

    public BoneDataRI(com.taltavik.multispine.spine_3_2_01.esotericsoftware.spine.BoneData boneData) {
        this.boneData_3_2_01 = boneData;
    }

    public BoneDataRI(com.taltavik.multispine.spine_3_8_95.esotericsoftware.spine.BoneData boneData) {
        this.boneData_3_8_95 = boneData;
    }

    /**
     * Null when no boneData is held.
     */
    public String getName() {
        if (boneData_4_1_00 != null) {
            return boneData_4_1_00.getName();
        } else if (boneData_3_5_51 != null) {
            return boneData_3_5_51.getName();
        } else if (boneData_3_2_01 != null) {
            return boneData_3_2_01.getName();
        } else if (boneData_3_8_95 != null) {
            return boneData_3_8_95.getName();
        } else {
            return null;
        }
    }
}
