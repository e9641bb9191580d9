package com.taltavik.ext_gamemanager;

import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;

/**
 * This class can be used for:
 * <p>
 * 1. Simple bitmap based button
 * <p>
 * 2. Toggle button which cycles through its bitmaps
 * <p>
 * 3. Text objects
 * <p>
 * 4. Transparent (invisible) objects
 */

public class GUIObject {

    /**
     * ObjectType picks the paint branch. Transparent is 0, the default value of a short field, so
     * a bare new GUIObject(id) paints nothing until a factory sets another type.
     */
    private static final int SIMPLE_BITMAP_OBJECT = 1;
    private static final int TOGGLE_BITMAP_OBJECT = 2;
    private static final int STRING_OBJECT = 3;
    private static final int TRANSPARENT_BITMAP_OBJECT = 0;
    public int width; //* Width of the bitmap.
    public int height; //* Height of the bitmap.
    public boolean visible; //* Visible or not.
    public Bitmap bitmaps[]; // The bitmaps which is to be drawn on to the canvas. //
    public String strName; //* Title of the string object.
    public int stateIndex; //* Represents the index state of the object.
    public float scale = 1.0f;
    protected float x; //* x co-ordinate of the object.
    protected float y; //* y co-ordinate of the object.
    protected int ID; //* Identification number of the object.
    protected int left; //* The left bound of the object.
    protected int right; //* The right bound of the object.
    protected int top; //* The top bound of the object.
    protected int bottom; //* The bottom bound of the object.
    protected GUIObjectEventListener eventListener;
    private short ObjectType; //* Object Type - transparent, simple bitmap, toggle bitmap or string

    private float mulX = 1.0f; //* The multiplier for the width //
    private float mulY = 1.0f; //* The multiplier for the height //

    /**
     * The constructor which initialises the ID of the object with
     * the value provided .
     */
    protected GUIObject(int id) {
        this.ID = id;
        this.eventListener = null;
    }

    /**
     * This method creates a GUIObject with a simple bitmap.
     */
    public static GUIObject getSimpleBitmapGUIObject(int id, int x, int y, Bitmap simpleBitmap, float width, float height) {
        // Builds on the transparent object so that width, height and bounds exist before the
        // bitmap is attached. Bounds are taken at scale 1.0 and use the given width and height,
        // not the bitmap's size.
        GUIObject guiObject = GUIObject.getTransparentGUIObject(id, x, y, width, height);
        guiObject.bitmaps = new Bitmap[1];
        guiObject.bitmaps[0] = simpleBitmap;
        guiObject.stateIndex = 0;
        guiObject.ObjectType = GUIObject.SIMPLE_BITMAP_OBJECT;
        guiObject.visible = true;
        return guiObject;
    }

    public static GUIObject getSimpleBitmapGUIObject(int id, int x, int y, Bitmap simpleBitmap) {
        return getSimpleBitmapGUIObject(id, x, y, simpleBitmap, simpleBitmap.getWidth(), simpleBitmap.getHeight());
    }

    public static GUIObject getSimpleBitmapGUIObject(int id, float x, float y, Bitmap simpleBitmap) {
        return getSimpleBitmapGUIObject(id, (int) x, (int) y, simpleBitmap, simpleBitmap.getWidth(), simpleBitmap.getHeight());
    }

    /**
     * This method creates a GUIObject which renders a string.
     */
    public static GUIObject getStringGUIObject(int id, String name, float x, float y, int width, int height) {
        // Width and height must be set before setPosition, because the bounds are derived from
        // them.
        GUIObject guiObject = new GUIObject(id);
        guiObject.width = width;
        guiObject.height = height;
        guiObject.setPosition(x, y);
        guiObject.ObjectType = GUIObject.STRING_OBJECT;
        guiObject.visible = true;
        guiObject.strName = name;
        return guiObject;
    }

    /**
     * This method creates a GUIObject which switches between images when it is toggled
     */
    public static GUIObject getToggleBitmapGUIObject(int id, int x, int y, Bitmap toggleBitmaps[], float width, float height) {
        // The null bitmap is replaced at once by the array. paint reads bitmaps[0] first, so the
        // array must hold at least one bitmap.
        GUIObject guiObject = getSimpleBitmapGUIObject(id, x, y, null, width, height);
        guiObject.bitmaps = toggleBitmaps;
        guiObject.stateIndex = 0;
        guiObject.ObjectType = GUIObject.TOGGLE_BITMAP_OBJECT;
        return guiObject;

    }

    public static GUIObject getToggleBitmapGUIObject(int id, int x, int y, Bitmap toggleBitmaps[], float scale) {
        // Bounds are computed by the inner call at scale 1, and setScale recomputes them. For
        // width 100 at x 200 with scale 2, bounds become 100..300.
        GUIObject guiObject = getToggleBitmapGUIObject(id, x, y, toggleBitmaps, toggleBitmaps[0].getWidth(), toggleBitmaps[0].getHeight());
        guiObject.setScale(scale);
        return guiObject;
    }

