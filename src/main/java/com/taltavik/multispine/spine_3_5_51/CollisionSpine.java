/*
 * Wraps a Spine SkeletonBounds built from one Skeleton and answers hit tests against its
 * bounding-box polygons: point containment, segment intersection, and where a horizontal or
 * vertical line crosses polygon edges. The constructor computes the polygons once, and later
 * queries read whatever the last update call cached, so callers must call update after the
 * skeleton's pose changes. Each polygon is a flat array of alternating x and y values. Edge loops
 * pair each vertex with the next and wrap the last vertex back to the first. The same polygons can
 * be drawn in red, shifted by a camera point.
 */
package com.taltavik.multispine.spine_3_5_51;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.FloatArray;
import com.taltavik.ext_gamemanager.Bitmap;
import com.taltavik.ext_gamemanager.GameManagerUtility;
import com.taltavik.ext_gamemanager.Point;
import com.taltavik.multispine.spine_3_5_51.esotericsoftware.spine.Skeleton;
import com.taltavik.multispine.spine_3_5_51.esotericsoftware.spine.SkeletonBounds;
import com.taltavik.multispine.spine_3_5_51.esotericsoftware.spine.attachments.Attachment;
import com.taltavik.riextensions.utilities.ArrayList;
import com.taltavik.riextensions.utilities.Debug;

public class CollisionSpine
{
    /**
     * When true, _deallocateClass returns early and leaves bounds and skeleton in place.
     */
    boolean blockDeallocation = false;
    SkeletonBounds bounds;
    private Point point1 = new Point();
    private Point point2 = new Point();
    private Point point3 = new Point();
    private Point point4 = new Point();
    Skeleton skeleton;

    public CollisionSpine(Skeleton skeleton)
    {
        this(skeleton, null);
    }

    /**
     * Computes the polygons right away so queries work straight after construction.
     */
    public CollisionSpine(Skeleton skeleton, String str)
    {
        this.bounds = new SkeletonBounds();
        this.skeleton = skeleton;
        update();
    }

    public static void _deallocateStatic()
    {
    }

    /**
     * After this runs, bounds is null, so any query or paint call throws NullPointerException.
     */
    public void _deallocateClass()
    {
        if (this.blockDeallocation) {
            return;
        }
        this.bounds = null;
        this.skeleton = null;
        this.blockDeallocation = false;
    }

    /**
     * Draws whether or not the debug flag is set; vertex count is size / 2 because x and y are
     * interleaved, and the offset is the negated point so world coordinates become screen
     * coordinates.
     */
    public void forcePaint(PolygonSpriteBatch polygonSpriteBatch, Point point) {
        Array<FloatArray> polygons = this.bounds.getPolygons();
        for (int i = 0; i < polygons.size; i++) {
            FloatArray floatArray = polygons.get(i);
            Bitmap.drawPolygon(polygonSpriteBatch, floatArray.items, 3, floatArray.size / 2, (int) (Color.RED.r * 255.0f), (int) (Color.RED.g * 255.0f), (int) (Color.RED.b * 255.0f), (int) (Color.RED.a * 255.0f), -point.x, -point.y);
        }
    }

    /**
     * Bottom maps to the largest y and top to the smallest, so these edges treat y as growing
     * downward.
     */
    public float getBottom() {
        return this.bounds.getMaxY();
    }

    public SkeletonBounds getBounds()
    {
        return this.bounds;
    }

    /**
     * The AABB test is a cheap reject before the per-polygon test, and only the first containing
     * attachment's name is returned; a miss yields an empty string.
     */
    public String getCollidedBoundingBox(float x, float y) {
        if (this.bounds.aabbContainsPoint(x, y)) {
            Attachment containsPoint = this.bounds.containsPoint(x, y);
            if (containsPoint != null) {
                return containsPoint.getName();
            }
        }
        return "";
    }

