/*
 * Holds a mutable float x and y pair, set directly or copied from another point.
 */
package com.taltavik.ext_gamemanager;

/**
 * Mutable 2-D point in float screen/world coordinates.
 */
public class Point {

	public static final Point Zero = new Point(0, 0);

	public float x;
	public float y;

	public Point() {
	}

	public Point(float x, float y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Copies the other point's values; a null point throws NullPointerException.
	 */
	public Point(Point point) {
		set(point);
	}

	public void set(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public void set(Point point) {
		set(point.x, point.y);
	}
}
