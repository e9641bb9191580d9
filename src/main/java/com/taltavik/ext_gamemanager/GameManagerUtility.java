/*
 * Static math, random and string helpers. Degree-based sine and cosine feed the point-rotation
 * methods, and the orientation and bounding-box tests combine into the segment-intersection check.
 * All the random helpers share one Random that is created on first use. The range parsers split a
 * text prefix from its number with removeTrailingIntegers, build a list and copy it into an array.
 * The stretchArray overloads return a longer copy of an array for callers that grow arrays
 * themselves.
 */
package com.taltavik.ext_gamemanager;

import com.taltavik.riextensions.utilities.ArrayList;

import java.util.Random;

public class GameManagerUtility {
    public boolean NO_STUB = true;

    /**
     * Every nextX helper uses this field and creates it only if it is still null. It is public, so
     * a caller can assign its own Random, for example a seeded one, before the first call.
     */
    public static Random random;

    /**
     * The check against min comes first, so if min > max, a value below min still returns min.
     */
    public static float clamp(float val, float min, float max) {
        if (val < min) return min;
        if (val > max) return max;
        return val;
    }

    /**
     * This is a case-insensitive substring match, not an equality test: {"Forest_1"} with "forest"
     * gives true. A null element or a null str throws NullPointerException.
     */
    public static boolean contains(String[] arr, String str) {
        for (int i = 0; i < arr.length; i++) {
            if (arr[i].toLowerCase().contains(str.toLowerCase())) return true;
        }
        return false;
    }

    /**
     * The segments cross when the ends of each one lie on opposite sides of the other, that is,
     * when o1 != o2 and o3 != o4. Only the collinear touching cases remain after that. An endpoint
     * lying on the other segment counts as an intersection.
     */
    public static boolean doesLinesSegmentsIntersect(Point p1, Point q1, Point p2, Point q2) {
        int o1 = GameManagerUtility.getOrientation(p1, q1, p2);
        int o2 = getOrientation(p1, q1, q2);
        int o3 = getOrientation(p2, q2, p1);
        int o4 = getOrientation(p2, q2, q1);

        if (o1 != o2 && o3 != o4)
            return true;

        // An orientation of 0 means the three points are collinear, so the bounding-box test alone
        // decides whether the point lies on the segment.
        if (o1 == 0 && GameManagerUtility.isPointOnLineSegment(p1, q1, p2)) return true;
        if (o2 == 0 && GameManagerUtility.isPointOnLineSegment(p1, q1, q2)) return true;
        if (o3 == 0 && GameManagerUtility.isPointOnLineSegment(p2, q2, p1)) return true;
        if (o4 == 0 && GameManagerUtility.isPointOnLineSegment(p2, q2, q1)) return true;
        return false;
    }

    /**
     * The angle is in degrees, not radians, and every angle-based rotation helper goes through
     * this method and getSin.
     */
    public static float getCos(float d) {
        return (float) Math.cos(Math.toRadians(d));
    }

    /**
     * The result is in degrees, between -90 and 90, to match the degree convention of getCos and
     * getSin.
     */
    public static float getInverseTan(float y) {
        return (float) Math.toDegrees(Math.atan(y));
    }

    /**
     * This is the sign of the cross product of p1->p2 and p2->p3. It returns 0 when the points are
     * collinear, 1 when the product is positive and 2 when it is negative. Callers here only test
     * for equality and zero.
     */
    public static int getOrientation(Point p1, Point p2, Point p3) {
        float val = (p2.y - p1.y) * (p3.x - p2.x) - (p3.y - p2.y) * (p2.x - p1.x);
        if (val == 0) return 0;
        return (val > 0) ? 1 : 2;
    }

    /**
     * This rotates the point about the reference by angle degrees: x' = rx + dx*cos + dy*sin,
     * paired with y' = ry - dx*sin + dy*cos in getRotatedPointY. For example, reference (0,0),
     * point (1,0) and angle 90 give about (0,-1); in float, cos 90 is near 0 but not exactly 0.
     */
    public static float getRotatedPointX(float customReferenceX, float customReferenceY, float currentPointX, float currentPointY, float angle) {
        return customReferenceX + (currentPointX - customReferenceX) * getCos(angle) + (currentPointY - customReferenceY) * getSin(angle);
    }

    /**
     * This is the same rotation with sin and cos supplied by the caller, so many points can share
     * one trig evaluation. Both values must come from the same angle in degrees, for example
     * getSin(a) and getCos(a).
     */
    public static float getRotatedPointX(float customReferenceX, float customReferenceY, float currentPointX, float currentPointY, float sin, float cos) {
        return customReferenceX + (currentPointX - customReferenceX) * cos + (currentPointY - customReferenceY) * sin;
    }

