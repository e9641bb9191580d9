/*
 * Loads a bitmap font from a text file of <spr> entries and a matching PNG. Each entry becomes a
 * glyph: a bitmap region, an x advance fx and a y offset fy, stored under a one-character string
 * key. Height and the vertical baseline come from the glyph "B", and spaceWidth comes from "1" or
 * else "B", so the font needs a "B" glyph. stringWidth and getFontString map text to glyphs,
 * wrapText uses stringWidth to split text into lines, and the drawString overloads lead into a few
 * core methods that step a pen offset along x for each character. dispose releases every bitmap
 * and sets gameFonts to null, after which measuring or drawing throws.
 */
package com.taltavik.ext_gamemanager;

import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.taltavik.multispine.ri_spine.BoneRI;
import com.taltavik.riextensions.analytics.analyticsri.collections.DictionaryKeyValueTyped;
import com.taltavik.riextensions.utilities.ArrayList;

import java.io.IOException;

/**
 * Bitmap font read from fontPath + ".sprites" and fontPath + ".png", with glyphs keyed by one-character
 * strings.
 */
public class GameFont
{
    /**
     * Pen offset in pixels per tab. A tab puts the pen at this value times the tab count so far,
     * whatever the scale.
     */
    public final int TAB_SPACE = 50;
    /**
     * Height of the "B" glyph bitmap. stringHeight returns it and the centring methods use it.
     */
    public int fontHeight;
    /**
     * The fy of "B". It is subtracted from each glyph's fy so that "B" draws at y offset zero.
     */
    public float referenceCharOffsetY;
    /**
     * Advance in unscaled pixels for characters that have no glyph. It is the width of "1", or of
     * "B" when "1" can't be read.
     */
    public int spaceWidth;
    /**
     * Whole PNG the glyph regions are cut from, kept so dispose can release it.
     */
    Bitmap sourceBitmap;
    /**
     * Glyph table keyed by one-character strings. dispose sets it to null.
     */
    public DictionaryKeyValueTyped<String, FontSprite> gameFonts = new DictionaryKeyValueTyped<>();

