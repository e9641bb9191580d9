/*
 * Connects the Facebook login SDK to the extension. init creates one CallbackManager, routes
 * activity results to it through an extension lifecycle listener, registers login callbacks on it,
 * and starts profile tracking. signIn stores the caller's listener in the static
 * FacebookGraphAPI.signInListenerInternal before starting login. A successful login then goes on
 * to a Graph request for the user's email, while cancel or error reports null straight to that
 * listener. init must run first, because it creates debugPrintList and registers the callbacks
 * that signIn relies on.
 */
package com.taltavik.riextensions.cloudsync2.facebookcloudsync;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.ProfileManager;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.taltavik.DynamicPanels.DictionaryKeyValueTypedConcurrent;
import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.LifeCycleEventListener;
import com.taltavik.riextensions.cloudsync2.CloudSyncUtils;
import com.taltavik.riextensions.cloudsync2.SignInListenerInternal;

import java.util.Arrays;

public class FacebookCloudSync {
    /**
     * Holds the Facebook profile name, id and last login user id for debugging. It stays null
     * until init, so callbacks that write to it need init to have run.
     */
    public DictionaryKeyValueTypedConcurrent<String, String> debugPrintList;

    /**
     * Adds a lifecycle listener whose only active method passes activity results to the
     * CallbackManager.
     */
    private void registerCallBackManagerToLifeCycle(CallbackManager callbackManager) {
        ExtensionManager.lifeCycleEventListeners.add(new LifeCycleEventListener() {
            @Override
            public void onResume(Object activity) {

            }

            @Override
            public void onPause(Object activity) {

            }

            @Override
            public void onBackKey(Object activity) {

            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Object data) {
                // Results are only forwarded once a sign-in has been started
                if (FacebookGraphAPI.signInListenerInternal == null) return;
                // The login result reaches the SDK through this call, which then fires the
                // callbacks registered in registerCallbackManagerToFBLogin.
                callbackManager.onActivityResult(requestCode, resultCode, (Intent) data);
            }

            @Override
            public void onFocusChanged(boolean hasFocus) {

            }

            @Override
            public void onStart() {
            }

            @Override
            public void onStop() {
            }

            @Override
            public void onExit(Object activity) {

            }
        });
    }

    private void registerCallbackManagerToFBLogin(CallbackManager callbackManager) {
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                CloudSyncUtils.print("FB Log in onSuccess", FacebookCloudSync.class);
                debugPrintList.put("token1 user id", loginResult.getAccessToken().getUserId());
                // Sign-in is not complete yet; FacebookGraphAPI reports to the listener once its
                // profile request finishes.
                FacebookGraphAPI.getEmail(loginResult);
            }

            @Override
            public void onCancel() {
                // Cancel and error both report a null profile to the listener that signIn stored.
                FacebookGraphAPI.signInListenerInternal.fbSignInComplete(null);
                CloudSyncUtils.print("FB Log in onCancel", FacebookCloudSync.class);
            }

            @Override
            public void onError(FacebookException exception) {
                FacebookGraphAPI.signInListenerInternal.fbSignInComplete(null);
                CloudSyncUtils.print("FB Log in onError", FacebookCloudSync.class);
                exception.printStackTrace();
            }
        });
    }

    /**
     * Keeps debugPrintList in step with profile changes, removing the name and id entries when the
     * profile becomes null.
     */
    private void startProfileTracking() {
        ProfileTracker profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(@Nullable Profile oldProfile, @Nullable Profile currentProfile) {
                CloudSyncUtils.print("old profile: " + oldProfile, CloudSyncUtils.class);
                CloudSyncUtils.print("currentProfile profile: " + currentProfile, CloudSyncUtils.class);

                if (currentProfile == null) {
                    debugPrintList.remove("fb name");
                    debugPrintList.remove("fb id");
                } else {
                    debugPrintList.put("fb name", currentProfile.getFirstName() + " " + currentProfile.getLastName());
                    debugPrintList.put("fb id", "" + currentProfile.getId());
                }
            }
        };
        profileTracker.startTracking();
    }

    public void init() {
        debugPrintList = new DictionaryKeyValueTypedConcurrent<>();
        CallbackManager callbackManager = CallbackManager.Factory.create();

        registerCallBackManagerToLifeCycle(callbackManager);
        registerCallbackManagerToFBLogin(callbackManager);
        startProfileTracking();

        // The tracker only reports later changes, so a profile that is already logged in is
        // recorded here.
        Profile profile = ProfileManager.getInstance().getCurrentProfile();
        if (profile != null) {
            debugPrintList.put("fb name", profile.getFirstName() + " " + profile.getLastName());
            debugPrintList.put("fb id", "" + profile.getId());
        }
    }

    /**
     * Stores the listener before starting login so the activity-result and login callbacks can
     * find it. It requests public_profile and email permissions, using the extension context cast
     * to an Activity.
     */
    public void signIn(SignInListenerInternal listener) {
        FacebookGraphAPI.signInListenerInternal = listener;
        LoginManager.getInstance().logInWithReadPermissions((Activity) ExtensionManager.context, Arrays.asList("public_profile", "email"));
    }

    public void signOut() {
        LoginManager.getInstance().logOut();
    }
}
