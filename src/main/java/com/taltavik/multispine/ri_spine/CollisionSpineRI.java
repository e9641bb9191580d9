/*
 * Wraps a skeleton in the CollisionSpine class from whichever bundled Spine runtime built it, then
 * forwards painting, updating, bounds and hit queries to that one wrapper. The constructor checks
 * the SkeletonRI's skeleton fields in a fixed order (4_1_00, 3_5_51, 3_2_01, 3_8_95) and builds a
 * wrapper only for the first non-null one. Every method repeats the same null-check chain in the
 * same order and delegates to the first field that is set. When no wrapper exists, the void
 * methods do nothing and the queries return a fallback of -1, null or false.
 */
package com.taltavik.multispine.ri_spine;

import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.taltavik.ext_gamemanager.Point;
import com.taltavik.multispine.spine_4_1_00.CollisionSpine;
import com.taltavik.multispine.spine_4_1_00.esotericsoftware.spine.Skeleton;

public class CollisionSpineRI {
    /**
     * Each field wraps one runtime's skeleton. A field stays null when the SkeletonRI had no
     * skeleton for that runtime, or when an earlier runtime in the chain was found first.
     */
    CollisionSpine collisionSpine_4_1_00;
    com.taltavik.multispine.spine_3_5_51.CollisionSpine collisionSpine_3_5_51;
    com.taltavik.multispine.spine_3_2_01.CollisionSpine collisionSpine_3_2_01;
    com.taltavik.multispine.spine_3_8_95.CollisionSpine collisionSpine_3_8_95;

    /**
     * If the SkeletonRI holds skeletons for several runtimes, only the first in this order is
     * wrapped. For example, with both 4_1_00 and 3_8_95 set, only collisionSpine_4_1_00 is
     * created. If all four are null, no wrapper is made and every later call falls through to its
     * fallback.
     */
    public CollisionSpineRI(SkeletonRI skeletonRI) {
        Skeleton skeleton_4_1_00 = skeletonRI.skeleton_4_1_00;
        if (skeleton_4_1_00 != null) {
            collisionSpine_4_1_00 = new CollisionSpine(skeleton_4_1_00);
        } else if (skeletonRI.skeleton_3_5_51 != null) {
            collisionSpine_3_5_51 = new com.taltavik.multispine.spine_3_5_51.CollisionSpine(skeletonRI.skeleton_3_5_51);
        } else if (skeletonRI.skeleton_3_2_01 != null) {
            collisionSpine_3_2_01 = new com.taltavik.multispine.spine_3_2_01.CollisionSpine(skeletonRI.skeleton_3_2_01);
        } else if (skeletonRI.skeleton_3_8_95 != null) {
            collisionSpine_3_8_95 = new com.taltavik.multispine.spine_3_8_95.CollisionSpine(skeletonRI.skeleton_3_8_95);
        }
    }

    public void deallocate() {
    }

    /**
     * Passes the same batch and point straight to the chosen wrapper and does nothing when there
     * is none.
     */
    public void forcePaint(PolygonSpriteBatch polygonSpriteBatch, Point point) {
        if (collisionSpine_4_1_00 != null) {
            collisionSpine_4_1_00.forcePaint(polygonSpriteBatch, point);
        } else if (collisionSpine_3_5_51 != null) {
            collisionSpine_3_5_51.forcePaint(polygonSpriteBatch, point);
        } else if (collisionSpine_3_2_01 != null) {
            collisionSpine_3_2_01.forcePaint(polygonSpriteBatch, point);
        } else if (collisionSpine_3_8_95 != null) {
            collisionSpine_3_8_95.forcePaint(polygonSpriteBatch, point);
        }
    }

    /**
     * Returns -1 when no wrapper exists, so a caller cannot tell that case from a real bottom of
     * -1. The same holds for getLeft, getRight, getTop and getWidth.
     */
    public float getBottom() {
        if (collisionSpine_4_1_00 != null) {
            return collisionSpine_4_1_00.getBottom();
        } else if (collisionSpine_3_5_51 != null) {
            return collisionSpine_3_5_51.getBottom();
        } else if (collisionSpine_3_2_01 != null) {
            return collisionSpine_3_2_01.getBottom();
        } else if (collisionSpine_3_8_95 != null) {
            return collisionSpine_3_8_95.getBottom();
        }
        return -1;
    }

