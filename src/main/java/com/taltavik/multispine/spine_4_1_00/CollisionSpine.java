/*
 * Wraps a Spine Skeleton with a SkeletonBounds that holds the world-space polygons of its
 * bounding-box attachments, and answers hit tests and geometric queries against those polygons.
 * update() refreshes the polygons from the skeleton's current pose, and every query reads the
 * polygons as they were at the last refresh, so callers update after the pose changes. Point and
 * segment tests check the overall bounding rectangle first and only then test the polygons. The
 * intersection methods walk each polygon's edges, closing the last vertex back to the first, and
 * return crossing coordinates or edge angles. forcePaint draws the polygons for debugging, and
 * paint does so only when the debug flag is on.
 */
package com.taltavik.multispine.spine_4_1_00;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.FloatArray;
import com.taltavik.ext_gamemanager.Bitmap;
import com.taltavik.ext_gamemanager.GameManagerUtility;
import com.taltavik.ext_gamemanager.HashSet;
import com.taltavik.ext_gamemanager.Point;
import com.taltavik.multispine.spine_4_1_00.esotericsoftware.spine.Skeleton;
import com.taltavik.multispine.spine_4_1_00.esotericsoftware.spine.SkeletonBounds;
import com.taltavik.multispine.spine_4_1_00.esotericsoftware.spine.attachments.Attachment;
import com.taltavik.riextensions.utilities.ArrayList;
import com.taltavik.riextensions.utilities.Debug;

public class CollisionSpine {
    /**
     * When true, _deallocateClass returns without releasing anything.
     */
    protected boolean blockDeallocation = false;

    public boolean checkAllColliders;
    public boolean checkForHitBoxName;
    public String touchedHitBox;
    protected Point p1 = new Point(), p2 = new Point(), p3 = new Point(), p4 = new Point();
    public SkeletonBounds bounds;
    public HashSet<String> touchedColliders;
    public HashSet<String> touchedColliders_temp;
    public Skeleton skeleton;


    /**
     * Leaves bounds and skeleton null, so both must be assigned, and update called, before any
     * query or paint.
     */
    public CollisionSpine() {
    }

    /**
     * Creates empty bounds and collider sets, then runs update so the polygons match the
     * skeleton's pose at construction; name is not stored.
     */
    public CollisionSpine(Skeleton skeleton,String name) {
        this.bounds = new SkeletonBounds();       //skeleton bounds hold the polygon vertices, refreshed by update()
        touchedColliders = new HashSet<>();
        touchedColliders_temp = new HashSet<>();

        this.skeleton = skeleton ;
        update();

    }

    public CollisionSpine(Skeleton skeleton){
        this(skeleton, null);
    }

    public static void _deallocateStatic() {
        //do nothing no static objects
    }
    /**
     * Drops the references to bounds, skeleton and touchedColliders_temp unless blockDeallocation
     * is set, so the object must not be queried or painted afterwards.
     */
    public void _deallocateClass() {
        if (blockDeallocation)
            return;

        bounds = null;
        skeleton = null;
        touchedColliders_temp = null;
        blockDeallocation = false;
    }

    public void forcePaint(PolygonSpriteBatch g, Point cameoPosition) {
        // Vertices are stored as x,y pairs, so polygon.size / 2 is the vertex count passed to the
        // draw call.
        Array<FloatArray> polygons = bounds.getPolygons();
        for (int i = 0; i < polygons.size; i++) {
            FloatArray polygon = polygons.get(i);
            Color color = Color.RED;
            // Channels are scaled from 0..1 to 0..255, so red gives 255, 0, 0, 255. The negated
            // camera position is passed as the offset so world polygons are shifted into view.
            Bitmap.drawPolygon(g, polygon.items, 3, polygon.size / 2, (int) (color.r * 255), (int) (color.g * 255), (int) (color.b * 255), (int) (color.a * 255), -cameoPosition.x, -cameoPosition.y);
        }
    }

    /**
     * getBottom returns the largest y of the bounding rectangle and getTop the smallest.
     */
    public float getBottom() {
        return bounds.getMaxY();
    }

    public SkeletonBounds getBounds() {
        return bounds;
    }

    /**
     * Returns the name of the attachment whose polygon contains the point, or an empty string on a
     * miss, unlike isCollisionWithPoint_ReturnName, which returns null.
     */
    public String getCollidedBoundingBox(float x, float y){
        // Points outside the overall rectangle are rejected before the per-polygon test.
        if (bounds.aabbContainsPoint(x, y)) {                  //faster check
            Attachment boundingBox = bounds.containsPoint(x, y);
            if (boundingBox != null)
                return boundingBox.getName();
        }

        return "";
    }

