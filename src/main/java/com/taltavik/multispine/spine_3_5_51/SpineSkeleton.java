/*
 * Wraps one Spine skeleton and its animation state. It drives playback by animation-name hashes,
 * counts repeat cycles, and turns Spine events into sound plays, sound stops and listener
 * callbacks. Callers pick an animation with setAnimation, then call updateFrame each frame; that
 * advances the state by a fixed step scaled by timeScale and deltaTime and reports finished runs.
 * The state listener routes Spine completions into Complete and events into Event. Event looks up
 * the event's float value in spineEventDataTable, and sound instance ids come back through
 * onSoundPlayed into soundIDInstanceTable. The static paint methods draw with one renderer shared
 * by all instances.
 */
package com.taltavik.multispine.spine_3_5_51;

import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.utils.Array;
import com.taltavik.ext_gamemanager.AnimationEventListener;
import com.taltavik.ext_gamemanager.Bitmap;
import com.taltavik.ext_gamemanager.GameManagerUtility;
import com.taltavik.ext_gamemanager.Iterator;
import com.taltavik.ext_gamemanager.PlatformService;
import com.taltavik.ext_gamemanager.Point;
import com.taltavik.ext_gamemanager.Sound;
import com.taltavik.ext_gamemanager.SoundCallBack;
import com.taltavik.ext_gamemanager.SoundManager;
import com.taltavik.ext_gamemanager.assetbundles.AssetsBundleManager;
import com.taltavik.multispine.spine_3_5_51.esotericsoftware.spine.Animation;
import com.taltavik.multispine.spine_3_5_51.esotericsoftware.spine.AnimationState;
import com.taltavik.multispine.spine_3_5_51.esotericsoftware.spine.AnimationStateData;
import com.taltavik.multispine.spine_3_5_51.esotericsoftware.spine.Event;
import com.taltavik.multispine.spine_3_5_51.esotericsoftware.spine.Skeleton;
import com.taltavik.multispine.spine_3_5_51.esotericsoftware.spine.SkeletonData;
import com.taltavik.multispine.spine_3_5_51.esotericsoftware.spine.SkeletonJson;
import com.taltavik.multispine.spine_3_5_51.esotericsoftware.spine.SkeletonMeshRenderer;
import com.taltavik.multispine.spine_3_5_51.esotericsoftware.spine.SkeletonRenderer;
import com.taltavik.riextensions.analytics.analyticsri.collections.DictionaryKeyValueTyped;
import com.taltavik.riextensions.utilities.Debug;

public class SpineSkeleton implements SoundCallBack{
    public static boolean disableKeyIssue = false;
    /**
     * Holds the hash of the current animation name from PlatformService.getHashCode. It starts at
     * 0, so the first setAnimation with a nonzero hash counts as an interruption from 0.
     */
    public int currentAnimation;
    /**
     * -1 means loop forever. A positive n means play n times, with Complete restarting the
     * animation between cycles.
     */
    public int totalCyclesToComplete;
    public boolean _isOnLastFrame;
    public boolean playSoundsFromSpine = true;
    public TextureAtlas atlas;
    public Skeleton skeleton;
    public AnimationStateData stateData;
    public AnimationState state;
    public SkeletonJson json;
    public boolean doUpdateWorldTransform;
    public String path;
    public DictionaryKeyValueTyped<Float, SpineEventData> spineEventDataTable;
    public SkeletonResources skeletonResourcesRef;
    public DictionaryKeyValueTyped<Integer, Long> soundIDInstanceTable; //hashCode, key value map of current Looping sounds with their instance
    public boolean animationComplete;
    int frameSkipCounter;
    String latestAnim;
    String fName;
    boolean blockDeallocation = false;
    private int currentCycle;
    /**
     * Multiplier on the 1/60 s step in updateState. setTimeScale stores its absolute value here.
     */
    private float timeScale;
    /**
     * Second multiplier on the same step, set by setDeltaTime.
     */
    private float deltaTime;
    private AnimationEventListener animationEventListener;
    boolean isLoaded = false;
    /**
     * Shared from SkeletonResources. The entry under key 1 lists the sound keys that are stopped
     * when the animation changes.
     */
    private DictionaryKeyValueTyped<Integer, int[][]> soundExitBehaviourTable;
    private boolean allowCamShake;
    int frameCounter = 0;
    /**
     * One renderer is shared by every instance and by the static paint methods.
     * getSkeletonRenderer creates it lazily.
     */
    static SkeletonRenderer skeletonRenderer;

