package com.taltavik.ext_gamemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Segment intersection and rect hit tests that the panels and the collision code rest on. */
public class GeometryTest {

    @Test
    public void segmentsIntersectAndRectsHitTestPoints() {
        // Crossing diagonals meet in the middle.
        assertTrue(GameManagerUtility.doesLinesSegmentsIntersect(new Point(0, 0), new Point(2, 2), new Point(0, 2), new Point(2, 0)));
        Point crossing = GameManagerUtility.getlineIntersectionPoint(0, 0, 2, 2, 0, 2, 2, 0);
        assertEquals(1f, crossing.x, 1e-6f);
        assertEquals(1f, crossing.y, 1e-6f);

        // Parallel segments, and segments whose lines cross beyond their ends, do not meet.
        assertFalse(GameManagerUtility.doesLinesSegmentsIntersect(new Point(0, 0), new Point(2, 0), new Point(0, 1), new Point(2, 1)));
        assertNull(GameManagerUtility.getlineIntersectionPoint(0, 0, 2, 0, 0, 1, 2, 1));
        assertFalse(GameManagerUtility.doesLinesSegmentsIntersect(new Point(0, 0), new Point(1, 1), new Point(3, 0), new Point(2, 1)));
        assertNull(GameManagerUtility.getlineIntersectionPoint(0, 0, 1, 1, 3, 0, 2, 1));
        // Collinear segments apart from each other do not meet.
        assertFalse(GameManagerUtility.doesLinesSegmentsIntersect(new Point(0, 0), new Point(1, 0), new Point(2, 0), new Point(3, 0)));

        // Segments touching at an end point count as meeting, at that point.
        assertTrue(GameManagerUtility.doesLinesSegmentsIntersect(new Point(0, 0), new Point(2, 2), new Point(2, 2), new Point(4, 0)));
        Point touching = GameManagerUtility.getlineIntersectionPoint(0, 0, 2, 2, 2, 2, 4, 0);
        assertEquals(2f, touching.x, 1e-6f);
        assertEquals(2f, touching.y, 1e-6f);

        // Rect hit test: inside is strict, so edges are outside.
        Rect rect = new Rect(10, 10, 20, 20);
        assertTrue(rect.isPointInside(new Point(15, 25)));
        assertFalse(rect.isPointInside(new Point(10, 20)));
        assertFalse(rect.isPointInside(new Point(31, 20)));
        assertFalse(rect.isPointInside(new Point(35, 35)));
        // Scaling grows the rect about its centre (20, 20): at scale 2 it spans 0..40.
        rect.setScale(2);
        assertTrue(rect.isPointInside(new Point(35, 35)));
        assertTrue(rect.isPointInside(new Point(1, 1)));
        assertFalse(rect.isPointInside(new Point(41, 20)));
    }
}
