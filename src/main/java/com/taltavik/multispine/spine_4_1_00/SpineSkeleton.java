/*
 * Wraps one skeletal-animation runtime skeleton. It either loads the atlas and JSON from a folder
 * or receives them, then builds a Skeleton, AnimationStateData and an AnimationState that plays on
 * track 0. The runtime's complete and event callbacks are forwarded into Complete and Event. Each
 * updateFrame advances the state by timeScale × deltaTime / 60 seconds, applies it, and reports
 * finished cycle counts to an AnimationEventListener, optionally switching to a queued follow-up
 * animation. Animations are addressed by PlatformService name hashes. Event float values select
 * sound commands whose instance ids return through onSoundPlayed, so later events, interruptions
 * and stopAllSounds can stop them.
 */
package com.taltavik.multispine.spine_4_1_00;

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
import com.taltavik.multispine.spine_4_1_00.esotericsoftware.spine.Animation;
import com.taltavik.multispine.spine_4_1_00.esotericsoftware.spine.AnimationState;
import com.taltavik.multispine.spine_4_1_00.esotericsoftware.spine.AnimationStateData;
import com.taltavik.multispine.spine_4_1_00.esotericsoftware.spine.Event;
import com.taltavik.multispine.spine_4_1_00.esotericsoftware.spine.Skeleton;
import com.taltavik.multispine.spine_4_1_00.esotericsoftware.spine.SkeletonData;
import com.taltavik.multispine.spine_4_1_00.esotericsoftware.spine.SkeletonJson;
import com.taltavik.multispine.spine_4_1_00.esotericsoftware.spine.SkeletonRenderer;
import com.taltavik.riextensions.analytics.analyticsri.collections.DictionaryKeyValueTyped;
import com.taltavik.riextensions.utilities.Debug;

/**
 * Implements SoundCallBack so SoundManager can hand back the instance id of each sound it starts
 * for this skeleton.
 */
public class SpineSkeleton implements SoundCallBack{

    /**
     * Static, so every instance draws through one renderer; it is created by getSkeletonRenderer
     * in the loading constructors, and the static paint overloads read it directly.
     */
    static SkeletonRenderer skeletonRenderer;
    /**
     * Hash of an animation to start looping after the current one completes; 0 means none. Cleared
     * by every setAnimation(int, int) call and after use in updateFrame.
     */
    private int animAfterLoopComplete;
    /**
     * Set by Complete after the final cycle and reset by updateFrame once the listener has been
     * told.
     */
    public boolean animationComplete;
    private AnimationEventListener animationEventListener;
    /**
     * Name hash from PlatformService.getHashCode; Complete ignores completions of any other
     * animation.
     */
    public int currentAnimation;
    /**
     * Completed cycles since the last setAnimation reset it to 0.
     */
    private int currentCycle;
    public boolean exceptionOccured;
    public boolean _isOnLastFrame;
    public TextureAtlas atlas;
    public Skeleton skeleton;
    public AnimationStateData stateData;
    public AnimationState state;
    /**
     * -1 means loop forever: the track is set looping and Complete ignores it. A positive N plays
     * the animation N times.
     */
    public int totalCyclesToComplete;
    /**
     * Kept non-negative by setTimeScale.
     */
    private float timeScale;
    private float deltaTime;
    private boolean allowCamShake;
    /**
     * Read only by updateFrame(); updateFrame(int) updates the world transform on every call
     * regardless.
     */
    public boolean doUpdateWorldTransform;
    public String path;
    /**
     * Only key 1 is read, in interrupted, for the sound hashes to stop when the animation changes;
     * its presence also decides whether soundIDInstanceTable is created.
     */
    private DictionaryKeyValueTyped<Integer, int[][]> soundExitBehaviourTable;
    /**
     * Keyed by the float value carried on an animation event.
     */
    public DictionaryKeyValueTyped<Float, SpineEventData> spineEventDataTable;
    public SkeletonResources skeletonResourcesRef;
    /**
     * Sound path hash to the latest playing instance id, filled by onSoundPlayed; while it is
     * null, soundEvents handles nothing.
     */
    public DictionaryKeyValueTyped<Integer, Long> soundIDInstanceTable;
    public SkeletonJson json;
    String fName;
    /**
     * Holds the simple class name of the last non-null listener passed to setEventListener.
     */
    String latestAnim;

