/*
 * Signs a user in with Google through the Jetpack Credential Manager, asks the Identity
 * authorization client for the scopes from CloudSyncUtils.getPermissionScopes, then hands the
 * account id to GooglePeopleAPI.getPeopleData. signIn stores the caller's listener in the static
 * GooglePeopleAPI.signInListenerInternal, and failures along the chain report to it as
 * googleSignInComplete(null, null). When the user must grant scopes, a consent screen is launched
 * with CloudSyncUtils.REQUEST_ID and the flow resumes in onActivityResult, which only fires if
 * init has added this object to ExtensionManager's lifecycle listeners. The credential from
 * handleSignIn is kept in a field so onActivityResult can still read its id after the consent
 * screen returns.
 */
package com.taltavik.riextensions.cloudsync2.googlecloudsync;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.LifeCycleEventListener;
import com.taltavik.riextensions.R;
import com.taltavik.riextensions.cloudsync2.CloudSyncUtils;
import com.taltavik.riextensions.cloudsync2.SignInListenerInternal;
import com.taltavik.riextensions.utilities.Debug;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements LifeCycleEventListener so that onActivityResult receives the consent-screen result;
 * the other lifecycle callbacks do nothing here.
 */
public class GoogleCredentialManager implements LifeCycleEventListener {

    /**
     * Created in signIn, or in signOut if signIn has not run yet, and reused by signOut
     * afterwards.
     */
    private CredentialManager credentialManager;
    /**
     * Set by handleSignIn; its getId() is the account name passed to getPeopleData both in the
     * already-granted branch and in onActivityResult, so it must be set before the consent screen
     * is launched.
     */
    private GoogleIdTokenCredential googleIdTokenCredential;