    /**
     * Creates a Transparent object of the given width and height
     */
    public static GUIObject getTransparentGUIObject(int id, int x, int y, float width, float height) {
        GUIObject guiObject = new GUIObject(id);
        // Sizes are truncated to int, so 10.9 becomes 10.
        guiObject.width = (int) width;
        guiObject.height = (int) height;
        // This must follow the width and height assignments, since the bounds use them.
        guiObject.setPosition(x, y);
        guiObject.ObjectType = GUIObject.TRANSPARENT_BITMAP_OBJECT;
        guiObject.visible = false;
        return guiObject;

    }

    public void deallocate() {
        try {
            // Transparent and string objects have no bitmaps, so the NullPointerException here is
            // swallowed. A failing dispose also stops the loop, and the later bitmaps are not
            // disposed. The array is dropped in every case.
            for (int i = 0; i < bitmaps.length; i++) {
                bitmaps[i].dispose();
            }
        } catch (Exception e) {
        }
        bitmaps = null;
    }

    /**
     * Returns the bottom boundary of the object in pixels.
     */
    public int getBottom() {
        return bottom;
    }

    /**
     * Returns the GUIObject ID.
     */
    public int getID() {
        return this.ID;
    }

    /**
     * Returns the left boundary of the object in pixels.
     */
    public int getLeft() {
        return left;
    }

    /**
     * Returns the right boundary of the object in pixels.
     */
    public int getRight() {
        return right;
    }

    /**
     * Returns the top boundary of the object in pixels.
     */
    public int getTop() {
        return top;
    }

    /**
     * Returns the x co-ordinate of the object.
     */
    public float getX() {
        return x;
    }

    /**
     * Returns the y co-ordinate of the object.
     */
    public float getY() {
        return y;
    }

    /**
     * The method returns if the pixel is in the object or not depending on the
     * dimensions taken from (left,right,top,bottom).
     * <p>
     * x The x co-ordinate in pixels.
     * y The y co-ordinate in pixels.
     *
     * @return Always returns a boolean value.
     */
    public boolean containsPoint(float x, float y) {
        // Comparisons are strict, so a point exactly on an edge is outside. The bounds change only
        // in setPosition and setScale, not in setX or setY.
        return (x > left && x < right && y > top && y < bottom);
    }

    /**
     * This method paints the GUIObject on the canvas.
     */
    public void paint(PolygonSpriteBatch tempCanvas) {

        if (!visible) return;
        switch (ObjectType) {

            case SIMPLE_BITMAP_OBJECT:
            case TOGGLE_BITMAP_OBJECT:
                // The bitmap is centred on (x, y) using its own size, not width and height. The
                // origin at its centre makes scale grow it around that point. A 64-wide bitmap at
                // x 100 starts at 68.
                Bitmap.drawBitmap(
                        tempCanvas,
                        bitmaps[stateIndex],
                        (int) x - bitmaps[stateIndex].getWidth() / 2,
                        (int) y - bitmaps[stateIndex].getHeight() / 2,
                        bitmaps[stateIndex].getWidth() / 2,
                        bitmaps[stateIndex].getHeight() / 2,
                        0.0f,
                        scale,
                        scale
                );
                break;
            case TRANSPARENT_BITMAP_OBJECT:
                return;
            case STRING_OBJECT:
                // Text is centred on (x, y), while the box uses the stored bounds. A white fill, a
                // red outline and red text are drawn in that order.
                float strWid = Bitmap.font.stringWidth(strName);
                float strHei = Bitmap.font.stringHeight();

                Bitmap.fillColor(tempCanvas, left, top, width, height, 255, 255, 255, 255);
                Bitmap.drawLine(tempCanvas, left, top, right, top, 1, 255, 0, 0, 255);
                Bitmap.drawLine(tempCanvas, right, top, right, bottom, 1, 255, 0, 0, 255);
                Bitmap.drawLine(tempCanvas, left, top, left, bottom, 1, 255, 0, 0, 255);
                Bitmap.drawLine(tempCanvas, left, bottom, right, bottom, 1, 255, 0, 0, 255);
                Bitmap.drawString(tempCanvas, strName, (int) (x - (strWid / 2)), (int) (y - (strHei / 2)), 255, 0, 0, 255);
                break;
        }

    }

    /**
     * This method paints the GUIObject on the canvas at the center.
     */
    public void paintCenter(PolygonSpriteBatch tempCanvas) {

        if (!visible) return;
        switch (ObjectType) {
            case TRANSPARENT_BITMAP_OBJECT:
                return;
            case SIMPLE_BITMAP_OBJECT:
            case TOGGLE_BITMAP_OBJECT:
                Bitmap.drawBitmap(
                        tempCanvas,
                        bitmaps[stateIndex],
                        (int) x - bitmaps[stateIndex].getWidth() / 2,
                        (int) y - bitmaps[stateIndex].getHeight() / 2,
                        bitmaps[stateIndex].getWidth() / 2,
                        bitmaps[stateIndex].getHeight() / 2,
                        0.0f,
                        scale,
                        scale,
                        255
                );
                break;
            case STRING_OBJECT:
                float strWid = Bitmap.font.stringWidth(strName);
                float strHei = Bitmap.font.stringHeight();

                // Unlike paint, this draws white text with no fill, and the outline is drawn over
                // the text.
                Bitmap.drawString(tempCanvas, strName, (int) (x - (strWid / 2)), (int) (y - (strHei / 2)), 255, 255, 255, 255);
                Bitmap.drawLine(tempCanvas, left, top, right, top, 1, 255, 0, 0, 255);
                Bitmap.drawLine(tempCanvas, right, top, right, bottom, 1, 255, 0, 0, 255);
                Bitmap.drawLine(tempCanvas, left, top, left, bottom, 1, 255, 0, 0, 255);
                Bitmap.drawLine(tempCanvas, left, bottom, right, bottom, 1, 255, 0, 0, 255);
                break;
        }
    }