    /**
     * Parsing is positional: each attribute is found by searching forward from the one before it.
     * Every <spr> entry must therefore list name, x, y, w, h, fx and fy in that order, and a
     * missing or non-numeric value ends construction with an exception.
     */
    public GameFont(String fontPath) throws IOException
    {
        String spritesText = LoadResources.loadFileAsString(fontPath + ".sprites");
        int spriteIndex = 0;
        int searchFrom = 0;
        int spriteCount = 0;
        // This first pass only counts "<spr" tags. Each search begins one character past the last
        // match, so the same tag is not counted twice.
        while (true)
        {
            searchFrom++;
            int tagIndex = spritesText.indexOf("<spr", searchFrom);
            searchFrom = tagIndex;
            if (tagIndex == -1)
            {
                break;
            }
            spriteCount++;
        }
        this.sourceBitmap = new Bitmap(fontPath + ".png");
        int parsePosition = 0;
        // spriteIndex counts tags, not stored glyphs, so skipped entries still use up a pass.
        for (; spriteIndex < spriteCount; spriteIndex++)
        {
            // 11 is the length of the literal <spr name=", so nameStart is the first character of
            // the name.
            int nameStart = spritesText.indexOf("<spr name=\"", parsePosition) + 11;
            // 34 is the code of the double-quote character. The name ends at the last quote before
            // x=, so a name can itself be a quote: in name=""" x= the name is the middle quote.
            parsePosition = spritesText.lastIndexOf(34, spritesText.indexOf("x=", nameStart));
            String spriteName = spritesText.substring(nameStart, parsePosition);
            // An empty name is stored under the double-quote key. A name made only of whitespace
            // is skipped before its coordinates are read, and parsePosition stays at its closing
            // quote, so the next pass finds the following entry.
            if (spriteName.equals(""))
            {
                spriteName = "\"";
            }
            else if (spriteName.trim().equals(""))
            {
                continue;
            }
            // The +3 and +4 offsets skip the attribute name, the equals sign and the opening
            // quote, as in x=" or fx=".
            int xStart = spritesText.indexOf("x=\"", nameStart) + 3;
            int spriteX = Integer.parseInt(spritesText.substring(xStart, spritesText.indexOf("\"", xStart)));
            int yStart = spritesText.indexOf("y=\"", xStart) + 3;
            int spriteY = Integer.parseInt(spritesText.substring(yStart, spritesText.indexOf("\"", yStart)));
            int widthStart = spritesText.indexOf("w=\"", yStart) + 3;
            int spriteWidth = Integer.parseInt(spritesText.substring(widthStart, spritesText.indexOf("\"", widthStart)));
            int heightStart = spritesText.indexOf("h=\"", widthStart) + 3;
            int spriteHeight = Integer.parseInt(spritesText.substring(heightStart, spritesText.indexOf("\"", heightStart)));
            int fxStart = spritesText.indexOf("fx=\"", heightStart) + 4;
            int spriteFx = Integer.parseInt(spritesText.substring(fxStart, spritesText.indexOf("\"", fxStart)));
            int fyStart = spritesText.indexOf("fy=\"", fxStart) + 4;
            // parsePosition ends on the closing quote of fy, so the next pass searches past this sprite.
            parsePosition = spritesText.indexOf("\"", fyStart);
            int spriteFy = Integer.parseInt(spritesText.substring(fyStart, parsePosition));
            // Entries with zero width or height are not stored, so their characters draw and
            // measure as spaceWidth gaps.
            if (spriteWidth != 0 && spriteHeight != 0)
            {
                FontSprite fontSprite = new FontSprite();
                fontSprite.bitmap = Bitmap.getImageRegion(this.sourceBitmap, spriteX, spriteY, spriteWidth, spriteHeight);
                // Appends " > " and the glyph name to whatever path label the region carries.
                fontSprite.bitmap.path = fontSprite.bitmap.path + " > " + spriteName;
                // For a downscaled bitmap both offsets shrink to two thirds in float: fx 20
                // becomes 13.33 and fy 9 becomes 6.0.
                if (fontSprite.bitmap.downscaled)
                {
                    fontSprite.fx = ((spriteFx * 2) / 3.0f);
                    fontSprite.fy = ((spriteFy * 2) / 3.0f);
                }
                else
                {
                    fontSprite.fx = spriteFx;
                    fontSprite.fy = spriteFy;
                }
                this.gameFonts.put(spriteName, fontSprite);
            }
        }
        try
        {
            // Any exception while reading the "1" glyph falls back to the width of "B". Both
            // branches and the two lines below read "B", so a font whose "B" lookup fails cannot
            // be constructed.
            this.spaceWidth = this.gameFonts.get("1").bitmap.getWidth();
        }
        catch (Exception e)
        {
            this.spaceWidth = this.gameFonts.get("B").bitmap.getWidth();
        }
        this.fontHeight = this.gameFonts.get("B").bitmap.getHeight();
        this.referenceCharOffsetY = this.gameFonts.get("B").fy;
    }

    /**
     * Same as the one-argument constructor, except that spaceWidth comes from the sprite named
     * spaceWidthSpriteName, falling back to "B".
     */
    public GameFont(String fontPath, String spaceWidthSpriteName) throws IOException
    {
        // Runs the whole parse first, including the "1" lookup, and then replaces spaceWidth.
        this(fontPath);
        try
        {
            this.spaceWidth = this.gameFonts.get(spaceWidthSpriteName).bitmap.getWidth();
        }
        catch (Exception e)
        {
            this.spaceWidth = this.gameFonts.get("B").bitmap.getWidth();
        }
        // These two lines set the same values the delegated constructor already set, so they
        // change nothing.
        this.fontHeight = this.gameFonts.get("B").bitmap.getHeight();
        this.referenceCharOffsetY = this.gameFonts.get("B").fy;
    }

