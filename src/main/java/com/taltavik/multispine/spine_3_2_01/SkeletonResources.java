/*
 * Loads the texture atlas and skeleton data for one Spine skeleton and turns its animation events
 * into a lookup table of SpineEventData. load() builds the file names from a folder path, reads
 * either the JSON or the binary skeleton format, and then calls parseEvents, which walks every
 * event timeline. Each recognised event has its float value overwritten with a new key into
 * spineEventDataTable, so whoever handles the event at runtime can look up its parsed data.
 * Looping sounds are also grouped by exit behaviour in soundExitBehaviourTable, and dispose()
 * releases the atlas.
 */
package com.taltavik.multispine.spine_3_2_01;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.utils.Array;
import com.taltavik.ext_gamemanager.Bitmap;
import com.taltavik.ext_gamemanager.GameManagerUtility;
import com.taltavik.ext_gamemanager.PlatformService;
import com.taltavik.ext_gamemanager.assetbundles.AssetsBundleManager;
import com.taltavik.multispine.spine_3_2_01.esotericsoftware.spine.Animation;
import com.taltavik.multispine.spine_3_2_01.esotericsoftware.spine.Event;
import com.taltavik.multispine.spine_3_2_01.esotericsoftware.spine.SkeletonBinary;
import com.taltavik.multispine.spine_3_2_01.esotericsoftware.spine.SkeletonData;
import com.taltavik.multispine.spine_3_2_01.esotericsoftware.spine.SkeletonJson;
import com.taltavik.riextensions.ExtensionConstants;
import com.taltavik.riextensions.analytics.analyticsri.collections.DictionaryKeyValueTyped;
import com.taltavik.riextensions.utilities.Debug;

public class SkeletonResources {
    public TextureAtlas textureAtlas;
    /**
     * Maps the key written into each recognised event's float value to that event's parsed data.
     */
    public DictionaryKeyValueTyped<Float, SpineEventData> spineEventDataTable;
    /**
     * Key 1 holds the sound hash arrays of endless loops that stop on animation change, key 2
     * those that keep playing; each inner array is one event's soundPathHashIDs.
     */
    public DictionaryKeyValueTyped<Integer, int[][]> soundExitBehaviourTable;

    public SkeletonData skeletonData;

    public SkeletonResources(String path, float scale, boolean isJson, boolean loadSound) {
        load(path, scale, isJson, loadSound);
    }

    /**
     * parseEvents decides whether sound events are parsed; particle and slow-motion events are
     * parsed in either case.
     */
    private void load(String path, float scale, boolean isJson, boolean parseEvents) {
        long aTime, bTime;
        aTime = PlatformService.currentTimeMillis();
        if (!path.endsWith("/")) {
            // The folder path gets a trailing slash, so "chars/hero" and "chars/hero/" both lead
            // to "chars/hero/skeleton.atlas".
            path = path + "/";
        }
        // A zero scale is only logged; loading still goes ahead with it.
        if (scale == 0) {
            Debug.print("Scale is 0 for skeleton :" + path);
        }
        path = path + "skeleton";

        // The atlas is loaded before the skeleton data, because both readers resolve attachments
        // through it.
        textureAtlas = Bitmap.loadTextuerAtlas(path + ".atlas");
        try {
        if (isJson) {
            SkeletonJson json = new SkeletonJson(textureAtlas);
            json.setScale(scale);

            skeletonData = json.readSkeletonData(AssetsBundleManager.checkAndReturnFileHandle(path + ".json"));
        } else {
            SkeletonBinary binary = new SkeletonBinary(textureAtlas);
            binary.setScale(scale);

            skeletonData = binary.readSkeletonData(AssetsBundleManager.checkAndReturnFileHandle(path + ".skel"));
            path.toLowerCase();
        }
        parseEvents(path, parseEvents);
        } catch (RuntimeException e) {
            dispose();
            throw e;
        }
        // Stores the path ending in "skeleton", without a file extension.
        setResourcePath(path);
        bTime = PlatformService.currentTimeMillis();
    }

