package com.taltavik.DynamicPanels;

/**
 * a animation Event
 */
public class AnimEvent {
    // event data as int, float and string
    public int dataInt;
    public float dataFloat;
    public String dataString;

    public AnimEvent(int intValue, float floatValue, String stringVaue) {
        dataInt = intValue;
        dataFloat = floatValue;
        dataString = stringVaue;
    }

    // check for comparison of event
    public boolean matches(String int1, String float1, String string1) {
        // Any one matching field is enough, and each is compared as text, so a float must match
        // Java's printed form, such as "1.0".
        if (int1.equals(dataInt + ""))
            return true;
        if (float1.equals(dataFloat + ""))
            return true;
        if (string1.equals(dataString + ""))
            return true;
        return false;

    }
}
