/*
 * Answers collision queries against a skeleton's bounding-box attachments, kept in a
 * SkeletonBounds. update rebuilds the polygons from the skeleton's current pose, and it runs once
 * during construction. Every query reads whatever polygons were last computed, so callers must
 * call update again after the skeleton moves. Each polygon is a flat x,y float list whose last
 * vertex joins back to the first, and the edge-walking methods all rely on that wrap. The hit
 * tests, line intersections and edge getters read these polygons, and paint or forcePaint draw
 * them as red outlines.
 */
package com.taltavik.multispine.spine_3_8_95;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.FloatArray;
import com.taltavik.ext_gamemanager.Bitmap;
import com.taltavik.ext_gamemanager.GameManagerUtility;
import com.taltavik.ext_gamemanager.Point;
import com.taltavik.multispine.spine_3_8_95.esotericsoftware.spine.Skeleton;
import com.taltavik.multispine.spine_3_8_95.esotericsoftware.spine.SkeletonBounds;
import com.taltavik.multispine.spine_3_8_95.esotericsoftware.spine.attachments.Attachment;
import com.taltavik.riextensions.utilities.ArrayList;
import com.taltavik.riextensions.utilities.Debug;

public class CollisionSpine {
    /**
     * While true, _deallocateClass returns without clearing anything.
     */
    boolean blockDeallocation = false;
    private Point p1 = new Point();
    private Point p2 = new Point();
    private Point p3 = new Point();
    private Point p4 = new Point();
    /**
     * Created once here and refilled in place by update, so the reference returned by getBounds
     * stays the same object.
     */
    SkeletonBounds bounds = new SkeletonBounds();
    Skeleton skeleton;

    public CollisionSpine(Skeleton skeleton) {
       this(skeleton, null);
    }

    public CollisionSpine(Skeleton skeleton, String boundingBoxNames) {
        this.skeleton = skeleton;
        // Fills the bounds right away so queries work straight after construction, using the
        // skeleton's pose at this moment.
        update();
    }

    /**
     * Draws every polygon whatever the debug flag says, unlike paint; the camera position is
     * negated so polygons shift into screen space.
     */
    public void forcePaint(PolygonSpriteBatch polygonSpriteBatch, Point cameraPosition) {
        Array<FloatArray> polygons = bounds.getPolygons();
        for (int i = 0; i < polygons.size; i++) {
            FloatArray vertices = polygons.get(i);
            Color c = Color.RED;
            // The float count halves to the vertex count, e.g. 8 floats give 4 vertices; colour
            // channels go from the 0-1 range to 0-255.
            Bitmap.drawPolygon(polygonSpriteBatch, vertices.items, 1, vertices.size / 2, (int) (c.r * 255), (int) (c.g * 255), (int) (c.b * 255), (int) (c.a * 255), -cameraPosition.x, -cameraPosition.y);
        }
    }

    public static void _deallocateStatic() {

    }

    /**
     * Drops both references, so any later query or update on this object throws a
     * NullPointerException.
     */
    public void _deallocateClass() {
        if (blockDeallocation) return;
        bounds = null;
        skeleton = null;
        blockDeallocation = false;
    }

    /**
     * Returns the largest y of the bounds, while getTop returns the smallest.
     */
    public float getBottom() {
        return bounds.getMaxY();
    }

    public SkeletonBounds getBounds() {
        return bounds;
    }

    /**
     * The box test is a cheap early reject before the per-polygon test. The method returns the
     * name of the attachment containing the point, or an empty string when there is none.
     */
    public String getCollidedBoundingBox(float posX, float posY) {
        Attachment collidedAttachment = null;
        if (bounds.aabbContainsPoint(posX, posY)) {
            collidedAttachment = bounds.containsPoint(posX, posY);
        }
        if (collidedAttachment != null) {
            return collidedAttachment.getName();
        } else {
            return "";
        }
    }

    public float getHeight() {
        return bounds.getHeight();
    }

    public float getLeft() {
        return bounds.getMinX();
    }