    /**
     * Returns null when the point is outside the AABB but an empty list when it is inside the AABB
     * and no polygon contains it; names are looked up by polygon index, so polygons and bounding
     * boxes must share indices.
     */
    public ArrayList<String> getCollidedBoundingBoxMulti(float x, float y) {
        if (this.bounds.aabbContainsPoint(x, y)) {
            ArrayList<String> names = new ArrayList<>();
            Array<FloatArray> polygons = this.bounds.getPolygons();
            for (int i = 0; i < polygons.size; i++) {
                if (this.bounds.containsPoint(polygons.get(i), x, y)) {
                    names.addElement(this.bounds.getBoundingBoxes().get(i).getName());
                }
            }
            return names;
        }
        return null;
    }

    public float getHeight() {
        return this.bounds.getHeight();
    }

    public float getLeft() {
        return this.bounds.getMinX();
    }

    /**
     * Tests every edge of every polygon against the line and collects each non-null intersection;
     * the list is empty, never null, when nothing is hit.
     */
    public ArrayList<Point> getPointsOfIntersectionWithLine(Point lineStart, Point lineEnd) {
        Array<FloatArray> polygons = this.bounds.getPolygons();
        ArrayList<Point> intersections = new ArrayList<>();
        for (int polygonIndex = 0; polygonIndex < polygons.size; polygonIndex++) {
            float[] vertices = polygons.get(polygonIndex).items;
            int count = polygons.get(polygonIndex).size;
            int index = 0;
            while (index < count) {
                float x1 = vertices[index];
                float y1 = vertices[index + 1];
                // next vertex, wrapping back to the first one to close the polygon
                int next = index + 2;
                // Example: a quad has count 8, so at index 6 next becomes 8 and wraps to 0,
                // closing the last edge.
                if (next >= count) {
                    next -= count;
                }
                Point lineIntersectionPoint = GameManagerUtility.getlineIntersectionPoint(x1, y1, vertices[next], vertices[next + 1], lineStart.x, lineStart.y, lineEnd.x, lineEnd.y);
                if (lineIntersectionPoint != null) {
                    intersections.addElement(lineIntersectionPoint);
                }
                index += 2;
            }
        }
        return intersections;
    }

    /**
     * Returns up to four x values where the horizontal line at y crosses edges, with unused slots
     * left at Float.MAX_VALUE, or null if none cross. Strict comparisons skip horizontal edges and
     * edges whose endpoint lies exactly on y.
     */
    public float[] getPointsOfIntersectionX(float y) {
        float[] result = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        Array<FloatArray> polygons = this.bounds.getPolygons();
        int polygonIndex = 0;
        int found = 0;
        while (polygonIndex < polygons.size && found < 4) {
            float[] vertices = polygons.get(polygonIndex).items;
            int count = polygons.get(polygonIndex).size;
            int index = 0;
            while (index < count && found < 4) {
                float x1 = vertices[index];
                float y1 = vertices[index + 1];
                int next = index + 2;
                if (next >= count) {
                    next -= count;
                }
                float x2 = vertices[next];
                float y2 = vertices[next + 1];
                if ((y1 < y && y2 > y) || (y1 > y && y2 < y)) {
                    // Example: edge (0,0) to (4,8) with y 2 gives slope 2, so x is 2 / 2 + 0 = 1.
                    // A vertical edge gives an infinite slope, the quotient becomes zero, and the
                    // result is x1 as expected.
                    result[found] = ((y - y1) / ((y2 - y1) / (x2 - x1))) + x1;
                    found++;
                }
                index += 2;
            }
            polygonIndex++;
        }
        // Both loops stop once found reaches 4, so this warning also fires when exactly four
        // crossings exist.
        if (found == 4) {
            Debug.print("CANT FIND MORE THAN 4 INTERSECTION POINTS!!!!!", Debug.WARNING);
        }
        if (found == 0) {
            return null;
        }
        return result;
    }