    /**
     * Call this with the same reference, point and angle as getRotatedPointX. Pass the original x
     * and y, not the x that was already rotated.
     */
    public static float getRotatedPointY(float customReferenceX, float customReferenceY, float currentPointX, float currentPointY, float angle) {
        return customReferenceY - (currentPointX - customReferenceX) * getSin(angle) + (currentPointY - customReferenceY) * getCos(angle);
    }

    public static float getRotatedPointY(float customReferenceX, float customReferenceY, float currentPointX, float currentPointY, float sin, float cos) {
        return customReferenceY - (currentPointX - customReferenceX) * sin + (currentPointY - customReferenceY) * cos;
    }

    /**
     * The offset from the reference is scaled by scaleX and scaleY before it is rotated, so
     * scaling happens about the reference. For example, reference (0,0), point (1,0), scale (2,1)
     * and angle 0 give x = 2.
     */
    public static float getRotatedScaledPointX(float customReferenceX, float customReferenceY, float currentPointX, float currentPointY, float angle, float scaleX, float scaleY) {
        return customReferenceX + (currentPointX - customReferenceX) * scaleX * getCos(angle) + (currentPointY - customReferenceY) * scaleY * getSin(angle);
    }

    public static float getRotatedScaledPointX(float customReferenceX, float customReferenceY, float currentPointX, float currentPointY, float sin, float cos, float scaleX, float scaleY) {
        return customReferenceX + (currentPointX - customReferenceX) * scaleX * cos + (currentPointY - customReferenceY) * scaleY * sin;
    }

    /**
     * Copy of the getRotatedScaledPointX above that takes a precomputed sine and cosine.
     */
    public static float getRotatedScaledPointXOpt(float customReferenceX, float customReferenceY, float currentPointX, float currentPointY, float sin, float cos, float scaleX, float scaleY) {
        return customReferenceX + (currentPointX - customReferenceX) * scaleX * cos + (currentPointY - customReferenceY) * scaleY * sin;
    }

    /**
     * As in the X counterpart, dx is scaled by scaleX and dy by scaleY before rotating.
     */
    public static float getRotatedScaledPointY(float customReferenceX, float customReferenceY, float currentPointX, float currentPointY, float angle, float scaleX, float scaleY) {
        return customReferenceY - (currentPointX - customReferenceX) * scaleX * getSin(angle) + (currentPointY - customReferenceY) * scaleY * getCos(angle);
    }

    public static float getRotatedScaledPointY(float customReferenceX, float customReferenceY, float currentPointX, float currentPointY, float sin, float cos, float scaleX, float scaleY) {
        return customReferenceY - (currentPointX - customReferenceX) * scaleX * sin + (currentPointY - customReferenceY) * scaleY * cos;
    }

    /**
     * Copy of the getRotatedScaledPointY above that takes a precomputed sine and cosine.
     */
    public static float getRotatedScaledPointYOpt(float customReferenceX, float customReferenceY, float currentPointX, float currentPointY, float sin, float cos, float scaleX, float scaleY) {
        return customReferenceY - (currentPointX - customReferenceX) * scaleX * sin + (currentPointY - customReferenceY) * scaleY * cos;
    }

    /**
     * Returns -1, 0 or 1. NaN fails both comparisons, so it gives 0.
     */
    public static int getSign(float val) {
        if (val < 0)
            return -1;
        else if (val > 0)
            return 1;
        return 0;
    }

    public static float getSin(float d) {
        return (float) Math.sin(Math.toRadians(d));
    }

    /**
     * The first segment is p0 + t*s1 and the second is p2 + s*s2, and both parameters are solved
     * with denom as the 2D cross product of s1 and s2. A point exists only if s and t both lie in
     * [0,1]. For example, (0,0)-(2,2) against (0,2)-(2,0) gives denom = -8, s = 0.5 and t = 0.5,
     * so the point is (1,1).
     */
    public static Point getlineIntersectionPoint(float p0_x, float p0_y, float p1_x, float p1_y, float p2_x, float p2_y, float p3_x, float p3_y) {
        float s1_x, s1_y, s2_x, s2_y;
        s1_x = p1_x - p0_x;
        s1_y = p1_y - p0_y;
        s2_x = p3_x - p2_x;
        s2_y = p3_y - p2_y;

        double s, t;
        double denom = (-s2_x * s1_y + s1_x * s2_y);

        // Overlapping collinear segments also return null here, unlike in
        // doesLinesSegmentsIntersect.
        if (denom == 0) return null; // Parallel or collinear

        s = (-s1_y * (p0_x - p2_x) + s1_x * (p0_y - p2_y)) / denom;
        t = (s2_x * (p0_y - p2_y) - s2_y * (p0_x - p2_x)) / denom;

        if (s >= 0 && s <= 1 && t >= 0 && t <= 1) {
            // Collision detected
            return new Point((float) (p0_x + (t * s1_x)), (float) (p0_y + (t * s1_y)));
        }

        return null; // No collision
    }