    // Gets polygon intersection points with the given line, NOT spine intersection points.
    public ArrayList<Point> getPointsOfIntersectionWithLine(Point lineStart, Point lineEnd) {
        // Collects one point for each polygon edge the line crosses, so a line through a convex
        // polygon usually yields two points and a line missing every polygon yields an empty list.
        Array<FloatArray> polygons = bounds.getPolygons();
        ArrayList<Point> intersections = new ArrayList<>();
        Point intersection;
        float x1, y1, x2, y2;
        for (int i = 0; i < polygons.size; i++) {

            float[] vertices = polygons.get(i).items;
            int length = polygons.get(i).size;
            for (int j = 0; j < length; j += 2) {
                x1 = vertices[j];
                y1 = vertices[j + 1];

                // Closes the polygon: with 4 vertices (length 8), j = 6 gives j + 2 = 8, so the
                // edge runs back to vertices[0], vertices[1].
                if (j + 2 >= length) {
                    x2 = vertices[j + 2 - length];
                    y2 = vertices[j + 2 - length + 1];
                } else {
                    x2 = vertices[j + 2];
                    y2 = vertices[j + 2 + 1];
                }

                intersection = GameManagerUtility.getlineIntersectionPoint(x1, y1, x2, y2, lineStart.x, lineStart.y, lineEnd.x, lineEnd.y); // Coordinates intersection point

                if (intersection != null) {
                    intersections.addElement(intersection);
                }
            }
        }

        return intersections;
    }

    /**
     * Finds x values where the horizontal line at y crosses polygon edges. It returns at most
     * four, with unused slots left at Float.MAX_VALUE, or null if none are found.
     */
    public float[] getPointsOfIntersectionX(float y) {
        int found = 0;
        float slopeSpine;
        // Float.MAX_VALUE marks unfilled slots, so callers must skip it when reading the array.
        float[] crossings = new float[]{Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};

        Array<FloatArray> polygons = bounds.getPolygons();
        float x1, y1, x2, y2;
        for (int i = 0; i < polygons.size; i++) {

            float[] vertices = polygons.get(i).items;
            int length = polygons.get(i).size;
            // found < 4 stops collection once the fixed four-slot array is full, and the outer
            // loop then adds nothing more.
            for (int j = 0; j < length && found < 4; j += 2) {
                x1 = vertices[j];
                y1 = vertices[j + 1];

                if (j + 2 >= length) {
                    x2 = vertices[j + 2 - length];
                    y2 = vertices[j + 2 - length + 1];
                } else {
                    x2 = vertices[j + 2];
                    y2 = vertices[j + 2 + 1];
                }

                // The strict comparisons never count horizontal edges or edges whose endpoint lies
                // exactly on y.
                if ((y1 < y && y2 > y) || (y1 > y && y2 < y)) {
                    // For edge (0,0)-(10,20) at y = 5: slope 2, d = 5, x = 0 + 5 / 2 = 2.5. A
                    // vertical edge gives an infinite float slope, so d / slope is 0 and x is x1.
                    slopeSpine = (y2 - y1) / (x2 - x1);
                    float d = y - y1;
                    crossings[found++] = x1 + d / slopeSpine;
                }
            }
        }
        // The warning also fires when there are exactly four crossings, since reaching four cannot
        // be told apart from running out of room.
        if (found == 4)
            Debug.print("CANT FIND MORE THAN 4 INTERSECTION POINTS!!!!!", Debug.WARNING);

        if (found == 0)
            return null;
        return crossings;

    }

