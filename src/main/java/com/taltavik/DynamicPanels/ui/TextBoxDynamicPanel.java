/*
 * Lays out and draws a block of wrapped text inside a box of fixed width, by two separate paths.
 * The legacy path (the constructor taking pScale) wraps words itself in readjust into the lines
 * list, clamps maxLines to what fits in height, and is drawn by the three-argument paint using
 * preScale, scale and the text alignment setters. The newer path (the constructors taking
 * alignments) asks TextLineDynamicPanel.getLines for pre-positioned lines, derives height from
 * their count, and is drawn by the eight-argument paint around a centre point. readjustScale
 * rebuilds the newer path's lines at a new scale.
 */
package com.taltavik.DynamicPanels.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.taltavik.ext_gamemanager.Bitmap;
import com.taltavik.ext_gamemanager.GameFont;
import com.taltavik.ext_gamemanager.Point;
import com.taltavik.riextensions.utilities.ArrayList;
import com.taltavik.riextensions.utilities.Debug;

public class TextBoxDynamicPanel {
    /**
     * Lines from TextLineDynamicPanel.getLines, each with an offset from the box centre; drawn
     * only by the eight-argument paint.
     */
    public TextLineDynamicPanel[] linesNew;
    /**
     * Wrapped strings built by readjust and read only by the three-argument paint, which shows the
     * first maxLines of them.
     */
    public ArrayList<String> lines;
    public int width, height;
    public GameFont gameFont;
    private Point textPos;
    public float preScale;
    public float scale;
    private String originalText;

    int maxLines;
    float baseScale;

    private final int horizontalAlignment;
    private final int verticalAlignment;
    private final int verticalLineSpacing;

    /**
     * The vertical and horizontal sets reuse the same numbers, so ALIGN_BOTTOM and ALIGN_LEFT are
     * both 2, and ALIGN_TOP and ALIGN_RIGHT are both 0.
     */
    public static final int ALIGN_TOP = 0, ALIGN_BOTTOM = 2, ALIGN_LEFT = 2, ALIGN_RIGHT = 0, ALIGN_HORIZONTAL_CENTER = 1, ALIGN_VERTICAL_CENTER = 1, ALIGN_HORIZONTAL_CENTER_SPECIAL = 3, ALIGN_VERTICAL_CENTER_SPECIAL = 3;

    private int textAlignmentVertical;
    private int textAlignmentHorizontal;
    private float originalBaseScale;
    private String[] tintColorPos;//Substrings of a line that get tinted.
    private Color[] colorToTintPartOfString;//Tint color for each entry of tintColorPos.

    public static final int extraLineSpace = 3;

    /**
     * Used only by clone, which fills in the remaining fields itself.
     */
    private TextBoxDynamicPanel()
    {
        horizontalAlignment = ALIGN_RIGHT;
        verticalAlignment = ALIGN_TOP;
        verticalLineSpacing = 0;
    }

    public void _deallocateClass() {

    }

