/*
 * Wraps one Spine skeleton from any of four bundled runtime versions behind a single API. The
 * constructor takes the first non-null per-version skeleton from the given SpineSkeletonRI,
 * checking 4.1.00, 3.5.51, 3.2.01 and then 3.8.95, so it sets at most one of the four fields.
 * Every method then dispatches through an if/else chain in that same order. Bones come back as
 * BoneRI wrappers that hold a back-reference to this object: findBone and getRootBone reuse their
 * wrappers, while getBones builds new ones. With no version present, getters return null, false or
 * 0 and setters do nothing.
 */
package com.taltavik.multispine.ri_spine;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.utils.Array;
import com.taltavik.multispine.spine_4_1_00.SpineSkeleton;
import com.taltavik.multispine.spine_4_1_00.esotericsoftware.spine.Bone;
import com.taltavik.multispine.spine_4_1_00.esotericsoftware.spine.Skeleton;
import com.taltavik.riextensions.analytics.analyticsri.collections.DictionaryKeyValueTyped;

public class SkeletonRI {
    /**
     * Built lazily by getRootBone and kept from then on; nothing here resets it.
     */
    private BoneRI rootBone ;
    /**
     * Maps bone name to wrapper; a name that was not found is stored with a null value.
     */
    private DictionaryKeyValueTyped<String, BoneRI> cachedBones = new DictionaryKeyValueTyped<>() ;
    /**
     * The four version fields are public; if more than one were non-null, the dispatch order makes
     * 4.1.00 win, then 3.5.51, 3.2.01, 3.8.95.
     */
    public Skeleton skeleton_4_1_00 ;
    public com.taltavik.multispine.spine_3_5_51.esotericsoftware.spine.Skeleton skeleton_3_5_51 ;
    public com.taltavik.multispine.spine_3_2_01.esotericsoftware.spine.Skeleton skeleton_3_2_01 ;
    public com.taltavik.multispine.spine_3_8_95.esotericsoftware.spine.Skeleton skeleton_3_8_95 ;
    public SkeletonDataRI data ;
    public SpineSkeletonRI spineSkeletonRI ;


    public SkeletonRI(SpineSkeletonRI spineSkeletonRI) {

        SpineSkeleton spineSkeleton_4_1_00 = spineSkeletonRI.spineSkeleton_4_1_00;
        if(spineSkeleton_4_1_00 != null)
            skeleton_4_1_00 = spineSkeleton_4_1_00.skeleton;
        else if(spineSkeletonRI.spineSkeleton_3_5_51 != null)
            skeleton_3_5_51 = spineSkeletonRI.spineSkeleton_3_5_51.skeleton;
        else if(spineSkeletonRI.spineSkeleton_3_2_01 != null)
            skeleton_3_2_01 = spineSkeletonRI.spineSkeleton_3_2_01.skeleton;
        else if(spineSkeletonRI.spineSkeleton_3_8_95 != null)
            skeleton_3_8_95 = spineSkeletonRI.spineSkeleton_3_8_95.skeleton;

        // Runs before spineSkeletonRI is assigned, so SkeletonDataRI's constructor sees that field
        // as null but can already read the version skeleton chosen above.
        data = new SkeletonDataRI(this);


        this.spineSkeletonRI = spineSkeletonRI;
    }
    public BoneRI findBone(String boneName) {
        // A cached null counts as a miss, so an unknown name is looked up in the runtime again on
        // every call and null is stored again.
        if (cachedBones.get(boneName) != null) {
            return cachedBones.get(boneName);
        }

        // Stays null when the name is not in the skeleton or no version skeleton is set.
        BoneRI boneRI = null;
        if (skeleton_4_1_00 != null) {
            Bone findBone = skeleton_4_1_00.findBone(boneName) ;
            if(findBone != null )
                boneRI = new BoneRI(findBone,this) ;
        } else if (skeleton_3_5_51 != null) {
            var findBone = skeleton_3_5_51.findBone(boneName) ;
            if(findBone != null  )
                boneRI = new BoneRI(findBone,this);
        } else if (skeleton_3_2_01 != null) {
            var findBone = skeleton_3_2_01.findBone(boneName) ;
            if(findBone != null  )
                boneRI = new BoneRI(findBone,this);
        } else if (skeleton_3_8_95 != null) {
            var findBone = skeleton_3_8_95.findBone(boneName) ;
            if(findBone != null  )
                boneRI = new BoneRI(findBone,this);
        }

        // After the first successful lookup, later calls with the same name return this same
        // BoneRI object.
        cachedBones.put(boneName, boneRI);
        return boneRI;
    }

