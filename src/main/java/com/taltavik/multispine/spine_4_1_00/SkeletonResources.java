/*
 * Loads a Spine skeleton's texture atlas and skeleton data from a folder, then indexes its
 * animation events into a table of SpineEventData. Loading reads path/skeleton.atlas and then
 * either skeleton.json or skeleton.skel; on a runtime failure the atlas is disposed and the
 * exception rethrown. parseEvents walks every event of every animation and turns recognised sound,
 * particle and slow-motion events into SpineEventData. Each stored event is keyed by a running
 * number from 2000, and that number is written back into the event's float value so handlers can
 * look the data up. Looping sounds are also grouped by exit behaviour in a second table.
 */
package com.taltavik.multispine.spine_4_1_00;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.utils.Array;
import com.taltavik.ext_gamemanager.Bitmap;
import com.taltavik.ext_gamemanager.GameManagerUtility;
import com.taltavik.ext_gamemanager.assetbundles.AssetsBundleManager;
import com.taltavik.multispine.spine_4_1_00.esotericsoftware.spine.Animation;
import com.taltavik.multispine.spine_4_1_00.esotericsoftware.spine.Event;
import com.taltavik.multispine.spine_4_1_00.esotericsoftware.spine.SkeletonBinary;
import com.taltavik.multispine.spine_4_1_00.esotericsoftware.spine.SkeletonData;
import com.taltavik.multispine.spine_4_1_00.esotericsoftware.spine.SkeletonJson;
import com.taltavik.riextensions.ExtensionConstants;
import com.taltavik.riextensions.analytics.analyticsri.collections.DictionaryKeyValueTyped;
import com.taltavik.riextensions.utilities.Debug;

public class SkeletonResources {
    public TextureAtlas textureAtlas;
    public SkeletonData skeletonData;
    /**
     * Keys are the numbers written into each handled event's float value.
     */
    public DictionaryKeyValueTyped<Float, SpineEventData> spineEventDataTable;
    /**
     * Key 1 holds the stopOnAnimChange looping sounds and key 2 the continuePlaying ones; each
     * entry is one event's soundPathHashIDs.
     */
    public DictionaryKeyValueTyped<Integer, int[][]> soundExitBehaviourTable;
    public String resourcePath;


    public static void _deallocateStatic() {
    }

    /**
     * usedInSS arrives in load as enableSound, and sound events are parsed only when it is true.
     */
    public SkeletonResources(String path, float scale, boolean isJSON, boolean usedInSS) {
        load(path, scale, isJSON,usedInSS);
    }

    private int combineEventIdentifierWithVolume(int eventIdentifier, String vs[] ){
        int volume = 10;
        eventIdentifier = eventIdentifier << 4;

        if(vs.length >3)
            volume = (int)(Float.parseFloat(vs[3])*10) ;

        return eventIdentifier | volume;
    }

