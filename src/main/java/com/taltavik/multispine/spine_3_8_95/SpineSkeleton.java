/*
 * Wraps a Spine skeleton and its animation state so that playback is driven by integer hashes of
 * animation names. It counts repeat cycles and passes completion, interruption and timeline events
 * on to an AnimationEventListener. Each constructor builds the skeleton and state, then registers
 * a state listener whose complete and event callbacks feed Complete and Event. A caller runs
 * updateFrame each tick, which advances the state by a fixed 1/60 step, applies it, and reports
 * any pending completion. Timeline events whose float value is a key in spineEventDataTable start
 * or stop sounds, and instance ids reported back through onSoundPlayed are kept in
 * soundIDInstanceTable so they can be stopped later.
 */
package com.taltavik.multispine.spine_3_8_95;

import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.utils.Array;
import com.taltavik.ext_gamemanager.AnimationEventListener;
import com.taltavik.ext_gamemanager.Bitmap;
import com.taltavik.ext_gamemanager.Iterator;
import com.taltavik.ext_gamemanager.PlatformService;
import com.taltavik.ext_gamemanager.Point;
import com.taltavik.ext_gamemanager.Sound;
import com.taltavik.ext_gamemanager.SoundCallBack;
import com.taltavik.ext_gamemanager.SoundManager;
import com.taltavik.ext_gamemanager.assetbundles.AssetsBundleManager;
import com.taltavik.multispine.spine_3_8_95.esotericsoftware.spine.Animation;
import com.taltavik.multispine.spine_3_8_95.esotericsoftware.spine.AnimationState;
import com.taltavik.multispine.spine_3_8_95.esotericsoftware.spine.AnimationStateData;
import com.taltavik.multispine.spine_3_8_95.esotericsoftware.spine.Event;
import com.taltavik.multispine.spine_3_8_95.esotericsoftware.spine.Skeleton;
import com.taltavik.multispine.spine_3_8_95.esotericsoftware.spine.SkeletonData;
import com.taltavik.multispine.spine_3_8_95.esotericsoftware.spine.SkeletonJson;
import com.taltavik.multispine.spine_3_8_95.esotericsoftware.spine.SkeletonRenderer;
import com.taltavik.riextensions.analytics.analyticsri.collections.DictionaryKeyValueTyped;
import com.taltavik.riextensions.utilities.Debug;

public class SpineSkeleton implements SoundCallBack {
    /**
     * One renderer shared by every instance and by the static paint methods; each constructor
     * creates it if it is null, so a skeleton must exist before paint is called.
     */
    static SkeletonRenderer skeletonRenderer;
    /**
     * When true, _deallocateClass returns at once and clears nothing.
     */
    boolean blockDeallocation = false;
    /**
     * Set to true only by Complete when the last requested cycle ends, and reset to false by
     * setAnimation.
     */
    public boolean _isOnLastFrame;
    /**
     * Raised inside the Complete callback and cleared by updateFrame, which then notifies the
     * listener once per raise.
     */
    public boolean animationComplete;
    public boolean doUpdateWorldTransform;
    public AnimationState state;
    public AnimationStateData stateData;
    /**
     * Hash from PlatformService.getHashCode of the animation name, as compared in findAnimation;
     * it starts at 0.
     */
    public int currentAnimation;
    public String path;
    public TextureAtlas atlas;
    public SkeletonJson json;
    public Skeleton skeleton;
    /**
     * -1 means loop forever; any other value is the number of plays before completion is reported.
     */
    public int totalCyclesToComplete;

    /**
     * Number of completions of currentAnimation since the last setAnimation.
     */
    private int currentCycle;
    private AnimationEventListener animationEventListener;
    String latestAnim;

    /**
     * Multiplies the fixed 1/60 step in updateState; setTimeScale keeps it non-negative.
     */
    private float timeScale;
    private float deltaTime;
    boolean isLoaded = false;