    /**
     * Creates fresh BoneRI wrappers on each call and does not use cachedBones, so these objects
     * are not the ones findBone returns for the same bones. Returns an empty Array when no
     * skeleton is set.
     */
    public Array<BoneRI> getBones() {
        Array<BoneRI> bones = new Array<>() ;
        if (skeleton_4_1_00 != null) {
            Array<Bone> skeletonBones = skeleton_4_1_00.getBones();
            for (int i = 0; i < skeletonBones.size; i++) {
                bones.add(new BoneRI(skeletonBones.get(i),this));
            }
        } else if (skeleton_3_5_51 != null) {
            Array<com.taltavik.multispine.spine_3_5_51.esotericsoftware.spine.Bone> skeletonBones = skeleton_3_5_51.getBones();
            for (int i = 0; i < skeletonBones.size; i++) {
                bones.add(new BoneRI(skeletonBones.get(i),this));
            }
        } else if (skeleton_3_2_01 != null) {
            Array<com.taltavik.multispine.spine_3_2_01.esotericsoftware.spine.Bone> skeletonBones = skeleton_3_2_01.getBones();
            for (int i = 0; i < skeletonBones.size; i++) {
                bones.add(new BoneRI(skeletonBones.get(i),this));
            }
        } else if (skeleton_3_8_95 != null) {
            Array<com.taltavik.multispine.spine_3_8_95.esotericsoftware.spine.Bone> skeletonBones = skeleton_3_8_95.getBones();
            for (int i = 0; i < skeletonBones.size; i++) {
                bones.add(new BoneRI(skeletonBones.get(i),this));
            }
        }
        return bones ;
    }

    /**
     * Returns whatever Color object the runtime's getColor gives, or null when no skeleton is set.
     */
    public Color getColor() {
        if (skeleton_4_1_00 != null) {
            return skeleton_4_1_00.getColor() ;
        } else if (skeleton_3_5_51 != null) {
            return skeleton_3_5_51.getColor() ;
        } else if (skeleton_3_2_01 != null) {
            return skeleton_3_2_01.getColor() ;
        } else if (skeleton_3_8_95 != null) {
            return skeleton_3_8_95.getColor();
        }
        return null;
    }

    public SkeletonDataRI getData() {
        return data;
    }

    /**
     * The 4.1.00 and 3.8.95 runtimes are queried through scale here, so flip is read as a negative
     * scaleX: -1 gives true, while 1 or 0 gives false. The 3.5.51 and 3.2.01 runtimes are asked
     * for their flip flag directly.
     */
    public boolean getFlipX() {
        if (skeleton_4_1_00 != null) {
            return skeleton_4_1_00.getScaleX() < 0;
        } else if (skeleton_3_5_51 != null) {
            return skeleton_3_5_51.getFlipX() ;
        } else if (skeleton_3_2_01 != null) {
            return skeleton_3_2_01.getFlipX() ;
        } else if (skeleton_3_8_95 != null) {
            return skeleton_3_8_95.getScaleX() < 0;
        }
        return false;
    }

    /**
     * When no skeleton is set, rootBone stays null and the check repeats on every call.
     */
    public BoneRI getRootBone() {
        if(rootBone == null){
            if (skeleton_4_1_00 != null) {
                rootBone = new BoneRI(skeleton_4_1_00.getRootBone(),this);
            } else if (skeleton_3_5_51 != null) {
                rootBone = new BoneRI(skeleton_3_5_51.getRootBone(),this);
            } else if (skeleton_3_2_01 != null) {
                rootBone = new BoneRI(skeleton_3_2_01.getRootBone(),this);
            } else if (skeleton_3_8_95 != null) {
                rootBone = new BoneRI(skeleton_3_8_95.getRootBone(),this);
            }
        }
        return rootBone ;
    }

