// Stand-in for Unity's com.unity3d.player.UnityPlayer (the engine's view, a FrameLayout in the Unity versions
// this code was written against). No engine runs here: input goes to the view itself, and UnitySendMessage
// prints each message as one line "<object> <method> <payload>" and keeps it, in order, for tests to read.
package com.unity3d.player;

import android.content.Context;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends FrameLayout {
    private static final List<String> sentMessages = new ArrayList<String>();

    public UnityPlayer(Context context) {
        super(context);
    }

    public boolean injectEvent(InputEvent event) {
        if (event instanceof KeyEvent) {
            return dispatchKeyEvent((KeyEvent) event);
        }
        if (event instanceof MotionEvent) {
            return dispatchTouchEvent((MotionEvent) event);
        }
        return false;
    }

    public static void UnitySendMessage(String object, String method, String payload) {
        String line = object + " " + method + " " + payload;
        synchronized (sentMessages) {
            sentMessages.add(line);
        }
        System.out.println(line);
    }

    /** The messages sent so far, oldest first, each as printed. */
    public static List<String> getSentMessages() {
        synchronized (sentMessages) {
            return new ArrayList<String>(sentMessages);
        }
    }

    public static void clearSentMessages() {
        synchronized (sentMessages) {
            sentMessages.clear();
        }
    }
}
