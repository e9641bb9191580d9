package com.taltavik.ext_gamemanager;

import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.taltavik.multispine.ri_spine.BoneRI;
import com.taltavik.riextensions.analytics.analyticsri.collections.DictionaryKeyValueTyped;
import com.taltavik.riextensions.utilities.ArrayList;

import java.io.IOException;

/**
 * Bitmap font read from str + ".sprites" and str + ".png", with glyphs keyed by one-character
 * strings.
 */
public class GameFont
{
    /**
     * Tab stop spacing in unscaled pixels.
     */
    public final int TAB_SPACE = 50;
    public int fontHeight;
    public float referenceCharOffsetY;
    public int spaceWidth;
    Bitmap sourceBitmap;
    public DictionaryKeyValueTyped<String, FontSprite> gameFonts = new DictionaryKeyValueTyped<>();

    public GameFont(String str) throws IOException
    {
        String stringFromJAR = LoadResources.loadFileAsString(str + ".sprites");
        int i = 0;
        int i2 = 0;
        int i3 = 0;
        // Counts the "<spr" tags to bound the parsing loop. The start index steps one past each
        // match so the same tag is not found twice.
        while (true)
        {
            i2++;
            int indexOf = stringFromJAR.indexOf("<spr", i2);
            i2 = indexOf;
            if (indexOf == -1)
            {
                break;
            }
            i3++;
        }
        this.sourceBitmap = new Bitmap(str + ".png");
        int i4 = 0;
        for (; i < i3; i++)
        {
            int indexOf2 = stringFromJAR.indexOf("<spr name=\"", i4) + 11;
            // 34 is the double-quote character. The name ends at the last quote before "x=", so a
            // name may itself contain quote characters.
            i4 = stringFromJAR.lastIndexOf(34, stringFromJAR.indexOf("x=", indexOf2));
            String substring = stringFromJAR.substring(indexOf2, i4);
            // An empty name is stored under the double-quote key. A whitespace-only name makes no
            // sprite, so a space is drawn and measured with spaceWidth.
            if (substring.equals(""))
            {
                substring = "\"";
            }
            else if (substring.trim().equals(""))
            {
                continue;
            }
            // Each attribute is searched for from the previous one, so a sprite entry must list x,
            // y, w, h, fx and fy in that order.
            int indexOf3 = stringFromJAR.indexOf("x=\"", indexOf2) + 3;
            int parseInt = Integer.parseInt(stringFromJAR.substring(indexOf3, stringFromJAR.indexOf("\"", indexOf3)));
            int indexOf4 = stringFromJAR.indexOf("y=\"", indexOf3) + 3;
            int parseInt2 = Integer.parseInt(stringFromJAR.substring(indexOf4, stringFromJAR.indexOf("\"", indexOf4)));
            int indexOf5 = stringFromJAR.indexOf("w=\"", indexOf4) + 3;
            int parseInt3 = Integer.parseInt(stringFromJAR.substring(indexOf5, stringFromJAR.indexOf("\"", indexOf5)));
            int indexOf6 = stringFromJAR.indexOf("h=\"", indexOf5) + 3;
            int parseInt4 = Integer.parseInt(stringFromJAR.substring(indexOf6, stringFromJAR.indexOf("\"", indexOf6)));
            int indexOf7 = stringFromJAR.indexOf("fx=\"", indexOf6) + 4;
            int parseInt5 = Integer.parseInt(stringFromJAR.substring(indexOf7, stringFromJAR.indexOf("\"", indexOf7)));
            int indexOf8 = stringFromJAR.indexOf("fy=\"", indexOf7) + 4;
            // i4 ends on the closing quote of fy, so the next pass searches past this sprite.
            i4 = stringFromJAR.indexOf("\"", indexOf8);
            int parseInt6 = Integer.parseInt(stringFromJAR.substring(indexOf8, i4));
            // A sprite with zero width or height is not stored, so that character also falls back
            // to spaceWidth.
            if (parseInt3 != 0 && parseInt4 != 0)
            {
                FontSprite fontSprite = new FontSprite();
                fontSprite.bitmap = Bitmap.getImageRegion(this.sourceBitmap, parseInt, parseInt2, parseInt3, parseInt4);
                fontSprite.bitmap.path = fontSprite.bitmap.path + " > " + substring;
                // Offsets shrink with the bitmap: fx 30 becomes 20.0 and fx 31 becomes about
                // 20.67.
                if (fontSprite.bitmap.downscaled)
                {
                    fontSprite.fx = ((parseInt5 * 2) / 3.0f);
                    fontSprite.fy = ((parseInt6 * 2) / 3.0f);
                }
                else
                {
                    fontSprite.fx = parseInt5;
                    fontSprite.fy = parseInt6;
                }
                this.gameFonts.put(substring, fontSprite);
            }
        }
        // If reading the "1" sprite fails, the width of "B" is used instead.
        try
        {
            this.spaceWidth = this.gameFonts.get("1").bitmap.getWidth();
        }
        catch (Exception e)
        {
            this.spaceWidth = this.gameFonts.get("B").bitmap.getWidth();
        }
        // The font must have a "B" sprite. Its height and fy set the line height and the baseline
        // every glyph is aligned to, and without it the constructor throws.
        this.fontHeight = this.gameFonts.get("B").bitmap.getHeight();
        this.referenceCharOffsetY = this.gameFonts.get("B").fy;
    }

