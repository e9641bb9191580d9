/*
 * Wraps a Spine skeleton's bounding-box attachments so that game code can test hits against the
 * skeleton's current pose. update() rebuilds the shared SkeletonBounds from the skeleton, and
 * every query and draw method reads the polygons and axis-aligned box it holds, so update() must
 * be called after the skeleton moves or animates. Queries cover point and segment hits, the name
 * of the box hit, crossings of a line with the polygon edges, and the crossings of horizontal or
 * vertical scanlines. Two paint methods draw the polygons in red, offset by the camera position.
 */
package com.taltavik.multispine.spine_3_2_01;

import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.FloatArray;
import com.taltavik.ext_gamemanager.Bitmap;
import com.taltavik.ext_gamemanager.GameManagerUtility;
import com.taltavik.ext_gamemanager.Point;
import com.taltavik.multispine.spine_3_2_01.esotericsoftware.spine.Skeleton;
import com.taltavik.multispine.spine_3_2_01.esotericsoftware.spine.SkeletonBounds;
import com.taltavik.multispine.spine_3_2_01.esotericsoftware.spine.attachments.Attachment;
import com.taltavik.riextensions.utilities.ArrayList;
import com.taltavik.riextensions.utilities.Debug;

public class CollisionSpine {

    Skeleton skeleton;
    /**
     * Holds the polygons and axis-aligned box of the last update(); each query method reads it
     * without refreshing it.
     */
    SkeletonBounds bounds = new SkeletonBounds();
    private Point p1 = new Point();
    private Point p2 = new Point();
    private Point p3 = new Point();
    private Point p4 = new Point();


    /**
     * Updates the collision bounds from the skeleton's current pose.
     */
    public void update() {
        // Passing true also recomputes the axis-aligned box that the aabb checks and the edge and
        // size getters read.
        bounds.update(skeleton, true);
    }

    public Skeleton getSkeleton() {
        return skeleton;
    }

    public CollisionSpine(Skeleton skeleton) {
        this(skeleton, null);
    }

    public CollisionSpine(Skeleton skeleton, String collisionFilePath) {
        this.skeleton = skeleton;
        // Runs once here so that queries made before the first explicit update() already see the
        // skeleton's pose.
        update();
    }

    /**
     * Walks each polygon edge in order and stops at the first edge the line crosses, writing the
     * crossing point and that edge's endpoints into the three out-parameters; they are left
     * untouched when the result is false.
     */
    public boolean getPointsOfIntersectionWithLine(Point p1, Point p2, Point edgeP1, Point edgeP2, Point intersectPointOnEdge) {
        Array<FloatArray> polygons = bounds.getPolygons();
        for (int j = 0; j < polygons.size; j++) {

            float[] vertices = polygons.get(j).items;
            int len = polygons.get(j).size;

            for (int i = 0; i < len; i += 2) {
                float sx = vertices[i];
                float sy = vertices[i + 1];
                // Wraps the last vertex back to the first so the polygon is closed; with len 8
                // (four vertices), i = 6 reads the end point from indices 0 and 1.
                float ex = vertices[(i + 2) >= len ? i - len + 2 : (i + 2)];
                float ey = vertices[(i + 3) >= len ? i - len + 3 : (i + 3)];

                Point linePoint = GameManagerUtility.getlineIntersectionPoint(sx, sy, ex, ey, p1.x, p1.y, p2.x, p2.y);
                if (linePoint != null) {
                    intersectPointOnEdge.set(linePoint);
                    edgeP1.set(sx, sy);
                    edgeP2.set(ex, ey);
                    return true;
                }
            }
        }

        return false;
    }

    boolean blockDeallocation = false;

    /**
     * Skipped while blockDeallocation is set; otherwise bounds and skeleton become null, and any
     * later query or update() then throws NullPointerException.
     */
    public void _deallocateClass() {
        if (blockDeallocation) return;
        bounds = null;

        skeleton = null;
        blockDeallocation = false;
    }

    public static void _deallocateStatic() {

    }