    /**
     * Only the value under key 1 is read, in interrupted; every int in its rows is a sound hash
     * whose live instance is stopped when the animation changes.
     */
    private DictionaryKeyValueTyped<Integer, int[][]> soundExitBehaviourTable;
    /**
     * Keyed by the float value carried by a timeline event, which checkForSoundCreationEvents uses
     * to find the sound command.
     */
    public DictionaryKeyValueTyped<Float, SpineEventData> spineEventDataTable;
    private boolean allowCamShake;


    String fName;

    public static boolean disableKeyIssue;
    public SkeletonResources skeletonResourcesRef;


    public static void _deallocateStatic() {

    }

    /**
     * Delegates to the atlas and data constructor, then copies the shared tables; the sound
     * instance table exists only when an exit table is present, and checkForSoundCreationEvents
     * needs both before it does anything.
     */
    public SpineSkeleton(AnimationEventListener listener, SkeletonResources inSkeletonResources) {
        this(listener, inSkeletonResources.textureAtlas, inSkeletonResources.skeletonData);
        this.path = inSkeletonResources.resourcePath;
        this.soundExitBehaviourTable = inSkeletonResources.soundExitBehaviourTable;
        this.spineEventDataTable = inSkeletonResources.spineEventDataTable;
        this.skeletonResourcesRef = inSkeletonResources;
        if (this.soundExitBehaviourTable != null)
            this.soundIDInstanceTable = new DictionaryKeyValueTyped<>(this.soundExitBehaviourTable.size());
    }

    /**
     * Builds a fresh Skeleton and AnimationState over already loaded data, so several instances
     * can share one SkeletonData.
     */
    public SpineSkeleton(AnimationEventListener listener, TextureAtlas textureAtlas, SkeletonData skeletonData) {
        skeletonRenderer = getSkeletonRenderer();
        atlas = textureAtlas;
        skeleton = new Skeleton(skeletonData);
        // A negative Y scale mirrors the skeleton vertically.
        skeleton.setScaleY(-1f);

        stateData = new AnimationStateData(skeleton.getData());
        state = new AnimationState(stateData);

        state.addListener(new AnimationState.AnimationStateListener() {
            @Override
            public void start(AnimationState.TrackEntry trackEntry) {

            }

            @Override
            public void interrupt(AnimationState.TrackEntry trackEntry) {

            }

            @Override
            public void end(AnimationState.TrackEntry trackEntry) {

            }

            @Override
            public void dispose(AnimationState.TrackEntry trackEntry) {

            }

            @Override
            public void complete(AnimationState.TrackEntry trackEntry) {
                // Passes the finished animation's name hash; the -99 count is not read by
                // Complete.
                Complete(PlatformService.getHashCode(trackEntry.getAnimation().getName()), -99);
            }

            @Override
            public void event(AnimationState.TrackEntry trackEntry, Event event) {
                AnimationState.TrackEntry entryData = trackEntry;
                Event eventData = event;

                // Event receives the track index but reads only the event itself.
                Event(entryData.getTrackIndex(), eventData);
            }

        });

        // With both factors at 1, each updateState call advances the animation by 1/60 of a
        // second.
        timeScale = 1.0f;
        deltaTime = 1f;

        setEventListener(listener);
        allowCamShake = true;
        doUpdateWorldTransform = true;

    }