    /**
     * While true, _deallocateClass returns without clearing anything.
     */
    boolean blockDeallocation = false;
    public static void _deallocateStatic(){

    }
    public void deallocate(){
    }

    boolean isLoaded = false;

    public void _deallocateClass(){
        if(blockDeallocation)  return;

        skeletonRenderer = null;
        soundIDInstanceTable = null;
        blockDeallocation = false;
    }
    /**
     * Acts on PLAY_SOUND and STOP_SOUND entries for the event's float value. It returns true for a
     * stop, or when a play is skipped, so Event stops there. After a sound actually starts, it
     * returns false, and the event goes on to the slow-motion check and the listener.
     */
    private boolean checkForSoundCreationEvents(int intValue, float floatValue, String strValue) {

        //SPINE_SOUND
        SpineEventData soundData = spineEventDataTable.get(floatValue);
        if (soundData != null && soundData.command == SpineEventData.Command.PLAY_SOUND && soundIDInstanceTable != null) {
            // Disabled playback still consumes the event, so it never reaches the listener.
            if(playSoundsFromSpine == false){
                return true;
            }

            // Probability gate: with probability 0.3, a roll of 0.8 skips the sound and consumes
            // the event.
            if(soundData.probability != 1 && PlatformService.nextFloat(0,1f) > soundData.probability) return true;

            int selectedSoundIndex;
            // randomOnce always takes the first hash; otherwise nextInt picks an index using the
            // array length.
            if(soundData.randomOnce){
                selectedSoundIndex = 0;
            }
            else{
                selectedSoundIndex = PlatformService.nextInt(soundData.soundPathHashIDs.length);
            }

            int soundPathHash = soundData.soundPathHashIDs[selectedSoundIndex];

            // loopCount 1 plays once with a debug label, and -1 plays looping; any other value
            // starts nothing.
            if(soundData.loopCount == 1) {
                SoundManager.playSoundOnEvent(soundPathHash, soundData.volume, false, "ONCE SPINE SOUND from " + path + ", path: ", this);
            }else if(soundData.loopCount == -1) { //TODO: convert to ENUMS
                // A looping sound whose tracked instance is still playing is not started a second
                // time; a new instance id arrives through onSoundPlayed.
                Long id = soundIDInstanceTable.get(soundPathHash);
                if(id != null && SoundManager.isPlaying(soundPathHash, id)) return true; //DONT PLAY FURTHER
                SoundManager.playSoundOnEvent(soundPathHash, soundData.volume, true, null, this);
            }
        }
        else if (soundData != null && soundData.command == SpineEventData.Command.STOP_SOUND && soundIDInstanceTable != null) {
            // Stops each tracked instance among the entry's hashes and drops it from the table;
            // hashes with no tracked instance are skipped.
            for (int i = 0; i < soundData.soundPathHashIDs.length; i++) {
                Long id = soundIDInstanceTable.get(soundData.soundPathHashIDs[i]);
                if(id != null){
                    SoundManager.stop(soundData.soundPathHashIDs[i], id);
                    soundIDInstanceTable.remove(soundData.soundPathHashIDs[i]);
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Lazily builds the shared renderer with non-premultiplied-alpha blending.
     */
    private SkeletonRenderer getSkeletonRenderer() {
        if(skeletonRenderer == null){
            skeletonRenderer = new SkeletonRenderer();
            skeletonRenderer.setPremultipliedAlpha(false);
        }
        return skeletonRenderer;
    }

    /**
     * Draws the skeleton moved by offset, through the batch's transform.
     */
    private static void draw(PolygonSpriteBatch ms2dBatch, Skeleton skeleton, Point offset) {
        // The opposite translate afterwards returns the batch transform to its prior value; for
        // example, an offset of (10, 5) is undone by (-10, -5).
        ms2dBatch.setTransformMatrix(ms2dBatch.getTransformMatrix().translate(offset.x, offset.y, 0));
        skeletonRenderer.draw(ms2dBatch, skeleton);
        ms2dBatch.setTransformMatrix(ms2dBatch.getTransformMatrix().translate(-offset.x, -offset.y, 0));
    }

    /**
     * The animation whose name PlatformService.getHashCode hashes to nameHash, or null.
     */
    private Animation findAnimation(int nameHash) {
        // Hashes every name on each call, so the cost grows with the animation count; when two
        // names share a hash, the first wins.
        Array<Animation> animations = stateData.getSkeletonData().getAnimations();
        for (int i = 0; i < animations.size; i++)
            if (PlatformService.getHashCode(animations.get(i).getName()) == nameHash) return animations.get(i);
        return null;
    }
    /**
     * False suppresses PLAY_SOUND events only; STOP_SOUND events still stop tracked sounds.
     */
    public boolean playSoundsFromSpine = true;
    public static void paint(PolygonSpriteBatch ms2dBatch, Skeleton skeleton, Point point, boolean flippingNeeded) {
        draw(ms2dBatch, skeleton, point);
    }

    private void setTime(float time, AnimationState.TrackEntry trackEntry){
        trackEntry.setTrackTime(time);
    }

    /**
     * True only for a non-zero float value mapped to START_SLOW_MOTION; Event then consumes the
     * event and does not pass it to the listener.
     */
    private boolean slowMotionEvent(float floatValue) {
        if(spineEventDataTable == null || floatValue == 0 || spineEventDataTable.containsKey(floatValue) == false){
            return false;
        }

        SpineEventData eventData = spineEventDataTable.get(floatValue);
        if(eventData.command == SpineEventData.Command.START_SLOW_MOTION){
            return true;
        }

        return false;
    }

    /**
     * Sound handling needs all three tables, and events whose float value is 0 are never treated
     * as sound commands.
     */
    private boolean soundEvents(Event event) {
        if(soundExitBehaviourTable == null || soundIDInstanceTable == null) return false;

        int intValue = event.getInt();
        float floatValue = event.getFloat();

        if(spineEventDataTable == null || soundExitBehaviourTable == null || soundIDInstanceTable == null || floatValue == 0){
            return false;
        }

        //for making sounds EVENTS
        if(checkForSoundCreationEvents(intValue, floatValue, event.getString())){
            return true;
        }

        return false;
    }

    /**
     * Called from the runtime's complete callback. With totalCyclesToComplete 3, the first two
     * completions restart the animation (currentCycle 1, then 2), and the third sets the
     * completion flags at 3. Later completions do nothing.
     */
    public void Complete(int animationHash, int trackID) {
        if(totalCyclesToComplete == -1 || animationHash != currentAnimation) {
            return;
        }
        currentCycle++;
        if(currentCycle < totalCyclesToComplete){
            // The hash equals currentAnimation here, so this replays the same animation,
            // non-looping, for the next cycle.
            state.setAnimation(0,  findAnimation(currentAnimation), false);
            return;
        }
        if(currentCycle == totalCyclesToComplete){
            animationComplete = true;
            _isOnLastFrame = true;
        }
    }

    /**
     * Dispatch order: the fixed values below are dropped first, then sound commands, then slow
     * motion, and the listener gets int, float and string only if nothing earlier consumed the
     * event.
     */
    public void Event(int trackID, Event event) {

        final float FLOAT_VALUE = event.getFloat();
        // These five float values return before any lookup, so they reach neither sound handling
        // nor the listener.
        if(FLOAT_VALUE == 783 || FLOAT_VALUE == 786){
            return;
        }else if(FLOAT_VALUE == 784 || FLOAT_VALUE == 785){
            return;
        }

        if(FLOAT_VALUE == 787){
            return;
        }
        if(soundEvents(event)){
            return;
        }

        if(slowMotionEvent(FLOAT_VALUE)){
            return;
        }

        if(animationEventListener != null){
            animationEventListener.animationEventOfSkeleton(event.getInt(), FLOAT_VALUE, event.getString());
        }
    }

    public void applyState() {
        state.apply(skeleton);
    }

    /**
     * Disposes the resources object and the atlas if present, then clears the runtime references;
     * no state-based method may be called afterwards.
     */
    public void dispose() {

        if(skeletonResourcesRef != null){
            skeletonResourcesRef.dispose();
        }
        if(atlas != null){
            atlas.dispose();
        }

        state = null;
        stateData = null;
        skeleton = null;
        json = null;
        atlas = null;
    }

    /**
     * Reverse lookup of the current hash through PlatformService.getString.
     */
    public String getCurrentAnim() {
        return PlatformService.getString(currentAnimation);
    }

    /**
     * Returns time scaled to a frame range. For example, time 0.5 s of a 2 s animation with
     * frameCount = 30 gives 7.5.
     */
    public float getCurrentFrame(float frameCount) {
        AnimationState.TrackEntry trackEntry = state.getCurrent(0);
        if (trackEntry == null) {
            throw new RuntimeException("Set animation needs to be called before setting frame");
        }

        float animDuration = trackEntry.getAnimationEnd();
        // A 0-length animation makes this division give infinity or NaN.
        return (getTime()*frameCount)/animDuration;
    }

    public float getEndTime() {
        AnimationState.TrackEntry trackEntry = state.getCurrent(0);
        if (trackEntry == null) {
            throw new RuntimeException("Set animation needs to be called before getting time");
        }
        return trackEntry.getAnimationEnd();
    }

    /**
     * -1 marks an unknown hash, as distinct from a real mix time of 0.
     */
    public float getMix(int fromHash, int toHash) {
        Animation fromAnimation=findAnimation(fromHash);
        if (fromAnimation == null) {
            return -1.0f;
        }
        Animation toAnimation = findAnimation(toHash);
        if (toAnimation == null) {
            return -1.0f;
        }
        return stateData.getMix(fromAnimation, toAnimation);
    }

    /**
     * Animation time, which for a looping entry wraps back into the animation's range; it is not
     * the raw track time.
     */
    public float getTime() {
        AnimationState.TrackEntry trackEntry = state.getCurrent(0);
        if (trackEntry == null) {
            throw new RuntimeException("Set animation needs to be called before getting time");
        }
        return trackEntry.getAnimationTime();
    }

    public float getTimeScale() {
        return this.timeScale;
    }

    /**
     * Runs from setAnimation before the new animation is set. It stops each tracked sound listed
     * under key 1 of the exit table, then notifies the listener with both hashes.
     */
    protected void interrupted(int currentAnim, int toAnim) {

        if(soundExitBehaviourTable != null  && soundIDInstanceTable != null){
            int[][] soundIDArray = soundExitBehaviourTable.get(1);
            for (int i = 0; i < soundIDArray.length; i++) {
                for (int j = 0; j < soundIDArray[i].length; j++) {
                    Long id = soundIDInstanceTable.get(soundIDArray[i][j]);
                    if(id != null){
                        SoundManager.stop(soundIDArray[i][j], id);
                        soundIDInstanceTable.remove(soundIDArray[i][j]);
                    }
                }

            }
        }

        if(animationEventListener != null){
            animationEventListener.animationInterruptedOfSkeleton(currentAnim, toAnim);
        }
    }

    /**
     * With N = 3, this is true while currentCycle is 2. For looping (-1) it would need
     * currentCycle -2, which the counter never reaches.
     */
    public boolean isFinalCycle() {
        return currentCycle == totalCyclesToComplete - 1;
    }

    @Override
    public void onSoundPlayed(int soundPathHashID, long id) {
        // An id of -1 is not recorded; a newer instance for the same hash replaces the older id.
        if (id != -1) soundIDInstanceTable.put(soundPathHashID, id);
    }

    /**
     * Prints the path of each tracked instance that is still playing, under the Debug.SOUND
     * category.
     */
    public void printCurrentlyLoopingSounds() {

        if(soundIDInstanceTable == null) return;
        Iterator<Integer> iterator = soundIDInstanceTable.getIterator();
        while (iterator.moveNext()) {
            int pathID = iterator.currentElement();

            Sound sound = SoundManager.get(pathID);
            Long soundInstanceID = soundIDInstanceTable.get(pathID);

            //PRINT FOR DEBUGGING
            if(soundInstanceID != null && sound != null && sound.isPlaying(soundInstanceID)){
                Debug.print("LOOPED SPINE SOUND from , path: " + sound.path, Debug.SOUND);
            }
        }
    }

    public void setAnimation(String s, boolean isLooping) {
        setAnimation(PlatformService.getHashCode(s), isLooping);
    }

    /**
     * Crossfade time used for any animation pair without its own mix.
     */
    public void setDefaultMixingTime(float mixTime) {
        this.stateData.setDefaultMix(mixTime);
    }

    public void setDeltaTime(float newDeltaTime) {
        deltaTime = newDeltaTime;
    }

    public void setEventListener(AnimationEventListener listener) {
        animationEventListener = listener;
        if(listener != null) latestAnim = listener.getClass().getSimpleName();
    }

    /**
     * Inverse of getCurrentFrame, writing track time: frame 15 of 30 in a 2 s animation sets (2 ×
     * 15) / 30 = 1.0 s.
     */
    public void setFrame(float frameIndex, float frameCount) {
        AnimationState.TrackEntry trackEntry = state.getCurrent(0);
        if (trackEntry == null) {
            throw new RuntimeException("Set animation needs to be called before setting frame");
        }
        setTime((trackEntry.getAnimationEnd() * frameIndex) / frameCount, trackEntry);
    }

    public void setListener(AnimationEventListener listener) {
        setEventListener(listener);
    }

    /**
     * Both names must exist; otherwise the mixes stay unchanged.
     */
    public void setMixingTime(String fromName, String toName, float mixTime) {
        Animation fromAnimation=stateData.getSkeletonData().findAnimation(fromName);
        Animation toAnimation=stateData.getSkeletonData().findAnimation(toName);

        if (fromAnimation == null || toAnimation == null) {
            return;
        }
        stateData.setMix(fromName, toName, mixTime);
    }

    /**
     * Unknown hashes leave the mixes unchanged.
     */
    public void setMixingTimeSafe(int previousAnimationIndex, int newAnimationIndex, float mixTime) {
        Animation previousAnimation=findAnimation(previousAnimationIndex);
        Animation newAnimation = findAnimation(newAnimationIndex);
        if (newAnimation == null || previousAnimation == null) {
            return;
        }
        stateData.setMix(previousAnimation, newAnimation, mixTime);
    }

    public void setMixingTimeSafely(int fromHash, int toHash, float mixTime) {
        Animation fromAnimation=findAnimation(fromHash);
        if (fromAnimation == null) {
            return;
        }
        Animation toAnimation = findAnimation(toHash);
        if (toAnimation == null) {
            return;
        }
        stateData.setMix(fromAnimation, toAnimation, mixTime);
    }

    public void setTimeScale(float newTimeScale) {
        // Absolute value, so -2 becomes 2 and playback never runs backwards.
        this.timeScale = Math.abs(newTimeScale);
    }

    /**
     * Stops every tracked instance, removing each entry through the iterator so the table can
     * change while it is walked.
     */
    public void stopAllSounds() {

        if(soundIDInstanceTable == null) return;
        Iterator<Integer> iterator = soundIDInstanceTable.getIterator();
        while (iterator.moveNext()) {
            int pathID = iterator.currentElement();
            Long id = soundIDInstanceTable.get(pathID);
            if(id != null){
                SoundManager.stop(pathID, id);
                iterator.removeCurrentElement();
            }
        }
    }


    public void turnOffCamShake() {
        allowCamShake = false;
    }

    public void updateFrame() {
        // The world transform is computed before update and apply, so it reflects the pose applied
        // on the previous call.
        if(doUpdateWorldTransform)skeleton.updateWorldTransform();
        updateState();
        applyState();
        // The listener is told before the follow-up starts. If it calls setAnimation itself,
        // animAfterLoopComplete is reset to 0 and the follow-up is skipped.
        if (animationComplete) {
            animationComplete = false;
            if (this.animationEventListener != null) {
                this.animationEventListener.animationStateCompleteOfSkeleton(this.currentAnimation);
            }
            if (this.animAfterLoopComplete != 0) {
                setAnimation(this.animAfterLoopComplete, true);
                this.animAfterLoopComplete = 0;
            }
        }
    }

    public boolean updateFrame3D() {
        return false;
    }

    public void updateState() {
        // Advances by a 1/60 s step scaled by both factors: timeScale 1 with deltaTime 1, or
        // timeScale 0.5 with deltaTime 2, both give 1/60 s.
        state.update((timeScale * 0.016666668f) * deltaTime);
    }

    /**
     * Builds no skeleton, state or renderer; every field keeps its default.
     */
    public SpineSkeleton() {

    }

    public static void paint(PolygonSpriteBatch ms2dBatch, Skeleton skeleton,Point point) {
        draw(ms2dBatch, skeleton, point);
    }

    int frameCounter;
    /**
     * Looping maps to -1 cycles (endless); otherwise the animation plays 1 cycle.
     */
    public void setAnimation(int animName, boolean isLooping) {
        setAnimation(animName, isLooping ? -1 : 1);
    }

    /**
     * Draws through the static renderer directly, which must already exist from a loading
     * constructor.
     */
    public static void paint(PolygonSpriteBatch ms2dBatch, Skeleton skeleton) {
        skeletonRenderer.draw(ms2dBatch, skeleton);
    }

    public void setAnimation(int animName, boolean isLooping, int animAfterLoopComplete) {
        setAnimation(animName, isLooping ? -1 : 1);
        // Must come after the call, because setAnimation(int, int) clears animAfterLoopComplete.
        this.animAfterLoopComplete = animAfterLoopComplete;
    }

    public static void paint(PolygonSpriteBatch ms2dBatch, Skeleton skeleton, boolean flippingNeeded) {
        paint(ms2dBatch, skeleton, Point.Zero, flippingNeeded);
    }

    public void setMixingTime(Animation fromAnimation, Animation toAnimation, float mixTime) {
        stateData.setMix(fromAnimation, toAnimation, mixTime);
    }

    /**
     * Builds the skeleton from given data, with the same listener wiring and defaults as the
     * folder constructor.
     */
    public SpineSkeleton(AnimationEventListener listener, TextureAtlas atlas, SkeletonData skeletonData) {
        skeletonRenderer = getSkeletonRenderer();
        this.atlas = atlas;
        this.skeleton = new Skeleton(skeletonData);
        // A negative Y scale mirrors the skeleton vertically.
        skeleton.setScaleY(-1f);
        this.stateData = new AnimationStateData(this.skeleton.getData());
        this.state = new AnimationState(this.stateData);
        this.state.addListener(new AnimationState.AnimationStateListener() {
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
            public void complete(AnimationState.TrackEntry entry) {
                // Only complete and event forward anything; completions pass the hash of the
                // finished animation's name and -99 as the track id.
                SpineSkeleton.this.Complete(PlatformService.getHashCode(entry.getAnimation().getName()), -99);
            }


            @Override
            public void event(AnimationState.TrackEntry trackEntry, Event event) {
                SpineSkeleton.this.Event(trackEntry.getTrackIndex(), event);
            }
        });
        // Defaults give one 1/60 s step per update.
        this.timeScale = 1.0f;
        this.deltaTime = 1.0f;
        setEventListener(listener);
        this.allowCamShake = true;
        this.doUpdateWorldTransform = true;
    }

    public SpineSkeleton(AnimationEventListener listener, SkeletonResources resources, boolean doMirror) {
        this(listener, resources);

    }

    public void setAnimation(String animName, int totalCyclesToComplete) {
        setAnimation(PlatformService.getHashCode(animName), totalCyclesToComplete);
    }

    public void setMixingTime(int fromHash, int toHash, float mixTime) {
        Animation fromAnimation = this.findAnimation(fromHash);
        Animation toAnimation = this.findAnimation(toHash);

        this.stateData.setMix(fromAnimation, toAnimation, mixTime);
    }

    public void setAnimation(int animationHash, int totalCyclesToComplete) {
        // Any queued follow-up is dropped whenever a new animation is set.
        this.animAfterLoopComplete = 0;
        // Restarting the same hash skips interrupted, so its tracked sounds keep playing.
        if (this.currentAnimation != animationHash) {
            interrupted(this.currentAnimation, animationHash);
        }
        this.currentAnimation = animationHash;
        this.totalCyclesToComplete = totalCyclesToComplete;
        this.currentCycle = 0;
        try {
            this.exceptionOccured = false;
            this._isOnLastFrame = false;
            // An unknown hash makes findAnimation return null, and the runtime rejects it with
            // IllegalArgumentException. The fields above are already updated when the catch sets
            // exceptionOccured and logs the name.
            this.state.setAnimation(0, findAnimation(animationHash), totalCyclesToComplete == -1);
        } catch (IllegalArgumentException e) {
            this.exceptionOccured = true;
            Debug.print("ANIM: " + PlatformService.getString(animationHash) + " NOT FOUND  , skeleton path: " + this.path);
        }
    }

    /**
     * Throttled update: with updateInterval 2 the counter goes 0, 1, 2 and then the state advances
     * on every third call, each time by one normal step, so playback runs slower. With 0 it
     * advances on every call.
     */
    public void updateFrame(int updateInterval) {
        this.skeleton.updateWorldTransform();
        if (this.frameCounter >= updateInterval) {
            this.frameCounter = 0;
            updateState();
            applyState();
            if (this.animationComplete) {
                this.animationComplete = false;
                if (this.animationEventListener != null) {
                    this.animationEventListener.animationStateCompleteOfSkeleton(this.currentAnimation);
                }
                if (this.animAfterLoopComplete != 0) {
                    setAnimation(this.animAfterLoopComplete, true);
                    this.animAfterLoopComplete = 0;
                }
            }
        } else {
            this.frameCounter++;
        }
    }

    /**
     * Takes the path and both tables from the resources; the sound instance table is created,
     * sized to the exit table, only when an exit table exists.
     */
    public SpineSkeleton(AnimationEventListener listener, SkeletonResources skeletonResources) {
        this(listener, skeletonResources.textureAtlas, skeletonResources.skeletonData);

        this.path = skeletonResources.resourcePath;
        this.soundExitBehaviourTable = skeletonResources.soundExitBehaviourTable;
        this.spineEventDataTable = skeletonResources.spineEventDataTable;

        this.skeletonResourcesRef = skeletonResources;

        if(soundExitBehaviourTable != null){
            soundIDInstanceTable = new DictionaryKeyValueTyped<Integer, Long>(soundExitBehaviourTable.size());
        }
    }

    /**
     * Trims one leading and one trailing slash. For example, "/anims/hero/" becomes "anims/hero",
     * and with a null fName this loads anims/hero/hero.atlas and anims/hero/hero.json.
     */
    public SpineSkeleton(String folderPath, String fName, float scale, AnimationEventListener listener) {

        if (folderPath.endsWith("/")){
            folderPath=folderPath.substring(0,folderPath.length()-1);
        }
        if (folderPath.startsWith("/")){
            folderPath=folderPath.substring(1);
        }
        path=folderPath;

        if(fName == null){
            int lastSlashIndex = folderPath.lastIndexOf("/");
            if (lastSlashIndex == -1) {
                this.fName =folderPath;
            } else {
                this.fName = folderPath.substring(lastSlashIndex + 1);

            }
        }else{
            this.fName = fName;
        }

        skeletonRenderer = getSkeletonRenderer();

        TextureAtlas atlas = Bitmap.loadTextuerAtlas(folderPath +"/" + this.fName + ".atlas");
        this.atlas = atlas;

        SkeletonJson json = new SkeletonJson(atlas);
        this.json = json;
        // The scale must be set before readSkeletonData so it applies to the loaded data.
        json.setScale(scale);

        this.skeleton = new Skeleton(json.readSkeletonData(AssetsBundleManager.checkAndReturnFileHandle(folderPath + "/" + this.fName + ".json")));
        this.skeleton.setScaleY(-1f);
        this.stateData = new AnimationStateData(this.skeleton.getData());
        this.state = new AnimationState(this.stateData);
        this.state.addListener(new AnimationState.AnimationStateListener() {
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
            public void complete(AnimationState.TrackEntry entry) {
                SpineSkeleton.this.Complete(PlatformService.getHashCode(entry.getAnimation().getName()), -99);
            }


            @Override
            public void event(AnimationState.TrackEntry trackEntry, Event event) {
                SpineSkeleton.this.Event(trackEntry.getTrackIndex(), event);
            }
        });
        this.timeScale = 1.0f;
        this.deltaTime = 1.0f;
        setEventListener(listener);
        this.allowCamShake = true;
        this.doUpdateWorldTransform = true;
    }
}
