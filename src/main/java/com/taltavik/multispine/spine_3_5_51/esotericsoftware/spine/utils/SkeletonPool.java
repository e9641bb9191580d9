/*
 * Supplies reusable Skeleton instances through the libGDX pool. Every new instance is built from
 * the one SkeletonData given at construction, and the pool's capacity and maximum are passed
 * straight through to the base class.
 */
package com.taltavik.multispine.spine_3_5_51.esotericsoftware.spine.utils;

import com.badlogic.gdx.utils.Pool;
import com.taltavik.multispine.spine_3_5_51.esotericsoftware.spine.Skeleton;
import com.taltavik.multispine.spine_3_5_51.esotericsoftware.spine.SkeletonData;

public class SkeletonPool extends Pool<Skeleton>{
    private SkeletonData skeletonData;

    public SkeletonPool(SkeletonData skeletonData) {
        this.skeletonData = skeletonData;
    }

    /**
     * Called by the pool only when obtain finds no free instance, so each skeleton it creates
     * shares the same SkeletonData.
     */
    @Override
    protected Skeleton newObject () {
        return new Skeleton(skeletonData);
    }

    public SkeletonPool(SkeletonData skeletonData, int initialCapacity) {
        super(initialCapacity);
        this.skeletonData = skeletonData;
    }

    public SkeletonPool(SkeletonData skeletonData, int initialCapacity, int max) {
        super(initialCapacity, max);
        this.skeletonData = skeletonData;
    }
}
