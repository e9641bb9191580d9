/*
 * Fetches the signed-in user's People profile, limited to names, birthdays and genders, and
 * reports it to the static listener that GoogleCredentialManager.signIn sets. getPeopleData builds
 * an OAuth2 account credential for the sync scopes and the given account name, wraps it in a
 * PeopleService, and runs the request on a shared single-thread executor so the network call stays
 * off the caller's thread.
 */
package com.taltavik.riextensions.cloudsync2.googlecloudsync;

import android.accounts.Account;
import android.content.Context;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.people.v1.PeopleService;
import com.google.api.services.people.v1.model.Person;
import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.cloudsync2.CloudSyncUtils;
import com.taltavik.riextensions.cloudsync2.SignInListenerInternal;

import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GooglePeopleAPI {
    /**
     * Set by GoogleCredentialManager.signIn and shared with it; this class completes it with
     * (email, profile text) on success or (email, null) on failure.
     */
    public static SignInListenerInternal signInListenerInternal;

    /**
     * Created in the static initializer and recreated in getPeopleData if it is null; being
     * single-threaded, queued profile requests run one at a time in order.
     */
    public static ExecutorService asyncTask;

    static {
        asyncTask = Executors.newSingleThreadExecutor();
    }

    public static void getPeopleData(final String email) {

        Collection<String> permissionsScopesStrings = CloudSyncUtils.getPermissionScopes_returnStr();
        GoogleAccountCredential mCredential;
        mCredential = GoogleAccountCredential.usingOAuth2((Context) ExtensionManager.context, permissionsScopesStrings);

        CloudSyncUtils.print("credential: " + mCredential, GooglePeopleAPI.class);

        // The email is used as the account name; the matching Account is only logged here.
        mCredential.setSelectedAccountName(email);
        Account selectedAccount = mCredential.getSelectedAccount();
        CloudSyncUtils.print("credential getSelectedAccount: " + selectedAccount, GooglePeopleAPI.class);

        // Build the People Service
        HttpTransport transport = AndroidHttp.newCompatibleTransport();
        JsonFactory jsonFactory = GsonFactory.getDefaultInstance();
        final PeopleService ps = new PeopleService.Builder(transport, jsonFactory, mCredential)
                .setApplicationName("Cooking Star Chef").build();

        if (GooglePeopleAPI.asyncTask == null) {
            GooglePeopleAPI.asyncTask = Executors.newSingleThreadExecutor();
        }
        // The token fetch and HTTP call both happen inside execute() on the worker thread, so
        // errors from either end in the catch below.
        GooglePeopleAPI.asyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // "people/me" names the authorized user, and setPersonFields limits the
                    // response to the three listed fields; the listener receives the Person's
                    // toString text.
                    Person getCompleteMeProfile = ps.people().get("people/me").setPersonFields("names,birthdays,genders").execute();
                    CloudSyncUtils.print("meProfile: " + getCompleteMeProfile.toString(), GooglePeopleAPI.class);
                    if (GooglePeopleAPI.signInListenerInternal != null)
                        GooglePeopleAPI.signInListenerInternal.googleSignInComplete(email, getCompleteMeProfile.toString());

                } catch (Exception e) {
                    // The listener is static and may be unset, so each completion is guarded; a
                    // failed request still reports the email with a null profile.
                    if (GooglePeopleAPI.signInListenerInternal != null)
                        GooglePeopleAPI.signInListenerInternal.googleSignInComplete(email, null);
                    e.printStackTrace();
                }
            }
        });

    }
}
