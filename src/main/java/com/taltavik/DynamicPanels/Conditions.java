/*
 * Evaluates condition strings from panel JSON against panel variables, the current spot, recorded
 * events, panel expiry and random rolls. The first keyword found, checked in the order spot,
 * event, isExpired, then "@" or anim, then random, picks the branch, and inside the variable
 * branch operators are tested in a fixed order so longer ones win over their parts. Strings that
 * match no branch evaluate true. A second overload matches collision-rectangle conditions against
 * a name.
 */
package com.taltavik.DynamicPanels;

import com.taltavik.ext_gamemanager.PlatformService;
import com.taltavik.riextensions.ExtensionConstants;

/**
 * ths class implements checking of conditions in the panel json
 */
public class Conditions {

	//get integer value by fetching variable value from panel or through literal
    private static int getIntValue(Panel panel, String str) {
        // "@" or a "str_" prefix marks a variable name and every "@" is removed, so "@lives"
        // becomes "lives" while "str_x" stays "str_x"; anything else is parsed as a literal like
        // "5".
        boolean fromGlobalVariable = false;
        //variable reference
        if (str.startsWith("@str_") || str.startsWith("str_") || str.startsWith("@")) {
            fromGlobalVariable = true;
            str = str.replace("@", "");
        }

        // A value that does not parse, such as a variable holding "abc", is printed and yields 0;
        // a missing variable is looked up with default "0".
        try {
            if (fromGlobalVariable)
                //get value for variable
                return Integer.parseInt(panel.getValueForVariable(str, "0"));
            else
                //simply parse literal
                return Integer.parseInt(str);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /***
     * Get type value for spot id
     */
    public static String getSpotIDName(int intID) {
        // Ids with no case fall back to PlatformService.getString, and to an empty string if that
        // returns null.
        String typeValue = "";
        switch (intID) {
            case ExtensionConstants.SPOT_MENU:
                typeValue = "menu";
                break;
            case ExtensionConstants.SPOT_LEVEL_SELECT:
                typeValue = "level_select";
                break;
            case ExtensionConstants.SPOT_CHARACTER_SELECT:
                typeValue = "character_select";
                break;
            case ExtensionConstants.SPOT_LEVEL_LOADING:
                typeValue = "level_loading";
                break;
            case ExtensionConstants.SPOT_LEVEL_PAUSE:
                typeValue = "level_pause";
                break;
            case ExtensionConstants.SPOT_LEVEL_COMPLETE:
                typeValue = "level_complete";
                break;
            case ExtensionConstants.SPOT_LEVEL_OVER:
                typeValue = "level_over";
                break;
            case ExtensionConstants.SPOT_HELP:
                typeValue = "help";
                break;
            case ExtensionConstants.SPOT_CREDITS:
                typeValue = "credits";
                break;
            case ExtensionConstants.SPOT_GAMEPLAY:
                typeValue = "gameplay";
                break;
            case ExtensionConstants.SPOT_SHOP:
                typeValue = "shop";
                break;
            case ExtensionConstants.SPOT_SAVE_ME:
                typeValue = "save_me";
                break;
            default:
                if (PlatformService.getString(intID) != null)
                    typeValue = PlatformService.getString(intID);
                break;
        }

        return typeValue;
    }

    //Get the string value for the variable
    private static String getStringValue(Panel panel, String str) {
        // Same prefix rule as getIntValue, but returns the text unchanged for literals and
        // defaults missing variables to "".
        boolean fromGlobalVariable = false;
        if (str.startsWith("@str_") || str.startsWith("str_") ||
                str.startsWith("@")) {
            fromGlobalVariable = true;
            str = str.replace("@", "");
        }

        if (fromGlobalVariable)
            return panel.getValueForVariable(str, "");
        return str;
    }

    /**
     * split takes a regex, but ">=", "<=", ">", "<" and "=" have no special meaning there;
     * "random>=30" with ">=" gives "30".
     */
    private static String getValue(String str, String op) {
        return (str.split(op)[1]);
    }

    public static boolean isConditionSaftisfied(Panel panel, String conditionString) {

        boolean notOperator = false;
        // Checked first, so any string containing "spot" lands here even if it also holds "@".
        if (conditionString.contains("spot")) {
            String allLevels;
            // Tested before "=", since splitting "spot!=menu" on "=" still yields "menu" but would
            // lose the negation.
            if (conditionString.contains("!=")) {
                notOperator = true;
                allLevels = conditionString.split("!=")[1];
            } else {
                allLevels = conditionString.split("=")[1];
            }

            // Pipe-separated list, escaped because split takes a regex; "spot=menu|shop" holds
            // when the current spot is menu or shop.
            String[] levels = allLevels.split("\\|");
            for (int i = 0; i < levels.length; i++) {
                //name of the current spot
                String tempID = Conditions.getSpotIDName(PanelManager.getCurrentSpot());

                if (notOperator) {
                    if (levels[i].equals(tempID))
                        return false;
                } else {
                    if (levels[i].equals(tempID))
                        return true;
                }
            }

            // No name matched: "!=" holds, "=" fails.
            return notOperator;
        } else if (conditionString.contains("event")) {
            // "event=3|0.5|win" gives "3", "0.5" and "win"; fewer than three parts throws.
            String data = conditionString.split("=")[1];
            String[] components = data.split("\\|");
            String int1 = components[0];
            String float1 = components[1];
            String string1 = components[2];

            return PanelManager.getInstance().hasEvent(int1, float1, string1);
        } else if (conditionString.contains("isExpired")) {
            // Default -1 means any expired panel passes; "isExpired-3" needs more than 3 days past
            // expiry.
            float days = -1f;
            if (conditionString.contains("-")) {
                String[] components = conditionString.split("-");
                days = Float.parseFloat(components[1]);
                conditionString = components[0];
            }

            if (conditionString.contains("@")) {
                //get other panel to check expiry on
                Panel otherPanel = PanelManager.panelsDict.get(conditionString.split("@")[1]);
                // A referenced panel that does not exist counts as satisfied.
                if (otherPanel == null)
                    return true;
                return otherPanel.isExpired() && otherPanel.getTimeAfterExpireDays() > days;
            }

            return panel.isExpired() && panel.getTimeAfterExpireDays() > days;
        } else if (conditionString.contains("@") || conditionString.contains("anim")) {
            // Tested before "%", which "!%" also contains; "@coins!%10" holds when coins is
            // positive and not a multiple of 10.
            if (conditionString.contains("!%")) {
                String[] components = conditionString.split("!%");
                String keyStr = components[0].replace("@", "");
                int value = getIntValue(panel, components[1]);
                int val = Integer.parseInt(panel.getValueForVariable(keyStr, "0"));
                // Zero or negative on either side gives false, which also avoids modulo by zero.
                return (value > 0 && val > 0 && (val % value) != 0);
            } else if (conditionString.contains("%")) {
                String[] components = conditionString.split("%");
                String keyStr = components[0].replace("@", "");
                int value = getIntValue(panel, components[1]);
                int val = Integer.parseInt(panel.getValueForVariable(keyStr, "0"));
                return (value > 0 && val > 0 && (val % value) == 0);
            } else if (conditionString.contains(">") && conditionString.contains("=")) {
                String[] components = conditionString.split(">=");
                String keyStr = components[0].replace("@", "");
                int value = getIntValue(panel, components[1]);
                // The variable's value is parsed without a catch, so a non-numeric value throws
                // out of this method.
                return (Integer.parseInt(panel.getValueForVariable(keyStr, "0")) >= value);
            } else if (conditionString.contains("<") && conditionString.contains("=")) {
                String[] components = conditionString.split("<=");
                String keyStr = components[0].replace("@", "");
                int value = getIntValue(panel, components[1]);
                return (Integer.parseInt(panel.getValueForVariable(keyStr, "0")) <= value);
            } else if (conditionString.contains(">") && !conditionString.contains("=")) {
                String[] components = conditionString.split(">");
                String keyStr = components[0].replace("@", "");
                int value = getIntValue(panel, components[1]);
                return (Integer.parseInt(panel.getValueForVariable(keyStr, "0")) > value);
            } else if (conditionString.contains("<") && !conditionString.contains("=")) {
                String[] components = conditionString.split("<");
                String keyStr = components[0].replace("@", "");
                int value = getIntValue(panel, components[1]);
                return (Integer.parseInt(panel.getValueForVariable(keyStr, "0")) < value);
            } else if (conditionString.contains("=") && !conditionString.contains("!")) {
                String[] components = conditionString.split("=");
                String keyStr = components[0].replace("@", "");
                String value = getStringValue(panel, components[1]);
                String val = panel.getValueForVariable(keyStr, "");

                // anim values are stored as hash codes
                if (keyStr.equals("anim")) {
                    return ("" + PlatformService.getHashCode(value)).equals(val);
                }

                return val.equals(value);
            } else if (conditionString.contains("!=")) {
                String[] components = conditionString.split("!=");
                String keyStr = components[0].replace("@", "");
                String value = getStringValue(panel, components[1]);
                String val = panel.getValueForVariable(keyStr, "");

                // anim values are stored as hash codes
                if (keyStr.equals("anim")) {
                    return !("" + PlatformService.getHashCode(value)).equals(val);
                }

                return !val.equals(value);
            }
        } else if (conditionString.contains("random")) {
            // One roll per evaluation with the literal on the left: "random>=30" holds when rand
            // is at most 30.
            int rand = PlatformService.nextInt(1, 101);

            if (conditionString.contains(">") && conditionString.contains("=")) {
                int value = Integer.parseInt(getValue(conditionString, ">="));
                return (value >= rand);
            } else if (conditionString.contains("<") && conditionString.contains("=")) {
                int value = Integer.parseInt(getValue(conditionString, "<="));
                return (value <= rand);
            } else if (conditionString.contains(">") && !conditionString.contains("=")) {
                int value = Integer.parseInt(getValue(conditionString, ">"));
                return (value > rand);
            } else if (conditionString.contains("<") && !conditionString.contains("=")) {
                int value = Integer.parseInt(getValue(conditionString, "<"));
                return (value < rand);
            } else if (conditionString.contains("=")) {
                int value = Integer.parseInt(getValue(conditionString, "="));
                return (value == rand);
            }
        }

        // Reached by unknown keywords and by a variable condition with no operator; both count as
        // satisfied.
        return true;
    }

    //check for collision condition
    public static boolean isConditionSaftisfied(String conditionStr, String name) {
        String[] types;
        if (conditionStr.contains("collisionRect")) {
            types = conditionStr.split(":");
            if (types.length == 1)
                return true;
            return types[1].equals(name);
        }
        return false;
    }
}
