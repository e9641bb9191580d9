/*
 * Static helpers for showing prices. They check an array of font sprites for nulls, compute a
 * width ratio for shortening a price string, and format amounts given in micros as grouped text
 * with trailing zeros removed.
 */
package com.taltavik.riextensions;

import androidx.annotation.NonNull;

import com.taltavik.ext_gamemanager.FontSprite;
import com.taltavik.ext_gamemanager.GameFont;

public class PriceUtils {


    /**
     * Returns true when at least one element is null and false otherwise, including for an empty
     * array.
     */
    public static boolean allElementsNotNull(FontSprite[] elements) {

        boolean isNull = false;

        for (int i = 0; i < elements.length; i++) {
            if (elements[i] == null) {
                isNull = true;
            }
        }

        return isNull;
    }

    public static float getScaleDown(GameFont _font, String price1, int _desiredLength) {
        // Width of the first _desiredLength characters over the full width; e.g. a prefix half as
        // wide as the whole string gives 0.5. A length beyond the string throws.
        return _font.stringWidth(price1.substring(0, _desiredLength)) * 1.0f / _font.stringWidth(price1);
    }

    @NonNull
    public static String formatPrice(long priceAmountMicros) {
        // Micros are divided by one million, e.g. 1990000 becomes 1.99.
        double priceValue = priceAmountMicros / 1000000.0;
        String priceString = priceValue + "";
        // Whole amounts use integer grouping in the default locale, e.g. 1500000000 micros gives
        // 1500 and then "1,500".
        if (priceValue % 1 == 0) {
            priceString = " " + (int) priceValue;
            try {
                priceString = "" + String.format("%,d", (int) priceValue);
            } catch (Exception e) {

            }
        } else {
            try {
                // %,f prints six decimals, e.g. 1.99 gives "1.990000" before trimming.
                priceString = "" + String.format("%,f", priceValue);
            } catch (Exception e) {

            }
        }
        // Trailing zeros are stripped only when the text contains a dot, e.g. "1.990000" becomes
        // "1.99". Whole amounts grouped without a dot stay as they are.
        if (priceString.contains(".")) {
            int i = priceString.length() - 1;
            while (i > 0 && priceString.charAt(i) == '0') {
                priceString = priceString.substring(0, i--);
            }
        }
        return priceString;
    }
}