    /**
     * Returns the largest y of the axis-aligned box, while getTop returns the smallest y.
     */
    public float getBottom() {
        return bounds.getMaxY();
    }

    public SkeletonBounds getBounds() {
        return bounds;
    }

    /**
     * Checks the cheap axis-aligned box first and runs the per-polygon test only inside it;
     * returns the hit attachment's name, or an empty string when nothing is hit.
     */
    public String getCollidedBoundingBox(float x, float y) {
        if (bounds.aabbContainsPoint(x, y)) {
            Attachment boundingBoxAttachment = bounds.containsPoint(x, y);
            if (boundingBoxAttachment != null) {
                return boundingBoxAttachment.getName();
            }
        }
        return "";
    }

    public float getHeight() {
        return bounds.getHeight();
    }

    public float getLeft() {
        return bounds.getMinX();
    }

    /**
     * Unlike the overload above, collects the crossing with every edge of every polygon into a new
     * list, in polygon and edge order; the list is empty when there is none.
     */
    public ArrayList<Point> getPointsOfIntersectionWithLine(Point p1, Point p2) {
        Array<FloatArray> polygons = bounds.getPolygons();
        ArrayList<Point> intersectionPoints = new ArrayList<>();
        Point ip;
        for (int j = 0; j < polygons.size; j++) {

            float[] vertices = polygons.get(j).items;
            int len = polygons.get(j).size;

            for (int i = 0; i < len; i += 2) {
                float sx = vertices[i];
                float sy = vertices[i + 1];
                float ex = vertices[(i + 2) >= len ? i - len + 2 : (i + 2)];
                float ey = vertices[(i + 3) >= len ? i - len + 3 : (i + 3)];


                ip = (GameManagerUtility.getlineIntersectionPoint(sx, sy, ex, ey, p1.x, p1.y, p2.x, p2.y));
                if (ip != null) intersectionPoints.addElement(ip);
            }
        }
        return intersectionPoints;
    }

    /**
     * Returns the x values where the horizontal line at y crosses polygon edges, in polygon order,
     * as a four-slot array; null when there are none.
     */
    public float[] getPointsOfIntersectionX(float y) {
        float[] intersectPoints = new float[4];
        for (int n = 0; n < intersectPoints.length; n++) {
            // Slots left unfilled stay at Float.MAX_VALUE, so callers can tell real crossings from
            // empty slots.
            intersectPoints[n] = Float.MAX_VALUE;
        }
        int count = 0;

        Array<FloatArray> polygons = bounds.getPolygons();
        for (int j = 0; j < polygons.size; j++) {

            float[] vertices = polygons.get(j).items;
            int len = polygons.get(j).size;

            for (int i = 0; i < len; i += 2) {
                if (count < 4) {
                    float p1x = vertices[i];
                    float p1y = vertices[i + 1];
                    float p2x = vertices[(i + 2) >= len ? i - len + 2 : (i + 2)];
                    float p2y = vertices[(i + 3) >= len ? i - len + 3 : (i + 3)];

                    // Strict comparisons skip horizontal edges and edges that only touch y at an
                    // endpoint, so a line passing exactly through a vertex adds no point for that
                    // vertex.
                    if ((p1y < y && p2y > y) || (p1y > y && p2y < y)) {
                        // For edge (0,0)-(10,20) and y = 5: slope 20/10 = 2, x = 5/2 + 0 = 2.5;
                        // for a vertical edge the slope is infinite, the quotient becomes zero and
                        // x is p1x.
                        intersectPoints[count++] = (y - p1y) / ((p2y - p1y) / (p2x - p1x)) + p1x;
                    }
                }
            }
        }
        if (count==4) Debug.print("CANT FIND MORE THAN 4 INTERSECTION POINTS!!!!!",Debug.WARNING);
        // Once four crossings are found, later edges are ignored and a warning is logged.
        return count == 0 ? null : intersectPoints;
    }

