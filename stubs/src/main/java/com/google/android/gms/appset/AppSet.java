// Stand-in for com.google.android.gms.appset.AppSet (Google Play services app set): the app set id is a random UUID
// made once per process, with the app scope; the Task succeeds at once (listeners on the main thread).
package com.google.android.gms.appset;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class AppSet {
    private static final String APP_SET_ID = UUID.randomUUID().toString();

    private AppSet() {
    }

    public static AppSetIdClient getClient(Context context) {
        return new AppSetIdClient() {
            @Override
            public Task<AppSetIdInfo> getAppSetIdInfo() {
                return Tasks.forResult(new AppSetIdInfo(APP_SET_ID, AppSetIdInfo.SCOPE_APP));
            }
        };
    }
}
