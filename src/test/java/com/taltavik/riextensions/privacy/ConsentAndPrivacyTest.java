/*
 * Launches the app under different locales and config replies and checks where the consent answer
 * ends up: the stored userConsent, analytics events, the Crashlytics, Chartboost, Unity Ads and
 * Firebase Messaging consent flags, and the dialogs and launches the host records. newProcess
 * restores before each test the static state that a fresh process would have, and settle waits
 * after each test for its background start-up to end. Dialogs are found through Robolectric's list
 * of shown dialogs, and host activity is matched by prefix in Start.hostEvents().
 */
package com.taltavik.riextensions.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.chartboost.sdk.Chartboost;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.taltavik.riextensions.R;
import com.taltavik.riextensions.UnityWrapper;
import com.taltavik.riextensions.analytics.AnalyticsManager;
import com.taltavik.riextensions.utilities.Utility;
import com.unity3d.ads.metadata.MetaData;
import com.unity3d.player.Start;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import servers.StudioServer;

/**
 * Consent and privacy (README, "Jobs"): the consent asked at start-up and spread to the SDKs, the privacy policy that
 * Unity shows on demand, and the policy page fetched from the server. The country is the device's (its locale here:
 * no SIM). A page's JavaScript does not run under Robolectric: answerPolicyPage calls the page's "Android" bridge as
 * its buttons do.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsentAndPrivacyTest {

    /**
     * Each test gets fresh folders for its replies.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Size of the logged-event list when the test began; logged searches only after it, skipping
     * earlier tests' events in this JVM.
     */
    private int eventsBefore;

    @After
    public void settle() throws InterruptedException {
        // The app's start-up work goes on in the background after a test's last check, and ends by logging
        // ri_ext_initialized: the next test launches once it has, so that work doesn't reset the next launch's.
        Start.runUntil(() -> logged("ri_ext_initialized") != null, 30000);
    }

    @Before
    public void newProcess() {
        // As a new process has them (this class's tests share one JVM): no country looked up yet, Crashlytics not
        // collecting, the UMP consent not required.
        GDPR.country = null;
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);
        UserMessagingPlatform.requireConsent(null);
        // Cleared so that this test's message checks see only messages sent during its own launch.
        UnityPlayer.clearSentMessages();
        // Taken after the resets above, so it marks this test's starting point.
        eventsBefore = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).getLoggedEvents().size();
    }

    @Test
    public void aCountryOutsideTheListConsentsAtOnce() throws Exception {
        // The default locale's country is outside the list; null installs no replies.
        start(null);

        assertEquals("true", Utility.readData("userConsent", "NA"));
        assertTrue(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled());
        assertEquals("false", UnityWrapper.shouldShowPrivacyButton());
        // No dialog host event at all: consent needed no prompt.
        assertEquals(0, count("device: dialog"));
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void anEuCountryIsAskedInTheBundledPageAndARefusalReachesTheSdks() throws Exception {
        // Launched step by step rather than through start: OnRemoteConfigInitialized is awaited
        // only after the page has been answered.
        Start.launch();
        StudioServer.install(null);
        UnityWrapper.initializeUnity("buildType=debug", "level_cap=50");
        // The bundled asset page, shown exactly once.
        runUntilShown("device: webview file:///android_asset/permission.html", 1);
        answerPolicyPage(false);
        assertTrue(Start.runUntil("OnRemoteConfigInitialized", 30000));

        assertEquals("false", Utility.readData("userConsent", "NA"));
        assertEquals("FR", event("ri_privacy_dialog_shown").getString("country"));
        assertEquals("FR", event("ri_privacy_dialog_denied").getString("country"));
        assertFalse(AnalyticsManager.userConsent);
        // The refusal reaches each SDK's own consent setting, as well as AnalyticsManager and the
        // stored value.
        assertEquals(Chartboost.CBPIDataUseConsent.NO_BEHAVIORAL, Chartboost.getPIDataUseConsent());
        assertEquals(false, MetaData.getCommitted("gdpr.consent"));
        assertFalse(FirebaseMessaging.getInstance().isAutoInitEnabled());
        assertFalse(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled());
    }

    @Test
    public void theConfigsCertifiedDialogueAsksACountryItAddsInTheUmpFormAndAChangeOffersARestart() throws Exception {
        // Consent is answered through the UMP form with this string; the asserts show that it ends
        // in consent, and the string given at the second requireConsent call ends in a refusal.
        UserMessagingPlatform.requireConsent("11111");
        start(replies("config-server.example/DynamicConfiguration/AppInitializeConfig/index",
                "{\"gdprConfig\": {\"useCertifiedPolicyDialogue\": true, \"additionalCountries\": {\"US\": \"UNITED STATES\"}}}"));

        assertEquals("true", Utility.readData("userConsent", "NA"));
        // US is logged as the country because additionalCountries puts it in the list; that also
        // makes the privacy button show.
        assertEquals("US", event("ri_privacy_dialog_accepted").getString("country"));
        assertTrue(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled());
        assertEquals("true", UnityWrapper.shouldShowPrivacyButton());

        UserMessagingPlatform.requireConsent("00000");
        UnityWrapper.showPrivacyPolicy();
        // The changed consent opens the Game Restart dialog; it is stored as false before Restart
        // is tapped.
        runUntilShown("device: dialog \"Game Restart\"", 1);
        assertEquals("false", Utility.readData("userConsent", "NA"));
        tap("Restart");
        runUntilShown("device: activity com.unity3d.player.RiPlayerActivity launched", 1);
        // The UMP form took the answers, so no web view was shown.
        assertEquals(0, count("device: webview"));
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void thePolicyFromUnityShowsTheServersPageAndAChangedConsentOffersARestart() throws Exception {
        // The server's policy page: one button that calls the bridge, which answerPolicyPage
        // stands in for.
        String policy = "<button onclick=\"Android.getConsentFromWebView(true)\">OK</button>";
        Start.launch();
        StudioServer.install(replies("backend.example/PrivacyPolicyGDPR/permission.php", policy));
        UnityWrapper.initializeUnity("buildType=debug", "level_cap=50");
        runUntilShown("device: webview", 1);
        answerPolicyPage(true);
        assertTrue(Start.runUntil("OnRemoteConfigInitialized", 30000));
        assertEquals("true", UnityWrapper.shouldShowPrivacyButton());

        UnityWrapper.showPrivacyPolicy();
        runUntilShown("device: webview", 2);
        WebView page = showingPolicyDialog().findViewById(R.id.dialogWebView);
        // The server's HTML is loaded with the assets folder as base URL, so relative references
        // in it resolve to bundled files.
        assertEquals("file:///android_asset/", shadowOf(page).getLastLoadDataWithBaseURL().baseUrl);
        assertEquals(policy, shadowOf(page).getLastLoadDataWithBaseURL().data);
        answerPolicyPage(false);
        runUntilShown("device: dialog \"Game Restart\"", 1);
        assertEquals("false", Utility.readData("userConsent", "NA"));
        tap("Restart");
        runUntilShown("device: activity com.unity3d.player.RiPlayerActivity launched", 1);
    }

    /**
     * What the showing policy page's buttons do (its JavaScript does not run here): calls the "Android" bridge's
     * getConsentFromWebView on a thread of its own, as the WebView calls a JavaScript interface. Calls files use it
     * too: {@code com.taltavik.riextensions.privacy.ConsentAndPrivacyTest.answerPolicyPage|false}.
     */
    public static void answerPolicyPage(final boolean consent) throws InterruptedException {
        WebView page = showingPolicyDialog().findViewById(R.id.dialogWebView);
        // Whatever the app registered under "Android"; the cast fails if that is not a
        // WebViewInterface.
        final WebViewInterface bridge = (WebViewInterface) shadowOf(page).getJavascriptInterface("Android");
        Thread javaScript = new Thread(() -> bridge.getConsentFromWebView(consent));
        javaScript.start();
        // The test goes on only after the bridge call has returned.
        javaScript.join();
    }

    private static Dialog showingPolicyDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The first shown dialog still showing with the policy web view; throws if there is
            // none.
            if (dialog.isShowing() && dialog.findViewById(R.id.dialogWebView) != null) return dialog;
        }
        throw new AssertionError("no policy dialog is showing");
    }

    private static void start(File replies) throws InterruptedException {
        Start.launch();
        StudioServer.install(replies);
        UnityWrapper.initializeUnity("buildType=debug", "level_cap=50");
        // Blocks until remote config is initialized, so it suits only launches that no consent
        // prompt holds up.
        assertTrue(Start.runUntil("OnRemoteConfigInitialized", 30000));
    }

    /** A replies folder holding that one reply. */
    private File replies(String path, String body) throws IOException {
        // A new unnamed folder per call, so the parent folders never exist yet and the mkdirs
        // assertion holds.
        File replies = folder.newFolder();
        File reply = new File(replies, path);
        assertTrue(reply.getParentFile().mkdirs());
        Files.write(reply.toPath(), body.getBytes(StandardCharsets.UTF_8));
        return replies;
    }

    private static int count(String prefix) {
        int count = 0;
        for (String event : Start.hostEvents()) {
            if (event.startsWith(prefix)) count++;
        }
        return count;
    }

    private static void runUntilShown(final String prefix, final int times) throws InterruptedException {
        // The wait's result is ignored; the assertion then demands the exact count, so a second
        // matching event fails too.
        Start.runUntil(() -> count(prefix) >= times, 30000);
        assertEquals(Start.hostEvents().toString(), times, count(prefix));
    }

    /** The parameters of the first such analytics event since the test began (waits up to 30 s for it). */
    private Bundle event(String name) throws InterruptedException {
        Start.runUntil(() -> logged(name) != null, 30000);
        // Fails with the event's name when it did not arrive within the wait.
        if (logged(name) == null) throw new AssertionError("not logged: " + name);
        return logged(name);
    }

    private Bundle logged(String name) {
        List<FirebaseAnalytics.LoggedEvent> events = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).getLoggedEvents();
        for (FirebaseAnalytics.LoggedEvent event : events.subList(eventsBefore, events.size())) {
            if (event.name.equals(name)) return event.params;
        }
        return null;
    }

    private static void tap(String text) {
        // Clicks the first Button holding that text in any showing dialog, or fails if none has
        // it.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) continue;
            ArrayList<View> views = new ArrayList<View>();
            dialog.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
            for (View view : views) {
                if (view instanceof Button) {
                    view.performClick();
                    return;
                }
            }
        }
        throw new AssertionError("no button " + text);
    }
}
