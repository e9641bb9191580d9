// Stand-in for com.facebook.login.LoginManager (Facebook Login). There is no Facebook account here: a login ends as
// when the user closes the login screen, with onCancel on the registered callback. A test's own call (setAccount)
// provides an account; a login then succeeds: the account's token and profile become the current ones and the
// callback gets onSuccess with the token. logOut clears the current token and profile. The callback is called on
// the main thread, as the SDK does.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();
    private static volatile AccessToken accountToken;
    private static volatile Profile accountProfile;

    private volatile FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return instance;
    }

    /** Test-only: the Facebook account a login signs in with (token null, the default: no account, logins cancel). */
    public static void setAccount(AccessToken token, Profile profile) {
        accountToken = token;
        accountProfile = profile;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final AccessToken token = accountToken;
        final Profile profile = accountProfile;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (token != null) {
                    AccessToken.setCurrentAccessToken(token);
                    Profile.setCurrentProfile(profile);
                }
                FacebookCallback<LoginResult> target = callback;
                if (target == null) return;
                if (token == null) {
                    target.onCancel();
                } else {
                    target.onSuccess(new LoginResult(token));
                }
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
