package com.taltavik.riextensions.ui.dialogbox;

import com.taltavik.riextensions.pushmessage.PushMessageManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A button of a server-pushed dialog, built from its JSON, for example
 * {"text":"OK","actions":[{"type":"dismiss","thread":"ui"}]}. The actions use the format of push
 * message actions.
 */
public class Button {
    public String text;
    public JSONArray actions;

    /**
     * Throws JSONException when "text" is missing. A button without "actions" does nothing when
     * clicked.
     */
    public Button(JSONObject buttonJson) throws JSONException {
        text = buttonJson.getString("text");
        actions = buttonJson.optJSONArray("actions");
    }

    /**
     * Runs the actions in order through PushMessageManager.doActions; promo_anim actions are not
     * registered from a click. The dialog closes by itself, so a "dismiss" action needs no work.
     */
    public void onClicked() {
        if (actions != null) {
            PushMessageManager.doActions(actions, false);
        }
    }
}
