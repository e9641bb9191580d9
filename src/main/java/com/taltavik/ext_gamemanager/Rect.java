/*
 * An axis-aligned rectangle that keeps a raw position and size plus a scale applied about the raw
 * rectangle's center. The getters work out the scaled bounds on every call. The public left, top,
 * right and bottom fields are a cache that only updateBounds refreshes. Each set* mutator writes
 * one raw value and then refreshes that cache. The _set* ones write without refreshing, so a batch
 * of them must end with updateBounds, as cast and setEmpty do. Containment tests and border
 * drawing through Bitmap, optionally shifted by a camera point, work on the scaled bounds.
 */
package com.taltavik.ext_gamemanager;

import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;

public class Rect{

	public static final int PAINT_RECT = 1001;
	
	/**
	 * Raw, unscaled position and size; read them through the getters to get the rectangle with
	 * scale applied.
	 */
	private float x;
	private float y;
	private float width;
	private float height;
	
	public int ID;
	
	private float scaleX = 1;
	private float scaleY = 1;
	
	/**
	 * One shared zero-size instance; a setter called on it changes it for every holder of the
	 * reference.
	 */
	public static final Rect Empty = new Rect(0, 0, 0, 0);
	
	/**
	 * Cached bounds, correct only as of the last updateBounds call; the _set* methods leave them
	 * stale.
	 */
	public float left;
	public float top;
	public float bottom;
	public float right;
	
	boolean blockDeallocation = false;
	public void _deallocateClass() {
		if (blockDeallocation)
			return;
		blockDeallocation = false;
	}
	
	public static void _deallocateStatic() {
	}
	
	public void _setHeight(float height) {
		this.height = height;
	}
	
	public void _setScale(float x, float y) {
		scaleX = x;
		scaleY = y;
	}

	public void _setWidth(float width) {
		this.width = width;
	}
	
	public void _setX(float x) {
		this.x = x;
	}
	
	public void _setY(float y) {
		this.y = y;
	}
	
	/**
	 * Copies through the _set* methods and refreshes the cache once at the end. The source's raw
	 * values and scale are both copied, so the getters match the source.
	 */
	public void cast(Rect rect) {
		_setX(rect.x);
		_setY(rect.y);
		_setWidth(rect.width);
		_setHeight(rect.height);
		_setScale(rect.getScaleX(), rect.getScaleY());
		updateBounds();
	}
	
	public float getBottom() {
		return getY() + getHeight();
	}
	
	public float getCenterX() {
		return (getLeft() + getRight()) / 2;
	}
	
	public float getCenterY() {
		return (getTop() + getBottom()) / 2;
	}
	
	public float getHeight() {
		// Works out to height * scaleY, so a height of 20 with scaleY 2 gives 40.
		return height + (getScaleY() - 1) * height;
	}
	
	public float getLeft() {
		return getX();
	}
	
	public float getRight() {
		return getX() + getWidth();
	}
	
	public float getScaleX() {
		return scaleX;
	}
	
	public float getScaleY() {
		return scaleY;
	}
	
	public float getTop() {
		return getY();
	}
	
	public float getWidth() {
		return width + (getScaleX() - 1) * width;
	}
	
	public float getX() {
		// Moves left by half the added width so scaling keeps the center fixed: x=10, width=20,
		// scaleX=2 gives getX 0 and getWidth 40, and the center stays at 20.
		return x - (width / 2) * (getScaleX() - 1);
	}
	
	public float getY() {
		return y - (height / 2) * (getScaleY() - 1);
	}
	
	public boolean isEmpty() {
		// Both scaled sizes must be zero, so a 0 by 5 rectangle is not empty.
		return (getWidth() == 0 && getHeight() == 0);
	}
	
	public boolean isPointInside(final Point point) {
		// Strict comparisons, so a point lying exactly on an edge counts as outside.
		return (point.x > getLeft() && point.x < getRight() && point.y > getTop() && point.y < getBottom());
	}
	
	public boolean isPositionInsideRect(final float x, final float y) {
		return (x > getLeft() && x < getRight() && y > getTop() && y < getBottom());
	}
	
	public void modify(final float x, final float y, final float w, final float h) {
		setX(x);
		setY(y);
		setWidth(w);
		setHeight(h);
	}
	
	public void paint(final PolygonSpriteBatch g, final Point cameraPoint) {
		// Position and size are cut to int before drawing, and the camera point is subtracted to
		// move from world to screen space; the colour and the line width of 3 are fixed.
		Bitmap.drawBorder(g, (int)getX() - cameraPoint.x, (int)getY() - cameraPoint.y, (int)getWidth(), (int)getHeight(), 255, 0, 255, 255, 3);
	}
	
	public void paint(final PolygonSpriteBatch g) {
		Bitmap.drawBorder(g, (int)getX(), (int)getY(), (int)getWidth(), (int)getHeight(), 255, 0, 255, 255, 3);
	}
	
	public void paint(final PolygonSpriteBatch g, final Point cameraOffset, final int r, final int game, final int b) {
		Bitmap.drawBorder(g, (int)getX() - cameraOffset.x, (int)getY() - cameraOffset.y, (int)getWidth(), (int)getHeight(), r, game, b, 255, 3);
	}
	