    public float getHeight() {
        return bounds.getHeight();
    }

    public float getLeft() {
        return bounds.getMinX();
    }

    // points where the given line crosses the edges of the spine polygons
    public ArrayList<Point> getPointsOfIntersectionWithLine(Point a, Point b) {
        // Collects every edge crossing across all polygons in polygon-then-edge order; the list is
        // empty, not null, when nothing crosses.
        Array<FloatArray> polygons = bounds.getPolygons();

        ArrayList<Point> pointsOfIntersection = new ArrayList<>();
        for (int i = 0; i < polygons.size; i++) {
            // items is the backing array and may be longer than the polygon, so size bounds the
            // loop.
            float[] vertices = polygons.get(i).items;
            int vertexCount = polygons.get(i).size;
            for (int ii = 0; ii < vertexCount; ii += 2) {
                float x1 = vertices[ii], y1 = vertices[ii + 1];
                int ii2 = ii + 2;
                // Wraps the closing edge back to the first vertex: with 4 vertices (size 8), ii =
                // 6 gives ii2 = 8, wrapped to 0.
                if (ii2 >= vertexCount) ii2 -= vertexCount;
                float x2 = vertices[ii2], y2 = vertices[ii2 + 1];
                Point p = GameManagerUtility.getlineIntersectionPoint(x1, y1, x2, y2, a.x, a.y, b.x, b.y);
                if (p != null)
                    pointsOfIntersection.addElement(p);
            }
        }

        return pointsOfIntersection;
    }

    // x positions where the polygon edges cross the given y coordinate (at most 4)
    public float[] getPointsOfIntersectionX(float pX) {

        // pX is compared against vertex y values, so this finds where the horizontal line y = pX
        // crosses the edges. Unused slots keep Float.MAX_VALUE, which lets callers tell filled
        // slots from empty ones.
        float[] out = new float[]{Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};

        int j = 0;

        Array<FloatArray> polygons = bounds.getPolygons();
        for (int i = 0; i < polygons.size; i++) {
            float[] vertices = polygons.get(i).items;
            int vertexCount = polygons.get(i).size;

            // The j < 4 bound stops the scan once four crossings are stored, counting across all
            // polygons.
            for (int ii = 0; ii < vertexCount && j < 4; ii += 2) {
                float x1 = vertices[ii], y1 = vertices[ii + 1];
                int ii2 = ii + 2;
                if (ii2 >= vertexCount) ii2 -= vertexCount;
                float x2 = vertices[ii2], y2 = vertices[ii2 + 1];

                // The strict comparisons skip horizontal edges and edges whose end vertex lies
                // exactly on the line.
                if ((y1 < pX && y2 > pX) || (y1 > pX && y2 < pX)) {
                    //get slope
                    float slope = (y2 - y1) / (x2 - x1);
                    // Solves the edge's line for x: edge (0,0)-(10,20) with pX = 5 gives slope 2
                    // and x = 5 / 2 + 0 = 2.5. A vertical edge has an infinite slope, so the
                    // division yields 0 and x = x1.
                    out[j] = (pX - y1) / slope + x1;
                    j++;
                }
            }
        }

        // The warning fires whenever all four slots are filled.
        if (j == 4)
            Debug.print("CANT FIND MORE THAN 4 INTERSECTION POINTS!!!!!", Debug.WARNING);

        // null, not an empty array, signals that no edge crosses.
        if (j == 0)
            return null;

        return out;
    }