    //region Contructors
    public SpineSkeleton(AnimationEventListener listener, TextureAtlas atlas, SkeletonData skeletonData) {

        skeletonRenderer = getSkeletonRenderer();

        this.atlas = atlas;
        skeleton = new Skeleton(skeletonData);
        skeleton.setFlipY(true);

        stateData = new AnimationStateData(skeleton.getData());
        state = new AnimationState(stateData);
        // Completions and events from any track are routed into Complete and Event; the other
        // callbacks do nothing.
        state.addListener(new AnimationState.AnimationStateListener() {
            @Override
            public void start(AnimationState.TrackEntry entry) {

            }

            @Override
            public void interrupt(AnimationState.TrackEntry entry) {

            }

            @Override
            public void end(AnimationState.TrackEntry entry) {
            }

            @Override
            public void dispose(AnimationState.TrackEntry entry) {

            }

            @Override
            public void complete(AnimationState.TrackEntry entry) {
                // Complete does not read its trackIndex, so -99 is passed.
                Complete(PlatformService.getHashCode(entry.getAnimation().getName()), -99);
            }

            @Override
            public void event(AnimationState.TrackEntry entry, Event event) {
                Event(entry.getTrackIndex(), event);
            }
        });

        timeScale = 1.0f;
        // With timeScale 1 and deltaTime 1, each updateState advances exactly one 1/60 s step.
        deltaTime = 1;
        setEventListener(listener);
        allowCamShake = true;
        doUpdateWorldTransform = true;

    }

    public SpineSkeleton(AnimationEventListener listener, SkeletonResources _skeletonResourceRef) {
        this(listener, _skeletonResourceRef.textureAtlas, _skeletonResourceRef.skeletonData);
        path = _skeletonResourceRef.resourcePath;
        soundExitBehaviourTable = _skeletonResourceRef.soundExitBehaviourTable;
        spineEventDataTable = _skeletonResourceRef.spineEventDataTable;
        skeletonResourcesRef = _skeletonResourceRef;
        // Sound tracking needs both tables. Without an exit-behaviour table, soundIDInstanceTable
        // stays null and event sounds, interrupt stops and stopAllSounds are all skipped.
        if(soundExitBehaviourTable!=null) {
            soundIDInstanceTable = new DictionaryKeyValueTyped<>(soundExitBehaviourTable.size());
        }
    }

    public SpineSkeleton(AnimationEventListener listener, SkeletonResources resources, boolean onDemand) {
        this(listener, resources);
    }

