/*
 * Enqueues an upload worker each time the app loses focus.
 */
package com.taltavik.unityrecorder;

public class Recorder
{

    public static void onFocusChanged(boolean focus)
    {
        if (!focus)
        {
            UploadWorker.enqueueUploadWorker(200);
        }
    }
}
