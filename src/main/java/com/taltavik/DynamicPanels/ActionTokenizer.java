/*
 * Turns action command names into readable labels for display and splits an attachLabel argument
 * into its bone and its text.
 */
package com.taltavik.DynamicPanels;

import com.taltavik.riextensions.analytics.analyticsri.collections.DictionaryKeyValueTyped;

public class ActionTokenizer {

    /**
     * Uses only the text before the first colon, so anim:open gives Animation. Names without a
     * label, such as playSound, come back unchanged.
     */
    public static String getActionName(String s){
        String actionName = s.split(":")[0];

        switch (actionName){

            case Action.ANIM: actionName = "Animation"; break;

            case Action.ANIM_LOOPED: actionName = "AnimationLooping"; break;

            case Action.WATCH_AD: actionName = "Show Ad"; break;

            case Action.START: actionName = "Open Panel"; break;

            case Action.STOP: actionName = "Close Panel"; break;

            case Action.ATTACH_LABEL: actionName = "Attach String"; break;

            case Action.FINISH: actionName = "Invalidate Pack"; break;
        }

        return actionName;
    }

    private DictionaryKeyValueTyped<String, String> getValueDKV(String action, String value){
        DictionaryKeyValueTyped<String, String> params = new DictionaryKeyValueTyped<>();

        switch (action){

            case Action.LOG_EVENT:
                String[] str = value.split("\\|");

                for (int i = 0; i < str.length; i++) {
                }

                break;

            // The attachLabel argument bone=text is split on equals signs into Bone and String;
            // any text after a second equals sign is dropped.
            case Action.ATTACH_LABEL:
                String[] s = value.split("=");
                String bone = s[0];
                String val = s[1];

                params.put("Bone", bone);
                params.put("String", val);

                break;
        }

        return params;
    }

    public String convertToTokens(String s){
        String[] strings = s.split(":");
        String param = strings[0];
        String value = strings[1];
        String actionName = getActionName(param);

        DictionaryKeyValueTyped<String, String> params = new DictionaryKeyValueTyped<>();

        return "";
    }


}