    /**
     * Tables are created fresh on each call, so a second call replaces earlier results rather than
     * adding to them.
     */
    private void parseEvents(String path, boolean loadSound) {
        soundExitBehaviourTable = new DictionaryKeyValueTyped<>();
        spineEventDataTable = new DictionaryKeyValueTyped<Float, SpineEventData>();

        // Start empty and grow by one slot per grouped looping sound event.
        int hash2CountStopOnAnimChange[][] = new int[0][];
        int hash2CountPersistent[][] = new int[0][];
        // Each parsed event gets a unique key, stored back into the event's float value
        float eventHashCount = 2000.0F;
        Array<Animation> skelAnims = skeletonData.getAnimations();
        String anim_event_sound[] = null;
        for (int i = 0; i < skelAnims.size; i++) {
            Array timelines = skelAnims.get(i).getTimelines();
            for (int k = 0; k < timelines.size; k++) {
                // Only event timelines are read; other timeline kinds are skipped.
                if (timelines.get(k) instanceof Animation.EventTimeline) {
                    Animation.EventTimeline eventTimeline = (Animation.EventTimeline) timelines.get(k);
                    for (int j = 0; j < eventTimeline.getEvents().length; j++) {
                        Event event = eventTimeline.getEvents()[j];

                        // Sound events are matched on the event's float value and particle events
                        // on its int value; the first branch that matches wins, and an event that
                        // matches none keeps its original values.
                        if (loadSound && event.getFloat() == ExtensionConstants.SOUNDS.ANIM_EVENT_PLAY) {
                            String soundEventText = event.getString().trim();
                            anim_event_sound = GameManagerUtility.splitCustom(soundEventText, "|");
                            SpineEventData eventData = SpineEventData.getSoundPlayEvent(anim_event_sound, path, skelAnims.get(i));
                            if (eventData == null) continue;

                            // Endlessly looping sounds are grouped by their exit behaviour
                            if (eventData.loopCount == -1) {
                                // The exit behaviour is the third '|' field; with two fields or
                                // fewer it is -1 and the sound joins neither group, though it is
                                // still added to the event table.
                                int soundExitBehaviour = anim_event_sound.length > 2 ? parseExitBehviour(anim_event_sound[2].trim()) : -1;
                                if (soundExitBehaviour == ExtensionConstants.SOUNDS.EXIT_BEHAVIOUR_STOP_ON_ANIM_CHANGE) {
                                    hash2CountStopOnAnimChange = GameManagerUtility.stretchArray(hash2CountStopOnAnimChange, 1);
                                    hash2CountStopOnAnimChange[hash2CountStopOnAnimChange.length - 1] = eventData.soundPathHashIDs;
                                } else if (soundExitBehaviour == ExtensionConstants.SOUNDS.EXIT_BEHAVIOUR_CONTINUE_PLAYING) {
                                    hash2CountPersistent = GameManagerUtility.stretchArray(hash2CountPersistent, 1);
                                    hash2CountPersistent[hash2CountPersistent.length - 1] = eventData.soundPathHashIDs;
                                }
                            }
                            spineEventDataTable.put(eventHashCount, eventData);
                            // The table entry and the rewritten float share the same key, which is
                            // then advanced so that no two events share one.
                            event.setFloat(eventHashCount);
                            eventHashCount++;
                        } else if (loadSound && event.getFloat() == ExtensionConstants.SOUNDS.ANIM_EVENT_STOP) {
                            SpineEventData eventData = SpineEventData.getSoundStopEvent(event.getString().trim());
                            if (eventData == null) continue;
                            spineEventDataTable.put(eventHashCount, eventData);
                            event.setFloat(eventHashCount);
                            eventHashCount++;
                        } else if (event.getInt() == ExtensionConstants.ParticleEffect.START_EVENT) {

                            String VFX_strings = event.getString().trim();
                            Debug.print("parsing: particle start event: " + VFX_strings + ", anim: " + skelAnims.get(i) + ", path: " + path);
                            SpineEventData eventData = SpineEventData.getVFXStartEvent(GameManagerUtility.split(VFX_strings, ","), path, skelAnims.get(i), skeletonData.getName());
                            if (eventData == null) continue;
                            spineEventDataTable.put(eventHashCount, eventData);
                            event.setFloat(eventHashCount);
                            eventHashCount++;
                        } else if (event.getInt() == ExtensionConstants.ParticleEffect.STOP_EVENT) {
                            SpineEventData eventData = SpineEventData.getVFXStopEvent(GameManagerUtility.split(event.getString().trim(), ","));
                            if (eventData == null) continue;
                            spineEventDataTable.put(eventHashCount, eventData);
                            event.setFloat(eventHashCount);
                            eventHashCount++;
                        } else if (event.getFloat() == ExtensionConstants.SlowMotion.START_EVENT) {
                            String[] slowMotionFields = GameManagerUtility.split(event.getString().trim(), "-");
                            SpineEventData eventData = SpineEventData.getSlowMotionStartEvent(slowMotionFields);
                            if (eventData == null) continue;
                            spineEventDataTable.put(eventHashCount, eventData);
                            event.setFloat(eventHashCount);
                            eventHashCount++;
                        }
                    }
                }
            }
        }

        // Written even when empty, so both keys are always present after parsing.
        soundExitBehaviourTable.put(1, hash2CountStopOnAnimChange);
        soundExitBehaviourTable.put(2, hash2CountPersistent);
    }

    /**
     * Only the two exact spellings are recognised; anything else gives -1.
     */
    private int parseExitBehviour(String s) {
        if (s.equals("stopOnAnimChange"))
            return ExtensionConstants.SOUNDS.EXIT_BEHAVIOUR_STOP_ON_ANIM_CHANGE;
        else if (s.equals("continuePlaying"))
            return ExtensionConstants.SOUNDS.EXIT_BEHAVIOUR_CONTINUE_PLAYING;
        else
            return -1;
    }

    /**
     * Releases the atlas and drops both references; the tables are kept.
     */
    public void dispose() {
        if (textureAtlas != null)
            textureAtlas.dispose();
        textureAtlas = null;
        skeletonData = null;
    }

    public String resourcePath;

    public void setResourcePath(String path) {
        this.resourcePath = path;
    }
    /**
     * Wraps an atlas and skeleton data that are already loaded and parses their events without
     * reading any files; dispose() will also dispose the atlas passed here.
     */
    public SkeletonResources(TextureAtlas at, SkeletonData data, boolean loadSound) {
        textureAtlas = at;
        skeletonData = data;
        parseEvents(resourcePath, loadSound);
    }
}
