// Stand-in for com.google.android.gms.auth.api.identity.Identity (Google Identity Services): gives the
// AuthorizationClient. No user has granted the app anything: authorize succeeds with a result that needs the
// consent screen (hasResolution, a PendingIntent for a Play services screen that nothing here answers), and reading
// that screen's answer (getAuthorizationResultFromIntent) fails with ApiException CANCELED (16), as when the user
// closes it. A test's own call (setAuthorizationGranted) makes access granted: authorize then answers with no
// resolution, and the screen's answer is the grant. The Task's listeners run on the main thread.
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class Identity {
    private static final int CANCELED = 16; // CommonStatusCodes.CANCELED
    private static volatile boolean authorizationGranted;

    private Identity() {
    }

    /** Test-only: whether the user has granted the app the scopes it asks for (false by default). */
    public static void setAuthorizationGranted(boolean granted) {
        authorizationGranted = granted;
    }

    public static AuthorizationClient getAuthorizationClient(Context context) {
        return new Client(context);
    }

    private static final class Client implements AuthorizationClient {
        private final Context context;

        Client(Context context) {
            this.context = context;
        }

        @Override
        public Task<AuthorizationResult> authorize(AuthorizationRequest authorizationRequest) {
            if (authorizationGranted) return Tasks.forResult(new AuthorizationResult(null));
            Intent consentScreen = new Intent().setPackage("com.google.android.gms");
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, consentScreen, PendingIntent.FLAG_IMMUTABLE);
            return Tasks.forResult(new AuthorizationResult(pendingIntent));
        }

        @Override
        public AuthorizationResult getAuthorizationResultFromIntent(Intent data) throws ApiException {
            if (!authorizationGranted) throw new ApiException(new Status(CANCELED));
            return new AuthorizationResult(null);
        }
    }
}