    /**
     * Mirror of getPointsOfIntersectionX for the vertical line at x: it returns up to four y
     * values, with Float.MAX_VALUE padding, or null.
     */
    public float[] getPointsOfIntersectionY(float x) {
        int found = 0;
        float slopeSpine;
        float[] crossings = new float[]{Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        Array<FloatArray> polygons = bounds.getPolygons();
        float x1, y1, x2, y2;
        for (int i = 0; i < polygons.size; i++) {

            float[] vertices = polygons.get(i).items;
            int length = polygons.get(i).size;
            for (int j = 0; j < length && found < 4; j += 2) {
                x1 = vertices[j];
                y1 = vertices[j + 1];

                if (j + 2 >= length) {
                    x2 = vertices[j + 2 - length];
                    y2 = vertices[j + 2 - length + 1];
                } else {
                    x2 = vertices[j + 2];
                    y2 = vertices[j + 2 + 1];
                }

                // The strict test excludes vertical edges, so x2 - x1 is never zero in the slope
                // below.
                if ((x1 < x && x2 > x) || (x1 > x && x2 < x)) {
                    slopeSpine = (y2 - y1) / (x2 - x1);
                    float d = x - x1;
                    // For edge (0,0)-(10,20) at x = 4: slope 2, y = 0 + 2 * 4 = 8.
                    crossings[found++] = y1 + (slopeSpine * d);
                }
            }
        }
        if (found == 4)
            Debug.print("CANT FIND MORE THAN 4 INTERSECTION POINTS!!!!!", Debug.WARNING);

        if (found == 0)
            return null;
        return crossings;

    }

    public float getRight() {
        return bounds.getMaxX();
    }

    public Skeleton getSkeleton() {
        return skeleton;
    }

    public float getTop() {
        // Returns the smallest y of the bounds, the counterpart of getBottom.
        return bounds.getMinY();
    }

    public float getWidth() {
        return bounds.getWidth();
    }

    /**
     * A segment missing the overall box returns false without testing individual polygons;
     * otherwise any polygon the segment crosses makes the result true.
     */
    public boolean isCollisionWithLine(float x1, float y1, float x2, float y2) {
        if (bounds.aabbIntersectsSegment(x1, y1, x2, y2)) {
            if (bounds.intersectsSegment(x1, y1, x2, y2) != null) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Same two-stage test as getCollidedBoundingBox, returning only whether some polygon contains
     * the point.
     */
    public boolean isCollisionWithPoint(float posX, float posY) {
        Attachment collided = null;
        if (bounds.aabbContainsPoint(posX, posY)) {
            collided = bounds.containsPoint(posX, posY);
        }
        if (collided != null) {
            return true;
        } else {
            return false;
        }
    }

    public void paint(PolygonSpriteBatch g, Point cameraPosition) {
        // Outlines are drawn only while Debug.showCollisionsAndPath is set; forcePaint skips this
        // check.
        if (Debug.showCollisionsAndPath) {
            Array<FloatArray> polygons = bounds.getPolygons();
            for (int i = 0; i < polygons.size; i++) {
                FloatArray vertices = polygons.get(i);
                Color c = Color.RED;
                Bitmap.drawPolygon(g, vertices.items, 1, vertices.size / 2, (int) (c.r * 255), (int) (c.g * 255), (int) (c.b * 255), (int) (c.a * 255), -cameraPosition.x, -cameraPosition.y);
            }
        }
    }

    /**
     * Stops at the first crossed edge, walking polygons in bounds order and edges from vertex 0.
     * On a hit it writes the crossing into out and the edge's endpoints into pointA and pointB; on
     * a miss it returns false and leaves all three untouched.
     */
    public boolean getPointsOfIntersectionWithLine(Point lineStart, Point lineEnd, Point out, Point pointA, Point pointB) {
        Array<FloatArray> polygons = bounds.getPolygons();
        Point intersection;
        float x1, y1, x2, y2;
        for (int i = 0; i < polygons.size; i++) {

            float[] vertices = polygons.get(i).items;
            int length = polygons.get(i).size;
            for (int j = 0; j < length; j += 2) {
                x1 = vertices[j];
                y1 = vertices[j + 1];

                if (j + 2 >= length) {
                    x2 = vertices[j + 2 - length];
                    y2 = vertices[j + 2 - length + 1];
                } else {
                    x2 = vertices[j + 2];
                    y2 = vertices[j + 2 + 1];
                }

                intersection = GameManagerUtility.getlineIntersectionPoint(x1, y1, x2, y2, lineStart.x, lineStart.y, lineEnd.x, lineEnd.y); // Coordinates intersection point
                if (intersection != null) {
                    // If intersection with bounding box is found return line
                    out.set(intersection);
                    pointA.set(x1, y1);
                    pointB.set(x2, y2);
                    return true;
                }
            }
        }
        return false;
    }

    public void update() {
        // The true argument also recomputes the axis-aligned box that the aabb prefilters and the
        // min/max, width and height getters read.
        bounds.update(skeleton, true);
    }

}
