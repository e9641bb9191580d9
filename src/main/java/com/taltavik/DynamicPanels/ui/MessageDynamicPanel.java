/*
 * Holds the state of one on-screen text message: its text, remaining lifetime in milliseconds,
 * current and starting centre, per-update scroll step, RGB tint, scale, and fade and lerp
 * settings. MessageQueueDynamicPanel creates these and changes the package-private fields on every
 * update and paint. Every constructor funnels into the private set, which stores new Point objects
 * built from the given points, so moving centerPosition never changes the caller's Point or
 * Point.Zero.
 */
package com.taltavik.DynamicPanels.ui;

import com.taltavik.ext_gamemanager.GameFont;
import com.taltavik.ext_gamemanager.Point;

public class MessageDynamicPanel {
    /**
     * When true, _deallocateClass returns at once.
     */
    boolean blockDeallocation = false;
    public String message;
    public int delayInMilliSeconds;
    public Point centerPosition;
    public Point initialCenterPosition;
    public Point scrollSpeedInPixel;
    /**
     * Current draw scale; the queue may animate it toward originalScale.
     */
    float scale;
    public float originalScale;
    public GameFont font;
    public boolean showPallete;
    int tintColorR;
    int tintColorG;
    int tintColorB;
    public int tintStartDelayTime;
    public int originalDelayTime;
    /**
     * Alpha from 0 to 255, recomputed by the queue's paint while the message fades.
     */
    float currentTintColorA;
    /**
     * Set by the queue once a lerping message has travelled lerpDistance; tintStartDelayTime then
     * holds the lifetime that was left at that moment.
     */
    public  boolean startTintAlpha;
    /**
     * When true the message moves only vertically until it is lerpDistance from
     * initialCenterPosition, then stops there and fades.
     */
    boolean lerp;
    float lerpDistance;
    float lerpFactor;

    MessageDynamicPanel(String message, int delayInMilliSeconds, Point centerPosition, Point scrollSpeedInPixel, int tintColorR, int tintColorG, int tintColorB, float scale) {
        set(message, delayInMilliSeconds, centerPosition, scrollSpeedInPixel, tintColorR, tintColorG, tintColorB, scale,false,0);
    }
    MessageDynamicPanel(String message, int delayInMilliSeconds, Point centerPosition, int tintColorR, int tintColorG, int tintColorB, float scale) {
        set(message, delayInMilliSeconds, centerPosition, Point.Zero, tintColorR, tintColorG, tintColorB, scale,false,0);
    }

    MessageDynamicPanel(String message, int delayInMilliSeconds, Point centerPosition, Point scrollSpeedInPixel, int tintColorR, int tintColorG, int tintColorB, float scale, boolean lerp,float lerpDistance) {
        set(message, delayInMilliSeconds, centerPosition, scrollSpeedInPixel, tintColorR, tintColorG, tintColorB, scale,lerp,lerpDistance);
    }

    public MessageDynamicPanel(String message, int delayInMilliSeconds, Point centerPosition, float scale) {
        set(message, delayInMilliSeconds, centerPosition, scale);
    }

    /**
     * Starts at scale 0 with a white tint and no scroll, and keeps the requested scale in
     * originalScale as the target the queue grows the message toward.
     */
    public void set(String message, int delayInMilliSeconds, Point centerPosition, float scale) {
        set(message, delayInMilliSeconds, centerPosition, Point.Zero, 255, 255, 255, 0, false, 0);
        this.originalDelayTime = delayInMilliSeconds;
        this.originalScale = scale;
    }


    private void set(String message, int delayInMilliSeconds, Point centerPosition, Point scrollSpeedInPixel, int tintColorR, int tintColorG, int tintColorB, float scale,boolean lerp,float lerpDistance) {
        this.message = message;
        this.delayInMilliSeconds = delayInMilliSeconds;
        this.centerPosition = new Point(centerPosition);
        this.initialCenterPosition = new Point(centerPosition);
        this.scrollSpeedInPixel = new Point(scrollSpeedInPixel);
        this.tintColorR = tintColorR;
        this.tintColorG = tintColorG;
        this.tintColorB = tintColorB;
        this.scale = scale;
        this.currentTintColorA = 255;
        this.lerp = lerp;
        this.lerpDistance = lerpDistance;
        this.lerpFactor = lerpFactor;
        // Lets the queue measure elapsed lifetime against the starting value.
        this.originalDelayTime = delayInMilliSeconds;
    }

    public static void _deallocateStatic() {
    }

    public void _deallocateClass() {
        if (blockDeallocation)
            return;
        centerPosition = null;
        scrollSpeedInPixel = null;
        blockDeallocation = false;
    }

}
