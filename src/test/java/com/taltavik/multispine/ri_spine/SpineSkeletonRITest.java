package com.taltavik.multispine.ri_spine;

import static com.unity3d.player.ExampleGame.game;
import static com.unity3d.player.ExampleGame.onGlThread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.math.Matrix4;
import com.taltavik.ext_gamemanager.PlatformService;
import com.taltavik.ext_gamemanager.Point;
import com.taltavik.ext_gamemanager.SoundManager;
import com.unity3d.player.ExampleGame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A skeleton of each Spine runtime in the example game: loaded, its animation set, updated and drawn frame by frame;
 * its sound events (555 plays a sound, 556 stops it) reach SoundManager. The skeletons under
 * src/test/resources/spine_versions hold one region and two animations, "loop" (a looping sound starts) and "stop".
 */
@RunWith(RobolectricTestRunner.class)
public class SpineSkeletonRITest {

    @Before
    public void startTheGame() throws Exception {
        ExampleGame.start();
    }

    @After
    public void stopTheGame() throws Exception {
        ExampleGame.stop();
    }

    @Test
    public void eachRuntimeAnimatesDrawsAndSoundsItsSkeleton() throws Exception {
        final int sound = PlatformService.getHashCode("sfx/hit.ogg");
        for (final String folder : new String[] {"json_3_2_01", "json_3_5_51", "json_3_8_95", "json_4_1_19"}) {
            final SpineSkeletonRI skeleton = onGlThread(() -> new SpineSkeletonRI(null, new SkeletonResourcesRI("spine_versions/" + folder, 1f)));
            assertTrue(folder, SoundManager.isLoaded(sound));

            onGlThread(() -> {
                skeleton.setAnimation("loop", false);
                return null;
            });
            assertEquals(folder, PlatformService.getHashCode("loop"), skeleton.currentAnimation());
            playUntil(folder, skeleton, true);
            onGlThread(() -> {
                skeleton.setAnimation("stop", false);
                return null;
            });
            playUntil(folder, skeleton, false);

            // Painted at a point: the batch is moved there while the skeleton is drawn.
            float drawnAtX = onGlThread(() -> {
                final float[] x = {0};
                PolygonSpriteBatch batch = new PolygonSpriteBatch() {
                    @Override
                    public void draw(Texture texture, float[] vertices, int offset, int count, short[] triangles, int trianglesOffset, int trianglesCount) {
                        x[0] = getTransformMatrix().val[Matrix4.M03];
                        super.draw(texture, vertices, offset, count, triangles, trianglesOffset, trianglesCount);
                    }
                };
                batch.begin();
                SpineSkeletonRI.paint(batch, skeleton.skeleton, new Point(40, 0));
                batch.end();
                batch.dispose();
                return x[0];
            });
            assertEquals(folder, 40f, drawnAtX, 0f);
        }
    }

    /** Updates and draws the skeleton a frame at a time, as a view does, until its sound plays (or has stopped). */
    private static void playUntil(String folder, final SpineSkeletonRI skeleton, boolean playing) throws Exception {
        final int sound = PlatformService.getHashCode("sfx/hit.ogg");
        for (int frame = 0; SoundManager.get(sound).isPlaying != playing; frame++) {
            assertTrue(folder + ": the sound did not " + (playing ? "start" : "stop"), frame < 60);
            int drawCalls = onGlThread(() -> {
                PolygonSpriteBatch batch = game().batch;
                skeleton.updateFrame();
                batch.begin();
                SpineSkeletonRI.paint(batch, skeleton.skeleton);
                batch.end();
                return batch.renderCalls;
            });
            assertEquals(folder, 1, drawCalls);
        }
    }
}