	public void paintWithName(final PolygonSpriteBatch g, final String name, final Point cameraOffset, final int r, final int editor, final int b, final int a, final float lineWidth) {
		Bitmap.drawBorder(g, (int)getX() - cameraOffset.x, (int)getY() - cameraOffset.y, (int)getWidth(), (int)getHeight(), r, editor, b, a, (int)lineWidth);
		// The label sits 3% of the width and height in from the drawn top-left corner.
		Bitmap.drawString(g,  "" + name, (int)getX() + getWidth() * 0.03f - cameraOffset.x, getY() + getHeight() * 0.03f - cameraOffset.y, r, editor, b, a);
	}
	
	public void scale(final float scaleX, final float scaleY) {
		setScaleX(scaleX);
		setScaleY(scaleY);
	}
	
	public void scaleAboutPoint(final Point scalePoint, final float scale) {
		// Each corner goes through the helper with angle 0 and the same factor on both axes; right
		// keeps the top y and bottom keeps the left x, since each needs only one coordinate.
		float left = GameManagerUtility.getRotatedScaledPointX(scalePoint.x, scalePoint.y, getX(), getY(), 0, scale, scale);
		float top = GameManagerUtility.getRotatedScaledPointY(scalePoint.x, scalePoint.y, getX(), getY(), 0, scale, scale);
		float right = GameManagerUtility.getRotatedScaledPointX(scalePoint.x, scalePoint.y, getRight(), getY(), 0, scale, scale);
		float bottom = GameManagerUtility.getRotatedScaledPointY(scalePoint.x, scalePoint.y, getX(), getBottom(), 0, scale, scale);
		
		// The mapped corners are stored as raw position and size, so any scale already set is
		// applied on top of them by the getters.
		setX(left);
		setY(top);
		setWidth(right - left);
		setHeight(bottom - top);
	}	
	
	public void set(final float x, final float y, final float width, final float height) {
		setX(x);
		setY(y);
		setWidth(width);
		setHeight(height);
	}
	
	public void setBottom(final float bottom) {
		// Changes the height by how far the bottom moves while the top stays: with scale 1, y=10
		// and height=20, setBottom(50) gives height 40.
		setHeight(getHeight() + (bottom - getBottom()));
	}
	
	public void setCenter(final int x, final int y) {
		// Uses the raw, unscaled half sizes.
		float widthBy2 = width / 2.0f;
		float heightBy2 = height / 2.0f;
		setX(x - widthBy2);
		setY(y - heightBy2);
	}
	
	public void setEmpty() {
		_setX(0);
		_setY(0);
		_setWidth(0);
		_setHeight(0);
		// One cache refresh after the four raw writes instead of one refresh per write.
		updateBounds();
	}
	
	public void setHeight(final float height) {
		this.height = height;
		updateBounds();
	}
	
	public void setID(final int id) {
		ID = id;
	}
	
	public void setRight(final float right) {
		setWidth(getWidth() + (right - getRight()));
	}
	
	public void setScale(float n) {
		setScale(n, n);
	}
	
	public void setScale(final float scaleX, final float scaleY) {
		setScaleX(scaleX);
		setScaleY(scaleY);
	}
	
	public void setScaleX(final float scaleX) {
		this.scaleX = scaleX;
		updateBounds();
	}
	
	public void setScaleY(final float scaleY) {
		this.scaleY = scaleY;
		updateBounds();
	}
	
	public void setWidth(final float width) {
		this.width = width;
		updateBounds();
	}
	
	public void setX(final float x) {
		this.x = x;
		updateBounds();
	}
	
	public void setY(final float y) {
		this.y = y;
		updateBounds();
	}
	
	public String toString() {
		String out = "";
		out += "(";
		out += "x=" + getX(); out += ", ";
		out += "y=" + getY(); out += ", ";
		out += "w=" + getWidth(); out += ", ";
		out += "h=" + getHeight();
		return out;
	}
	
	public void updateBounds() {
		left = getLeft();
		right = getRight();
		top = getTop();
		bottom = getBottom();
	}
	
	@Override
	public Rect clone() 
	{
		Rect newInstance = new Rect();
		// The copy takes the scaled bounds as raw values and keeps the default scale of 1, so its
		// getters match this rectangle but its scale and ID are not copied.
		newInstance.setX(getX());
		newInstance.setY(getY());
		newInstance.setWidth(getWidth());
		newInstance.setHeight(getHeight());
		
		return newInstance;
	}
	
	public boolean isPointInside(float x, float y) 
	{
		return (x > getLeft() && x < getRight() && y > getTop() && y < getBottom());
	}

	public Rect(float x, float y, float w, float h) {
		// Going through the setters fills the cached bounds during construction.
		setX(x);
		setY(y);
		setWidth(w);
		setHeight(h);
	}
	
	public Rect() {
		this.setX(0);
		this.setY(0);
		this.setWidth(0);
		this.setHeight(0);
	}
}