    private void load(String path, float scale, boolean isJSON, boolean enableSound) {
        Debug.print("LOADING: " + path, Debug.ENGINE);
        // Ensures a separator before the fixed base name: "a/b" becomes "a/b/skeleton", so the
        // files read are a/b/skeleton.atlas plus .json or .skel.
        if (!path.endsWith("/"))
            path = path + "/";
        // A zero scale is only logged, not rejected.
        if (scale == 0)
            Debug.print("Scale is 0 for skeleton :" + path);

        path += "skeleton";
        textureAtlas = Bitmap.loadTextuerAtlas(path + ".atlas");
        try {
        if (isJSON) {
            SkeletonJson skeletonJson = new SkeletonJson(textureAtlas);
            skeletonJson.setScale(scale);
            skeletonData = skeletonJson.readSkeletonData(AssetsBundleManager.checkAndReturnFileHandle(path + ".json"));
        } else {
            SkeletonBinary skeletonBinary = new SkeletonBinary(textureAtlas);
            skeletonBinary.setScale(scale);
            skeletonData = skeletonBinary.readSkeletonData(AssetsBundleManager.checkAndReturnFileHandle(path + ".skel"));
        }

        // Events are parsed inside the try, so a failure while parsing also releases the atlas.
        parseEvents(path, enableSound);
        } catch (RuntimeException e) {
            dispose();
            throw e;
        }
        // resourcePath ends in "skeleton" with no extension, and is set only after a successful
        // load.
        setResourcePath(path);
    }
    private void parseEvents(String pathSound,boolean usedInSS) {
        soundExitBehaviourTable = new DictionaryKeyValueTyped<>();
        spineEventDataTable = new DictionaryKeyValueTyped<>();
        int[][] stopOnAnimChangeSoundIDs = new int[0][];
        int[][] continuePlayingSoundIDs = new int[0][];
        //generate dictionary of events and store animations that have the sounds
        Array<Animation> animations = skeletonData.getAnimations();
        // Grows by one for each stored event across all animations, so the first three handled
        // events get 2000, 2001 and 2002.
        float uniqueIdentifierForEvent = 2000;

        for (int i = 0; i < animations.size; i++) {
            Animation animation = animations.get(i);
            Array<Animation.Timeline> timelines = animation.getTimelines();
            for (int j = 0; j < timelines.size; j++) {
                if (!(timelines.get(j) instanceof Animation.EventTimeline)) continue;

                Animation.EventTimeline eventTimeline = (Animation.EventTimeline) timelines.get(j);
                for (int k = 0; k < eventTimeline.getEvents().length; k++) {
                    Event event = eventTimeline.getEvents()[k];
                    if (event.getString().contains("trailEffect")) continue; // ignore trail effects

                    // Branches are tried in this order and an event takes only the first that
                    // matches. Sound and slow-motion kinds are recognised by the event's float,
                    // particle kinds by its int.
                    if (usedInSS && event.getFloat() == ExtensionConstants.SOUNDS.ANIM_EVENT_PLAY){
                        // The sound string is split on "|"; index 2, when present, holds the exit
                        // behaviour name.
                        String data[] = GameManagerUtility.splitCustom(event.getString(), "|");

                        SpineEventData ssEvent = SpineEventData.getSoundPlayEvent(data, pathSound, animation);
                        if (ssEvent == null)
                            continue;
                        // Only looping sounds (loopCount -1) are recorded by exit behaviour.
                        // A missing data[2] or an unknown behaviour (-1) is not recorded, but the
                        // event is still stored.
                        if (ssEvent.loopCount == -1) {
                            int exitBehaviour = data.length > 2 ? parseExitBehaviour(data[2].trim()) : -1;
                            if (exitBehaviour == ExtensionConstants.SOUNDS.EXIT_BEHAVIOUR_STOP_ON_ANIM_CHANGE) {
                                stopOnAnimChangeSoundIDs = GameManagerUtility.stretchArray(stopOnAnimChangeSoundIDs, 1);
                                stopOnAnimChangeSoundIDs[stopOnAnimChangeSoundIDs.length - 1] = ssEvent.soundPathHashIDs;
                            } else if (exitBehaviour == ExtensionConstants.SOUNDS.EXIT_BEHAVIOUR_CONTINUE_PLAYING) {
                                continuePlayingSoundIDs = GameManagerUtility.stretchArray(continuePlayingSoundIDs, 1);
                                continuePlayingSoundIDs[continuePlayingSoundIDs.length - 1] = ssEvent.soundPathHashIDs;
                            }
                        }
                        spineEventDataTable.put(uniqueIdentifierForEvent, ssEvent);
                    }
                    else if (usedInSS && event.getFloat() == ExtensionConstants.SOUNDS.ANIM_EVENT_STOP) {
                        SpineEventData ssEvent = SpineEventData.getSoundStopEvent(event.getString().trim());
                        if (ssEvent == null)
                            continue;
                        spineEventDataTable.put(uniqueIdentifierForEvent, ssEvent);
                    }
                    else if (event.getInt() == ExtensionConstants.ParticleEffect.START_EVENT){
                        String particleEffect = event.getString().trim();
                        Debug.print("parsing: particle start event: " + particleEffect + ", anim: " + animation + ", path: " + pathSound);
                        SpineEventData ssEvent = SpineEventData.getVFXStartEvent(particleEffect, GameManagerUtility.split(particleEffect, ","), pathSound, animation,skeletonData.getName());
                        if (ssEvent == null)
                            continue;
                        spineEventDataTable.put(uniqueIdentifierForEvent, ssEvent);
                    } else if (event.getInt() == ExtensionConstants.ParticleEffect.STOP_EVENT){
                        SpineEventData ssEvent = SpineEventData.getVFXStopEvent(GameManagerUtility.split(event.getString().trim(), ","));
                        if (ssEvent == null)
                            continue;
                        spineEventDataTable.put(uniqueIdentifierForEvent, ssEvent);
                    } else if (event.getFloat() == ExtensionConstants.SlowMotion.START_EVENT){
                        SpineEventData ssEvent = SpineEventData.getSlowMotionStartEvent(GameManagerUtility.split(event.getString().trim(),"-"));
                        if(ssEvent == null)
                            continue;
                        spineEventDataTable.put(uniqueIdentifierForEvent, ssEvent);
                    }else {
                        // Unrecognised events, and events whose builder returned null, keep their
                        // float and consume no identifier.
                        continue;
                    }
                    // Because the float is overwritten, a later parse of the same SkeletonData no
                    // longer sees the float-coded sound and slow-motion markers on these events.
                    event.setFloat(uniqueIdentifierForEvent);
                    uniqueIdentifierForEvent++;
                }
            }
        }

        soundExitBehaviourTable.put(1, stopOnAnimChangeSoundIDs);
        soundExitBehaviourTable.put(2, continuePlayingSoundIDs);
    }


    /**
     * Exact, case-sensitive match; any other string yields -1.
     */
    private int parseExitBehaviour(String exitBehaviour) {
        if (exitBehaviour.equals("stopOnAnimChange")) {
            return ExtensionConstants.SOUNDS.EXIT_BEHAVIOUR_STOP_ON_ANIM_CHANGE;
        } else if (exitBehaviour.equals("continuePlaying")) {
            return ExtensionConstants.SOUNDS.EXIT_BEHAVIOUR_CONTINUE_PLAYING;
        }
        return -1;
    }


    /**
     * Frees the atlas's textures and drops every reference; a second call finds the atlas null and
     * only nulls the fields again.
     */
    public void dispose() {
        if (textureAtlas != null)
            textureAtlas.dispose();
        textureAtlas = null;
        skeletonData = null;
        soundExitBehaviourTable = null;
        spineEventDataTable = null;

    }

    public void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    /**
     * Wraps already-loaded data without reading files. resourcePath has not been assigned yet, so
     * parseEvents gets null as its path, and the data's event floats are rewritten as in load.
     */
    public SkeletonResources(TextureAtlas textureAtlas, SkeletonData skeletonData, boolean usedInSS) {
        this.textureAtlas = textureAtlas;
        this.skeletonData = skeletonData;
        parseEvents(resourcePath, usedInSS);
    }

    public SkeletonResources() {

    }
}