    /**
     * Returns the String the chosen wrapper reports for the point (x, y), or null when no wrapper
     * exists.
     */
    public String getCollidedBoundingBox(float x, float y) {
        if (collisionSpine_4_1_00 != null) {
            return collisionSpine_4_1_00.getCollidedBoundingBox(x, y);
        } else if (collisionSpine_3_5_51 != null) {
            return collisionSpine_3_5_51.getCollidedBoundingBox(x, y);
        } else if (collisionSpine_3_2_01 != null) {
            return collisionSpine_3_2_01.getCollidedBoundingBox(x, y);
        } else if (collisionSpine_3_8_95 != null) {
            return collisionSpine_3_8_95.getCollidedBoundingBox(x, y);
        }
        return null;
    }

    public float getLeft() {
        if (collisionSpine_4_1_00 != null) {
            return collisionSpine_4_1_00.getLeft();
        } else if (collisionSpine_3_5_51 != null) {
            return collisionSpine_3_5_51.getLeft();
        } else if (collisionSpine_3_2_01 != null) {
            return collisionSpine_3_2_01.getLeft();
        } else if (collisionSpine_3_8_95 != null) {
            return collisionSpine_3_8_95.getLeft();
        }
        return -1;
    }

    public float getRight() {
        if (collisionSpine_4_1_00 != null) {
            return collisionSpine_4_1_00.getRight();
        } else if (collisionSpine_3_5_51 != null) {
            return collisionSpine_3_5_51.getRight();
        } else if (collisionSpine_3_2_01 != null) {
            return collisionSpine_3_2_01.getRight();
        } else if (collisionSpine_3_8_95 != null) {
            return collisionSpine_3_8_95.getRight();
        }
        return -1;
    }

    public float getTop() {
        if (collisionSpine_4_1_00 != null) {
            return collisionSpine_4_1_00.getTop();
        } else if (collisionSpine_3_5_51 != null) {
            return collisionSpine_3_5_51.getTop();
        } else if (collisionSpine_3_2_01 != null) {
            return collisionSpine_3_2_01.getTop();
        } else if (collisionSpine_3_8_95 != null) {
            return collisionSpine_3_8_95.getTop();
        }
        return -1;
    }

    public float getWidth() {
        if (collisionSpine_4_1_00 != null) {
            return collisionSpine_4_1_00.getWidth();
        } else if (collisionSpine_3_5_51 != null) {
            return collisionSpine_3_5_51.getWidth();
        } else if (collisionSpine_3_2_01 != null) {
            return collisionSpine_3_2_01.getWidth();
        } else if (collisionSpine_3_8_95 != null) {
            return collisionSpine_3_8_95.getWidth();
        }
        return -1;
    }

    /**
     * Takes int coordinates, unlike the float ones of getCollidedBoundingBox, and answers false
     * when no wrapper exists.
     */
    public boolean isCollisionWithPoint(int x, int y) {
        if (collisionSpine_4_1_00 != null) {
            return collisionSpine_4_1_00.isCollisionWithPoint(x, y);
        } else if (collisionSpine_3_5_51 != null) {
            return collisionSpine_3_5_51.isCollisionWithPoint(x, y);
        } else if (collisionSpine_3_2_01 != null) {
            return collisionSpine_3_2_01.isCollisionWithPoint(x, y);
        } else if (collisionSpine_3_8_95 != null) {
            return collisionSpine_3_8_95.isCollisionWithPoint(x, y);
        }
        return false;
    }

    public void paint(PolygonSpriteBatch polygonSpriteBatch, Point point) {
        if (collisionSpine_4_1_00 != null) {
            collisionSpine_4_1_00.paint(polygonSpriteBatch, point);
        } else if (collisionSpine_3_5_51 != null) {
            collisionSpine_3_5_51.paint(polygonSpriteBatch, point);
        } else if (collisionSpine_3_2_01 != null) {
            collisionSpine_3_2_01.paint(polygonSpriteBatch, point);
        } else if (collisionSpine_3_8_95 != null) {
            collisionSpine_3_8_95.paint(polygonSpriteBatch, point);
        }
    }

    /**
     * Calls update only on the wrapper chosen in the constructor; with none, it is a no-op.
     */
    public void update() {
        if (collisionSpine_4_1_00 != null) {
            collisionSpine_4_1_00.update();
        } else if (collisionSpine_3_5_51 != null) {
            collisionSpine_3_5_51.update();
        } else if (collisionSpine_3_2_01 != null) {
            collisionSpine_3_2_01.update();
        } else if (collisionSpine_3_8_95 != null) {
            collisionSpine_3_8_95.update();
        }
    }
}
