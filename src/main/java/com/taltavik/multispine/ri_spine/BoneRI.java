/*
 * Wraps one bone from any of four bundled Spine runtime packages behind a single API, so callers
 * can read and change rotation, local scale and world scale or position without knowing which
 * runtime loaded the skeleton. Each constructor stores the given bone in its matching version
 * field and wraps that bone's data once in a BoneDataRI. Every accessor then tests the version
 * fields in the fixed order 4.1.00, 3.5.51, 3.2.01, 3.8.95 and forwards to the first one that is
 * not null. The owning SkeletonRI is only stored and handed back by getSkeleton.
 */
package com.taltavik.multispine.ri_spine;

import com.taltavik.multispine.spine_3_2_01.esotericsoftware.spine.Bone;

public class BoneRI {
    /**
     * A constructor sets one of these four fields and leaves the others null, and that null
     * pattern is how each method picks its runtime. The fields are package-visible, so code in
     * this package could set more than one, in which case the first in the test order wins.
     */
    com.taltavik.multispine.spine_4_1_00.esotericsoftware.spine.Bone bone_4_1_00;
    com.taltavik.multispine.spine_3_5_51.esotericsoftware.spine.Bone bone_3_5_51;
    com.taltavik.multispine.spine_3_8_95.esotericsoftware.spine.Bone bone_3_8_95;
    /**
     * Per the import, the plain Bone type is the spine_3_2_01 class, so this field and the
     * constructor taking a plain Bone serve that runtime.
     */
    Bone bone_3_2_01;


    /**
     * Built once in the constructor from the wrapped bone's data, and getData returns this same
     * instance on every call rather than a new wrapper.
     */
    private BoneDataRI boneDataRI;
    private SkeletonRI skeletonRI;

    /**
     * The field is assigned before bone.getData() runs, so a null bone fails there with a
     * NullPointerException and no BoneRI is produced.
     */
    public BoneRI(com.taltavik.multispine.spine_4_1_00.esotericsoftware.spine.Bone bone, SkeletonRI skeletonRI) {
        this.bone_4_1_00 = bone;
        boneDataRI = new BoneDataRI(bone.getData());
        this.skeletonRI = skeletonRI;
    }

    public BoneRI(com.taltavik.multispine.spine_3_5_51.esotericsoftware.spine.Bone boneV351, SkeletonRI skeletonRI) {
        this.bone_3_5_51 = boneV351;
        boneDataRI = new BoneDataRI(boneV351.getData());
        this.skeletonRI = skeletonRI;
    }
    public BoneRI(Bone boneV321, SkeletonRI skeletonRI) {
        this.bone_3_2_01 = boneV321;
        boneDataRI = new BoneDataRI(boneV321.getData());
        this.skeletonRI = skeletonRI;
    }

    public BoneRI(com.taltavik.multispine.spine_3_8_95.esotericsoftware.spine.Bone boneV3895, SkeletonRI skeletonRI) {
        this.bone_3_8_95 = boneV3895;
        boneDataRI = new BoneDataRI(boneV3895.getData());
        this.skeletonRI = skeletonRI;
    }

    public com.taltavik.multispine.ri_spine.BoneDataRI getData () {
        return boneDataRI;
    }

    /**
     * Example: for a BoneRI built from a 3.8.95 bone, the first three tests find null and the call
     * goes to bone_3_8_95.getRotation(). The 0f result is returned only when no version field is
     * set.
     */
    public float getRotation() {
        if (bone_4_1_00 != null) {
            return bone_4_1_00.getRotation();
        } else if (bone_3_5_51 != null) {
            return bone_3_5_51.getRotation();
        }
        else if (bone_3_2_01 != null) {
            return bone_3_2_01.getRotation();
        }
        else if (bone_3_8_95 != null) {
            return bone_3_8_95.getRotation();
        } else {
            return 0f;
        }
    }

    public float getScaleX() {
        if (bone_4_1_00 != null) {
            return bone_4_1_00.getScaleX();
        } else if (bone_3_5_51 != null) {
            return bone_3_5_51.getScaleX();
        }
        else if (bone_3_2_01 != null) {
            return bone_3_2_01.getScaleX();
        }
        else if (bone_3_8_95 != null) {
            return bone_3_8_95.getScaleX();
        } else {
            return 0f;
        }
    }

    public float getScaleY() {
        if (bone_4_1_00 != null) {
            return bone_4_1_00.getScaleY();
        } else if (bone_3_5_51 != null) {
            return bone_3_5_51.getScaleY();
        }
        else if (bone_3_2_01 != null) {
            return bone_3_2_01.getScaleY();
        }
        else if (bone_3_8_95 != null) {
            return bone_3_8_95.getScaleY();
        } else {
            return 0f;
        }
    }

    /**
     * Returns the SkeletonRI exactly as the constructor received it, and nothing here checks it
     * for null.
     */
    public SkeletonRI getSkeleton() {
        return skeletonRI;
    }

