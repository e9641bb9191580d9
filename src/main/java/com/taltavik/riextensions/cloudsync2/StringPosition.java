/*
 * Text label drawn centered, either at its own fixed point and scale or, when a bone is set,
 * following that bone.
 */
package com.taltavik.riextensions.cloudsync2;

import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.taltavik.ext_gamemanager.GameFont;
import com.taltavik.multispine.ri_spine.BoneRI;

public class StringPosition {
    public String string;
    float x, y, scale = 1F;
    BoneRI bone;

    public StringPosition(String s) {
        string = s;
    }

    public void paint(PolygonSpriteBatch g, GameFont font, float fontScale) {
        if (bone != null) {
            // The bone's x scale takes the place of the label's own scale, and its world position
            // replaces x and y.
            font.drawStringCentered(g, string, bone.getWorldX(), bone.getWorldY(), fontScale * bone.getScaleX());
        } else {
            font.drawStringCentered(g, string, x, y, scale * fontScale);
        }
    }
}