    /**
     * Splits at newlines, then breaks each line at character separator so that a line's scaled width stays
     * within maxWidth wherever breaks allow. Empty input lines stay as empty entries.
     */
    public static String[] wrapText(String text, int maxWidth, GameFont gameFont, char separator, float scale)
    {

            // Null text returns null, not an empty array, so callers must check for it.
            if (text == null)
            {
                return null;
            }
            try
            {
                ArrayList lines = new ArrayList();
                String[] split = GameManagerUtility.split(text, "\n");
                for (String line : split)
                {
                    // For each input line, lineStart is where the current output line begins and
                    // lastFitBreak is the end of the widest prefix known to fit, or -1 before any.
                    int lineStart = 0;
                    int lastFitBreak = -1;
                    boolean hasMore = true;
                    while (hasMore)
                    {
                        int nextBreak;
                        // Grows the candidate one separator at a time until the text from
                        // lineStart to the next break is too wide or the line end is reached. With
                        // 10-pixel glyphs, a space separator, maxWidth 50 and scale 1, "aa bb cc"
                        // fits "aa" (20) and "aa bb" (50), fails on "aa bb cc" (80), emits "aa
                        // bb", and then emits "cc" once the line end is reached.
                        while (true)
                        {
                            if (lastFitBreak == line.length())
                            {
                                hasMore = false;
                                nextBreak = lastFitBreak;
                                break;
                            }
                            nextBreak = line.indexOf(separator, lastFitBreak + 1);
                            if (nextBreak == -1)
                            {
                                // With no separator left, the candidate runs to the end of the
                                // line.
                                nextBreak = line.length();
                            }
                            // Width is scaled by scale and then truncated before the comparison with
                            // maxWidth: 101 at scale = 0.5 gives 50.
                            if (((int) (gameFont.stringWidth(line.substring(lineStart, nextBreak)) * scale)) > maxWidth)
                            {
                                break;
                            }
                            lastFitBreak = nextBreak;
                        }
                        // lastFitBreak is the last break that still fit. The separator at lastFitBreak is dropped and
                        // the next line starts after it. If a line's first word alone is wider
                        // than maxWidth, lastFitBreak is below lineStart, substring throws, and the catch below takes
                        // over.
                        lines.addElement(line.substring(lineStart, lastFitBreak));
                        lineStart = lastFitBreak + 1;
                        // The break that overflowed is where the next search resumes. When that
                        // break is the line end, the next pass stops at once and emits the rest.
                        lastFitBreak = nextBreak;
                    }
                }
                return (String[]) lines.toStringArray();
            }
            catch (Exception e)
            {
                // Any failure falls back to the older wrapping
                return wrapTextOLD(text, maxWidth, gameFont, separator, scale);
            }

    }

    /**
     * Older variant of the wrap. It measures up to length - 1, and each emitted line keeps its
     * trailing separator. With the same "aa bb cc" example it returns "aa bb " and "cc". An empty
     * line still yields one empty entry.
     */
    public static String[] wrapTextOLD(String text, int maxWidth, GameFont gameFont, char separator, float scale)
    {

            if (text == null)
            {
                return null;
            }
            ArrayList lines = new ArrayList();
            String[] split = GameManagerUtility.split(text, "\n");
            boolean hasMore = true;
            for (String line : split)
            {
                int lineStart = 0;
                int lastFitBreak = -1;
                // hasMore is declared outside the loop, so it has to be reset for each input line.
                hasMore = true;
                while (hasMore)
                {
                    int nextBreak;
                    while (true)
                    {
                        if (lastFitBreak == line.length() - 1)
                        {
                            hasMore = false;
                            nextBreak = lastFitBreak;
                            break;
                        }
                        nextBreak = line.indexOf(separator, lastFitBreak + 1);
                        if (nextBreak == -1)
                        {
                            nextBreak = line.length() - 1;
                        }
                        if (((int) (gameFont.stringWidth(line.substring(lineStart, nextBreak)) * scale)) > maxWidth)
                        {
                            break;
                        }
                        lastFitBreak = nextBreak;
                    }
                    // lineEnd is one past the last break that fit. The separator therefore stays
                    // on this line, and the next line starts right after it.
                    int lineEnd = lastFitBreak + 1;
                    lines.addElement(line.substring(lineStart, lineEnd));
                    lineStart = lineEnd;
                    lastFitBreak = nextBreak;
                }
            }
            return (String[]) lines.toStringArray();

    }