    public void paint(PolygonSpriteBatch g, float paramOffsetX, float paramOffsetY) {
        float startX, startY;
        // Step between lines: the font height plus extraLineSpace, scaled by preScale but not by
        // scale.
        float stringHeight = (gameFont.fontHeight + extraLineSpace) * preScale;
        // Only the ALIGN_VERTICAL_CENTER_SPECIAL case uses this value, shifting the whole block up
        // by half of it.
        float totalHeightColored = lines.size() * gameFont.stringHeight() * 1.5f * preScale * scale;

        if (textAlignmentVertical == ALIGN_VERTICAL_CENTER_SPECIAL)
            paramOffsetY -= totalHeightColored / 2;

        // Relies on readjust having run, so maxLines never exceeds lines.size().
        for (int i = 0; i < maxLines; i++) {
            final String line = lines.elementAt(i);

            switch (textAlignmentHorizontal) {

                case ALIGN_LEFT:
                    // Value 2 puts each line's right end on the box's right edge. For example,
                    // offset 10, width 200, line width 50 and combined scale 1 give startX 160.
                    startX = paramOffsetX + width;
                    startX = startX - (gameFont.stringWidth(line)) * scale * preScale;
                    break;
                    
                case ALIGN_HORIZONTAL_CENTER:
                    // width / 2 is integer division, so an odd width loses half a pixel.
                    startX = paramOffsetX + width / 2;
                    startX = startX - (gameFont.stringWidth(line)) * scale * preScale * 0.5f;
                    break;
           
                case ALIGN_HORIZONTAL_CENTER_SPECIAL:
                    // Centres the line on paramOffsetX itself and ignores width.
                    startX = paramOffsetX;
                    startX = startX - (gameFont.stringWidth(line) * scale * preScale * 0.5f);
                    break;
                    
                default:
                    startX = paramOffsetX;
                    break;
            }

            switch (textAlignmentVertical) {
                case ALIGN_BOTTOM:
                    startY = paramOffsetY + stringHeight * i + height - gameFont.stringHeight() * scale * preScale;
                    break;
                case ALIGN_VERTICAL_CENTER:
                    startY = paramOffsetY + stringHeight * i - maxLines * stringHeight * 0.5f + height / 2;
                    break;
                case ALIGN_TOP:
                    startY = paramOffsetY + stringHeight * i;
                    break;
                case ALIGN_VERTICAL_CENTER_SPECIAL:
                    float lineOffset = gameFont.stringHeight() * i * 1f;
                    startY = paramOffsetY + lineOffset * preScale * scale;
                    break;
                default:
                    startY = paramOffsetY;
                    break;
            }

            // This path always draws opaque white.
            gameFont.drawString(line, g, startX, startY, 255, 255, 255, 255, scale * preScale);
        }

    }

    public void readjust() {
        final String[] words = originalText.split(" ");
        final GameFont font = gameFont;
        lines = new ArrayList<String>();
        // currentLine starts empty, so the first joined word gets a leading space that trim
        // later removes.
        String currentLine = "";
        for (final String word : words) {
            // Only preScale enters the fit test, not scale. A single word wider than width still
            // gets a line of its own.
            if (font.stringWidth(currentLine + " " + word) * preScale <= width) {
                currentLine += " " + word;
            } else {
                // Newlines inside the text split the flushed line here. The fit test above
                // measured the whole string, including those newlines.
                for (final String splitLine : currentLine.split("\n")) {
                    lines.addElement(splitLine.trim());
                }
                currentLine = word;
            }
        }
        for (final String splitLine : currentLine.split("\n")) {
            lines.addElement(splitLine.trim());
        }
        // If the first word alone exceeds width, the empty currentLine is flushed as a blank first
        // line; drop it unless the text really opens with a newline.
        if (lines.elementAt(0).equals("") && !originalText.startsWith("\n")) {
            lines.removeElementAt(0);
        }
        // E.g. height 100, fontHeight 17, preScale 1 give 100 / 20 = 5 lines.
        maxLines = (int) (height / ((font.fontHeight + extraLineSpace) * preScale));
        maxLines = maxLines > lines.size() ? lines.size() : maxLines;
    }

    /**
     * Multiplies the construction-time scale, so repeated calls do not compound: calling with 2
     * and then with 3 leaves baseScale at three times the original.
     */
    public void readjustScale(float addScale) {
        baseScale = originalBaseScale * addScale;
        linesNew = TextLineDynamicPanel.getLines(originalText, gameFont, width, height, horizontalAlignment, verticalAlignment, verticalLineSpacing, baseScale, tintColorPos, colorToTintPartOfString);
        gameFont.stringHeight();
    }

    public void resetText(String text) {
        this.originalText = text;
    }

    public void setTextAlignmentHorizontal(int alignment) {
        this.textAlignmentHorizontal = alignment;
    }

    public void setTextAlignmentVertical(int alignment) {
        this.textAlignmentVertical = alignment;
    }

