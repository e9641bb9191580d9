/*
 * Loads a Spine texture atlas and skeleton data from a folder, then scans every animation's event
 * timelines. Sound play/stop, particle start/stop and slow-motion start events each become a
 * SpineEventData entry under a numeric ID, and that ID is written back into the event's float
 * value. Looping sounds are also grouped by exit behaviour in soundExitBehaviourTable. load reads
 * "skeleton.atlas" plus either "skeleton.skel" or "skeleton.json", parses the events, and records
 * resourcePath only after both succeed. dispose and _deallocateClass release the atlas.
 */
package com.taltavik.multispine.spine_3_8_95;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.utils.Array;
import com.taltavik.ext_gamemanager.Bitmap;
import com.taltavik.ext_gamemanager.GameManagerUtility;
import com.taltavik.ext_gamemanager.assetbundles.AssetsBundleManager;
import com.taltavik.multispine.spine_3_8_95.esotericsoftware.spine.Animation;
import com.taltavik.multispine.spine_3_8_95.esotericsoftware.spine.Event;
import com.taltavik.multispine.spine_3_8_95.esotericsoftware.spine.SkeletonBinary;
import com.taltavik.multispine.spine_3_8_95.esotericsoftware.spine.SkeletonData;
import com.taltavik.multispine.spine_3_8_95.esotericsoftware.spine.SkeletonJson;
import com.taltavik.riextensions.ExtensionConstants;
import com.taltavik.riextensions.analytics.analyticsri.collections.DictionaryKeyValueTyped;
import com.taltavik.riextensions.utilities.Debug;

public class SkeletonResources {
    public String resourcePath;
    /**
     * Key 1 holds the sound hash-ID arrays of looping sounds that stop on animation change, and
     * key 2 those that keep playing.
     */
    public DictionaryKeyValueTyped<Integer, int[][]> soundExitBehaviourTable;
    /**
     * Keyed by the IDs parseEvents assigns from 2000 upward, which are the same values written
     * into each matching event's float.
     */
    public DictionaryKeyValueTyped<Float, SpineEventData> spineEventDataTable;
    /**
     * Set for the duration of _deallocateClass, so a nested call returns immediately.
     */
    boolean blockDeallocation = false;
    public TextureAtlas textureAtlas;
    public SkeletonData skeletonData;

    /**
     * Loads the binary format with sound events enabled.
     */
    public SkeletonResources(String path, float scale) {
        load(path, scale, false, true);
    }

    /**
     * Leaves every field null.
     */
    public SkeletonResources() {

    }

    public static void _deallocateStatic() {

    }

    private void load(String path, float scale, boolean json, boolean playSounds) {
        // Normalises the folder, e.g. "anims/hero" becomes "anims/hero/" and the files are looked
        // up under "anims/hero/skeleton".
        if (!path.endsWith("/")) {
            path += "/";
        }

        // A zero scale is only logged; loading goes ahead with it.
        if (scale == 0) {
            Debug.print("Scale is 0 for skeleton :" + path);
        }
        String textureURI = path + "skeleton";
        // The atlas is read before the try block, and the skeleton readers below resolve region
        // attachments against it.
        textureAtlas = Bitmap.loadTextuerAtlas(textureURI + ".atlas");
        try {
        if (!json) {
            SkeletonBinary skeletonBinary = new SkeletonBinary(textureAtlas);
            skeletonBinary.setScale(scale);
            skeletonData = skeletonBinary.readSkeletonData(AssetsBundleManager.checkAndReturnFileHandle(textureURI + ".skel"));
        } else {
            SkeletonJson skeletonJson = new SkeletonJson(textureAtlas);
            skeletonJson.setScale(scale);
            skeletonData = skeletonJson.readSkeletonData(AssetsBundleManager.checkAndReturnFileHandle(textureURI + ".json"));
        }
        parseEvents(textureURI, playSounds);
        } catch (RuntimeException e) {
            dispose();
            throw e;
        }
        // Because this comes last, a non-null resourcePath means the atlas, skeleton data and
        // events all loaded.
        setResourcePath(textureURI); // keep setResourcePath always in the last of load
    }