    /**
     * A second call does nothing, because gameFonts is null by then.
     */
    public void dispose()
    {
        if (this.gameFonts != null)
        {
            // Each glyph region is disposed and its reference cleared before the source PNG is
            // disposed.
            Iterator<String> it = this.gameFonts.getIterator();
            while (it.moveNext())
            {
                this.gameFonts.get(it.currentElement()).bitmap.dispose();
                this.gameFonts.get(it.currentElement()).bitmap = null;
            }
            this.sourceBitmap.dispose();
            this.gameFonts.clear();
            this.gameFonts = null;
        }
    }

    /**
     * Pivots at half the scaled text size, so the text turns about its own centre, which lands at
     * (centerX, centerY).
     */
    public void drawRotatedString(PolygonSpriteBatch polygonSpriteBatch, String text, float centerX, float centerY, float scale, float angle)
    {
        // stringWidth is an int, so halving drops the odd pixel: 101 becomes 50 before scaling by
        // scale. angle is passed on as the rotation angle.
        float halfWidth = (stringWidth(text) / 2) * scale;
        // The height is halved in the same integer way: a fontHeight of 51 gives 25.
        float halfHeight = (stringHeight() / 2) * scale;
        drawString(text, polygonSpriteBatch, centerX - halfWidth, centerY - halfHeight, scale, halfWidth, halfHeight, angle);
    }

    public void drawString(String text, PolygonSpriteBatch polygonSpriteBatch, float x, float y)
    {
        // Coordinates are truncated to whole pixels, and the text is drawn opaque white at scale
        // 1.
        drawString(text, polygonSpriteBatch, (int) x, (int) y, 255, 255, 255, 255);
    }

    public void drawString(String text, PolygonSpriteBatch polygonSpriteBatch, int x, int y, int red, int green, int blue, int alpha)
    {
        drawString(text, polygonSpriteBatch, x, y, red, green, blue, alpha, 1.0f, 1.0f);
    }

    /**
     * Applies the one scale to both axes.
     */
    public void drawString(String text, PolygonSpriteBatch polygonSpriteBatch, float x, float y, int red, int green, int blue, int alpha, float scale)
    {
        drawString(text, polygonSpriteBatch, x, y, red, green, blue, alpha, scale, scale);
    }

    /**
     * Draws opaque white with a uniform scale.
     */
    public void drawString(PolygonSpriteBatch polygonSpriteBatch, String text, float x, float y, float scale)
    {
        drawString(text, polygonSpriteBatch, x, y, 255, 255, 255, 255, scale);
    }

    /**
     * Draws opaque white with a separate scale for each axis.
     */
    public void drawString(PolygonSpriteBatch polygonSpriteBatch, String text, float x, float y, float scaleX, float scaleY)
    {
        drawString(text, polygonSpriteBatch, x, y, 255, 255, 255, 255, scaleX, scaleY);
    }

    /**
     * Same as the coloured single-scale overload, with the scale placed before the colour.
     */
    public void drawString(PolygonSpriteBatch polygonSpriteBatch, String text, float x, float y, float scale, int red, int green, int blue, int alpha)
    {
        drawString(text, polygonSpriteBatch, x, y, red, green, blue, alpha, scale);
    }
    /**
     * Unlike drawRotatedString, this halving is done in float, so an odd width is not rounded:
     * width 101 at scale 1 shifts left by 50.5.
     */
    public void drawStringCentered(PolygonSpriteBatch polygonSpriteBatch, String text, float centerX, float centerY, float scale){

        drawString(polygonSpriteBatch,text,centerX-(stringWidth(text)*scale)/2.0f,centerY-(stringHeight()*scale)/2.0f,scale);

    }
    /**
     * Coloured form of the centring above.
     */
    public void drawStringCentered(PolygonSpriteBatch polygonSpriteBatch, String text, float centerX, float centerY, float scale,int r,int g,int b,int a){

        drawString(polygonSpriteBatch,text,centerX-(stringWidth(text)*scale)/2.0f,centerY-(stringHeight()*scale)/2.0f,scale,r,g,b,a);

    }

