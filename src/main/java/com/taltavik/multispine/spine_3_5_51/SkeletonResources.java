/*
 * Loads a Spine skeleton's atlas and skeleton data from a folder and turns its sound, particle and
 * slow-motion events into SpineEventData records. load builds the file paths, reads the atlas,
 * then reads JSON or binary skeleton data and calls parseEvents. If a runtime failure happens
 * after the atlas is loaded, it releases the atlas and rethrows. parseEvents replaces each
 * recognised event's float value with a key into spineEventDataTable, so code that later receives
 * the event can look up its data. It also groups the sound hash arrays of looping events by exit
 * behaviour into soundExitBehaviourTable. dispose and _deallocateClass release the atlas and drop
 * references.
 */
package com.taltavik.multispine.spine_3_5_51;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.utils.Array;
import com.taltavik.ext_gamemanager.Bitmap;
import com.taltavik.ext_gamemanager.GameManagerUtility;
import com.taltavik.ext_gamemanager.PlatformService;
import com.taltavik.ext_gamemanager.assetbundles.AssetsBundleManager;
import com.taltavik.multispine.spine_3_5_51.esotericsoftware.spine.Animation;
import com.taltavik.multispine.spine_3_5_51.esotericsoftware.spine.Event;
import com.taltavik.multispine.spine_3_5_51.esotericsoftware.spine.SkeletonBinary;
import com.taltavik.multispine.spine_3_5_51.esotericsoftware.spine.SkeletonData;
import com.taltavik.multispine.spine_3_5_51.esotericsoftware.spine.SkeletonJson;
import com.taltavik.riextensions.ExtensionConstants;
import com.taltavik.riextensions.analytics.analyticsri.collections.DictionaryKeyValueTyped;
import com.taltavik.riextensions.utilities.Debug;

public class SkeletonResources {
    //Contains all the data required by a skeleton.
    boolean blockDeallocation = false;
    public TextureAtlas textureAtlas;
    public SkeletonData skeletonData;
    public DictionaryKeyValueTyped<Integer, int[][]> soundExitBehaviourTable;   //Each Entries holds the Array of soundHashIDs that stop on AnimChange Or ContinuePlaying
    /**
     * Holds the folder path plus "skeleton", without extension, and is set only at the end of a
     * successful load; toString returns it.
     */
    public String resourcePath;

    //Required for accessing specific data by index from event
    public DictionaryKeyValueTyped<Float, SpineEventData> spineEventDataTable;

    public static void _deallocateStatic() {
    }

    public SkeletonResources(String skeletonPath, float scale, boolean isJson, boolean isSpineEventLoadedAsSound)
    {
        load(skeletonPath, scale, isJson, isSpineEventLoadedAsSound);
    }

    private void load(String file, float scale, boolean isJson, boolean isSpineEventLoadedAsSound)
    {
        PlatformService.currentTimeMillis();

        // Adds a trailing slash when missing and then the fixed base name, so "chars/hero" becomes
        // "chars/hero/skeleton" and the files read are skeleton.atlas plus skeleton.json or
        // skeleton.skel.
        file = !file.endsWith("/") ? file + "/" : file;
        // A zero scale is only logged, and loading continues with it.
        if(scale == 0)
            Debug.print("Scale is 0 for skeleton :" + file);
        file = file + "skeleton";

        // The atlas loads before the try block, so a failure here leaves nothing for dispose to
        // release; both skeleton readers resolve attachments against this atlas.
        textureAtlas = Bitmap.loadTextuerAtlas(file + ".atlas");
        try {
        FileHandle jsonHandle;
        if (isJson)
        {
            SkeletonJson json = new SkeletonJson(textureAtlas);
            json.setScale(scale);
            jsonHandle = AssetsBundleManager.checkAndReturnFileHandle(file + ".json");

                skeletonData = json.readSkeletonData(jsonHandle);
        } else {
            SkeletonBinary binary = new SkeletonBinary(textureAtlas);
            binary.setScale(scale);
            jsonHandle = AssetsBundleManager.checkAndReturnFileHandle(file + ".skel");

            skeletonData = binary.readSkeletonData(jsonHandle);
        }

        parseEvents(file, isSpineEventLoadedAsSound);
        } catch (RuntimeException e) {
            dispose();
            throw e;
        }

        setResourcePath(file);
        PlatformService.currentTimeMillis();
    }