    /**
     * Mirror of getPointsOfIntersectionX for the vertical line at x, returning the crossing y
     * values with the same four-slot and null rules.
     */
    public float[] getPointsOfIntersectionY(float x) {
        float[] intersectPoints = new float[4];
        for (int n = 0; n < intersectPoints.length; n++) {
            intersectPoints[n] = Float.MAX_VALUE;
        }
        int count = 0;

        Array<FloatArray> polygons = bounds.getPolygons();
        for (int j = 0; j < polygons.size; j++) {

            float[] vertices = polygons.get(j).items;
            int len = polygons.get(j).size;

            for (int i = 0; i < len; i += 2) {
                if (count < 4) {
                    float p1x = vertices[i];
                    float p1y = vertices[i + 1];
                    float p2x = vertices[(i + 2) >= len ? i - len + 2 : (i + 2)];
                    float p2y = vertices[(i + 3) >= len ? i - len + 3 : (i + 3)];

                    if ((p1x < x && p2x > x) || (p1x > x && p2x < x)) {
                        // Vertical edges fail the strict test above, so p2x - p1x is never zero
                        // here; for edge (0,0)-(10,20) and x = 5, y = 0 + 2 * 5 = 10.
                        float y = p1y + ((p2y - p1y) / (p2x - p1x)) * (x - p1x);
                        intersectPoints[count++] = y;
                    }
                }
            }
        }
        if (count==4) Debug.print("CANT FIND MORE THAN 4 INTERSECTION POINTS!!!!!",Debug.WARNING);
        return count == 0 ? null : intersectPoints;
    }

    public float getRight() {
        return bounds.getMaxX();
    }

    public float getTop() {
        return bounds.getMinY();
    }

    public float getWidth() {
        return bounds.getWidth();
    }

    /**
     * Uses the axis-aligned box as a fast rejection and then asks for a precise segment hit
     * against the polygons.
     */
    public boolean isCollisionWithLine(float x1, float y1, float x2, float y2) {
        if (bounds.aabbIntersectsSegment(x1, y1, x2, y2)) {
            if (bounds.intersectsSegment(x1, y1, x2, y2) != null) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Same two-stage check as isCollisionWithLine, for a single point.
     */
    public boolean isCollisionWithPoint(float x, float y) {
        if (bounds.aabbContainsPoint(x, y)) {
            if (bounds.containsPoint(x, y) != null) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Draws only while the Debug.showCollisionsAndPath flag is on; forcePaint draws the same
     * polygons without that check.
     */
    public void paint(com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch polyBatch, Point cameraPos) {
        if (Debug.showCollisionsAndPath) {
            com.badlogic.gdx.graphics.Color fillColor = com.badlogic.gdx.graphics.Color.RED;
            Array<FloatArray> polygons = bounds.getPolygons();
            for (int i = 0; i < polygons.size; i++) {
                FloatArray floatArray = polygons.get(i);
                // Color channels are scaled from 0..1 to 0..255 (red gives 255, 0, 0, 255), the
                // vertex count is half the float count, and the camera position is negated so the
                // polygons are drawn in screen space.
                Bitmap.drawPolygon(polyBatch, floatArray.items, 3, floatArray.size / 2, (int) (fillColor.r * 255f), (int) (fillColor.g * 255f), (int) (fillColor.b * 255f), (int) (fillColor.a * 255f), -cameraPos.x, -cameraPos.y);
            }
        }
    }

    public void forcePaint(PolygonSpriteBatch polyBatch, Point cameraPos) {

        com.badlogic.gdx.graphics.Color fillColor = com.badlogic.gdx.graphics.Color.RED;
        Array<FloatArray> polygons = bounds.getPolygons();
        for (int i = 0; i < polygons.size; i++) {
            FloatArray floatArray = polygons.get(i);
            Bitmap.drawPolygon(polyBatch, floatArray.items, 3, floatArray.size / 2, (int) (fillColor.r * 255f), (int) (fillColor.g * 255f), (int) (fillColor.b * 255f), (int) (fillColor.a * 255f), -cameraPos.x, -cameraPos.y);
        }
    }
}