    /**
     * Characters without a sprite advance by spaceWidth times scaleX. scaleY scales only the y offsets and
     * the glyph height.
     */
    public void drawString(String text, PolygonSpriteBatch polygonSpriteBatch, float x, float y, int red, int green, int blue, int alpha, float scaleX, float scaleY)
    {
        ExtensionGDX.recordText(text, x, y, scaleX, this.spaceWidth);
        FontSprite[] fontString = getFontString(text);
        float penOffsetX = 0.0f;
        float tabCount = penOffsetX;
        int charIndex = 0;
        while (charIndex < fontString.length)
        {
            FontSprite fontSprite = fontString[charIndex];
            // A null entry is a character with no glyph, so only the pen moves.
            if (fontSprite == null)
            {
                penOffsetX += this.spaceWidth * scaleX;
            }
            else if (fontSprite == FontSprite.TAB_SPRITE)
            {
                // The pen offset is set to TAB_SPACE times the number of tabs seen so
                // far. It is not scaled by scaleX and does not depend on the glyphs before the tab.
                tabCount++;
                penOffsetX = this.TAB_SPACE * tabCount;
            }
            else
            {
                // Glyphs are aligned by their fy relative to the fy of "B". With "B" at fy 10, a
                // glyph at fy 14 and scaleY = 2 lands 8 units further along y. The advance uses fx,
                // not the bitmap width.
                Bitmap.drawBitmap(polygonSpriteBatch, fontSprite.bitmap, x + penOffsetX, (y + (fontSprite.fy * scaleY)) - (this.referenceCharOffsetY * scaleY), -1.0f, -1.0f, -1.0f, -1.0f, red, green, blue, alpha, 0.0f, 0.0f, 0.0f, scaleX, scaleY);
                penOffsetX += fontString[charIndex].fx * scaleX;
            }
            charIndex++;
        }
    }

    /**
     * Lays out text like the plain coloured overload, but with colour set per character. With
     * colorRanges {2, 4, 255, 0, 0, 255} on "abcdefg", c, d and e get those components and every
     * other glyph is opaque white. The group stays put at e because no seventh entry exists.
     */
    public void drawString(String text, PolygonSpriteBatch polygonSpriteBatch, float x, float y, int[] colorRanges, float scaleX, float scaleY)
    {
        ExtensionGDX.recordText(text, x, y, scaleX, this.spaceWidth);
        FontSprite[] fontString = getFontString(text);
        int groupIndex = 0;
        float penOffsetX = 0.0f;
        int charIndex = 0;
        float tabCount = penOffsetX;
        while (charIndex < fontString.length)
        {
            FontSprite fontSprite = fontString[charIndex];
            if (fontSprite == null)
            {
                penOffsetX += this.spaceWidth * scaleX;
            }
            else
            {
                int red;
                int green;
                int blue;
                int alpha;
                // colorRanges holds groups of six: start index, end index and four colour components
                if (charIndex < colorRanges[groupIndex] || charIndex > colorRanges[groupIndex + 1])
                {
                    red = 255;
                    green = 255;
                    blue = 255;
                    alpha = 255;
                }
                else
                {
                    red = colorRanges[groupIndex + 2];
                    green = colorRanges[groupIndex + 3];
                    blue = colorRanges[groupIndex + 4];
                    alpha = colorRanges[groupIndex + 5];
                    // Moves to the next group only once its end index has been drawn and colorRanges
                    // holds another group. Characters without a sprite never advance the group, so
                    // a range should end on a drawn character. colorRanges needs at least six entries.
                    if (charIndex == colorRanges[groupIndex + 1] && colorRanges.length > groupIndex + 6)
                    {
                        groupIndex += 6;
                    }
                }
                // Tabs are handled after the colour check, so a tab at a range's end index still
                // advances to the next group.
                if (fontSprite == FontSprite.TAB_SPRITE)
                {
                    tabCount++;
                    penOffsetX = this.TAB_SPACE * tabCount;
                }
                else
                {
                    Bitmap.drawBitmap(polygonSpriteBatch, fontSprite.bitmap, x + penOffsetX, (y + (fontSprite.fy * scaleY)) - (this.referenceCharOffsetY * scaleY), -1.0f, -1.0f, -1.0f, -1.0f, red, green, blue, alpha, 0.0f, 0.0f, 0.0f, scaleX, scaleY);
                    penOffsetX += fontString[charIndex].fx * scaleX;
                }
            }
            charIndex++;
        }
    }

