// Stand-in for com.facebook.FacebookCallback (Facebook SDK core): receives the outcome of a Facebook operation (a
// login), on the main thread.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
