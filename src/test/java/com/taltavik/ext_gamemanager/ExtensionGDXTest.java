package com.taltavik.ext_gamemanager;

import static com.unity3d.player.ExampleGame.game;
import static com.unity3d.player.ExampleGame.onGlThread;
import static com.unity3d.player.ExampleGame.runFrames;
import static com.unity3d.player.ExampleGame.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.badlogic.gdx.Input;
import com.android.billingclient.api.BillingClient;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.taltavik.DynamicPanels.CustomAdEventListener;
import com.taltavik.DynamicPanels.ExtensionIAPListener;
import com.taltavik.DynamicPanels.PanelManager;
import com.taltavik.riextensions.ExtensionConstants;
import com.taltavik.riextensions.admanager.AdManager;
import com.taltavik.riextensions.analytics.AnalyticsTest;
import com.taltavik.riextensions.cloudsync2.SendPrefsToCloudInfo;
import com.taltavik.riextensions.iap.IAPPurchase;
import com.unity3d.player.ExampleGame;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The libGDX layer as the example game hosts it in the launched app: its loop, a view and input, drawing, sounds, a
 * rewarded video and a purchase for the game.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtensionGDXTest {

    /** The Firebase stand-in's events before this start. */
    private int eventsBefore;

    @Before
    public void startTheGame() throws Exception {
        eventsBefore = AnalyticsTest.firebaseEvents().size();
        ExampleGame.start();
    }

    @After
    public void stopTheGame() throws Exception {
        ExampleGame.stop();
    }

    @Test
    public void theLoopRunsTheLayerEveryFrame() throws Exception {
        // The first update ran the deferred setup: bitmaps with the layer's font, and the panel system.
        assertTrue(ExtensionGDX.isInitialized());
        assertTrue(PanelManager.isInitialized);
        assertEquals(13, Bitmap.font.stringHeight());

        // Each update runs what was posted for the GL thread, and ticks the sounds: a 0.1 s sound ends after 6 frames.
        final AtomicLong ranOn = new AtomicLong();
        final AtomicInteger soundsEnded = new AtomicInteger();
        onGlThread(() -> {
            ExtensionGDX.postRunnable(() -> ranOn.set(Thread.currentThread().getId()));
            SoundManager.add(3, "sfx/click");
            SoundManager.get(3).setEventListener(new SoundEventListener() {
                @Override
                public void onSoundPlayEvent(Sound sound, long instanceID, int eventIndex) {
                }

                @Override
                public void onSoundComplete() {
                    soundsEnded.incrementAndGet();
                }
            }, 100);
            SoundManager.play(3, 1f, false, null);
            return null;
        });
        runUntil(() -> soundsEnded.get() == 1, 5000);
        assertEquals(ExtensionGDX.uiThreadID, ranOn.get());
        // Not a published build: the debug overlay is drawn over the game.
        assertEquals(1, (int) onGlThread(() -> game().batch.renderCalls));
    }

    @Test
    public void theCloudConflictPromptTakesATapOnAChoice() throws Exception {
        final SendPrefsToCloudInfo sendPrefsInfo = new SendPrefsToCloudInfo();
        onGlThread(() -> {
            ExtensionGDX.changeView(ExtensionConstants.VIEW_IDS.CLOUD_SYNC_CONFLICT_VIEW, ExampleGame.cloudConflict(sendPrefsInfo));
            return null;
        });
        // The prompt comes in (0.3 s of animation), then waits for a choice; the game's own updates halt meanwhile.
        runFrames(30);
        assertTrue(ExtensionGDX.haltUpdateLoop());
        // Drawn each frame: the prompt's skeleton and its card texts, then the overlay (three textures).
        assertEquals(3, (int) onGlThread(() -> game().batch.renderCalls));
        // Keys, the back key among them, are left to the game.
        assertFalse(onGlThread(() -> game().keyDown(Input.Keys.BACK)));
        assertFalse(onGlThread(() -> game().keyDown(Input.Keys.SPACE)));
        assertFalse(onGlThread(() -> game().keyUp(Input.Keys.SPACE)));

        // A press, a drag and a release on the first card's button (the data of this device).
        onGlThread(() -> {
            game().touchDown(480, 537, 0, 0);
            game().touchDragged(484, 538, 0);
            return game().touchUp(484, 538, 0, 0);
        });
        runUntil(() -> ExtensionGDX.currentView == null, 5000);
        assertEquals("device", sendPrefsInfo.dataSelectedToResolveConflict);

        // A view the game takes down is gone at once.
        assertNull(onGlThread(() -> {
            ExtensionGDX.changeView(ExtensionConstants.VIEW_IDS.CLOUD_SYNC_CONFLICT_VIEW, ExampleGame.cloudConflict(new SendPrefsToCloudInfo()));
            ExtensionGDX.removeView();
            return ExtensionGDX.currentView;
        }));
    }

    @Test
    public void bitmapsAtlasesFontsAndSounds() throws Exception {
        assertEquals(2, (int) onGlThread(() -> {
            Bitmap.loadPackage("donotdelete/userPromptCloudSyncSkeleton/skeleton");
            Bitmap button = new Bitmap("donotdelete/userPromptCloudSyncSkeleton/button_device");
            assertTrue(button.isFromPackage);
            assertEquals(176, button.getWidth());
            PolygonSpriteBatch batch = game().batch;
            batch.begin();
            Bitmap.drawBitmap(batch, button, 10, 10);
            Bitmap.font.drawString(batch, "Coins", 10, 40, 1f);
            batch.end();
            // One draw call for the atlas page, one for the font's.
            return batch.renderCalls;
        }));
        assertEquals(38, Bitmap.font.stringWidth("Coins"));

        // A sound id stands for its normalised path (sfx/coin.ogg); the game's sound is on.
        final AtomicLong instance = new AtomicLong(-2);
        onGlThread(() -> {
            SoundManager.add(7, "\\sfx\\coin");
            SoundManager.play(7, 1f, true, (id, instanceId) -> instance.set(instanceId));
            return null;
        });
        assertTrue(SoundManager.isLoaded(7));
        assertFalse(SoundManager.isLoaded(8));
        runUntil(() -> instance.get() != -2, 5000);
        assertTrue(SoundManager.isPlaying(7, instance.get()));
        SoundManager.stop(7, instance.get());
        assertFalse(SoundManager.isPlaying(7, instance.get()));

        // With the game's sound off, nothing plays.
        ExtensionGDX.soundEnabled = false;
        instance.set(-2);
        SoundManager.play(7, 1f, true, (id, instanceId) -> instance.set(instanceId));
        runFrames(5);
        assertEquals(-2, instance.get());
    }

    @Test
    public void aRewardedVideoRewardsTheGame() throws Exception {
        final AtomicInteger rewards = new AtomicInteger();
        final CustomAdEventListener listener = rewards::incrementAndGet;
        // No video is ready yet: the player is asked to try again later, and one is fetched.
        onGlThread(() -> {
            ExtensionGDX.showAd(listener, "shop");
            return null;
        });
        runUntil(() -> AdManager.isDownloaded("video1"), 20000);
        assertEquals("No Video", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        assertEquals(0, rewards.get());

        onGlThread(() -> {
            ExtensionGDX.showAd(listener, "shop");
            return null;
        });
        runUntil(() -> rewards.get() == 1, 20000);
    }

    @Test
    public void aPurchaseFailsUnpaidAndSucceedsWhenTheUserPays() throws Exception {
        BillingClient.registerProduct(BillingClient.ProductType.INAPP, "coins_100", "100 coins", "$0.99", 990000, "USD");
        final List<String> heard = new CopyOnWriteArrayList<>();
        ExtensionIAPListener listener = new ExtensionIAPListener() {
            @Override
            public void onIAPFinished(String productId, IAPPurchase purchase) {
                heard.add("finished " + productId);
            }

            @Override
            public void onIAPFailed(String productId) {
                heard.add("failed " + productId);
            }
        };
        // The app's start-up (billing connected) is over, as when a player first taps buy.
        AnalyticsTest.event(eventsBefore, "ri_ext_initialized", 30000);
        onGlThread(() -> {
            ExtensionGDX.makePayment("coins_100", listener, true);
            return null;
        });
        try {
            runUntil(() -> !heard.isEmpty(), 30000);
            assertEquals("[failed coins_100]", heard.toString());

            // The user pays this time.
            BillingClient.setUserPays(true);
            heard.clear();
            onGlThread(() -> {
                ExtensionGDX.makePayment("coins_100", listener, true);
                return null;
            });
            runUntil(() -> !heard.isEmpty(), 30000);
            assertEquals("[finished coins_100]", heard.toString());
        } finally {
            BillingClient.resetStore();
        }
    }
}
