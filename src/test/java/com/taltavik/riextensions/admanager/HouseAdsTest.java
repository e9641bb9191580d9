/*
 * Runs the house-ad path end to end for the "middle" spot. Each test launches the app through
 * AdsTest.start with a replies folder, waits for the download, shows the ad and then drives the
 * activity it opened. In the image test a tap must send the click URL out as a VIEW intent and
 * return the game with OnReturnFromAdEvent. The web page test serves an edited ad reply, then
 * checks the saved page and image, the URL the WebView loaded, and the calls the page makes on its
 * JavaScript bridge. After each test, AdsTest's settle lets this launch's downloads end, because
 * the ad classes are static.
 */
package com.taltavik.riextensions.admanager;

import static com.taltavik.riextensions.analytics.AnalyticsTest.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.taltavik.riextensions.R;
import com.taltavik.riextensions.UnityWrapper;
import com.taltavik.riextensions.admanager.implementations.ServerSideAdActivity;
import com.taltavik.riextensions.admanager.implementations.ServerSideAdWebViewActivity;
import com.taltavik.riextensions.admanager.implementations.ServersideAd;
import com.unity3d.player.Start;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** House ads from the studio's ad server (server/adserver.example): an image ad and a web page ad, shown on "middle". */
@RunWith(RobolectricTestRunner.class)
public class HouseAdsTest {
    /**
     * Prefix of the serverside endpoints; the beacon, ad reply, page and image paths are built
     * from it and must match the layout of the replies folder.
     */
    private static final String SERVERSIDE = "https://adserver.example/adManager/serverside/";

    /**
     * A fresh directory for each test, removed afterwards, holding the edited copy of the replies
     * so the example folder itself is left unchanged.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void settle() throws Exception {
        // settle uses no instance state, so a throwaway AdsTest runs it: it waits up to 20 s for
        // every spot's download to end, then resets the forced load failures and the billing
        // store.
        new AdsTest().settle();
    }

    /** Downloads the house ad for "middle" and shows it once the session is past the server's first-ad gate. */
    private static Activity showHouseAd(File replies) throws Exception {
        // start clears the messages sent to Unity and resets the interstitial timer before
        // launching, so each call begins like a new process.
        AdsTest.start(replies);
        AdManager.downloadAd("middle");
        assertTrue(Start.runUntil(() -> AdManager.isDownloaded("middle"), 20000));
        // The server refuses interstitials during the first 6 s of a session, so the show has to
        // wait until the session is older than that.
        AdsTest.sessionOlderThan(6);
        UnityWrapper.showCachedAd("middle");
        assertTrue(Start.runUntil(() -> !Start.launched().isEmpty(), 5000));
        // The first entry of Start.launched() is the activity the show opened; get() on it gives
        // that activity.
        return (Activity) Start.launched().get(0).get();
    }

    @Test
    public void anImageHouseAdOpensItsClickUrlAndReturnsToTheGame() throws Exception {
        Activity ad = showHouseAd(new File("../server"));
        assertEquals(ServerSideAdActivity.class, ad.getClass());
        // The beacon request shows that the ad reported its display to the server before any tap.
        assertTrue(Start.runUntil(() -> request(SERVERSIDE + "beacon.php") != null, 5000));

        // A tap on the picture, away from the "no" button at the bottom left.
        View adView = ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at the view's centre counts as the tap; the centre keeps clear of
        // the button at the bottom left.
        adView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, adView.getWidth() / 2f, adView.getHeight() / 2f, 0));
        assertTrue(Start.runUntil("OnReturnFromAdEvent", 5000));
        // hostEvents records the intents the app sends out, so a VIEW intent with the click URL
        // proves the link was opened.
        assertTrue(Start.runUntil(() -> Start.hostEvents().contains("device: intent android.intent.action.VIEW https://studio.example/games"), 5000));
        assertTrue(ad.isFinishing());
    }

    @Test
    public void aWebPageHouseAdIsSavedShownAndDrivenByItsPage() throws Exception {
        // Copies the whole example replies tree into the temporary folder so ad.php can be
        // replaced for this test alone. Files.walk lists each directory before its contents, so
        // every directory exists before its files are copied.
        File replies = folder.newFolder("server");
        Path example = new File("../server").toPath();
        try (Stream<Path> files = Files.walk(example)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path copy = replies.toPath().resolve(example.relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(copy);
                else Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // The replacement reply asks for a webview render of house.html under config house1, with
        // house.png as an extra file to fetch beside it.
        Files.write(replies.toPath().resolve("adserver.example/adManager/serverside/ad.php"), ("{\"render\": [{\"type\": \"webview\","
                + " \"url\": \"" + SERVERSIDE + "house.html\", \"config_id\": \"house1\", \"files\": [\"" + SERVERSIDE + "house.png\"]}]}")
                .getBytes(StandardCharsets.UTF_8));

        Activity ad = showHouseAd(replies);
        assertEquals(ServerSideAdWebViewActivity.class, ad.getClass());
        // The page is saved under the spot and then the config_id, and its bytes must equal the
        // served house.html.
        File page = new File(ServersideAd.getDirPath(), "middle/house1/WebView.html");
        assertEquals(new String(Files.readAllBytes(example.resolve("adserver.example/adManager/serverside/house.html")), StandardCharsets.UTF_8),
                new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(page.getParentFile(), "house.png").exists());
        WebView webView = ad.findViewById(R.id.serverAdWebview);
        // The WebView loads the local saved copy through a file URL, not the server's page.
        assertEquals("file://" + page.getPath(), shadowOf(webView).getLastLoadedUrl());

        // The page's buttons call its "WebView" bridge (JavaScript does not run here: called as the page would).
        Object bridge = shadowOf(webView).getJavascriptInterface("WebView");
        // Passes an event name and a JSON string of parameters; the event arrives in analytics as
        // ri_house_ad_seen with config house1.
        call(bridge, "logAnalyticsEvent", "house_ad_seen", "{\"config\":\"house1\"}");
        AdsTest.awaitEvent("ri_house_ad_seen");
        assertEquals("house1", AdsTest.event("ri_house_ad_seen").getString("config"));
        call(bridge, "openURL", "https://studio.example/games");
        assertTrue(Start.runUntil(() -> Start.hostEvents().contains("device: intent android.intent.action.VIEW https://studio.example/games"), 5000));
        // cancel closes the ad: the game gets OnReturnFromAdEvent and the activity finishes.
        call(bridge, "cancel");
        assertTrue(Start.runUntil("OnReturnFromAdEvent", 5000));
        assertTrue(ad.isFinishing());
    }

    /**
     * Finds a public method of the bridge by name and argument count alone, since every argument
     * here is a String. Throws AssertionError when no method matches.
     */
    private static void call(Object bridge, String name, String... arguments) throws Exception {
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == arguments.length) {
                // The bridge's class need not be public, and invoking a public method through a
                // class that isn't accessible fails with IllegalAccessException unless access is
                // granted.
                method.setAccessible(true);
                // The cast to Object[] spreads the strings as separate arguments instead of
                // passing the whole array as a single one.
                method.invoke(bridge, (Object[]) arguments);
                return;
            }
        }
        throw new AssertionError("no " + name);
    }
}