    /**
     * Walks every event timeline of every animation. Each event matches at most one branch, tested
     * in this order: sound play and sound stop (both only when isSpineEventLoadedAsSound), then
     * particle start, particle stop and slow motion. A matched event whose factory returns
     * non-null is stored under the current key, and its float is replaced by that key. Other
     * events are left unchanged and use up no key.
     */
    private void parseEvents(String file, boolean isSpineEventLoadedAsSound)
    {
        soundExitBehaviourTable = new DictionaryKeyValueTyped<>();
        spineEventDataTable = new DictionaryKeyValueTyped<>();
        int[][] soundHashesForStopOnAnimChange = new int[0][];
        int[][] soundHashesForContinuePlaying = new int[0][];
        Array<Animation> animations = skeletonData.getAnimations();
        // Keys start at 2000 and rise by one for each stored event across all animations, so the
        // first three stored events get 2000, 2001 and 2002.
        float index = 2000f;
        for(int i =0 ; i < animations.size; i++){
            Animation animation = animations.get(i);
            Array<Animation.Timeline> timelines = animation.getTimelines();
            for(int j = 0; j < timelines.size; j++){
                if(timelines.get(j) instanceof Animation.EventTimeline){
                    Animation.EventTimeline timeline = (Animation.EventTimeline) timelines.get(j);
                    for(int k =0; k < timeline.getEvents().length; k++){
                        Event event = timeline.getEvents()[k];
                        // Play events are matched on the float value, and their fields are split
                        // on '|'. Field 2, the exit behaviour, is read here rather than in
                        // getSoundPlayEvent.
                        if(isSpineEventLoadedAsSound && event.getFloat() == ExtensionConstants.SOUNDS.ANIM_EVENT_PLAY) { // Checking Play Sound Spine Event
                            String[] dataStr = GameManagerUtility.splitCustom(event.getString().trim(), "|");
                            SpineEventData spineEventData = SpineEventData.getSoundPlayEvent(dataStr,file,animation);
                            if(spineEventData == null)
                                continue;


                            // Only looping events (loopCount -1) are sorted by exit behaviour.
                            // A missing third field or an unknown behaviour puts the event in
                            // neither list, but it is still stored.
                            if(spineEventData.loopCount == -1)
                            {
                                int exitBehaviour = dataStr.length > 2 ? parseExitBehviour(dataStr[2].trim()) : -1;
                                if(exitBehaviour == ExtensionConstants.SOUNDS.EXIT_BEHAVIOUR_STOP_ON_ANIM_CHANGE)
                                {
                                    // stretchArray is called with 1 and the new entry goes in the
                                    // last slot, so each inner array is one event's full list of
                                    // sound hashes.
                                    soundHashesForStopOnAnimChange = GameManagerUtility.stretchArray(soundHashesForStopOnAnimChange, 1);
                                    soundHashesForStopOnAnimChange[soundHashesForStopOnAnimChange.length - 1] = spineEventData.soundPathHashIDs;
                                }
                                else if(exitBehaviour == ExtensionConstants.SOUNDS.EXIT_BEHAVIOUR_CONTINUE_PLAYING)
                                {
                                    soundHashesForContinuePlaying = GameManagerUtility.stretchArray(soundHashesForContinuePlaying, 1);
                                    soundHashesForContinuePlaying[soundHashesForContinuePlaying.length - 1] = spineEventData.soundPathHashIDs;
                                }
                            }
                            spineEventDataTable.put(index, spineEventData);
                            // After this overwrite the event no longer matches the play or stop
                            // constants; its float is now the lookup key.
                            event.setFloat(index);
                        }
                        else if(isSpineEventLoadedAsSound && event.getFloat() == ExtensionConstants.SOUNDS.ANIM_EVENT_STOP) { // Checking Stop Sound Spine Event

                            SpineEventData spineEventData = SpineEventData.getSoundStopEvent(event.getString().trim());
                            if(spineEventData == null)
                                continue;

                            spineEventDataTable.put(index, spineEventData);
                            event.setFloat(index);
                        }
                        else if(event.getInt() == ExtensionConstants.ParticleEffect.START_EVENT){ // Check Particle VFX Start Event
                            String dataStr = event.getString().trim();
                            Debug.print("parsing: particle start event: "+dataStr+", anim: "+animation+", path: "+file);
                            SpineEventData spineEventData = SpineEventData.getVFXStartEvent(GameManagerUtility.split(dataStr, ","),file,animation, skeletonData.getName());
                            if(spineEventData == null)
                                continue;

                            spineEventDataTable.put(index, spineEventData);
                            event.setFloat(index);
                        }
                        else if(event.getInt() == ExtensionConstants.ParticleEffect.STOP_EVENT) // Check Particle VFX Stop Event
                        {
                            SpineEventData spineEventData = SpineEventData.getVFXStopEvent(GameManagerUtility.split(event.getString().trim(), ","));
                            if(spineEventData == null)
                                continue;
                            spineEventDataTable.put(index, spineEventData);
                            event.setFloat(index);
                        }
                        else if(event.getFloat() == ExtensionConstants.SlowMotion.START_EVENT){ // Check Slow Motion Event
                            // Slow-motion fields are split on '-'.
                            SpineEventData spineEventData = SpineEventData.getSlowMotionStartEvent(GameManagerUtility.split(event.getString().trim(), "-"));
                            if (spineEventData == null)
                                continue;
                            spineEventDataTable.put(index, spineEventData);
                            event.setFloat(index);
                        }else
                            continue;
                        index++;
                    }
                }
            }
        }
        // Key 1 holds the stop-on-anim-change arrays and key 2 the continue-playing arrays. Both
        // keys are always present, with an empty outer array when no event qualified.
        soundExitBehaviourTable.put(1, soundHashesForStopOnAnimChange);
        soundExitBehaviourTable.put(2, soundHashesForContinuePlaying);
    }