    /**
     * Defaults to opaque white, with the one scale on both axes.
     */
    public void drawString(String text, PolygonSpriteBatch polygonSpriteBatch, float x, float y, float scale, float pivotOffsetX, float pivotOffsetY, float angle)
    {
        drawString(text, polygonSpriteBatch, x, y, 255, 255, 255, 255, scale, scale, pivotOffsetX, pivotOffsetY, angle);
    }

    /**
     * Each glyph position is rotated about (x + pivotOffsetX, y + pivotOffsetY) with the standard 2D rotation by -angle.
     * angle is also passed as the glyph's own rotation.
     */
    public void drawString(String text, PolygonSpriteBatch polygonSpriteBatch, float x, float y, int red, int green, int blue, int alpha, float scaleX, float scaleY, float pivotOffsetX, float pivotOffsetY, float angle)
    {
        ExtensionGDX.recordText(text, x, y, scaleX, this.spaceWidth);
        float negatedAngle = -angle;
        float pivotX = x + pivotOffsetX;
        float pivotY = y + pivotOffsetY;
        FontSprite[] fontString = getFontString(text);
        float penOffsetX = 0.0f;
        float tabCount = penOffsetX;
        for (int charIndex = 0; charIndex < fontString.length; charIndex++)
        {
            FontSprite fontSprite = fontString[charIndex];
            if (fontSprite == null)
            {
                penOffsetX += this.spaceWidth * scaleX;
            }
            else
            {
                if (fontSprite == FontSprite.TAB_SPRITE)
                {
                    tabCount++;
                    penOffsetX = this.TAB_SPACE * tabCount;
                }
                else
                {
                    // Glyph position relative to the pivot before rotation. For example, x 100,
                    // pivotOffsetX 30 and a pen offset of 50 give relativeX 20.
                    float relativeX = (x + penOffsetX) - pivotX;
                    float relativeY = ((y + (fontSprite.fy * scaleY)) - (this.referenceCharOffsetY * scaleY)) - pivotY;
                    float rotatedX = (GameManagerUtility.getCos(negatedAngle) * relativeX) - (GameManagerUtility.getSin(negatedAngle) * relativeY);
                    float rotatedY = (relativeX * GameManagerUtility.getSin(negatedAngle)) + (relativeY * GameManagerUtility.getCos(negatedAngle));
                    // Passes 0, 0 as the pivot to drawBitmap, where the single-scale overload
                    // below passes pivotOffsetX and pivotOffsetY.
                    Bitmap.drawBitmap(polygonSpriteBatch, fontString[charIndex].bitmap, rotatedX + pivotX, rotatedY + pivotY, -1.0f, -1.0f, -1.0f, -1.0f, red, green, blue, alpha, 0.0f, 0.0f, -negatedAngle, scaleX, scaleY);
                    penOffsetX += fontString[charIndex].fx * scaleX;
                }
            }
        }
    }

