/*
 * Exercises cloud save against a fake server whose replies are files in a temporary folder. Each
 * test writes a config that enables cloud_sync_config and an answer for the sync URL, launches
 * either the bare activity (start) or the example game (startTheGame), and waits for the first
 * sync. What the app sent is read back by filtering the recorded StudioServer requests down to
 * SYNC_URL (syncs, last, field, zipEntries), and what it logged is read from the Firebase
 * Analytics event list. Overwriting a reply file mid-test changes the server's next answer; the
 * restore and conflict tests rely on this to move from one status to the next. Sign-in outcomes
 * come from static setters on the credential, identity and login classes, which start resets.
 */
package com.taltavik.riextensions.cloudsync2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.taltavik.ext_gamemanager.ExtensionGDX;
import com.taltavik.riextensions.ExtensionGameClientInterface;
import com.taltavik.riextensions.UnityWrapper;
import com.unity3d.player.ExampleGame;
import com.unity3d.player.RiPlayerActivity;
import com.unity3d.player.Start;

import androidx.credentials.CredentialManagerImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import servers.StudioServer;

/** Cloud save: the backup on pause, the server's answers, sign-in, sign-out and delete, each on an app of its own. */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {

    /**
     * syncs() keeps only requests whose URL equals this string exactly.
     */
    private static final String SYNC_URL = "https://cloudsync.example/cloudSync/indexV5.php";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Root of the current test's reply files; both write overloads resolve paths against it, so
     * start or startTheGame must run first.
     */
    private File replies;

    @Test
    public void pausingUploadsTheSharedPrefsAndOkKeepsThem() throws Exception {
        ActivityController<RiPlayerActivity> controller = start("{\"status\": \"ok\"}");
        // The start-up upload is awaited first, so the prefs edit below can only show up in the
        // pause upload.
        assertTrue(Start.runUntil(() -> logged("ri_cloudSyncDataUploaded") == 1, 30000));

        // Writes to the remote config prefs file so that the upload has a file it must leave out;
        // commit writes synchronously.
        RuntimeEnvironment.getApplication().getSharedPreferences("_ri_remote_config_", 0).edit().putString("level_cap", "60").commit();
        controller.pause();
        // The second sync is the pause upload; index 1 below picks it.
        assertTrue(Start.runUntil(() -> syncs().size() == 2, 30000));
        List<String> entries = zipEntries(syncs().get(1));
        // The archive holds the player prefs but neither the non-cloud prefs nor the remote config
        // prefs, and with "ok" the local file stays.
        assertTrue(entries.toString(), entries.contains("com.taltavik.deadtownzombie3d.v2.playerprefs.xml"));
        assertFalse(entries.contains("com.taltavik.non_cloud_prefs.xml"));
        assertFalse(entries.contains("_ri_remote_config_.xml"));
        assertTrue(prefsFile("com.taltavik.deadtownzombie3d.v2.playerprefs.xml").exists());
    }

    @Test
    public void clearStorageDeletesTheSharedPrefsButTheDevicesOwn() throws Exception {
        // The clearStorage answer is given to the start-up sync itself.
        start("{\"status\": \"clearStorage\"}");
        // Only the synced player prefs file is removed; the device's own non_cloud_prefs stays,
        // and the upload event carries clearStorage "true".
        assertTrue(Start.runUntil(() -> !prefsFile("com.taltavik.deadtownzombie3d.v2.playerprefs.xml").exists(), 30000));
        assertTrue(prefsFile("com.taltavik.non_cloud_prefs.xml").exists());
        assertEquals("true", event("ri_cloudSyncDataUploaded").getString("clearStorage"));
    }

    @Test
    public void withNoAccountOrWithoutConsentTheSignInsFail() throws Exception {
        ActivityController<RiPlayerActivity> controller = start("{\"status\": \"ok\"}");
        List<String> heard = new ArrayList<>();
        // With no credential set, each callback runs with false as its first argument and each
        // failure is logged, one per platform.
        CloudSyncManager.googleSignIn((cancelled, successful) -> heard.add("Google " + cancelled));
        assertTrue(Start.runUntil(() -> heard.size() == 1, 30000));
        CloudSyncManager.facebookSignIn((cancelled, successful) -> heard.add("Facebook " + cancelled));
        assertTrue(Start.runUntil(() -> heard.size() == 2, 30000));

        assertEquals("[Google false, Facebook false]", heard.toString());
        assertTrue(Start.runUntil(() -> logged("ri_cloudSyncSignInFailed") == 2, 30000));
        assertEquals("---", CloudSyncManager.getGoogleDetails());
        assertEquals("---", CloudSyncManager.getFacebookDetails());

        // With an account the consent screen opens; the user closes it.
        CredentialManagerImpl.setAvailableCredential(new GoogleIdTokenCredential.Builder().setId("ann@mail.example").setIdToken("token").build());
        CloudSyncManager.googleSignIn((cancelled, successful) -> heard.add("Google " + cancelled));
        // A non-empty intents list means an activity was started, the consent screen.
        assertTrue(Start.runUntil(() -> !Start.intents().isEmpty(), 30000));
        // The result must carry CloudSyncUtils.REQUEST_ID to reach the sign-in; RESULT_CANCELED
        // leaves the Google details at "---".
        shadowOf(controller.get()).callOnActivityResult(CloudSyncUtils.REQUEST_ID, Activity.RESULT_CANCELED, new Intent());
        assertTrue(Start.runUntil(() -> heard.size() == 3, 30000));
        assertEquals("Google false", heard.get(2));
        assertEquals("---", CloudSyncManager.getGoogleDetails());
    }

    @Test
    public void googleSignInAfterConsentIsStoredSentWithTheNextBackupAndSignedOut() throws Exception {
        // A backup within 5 s of the last upload is left to the worker, at once after that time.
        ActivityController<RiPlayerActivity> controller = start("{\"status\": \"ok\"}", "\"cloudSyncUploadTimeThreshold\": 5, \"cloudSyncWorkerDelay\": 0");
        CredentialManagerImpl.setAvailableCredential(new GoogleIdTokenCredential.Builder().setId("ann@mail.example").setIdToken("token").build());
        List<Boolean> heard = new ArrayList<>();
        CloudSyncManager.googleSignIn((cancelled, successful) -> heard.add(cancelled));
        // The consent screen is another app's: the user grants the scopes and its result comes back to the activity.
        assertTrue(Start.runUntil(() -> !Start.intents().isEmpty() && "com.google.android.gms".equals(Start.intents().get(0).getPackage()), 30000));
        // Granted before the result is delivered, so the app sees the scopes granted when it
        // handles RESULT_OK.
        Identity.setAuthorizationGranted(true);
        shadowOf(controller.get()).callOnActivityResult(CloudSyncUtils.REQUEST_ID, Activity.RESULT_OK, new Intent());
        assertTrue(Start.runUntil(() -> heard.size() == 1, 30000));

        assertTrue(heard.get(0));
        // The Google details become the credential's id as JSON, and the sign-in sends a sync
        // flagged isNewLogin.
        assertEquals("{\"googleID\":\"ann@mail.example\"}", CloudSyncManager.getGoogleDetails());
        assertEquals("true", field(last(), "isNewLogin"));
        controller.pause();
        // requestSource tells the worker's upload apart from the others; that upload carries the
        // stored googleInfo.
        assertTrue(Start.runUntil(() -> "uploadWorker".equals(last().fields.get("requestSource")), 30000));
        assertEquals(CloudSyncManager.getGoogleDetails(), field(last(), "googleInfo"));

        List<Boolean> signedOut = new ArrayList<>();
        // Signing out sends a sync flagged signOut and resets the Google details to "---".
        CloudSyncManager.googleSignOut(signedOut::add);
        assertTrue(Start.runUntil(() -> signedOut.size() == 1, 30000));
        assertEquals("true", field(last(), "signOut"));
        assertEquals("---", CloudSyncManager.getGoogleDetails());
        assertEquals("Google", event("ri_cloudSyncSignOutSuccess").getString("platform"));
    }

    @Test
    public void facebookSignInIsStoredAndDeletingTheCloudDataStopsTheBackups() throws Exception {
        ActivityController<RiPlayerActivity> controller = start("{\"status\": \"ok\"}");
        LoginManager.setAccount(new AccessToken("token", "app", "1001"), new Profile("1001", "Ann", null, "Lee", "Ann Lee", null, null));
        List<Boolean> heard = new ArrayList<>();
        CloudSyncManager.facebookSignIn((cancelled, successful) -> heard.add(cancelled));
        assertTrue(Start.runUntil(() -> heard.size() == 1, 30000));

        assertTrue(heard.get(0));
        // The profile has no email, so facebookEmail is stored as "NA"; the same JSON is sent as
        // facebookInfo.
        assertEquals("{\"facebookID\":\"1001\",\"facebookName\":\"Ann Lee\",\"facebookEmail\":\"NA\"}", CloudSyncManager.getFacebookDetails());
        assertEquals(CloudSyncManager.getFacebookDetails(), field(last(), "facebookInfo"));
        assertEquals("Facebook", event("ri_cloudSyncSignInSuccess").getString("platform"));

        // The delete request is flagged deleteData and carries no file.
        CloudSyncManager.deleteCloudData();
        assertTrue(Start.runUntil(() -> "true".equals(field(last(), "deleteData")), 30000));
        assertTrue(last().files.isEmpty());
        int syncs = syncs().size();
        controller.pause();
        // A second of running gives any pause upload time to appear; the sync count must not
        // change.
        Start.runFor(1000);
        assertEquals(syncs, syncs().size());
    }

    @Test
    public void newerDataOnTheServerReplacesTheSharedPrefsAndRestartsTheGame() throws Exception {
        startTheGame();
        // The backup holds one prefs file with level 12; the reply's filesize is the archive's
        // exact length.
        byte[] zip = zip("com.taltavik.deadtownzombie3d.v2.playerprefs.xml", "<map><int name=\"level\" value=\"12\" /></map>");
        write("cloudsync.example/cloudSync/backups/1001.zip", zip);
        write("cloudsync.example/cloudSync/indexV5.php", "{\"status\": \"latestDataPresentOnServer\", "
                + "\"url\": \"https://cloudsync.example/cloudSync/backups/1001.zip\", \"filesize\": " + zip.length + "}");
        boolean[] restarted = {false};
        // The restart hook is installed on the game's GL thread; restarted turns true when the app
        // asks the game to restart after the restore.
        ExampleGame.onGlThread(() -> ExtensionGDX.gameClientInterface = new ExtensionGameClientInterface() {
            @Override
            public void triggerRestartOnCloudSync() {
                restarted[0] = true;
            }
        });
        try {
            LoginManager.setAccount(new AccessToken("token", "app", "1001"), new Profile("1001", "Ann", null, "Lee", "Ann Lee", null, null));
            List<String> heard = new ArrayList<>();
            CloudSyncManager.facebookSignIn((cancelled, successful) -> heard.add(cancelled + " " + successful));
            ExampleGame.runUntil(() -> restarted[0], 30000);

            // Both callback arguments are true once the newer server data has been applied.
            assertEquals("[true true]", heard.toString());
            String prefs = new String(Files.readAllBytes(prefsFile("com.taltavik.deadtownzombie3d.v2.playerprefs.xml").toPath()), StandardCharsets.UTF_8);
            // The local player prefs file now holds the archive entry byte for byte, while the
            // non-cloud file stays.
            assertEquals("<map><int name=\"level\" value=\"12\" /></map>", prefs);
            assertTrue(prefsFile("com.taltavik.non_cloud_prefs.xml").exists());
            assertTrue(CloudSyncManager.getFacebookDetails().contains("1001"));
        } finally {
            ExampleGame.stop();
            // Deleted by that name even when an assertion fails.
            new File(CloudSyncUtils.DOWNLOADED_ZIP_FILE_NAME).delete();
        }
    }

    @Test
    public void dataOfAnotherDeviceIsChosenOnTheConflictPromptAndSyncedAgain() throws Exception {
        startTheGame();
        // A multipleDevicesDetected answer with both data sets makes the app show a
        // ViewCloudSyncConflict.
        write("cloudsync.example/cloudSync/indexV5.php", "{\"status\": \"multipleDevicesDetected\", \"playerInfo\": {"
                + "\"currentData\": [{\"key\": \"Level\", \"value\": \"12\"}], \"cloudData\": [{\"key\": \"Level\", \"value\": \"9\"}]}}");
        try {
            LoginManager.setAccount(new AccessToken("token", "app", "1001"), new Profile("1001", "Ann", null, "Lee", "Ann Lee", null, null));
            List<Boolean> heard = new ArrayList<>();
            CloudSyncManager.facebookSignIn((cancelled, successful) -> heard.add(cancelled));
            ExampleGame.runUntil(() -> ExtensionGDX.currentView instanceof ViewCloudSyncConflict, 30000);
            // Fails the test unless the conflict was logged.
            event("ri_cloudSyncConflict");
            // Written before the tap, so the sync that follows the user's choice is answered "ok".
            write("cloudsync.example/cloudSync/indexV5.php", "{\"status\": \"ok\"}");

            // The prompt comes in, then a tap on the second card's button: the data on the server.
            ExampleGame.runFrames(30);
            // A touch down and up at the same point on the GL thread, so the game handles them as
            // one tap.
            ExampleGame.onGlThread(() -> {
                ExampleGame.game().touchDown(800, 537, 0, 0);
                return ExampleGame.game().touchUp(800, 537, 0, 0);
            });
            ExampleGame.runUntil(() -> heard.size() == 1, 30000);

            assertTrue(heard.get(0));
            // The choice is sent as selectedData "cloud", with no file attached.
            assertEquals("cloud", field(last(), "selectedData"));
            assertTrue(last().files.isEmpty());
            assertEquals("cloud", event("ri_cloudSyncConflictUserSelectedData").getString("selectedData"));
        } finally {
            ExampleGame.stop();
        }
    }

    /** The app launched with its own replies: cloud sync enabled, and that answer to every sync. */
    private ActivityController<RiPlayerActivity> start(String syncReply) throws Exception {
        // A threshold of 0 lets a backup upload at once instead of being deferred.
        return start(syncReply, "\"cloudSyncUploadTimeThreshold\": 0");
    }

    /** The same, with those settings of cloud_sync_config too. */
    private ActivityController<RiPlayerActivity> start(String syncReply, String settings) throws Exception {
        // TemporaryFolder refuses a second folder named "server", so start or startTheGame may run
        // only once per test.
        replies = folder.newFolder("server");
        // The settings are spliced into the config: "\"cloudSyncUploadTimeThreshold\": 0" gives
        // {"cloud_sync_config": {"enabled": true, "cloudSyncUploadTimeThreshold": 0}}.
        write("config-server.example/DynamicConfiguration/AppInitializeConfig/index",
                "{\"cloud_sync_config\": {\"enabled\": true, " + settings + "}}");
        write("cloudsync.example/cloudSync/indexV5.php", syncReply);
        // No account, as the sign-in stand-ins start, whatever an earlier test of this JVM gave.
        CredentialManagerImpl.setAvailableCredential(null);
        Identity.setAuthorizationGranted(false);
        LoginManager.setAccount(null, null);
        ActivityController<RiPlayerActivity> controller = Start.launch();
        StudioServer.install(replies);
        UnityWrapper.initializeUnity("buildType=debug", "");
        // Exactly one sync so far, the start-up one; tests index later syncs from it.
        assertTrue(Start.runUntil(() -> syncs().size() == 1, 30000));
        // The app's start-up work ends (the first sync is part of it): analytics are ready for the events to come.
        assertTrue(Start.runUntil(() -> logged("ri_ext_initialized") > 0, 30000));
        return controller;
    }

    /** The example game on the app as the program starts it, with this test's replies (cloud sync enabled, ok). */
    private void startTheGame() throws Exception {
        replies = folder.newFolder("server");
        write("config-server.example/DynamicConfiguration/AppInitializeConfig/index", "{\"cloud_sync_config\": {\"enabled\": true}}");
        write("cloudsync.example/cloudSync/indexV5.php", "{\"status\": \"ok\"}");
        LoginManager.setAccount(null, null);
        // ExampleGame.start gets the replies folder through this system property, which is cleared
        // even if the start fails so it does not outlive this call.
        System.setProperty("server.replies", replies.getPath());
        try {
            ExampleGame.start();
        } finally {
            System.clearProperty("server.replies");
        }
        // Waits on the game's loop for the start-up sync and the end of initialization together.
        ExampleGame.runUntil(() -> syncs().size() == 1 && logged("ri_ext_initialized") > 0, 30000);
    }

    /**
     * Overwrites any earlier reply at that path, creating parent folders as needed.
     */
    private void write(String path, byte[] bytes) throws Exception {
        File file = new File(replies, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    private static byte[] zip(String name, String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream in try-with-resources finishes the archive before its bytes are
        // taken.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    private void write(String path, String text) throws Exception {
        File file = new File(replies, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static File prefsFile(String name) {
        // Shared prefs live as XML files under the app's data directory, in shared_prefs.
        return new File(RuntimeEnvironment.getApplication().getDataDir(), "shared_prefs/" + name);
    }

    private static List<StudioServer.Request> syncs() {
        List<StudioServer.Request> syncs = new ArrayList<>();
        for (StudioServer.Request request : StudioServer.requests()) {
            if (request.url.equals(SYNC_URL)) syncs.add(request);
        }
        return syncs;
    }

    /**
     * Fails with an index error if no sync has been recorded; start and startTheGame wait for one.
     */
    private static StudioServer.Request last() {
        List<StudioServer.Request> syncs = syncs();
        return syncs.get(syncs.size() - 1);
    }

    /** A field of the sync request as the server reads it (the uploader sends the values URL-encoded). */
    private static String field(StudioServer.Request request, String name) {
        String value = request.fields.get(name);
        // A missing field stays null instead of being decoded.
        return value == null ? null : URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    private static List<String> zipEntries(StudioServer.Request request) throws Exception {
        List<String> names = new ArrayList<>();
        // Reads the upload part named "file", so it is only for requests that carry one.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(request.files.get("file")))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                names.add(entry.getName());
            }
        }
        return names;
    }

    private static List<FirebaseAnalytics.LoggedEvent> events() {
        return FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).getLoggedEvents();
    }

    /**
     * Counts every occurrence logged since the app began, not only this test's.
     */
    private static int logged(String name) {
        int count = 0;
        for (FirebaseAnalytics.LoggedEvent event : events()) {
            if (event.name.equals(name)) count++;
        }
        return count;
    }

    /** The parameters of the first event with that name, waiting for it (events are logged on a thread of their own). */
    private static Bundle event(String name) throws InterruptedException {
        assertTrue("no event " + name, Start.runUntil(() -> logged(name) > 0, 30000));
        for (FirebaseAnalytics.LoggedEvent event : events()) {
            if (event.name.equals(name)) return event.params;
        }
        return null;
    }
}
