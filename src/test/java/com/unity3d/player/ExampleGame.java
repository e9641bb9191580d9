package com.unity3d.player;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.utils.BufferUtils;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.ScreenUtils;
import com.taltavik.ext_gamemanager.ExtensionGDX;
import com.taltavik.ext_gamemanager.assetbundles.GameViewInterface;
import com.taltavik.riextensions.ExtensionConstants;
import com.taltavik.riextensions.ExtensionGameClientInterface;
import com.taltavik.riextensions.UnityWrapper;
import com.taltavik.riextensions.analytics.analyticsri.collections.DictionaryKeyValueTyped;
import com.taltavik.riextensions.cloudsync2.SendPrefsToCloudInfo;
import com.taltavik.riextensions.utilities.Utility;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.zip.Deflater;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * The example libGDX game (README, "The libGDX layer"): the part of a game that hosts the extension's libGDX layer,
 * and no more. create() does what the game does at its start: the project's ExtensionGameClientInterface as the game
 * client (answering with the game's saved data where the panels ask for it), sound on, ExtensionGDX.init(); every
 * frame ExtensionGDX.glThreadUpdate(the GL thread's id), then glThreadPaint(batch) on the game's 1280x786 screen (y
 * down); touches go to pointerPressed/Dragged/Released, keys to keyPressed/Released, the back key to onBackKey. Its Gdx.app is the backend's, but answers the Android type: the
 * layer's Desktop paths are the studio's desktop tool, which grants purchases and rewards without billing or ads, and
 * a game on a phone never takes them.
 * It runs in the app as the program starts it (Start.launch(), then the C# side's initializeUnity with start.calls'
 * keys), on the GL thread of its backend, while the test's thread is Android's main thread: in tests on the headless
 * backend with a no-op GL (start(), runFrames, runUntil, onGlThread, stop()); for the README's screenshot on LWJGL3
 * in a window (screenshot(), run by name only, under xvfb-run).
 */
@RunWith(ExampleGame.KeepLwjglOutOfTheSandbox.class)
public class ExampleGame extends InputAdapter implements ApplicationListener {

    private static final String EXTENSION_KEYS = "buildType=debug&&admob_start=test-admob-interstitial"
            + "&&admobVideo_unitID=test-admob-rewarded&&unity_key=test-unity-game&&gameMusicKey=music";
    private static final String REMOTE_CONFIG_DEFAULTS = "level_cap=50&&welcome_text=hello";

    /** The game's current view's ID (0 at its start), which the offer panels follow. */
    public static volatile int view = 0;
    /** The game's spot (Conditions' spot ids: 0 menu ... 10 shop), which the offer panels ask for; -1: none. */
    public static volatile int spot = -1;
    /** The offer panels the game ships (getDefaultPanelsJSON), or null. */
    public static volatile JSONObject defaultPanels;
    /** What the offer panels handed the game to fulfil (fulfillDynamicIAPProduct), in order. */
    public static final List<Map<String, String>> fulfilled = new CopyOnWriteArrayList<>();

    private static volatile ExampleGame running;
    private static volatile Throwable failure;

    /** The game's batch; after a frame, its renderCalls tell how many draw calls the frame made. */
    public PolygonSpriteBatch batch;
    private OrthographicCamera camera;
    private volatile long frames;
    private volatile boolean disposed;

    @Override
    public void create() {
        final Application backend = Gdx.app;
        Gdx.app = (Application) Proxy.newProxyInstance(Application.class.getClassLoader(), new Class<?>[] {Application.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getType")) return Application.ApplicationType.Android;
                    try {
                        return method.invoke(backend, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
        // Local files are the app's own (its files folder), as on a phone.
        final Files backendFiles = Gdx.files;
        final String localPath = RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath() + File.separator;
        Gdx.files = (Files) Proxy.newProxyInstance(Files.class.getClassLoader(), new Class<?>[] {Files.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getLocalStoragePath")) return localPath;
                    if (method.getName().equals("local") || (method.getName().equals("getFileHandle") && args[1] == Files.FileType.Local)) {
                        return backendFiles.absolute(localPath + args[0]);
                    }
                    try {
                        return method.invoke(backendFiles, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
        ExtensionGDX.gameClientInterface = new ExtensionGameClientInterface() {
            /** The game's saved data (what readData and saveData keep), which the panels' remote assets read. */
            @Override
            public Map<String, String> getDataInMap() {
                Map<String, String> data = new HashMap<>();
                for (Map.Entry<String, ?> entry : Utility.getExtensionPrefs().getAll().entrySet()) {
                    data.put(entry.getKey(), String.valueOf(entry.getValue()));
                }
                return data;
            }

            @Override
            public GameViewInterface getCurrentView() {
                final int id = view;
                return new GameViewInterface() {
                    @Override
                    public int getID() {
                        return id;
                    }

                    @Override
                    public void deallocate() {
                    }
                };
            }

            @Override
            public int get_iap_pack_spot() {
                return spot;
            }

            @Override
            public JSONObject getDefaultPanelsJSON() {
                return defaultPanels;
            }

            @Override
            public void fulfillDynamicIAPProduct(HashMap<String, String> data) {
                fulfilled.add(data);
            }
        };
        ExtensionGDX.soundEnabled = true;
        // A fresh start: the layer counts as initialised once this start's deferred setup has run.
        ExtensionGDX.initStatics();
        ExtensionGDX.init();
        camera = new OrthographicCamera();
        camera.setToOrtho(true, ExtensionGDX.getGameScreenWidth(), ExtensionGDX.getGameScreenHeight());
        batch = new PolygonSpriteBatch();
        Gdx.input.setInputProcessor(this);
        running = this;
    }

    @Override
    public void render() {
        try {
            ExtensionGDX.glThreadUpdate(Thread.currentThread().getId());
            Gdx.gl.glClearColor(0, 0, 0, 1);
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
            camera.update();
            batch.setProjectionMatrix(camera.combined);
            batch.begin();
            try {
                ExtensionGDX.glThreadPaint(batch);
            } finally {
                batch.end();
            }
        } catch (Throwable t) {
            // The backend's thread would die silently; the test's waits report it.
            t.printStackTrace();
            failure = t;
        }
        frames++;
    }

    @Override
    public boolean touchDown(int x, int y, int pointer, int button) {
        return ExtensionGDX.pointerPressed(pointer, x, y);
    }

    @Override
    public boolean touchDragged(int x, int y, int pointer) {
        return ExtensionGDX.pointerDragged(pointer, x, y);
    }

    @Override
    public boolean touchUp(int x, int y, int pointer, int button) {
        return ExtensionGDX.pointerReleased(pointer, x, y);
    }

    @Override
    public boolean keyDown(int keycode) {
        return keycode == Input.Keys.BACK ? ExtensionGDX.onBackKey() : ExtensionGDX.keyPressed(keycode);
    }

    @Override
    public boolean keyUp(int keycode) {
        return ExtensionGDX.keyReleased(keycode);
    }

    @Override
    public void resize(int width, int height) {
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void dispose() {
        batch.dispose();
        disposed = true;
    }

    /**
     * Launches the app and the example game on the headless backend with a no-op GL; returns once the game's first
     * frame has run (the layer's deferred setup, Bitmap.initStatics and the panels, runs in it).
     */
    public static void start() throws InterruptedException {
        launchApp();
        Gdx.gl = Gdx.gl20 = NoOpGL.create();
        new HeadlessApplication(new ExampleGame(), new HeadlessApplicationConfiguration());
        runUntil(() -> running != null && running.frames > 0, 10000);
    }

    /** Ends the running game (its backend's loop stops, the game is disposed). */
    public static void stop() throws InterruptedException {
        final ExampleGame game = running;
        if (game == null) return;
        running = null;
        failure = null;
        Gdx.app.exit();
        runUntil(() -> game.disposed, 10000);
    }

    /** The running game: its batch, and its input (call those on the GL thread, as the backend does). */
    public static ExampleGame game() {
        return running;
    }

    /** Lets the game run that many more frames, the main thread running meanwhile. */
    public static void runFrames(int count) throws InterruptedException {
        final ExampleGame game = running;
        final long target = game.frames + count;
        runUntil(() -> game.frames >= target, 10000 + 50L * count);
    }

    /**
     * Runs Android's main thread (Start.runUntil) while the game runs its frames, until the condition holds; fails when
     * the time is up or a frame has thrown.
     */
    public static void runUntil(final BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        boolean held = Start.runUntil(() -> failure != null || condition.getAsBoolean(), timeoutMs);
        if (failure != null) throw new AssertionError("a frame of the example game failed", failure);
        if (!held) throw new AssertionError("not so after " + timeoutMs + " ms");
    }

    /** Makes the call on the GL thread before the next frame, as the game's own code runs, and returns its result. */
    @SuppressWarnings("unchecked")
    public static <T> T onGlThread(final Callable<T> call) throws Exception {
        final Object[] outcome = new Object[2];
        final CountDownLatch done = new CountDownLatch(1);
        Gdx.app.postRunnable(() -> {
            try {
                outcome[0] = call.call();
            } catch (Throwable t) {
                outcome[1] = t;
            }
            done.countDown();
        });
        runUntil(() -> done.getCount() == 0, 10000);
        if (outcome[1] instanceof Exception) throw (Exception) outcome[1];
        if (outcome[1] != null) throw (Error) outcome[1];
        return (T) outcome[0];
    }

    /**
     * What the cloud save hands the conflict view
     * (ExtensionGDX.changeView(ExtensionConstants.VIEW_IDS.CLOUD_SYNC_CONFLICT_VIEW, ...)) when the server reports data of
     * another device: the reply with each side's player info, and the upload info to resolve it with.
     */
    public static DictionaryKeyValueTyped<String, Object> cloudConflict(SendPrefsToCloudInfo sendPrefsInfo) {
        DictionaryKeyValueTyped<String, Object> userData = new DictionaryKeyValueTyped<>();
        userData.put("json", new JsonReader().parse("{\"status\":\"multipleDevicesDetected\",\"playerInfo\":{"
                + "\"currentData\":[{\"key\":\"Level\",\"value\":\"12\"},{\"key\":\"Coins\",\"value\":\"3400\"},{\"key\":\"Last Played\",\"value\":\"today\"}],"
                + "\"cloudData\":[{\"key\":\"Level\",\"value\":\"9\"},{\"key\":\"Coins\",\"value\":\"5100\"},{\"key\":\"Last Played\",\"value\":\"yesterday\"}]}}"));
        userData.put("sendPrefsInfo", sendPrefsInfo);
        return userData;
    }

    /**
     * README: the example game on LWJGL3 in a 1280x786 window (under xvfb-run), showing the cloud-save conflict prompt
     * for a second; then writes what the window shows to app/target/screenshot.png.
     */
    @Test
    public void screenshot() throws Exception {
        launchApp();
        final Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle("Example game");
        config.setWindowedMode(1280, 786);
        config.disableAudio(true);
        new Thread(() -> new Lwjgl3Application(new ExampleGame(), config), "LWJGL3").start();
        runUntil(() -> running != null && running.frames > 0, 30000);
        onGlThread(() -> {
            ExtensionGDX.changeView(ExtensionConstants.VIEW_IDS.CLOUD_SYNC_CONFLICT_VIEW, cloudConflict(new SendPrefsToCloudInfo()));
            return null;
        });
        runFrames(60);
        final File file = new File("target/screenshot.png").getAbsoluteFile();
        onGlThread(() -> {
            running.render();
            int width = Gdx.graphics.getBackBufferWidth();
            int height = Gdx.graphics.getBackBufferHeight();
            byte[] pixels = ScreenUtils.getFrameBufferPixels(0, 0, width, height, true);
            for (int i = 3; i < pixels.length; i += 4) pixels[i] = (byte) 255;
            Pixmap pixmap = new Pixmap(width, height, Pixmap.Format.RGBA8888);
            BufferUtils.copy(pixels, 0, pixmap.getPixels(), pixels.length);
            PixmapIO.writePNG(new FileHandle(file), pixmap, Deflater.DEFAULT_COMPRESSION, false);
            pixmap.dispose();
            return null;
        });
        System.out.println("screenshot: " + file);
        stop();
    }

    private static void launchApp() throws InterruptedException {
        UnityPlayer.clearSentMessages();
        Start.launch();
        UnityWrapper.initializeUnity(EXTENSION_KEYS, REMOTE_CONFIG_DEFAULTS);
        if (!Start.runUntil("OnExtensionInitialized", 30000)) throw new AssertionError("the extensions did not start");
    }

    /** Robolectric's runner, keeping LWJGL (native code) out of its sandbox so that it loads unchanged. */
    public static class KeepLwjglOutOfTheSandbox extends RobolectricTestRunner {
        public KeepLwjglOutOfTheSandbox(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.lwjgl.").build();
        }
    }
}