    // pairs of (x position, edge angle) where the edges of one polygon cross the given y coordinate
    public float[] getPointsOfIntersectionXAndAngle(float pX, int polygonIndex) {

        // Same horizontal-line scan as getPointsOfIntersectionX, but only for the polygon at
        // polygonIndex, which must be within the polygon count. Each crossing takes two slots, x
        // then angle, so eight slots hold up to four crossings.
        float[] out = new float[]{Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};

        int j = 0;


        FloatArray polygon = bounds.getPolygons().get(polygonIndex);
        float[] vertices = polygon.items;
        int vertexCount = polygon.size;

        for (int ii = 0; ii < vertexCount && j < 8; ii += 2) {
            float x1 = vertices[ii], y1 = vertices[ii + 1];
            int ii2 = ii + 2;
            if (ii2 >= vertexCount) ii2 -= vertexCount;
            float x2 = vertices[ii2], y2 = vertices[ii2 + 1];

            if ((y1 < pX && y2 > pX) || (y1 > pX && y2 < pX)) {
                //get slope
                float slope = (y2 - y1) / (x2 - x1);

                out[j] = (pX - y1) / slope + x1;
                j++;
                // A vertical edge stores a fixed 90. Otherwise the slope's magnitude goes to
                // GameManagerUtility.getInverseTan and the slope's sign is reapplied.
                if (Float.isInfinite(slope)) {
                    out[j] = 90;
                    j++;
                } else {
                    if (slope >= 0)
                        out[j] = GameManagerUtility.getInverseTan(Math.abs(slope));
                    else
                        out[j] = -GameManagerUtility.getInverseTan(Math.abs(slope));
                    j++;

                }
            }
        }

        if (j == 8)
            Debug.print("CANT FIND MORE THAN 4 INTERSECTION POINTS!!!!!", Debug.WARNING);

        if (j == 0)
            return null;

        return out;
    }
    // pairs of (x position, edge angle) where the edges of one polygon cross the given y coordinate
    public float[] getPointsOfIntersectionXAndAngleOfEdge(float pX, int polygonIndex) {

        // Same as getPointsOfIntersectionXAndAngle except that the sign is applied with
        // Math.signum. Horizontal edges never pass the crossing test, so slope is never 0 here and
        // both give the same values.
        float[] out = new float[]{Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};

        int j = 0;


        FloatArray polygon = bounds.getPolygons().get(polygonIndex);
        float[] vertices = polygon.items;
        int vertexCount = polygon.size;

        for (int ii = 0; ii < vertexCount && j < 8; ii += 2) {
            float x1 = vertices[ii], y1 = vertices[ii + 1];
            int ii2 = ii + 2;
            if (ii2 >= vertexCount) ii2 -= vertexCount;
            float x2 = vertices[ii2], y2 = vertices[ii2 + 1];

            if ((y1 < pX && y2 > pX) || (y1 > pX && y2 < pX)) {
                //get slope
                float slope = (y2 - y1) / (x2 - x1);

                out[j] = (pX - y1) / slope + x1;
                j++;
                if (Float.isInfinite(slope)) {
                    out[j] = 90;
                    j++;
                } else {

                    out[j] = GameManagerUtility.getInverseTan(Math.abs(slope)) * Math.signum(slope);
                    j++;

                }
            }
        }

        if (j == 8)
            Debug.print("CANT FIND MORE THAN 4 INTERSECTION POINTS!!!!!", Debug.WARNING);

        if (j == 0)
            return null;

        return out;
    }

    /// finds the first polygon edge crossed by the line and returns the edge ends and the intersection point
    public boolean getPointsOfIntersectionWithLine(Point pAndQ, Point pAndR, Point p1AndP2, Point p2AndP3, Point p3AndP4) {
        // Stops at the first crossing in polygon-then-edge order, writes the crossing point into
        // p3AndP4 and the edge ends into p1AndP2 and p2AndP3, then returns true. On false the
        // output points are left untouched.
        Array<FloatArray> polygons = bounds.getPolygons();
        for (int i = 0; i < polygons.size; i++) {
            float[] vertices = polygons.get(i).items;
            int vertexCount = polygons.get(i).size;
            for (int ii = 0; ii < vertexCount; ii += 2) {
                float x1 = vertices[ii], y1 = vertices[ii + 1];
                int ii2 = ii + 2;
                if (ii2 >= vertexCount) ii2 -= vertexCount;
                float x2 = vertices[ii2], y2 = vertices[ii2 + 1];

                Point p = GameManagerUtility.getlineIntersectionPoint(x1, y1, x2, y2, pAndQ.x, pAndQ.y, pAndR.x, pAndR.y);
                if (p != null) {
                    p3AndP4.set(p);
                    p1AndP2.set(x1, y1);
                    p2AndP3.set(x2, y2);
                    return true;
                }
            }
        }
        return false;
    }

