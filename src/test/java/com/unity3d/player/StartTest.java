/*
 * Writes a four-line calls file (an initializeUnity line with key=value fields, an await on
 * OnRemoteConfigInitialized, and two fully qualified method names) and points the unity.calls
 * property at it. It then launches Start and calls Start.runFor(100) repeatedly until
 * UnityPlayerActivity reports played or 30000 ms of wall time pass. Afterwards the checks read
 * UnityPlayer's sent messages and Start's host events.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start plays a calls file as the game's C# scripts would, and reports what the device shows. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void aCallsFileWaitsForUnitysAnswersAndCallsOtherClassesByName() throws Exception {
        File calls = File.createTempFile("start", ".calls");
        Files.write(calls.toPath(), Arrays.asList(
                "initializeUnity|buildType=debug|level_cap=50",
                "await|OnRemoteConfigInitialized|30",
                "com.taltavik.riextensions.UnityWrapper.getMemoryInfoFromWrapper",
                "com.taltavik.riextensions.platformUtilities.PlatformUtilities.rateApp"), StandardCharsets.UTF_8);
        // The sent-message log is reached statically, so it is cleared first and the indexes below
        // count only this run.
        UnityPlayer.clearSentMessages();
        System.setProperty("unity.calls", calls.getPath());
        try {
            Start.launch();
            long end = System.currentTimeMillis() + 30000;
            while (!UnityPlayerActivity.isPlayed() && System.currentTimeMillis() < end) Start.runFor(100);
        } finally {
            // Cleared in finally so a failed launch leaves no file path behind for later tests.
            System.clearProperty("unity.calls");
        }

        assertTrue(UnityPlayerActivity.isPlayed());
        List<String> sent = UnityPlayer.getSentMessages();
        int initialized = indexOf(sent, "RI-obj OnRemoteConfigInitialized ");
        int memory = indexOf(sent, "RI-obj OnGetMemoryInfoFromWrapper ");
        // The memory reply must come after the remote-config one, and the whole message list
        // becomes the failure text.
        assertTrue(sent.toString(), initialized >= 0 && memory > initialized);
        assertTrue(Start.hostEvents().toString(),
                Start.hostEvents().contains("device: intent android.intent.action.VIEW market://details?id=com.taltavik.deadtownzombie3d"));
    }

    /**
     * Returns the first index whose message starts with prefix, or -1 if none does; the trailing
     * space in the callers' prefixes stops longer names from matching.
     */
    private static int indexOf(List<String> messages, String prefix) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).startsWith(prefix)) return i;
        }
        return -1;
    }
}
