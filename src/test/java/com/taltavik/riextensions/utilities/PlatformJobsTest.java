/*
 * Exercises rate-me, referral links, the feedback form and option dialogues through the calls the
 * game makes. Before each test, start() launches the app, installs the example server and
 * initialises Unity. Results are read back from what Start records (intents and host events), from
 * FirebaseAnalytics' logged events and from StudioServer's request log, through the three helpers
 * at the end.
 */
package com.taltavik.riextensions.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.UnityWrapper;
import com.taltavik.riextensions.platformUtilities.PlatformUtilities;
import com.unity3d.player.RiPlayerActivity;
import com.unity3d.player.Start;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import servers.StudioServer;

/** Rate-me, referral links and the platform helpers, as the game calls them. */
@RunWith(RobolectricTestRunner.class)
public class PlatformJobsTest {

    /**
     * Kept so that a test can change the activity's window focus.
     */
    private ActivityController<RiPlayerActivity> controller;

    @Before
    public void start() throws Exception {
        controller = Start.launch();
        StudioServer.install(new File("../server"));
        UnityWrapper.initializeUnity("buildType=debug", "");
        // Each test waits until start-up has created RateMeManager's executor service before
        // making any rate-me call.
        assertTrue(Start.runUntil(() -> RateMeManager.executorService != null, 20000));
    }

    @Test
    public void theReviewSheetCountsAnImpressionWhenItTakesTheFocusAndTellsTheGameWhenClosed() throws Exception {
        final boolean[] dismissed = {false};
        // The dismissal callback sets a one-element flag that the test polls at the end.
        RateMeManager.rateMeDialogueListener = () -> dismissed[0] = true;
        // Caching has to finish, as isRateMeReady reports, before showRateMeDialogue is called.
        RateMeManager.cacheRateMeInfo();
        assertTrue(Start.runUntil(RateMeManager::isRateMeReady, 30000));

        RateMeManager.showRateMeDialogue();
        assertTrue(Start.runUntil(() -> Start.hostEvents().contains("device: dialog \"Rate this app\" \"Play in-app review (stand-in)\" [Not now]"), 30000));
        // The impression is counted only once the activity loses window focus, and it is then
        // logged as ri_RateAppGPImpression.
        controller.windowFocusChanged(false);
        assertTrue(Start.runUntil(() -> logged("ri_RateAppGPImpression"), 30000));

        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The empty-string concatenation turns the title into a String even when it is null,
            // and every dialog with that title gets its negative button clicked.
            if ("Rate this app".equals("" + shadowOf(dialog).getTitle())) {
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            }
        }
        assertTrue(Start.runUntil(() -> dismissed[0], 30000));
    }

    @Test
    public void aReferralLinkIsSharedAndItsDownloadsCountedAndConsumed() throws Exception {
        // The link comes back from the call itself, while the share intent is started on the side,
        // and runFor gives that intent time to be recorded.
        assertEquals("https://backend.example/InstallReferrer/r/4f2a9c", ExtensionManager.getSharableLink("&campaign=friends", true, ""));
        Start.runFor(100);
        Intent share = findIntent(Intent.ACTION_SEND);
        assertEquals("Hey check out my app at: https://backend.example/InstallReferrer/r/4f2a9c", share.getStringExtra(Intent.EXTRA_TEXT));
        // The &campaign=friends fragment reaches the server as a form field of its own.
        assertEquals("friends", lastRequest("GenerateSharableLink.php").fields.get("campaign"));

        // The download count is returned as a string, and the same count is posted as the payload
        // of the consume request.
        assertEquals("2", ExtensionManager.checkSharedDownloads("&campaign=friends", true));
        assertEquals("2", lastRequest("ConsumeDownloads.php").fields.get("payload"));
    }

    @Test
    public void theFeedbackFormAndAnOptionDialogueAreShown() throws Exception {
        PlatformUtilities.showFeedbackForm();
        PlatformUtilities.showOptionDialogue(1, "Leave?", "Progress is saved.", new String[] {"Yes", "No"});
        Start.runFor(100);

        // The feedback form is sent as a chooser that wraps the email intent; this typed
        // getParcelableExtra needs API 33 or later.
        Intent email = findIntent(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("support@studio.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The recorded host events serve as the failure message, so a miss shows what was
        // recorded.
        assertTrue(Start.hostEvents().toString(), Start.hostEvents().contains("device: dialog \"Leave?\" \"Progress is saved.\" [Yes, No]"));
    }

    private static boolean logged(String name) {
        for (FirebaseAnalytics.LoggedEvent event : FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).getLoggedEvents()) {
            if (event.name.equals(name)) return true;
        }
        return false;
    }

    /**
     * Returns the first recorded intent with that action; otherwise it fails the test and lists
     * every recorded host event.
     */
    private static Intent findIntent(String action) {
        for (Intent intent : Start.intents()) {
            if (action.equals(intent.getAction())) return intent;
        }
        throw new AssertionError("no intent " + action + " in " + Start.hostEvents());
    }

    /**
     * Keeps the last request whose URL contains the path, or null if there is none.
     */
    private static StudioServer.Request lastRequest(String path) {
        StudioServer.Request found = null;
        for (StudioServer.Request request : StudioServer.requests()) {
            if (request.url.contains(path)) found = request;
        }
        return found;
    }
}
