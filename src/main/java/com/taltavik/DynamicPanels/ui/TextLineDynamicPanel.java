package com.taltavik.DynamicPanels.ui;

import com.badlogic.gdx.graphics.Color;
import com.taltavik.ext_gamemanager.GameFont;

public class TextLineDynamicPanel {
    int x, y;
    public String str;

    int[]  textPos;


    /**
     * Wraps text and returns each line with an offset from the box centre, already scaled by
     * baseScale.
     */
    static TextLineDynamicPanel[] getLines(String text, final GameFont gameFont, int width, int height, int horizontalAlignment, int verticalAlignment, int verticalLineSpacing, float baseScale, String[] tintColorPos, Color[] colorToTintPartOfString) {

        //Wraps the text a/c to width of the text box.
        String[] strL = GameFont.wrapText(text, width, gameFont, ' ', baseScale);
        final TextLineDynamicPanel[] lines = new TextLineDynamicPanel[strL.length];
        //Vertical Line Spacing to be applied only in cases when there are more than one lines of text.
        if(lines.length == 1)
        {
            verticalLineSpacing = 0;
        }

        // The font height is truncated to int before spacing is added.
        int lineHeight = (int) (gameFont.stringHeight() * baseScale) + verticalLineSpacing;

        for (int i = 0; i < lines.length; i++) {
            lines[i] = new TextLineDynamicPanel();
            lines[i].str = strL[i];

            /*----------------Tinting check-----------*/

            if(tintColorPos != null) { //If tinting is needed

                for (int ind = 0; ind < tintColorPos.length; ind++) { //Loops through all the tinting positions
                    // Only the first occurrence counts, and a later matching entry replaces an
                    // earlier one, so a line keeps at most one tinted range.
                    if (lines[i].str.contains(tintColorPos[ind])) { //If string contains the current tinting string

                    /*----Storing the beginning and ending of the tinted substring ------*/
                    int beginPosition = lines[i].str.indexOf(tintColorPos[ind]);
                    int endPosition = beginPosition + tintColorPos[ind].length();

                    // Begin index, exclusive end index, then Color fields r, g, b, a each times
                    // 255.
                    int[] temp = new int[]{beginPosition, endPosition, (int) (colorToTintPartOfString[ind].r * 255), (int) (colorToTintPartOfString[ind].g * 255), (int) (colorToTintPartOfString[ind].b * 255), (int) (colorToTintPartOfString[ind].a * 255)};

                    lines[i].textPos = temp;

                    }
                }
            }

            //Stores line's position
            switch (horizontalAlignment) {

                // 0 puts the right edge at width/2, 1 centres on 0, 2 puts the left edge at
                // -width/2; other values leave x at 0.
                case 0:
                    lines[i].x = width / 2 - (int) (gameFont.stringWidth(lines[i].str) * baseScale);
                    break;

                case 1:
                    lines[i].x = (int) (-gameFont.stringWidth(lines[i].str) * baseScale / 2);
                    break;

                case 2:
                    lines[i].x = -width / 2;
                    break;

            }

            //Stores line's position
            switch (verticalAlignment) {
                case 0:
                    lines[i].y = -height / 2 + lineHeight * i;
                    break;

                case 1:
                    // Centres the block, e.g. 3 lines of height 20 give y = -30, -10, 10.
                    lines[i].y = -strL.length * lineHeight / 2 + lineHeight * i;
                    break;

                case 2:
                    // The last line ends at height/2.
                    lines[i].y = height / 2 - lineHeight * (strL.length - i);
                    break;
            }
        }
        return lines;
    }

}
