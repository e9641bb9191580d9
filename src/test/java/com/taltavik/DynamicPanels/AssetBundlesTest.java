/*
 * Runs the example game under Robolectric against canned server replies in a temporary folder,
 * then follows one asset bundle from the server's metadata reply to extracted files. serveBundle
 * zips a single text file, stores it at the download host's path and has reply write the metadata
 * (URL, MD5 from md5, size) that the game checks the archive against. The test waits for the
 * pack's bundle to preload, then reads the extracted file and the logged request. It then swaps in
 * a wrong checksum and preloads a second bundle on its own thread, which must fail.
 */
package com.taltavik.DynamicPanels;

import static com.unity3d.player.ExampleGame.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.taltavik.ext_gamemanager.ExtensionGDX;
import com.taltavik.ext_gamemanager.assetbundles.AssetsBundleManager;
import com.taltavik.riextensions.analytics.AnalyticsTest;
import com.unity3d.player.ExampleGame;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servers.StudioServer;

/**
 * A pack's asset bundle as the example game meets it: asked of the server, downloaded, checked, unzipped and used.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetBundlesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void stopTheGame() throws Exception {
        ExampleGame.stop();
    }

    /**
     * Every bundle request gets the same archive URL, so a request for any bundle name downloads
     * offer_art.zip; only the checksum and size decide the outcome. The RemoteAssets folder must
     * already exist, which serveBundle creates.
     */
    static void reply(File replies, String checksum, int size) throws Exception {
        Files.write(new File(replies, "api.example/RemoteAssets/getAssetBundle.php").toPath(),
                new JSONObject().put("url", "https://assets.example/bundles/offer_art.zip").put("checksum", checksum)
                        .put("filesize", size).toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A zip of one file, which the server's bundle reply points at (with its MD5 and size); its bytes. */
    static byte[] serveBundle(File replies, String path, String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream writes the zip's central directory, so toByteArray below sees a
        // complete archive.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(path));
            zip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        byte[] zip = bytes.toByteArray();
        new File(replies, "api.example/RemoteAssets").mkdirs();
        new File(replies, "assets.example/bundles").mkdirs();
        Files.write(new File(replies, "assets.example/bundles/offer_art.zip").toPath(), zip);
        reply(replies, md5(zip), zip.length);
        return zip;
    }

    static String md5(byte[] data) throws Exception {
        // The leading 1 keeps the digest positive, and %032x pads to 32 hex digits, so a digest
        // starting with a zero byte still gives a full-length string.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    @Test
    public void aPacksBundleIsDownloadedCheckedAndUnzippedAndAWrongChecksumRefused() throws Exception {
        File replies = AnalyticsTest.copyOfExampleReplies(folder.newFolder("server"));
        byte[] zip = serveBundle(replies, "offer_art/note.txt", "from the bundle");
        JSONObject pack = new JSONObject(OfferPanelsTest.pack()).put("bundles", new JSONArray().put("offer_art"));
        Files.write(new File(replies, "backend.example/BackendManager/BackendManager.php").toPath(),
                ("{\"iap_pack\": {\"sd_rule_number\": \"1\", \"params\": " + pack + "}}").getBytes(StandardCharsets.UTF_8));
        // Must be set before start, as it tells the game which replies folder to serve from.
        System.setProperty("server.replies", replies.getPath());
        ExampleGame.start();

        // The pack needs its bundle: asked of the server, downloaded, its MD5 checked, unzipped; then the pack loads.
        runUntil(() -> AssetsBundleManager.isPreloadedBundle("offer_art"), 30000);
        assertEquals("from the bundle", AssetsBundleManager.checkAndReturnFileHandle("offer_art/note.txt").readString());
        assertTrue(AssetsBundleManager.checkAndReturnFileHandle("offer_art/note.txt").path().contains("assets_bundles_extracted/"));
        assertTrue(StudioServer.requests().stream().anyMatch(r -> r.url.contains("getAssetBundle.php")
                && "offer_art.zip".equals(r.fields.get("bundleName"))));
        // Opening view 1 lets the pack's offer panel load, which the bundle was holding back.
        ExampleGame.view = 1;
        runUntil(() -> PanelManager.panelsDict.containsKey("offer"), 30000);

        // A bundle whose archive does not match the server's checksum is refused and not kept.
        reply(replies, "0123456789abcdef0123456789abcdef", zip.length);
        // (off the main thread, as the game's loaders call it)
        boolean[] preloaded = {true};
        // A one-element array lets the lambda write a result. It starts as true, so a call that
        // never returns within the join's timeout also fails the assertion below.
        Thread loader = new Thread(() -> preloaded[0] = AssetsBundleManager.preloadBundle("other_art", true, false));
        loader.start();
        loader.join(30000);
        assertFalse(preloaded[0]);
        assertFalse(AssetsBundleManager.isPreloadedBundle("other_art"));
        // The refused bundle must not be recorded in the stored list of preloaded bundles either.
        assertFalse(ExtensionGDX.readData(AssetsBundleManager.PRELOADED_ASSETS_BUNDLES_KEY, "").contains("other_art"));
    }
}