    /**
     * Trims one leading and one trailing slash, e.g. "/chars/hero/" becomes "chars/hero"; with a
     * null FName the last path segment "hero" is used, so "chars/hero/hero.atlas" and
     * "chars/hero/hero.json" are loaded.
     */
    public SpineSkeleton(String Path, String FName, float sc, AnimationEventListener listener) {
        if (Path.endsWith("/")) {
            Path = Path.substring(0,Path.length()-1);
        }
        if (Path.startsWith("/")) {
            Path = Path.substring(1);
        }
        path = Path;
        if (FName == null) {

            if (Path.lastIndexOf("/") == -1) {
                FName = Path;
            } else {
                FName = Path.substring(Path.lastIndexOf("/") + 1);
            }
        }
        fName = FName;
        skeletonRenderer = getSkeletonRenderer();
        atlas = Bitmap.loadTextuerAtlas(Path + "/" + fName + ".atlas");


        json = new SkeletonJson(atlas); // This loads skeleton JSON data, which is stateless.
        // Scales all bone and attachment values read from the JSON by sc.
        json.setScale(sc); // Set the scale of skeletal
        skeleton = new Skeleton(json.readSkeletonData(AssetsBundleManager.checkAndReturnFileHandle(Path + "/" + fName + ".json"))); // Create the models data from the JSON
        skeleton.setScaleY(-1f);
        stateData = new AnimationStateData(skeleton.getData());
        state = new AnimationState(stateData);

        state.addListener(new AnimationState.AnimationStateListener() {
            @Override
            public void start(AnimationState.TrackEntry trackEntry) {

            }

            @Override
            public void interrupt(AnimationState.TrackEntry trackEntry) {

            }

            @Override
            public void end(AnimationState.TrackEntry trackEntry) {

            }

            @Override
            public void dispose(AnimationState.TrackEntry trackEntry) {

            }

            @Override
            public void complete(AnimationState.TrackEntry trackEntry) {
                Complete(PlatformService.getHashCode(trackEntry.getAnimation().getName()), -99);
            }

            @Override
            public void event(AnimationState.TrackEntry trackEntry, Event event) {
                AnimationState.TrackEntry entryData = trackEntry;
                Event eventData = event;

                Event(entryData.getTrackIndex(), eventData);
            }

        });

        timeScale = 1.0f;
        deltaTime = 1f;

        setEventListener(listener);
        allowCamShake = true;
        doUpdateWorldTransform = true;

    }


    /**
     * Creates the shared renderer on first use, with premultiplied alpha turned off; later calls
     * return the same object.
     */
    private SkeletonRenderer getSkeletonRenderer() {
        if (skeletonRenderer == null) {
            skeletonRenderer = new SkeletonRenderer();
            skeletonRenderer.setPremultipliedAlpha(false);
        }
        return skeletonRenderer;
    }

    /**
     * The animation whose name PlatformService.getHashCode hashes to nameHash, or null.
     */
    private Animation findAnimation(int nameHash) {
        // Linear scan over all animations on each call; the first name whose hash matches wins.
        Array<Animation> animations = stateData.getSkeletonData().getAnimations();
        for (int i = 0; i < animations.size; i++)
            if (PlatformService.getHashCode(animations.get(i).getName()) == nameHash) return animations.get(i);
        return null;
    }

    /**
     * Clears the static renderer, which affects every instance, and drops this instance's sound
     * instance table.
     */
    public void _deallocateClass() {
        if (blockDeallocation) {
            return;
        }
        skeletonRenderer = null;
        soundIDInstanceTable = null;
        blockDeallocation = false;
    }

    /**
     * Sets the crossfade by name directly on the state data.
     */
    public void setMixingTime(String fromName, String toName, float time) {

        Animation a = stateData.getSkeletonData().findAnimation(fromName);
        stateData.setMix(fromName, toName, time);


    }

    /**
     * Looks both hashes up and passes the results on unchecked; setMixingTimeSafely is the variant
     * that returns when either lookup finds nothing.
     */
    public void setMixingTime(int fromAnim, int toAnim, float time) {
        Animation a = findAnimation(fromAnim);
        Animation b = findAnimation(toAnim);
        stateData.setMix(a, b, time);
    }

    public void setMixingTime(Animation fromAnim, Animation toAnim, float time) {
        stateData.setMix(fromAnim, toAnim, time);
    }

    /**
     * Returns silently if either hash matches no animation, so no mix is recorded in that case.
     */
    public void setMixingTimeSafely(int fromAnim, int toAnim, float time) {
        Animation a = findAnimation(fromAnim);
        if (a == null) {
            return;
        }
        Animation b = findAnimation(toAnim);
        if (b == null) {
            return;
        }
        stateData.setMix(a, b, time);
    }