    /**
     * perc 0 gives src and perc 1 gives dest. perc is not clamped, so values outside 0..1
     * extrapolate. The formula is the same as lerp.
     */
    public static float interpolate(float src, float dest, float perc) {
        return (src + (dest - src) * perc);
    }

    /**
     * This checks only that p lies inside the bounding box of p1-p2. It decides the question only
     * once p is known to be collinear with them, as in doesLinesSegmentsIntersect.
     */
    public static boolean isPointOnLineSegment(Point p1, Point p2, Point p) {
        return (p.x <= Math.max(p1.x, p2.x) && p.x >= Math.min(p1.x, p2.x) && p.y <= Math.max(p1.y, p2.y) && p.y >= Math.min(p1.y, p2.y));
    }

    /**
     * b & (b - 1) clears the lowest set bit: 8 & 7 = 0 gives true, and 6 & 5 = 4 gives false. 0
     * also gives true, because 0 & -1 is 0.
     */
    public static boolean isPowerOf2(int b) {
        return (b & (b - 1)) == 0;
    }

    public static float lerp(float startX, float endX, float perc) {
        return (startX + perc * (endX - startX));
    }

    /**
     * This moves src toward zero by the fraction perc: src 10 with perc 0.25 gives 7.5.
     */
    public static float lerpToZero(float src, float perc) {
        return lerp(src, 0, perc);
    }

    public static boolean nextBool() {
        if (random == null) {
            random = new Random();
        }
        return random.nextBoolean();
    }

    public static double nextDouble() {
        if (random == null) {
            random = new Random();
        }
        return random.nextDouble();
    }

    /**
     * The result lies in [min, max), with max excluded: nextInt(3, 7) returns 3 to 6.
     * Random.nextInt throws IllegalArgumentException unless max - min is positive.
     */
    public static int nextInt(int min, int max) {
        if (random == null) {
            random = new Random();
        }
        return random.nextInt(max - min) + min;
    }


    /**
     * The result is 0 to range-1, and range must be positive.
     */
    public static int nextInt(int range) {
        if (random == null) {
            random = new Random();
        }
        return random.nextInt(range);
    }

    public static int nextInt() {
        if (random == null) {
            random = new Random();
        }
        return random.nextInt();
    }

    /**
     * Strips the trailing run of digits, e.g. "lvl12" gives "lvl". An all-digit string gives an
     * empty prefix.
     */
    private static String removeTrailingIntegers(String str) {
        // The index walks back from the last character while it is a digit, and the caller must
        // pass a non-empty string. For "lvl12", index 4 is '2', index 3 is '1' and index 2 is 'l',
        // which stops the loop. Adding 1 gives 3.
        int firstIndexAfterIntegers = str.length() - 1;
        char ch = str.charAt(firstIndexAfterIntegers);
        while (ch >= '0' && ch <= '9') {
            firstIndexAfterIntegers--;
            // Without this break, an all-digit string would reach charAt(-1). The index ends at
            // -1, and the +1 below turns it into an empty prefix.
            if (firstIndexAfterIntegers < 0) break;
            ch = str.charAt(firstIndexAfterIntegers);
        }
        firstIndexAfterIntegers = firstIndexAfterIntegers + 1;
        return str.substring(0, firstIndexAfterIntegers);
    }

    /**
     * The delimiter is a regular expression, so "." or "|" must be escaped. String.split drops
     * trailing empty strings.
     */
    public static String[] split(String string, String delimiter) {
        return string.split(delimiter);
    }

    /**
     * Can read numbers separated by either comma or dash
     * e.g. 4,6,9,10   OR    3-7    etc.
     *
     * @param string contains the string, delimited by commas or a dash
     * @return String[] with already extracted elements
     */
    public static String[] splitByDashOrComma_returnStr(String string) {
        ArrayList<String> list = new ArrayList<>();

        // A dash takes precedence over commas. For "lvl3-lvl7", the prefix "lvl" comes from the
        // start part, and the same number of characters is cut from the end part, giving lvl3 to
        // lvl7. "3-7" has an empty prefix and gives "3" to "7". Only the first two parts are used,
        // and start > end gives an empty array.
        if (string.contains("-")) // This is a number-range e.g. 3-7
        {
            String[] str = string.split("-");
            String startString = str[0];
            String endString = str[1];

            // Extract the number from string
            String alphabets = removeTrailingIntegers(startString);
            int start = Integer.parseInt(startString.substring(alphabets.length()));
            int end = Integer.parseInt(endString.substring(alphabets.length()));

            for (int i = start; i <= end; i++) {
                list.addElement(alphabets + i);
            }
        } else   // This is comma separated or single number e.g. 7
        {
            // Pieces are not trimmed, so "4, 6" yields "4" and " 6".
            String[] str = string.split(",");
            for (int i = 0; i < str.length; i++) {
                list.addElement(str[i]);
            }
        }

        // Convert back to array
        String[] splitArr = new String[list.size()];
        for (int i = 0; i < splitArr.length; i++) {
            splitArr[i] = list.elementAt(i);
        }

        return splitArr;
    }