    /**
     * Same as the one-argument constructor, except that spaceWidth comes from the sprite named
     * str2, falling back to "B".
     */
    public GameFont(String str, String str2) throws IOException
    {
        this(str);
        try
        {
            this.spaceWidth = this.gameFonts.get(str2).bitmap.getWidth();
        }
        catch (Exception e)
        {
            this.spaceWidth = this.gameFonts.get("B").bitmap.getWidth();
        }
        this.fontHeight = this.gameFonts.get("B").bitmap.getHeight();
        this.referenceCharOffsetY = this.gameFonts.get("B").fy;
    }

    /**
     * Splits at newlines, then breaks each line at character c so that a line's scaled width stays
     * within i wherever breaks allow. Empty input lines stay as empty entries.
     */
    public static String[] wrapText(String str, int i, GameFont gameFont, char c, float f)
    {

            if (str == null)
            {
                return null;
            }
            try
            {
                ArrayList arrayList = new ArrayList();
                String[] split = GameManagerUtility.split(str, "\n");
                for (String str2 : split)
                {
                    int i2 = 0;
                    int i3 = -1;
                    boolean z = true;
                    while (z)
                    {
                        int indexOf;
                        while (true)
                        {
                            if (i3 == str2.length())
                            {
                                z = false;
                                indexOf = i3;
                                break;
                            }
                            indexOf = str2.indexOf(c, i3 + 1);
                            if (indexOf == -1)
                            {
                                indexOf = str2.length();
                            }
                            // Width is scaled by f and then truncated before the comparison with
                            // i: 101 at f = 0.5 gives 50.
                            if (((int) (gameFont.stringWidth(str2.substring(i2, indexOf)) * f)) > i)
                            {
                                break;
                            }
                            i3 = indexOf;
                        }
                        // i3 is the last break that still fit. The separator at i3 is dropped and
                        // the next line starts after it. If a line's first word alone is wider
                        // than i, i3 is below i2, substring throws, and the catch below takes
                        // over.
                        arrayList.addElement(str2.substring(i2, i3));
                        i2 = i3 + 1;
                        i3 = indexOf;
                    }
                }
                return (String[]) arrayList.toStringArray();
            }
            catch (Exception e)
            {
                // Any failure falls back to the older wrapping
                return wrapTextOLD(str, i, gameFont, c, f);
            }

    }

    /**
     * Measures each candidate one character short of the next break. Each emitted line keeps the
     * separator character at its end.
     */
    public static String[] wrapTextOLD(String str, int i, GameFont gameFont, char c, float f)
    {

            if (str == null)
            {
                return null;
            }
            ArrayList arrayList = new ArrayList();
            String[] split = GameManagerUtility.split(str, "\n");
            boolean z = true;
            for (String str2 : split)
            {
                int i2 = 0;
                int i3 = -1;
                z = true;
                while (z)
                {
                    int indexOf;
                    while (true)
                    {
                        if (i3 == str2.length() - 1)
                        {
                            z = false;
                            indexOf = i3;
                            break;
                        }
                        indexOf = str2.indexOf(c, i3 + 1);
                        if (indexOf == -1)
                        {
                            indexOf = str2.length() - 1;
                        }
                        if (((int) (gameFont.stringWidth(str2.substring(i2, indexOf)) * f)) > i)
                        {
                            break;
                        }
                        i3 = indexOf;
                    }
                    int i4 = i3 + 1;
                    arrayList.addElement(str2.substring(i2, i4));
                    i2 = i4;
                    i3 = indexOf;
                }
            }
            return (String[]) arrayList.toStringArray();

    }