    @Override
    public TextBoxDynamicPanel clone() {
        TextBoxDynamicPanel textBox = new TextBoxDynamicPanel();
        textBox.originalText = originalText;
        textBox.gameFont = gameFont;
        textBox.lines = lines;
        textBox.scale = scale;
        textBox.preScale = preScale;
        textBox.width = width;
        textBox.height = height;
        textBox.maxLines = maxLines;
        textBox.textAlignmentHorizontal = textAlignmentHorizontal;
        textBox.textAlignmentVertical = textAlignmentVertical;
        textBox.textPos = textPos;
        return textBox;
    }
    /**
     * At this point tintColorPos and colorToTintPartOfString are still null, so getLines applies
     * no tinting.
     */
    public TextBoxDynamicPanel(final GameFont font, int width, String text, int horizontalAlignment, int verticalAlignment, float baseScale, int verticalLineSpacing) {
        this.originalText = text;
        gameFont = font;
        this.width = width;
        this.baseScale = baseScale;
        originalBaseScale = this.baseScale;

        linesNew = TextLineDynamicPanel.getLines(text, font, width, height, horizontalAlignment, verticalAlignment, verticalLineSpacing, baseScale, tintColorPos, colorToTintPartOfString);
        // For example, 3 lines, stringHeight 20, spacing 4 and baseScale 1.5 give a height of 3 *
        // 24 * 1.5, which is 108.
        height = (int) (linesNew.length * (gameFont.stringHeight() + verticalLineSpacing) * baseScale);
        this.horizontalAlignment = horizontalAlignment;
        this.verticalAlignment = verticalAlignment;
        this.verticalLineSpacing = verticalLineSpacing;
    }

    /**
     * x, y is the box centre and line offsets are relative to it; red, green, blue, alpha apply
     * only to lines without tint data.
     */
    public void paint(PolygonSpriteBatch g, float x, float y, final float addScale, int red, int green, int blue, int alpha) {
        final int lineCount = linesNew.length;

        for (int i = 0; i < lineCount; i++) {
            TextLineDynamicPanel line = linesNew[i];
            // textPos stays null when no tint substring matched the line, so the caller's colour
            // applies.
            if (line.textPos == null) {
                gameFont.drawString(line.str, g, x + line.x, y + line.y, red, green, blue, alpha, addScale * baseScale);
            } else {
                // The tint array holds the begin index, the exclusive end index, and the RGBA
                // values in the 0 to 255 range.
                gameFont.drawString(line.str, g, x + line.x, y + line.y, line.textPos, addScale * baseScale, addScale * baseScale);
            }
        }

        if (Debug.enabled) {
            // Shades the scaled box centred on x and y, and marks the centre point.
            Bitmap.fillColor(g, x - (width * baseScale) / 2f, y - (height * baseScale) / 2f, width * baseScale, height * baseScale, 195, 195, 195, 150);
            Bitmap.drawPoint(g, x, y);
        }
    }

    /**
     * Legacy-path constructor; readjust needs text, font, width, height and preScale set first.
     */
    public TextBoxDynamicPanel(final GameFont font, final int width, final int height, final String text, final float pScale) {
        originalText = text;
        gameFont = font;
        this.width = width;
        this.height = height;
        preScale = pScale;
        scale = 1f;
        textPos = new Point();

        setTextAlignmentHorizontal(ALIGN_RIGHT);
        setTextAlignmentVertical(ALIGN_TOP);

        readjust();

        horizontalAlignment = ALIGN_RIGHT;
        verticalAlignment = ALIGN_TOP;
        verticalLineSpacing = 0;
    }

    public TextBoxDynamicPanel(final GameFont font, final int width, String text, int horizontalAlignment, int verticalAlignment, float baseScale, int verticalLineSpacing, String[] tintColorPos, Color[] colorToTintPartOfString) {
        this.originalText = text;
        this.gameFont = font;
        this.width = width;
        this.originalBaseScale = baseScale;
        this.baseScale = this.originalBaseScale;
        this.tintColorPos = tintColorPos;
        // These must be stored before getLines runs, which reads them to fill each line's textPos.
        this.colorToTintPartOfString = colorToTintPartOfString;

        linesNew = TextLineDynamicPanel.getLines(text, font, width, height, horizontalAlignment, verticalAlignment, verticalLineSpacing, baseScale, tintColorPos, colorToTintPartOfString);
        // Height is derived from the line count, so it grows as the text wraps onto more lines.
        height = (int) (linesNew.length * (gameFont.stringHeight() + verticalLineSpacing) * baseScale);

        this.horizontalAlignment = horizontalAlignment;
        this.verticalAlignment = verticalAlignment;
        this.verticalLineSpacing = verticalLineSpacing;
    }
}