    private int parseExitBehaviour(String str)
    {
        int exitBehaviour;
        if(str.equals("stopOnAnimChange"))
            exitBehaviour = ExtensionConstants.SOUNDS.EXIT_BEHAVIOUR_STOP_ON_ANIM_CHANGE;
        else if(str.equals("continuePlaying"))
            exitBehaviour = ExtensionConstants.SOUNDS.EXIT_BEHAVIOUR_CONTINUE_PLAYING;
        else
            exitBehaviour = -1;
        return exitBehaviour;
    }

    private int parseExitBehviour(String str)
    {
        int exitBehaviour;
        if(str.equals("stopOnAnimChange"))
            exitBehaviour = ExtensionConstants.SOUNDS.EXIT_BEHAVIOUR_STOP_ON_ANIM_CHANGE;
        else if(str.equals("continuePlaying"))
            exitBehaviour = ExtensionConstants.SOUNDS.EXIT_BEHAVIOUR_CONTINUE_PLAYING;
        else
            exitBehaviour = -1;
        return exitBehaviour;
    }

    /**
     * Unlike dispose, this also drops both event tables, so lookups by event key find nothing
     * after this call.
     */
    public void _deallocateClass() {
        if (blockDeallocation) return;
        blockDeallocation = true;

        if (textureAtlas != null)
            textureAtlas.dispose();
        textureAtlas = null;
        skeletonData = null;
        soundExitBehaviourTable = null;
        spineEventDataTable = null;

        blockDeallocation = false;
    }

    /**
     * Leaves both event tables and resourcePath in place.
     */
    public void dispose() {
        if (textureAtlas != null)
            textureAtlas.dispose();
        textureAtlas = null;
        skeletonData = null;
    }

    public void setResourcePath(String resourcePath) { this.resourcePath = resourcePath; }

    public String toString(){
        return resourcePath;
    }

    /**
     * Builds from an atlas and skeleton data that are already loaded. resourcePath is still null
     * here, so parseEvents receives null as the file, which is used only in log output.
     */
    public SkeletonResources(TextureAtlas atlas, SkeletonData data, boolean isSpineEventLoadedAsSound)
    {
        textureAtlas = atlas;
        skeletonData = data;
        parseEvents(resourcePath, isSpineEventLoadedAsSound);
    }
    /**
     * Leaves every field at its default and creates no tables.
     */
    public SkeletonResources() { }
}