    public void dispose()
    {
        // gameFonts is set to null below, so a second call does nothing.
        if (this.gameFonts != null)
        {
            Iterator<String> it = this.gameFonts.getIterator();
            while (it.moveNext())
            {
                this.gameFonts.get(it.currentElement()).bitmap.dispose();
                this.gameFonts.get(it.currentElement()).bitmap = null;
            }
            // Glyph bitmaps are disposed first, then the sheet they were cut from.
            this.sourceBitmap.dispose();
            this.gameFonts.clear();
            this.gameFonts = null;
        }
    }

    public void drawRotatedString(PolygonSpriteBatch polygonSpriteBatch, String str, float f, float f2, float f3, float f4)
    {
        // stringWidth is an int, so halving drops the odd pixel: 101 becomes 50 before scaling by
        // f3. f4 is passed on as the rotation angle.
        float stringWidth = (stringWidth(str) / 2) * f3;
        float stringHeight = (stringHeight() / 2) * f3;
        drawString(str, polygonSpriteBatch, f - stringWidth, f2 - stringHeight, f3, stringWidth, stringHeight, f4);
    }

    public void drawString(String str, PolygonSpriteBatch polygonSpriteBatch, float f, float f2)
    {
        // Truncates the position to int to reach the opaque white overload.
        drawString(str, polygonSpriteBatch, (int) f, (int) f2, 255, 255, 255, 255);
    }

    public void drawString(String str, PolygonSpriteBatch polygonSpriteBatch, int i, int i2, int i3, int i4, int i5, int i6)
    {
        drawString(str, polygonSpriteBatch, i, i2, i3, i4, i5, i6, 1.0f, 1.0f);
    }

    public void drawString(String str, PolygonSpriteBatch polygonSpriteBatch, float f, float f2, int i, int i2, int i3, int i4, float f3)
    {
        drawString(str, polygonSpriteBatch, f, f2, i, i2, i3, i4, f3, f3);
    }

    public void drawString(PolygonSpriteBatch polygonSpriteBatch, String str, float f, float f2, float f3)
    {
        drawString(str, polygonSpriteBatch, f, f2, 255, 255, 255, 255, f3);
    }

    public void drawString(PolygonSpriteBatch polygonSpriteBatch, String str, float f, float f2, float f3, float f4)
    {
        drawString(str, polygonSpriteBatch, f, f2, 255, 255, 255, 255, f3, f4);
    }

    public void drawString(PolygonSpriteBatch polygonSpriteBatch, String str, float f, float f2, float f3, int i, int i2, int i3, int i4)
    {
        drawString(str, polygonSpriteBatch, f, f2, i, i2, i3, i4, f3);
    }
    public void drawStringCentered(PolygonSpriteBatch polygonSpriteBatch, String str, float f, float f2, float f3){

        drawString(polygonSpriteBatch,str,f-(stringWidth(str)*f3)/2.0f,f2-(stringHeight()*f3)/2.0f,f3);

    }
    public void drawStringCentered(PolygonSpriteBatch polygonSpriteBatch, String str, float f, float f2, float f3,int r,int g,int b,int a){

        drawString(polygonSpriteBatch,str,f-(stringWidth(str)*f3)/2.0f,f2-(stringHeight()*f3)/2.0f,f3,r,g,b,a);

    }

    /**
     * Characters without a sprite advance by spaceWidth times f3. f4 scales only the y offsets and
     * the glyph height.
     */
    public void drawString(String str, PolygonSpriteBatch polygonSpriteBatch, float f, float f2, int i, int i2, int i3, int i4, float f3, float f4)
    {
        ExtensionGDX.recordText(str, f, f2, f3, this.spaceWidth);
        FontSprite[] fontString = getFontString(str);
        float f5 = 0.0f;
        float f6 = f5;
        int i5 = 0;
        while (i5 < fontString.length)
        {
            FontSprite fontSprite = fontString[i5];
            if (fontSprite == null)
            {
                f5 += this.spaceWidth * f3;
            }
            else if (fontSprite == FontSprite.TAB_SPRITE)
            {
                // The pen offset is set to TAB_SPACE times the number of tabs seen so
                // far. It is not scaled by f3 and does not depend on the glyphs before the tab.
                f6++;
                f5 = this.TAB_SPACE * f6;
            }
            else
            {
                // Glyphs are aligned by their fy relative to the fy of "B". With "B" at fy 10, a
                // glyph at fy 14 and f4 = 2 lands 8 units further along y. The advance uses fx,
                // not the bitmap width.
                Bitmap.drawBitmap(polygonSpriteBatch, fontSprite.bitmap, f + f5, (f2 + (fontSprite.fy * f4)) - (this.referenceCharOffsetY * f4), -1.0f, -1.0f, -1.0f, -1.0f, i, i2, i3, i4, 0.0f, 0.0f, 0.0f, f3, f4);
                f5 += fontString[i5].fx * f3;
            }
            i5++;
        }
    }