    /**
     * Sends the same authorization request as handleSignIn but only logs the outcome: it launches
     * no consent screen and never calls the sign-in listener.
     */
    private static void checkForAuth() {

        CloudSyncUtils.print("checkForAuth", GoogleCredentialManager.class);
        List<Scope> requestedScopes = CloudSyncUtils.getPermissionScopes();

        AuthorizationRequest authorizationRequest = AuthorizationRequest.builder()
                .setRequestedScopes(requestedScopes)
                .build();

        Identity.getAuthorizationClient((Context) ExtensionManager.context).authorize(authorizationRequest)
                .addOnSuccessListener(new OnSuccessListener<AuthorizationResult>() {
                    @Override
                    public void onSuccess(AuthorizationResult authorizationResult) {
                        CloudSyncUtils.print("AuthorizationResult success", GoogleCredentialManager.class);
                        CloudSyncUtils.print("authorizationResult.hasResolution(): " + authorizationResult.hasResolution(), GoogleCredentialManager.class);

                    }

                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        CloudSyncUtils.print("AuthorizationResult failure", GoogleCredentialManager.class);
                        e.printStackTrace();

                    }
                })
                .addOnCompleteListener(new OnCompleteListener<AuthorizationResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthorizationResult> task) {
                        CloudSyncUtils.print("AuthorizationResult onComplete", GoogleCredentialManager.class);

                    }

                })
                .addOnCanceledListener(new OnCanceledListener() {
                    @Override
                    public void onCanceled() {
                        CloudSyncUtils.print("AuthorizationResult onCanceled", GoogleCredentialManager.class);
                    }
                });

    }

    /**
     * Runs on the single-thread executor that signIn creates, so it is off the main thread; it
     * extracts the Google ID token credential, then requests authorization for the API scopes.
     */
    private void handleSignIn(GetCredentialResponse result) {
        // Handle the successfully returned credential.
        Credential credential = result.getCredential();

        // A Google ID token usually arrives as a CustomCredential whose data bundle is converted
        // with createFrom; a credential already typed as GoogleIdTokenCredential is taken as is,
        // and any other type reports a null completion.
        if (credential instanceof CustomCredential) {
            if (GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
                googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.getData());
            } else {
                CloudSyncUtils.print("unsupported credential type: " + credential, GoogleCredentialManager.class);
                GooglePeopleAPI.signInListenerInternal.googleSignInComplete(null, null);
            }

        } else if (credential instanceof GoogleIdTokenCredential) {
            googleIdTokenCredential = (GoogleIdTokenCredential) credential;
        } else {
            CloudSyncUtils.print("unsupported credential type: " + credential, GoogleCredentialManager.class);
            GooglePeopleAPI.signInListenerInternal.googleSignInComplete(null, null);
        }


        Debug.print("asd" + googleIdTokenCredential);


        /**
         * permission check
         */
        List<Scope> requestedScopes = CloudSyncUtils.getPermissionScopes();

        // Sign-in only identifies the user; this separate authorization request is what grants
        // access to the scopes the People call needs.
        AuthorizationRequest authorizationRequest = AuthorizationRequest.builder()
                .setRequestedScopes(requestedScopes)
                .build();

        Identity.getAuthorizationClient((Context) ExtensionManager.context).authorize(authorizationRequest)
                .addOnSuccessListener(new OnSuccessListener<AuthorizationResult>() {
                    @Override
                    public void onSuccess(AuthorizationResult authorizationResult) {
                        CloudSyncUtils.print("OnSuccessListener<AuthorizationResult ", GoogleCredentialManager.class);

                        // With a resolution, the outcome is not known here: it comes back later
                        // through onActivityResult under CloudSyncUtils.REQUEST_ID.
                        if (authorizationResult.hasResolution()) {
                            // Access needs to be granted by the user
                            PendingIntent pendingIntent = authorizationResult.getPendingIntent();
                            // The cast requires ExtensionManager.context to be an Activity; CloudSyncUtils.REQUEST_ID is
                            // the request code for this launch.
                            try {

                                ((Activity) ExtensionManager.context).startIntentSenderForResult(pendingIntent.getIntentSender(), CloudSyncUtils.REQUEST_ID, null, 0, 0, 0, null);

                            } catch (IntentSender.SendIntentException e) {
                                CloudSyncUtils.print("Couldn't start Authorization UI: " + e.getLocalizedMessage(), GoogleCredentialManager.class);
                                GooglePeopleAPI.signInListenerInternal.googleSignInComplete(null, null);
                            }


                        } else {
                            // Access already granted, continue with user action
                            CloudSyncUtils.print("Access already granted", GoogleCredentialManager.class);

                            // With the scopes already granted, the id from the ID token is used as
                            // the account name for the People request.
                            GooglePeopleAPI.getPeopleData(googleIdTokenCredential.getId());
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        CloudSyncUtils.print("OnFailureListener onFailure", GoogleCredentialManager.class);
                        GooglePeopleAPI.signInListenerInternal.googleSignInComplete(null, null);

                        e.printStackTrace();
                    }
                })
                .addOnCanceledListener(new OnCanceledListener() {
                    @Override
                    public void onCanceled() {
                        GooglePeopleAPI.signInListenerInternal.googleSignInComplete(null, null);

                        CloudSyncUtils.print("OnCanceledListener onCanceled", GoogleCredentialManager.class);
                    }
                });

    }

    /**
     * Must be called before signIn, or the consent-screen result never reaches onActivityResult
     * and the listener is not completed on that path.
     */
    public void init() {
        ExtensionManager.lifeCycleEventListeners.add(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Object data) {

        // Ignores results for other request codes, and results that arrive when no sign-in
        // listener has been set.
        if (GooglePeopleAPI.signInListenerInternal == null || requestCode != CloudSyncUtils.REQUEST_ID) return;

        CloudSyncUtils.print("onActivityResult", GoogleCredentialManager.class);

        Context speakerContext = (Context) ExtensionManager.context;

        try {
            // The returned result is not used. The call throws ApiException when authorization did
            // not succeed, and in that case the listener receives a null completion.
            Identity.getAuthorizationClient(speakerContext).getAuthorizationResultFromIntent((Intent) data);
            // Relies on googleIdTokenCredential having been set by handleSignIn before the consent
            // screen was launched.
            GooglePeopleAPI.getPeopleData(googleIdTokenCredential.getId());

        } catch (ApiException e) {
            e.printStackTrace();
            GooglePeopleAPI.signInListenerInternal.googleSignInComplete(null, null);
        }
    }


    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onPause(Object sourceActivity) {

    }

    @Override
    public void onResume(Object sourceActivity) {

    }

    @Override
    public void onExit(Object sourceActivity) {

    }

    @Override
    public void onFocusChanged(boolean focus) {

    }

    @Override
    public void onBackKey(Object sourceActivity) {

    }

    /**
     * Stores the listener first, so every failure below, whether synchronous or in a callback, can
     * report a null completion to it.
     */
    public void signIn(SignInListenerInternal signInListener) {
        GooglePeopleAPI.signInListenerInternal = signInListener;
        try {
            credentialManager = CredentialManager.create((Context) ExtensionManager.context);

            // The server client id comes from string resources and is what the Sign In with Google
            // option is built around.
            String serverClientId_imp = ((Context) ExtensionManager.context).getString(R.string.google_cloud_server_client_id);


            GetSignInWithGoogleOption signInWithGoogleOption_imp =
                    new GetSignInWithGoogleOption.Builder(serverClientId_imp).build();

            // Preferring immediately available credentials makes the request fail through onError,
            // rather than start an add-account flow, when the device has no usable credential.
            GetCredentialRequest request_imp = new GetCredentialRequest.Builder()
                    .addCredentialOption(signInWithGoogleOption_imp)
                    .setPreferImmediatelyAvailableCredentials(true)
                    .build();

            CancellationSignal cancellationSignal = new CancellationSignal();
            // A fresh single-thread executor is made for each call; both callbacks run on it and
            // shut it down first, so its thread ends after the single result.
            ExecutorService executor = Executors.newSingleThreadExecutor();


            // The cast requires ExtensionManager.context to be an Activity, since the credential
            // picker UI is shown from it.
            credentialManager.getCredentialAsync((Activity) ExtensionManager.context, request_imp, cancellationSignal, executor, new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                @Override
                public void onError(GetCredentialException e) {
                    executor.shutdown();
                    GooglePeopleAPI.signInListenerInternal.googleSignInComplete(null, null);
                    CloudSyncUtils.print("handleFailure result: " + e, GoogleCredentialManager.class);

                }

                @Override
                public void onResult(GetCredentialResponse getCredentialResponse) {
                    executor.shutdown();
                    // Exceptions thrown inside handleSignIn, such as createFrom rejecting the
                    // credential data, are turned into a null completion here.
                    try {
                        handleSignIn(getCredentialResponse);
                    } catch (Exception e) {
                        e.printStackTrace();
                        GooglePeopleAPI.signInListenerInternal.googleSignInComplete(null, null);
                    }
                }
            });

        } catch (Exception e) {
            // Catches synchronous failures, such as the Activity cast or a missing resource
            // string, before any request is sent.
            GooglePeopleAPI.signInListenerInternal.googleSignInComplete(null, null);
            e.printStackTrace();


        }
    }

    /**
     * Clears the credential state kept by the credential providers; the outcome is only logged and
     * the sign-in listener is not told.
     */
    public void signOut() {

        if (credentialManager == null) {
            credentialManager = CredentialManager.create((Context) ExtensionManager.context);

        }
        ClearCredentialStateRequest clearCredentialStateRequest = new ClearCredentialStateRequest();
        CancellationSignal cancellationSignal = new CancellationSignal();
        // Same pattern as signIn: a one-shot executor that each callback shuts down before
        // logging.
        ExecutorService executor = Executors.newSingleThreadExecutor();

        credentialManager.clearCredentialStateAsync(clearCredentialStateRequest, cancellationSignal, executor, new CredentialManagerCallback<Void, ClearCredentialException>() {

            @Override
            public void onError(@NonNull ClearCredentialException e) {
                executor.shutdown();
                CloudSyncUtils.print("sign out error", GoogleCredentialManager.class);

                e.printStackTrace();
            }

            @Override
            public void onResult(Void unused) {
                executor.shutdown();

                CloudSyncUtils.print("sign out success", GoogleCredentialManager.class);
            }
        });

    }
}
