/*
 * Checks that recorded tapes in the app's persistent data folder are posted to the upload URL and
 * then deleted. Setup launches the app, has the studio server answer from the server folder,
 * initialises Unity, writes two tapes and points UploadWorker at the folder. Each test starts the
 * upload its own way, waits for the tapes folder to empty, then inspects the captured request
 * through upload().
 */
package com.taltavik.unityrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.taltavik.riextensions.UnityWrapper;
import com.unity3d.player.RiPlayerActivity;
import com.unity3d.player.Start;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import servers.StudioServer;

/** Recorded tapes uploaded as Unity asks: by the WorkManager job, or on the bridge's own thread. */
@RunWith(RobolectricTestRunner.class)
public class RecordingUploadTest {

    private static final String URL = "https://recordings.example/UnityRecorder/upload.php";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ActivityController<RiPlayerActivity> controller;
    private File persistentData;
    private File tapes;

    @Before
    public void recordTapes() throws Exception {
        // The controller is kept so that a test can change the activity's window focus.
        controller = Start.launch();
        StudioServer.install(new File("../server"));
        UnityWrapper.initializeUnity("buildType=debug", "");
        persistentData = folder.newFolder("files");
        tapes = new File(persistentData, "UnityRecorderTapes");
        tapes.mkdirs();
        // Named as the recorder names them: recording-<name>-<x>-<launch>-<recording index>-<rest>, from an earlier
        // launch (0) than this one (1), so that the uploaded ones are deleted.
        Files.write(new File(tapes, "recording-tape-0-0-1-a.bin").toPath(), "first".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(tapes, "recording-tape-0-0-2-b.bin").toPath(), "second".getBytes(StandardCharsets.UTF_8));
        UploadWorker.initialize(URL, persistentData.getPath(), 2000000);
    }

    @Test
    public void leavingTheGameQueuesTheUploadJobThatPostsTheTapesAndDeletesWhatTheServerGot() throws Exception {
        // The game loses window focus; the test expects the upload to follow from that alone.
        controller.windowFocusChanged(false);

        // Start.runUntil runs the main thread until the folder is empty, and returns false after
        // 30000 ms, which fails the assertion.
        assertTrue(Start.runUntil(() -> tapes.list().length == 0, 30000));
        StudioServer.Request upload = upload();
        assertEquals("uploadWorker", upload.fields.get("requestSource"));
        assertEquals("com.taltavik.deadtownzombie3d", upload.fields.get("packageName"));
        String body = new String(upload.body, StandardCharsets.UTF_8);
        // Both tapes go out in one multipart body, each under its own file name.
        assertTrue(body.contains("filename=\"recording-tape-0-0-1-a.bin\"") && body.contains("filename=\"recording-tape-0-0-2-b.bin\""));
        assertTrue(new File(persistentData, "upload_status_log.txt").exists());
        // Each entry is launch-index from a tape's name: recording-tape-0-0-1-a.bin gives launch 0
        // and recording index 1, so 0-1.
        assertEquals("[0-1, 0-2]", new String(Files.readAllBytes(new File(persistentData, "uploaded_files_log.txt").toPath())));
    }

    @Test
    public void theBridgeUploadsOnItsOwnThread() throws Exception {
        UnityJavaBridge.uploadRecordings();

        assertTrue(Start.runUntil(() -> tapes.list().length == 0, 30000));
        // The bridge's upload sends the same requestSource as the job.
        assertEquals("uploadWorker", upload().fields.get("requestSource"));
    }

    private static StudioServer.Request upload() {
        // Takes the first captured request to URL; other requests made during launch are skipped.
        for (StudioServer.Request request : StudioServer.requests()) {
            if (request.url.equals(URL)) return request;
        }
        throw new AssertionError("no upload in " + StudioServer.requests().size() + " requests");
    }
}