    public SpineSkeleton(String path, String fName, float scale, AnimationEventListener listener) {

        // Trims one leading and one trailing slash so the file paths below join with exactly one
        // separator; e.g. "/anims/hero/" becomes "anims/hero".
        if (path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
        if (path.startsWith("/"))
            path = path.substring(1);

        this.path = path;

        // Without fName the last path segment is used, so "anims/hero" loads anims/hero/hero.atlas
        // and anims/hero/hero.json.
        if (fName == null) {
            if (path.lastIndexOf("/") == -1) {
                fName = path;
            } else {
                fName = path.substring(path.lastIndexOf("/") + 1);
            }
        }

        this.fName = fName;
        skeletonRenderer = getSkeletonRenderer();

        atlas = Bitmap.loadTextuerAtlas(path + "/" + this.fName + ".atlas");
        json = new SkeletonJson(atlas);
        // The scale must be set before readSkeletonData, because SkeletonJson applies it while
        // reading bone and attachment values.
        json.setScale(scale);
        SkeletonData skeletonData = json.readSkeletonData(AssetsBundleManager.checkAndReturnFileHandle(path + "/" + this.fName + ".json"));
        skeleton = new Skeleton(skeletonData);
        skeleton.setFlipY(true);

        stateData = new AnimationStateData(skeleton.getData());
        state = new AnimationState(stateData);

        // Routes callbacks the same way as the resource constructor. This path sets no sound
        // tables, so skeletons built here play no event sounds.
        state.addListener(new AnimationState.AnimationStateListener() {

            @Override
            public void start(AnimationState.TrackEntry entry) {

            }

            @Override
            public void interrupt(AnimationState.TrackEntry entry) {

            }

            @Override
            public void end(AnimationState.TrackEntry entry) {
            }

            @Override
            public void dispose(AnimationState.TrackEntry entry) {

            }

            @Override
            public void complete(AnimationState.TrackEntry entry) {

                Complete(PlatformService.getHashCode(entry.getAnimation().getName()), -99);
            }

            @Override
            public void event(AnimationState.TrackEntry entry, Event event) {

                Event(entry.getTrackIndex(), event);
            }
        });

        timeScale = 1.0f;
        deltaTime = 1;
        setEventListener(listener);
        allowCamShake = true;
        doUpdateWorldTransform = true;
    }
    //endregion

    public static void _deallocateStatic() {
    }

    /**
     * Creates the shared renderer once, with premultiplied alpha off. Later calls return the same
     * object until _deallocateClass clears it.
     */
    private SkeletonRenderer getSkeletonRenderer() {
        if (skeletonRenderer == null) {
            skeletonRenderer = new SkeletonMeshRenderer();
            skeletonRenderer.setPremultipliedAlpha(false);
        }
        return skeletonRenderer;
    }

    /**
     * Draws the skeleton moved by offset, through the batch's transform.
     */
    private static void draw(PolygonSpriteBatch polygonSpriteBatch, Skeleton _skeleton, Point offset) {
        // Adds the offset to the batch transform and subtracts it again after drawing, so later
        // draws through the same batch are not shifted. For example, an offset of (10, 5) moves
        // only this skeleton.
        polygonSpriteBatch.setTransformMatrix(polygonSpriteBatch.getTransformMatrix().translate(offset.x, offset.y, 0));
        skeletonRenderer.draw(polygonSpriteBatch, _skeleton);
        polygonSpriteBatch.setTransformMatrix(polygonSpriteBatch.getTransformMatrix().translate(-offset.x, -offset.y, 0));
    }

    /**
     * The animation whose name PlatformService.getHashCode hashes to nameHash, or null.
     */
    private Animation findAnimation(int nameHash) {
        // Scans linearly and hashes each name on every call. If two names share a hash, the first
        // match wins.
        Array<Animation> animations = stateData.getSkeletonData().getAnimations();
        for (int i = 0; i < animations.size; i++)
            if (PlatformService.getHashCode(animations.get(i).getName()) == nameHash) return animations.get(i);
        return null;
    }

    /**
     * The static paint overloads need skeletonRenderer to exist, meaning at least one instance
     * must have been constructed since the last _deallocateClass.
     */
    public static void paint(PolygonSpriteBatch polygonSpriteBatch, Skeleton _skeleton) {
        skeletonRenderer.draw(polygonSpriteBatch, _skeleton);
    }

    public static void paint(PolygonSpriteBatch polygonSpriteBatch, Skeleton _skeleton, Point drawPoint) {
        draw(polygonSpriteBatch, _skeleton, drawPoint);
    }

    public static void paint(PolygonSpriteBatch polygonSpriteBatch, Skeleton _skeleton, boolean flipFlag) {
        skeletonRenderer.draw(polygonSpriteBatch, _skeleton);
    }

    public static void paint(PolygonSpriteBatch polygonSpriteBatch, Skeleton _skeleton, Point drawPoint, boolean flipFlag) {
        draw(polygonSpriteBatch, _skeleton, drawPoint);
    }

    /**
     * Stops the sounds listed for exit behaviour 1 and notifies the listener that the animation was interrupted.
     */
    private void interrupted(int oldAnimation, int newAnimation) {
        if (soundExitBehaviourTable != null && soundIDInstanceTable != null) {
            // Each row lists sound keys. Any key with a recorded instance is stopped and dropped
            // from soundIDInstanceTable, so a later loop event can start it anew.
            int[][] stoppedAnimations = soundExitBehaviourTable.get(1);
            for (int i = 0; i < stoppedAnimations.length; i++) {
                for (int j = 0; j < stoppedAnimations[i].length; j++) {
                    Long instanceID = soundIDInstanceTable.get(stoppedAnimations[i][j]);
                    if (instanceID != null) {
                        SoundManager.stop(stoppedAnimations[i][j], instanceID);
                        soundIDInstanceTable.remove(stoppedAnimations[i][j]);
                    }
                }
            }
        }

        if (animationEventListener != null) {
            animationEventListener.animationInterruptedOfSkeleton(oldAnimation, newAnimation);
        }
    }

    public void setAnimation(String animationName, int loop) {
        setAnimation(PlatformService.getHashCode(animationName), loop);
    }

    public void setAnimation(String animationName, boolean loop) {
        setAnimation(PlatformService.getHashCode(animationName), loop);
    }

    public void setAnimation(int animationName, boolean loop) {
        setAnimation(animationName, loop ? -1 : 1);
    }

    public void setAnimation(int animationName, int totalCyclesToComplete) {
        // Only a change of hash counts as an interruption. Setting the same animation again
        // restarts it without stopping sounds or notifying the listener.
        if (currentAnimation != animationName)
            interrupted(currentAnimation, animationName);

        currentAnimation = animationName;
        this.totalCyclesToComplete = totalCyclesToComplete;
        // Resets the cycle count; with totalCyclesToComplete 3, the animation plays three times
        // before animationComplete is set.
        currentCycle = 0;
        try {
            _isOnLastFrame = false;
            // Only -1 asks Spine to loop; a positive count plays once per call, and Complete
            // replays it. An unmatched hash makes findAnimation return null, which the state
            // rejects with IllegalArgumentException.
            state.setAnimation(0, findAnimation(animationName), totalCyclesToComplete == -1);
        } catch (IllegalArgumentException e) {
            Debug.print("ANIM: " + PlatformService.getString(animationName) + " NOT FOUND IN entity:  , skeleton path: " + path);
            // Rethrows with the readable animation name and the skeleton, after logging the
            // resource path.
            throw new IllegalArgumentException("Animation not found: " + PlatformService.getString(animationName) + " in " + skeleton);
        }
    }

    public void Complete(int animationName, int trackIndex) {

        // Looping animations never count cycles, so they never raise animationComplete.
        if (totalCyclesToComplete != -1) {
            // Ignores completions reported for any animation other than the current one.
            if (animationName == currentAnimation) {

                // Trace for totalCyclesToComplete 2: the first completion makes currentCycle 1 and
                // replays; the second makes it 2, sets both flags and does not replay.
                currentCycle++;
                if (currentCycle < totalCyclesToComplete)
                    state.setAnimation(0, findAnimation(currentAnimation), false);
                else if (currentCycle == totalCyclesToComplete) {
                    // Only sets a flag here; updateFrame reports it to the listener on its next
                    // call.
                    animationComplete = true;
                    _isOnLastFrame = true;
                }
            }
        }
    }

    public void Event(int trackIndex, Event event) {

        // The event's float value identifies it: it is the key into spineEventDataTable, and 0
        // means no entry.
        float time = event.getFloat();

        if (time == 783 || time == 786 || time == 784 || time == 785) {  //reserved event codes, ignored here
            return;
        } else if (time == 787) {
            return;
        } else {
            // Handles sound commands here. The event is still passed to the listener afterwards
            // unless its entry starts slow motion.
            if (soundExitBehaviourTable != null && soundIDInstanceTable != null && event.getFloat() != 0) {
                checkForSoundCreationEvents(event.getInt(), event.getFloat(), event.getString());
            }
        }

        // Events whose entry is START_SLOW_MOTION stop here and never reach the listener.
        if (slowMotionEvent(time))
            return;

        if (animationEventListener != null) {
            animationEventListener.animationEventOfSkeleton(event.getInt(), time, event.getString());
        }
    }

    /**
     * Returns true only when the float value has an entry with command START_SLOW_MOTION; a null
     * table or a value of 0 gives false.
     */
    private boolean slowMotionEvent(float _time) {
        if (spineEventDataTable == null || _time == 0)
            return false;

        if (spineEventDataTable.containsKey(_time)) {
            if (spineEventDataTable.get(_time).command == SpineEventData.Command.START_SLOW_MOTION)
                return true;
        }
        return false;
    }

    private void checkForSoundCreationEvents(int eventInt, float time, String name) {
        // When playSoundsFromSpine is off, play and stop commands are both dropped.
        if (!playSoundsFromSpine) return;
        SpineEventData spineEventData = spineEventDataTable.get(time);
        if (spineEventData != null && spineEventData.command == SpineEventData.Command.PLAY_SOUND && soundIDInstanceTable != null) {

            // Probability 1 always plays; otherwise a roll above the probability skips. With 0.25,
            // a roll of 0.6 skips and 0.1 plays.
            if (spineEventData.probability != 1 && PlatformService.nextFloat(0, 1) > spineEventData.probability)
                return;

            // randomOnce always takes the first key; otherwise nextInt picks one of
            // soundPathHashIDs.
            int pos = spineEventData.randomOnce ? 0 : PlatformService.nextInt(spineEventData.soundPathHashIDs.length);
            int key = spineEventData.soundPathHashIDs[pos];
            // Only loopCount 1 and -1 play anything; other counts do nothing.
            if (spineEventData.loopCount == 1) {//play once
                // Passing this as the callback lets onSoundPlayed record the instance id, for
                // one-shot sounds as well.
                SoundManager.playSoundOnEvent(key, spineEventData.volume, false, "ONCE SPINE SOUND from , path: ", this);

            } else if (spineEventData.loopCount == -1) {//loop

                Long instanceID = soundIDInstanceTable.get(key);
                // A looping sound still playing under this key is not started twice. A recorded
                // instance that has finished is replaced by a new play.
                if (instanceID != null) {//sound is already playing
                    if (SoundManager.isPlaying(key, instanceID)) {
                        return;
                    }
                }

                SoundManager.playSoundOnEvent(key, spineEventData.volume, true, null, this);
            }
        } else if (spineEventData != null && spineEventData.command == SpineEventData.Command.STOP_SOUND && soundIDInstanceTable != null) {
            // Stops each listed key that has a recorded instance and forgets it; keys with no
            // record are skipped.
            int[] stoppableSounds = spineEventData.soundPathHashIDs;
            for (int i = 0; i < stoppableSounds.length; i++) {
                Long instanceID = soundIDInstanceTable.get(stoppableSounds[i]);
                if (instanceID != null) {
                    SoundManager.stop(stoppableSounds[i], instanceID);
                    soundIDInstanceTable.remove(stoppableSounds[i]);
                }
            }

        }
    }

    /**
     * Afterwards state, skeleton and atlas are null, so update, time and mix methods must not be
     * called on this instance again.
     */
    public void dispose() {
        if (skeletonResourcesRef != null)
            skeletonResourcesRef.dispose();
        if (atlas != null) atlas.dispose();
        state = null;
        stateData = null;
        skeleton = null;
        json = null;
        atlas = null;
    }

    public void deallocate() {
        dispose();
    }

    public void applyState() {
        state.apply(skeleton);
    }

    public void _deallocateClass() {

        // Setting blockDeallocation to true keeps the renderer and sound table. Otherwise both are
        // dropped; because the renderer is static, this affects paint for every instance until a
        // new one is constructed.
        if (blockDeallocation) return;

        skeletonRenderer = null;
        soundIDInstanceTable = null;
        blockDeallocation = false;
    }

    public void updateState() {
        // 0.016666668f is 1/60 s. For example, timeScale 2 with deltaTime 1 advances 0.0333 s per
        // call, while timeScale 0.5 with deltaTime 2 advances 1/60 s.
        state.update(timeScale * 0.016666668f * deltaTime);
    }

    public void updateFrame() {

        // Computes the world transform before the state is applied, so the bones show the pose
        // applied by the previous call.
        if (doUpdateWorldTransform) skeleton.updateWorldTransform();
        updateState();
        applyState();
        // Reports a run flagged by Complete during updateState or applyState once, then clears the
        // flag.
        if (animationComplete) {
            animationComplete = false;

            if (animationEventListener != null) {
                animationEventListener.animationStateCompleteOfSkeleton(currentAnimation);
            }
        }

        // The counter reaches 31 before resetting, so updateSoundVolume runs on every 31st call.
        frameCounter++;
        if (frameCounter > 30)//increase this as per requirement
        {
            updateSoundVolume();
            frameCounter = 0;
        }
    }

    public void updateFrame(int skipFrame) {//will update every nth frame, make this n = skipFrame
        // Updates the world transform on every call, but the state advances only once
        // frameSkipCounter reaches skipFrame. With skipFrame 2 it moves on calls 3, 6, 9, one
        // fixed step each time, a third of updateFrame()'s rate.
        skeleton.updateWorldTransform();

        if (frameSkipCounter >= skipFrame) {
            frameSkipCounter = 0;
            updateState();
            applyState();
            if (animationComplete) {
                animationComplete = false;

                if (animationEventListener != null)
                    animationEventListener.animationStateCompleteOfSkeleton(currentAnimation);
            }

            frameCounter++;
            if (frameCounter > 30)//increase this as per requirement
            {
                updateSoundVolume();
                frameCounter = 0;
            }
        } else {
            frameSkipCounter++;
        }
    }

    private void updateSoundVolume() {
    }

    @Override
    public void onSoundPlayed(int key, long instanceID) {
        // -1 marks no instance and is not recorded.
        if (instanceID == -1) return;//invalid Id, filtering it
        // Keeps one instance per key: a second play of the same key overwrites the earlier id, so
        // only the latest can be stopped through this table.
        soundIDInstanceTable.put(key, instanceID);
    }

    //start of camShakeCode
    private void parseSpineCamShake(String eventString, String event) {
        String[] temp = GameManagerUtility.split(eventString, ",");
        if (temp.length == 1) {
            PlatformService.getHashCode(PlatformService.nextBool() ? temp[0] + "2" : temp[0]);
        } else {
            PlatformService.getHashCode(temp[PlatformService.nextInt(temp.length)]);
        }
    }

    public void turnOffCamShake() {
        this.allowCamShake = false;
    }

    public void setTime(float time) {
        // Track 0 is the only track this class drives.
        AnimationState.TrackEntry trackEntry = state.getCurrent(0);
        if (trackEntry == null)
            throw new RuntimeException("Set animation needs to be called before setting time");
        setTime(time, trackEntry);
    }

    private void setTime(float frame, AnimationState.TrackEntry trackEntry) {

        trackEntry.setTrackTime(frame);
    }

    public float getTime() {
        AnimationState.TrackEntry trackEntry = state.getCurrent(0);
        if (trackEntry == null)
            throw new RuntimeException("Set animation needs to be called before getting time");
        // Returns animation time, so for a looping entry it wraps within the duration instead of
        // growing with track time.
        return trackEntry.getAnimationTime();
    }

    public void setFrame(float frame, float m_w) {
        AnimationState.TrackEntry trackEntry = state.getCurrent(0);
        if (trackEntry == null)
            throw new RuntimeException("Set animation needs to be called before setting frame");
        // Maps a frame on a scale of m_w frames to seconds: with an animation end of 2 s, m_w 60
        // and frame 30, the time is 1.0 s.
        setTime((frame * trackEntry.getAnimationEnd()) / m_w, trackEntry);
    }

    public float getCurrentFrame(float m_w) {
        AnimationState.TrackEntry trackEntry = state.getCurrent(0);
        if (trackEntry == null)
            throw new RuntimeException("Set animation needs to be called before setting frame");
        // The inverse of setFrame: at 1.0 s of a 2 s animation with m_w 60, this returns 30.
        return (getTime() * m_w) / trackEntry.getAnimationEnd();
    }

    public float getEndTime() {
        AnimationState.TrackEntry trackEntry = state.getCurrent(0);
        if (trackEntry == null)
            throw new RuntimeException("Set animation needs to be called before getting time");
        return trackEntry.getAnimationEnd();
    }

    public void setDeltaTime(float d_t) {
        this.deltaTime = d_t;
    }

    public void setListener(AnimationEventListener listener) {
        setEventListener(listener);
    }

    public void setEventListener(AnimationEventListener listener) {
        this.animationEventListener = listener;
        // Stores the listener's simple class name in latestAnim; a null listener leaves latestAnim
        // as it was.
        if (animationEventListener != null)
            latestAnim = animationEventListener.getClass().getSimpleName();
    }

    public String getCurrentAnim() {
        return PlatformService.getString(currentAnimation);
    }

    public float getTimeScale() {
        return this.timeScale;
    }

    public void setTimeScale(float timeScale) {
        // Negative values become positive, so -0.5 plays forward at half speed; 0 pauses playback.
        this.timeScale = Math.abs(timeScale);
    }

//->   ---------------------------------------------------------METHODS FOR SETTING MIXING TIME------------------------------------------------------------------<-

    public void setDefaultMixingTime(float mixTime) {
        // Used for any pair of animations with no explicit mix.
        stateData.setDefaultMix(mixTime);
    }

    /**
     * Returns -1 when either hash matches no animation; otherwise the explicit mix, or the default
     * mix if none is set.
     */
    public float getMix(int from, int to) {
        Animation fromAnimation = findAnimation(from);
        if (fromAnimation == null)
            return -1;
        Animation toAnimation = findAnimation(to);
        if (toAnimation == null)
            return -1;
        return stateData.getMix(fromAnimation, toAnimation);
    }

    public void setMixingTime(String from, String to, float mixTime) {
        try {
            // Prints any exception, such as one for an unknown name, and leaves the mix as it was.
            stateData.setMix(from, to, mixTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Skips the mix silently when either hash is unknown.
     */
    public void setMixingTimeSafely(int from, int to, float mixTime) {
        Animation fromAnimation = findAnimation(from);
        if (fromAnimation == null)
            return;
        Animation toAnimation = findAnimation(to);
        if (toAnimation == null)
            return;

        stateData.setMix(fromAnimation, toAnimation, mixTime);
    }

    public void setMixingTime(int from, int to, float mixTime) {
        Animation fromAnimation = findAnimation(from);
        // If either hash is unknown, null reaches setMix; setMixingTimeSafely returns early in
        // that case instead.
        Animation toAnimation = findAnimation(to);
        stateData.setMix(fromAnimation, toAnimation, mixTime);
    }


    public void setMixingTime(Animation from, Animation to, float mixTime) {
        stateData.setMix(from, to, mixTime);
    }
//-> ---------------------------------------------------------METHODS FOR SETTING MIXING TIME------------------------------------------------------------------<-

    public void stopAllSounds() {
        if (soundIDInstanceTable == null) return;
        // Removing through the iterator drops each stopped entry during the walk; null entries
        // stay.
        Iterator<Integer> iterator = soundIDInstanceTable.getIterator();
        while (iterator.moveNext()) {
            Integer key = iterator.currentElement();
            //iterating the current table & stopping all playing sounds
            Long instanceID = soundIDInstanceTable.get(key);
            if (instanceID != null) {
                SoundManager.stop(key, instanceID);
                iterator.removeCurrentElement();
            }
        }
    }

    public void printCurrentlyLoopingSounds() {
        if (soundIDInstanceTable == null) return;
        Iterator<Integer> iterator = soundIDInstanceTable.getIterator();
        while (iterator.moveNext()) {
            Integer key = iterator.currentElement();
            Sound sound = SoundManager.get(key);
            Long instanceID = soundIDInstanceTable.get(key);
            // Debug output only: logs each recorded instance that is still playing, without
            // removing any entries.
            if (instanceID != null && sound != null) {
                if (sound.isPlaying(instanceID))
                    Debug.print("LOOPED SPINE SOUND from , path: " + sound.path, Debug.SOUND);
            }
        }
    }
}