    /**
     * Can read numbers separated by either comma or ; ( semi-colon )
     * e.g. 4,6,9,10   OR    3;7    etc.
     *
     * @param string contains the string, delimited by commas or a semi-colon
     * @return String[] with already extracted elements
     */
    public static String[] splitBySemiColonOrComma_returnStr(String string) {
        ArrayList<String> list = new ArrayList<>();

        // This parses the same way as splitByDashOrComma_returnStr but uses ';' as the range
        // separator, so "lvl3;lvl5" gives lvl3, lvl4 and lvl5. A string containing both ';' and
        // ',' is treated as a range.
        if (string.contains(";")) // This is a number-range e.g. 3;7
        {
            String[] str = string.split(";");
            String startString = str[0];
            String endString = str[1];

            // Extract the number from string
            String alphabets = removeTrailingIntegers(startString);
            int start = Integer.parseInt(startString.substring(alphabets.length()));
            int end = Integer.parseInt(endString.substring(alphabets.length()));

            for (int i = start; i <= end; i++) {
                list.addElement(alphabets + i);
            }
        } else   // This is comma separated or single number e.g. 7
        {
            String[] str = string.split(",");
            for (int i = 0; i < str.length; i++) {
                list.addElement(str[i]);
            }
        }

        // Convert back to array
        String[] splitArr = new String[list.size()];
        for (int i = 0; i < splitArr.length; i++) {
            splitArr[i] = list.elementAt(i);
        }

        return splitArr;
    }

    /**
     * The delimiter is matched as a literal substring, not a regex, and every empty piece is kept,
     * trailing ones included. "a,,b," with "," gives "a", "", "b" and "". Null text gives one
     * empty string.
     */
    public static String[] splitCustom(String text, String regex) {
        ArrayList<String> strings = new ArrayList<String>();
        if (text == null) text = "";
        while (true) {
            int index = text.indexOf(regex);
            if (index == -1) break;

            String substring = text.substring(0, index);
            strings.addElement(substring);
            text = text.substring(index + regex.length());
        }

        // The text after the last delimiter is always added, so n delimiters yield n+1 pieces.
        strings.addElement(text);

        String[] arr = new String[strings.size()];
        for (int i = 0; i < strings.size(); i++) {
            arr[i] = strings.elementAt(i);
        }

        return arr;
    }

    /**
     * The copy is sizeByNow slots longer, the added slots are null, and the caller must switch to
     * the returned array.
     */
    public static Object[] stretchArray(Object[] oldArrayFirst, int sizeByNow) {
        Object[] newArray = new Object[oldArrayFirst.length + sizeByNow];
        System.arraycopy(oldArrayFirst, 0, newArray, 0, oldArrayFirst.length);
        return newArray;
    }

    public static String[] stretchArray(String[] oldArrayFirst, int sizeByNow) {
        String[] newArray = new String[oldArrayFirst.length + sizeByNow];
        System.arraycopy(oldArrayFirst, 0, newArray, 0, oldArrayFirst.length);
        return newArray;
    }

    /**
     * Only the row references are copied, so the new outer array shares each inner SpriteFrame[]
     * with the old one. The added rows are null.
     */
    public static SpriteFrame[][] stretchArray(SpriteFrame[][] oldArrayFirst, int sizeByNow) {
        SpriteFrame[][] newArray = new SpriteFrame[oldArrayFirst.length + sizeByNow][];
        System.arraycopy(oldArrayFirst, 0, newArray, 0, oldArrayFirst.length);
        return newArray;
    }

    /**
     * This copy is shallow in the same way: the int[] rows are shared and the added rows are null.
     */
    public static int[][] stretchArray(int[][] oldArrayFirst, int sizeByNow) {
        int[][] newArray = new int[oldArrayFirst.length + sizeByNow][];
        System.arraycopy(oldArrayFirst, 0, newArray, 0, oldArrayFirst.length);

        return newArray;
    }


}