    /**
     * Same rotation with the single scale on both axes. The pivot pivotOffsetX, pivotOffsetY is also given to
     * drawBitmap, and positions are truncated to whole pixels.
     */
    public void drawString(String text, PolygonSpriteBatch polygonSpriteBatch, float x, float y, int red, int green, int blue, int alpha, float scale, float pivotOffsetX, float pivotOffsetY, float angle)
    {
        // Pen advances, space widths and y offsets all use the single scale.
        ExtensionGDX.recordText(text, x, y, scale, this.spaceWidth);
        float negatedAngle = -angle;
        float pivotX = x + pivotOffsetX;
        float pivotY = y + pivotOffsetY;
        FontSprite[] fontString = getFontString(text);
        float penOffsetX = 0.0f;
        float tabCount = penOffsetX;
        for (int charIndex = 0; charIndex < fontString.length; charIndex++)
        {
            FontSprite fontSprite = fontString[charIndex];
            if (fontSprite == null)
            {
                penOffsetX += this.spaceWidth * scale;
            }
            else
            {
                if (fontSprite == FontSprite.TAB_SPRITE)
                {
                    tabCount++;
                    penOffsetX = this.TAB_SPACE * tabCount;
                }
                else
                {
                    float relativeX = (x + penOffsetX) - pivotX;
                    float relativeY = ((y + (fontSprite.fy * scale)) - (this.referenceCharOffsetY * scale)) - pivotY;
                    float rotatedX = (GameManagerUtility.getCos(negatedAngle) * relativeX) - (GameManagerUtility.getSin(negatedAngle) * relativeY);
                    float rotatedY = (relativeX * GameManagerUtility.getSin(negatedAngle)) + (relativeY * GameManagerUtility.getCos(negatedAngle));
                    // The rotated position is truncated to int before drawing, so glyphs can sit
                    // up to a pixel away from where the float overload places them.
                    Bitmap.drawBitmap(polygonSpriteBatch, fontString[charIndex].bitmap, (int) (rotatedX + pivotX), (int) (rotatedY + pivotY), -1.0f, -1.0f, -1.0f, -1.0f, red, green, blue, alpha, pivotOffsetX, pivotOffsetY, -negatedAngle, scale, scale);
                    penOffsetX += fontString[charIndex].fx * scale;
                }
            }
        }
    }

    /**
     * The bone's x scale sizes the text on both axes, and its y scale is not read. The text is
     * centred on the bone's world position.
     */
    public void drawStringCentered(PolygonSpriteBatch polygonSpriteBatch, String text, BoneRI bone) {
        float stringWidth = stringWidth(text) * bone.getScaleX();
        float stringHeight = stringHeight() * bone.getScaleX();
        drawString(polygonSpriteBatch, text, bone.getWorldX() - (stringWidth / 2.0f), bone.getWorldY() - (stringHeight / 2.0f), bone.getScaleX());
    }

    /**
     * Glyphs are drawn at scaleX * extraScale on both axes.
     */
    public void drawStringCentered(PolygonSpriteBatch polygonSpriteBatch, String text, BoneRI bone, float extraScale){
        float stringWidth = stringWidth(text) * bone.getScaleX()*extraScale;
        float stringHeight = stringHeight() * bone.getScaleX()*extraScale;
        drawString(polygonSpriteBatch, text, bone.getWorldX() - (stringWidth / 2.0f), bone.getWorldY() - (stringHeight / 2.0f), bone.getScaleX()*extraScale);
    }

    /**
     * This is the height of "B" alone, so glyphs taller than it, or offset below it, are not
     * counted.
     */
    public int stringHeight()
    {
        return this.fontHeight;
    }

    /**
     * Sums each glyph's fx, or spaceWidth where there is no glyph, truncating to int after every
     * step: two glyphs with fx 13.33 give 13, then 26. Tabs get no special case here, unlike in
     * drawing, so a tab measures as its own glyph or as spaceWidth.
     */
    public int stringWidth(String text)
    {
        int width = 0;
        for (int charIndex = 0; charIndex < text.length(); charIndex++)
        {
            FontSprite fontSprite = this.gameFonts.get(String.valueOf(text.charAt(charIndex)));
            if (fontSprite == null)
            {
                width += this.spaceWidth;
            }
            else
            {
                width = (int) (width + fontSprite.fx);
            }
        }
        return width;
    }

    /**
     * Returns one entry per char of text: the glyph, null for a character without one, or the
     * shared TAB_SPRITE marker for '\t'. The marker replaces any glyph stored under the tab key.
     */
    public FontSprite[] getFontString(String text)
    {
        FontSprite[] fontSprites = new FontSprite[text.length()];
        for (int charIndex = 0; charIndex < text.length(); charIndex++)
        {
            fontSprites[charIndex] = this.gameFonts.get(String.valueOf(text.charAt(charIndex)));
            if (text.charAt(charIndex) == '\t')
            {
                fontSprites[charIndex] = FontSprite.TAB_SPRITE;
            }
        }
        return fontSprites;
    }

}