    private void parseEvents(String textureURI, boolean playSounds) {

        // IDs start at 2000 and go up by one per stored event, so the first three handled events
        // receive 2000, 2001 and 2002.
        float eventHashID = 2000;

        int[][] soundCustomExitBehaviourTable = new int[0][]; // Looping sounds that stop on animation change
        int[][] soundContinuousPlayTable = new int[0][]; // Looping sounds that keep playing after animation change
        // Both tables are replaced on each call, so entries from an earlier parse are dropped.
        soundExitBehaviourTable = new DictionaryKeyValueTyped<>();
        spineEventDataTable = new DictionaryKeyValueTyped<>();

        Array<Animation> animation = skeletonData.getAnimations();
        Animation currentAnimation;
        Event currentEvent;
        for (int i = 0; i < animation.size; i++) {
            currentAnimation = animation.get(i);
            Array timeline = currentAnimation.getTimelines();
            for (int j = 0; j < timeline.size; j++) {
                if (timeline.get(j) instanceof Animation.EventTimeline) { // Only event timelines carry events
                    Animation.EventTimeline eventTimelines = (Animation.EventTimeline) timeline.get(j);
                    for (int k = 0; k < eventTimelines.getEvents().length; k++) {
                        currentEvent = eventTimelines.getEvents()[k];
                        // Events whose string contains "trailEffect" are skipped entirely and keep
                        // their original float.
                        if (currentEvent.getString().contains("trailEffect"))
                            continue;
                        // When playSounds is false, a sound-play event is not stored here and
                        // falls through to the later checks instead.
                        if (playSounds && currentEvent.getFloat() == ExtensionConstants.SOUNDS.ANIM_EVENT_PLAY) {
                            String[] split = GameManagerUtility.splitCustom(currentEvent.getString(), "|"); // split into multiple sections

                            SpineEventData spineEventData = SpineEventData.getSoundPlayEvent(split, textureURI, currentAnimation);
                            if (spineEventData == null) continue;
                            // A loopCount of -1 marks a looping sound. Its third "|" section picks
                            // the exit table; with fewer than three sections behaviour is -1, and
                            // the sound is stored below but listed in neither table.
                            if (spineEventData.loopCount == -1) {
                                int behaviour = split.length > 2 ? parseExitBehaviour(split[2].trim()) : -1;
                                if (behaviour == ExtensionConstants.SOUNDS.EXIT_BEHAVIOUR_STOP_ON_ANIM_CHANGE) {
                                    // Grows the array by one slot per sound, and the new last slot
                                    // receives that sound's hash IDs.
                                    soundCustomExitBehaviourTable = GameManagerUtility.stretchArray(soundCustomExitBehaviourTable, 1);
                                    soundCustomExitBehaviourTable[soundCustomExitBehaviourTable.length - 1] = spineEventData.soundPathHashIDs;
                                } else if (behaviour == ExtensionConstants.SOUNDS.EXIT_BEHAVIOUR_CONTINUE_PLAYING) {
                                    soundContinuousPlayTable = GameManagerUtility.stretchArray(soundContinuousPlayTable, 1);
                                    soundContinuousPlayTable[soundContinuousPlayTable.length - 1] = spineEventData.soundPathHashIDs;
                                }
                            }
                            // The event's float is overwritten with its ID, so the fired event
                            // carries the key into spineEventDataTable.
                            spineEventDataTable.put(eventHashID, spineEventData);
                            currentEvent.setFloat(eventHashID);
                            eventHashID++;
                        } else if (currentEvent.getFloat() == ExtensionConstants.SOUNDS.ANIM_EVENT_STOP) {
                            String trimmedString = currentEvent.getString().trim();

                            SpineEventData spineEventData = SpineEventData.getSoundStopEvent(trimmedString);
                            if (spineEventData == null) continue;

                            spineEventDataTable.put(eventHashID, spineEventData);
                            currentEvent.setFloat(eventHashID);
                            eventHashID++;
                        } else if (currentEvent.getInt() == ExtensionConstants.ParticleEffect.START_EVENT) {
                            String trimmedString = currentEvent.getString().trim();
                            Debug.print("parsing: particle start event: " + trimmedString + ", anim: " + currentAnimation + ", path: " + textureURI);
                            SpineEventData spineEventData = SpineEventData.getVFXStartEvent(GameManagerUtility.split(trimmedString, ","), textureURI, currentAnimation, skeletonData.getName());
                            if (spineEventData == null) continue;

                            spineEventDataTable.put(eventHashID, spineEventData);
                            currentEvent.setFloat(eventHashID);
                            eventHashID++;
                        } else if (currentEvent.getInt() == ExtensionConstants.ParticleEffect.STOP_EVENT) {
                            String trimmedString = currentEvent.getString().trim();
                            SpineEventData spineEventData = SpineEventData.getVFXStopEvent(GameManagerUtility.split(trimmedString, ","));
                            if (spineEventData == null) continue;

                            spineEventDataTable.put(eventHashID, spineEventData);
                            currentEvent.setFloat(eventHashID);
                            eventHashID++;
                        } else if (currentEvent.getFloat() == ExtensionConstants.SlowMotion.START_EVENT) {
                            String trimmedString = currentEvent.getString().trim();

                            SpineEventData spineEventData = SpineEventData.getSlowMotionStartEvent(GameManagerUtility.split(trimmedString, "-"));
                            if (spineEventData == null) continue;

                            spineEventDataTable.put(eventHashID, spineEventData);
                            currentEvent.setFloat(eventHashID);
                            eventHashID++;
                        }
                    }
                }
            }
        }

        // Written even when no looping sounds were found, so both keys always map to an array,
        // possibly empty.
        soundExitBehaviourTable.put(1, soundCustomExitBehaviourTable);
        soundExitBehaviourTable.put(2, soundContinuousPlayTable);

    }