    /**
     * Colours characters by index range. Characters outside the current range are drawn opaque
     * white.
     */
    public void drawString(String str, PolygonSpriteBatch polygonSpriteBatch, float f, float f2, int[] iArr, float f3, float f4)
    {
        ExtensionGDX.recordText(str, f, f2, f3, this.spaceWidth);
        FontSprite[] fontString = getFontString(str);
        int i = 0;
        float f5 = 0.0f;
        int i2 = 0;
        float f6 = f5;
        while (i2 < fontString.length)
        {
            FontSprite fontSprite = fontString[i2];
            if (fontSprite == null)
            {
                f5 += this.spaceWidth * f3;
            }
            else
            {
                int i3;
                int i4;
                int i5;
                int i6;
                // iArr holds groups of six: start index, end index and four colour components
                if (i2 < iArr[i] || i2 > iArr[i + 1])
                {
                    i3 = 255;
                    i4 = 255;
                    i5 = 255;
                    i6 = 255;
                }
                else
                {
                    i3 = iArr[i + 2];
                    i4 = iArr[i + 3];
                    i5 = iArr[i + 4];
                    i6 = iArr[i + 5];
                    // Moves to the next group only once its end index has been drawn and iArr
                    // holds another group. Characters without a sprite never advance the group, so
                    // a range should end on a drawn character. iArr needs at least six entries.
                    if (i2 == iArr[i + 1] && iArr.length > i + 6)
                    {
                        i += 6;
                    }
                }
                if (fontSprite == FontSprite.TAB_SPRITE)
                {
                    f6++;
                    f5 = this.TAB_SPACE * f6;
                }
                else
                {
                    Bitmap.drawBitmap(polygonSpriteBatch, fontSprite.bitmap, f + f5, (f2 + (fontSprite.fy * f4)) - (this.referenceCharOffsetY * f4), -1.0f, -1.0f, -1.0f, -1.0f, i3, i4, i5, i6, 0.0f, 0.0f, 0.0f, f3, f4);
                    f5 += fontString[i2].fx * f3;
                }
            }
            i2++;
        }
    }

    public void drawString(String str, PolygonSpriteBatch polygonSpriteBatch, float f, float f2, float f3, float f4, float f5, float f6)
    {
        drawString(str, polygonSpriteBatch, f, f2, 255, 255, 255, 255, f3, f3, f4, f5, f6);
    }

    /**
     * Each glyph position is rotated about (f + f5, f2 + f6) with the standard 2D rotation by -f7.
     * f7 is also passed as the glyph's own rotation.
     */
    public void drawString(String str, PolygonSpriteBatch polygonSpriteBatch, float f, float f2, int i, int i2, int i3, int i4, float f3, float f4, float f5, float f6, float f7)
    {
        ExtensionGDX.recordText(str, f, f2, f3, this.spaceWidth);
        float f8 = -f7;
        float f9 = f + f5;
        float f10 = f2 + f6;
        FontSprite[] fontString = getFontString(str);
        float f11 = 0.0f;
        float f12 = f11;
        for (int i5 = 0; i5 < fontString.length; i5++)
        {
            FontSprite fontSprite = fontString[i5];
            if (fontSprite == null)
            {
                f11 += this.spaceWidth * f3;
            }
            else
            {
                if (fontSprite == FontSprite.TAB_SPRITE)
                {
                    f12++;
                    f11 = this.TAB_SPACE * f12;
                }
                else
                {
                    float f13 = (f + f11) - f9;
                    float f14 = ((f2 + (fontSprite.fy * f4)) - (this.referenceCharOffsetY * f4)) - f10;
                    float cos2 = (GameManagerUtility.getCos(f8) * f13) - (GameManagerUtility.getSin(f8) * f14);
                    float sin2 = (f13 * GameManagerUtility.getSin(f8)) + (f14 * GameManagerUtility.getCos(f8));
                    Bitmap.drawBitmap(polygonSpriteBatch, fontString[i5].bitmap, cos2 + f9, sin2 + f10, -1.0f, -1.0f, -1.0f, -1.0f, i, i2, i3, i4, 0.0f, 0.0f, -f8, f3, f4);
                    f11 += fontString[i5].fx * f3;
                }
            }
        }
    }