    /**
     * Example: timeScale 2 and deltaTime 1 advance the state by 2/60 = 1/30 of a second per call.
     */
    public void updateState() {
        state.update(1.0f / 60f * timeScale * deltaTime);
    }

    private void setTime(float t, AnimationState.TrackEntry Anim) {

        Anim.setTrackTime(t);

    }

    public void applyState() {
        state.apply(skeleton);
    }

    public static void paint(PolygonSpriteBatch polygonSpriteBatch, Skeleton skeleton, Point pos) {
        paint(polygonSpriteBatch, skeleton, pos, false);

    }

    public static void paint(PolygonSpriteBatch polygonSpriteBatch, Skeleton skeleton, boolean flip) {
        paint(polygonSpriteBatch, skeleton, Point.Zero, flip);
    }

    public static void paint(PolygonSpriteBatch polygonSpriteBatch, Skeleton skeleton) {
        paint(polygonSpriteBatch, skeleton, Point.Zero, false);
    }

    /**
     * Translates the batch transform by pos, draws with the shared renderer, then translates back
     * by the same amount so the batch keeps its earlier transform.
     */
    public static void paint(PolygonSpriteBatch polygonSpriteBatch, Skeleton skeleton, Point pos, boolean flip) {
        polygonSpriteBatch.setTransformMatrix(polygonSpriteBatch.getTransformMatrix().translate(pos.x, pos.y, 0));
        skeletonRenderer.draw(polygonSpriteBatch, skeleton);
        polygonSpriteBatch.setTransformMatrix(polygonSpriteBatch.getTransformMatrix().translate(-pos.x, -pos.y, 0));
    }

    /**
     * Restarts only when a different animation is asked for, so calling this every frame with the
     * same hash lets it keep playing.
     */
    public void setAnimationDontInterrupt(int anim, boolean isLooping) {
        if (currentAnimation != anim) {
            setAnimation(anim, isLooping ? -1 : 1);
        }
    }


    public void setAnimation(String name, boolean isLooping) {
        setAnimation(PlatformService.getHashCode(name), isLooping);

    }

    public void setAnimation(String name, int times) {
        setAnimation(PlatformService.getHashCode(name), times);

    }

    public void setAnimation(int anim, boolean isLooping) {
        setAnimation(anim, isLooping ? -1 : 1);

    }

    public void setAnimation(int anim, boolean isLooping, int remainingCycles) {
        setAnimation(anim, isLooping ? -1 : 1);
    }

    /**
     * Stops each listed exit sound that still has a recorded instance and removes its entry, then
     * tells the listener the old and new animation hashes.
     */
    private void interrupted(int currentAnimation, int animCheck) {

        int[][] arrayToUse = null;
        if (soundExitBehaviourTable != null) {
            if (soundIDInstanceTable != null) {
                arrayToUse = soundExitBehaviourTable.get(1);
                for (int i = 0; i < arrayToUse.length; i++) {
                    for (int j = 0; j < arrayToUse[i].length; j++) {
                        Long fetchedInstanceId = soundIDInstanceTable.get(arrayToUse[i][j]);
                        if (fetchedInstanceId != null) {
                            SoundManager.stop(arrayToUse[i][j], fetchedInstanceId);

                            soundIDInstanceTable.remove(arrayToUse[i][j]);
                        }
                    }
                }

            }
        }

        if (animationEventListener != null) {
            animationEventListener.animationInterruptedOfSkeleton(currentAnimation, animCheck);
        }

    }

    /**
     * The world transform is computed before the state advances and is applied, so it reflects the
     * pose applied on the previous call; completion found during update is reported here rather
     * than inside the state callback.
     */
    public void updateFrame() {
        if (doUpdateWorldTransform) {

            skeleton.updateWorldTransform();

        }
        updateState();
        applyState();
        if (animationComplete) {
            animationComplete = false;

            if (animationEventListener != null) {
                animationEventListener.animationStateCompleteOfSkeleton(currentAnimation);
            }

        }


    }


