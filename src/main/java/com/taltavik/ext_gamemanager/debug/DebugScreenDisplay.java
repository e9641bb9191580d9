package com.taltavik.ext_gamemanager.debug;

import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.taltavik.ext_gamemanager.Bitmap;
import com.taltavik.ext_gamemanager.ExtensionGDX;
import com.taltavik.ext_gamemanager.GameFont;

/**
 * On-screen toast of the libGDX layer, the twin of Utility.showToast. The last message shown
 * stays on screen, wrapped in white half-scale text on a dark strip near the bottom, until its
 * duration has passed. ExtensionGDX paints it over everything else in non-published builds.
 */
public class DebugScreenDisplay {
    private static DebugScreenDisplay instance;

    private static final float TEXT_SCALE = 0.5f;

    private String message;
    private long hideAtMillis;

    public static DebugScreenDisplay getInstance() {
        if (instance == null) {
            instance = new DebugScreenDisplay();
        }
        return instance;
    }

    /**
     * Replaces any message still showing.
     */
    public void showToast(String message, int durationMillis) {
        this.message = message;
        this.hideAtMillis = System.currentTimeMillis() + durationMillis;
    }

    public void paintGUI(PolygonSpriteBatch polygonSpriteBatch) {
        String text = message;
        if (text == null || Bitmap.font == null) {
            return;
        }
        if (System.currentTimeMillis() >= hideAtMillis) {
            message = null;
            return;
        }
        int screenWidth = ExtensionGDX.getGameScreenWidth();
        int screenHeight = ExtensionGDX.getGameScreenHeight();
        String[] lines = GameFont.wrapText(text, (int) (screenWidth * 0.9f), Bitmap.font, ' ', TEXT_SCALE);
        float lineHeight = Bitmap.getStringHeight() * TEXT_SCALE * 1.2f;
        float boxHeight = lines.length * lineHeight + lineHeight;
        float y = screenHeight * 0.85f - boxHeight;
        Bitmap.fillColor(polygonSpriteBatch, 0, y, screenWidth, boxHeight, 0, 0, 0, 180);
        y += lineHeight / 2;
        for (int i = 0; i < lines.length; i++) {
            float x = (screenWidth - Bitmap.getStringWidth(lines[i]) * TEXT_SCALE) / 2;
            Bitmap.drawString(polygonSpriteBatch, lines[i], x, y, 255, 255, 255, 255, TEXT_SCALE);
            y += lineHeight;
        }
    }
}