    /**
     * Same rotation with the single scale f3 on both axes. The pivot f4, f5 is also given to
     * drawBitmap, and positions are truncated to whole pixels.
     */
    public void drawString(String str, PolygonSpriteBatch polygonSpriteBatch, float f, float f2, int i, int i2, int i3, int i4, float f3, float f4, float f5, float f6)
    {
        ExtensionGDX.recordText(str, f, f2, f3, this.spaceWidth);
        float f8 = -f6;
        float f9 = f + f4;
        float f10 = f2 + f5;
        FontSprite[] fontString = getFontString(str);
        float f11 = 0.0f;
        float f12 = f11;
        for (int i5 = 0; i5 < fontString.length; i5++)
        {
            FontSprite fontSprite = fontString[i5];
            if (fontSprite == null)
            {
                f11 += this.spaceWidth * f3;
            }
            else
            {
                if (fontSprite == FontSprite.TAB_SPRITE)
                {
                    f12++;
                    f11 = this.TAB_SPACE * f12;
                }
                else
                {
                    float f13 = (f + f11) - f9;
                    float f14 = ((f2 + (fontSprite.fy * f3)) - (this.referenceCharOffsetY * f3)) - f10;
                    float cos2 = (GameManagerUtility.getCos(f8) * f13) - (GameManagerUtility.getSin(f8) * f14);
                    float sin2 = (f13 * GameManagerUtility.getSin(f8)) + (f14 * GameManagerUtility.getCos(f8));
                    Bitmap.drawBitmap(polygonSpriteBatch, fontString[i5].bitmap, (int) (cos2 + f9), (int) (sin2 + f10), -1.0f, -1.0f, -1.0f, -1.0f, i, i2, i3, i4, f4, f5, -f8, f3, f3);
                    f11 += fontString[i5].fx * f3;
                }
            }
        }
    }

    public void drawStringCentered(PolygonSpriteBatch polygonSpriteBatch, String str, BoneRI bone) {
        float stringWidth = stringWidth(str) * bone.getScaleX();
        float stringHeight = stringHeight() * bone.getScaleX();
        drawString(polygonSpriteBatch, str, bone.getWorldX() - (stringWidth / 2.0f), bone.getWorldY() - (stringHeight / 2.0f), bone.getScaleX());
    }

    /**
     * Glyphs are drawn at scaleX * f on both axes.
     */
    public void drawStringCentered(PolygonSpriteBatch polygonSpriteBatch, String str, BoneRI bone, float f){
        float stringWidth = stringWidth(str) * bone.getScaleX()*f;
        float stringHeight = stringHeight() * bone.getScaleX()*f;
        drawString(polygonSpriteBatch, str, bone.getWorldX() - (stringWidth / 2.0f), bone.getWorldY() - (stringHeight / 2.0f), bone.getScaleX()*f);
    }

    public int stringHeight()
    {
        return this.fontHeight;
    }

    /**
     * Unscaled width. Tabs are looked up here like any other character, unlike in getFontString.
     */
    public int stringWidth(String str)
    {
        int i = 0;
        for (int i2 = 0; i2 < str.length(); i2++)
        {
            FontSprite fontSprite = this.gameFonts.get(String.valueOf(str.charAt(i2)));
            if (fontSprite == null)
            {
                i += this.spaceWidth;
            }
            else
            {
                // Truncating after each glyph drops fractions: two advances of 20.67 sum to 40,
                // not 41.
                i = (int) (i + fontSprite.fx);
            }
        }
        return i;
    }

    /**
     * Null entries are drawn as a space. A tab always maps to TAB_SPRITE, even if "\t" has a
     * sprite of its own.
     */
    public FontSprite[] getFontString(String str)
    {
        FontSprite[] fontSpriteArr = new FontSprite[str.length()];
        for (int i = 0; i < str.length(); i++)
        {
            fontSpriteArr[i] = this.gameFonts.get(String.valueOf(str.charAt(i)));
            if (str.charAt(i) == '\t')
            {
                fontSpriteArr[i] = FontSprite.TAB_SPRITE;
            }
        }
        return fontSpriteArr;
    }

}
