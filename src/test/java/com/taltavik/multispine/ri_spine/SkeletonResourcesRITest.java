package com.taltavik.multispine.ri_spine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessFiles;
import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics;
import com.badlogic.gdx.utils.GdxNativesLoader;
import com.taltavik.ext_gamemanager.ExtensionGDX;
import com.taltavik.riextensions.ExtensionGameClientInterface;
import com.taltavik.riextensions.ExtensionManager;
import com.unity3d.player.NoOpGL;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The dispatcher reads the Spine version from a skeleton folder (skeleton.skel before skeleton.json) and
 * loads it with the runtime of that version. The folders under src/test/resources/spine_versions hold a
 * skeleton with a header and a root bone (the json ones also a region and two animations, with their atlas).
 */
@RunWith(RobolectricTestRunner.class)
public class SkeletonResourcesRITest {

    @Before
    public void setUp() {
        // libGDX's headless files: internal paths fall back to the test class path; for the atlases' pages, its native
        // code, headless graphics and a GL that draws nothing.
        Gdx.files = new HeadlessFiles();
        GdxNativesLoader.load();
        Gdx.graphics = new MockGraphics();
        Gdx.gl = Gdx.gl20 = NoOpGL.create();
        // The asset-bundle lookup keeps its state in the extension's preferences.
        ExtensionManager.context = RuntimeEnvironment.getApplication();
        ExtensionGDX.gameClientInterface = new ExtensionGameClientInterface();
        // The test thread plays the GL thread, where atlases are read at once.
        ExtensionGDX.uiThreadID = Thread.currentThread().getId();
    }

    /** The version read from the folder, then the runtime that loaded it. */
    private static String route(String folder) {
        SkeletonResourcesRI resources = new SkeletonResourcesRI("spine_versions/" + folder, 1f);
        String runtime = (resources.skeletonResources_4_1_00 != null ? " 4_1_00:" + resources.skeletonResources_4_1_00.skeletonData.getVersion() : "")
                + (resources.skeletonResources_3_8_95 != null ? " 3_8_95:" + resources.skeletonResources_3_8_95.skeletonData.getVersion() : "")
                + (resources.skeletonResources_3_5_51 != null ? " 3_5_51:" + resources.skeletonResources_3_5_51.skeletonData.getVersion() : "")
                + (resources.skeletonResources_3_2_01 != null ? " 3_2_01:" + resources.skeletonResources_3_2_01.skeletonData.getVersion() : "");
        return resources.versionNoStr + runtime;
    }

    @Test
    public void jsonSpineFieldChoosesTheRuntime() {
        assertEquals("4.1.19 4_1_00:4.1.19", route("json_4_1_19"));
        assertEquals("3.8.95 3_8_95:3.8.95", route("json_3_8_95"));
        assertEquals("3.5.51 3_5_51:3.5.51", route("json_3_5_51"));
        assertEquals("3.2.01 3_2_01:3.2.01", route("json_3_2_01"));
    }

    /** 4.x files start with a long hash, 3.x and 2.x files with a hash string. */
    @Test
    public void skelHeaderChoosesTheRuntime() {
        assertEquals("4.0.64 4_1_00:4.0.64", route("skel_4_0_64"));
        assertEquals("3.8.95 3_8_95:3.8.95", route("skel_3_8_95"));
        assertEquals("3.6.53 3_5_51:3.6.53", route("skel_3_6_53"));
        assertEquals("2.1.27 3_2_01:2.1.27", route("skel_2_1_27"));
    }

    @Test
    public void versionThatIsNotANumberLoadsNoRuntime() {
        NumberFormatException e = assertThrows(NumberFormatException.class, () -> route("json_unknown"));
        assertEquals("For input string: \"unknown\"", e.getMessage());
        // A file without the field is read to its end, and its version is not a number either.
        Future<String> noVersion = Executors.newSingleThreadExecutor().submit(() -> route("json_no_version"));
        ExecutionException read = assertThrows(ExecutionException.class, () -> noVersion.get(10, TimeUnit.SECONDS));
        assertEquals(NumberFormatException.class, read.getCause().getClass());
    }
}
