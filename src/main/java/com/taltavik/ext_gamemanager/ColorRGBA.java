/*
 * Mutable RGBA color whose channels are stored as shorts, with shared preset instances and copy
 * and comparison helpers.
 */
package com.taltavik.ext_gamemanager;

public class ColorRGBA {
    boolean blockDeallocation = false;
    /**
     * Presets are shared public instances with writable fields, so calling set on one changes it
     * for every user.
     */
    public static final ColorRGBA White = new ColorRGBA(255, 255, 255, 255);
    public static final ColorRGBA Red = new ColorRGBA(255, 0, 0, 255);
    public static final ColorRGBA Blue = new ColorRGBA(0, 0, 255, 255);
    public static final ColorRGBA Yellow = new ColorRGBA(255, 255, 0, 255);
    public static final ColorRGBA Gray = new ColorRGBA(211, 211, 211, 255);
    public static final ColorRGBA CLEAR_SCREEN = new ColorRGBA(0, 0, 0, 255);
    public static final ColorRGBA Maroon = new ColorRGBA(128, 0, 0, 255);
    public static final ColorRGBA Green = new ColorRGBA(0, 255, 0, 255);
    public static final ColorRGBA Black = new ColorRGBA(0, 0, 0, 255);
    public static final ColorRGBA FULL_TRANSPARENT = new ColorRGBA(0, 0, 0, 0);

    /**
     * The expected range is 0 to 255 per channel; values are stored as given, with no clamping.
     */
    public short A, R, G, B; // ALPHA - RED - GREEN - BLUE

    // constructor
    public ColorRGBA() {
        A = 255;
        B = 255;
        G = 255;
        R = 255;
    }

    public static void _deallocateStatic() {
    }

    public void _deallocateClass() {
        if (blockDeallocation)
            return;
        blockDeallocation = false;
    }

    // Methods
    public boolean isEqual(ColorRGBA a) {
        // Equality covers all four channels, so colors that differ only in alpha are unequal.
        return R == a.R && G == a.G && B == a.B && A == a.A;
    }

    public void set(ColorRGBA c) {
        this.R = c.R;
        this.G = c.G;
        this.B = c.B;
        this.A = c.A;
    }

    @Override
    public String toString() {
        return "Color (" + R + "," + G + "," + B + "," + A + ")";
    }

    // constructor
    public ColorRGBA(ColorRGBA c) {
        R = c.R;
        G = c.G;
        B = c.B;
        A = c.A;
    }

    public ColorRGBA(int r, int g, int b, int a) {
        // The cast keeps the low 16 bits, so 255 stays 255 but 70000 becomes 4464.
        R = (short) r;
        G = (short) g;
        B = (short) b;
        A = (short) a;
    }

    public ColorRGBA(byte r, byte g, byte b, byte a) {
        // Java bytes are signed, so a channel passed as (byte) 200 is stored as -56.
        R = r;
        G = g;
        B = b;
        A = a;
    }
}