    /**
     * Matches exactly and case-sensitively on text that has already been trimmed; any other text
     * gives -1.
     */
    private int parseExitBehaviour(String c) {
        if (c.equals("stopOnAnimChange"))
            return ExtensionConstants.SOUNDS.EXIT_BEHAVIOUR_STOP_ON_ANIM_CHANGE;
        if (c.equals("continuePlaying"))
            return ExtensionConstants.SOUNDS.EXIT_BEHAVIOUR_CONTINUE_PLAYING;
        return -1;
    }

    /**
     * Unlike dispose, this also clears both event tables, but it leaves resourcePath in place.
     */
    public void _deallocateClass() {
        if (blockDeallocation) return;
        blockDeallocation = true;

        if (textureAtlas != null) {
            textureAtlas.dispose();
        }
        textureAtlas = null;
        skeletonData = null;
        soundExitBehaviourTable = null;
        spineEventDataTable = null;
        blockDeallocation = false;
    }

    /**
     * Also used by load on failure; it releases only the atlas and skeleton data, leaving the
     * event tables and resourcePath as they were.
     */
    public void dispose() {
        if (textureAtlas != null) {
            textureAtlas.dispose();
        }
        textureAtlas = null;
        skeletonData = null;
    }

    public void setResourcePath(String path) {
        resourcePath = path;
    }

    // Uses an already loaded atlas and skeleton data
    public SkeletonResources(TextureAtlas textureAtlas, SkeletonData skeletonData, boolean playSounds) {
        // dispose and _deallocateClass will dispose this passed-in atlas as well.
        this.textureAtlas = textureAtlas;
        this.skeletonData = skeletonData;
        // resourcePath has not been set by this constructor, so parseEvents receives null as the
        // path.
        parseEvents(resourcePath, playSounds);
    }

    public SkeletonResources(String path, float scale, boolean json, boolean playSounds) {
        // json selects the ".json" reader over the binary ".skel" one, and playSounds decides
        // whether sound-play events are stored.
        load(path, scale, json, playSounds);
    }
}