    /**
     * Mirror of getPointsOfIntersectionX for the vertical line at x, returning y values with the
     * same four-slot and null rules.
     */
    public float[] getPointsOfIntersectionY(float x) {
        float[] result = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        Array<FloatArray> polygons = this.bounds.getPolygons();
        int polygonIndex = 0;
        int found = 0;
        while (polygonIndex < polygons.size && found < 4) {
            float[] vertices = polygons.get(polygonIndex).items;
            int count = polygons.get(polygonIndex).size;
            int index = 0;
            while (index < count && found < 4) {
                float x1 = vertices[index];
                float y1 = vertices[index + 1];
                int next = index + 2;
                if (next >= count) {
                    next -= count;
                }
                float x2 = vertices[next];
                float y2 = vertices[next + 1];
                // Strict comparisons exclude vertical edges, so x2 - x1 below is never zero.
                if ((x1 < x && x2 > x) || (x1 > x && x2 < x)) {
                    // Example: edge (0,0) to (4,8) with x 1 gives 2 * 1 + 0 = 2.
                    result[found] = ((y2 - y1) / (x2 - x1)) * (x - x1) + y1;
                    found++;
                }
                index += 2;
            }
            polygonIndex++;
        }
        if (found == 4) {
            Debug.print("CANT FIND MORE THAN 4 INTERSECTION POINTS!!!!!", Debug.WARNING);
        }
        if (found == 0) {
            return null;
        }
        return result;
    }

    public float getRight() {
        return this.bounds.getMaxX();
    }

    public Skeleton getSkeleton() {
        return this.skeleton;
    }

    public float getTop() {
        return this.bounds.getMinY();
    }

    public float getWidth() {
        return this.bounds.getWidth();
    }

    /**
     * The cheap AABB segment test runs first, and the exact polygon test only runs if it passes.
     */
    public boolean isCollisionWithLine(float x1, float y1, float x2, float y2) {
        if (this.bounds.aabbIntersectsSegment(x1, y1, x2, y2) && this.bounds.intersectsSegment(x1, y1, x2, y2) != null) {
            return true;
        }
        return false;
    }

    public boolean isCollisionWithPoint(float x, float y) {
        if (this.bounds.aabbContainsPoint(x, y) && this.bounds.containsPoint(x, y) != null) {
            return true;
        }
        return false;
    }

    public void paint(PolygonSpriteBatch polygonSpriteBatch, Point point) {
        // Draws only while the global debug flag is on, unlike forcePaint.
        if (Debug.showCollisionsAndPath) {
            Array<FloatArray> polygons = this.bounds.getPolygons();
            for (int i = 0; i < polygons.size; i++) {
                FloatArray floatArray = polygons.get(i);
                Bitmap.drawPolygon(polygonSpriteBatch, floatArray.items, 3, floatArray.size / 2, (int) (Color.RED.r * 255.0f), (int) (Color.RED.g * 255.0f), (int) (Color.RED.b * 255.0f), (int) (Color.RED.a * 255.0f), -point.x, -point.y);
            }
        }
    }

    public void update() {
        // The true flag also recomputes the AABB, which the aabb* checks and the edge getters rely
        // on.
        this.bounds.update(this.skeleton, true);
    }

    /**
     * Stops at the first edge that intersects, in polygon order and then vertex order, rather than
     * the one nearest lineStart. It copies the hit and that edge's endpoints into the caller's
     * points, which stay untouched when false is returned.
     */
    public boolean getPointsOfIntersectionWithLine(Point lineStart, Point lineEnd, Point edgeStart, Point edgeEnd, Point intersection) {
        Array<FloatArray> polygons = this.bounds.getPolygons();
        for (int polygonIndex = 0; polygonIndex < polygons.size; polygonIndex++) {
            float[] vertices = polygons.get(polygonIndex).items;
            int count = polygons.get(polygonIndex).size;
            int index = 0;
            while (index < count) {
                float x1 = vertices[index];
                float y1 = vertices[index + 1];
                int next = index + 2;
                if (next >= count) {
                    next -= count;
                }
                float x2 = vertices[next];
                float y2 = vertices[next + 1];
                Point lineIntersectionPoint = GameManagerUtility.getlineIntersectionPoint(x1, y1, x2, y2, lineStart.x, lineStart.y, lineEnd.x, lineEnd.y);
                if (lineIntersectionPoint != null) {
                    intersection.set(lineIntersectionPoint);
                    edgeStart.set(x1, y1);
                    edgeEnd.set(x2, y2);
                    return true;
                }
                index += 2;
            }
        }
        return false;
    }
}