    /**
     * World values come straight from the wrapped runtime bone, with no conversion or caching done
     * by this class between versions.
     */
    public float getWorldScaleX() {
        if (bone_4_1_00 != null) {
            return bone_4_1_00.getWorldScaleX();
        } else if (bone_3_5_51 != null) {
            return bone_3_5_51.getWorldScaleX();
        }
        else if (bone_3_2_01 != null) {
            return bone_3_2_01.getWorldScaleX();
        }
        else if (bone_3_8_95 != null) {
            return bone_3_8_95.getWorldScaleX();
        } else {
            return 0f;
        }
    }

    public float getWorldScaleY() {
        if (bone_4_1_00 != null) {
            return bone_4_1_00.getWorldScaleY();
        } else if (bone_3_5_51 != null) {
            return bone_3_5_51.getWorldScaleY();
        }
        else if (bone_3_2_01 != null) {
            return bone_3_2_01.getWorldScaleY();
        }
        else if (bone_3_8_95 != null) {
            return bone_3_8_95.getWorldScaleY();
        } else {
            return 0f;
        }
    }

    /**
     * Every served runtime, the one behind spine_3_2_01 included, puts the skeleton position into the
     * bone's world coordinates.
     */
    public float getWorldX() {
        if (bone_4_1_00 != null) {
            return bone_4_1_00.getWorldX();
        } else if (bone_3_5_51 != null) {
            return bone_3_5_51.getWorldX();
        }
        else if (bone_3_2_01 != null) {
            return bone_3_2_01.getWorldX();
        }
        else if (bone_3_8_95 != null) {
            return bone_3_8_95.getWorldX();
        } else {
            return 0f;
        }
    }

    public float getWorldY() {
        if (bone_4_1_00 != null) {
            return bone_4_1_00.getWorldY();
        } else if (bone_3_5_51 != null) {
            return bone_3_5_51.getWorldY();
        }
        else if (bone_3_2_01 != null) {
            return bone_3_2_01.getWorldY();
        }
        else if (bone_3_8_95 != null) {
            return bone_3_8_95.getWorldY();
        } else {
            return 0f;
        }
    }

    /**
     * Setters write only to the wrapped bone. If no version field is set, the call does nothing
     * and raises no error.
     */
    public void setRotation(float rotation) {
        if (bone_4_1_00 != null) {
            bone_4_1_00.setRotation(rotation);
// to bone level
        } else if (bone_3_5_51 != null) {
            bone_3_5_51.setRotation(rotation);
// to bone level
        }
        else if (bone_3_2_01 != null) {
            bone_3_2_01.setRotation(rotation);
// to bone level
        }
        else if (bone_3_8_95 != null) {
            bone_3_8_95.setRotation(rotation);
// to bone level
        }
    }

    public void setScale(float scaleXY) {
        if (bone_4_1_00 != null) {
            bone_4_1_00.setScale(scaleXY);
// both
        } else if (bone_3_5_51 != null) {
            bone_3_5_51.setScale(scaleXY);
// both
        }
        else if (bone_3_2_01 != null) {
            bone_3_2_01.setScale(scaleXY);
// both
        }
        else if (bone_3_8_95 != null) {
            bone_3_8_95.setScale(scaleXY);
// both
        }
    }

    /**
     * Both axes go to the runtime bone in a single call, not through setScaleX and then setScaleY.
     */
    public void setScale(float scaleX, float scaleY) {
        if (bone_4_1_00 != null) {
            bone_4_1_00.setScale(scaleX, scaleY);
        } else if (bone_3_5_51 != null) {
            bone_3_5_51.setScale(scaleX, scaleY);
        }
        else if (bone_3_2_01 != null) {
            bone_3_2_01.setScale(scaleX, scaleY);
        }
        else if (bone_3_8_95 != null) {
            bone_3_8_95.setScale(scaleX, scaleY);
        }
    }

    /**
     * Changes only the X axis, and the bone keeps whatever Y scale it already holds.
     */
    public void setScaleX(float scaleX) {
        if (bone_4_1_00 != null) {
            bone_4_1_00.setScaleX(scaleX);
        } else if (bone_3_5_51 != null) {
            bone_3_5_51.setScaleX(scaleX);
        }
        else if (bone_3_2_01 != null) {
            bone_3_2_01.setScaleX(scaleX);
        }
        else if (bone_3_8_95 != null) {
            bone_3_8_95.setScaleX(scaleX);
        }
    }

    /**
     * Mirror of setScaleX for the Y axis, using the same field order and the same silent no-op
     * when nothing is wrapped.
     */
    public void setScaleY(float scaleY) {
        if (bone_4_1_00 != null) {
            bone_4_1_00.setScaleY(scaleY);
        } else if (bone_3_5_51 != null) {
            bone_3_5_51.setScaleY(scaleY);
        }
        else if (bone_3_2_01 != null) {
            bone_3_2_01.setScaleY(scaleY);
        }
        else if (bone_3_8_95 != null) {
            bone_3_8_95.setScaleY(scaleY);
        }
    }
}