    /**
     * Counts advances made by the throttled updateFrame and wraps to 0 once it goes past 30.
     */
    int frameCounter = 0;
    int frameTick;

    /**
     * Advances the animation only when frameTick has reached frameJumpInEvery; with 2, the first
     * two calls raise frameTick to 1 and 2 and the third advances, so the state moves once every
     * three calls, each time by a single 1/60 step, while the world transform updates on every
     * call.
     */
    public void updateFrame(int frameJumpInEvery) {
        skeleton.updateWorldTransform();
        if (frameTick >= frameJumpInEvery) {
            frameTick = 0;
            updateState();
            applyState();
            if (animationComplete) {
                animationComplete = false;

                if (animationEventListener != null) {
                    animationEventListener.animationStateCompleteOfSkeleton(currentAnimation);
                }


            }
            frameCounter++;
            if (frameCounter > 30) {
                frameCounter = 0;
            }

        } else {
            ++frameTick;
        }

    }

    /**
     * Negative values are taken as positive, e.g. -0.5 becomes 0.5, so this never reverses
     * playback.
     */
    public void setTimeScale(float scale) {
        timeScale = Math.abs(scale);
    }


    /**
     * Finite counts play non-looping, so each completion ends one play. With times 3, the first
     * and second completions restart the animation on track 0 and the third sets the flags.
     * Completions of other animations, or any completion while looping, are ignored, and
     * completions past the total change nothing but the counter.
     */
    public void Complete(int Anim, int times) {
        if (totalCyclesToComplete != -1 && Anim == currentAnimation) {
            currentCycle++;
            if (currentCycle < totalCyclesToComplete) {
                state.setAnimation(0, findAnimation(currentAnimation), false);

            } else if (currentCycle == totalCyclesToComplete) {
                animationComplete = true;
                _isOnLastFrame = true;
            }
        }

    }


    /**
     * Returns true when the event was handled as a sound command, which stops Event from passing
     * it to the listener. A zero value or an unknown key means no sound. STOP_SOUND stops every
     * listed sound that has a live instance. PLAY_SOUND picks one listed hash at random and plays
     * it once, or, when loopCount is -1, plays it looping unless its recorded instance is still
     * playing. Any other command returns false.
     */
    private boolean checkForSoundCreationEvents(float EventTime) {
        if (soundExitBehaviourTable == null || soundIDInstanceTable == null) {
            return false;
        }

        if (spineEventDataTable == null) {
            return false;
        }

        if (EventTime == 0) {
            return false;
        }

        if (!spineEventDataTable.containsKey(EventTime)) {
            return false;
        }

        SpineEventData soundPositionData = spineEventDataTable.get(EventTime);
        SpineEventData.Command command = soundPositionData.command;

        if (command == SpineEventData.Command.STOP_SOUND) {
            int[] spineSoundHashIDs = soundPositionData.soundPathHashIDs;
            for (int i = 0; i < spineSoundHashIDs.length; ++i) {

                Long fetchedInstanceId = soundIDInstanceTable.get(spineSoundHashIDs[i]);
                if (fetchedInstanceId != null) {
                    SoundManager.stop(spineSoundHashIDs[i], fetchedInstanceId);
                    soundIDInstanceTable.remove(spineSoundHashIDs[i]);
                }
            }
            return true;

        }

        float volume = soundPositionData.volume;
        if (command == SpineEventData.Command.PLAY_SOUND && soundPositionData.loopCount != -1) {
            int random = PlatformService.nextInt(soundPositionData.soundPathHashIDs.length);
            // The instance id, if any, reaches the table through onSoundPlayed because this object
            // is passed as the callback.
            SoundManager.playSoundOnEvent(soundPositionData.soundPathHashIDs[random], volume, false, "ONCE SPINE SOUND from , path: ", this);
            return true;

        } else if (command == SpineEventData.Command.PLAY_SOUND && soundPositionData.loopCount == -1) {
            int random = PlatformService.nextInt(soundPositionData.soundPathHashIDs.length);
            int soundPositionSound = soundPositionData.soundPathHashIDs[random];

            Long fetchedInstanceId = soundIDInstanceTable.get(soundPositionSound);
            if (fetchedInstanceId != null) {
                if (SoundManager.isPlaying(soundPositionSound, fetchedInstanceId)) {
                    return true;
                }
            }
            SoundManager.playSoundOnEvent(soundPositionSound, volume, true, null, this);
            return true;

        }

        return false;
    }


