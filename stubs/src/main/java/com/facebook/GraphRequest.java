// Stand-in for com.facebook.GraphRequest (Facebook SDK core): a Graph API request. The Graph API can't be reached,
// so the stand-in answers the one request the code makes, /me, from the logged-in account (set through
// LoginManager.setAccount by a test): with the current access token it returns the asked fields the account has (id
// from the token; name, first_name, last_name from the current Profile; nothing else, e.g. no email); with any other
// token (none logged in) it answers a null object, as the Graph API's invalid-token error (code 190) does. The
// callback runs on the main thread, as the SDK's does.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public GraphRequestAsyncTask executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphResponse response = answer();
                if (callback != null) callback.onCompleted(response.getJSONObject(), response);
            }
        });
        return new GraphRequestAsyncTask();
    }

    private GraphResponse answer() {
        if (accessToken == null || accessToken != AccessToken.getCurrentAccessToken()) {
            return new GraphResponse(null);
        }
        String fields = parameters == null ? null : parameters.getString("fields");
        // Without a fields parameter the Graph API answers /me with id and name.
        String[] asked = fields == null ? new String[]{"id", "name"} : fields.split(",");
        Profile profile = Profile.getCurrentProfile();
        JSONObject object = new JSONObject();
        try {
            for (String field : asked) {
                String name = field.trim();
                String value = null;
                if (name.equals("id")) {
                    value = accessToken.getUserId();
                } else if (profile != null && name.equals("name")) {
                    value = profile.getName();
                } else if (profile != null && name.equals("first_name")) {
                    value = profile.getFirstName();
                } else if (profile != null && name.equals("last_name")) {
                    value = profile.getLastName();
                }
                if (value != null) object.put(name, value);
            }
        } catch (JSONException e) {
            return new GraphResponse(null);
        }
        return new GraphResponse(object);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