    // y positions where the polygon edges cross the given x coordinate (at most 4)
    public float[] getPointsOfIntersectionY(float pY) {

        // pY is compared against vertex x values, so this finds where the vertical line x = pY
        // crosses the edges. Vertical edges fail the strict test, so x2 - x1 is never 0 in the
        // slope.
        float[] out = new float[]{Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};

        int j = 0;

        Array<FloatArray> polygons = bounds.getPolygons();
        for (int i = 0; i < polygons.size; i++) {
            float[] vertices = polygons.get(i).items;
            int vertexCount = polygons.get(i).size;
            for (int ii = 0; ii < vertexCount && j < 4; ii += 2) {
                float x1 = vertices[ii], y1 = vertices[ii + 1];
                int ii2 = ii + 2;
                if (ii2 >= vertexCount) ii2 -= vertexCount;
                float x2 = vertices[ii2], y2 = vertices[ii2 + 1];

                if ((x1 < pY && x2 > pY) || (x1 > pY && x2 < pY)) {

                    //get slope
                    float slope = (y2 - y1) / (x2 - x1);
                    // Edge (0,0)-(10,20) with pY = 5 gives slope 2 and y = (5 - 0) * 2 + 0 = 10.
                    out[j] = (pY - x1) * slope + y1;
                    j++;
                }
            }
        }

        if (j == 4)
            Debug.print("CANT FIND MORE THAN 4 INTERSECTION POINTS!!!!!", Debug.WARNING);

        if (j == 0)
            return null;

        return out;
    }

    // pairs of (y position, edge angle) where the edges of one polygon cross the given x coordinate
    public float[] getPointsOfIntersectionYAndAngle(float pY, int polygonIndex) {

        // Vertical-line counterpart of getPointsOfIntersectionXAndAngle for one polygon: pairs of
        // y and edge angle with the same 90 and sign handling, up to four pairs in eight slots.
        float[] out = new float[]{Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};

        int j = 0;


        FloatArray polygon = bounds.getPolygons().get(polygonIndex);
        float[] vertices = polygon.items;
        int vertexCount = polygon.size;

        for (int ii = 0; ii < vertexCount && j < 8; ii += 2) {
            float x1 = vertices[ii], y1 = vertices[ii + 1];
            int ii2 = ii + 2;
            if (ii2 >= vertexCount) ii2 -= vertexCount;
            float x2 = vertices[ii2], y2 = vertices[ii2 + 1];

            if ((x1 < pY && x2 > pY) || (x1 > pY && x2 < pY)) {
                //get slope
                float slope = (y2 - y1) / (x2 - x1);

                out[j] = (pY - x1) * slope + y1;
                j++;
                if (Float.isInfinite(slope)) {
                    out[j] = 90;
                    j++;
                } else {
                    if (slope >= 0)
                        out[j] = GameManagerUtility.getInverseTan(Math.abs(slope));
                    else
                        out[j] = -GameManagerUtility.getInverseTan(Math.abs(slope));
                    j++;

                }
            }
        }

        if (j == 8)
            Debug.print("CANT FIND MORE THAN 4 INTERSECTION POINTS!!!!!", Debug.WARNING);

        if (j == 0)
            return null;

        return out;
    }


    public float getRight() {
        return bounds.getMaxX();
    }

    public Skeleton getSkeleton() {
        return skeleton;
    }

    public float getTop() {
        return bounds.getMinY();
    }

    public float getWidth() {
        return bounds.getWidth();
    }

    /**
     * Rejects cheaply with the bounding rectangle first, then asks for the attachment whose
     * polygon the segment hits, which is null on a miss.
     */
    public boolean isCollisionWithLine(float x1, float y1, float x2, float y2) {
        if (!bounds.aabbIntersectsSegment(x1, y1, x2, y2))
            return false;

        return bounds.intersectsSegment(x1, y1, x2, y2) != null;
    }

    public boolean isCollisionWithPoint(float pX, float pY) {
        if (!bounds.aabbContainsPoint(pX, pY))                  //faster check
            return false;

        return bounds.containsPoint(pX, pY) != null;
    }


    /**
     * Returns null both when the rectangle test misses and when no polygon contains the point.
     */
    public String isCollisionWithPoint_ReturnName(float pX, float pY) {
        if (!bounds.aabbContainsPoint(pX, pY))                  //faster check
            return null;

        Attachment result = bounds.containsPoint(pX, pY);
        if (result == null)
            return null;
        else
            return result.getName();
    }
    // EXTRA FUNCTIONS
    public void paint(PolygonSpriteBatch g, Point cameoPosition) {
        if (Debug.showCollisionsAndPath)
            forcePaint(g, cameoPosition);
    }

    public void update() {
        // Passing true also recomputes the bounding rectangle that the aabb tests and the getLeft,
        // getTop, getWidth family read.
        this.bounds.update(skeleton, true);
    }
}