    public void paintCnter(PolygonSpriteBatch tempCanvas) {

        if (!visible) return;
        switch (ObjectType) {
            case TRANSPARENT_BITMAP_OBJECT:
                return;
            case SIMPLE_BITMAP_OBJECT:
            case TOGGLE_BITMAP_OBJECT:
                Bitmap.drawBitmap(
                        tempCanvas,
                        bitmaps[stateIndex],
                        (int) x - bitmaps[stateIndex].getWidth() / 2,
                        (int) y - bitmaps[stateIndex].getHeight() / 2,
                        bitmaps[stateIndex].getWidth() / 2,
                        bitmaps[stateIndex].getHeight() / 2,
                        0.0f,
                        scale,
                        scale,
                        255
                );
                break;
            case STRING_OBJECT:
                float strWid = Bitmap.font.stringWidth(strName);
                float strHei = Bitmap.font.stringHeight();

                Bitmap.drawString(tempCanvas, strName, (int) (x - (strWid / 2)), (int) (y - (strHei / 2)), 255, 255, 255, 255);
                Bitmap.drawLine(tempCanvas, left, top, right, top, 1, 255, 0, 0, 255);
                Bitmap.drawLine(tempCanvas, right, top, right, bottom, 1, 255, 0, 0, 255);
                Bitmap.drawLine(tempCanvas, left, top, left, bottom, 1, 255, 0, 0, 255);
                Bitmap.drawLine(tempCanvas, left, bottom, right, bottom, 1, 255, 0, 0, 255);
                break;
        }
    }

    /**
     * This method sets the multipliers for the width and height of the bounding box.
     */
    public void setBoundingBoxMultiplier(float mulX, float mulY) {
        this.mulX = mulX;
        this.mulY = mulY;
    }

    /**
     * Sets the {@link GUIObjectEventListener} listener on the object. Once an event defined
     * in the listener occurs, the corresponding method of the listener will be called.
     */

    public void setGUIObjectListener(GUIObjectEventListener listener) {
        this.eventListener = listener;
    }

    /**
     * This method sets the co-ordinate of the object.
     */
    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
        // Bounds are centred on (x, y) and scaled. For x 100, width 50 and scale 2: left 50, right
        // 150. The int cast truncates toward zero.
        this.left = (int) (x - (width * scale) / 2);
        this.right = (int) (x + (width * scale) / 2);
        this.top = (int) (y - (height * scale) / 2);
        this.bottom = (int) (y + (height * scale) / 2);
    }

    /**
     * This method sets the scale of the object and recomputes its bounds.
     */
    public void setScale(float scale) {
        this.scale = scale;
        // Recomputes the bounds around the current x and y.
        this.left = (int) (x - (width * scale) / 2);
        this.right = (int) (x + (width * scale) / 2);
        this.top = (int) (y - (height * scale) / 2);
        this.bottom = (int) (y + (height * scale) / 2);
    }

    /**
     * Only x changes. Bounds stay where they were, so containsPoint keeps testing the old area.
     */
    public void setX(float newX) {
        this.x = newX;
    }

    public void setY(float y) {
        this.y = y;
    }

    /**
     * Returns a text identification of GUIObject.
     */
    public String toString() {
        return super.toString() + " ID : " + ID;
    }

    /**
     * This method toggles the toggle bitmap object.
     */
    public void toggle() {
        if (this.ObjectType != TOGGLE_BITMAP_OBJECT) return;
        // Wraps to 0 after the last bitmap: with 3 bitmaps the index runs 0, 1, 2, 0.
        stateIndex = ++stateIndex >= bitmaps.length ? 0 : stateIndex;
    }

    /**
     * This method is the update call for each GUIObject.
     */
    public void update() {

    }

    public void paint(PolygonSpriteBatch tempCanvas, boolean isFlipX) {
        if (!visible) return;
        // Ignores ObjectType and scale and always draws a bitmap, so bitmaps must be set. Flipping
        // uses an x scale of -1 about the bitmap's centre.
        Bitmap.drawBitmap(
                tempCanvas,
                bitmaps[stateIndex],
                (int) x - bitmaps[stateIndex].getWidth() / 2,
                (int) y - bitmaps[stateIndex].getHeight() / 2,
                bitmaps[stateIndex].getWidth() / 2.0f,
                bitmaps[stateIndex].getHeight() / 2.0f,
                0.0f,
                isFlipX ? -1.0f : 1.0f,
                1.0f);
    }
}
