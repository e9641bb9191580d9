/*
 * Fetches the id, name and email of the logged-in Facebook user and passes the resulting JSON
 * object to the sign-in listener that FacebookCloudSync stored.
 */
package com.taltavik.riextensions.cloudsync2.facebookcloudsync;

import android.os.Bundle;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.taltavik.riextensions.cloudsync2.CloudSyncUtils;
import com.taltavik.riextensions.cloudsync2.SignInListenerInternal;

import org.json.JSONObject;

public class FacebookGraphAPI {
    /**
     * Shared with FacebookCloudSync, which sets it in signIn and reads it from the login and
     * activity-result callbacks.
     */
    public static SignInListenerInternal signInListenerInternal;

    public static void getEmail(LoginResult loginResult) {
        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(
                            JSONObject object,
                            GraphResponse response) {
                        CloudSyncUtils.print("GraphRequest onCompleted", FacebookGraphAPI.class);
                        // Any exception thrown by the listener is caught and printed, so it does
                        // not escape the SDK callback.
                        try {
                            CloudSyncUtils.print("object: " + object, FacebookGraphAPI.class);

                            signInListenerInternal.fbSignInComplete(object);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,email");
        request.setParameters(parameters);
        // Runs asynchronously, and the result arrives later through onCompleted.
        request.executeAsync();
    }
}