    public DictionaryKeyValueTyped<Integer, Long> soundIDInstanceTable;


    /**
     * Removes entries through the iterator so the table is not changed behind the loop.
     */
    public void stopAllSounds() {
        if (soundIDInstanceTable == null) return;

        Iterator<Integer> iterator = soundIDInstanceTable.getIterator();
        while (iterator.moveNext()) {
            Integer soundPathID = iterator.currentElement();

            Long fetchedInstanceId = soundIDInstanceTable.get(soundPathID);
            if (fetchedInstanceId != null) {
                SoundManager.stop(soundPathID, fetchedInstanceId);
                iterator.removeCurrentElement();
            }
        }
    }

    /**
     * Only logs recorded instances that are still playing and does not change the table.
     */
    public void printCurrentlyLoopingSounds() {
        if (soundIDInstanceTable == null) return;

        Iterator<Integer> iterator = soundIDInstanceTable.getIterator();
        while (iterator.moveNext()) {
            Integer soundPathID = iterator.currentElement();

            Sound sound = SoundManager.get(soundPathID);
            Long fetchedInstanceId = soundIDInstanceTable.get(soundPathID);
            if (fetchedInstanceId != null) {
                if (sound != null && sound.isPlaying(fetchedInstanceId)) {
                    Debug.print("LOOPED SPINE SOUND from , path: " + sound.path, Debug.SOUND);
                }
            }

        }
    }

    /**
     * An id of -1 is not recorded; otherwise the latest instance replaces any earlier one stored
     * for the same sound hash.
     */
    @Override
    public void onSoundPlayed(int soundHashID, long sID) {
        if (sID != -1)
            soundIDInstanceTable.put(soundHashID, sID);
    }

    /**
     * The event's float value doubles as the sound table key; its int and string values go to the
     * listener only when no sound command took the event.
     */
    public void Event(int entry, Event event) {

        Event eventData = event;

        float eventTime = eventData.getFloat();
        if (checkForSoundCreationEvents(eventTime)) {//did the event play sound
            return;
        }
        if (animationEventListener != null) {
            animationEventListener.animationEventOfSkeleton(eventData.getInt(), eventTime, eventData.getString());
        }

    }


    /**
     * Releases the shared resources and the atlas, then drops the references, so any later call
     * that uses state or skeleton throws a NullPointerException.
     */
    public void dispose() {
        if (skeletonResourcesRef != null) {
            skeletonResourcesRef.dispose();
        }
        if (atlas != null) {
            atlas.dispose();
        }
        state = null;
        stateData = null;
        skeleton = null;
        json = null;
        atlas = null;
    }

    /**
     * Reads track 0 only, which is the only track setAnimation uses.
     */
    public float getEndTime() {
        AnimationState.TrackEntry firstTrackEntry = state.getCurrent(0);
        if (firstTrackEntry == null) {
            throw new RuntimeException("Set animation needs to be called before getting time");
        } else {
            return firstTrackEntry.getAnimationEnd();
        }
    }

    public float getTime() {
        AnimationState.TrackEntry firstTrackEntry = state.getCurrent(0);
        if (firstTrackEntry == null) {
            throw new RuntimeException("Set animation needs to be called before getting time");
        } else {
            return firstTrackEntry.getAnimationTime();
        }
    }