    /**
     * Returns 0 when no version skeleton is set; getY below behaves the same way.
     */
    public float getX() {
        if (skeleton_4_1_00 != null) {
            return skeleton_4_1_00.getX() ;
        } else if (skeleton_3_5_51 != null) {
            return skeleton_3_5_51.getX() ;
        } else if (skeleton_3_2_01 != null) {
            return skeleton_3_2_01.getX() ;
        } else if (skeleton_3_8_95 != null) {
            return skeleton_3_8_95.getX() ;
        }
        return 0 ;
    }

    public float getY() {
        if (skeleton_4_1_00 != null) {
            return skeleton_4_1_00.getY() ;
        } else if (skeleton_3_5_51 != null) {
            return skeleton_3_5_51.getY() ;
        } else if (skeleton_3_2_01 != null) {
            return skeleton_3_2_01.getY() ;
        } else if (skeleton_3_8_95 != null) {
            return skeleton_3_8_95.getY() ;
        }
        return 0 ;
    }
    /**
     * Hands tint straight to the active runtime's setColor.
     */
    public void setColor(Color tint) {
        if (skeleton_4_1_00 != null) {
            skeleton_4_1_00.setColor(tint);
        } else if (skeleton_3_5_51 != null) {
            skeleton_3_5_51.setColor(tint);
        } else if (skeleton_3_2_01 != null) {
            skeleton_3_2_01.setColor(tint);
        } else if (skeleton_3_8_95 != null) {
            skeleton_3_8_95.setColor(tint);
        }
    }
    /**
     * Sets both coordinates in one call on the active runtime; does nothing when no skeleton is
     * set.
     */
    public void setPosition(float x, float y) {
        if (skeleton_4_1_00 != null) {
            skeleton_4_1_00.setPosition(x, y);
        } else if (skeleton_3_5_51 != null) {
            skeleton_3_5_51.setPosition(x, y);
        } else if (skeleton_3_2_01 != null) {
            skeleton_3_2_01.setPosition(x, y);
        } else if (skeleton_3_8_95 != null) {
            skeleton_3_8_95.setPosition(x, y);
        }
    }
    /**
     * Only the runtime's pose is reset. The BoneRI objects in cachedBones and rootBone are kept
     * and still wrap the same runtime bones.
     */
    public void setToSetupPose() {
        if (skeleton_4_1_00 != null) {
            skeleton_4_1_00.setToSetupPose();
        } else if (skeleton_3_5_51 != null) {
            skeleton_3_5_51.setToSetupPose();
        } else if (skeleton_3_2_01 != null) {
            skeleton_3_2_01.setToSetupPose();
        } else if (skeleton_3_8_95 != null) {
            skeleton_3_8_95.setToSetupPose();
        }
    }

    /**
     * Changes only x on the active runtime and leaves y as it is.
     */
    public void setX(float x) {
        if (skeleton_4_1_00 != null) {
            skeleton_4_1_00.setX(x) ;
        } else if (skeleton_3_5_51 != null) {
            skeleton_3_5_51.setX(x) ;
        } else if (skeleton_3_2_01 != null) {
            skeleton_3_2_01.setX(x) ;
        } else if (skeleton_3_8_95 != null) {
            skeleton_3_8_95.setX(x) ;
        }
    }

    /**
     * Changes only y on the active runtime and leaves x as it is.
     */
    public void setY(float y) {
        if (skeleton_4_1_00 != null) {
            skeleton_4_1_00.setY(y) ;
        } else if (skeleton_3_5_51 != null) {
            skeleton_3_5_51.setY(y) ;
        } else if (skeleton_3_2_01 != null) {
            skeleton_3_2_01.setY(y) ;
        } else if (skeleton_3_8_95 != null) {
            skeleton_3_8_95.setY(y) ;
        }
    }
}
