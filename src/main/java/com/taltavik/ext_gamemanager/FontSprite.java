package com.taltavik.ext_gamemanager;

public class FontSprite
{
    public Bitmap bitmap;
    public float fx;
    public float fy;

    /**
     * Shared by every caller. Its fields keep their defaults: null bitmap, zero offsets.
     */
    public static FontSprite TAB_SPRITE = new FontSprite(); //Special case where this point to nothing
}
