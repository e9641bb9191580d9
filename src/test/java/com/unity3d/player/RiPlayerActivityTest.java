/*
 * Checks what the launcher activity sends to Unity for initialisation, pause and resume, the home
 * key and media keys, running under Robolectric. Each test launches through Start.launch after
 * clearing the recorded messages. It then compares the "RI-obj <method> <payload>" lines that
 * UnityPlayer recorded, and work posted to the main thread shows up only after Start.runUntil has
 * stepped the looper.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import com.taltavik.riextensions.UnityWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The launcher activity's jobs, as Unity sees them through UnitySendMessage. */
@RunWith(RobolectricTestRunner.class)
public class RiPlayerActivityTest {

    private ActivityController<RiPlayerActivity> controller;

    @Before
    public void launch() {
        UnityPlayer.clearSentMessages();
        controller = Start.launch();
    }

    @Test
    public void initializeUnityReportsTheExtensionsAndTheRemoteConfigReady() throws Exception {
        // Both arguments are &&-separated key=value pairs; the second one's pairs come back in the
        // config as key#&value, e.g. level_cap=50 as level_cap#&50.
        UnityWrapper.initializeUnity("buildType=debug&&unity_key=test-game", "level_cap=50&&welcome_text=hello");

        assertTrue(Start.runUntil("OnExtensionInitialized", 30000));
        // A limit of -1 keeps trailing empty fields, so nine means exactly eight colons even when
        // the last fields are empty.
        assertEquals(9, Start.message("OnExtensionInitialized").split(":", -1).length);
        assertTrue(Start.runUntil("OnRemoteConfigInitialized", 30000));
        String config = Start.message("OnRemoteConfigInitialized");
        // adInterval is not among the defaults passed in, so its value reaches the config from
        // elsewhere.
        assertTrue(config, config.contains("adInterval#&30"));
        assertTrue(config, config.contains("level_cap#&50"));
        assertTrue(config, config.contains("welcome_text#&hello"));
    }

    @Test
    public void pauseAndResumeTellUnityTheFocus() {
        // Clearing after launch drops the focus message that onResume sent during setup.
        UnityPlayer.clearSentMessages();
        controller.pause();
        controller.resume();

        // The second field follows the pause and resume; the first and third stay the same in
        // both.
        assertEquals(Arrays.asList("RI-obj OnActivityFocus true:false:false", "RI-obj OnActivityFocus true:true:false"),
                sent("OnActivityFocus"));
    }

    @Test
    public void homeKeyIsReportedToUnity() throws Exception {
        Intent home = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey");
        // A wall-clock deadline of 10 s; each round broadcasts once and then runs the looper for
        // 100 ms.
        long end = System.currentTimeMillis() + 10000;
        while (Start.message("OnHomePressed") == null && System.currentTimeMillis() < end) {
            // The watcher is registered from a background thread after onCreate: send until it hears.
            RuntimeEnvironment.getApplication().sendBroadcast(home);
            Start.runUntil("OnHomePressed", 100);
        }
        // Once sent, message returns the empty payload "" rather than null.
        assertEquals("", Start.message("OnHomePressed"));
    }

    @Test
    public void mediaKeysAreSentToUnity() {
        UnityPlayer.clearSentMessages();
        RiPlayerActivity activity = controller.get();
        // KEYCODE_MEDIA_PLAY_PAUSE is 85, and ACTION_DOWN and ACTION_UP are 0 and 1, giving 85_0
        // and 85_1.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));

        assertEquals(Arrays.asList("RI-obj SendMediaInput 85_0", "RI-obj SendMediaInput 85_1"), sent("SendMediaInput"));
    }

    /** The messages sent to Unity with that method, in order (work started by other tests may still be sending). */
    private static List<String> sent(String method) {
        List<String> messages = new ArrayList<String>();
        for (String message : UnityPlayer.getSentMessages()) {
            // The trailing space in the prefix keeps a method that merely starts with this name
            // from matching.
            if (message.startsWith("RI-obj " + method + " ")) messages.add(message);
        }
        return messages;
    }
}