    /**
     * Maps time linearly onto a frame range, e.g. time 0.5 of a 2 second animation with cycleEnd
     * 60 gives frame 15.
     */
    public float getCurrentFrame(float cycleEnd) {
        AnimationState.TrackEntry firstTrackEntry = state.getCurrent(0);
        if (firstTrackEntry == null) {
            throw new RuntimeException("Set animation needs to be called before setting frame");
        }
        // time to frame
        float animationEnd = firstTrackEntry.getAnimationEnd();
        return getTime() * cycleEnd / animationEnd;
    }

    public void setListener(AnimationEventListener asl) {
        setEventListener(asl);
    }

    /**
     * The inverse of getCurrentFrame, e.g. frame 30 of 60 in a 2 second animation sets the track
     * time to 1.0.
     */
    public void setFrame(float toFrame, float cycleEnd) {
        AnimationState.TrackEntry firstTrackEntry = state.getCurrent(0);
        if (firstTrackEntry == null) {
            throw new RuntimeException("Set animation needs to be called before setting frame");
        } else {
            // toFrame to time :
            setTime(toFrame * firstTrackEntry.getAnimationEnd() / cycleEnd, firstTrackEntry);
        }
    }

    public void setDefaultMixingTime(float mixingTime) {
        stateData.setDefaultMix(mixingTime);
    }


    /**
     * The old animation is reported as interrupted only when the hash changes, so replaying the
     * same animation keeps its exit sounds. Track 0 loops only for times -1; otherwise Complete
     * replays it. currentAnimation and the counters are updated before playback starts, so an
     * unknown hash still becomes current, and the IllegalArgumentException that this may raise is
     * logged instead of thrown.
     */
    public void setAnimation(int completeAni, int times) {
        if (currentAnimation != completeAni) {
            interrupted(currentAnimation, completeAni);
        }
        this.currentAnimation = completeAni;
        totalCyclesToComplete = times;
        currentCycle = 0;
        try {
            this._isOnLastFrame = false;
            if (state != null && skeleton != null) {
                state.setAnimation(0, findAnimation(currentAnimation), totalCyclesToComplete == -1);
            }
        } catch (IllegalArgumentException exception) {
            Debug.print("ANIM: " + PlatformService.getString(completeAni) + " NOT FOUND IN entity: " + " , skeleton path: " + path);
        }
    }

    public void deallocate() {

    }

    public void setTime(float time) {
        AnimationState.TrackEntry firstTrackEntry = state.getCurrent(0);
        if (firstTrackEntry == null) {
            throw new RuntimeException("Set animation needs to be called before setting time");
        } else {
            setTime(time, firstTrackEntry);
        }
    }

    /**
     * Turns the current hash back into a string through PlatformService.getString.
     */
    public String getCurrentAnim() {
        return PlatformService.getString(currentAnimation);
    }

    /**
     * Also stores the listener's simple class name in latestAnim.
     */
    public void setEventListener(AnimationEventListener listener) {
        animationEventListener = listener;
        if (animationEventListener != null) {
            this.latestAnim = animationEventListener.getClass().getSimpleName();
        }


    }

    /**
     * Returns -1 when either hash matches no animation; otherwise returns the mix time stored in
     * the state data.
     */
    public float getMix(int animA, int animB) {
        Animation a = findAnimation(animA);
        if (a == null) {
            return -1;
        }
        Animation b = findAnimation(animB);
        if (b == null) {
            return -1;
        }
        return stateData.getMix(a, b);

    }

    public float getTimeScale() {
        return timeScale;
    }

    /**
     * Extra multiplier for each updateState step, applied together with timeScale.
     */
    public void setDeltaTime(float deltaTime) {
        this.deltaTime = deltaTime;
    }

    public void turnOffCamShake() {
        allowCamShake = false;
    }
}
