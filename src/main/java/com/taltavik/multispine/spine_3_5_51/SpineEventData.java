/*
 * Builds one record for each recognised Spine event from its split string fields, using a static
 * factory for each event kind, and holds the parsed values in public fields. Each factory sets
 * type and command, then parses its fields by position, filling in defaults when trailing fields
 * are missing. Parse failures are printed: the sound play and VFX start factories then return
 * null, while the slow-motion and VFX stop factories return the object built so far. The sound
 * play factory also registers each sound path with SoundManager under its hash, while the stop
 * factory only recomputes the same hashes.
 */
package com.taltavik.multispine.spine_3_5_51;

import com.taltavik.ext_gamemanager.GameManagerUtility;
import com.taltavik.ext_gamemanager.PlatformService;
import com.taltavik.ext_gamemanager.SoundManager;
import com.taltavik.multispine.spine_3_5_51.esotericsoftware.spine.Animation;
import com.taltavik.riextensions.utilities.Debug;

//This class contains data which is used to handle various animations, vfx , slow motions when spine anim occurs.
public class SpineEventData
{
    public float probability;
    public boolean randomOnce;
    public int[] soundPathHashIDs;
    public float volume;
    /**
     * For play events this is the sound loop count from field 1, where -1 marks a looping sound;
     * for VFX start events it is the repeat count from field 4. Both default to 1.
     */
    public int loopCount;
    public Type type;
    public Command command;
    public SpineEventData()
    {

    }
    /**
     * Fields by position are player delta time, rest-of-world delta time and an optional lerp
     * time. If the first two fields are bad or missing, the catch still returns the object, with
     * command and type set and the times zero.
     */
    public static SpineEventData getSlowMotionStartEvent(String[] dataStr)
    {
        SpineEventData spineEventData = null;
        try {
            spineEventData = new SpineEventData();
            spineEventData.command = Command.START_SLOW_MOTION;
            spineEventData.type = Type.SLOW_MOTION;

            // if no 3rd value is given, 0.2 sec is taken as default time.
            spineEventData.playerDeltaTime = Float.parseFloat(dataStr[0]);
            spineEventData.restOfWorldDeltaTime = Float.parseFloat(dataStr[1]);
            spineEventData.lerpTimeInSec = dataStr.length > 2 ? Float.parseFloat(dataStr[2]) : 0.2f;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return spineEventData;
    }
    /**
     * Fields by position are 0 the sound path, 1 the loop count, 2 the exit behaviour (read by the
     * caller and skipped here), 3 the volume, 4 the word randomOnce and 5 the probability.
     * Defaults are loop 1, volume 1 and probability 1. Any parse exception returns null, because
     * the record is created only after all fields parse.
     */
    public static SpineEventData getSoundPlayEvent(String[] soundData, String skeletonFilePath, Animation animation)
    {
        SpineEventData se = null;
        boolean randomOnce = false;
        String soundFolderPath;
        float volume = 1f;
        int loopCount = 1;
        float probability = 1f;

        try {
            String pathName = soundData[0].trim();
            // An empty path means no sound, and the method returns null without logging.
            if(pathName.equals("")) //NULL Sound Path
                return null;
            // Spaces become underscores and backslashes become slashes before hashing, so "sfx\big
            // hit.wav" is hashed as sfx/big_hit.ogg.
            pathName = pathName.replace(" ", "_").replace('\\', '/');
            String soundName = null;
            // The sound name runs from after the last '/' to the first '.' after it. For
            // "sfx/hit1-hit2.wav" the folder is "sfx/" and the name is "hit1-hit2", which gives
            // sfx/hit1.ogg and sfx/hit2.ogg. Any extension is replaced by .ogg.
            int folderNameStartIndex = pathName.lastIndexOf("/");
            int soundNameEndIndex = pathName.indexOf(".", folderNameStartIndex + 1);
            if (soundNameEndIndex == -1)
                soundNameEndIndex = pathName.length();
            try {
                soundName = pathName.substring(folderNameStartIndex + 1, soundNameEndIndex);
            } catch(Exception e) {e.printStackTrace();}

            String[] soundNames = GameManagerUtility.splitByDashOrComma_returnStr(soundName);
            int[] soundPathHashIds = new int[soundNames.length];
            // With no slash, folderNameStartIndex is -1 and the folder is empty, so the path is
            // just the name plus .ogg.
            soundFolderPath = pathName.substring(0,folderNameStartIndex+1);
            for(int i=0;i<soundNames.length;i++){
                String soundPath = soundFolderPath+soundNames[i]+".ogg";
                int hashID = PlatformService.getHashCode(soundPath);    //This is not unique hashID
                Debug.print("Loading Sound : "+soundPath+" from "+skeletonFilePath +", anim: "+animation);
                // Registers each path under its hash, so the event record only needs to carry the
                // hashes.
                SoundManager.add(hashID,soundPath);
                soundPathHashIds[i] = hashID;
            }
            if(soundData.length > 1){
                loopCount = Integer.parseInt(soundData[1].trim());
            }
            if(soundData.length > 3){
                volume = Float.parseFloat(soundData[3]);
            }

            if(soundData.length > 4) {
                // This is an exact, untrimmed match; any other value leaves randomOnce false.
                if(soundData[4].equals("randomOnce")){
                    randomOnce = true;
                }
            }
            if(soundData.length > 5) {
                probability = Float.parseFloat(soundData[5]);
            }


            se = new SpineEventData();
            se.type = Type.SOUND;
            se.command = Command.PLAY_SOUND;
            se.randomOnce = randomOnce;
            se.probability = probability;
            se.volume = volume;
            se.loopCount = loopCount;
            se.soundPathHashIDs = soundPathHashIds;
        } catch (Exception e) { e.printStackTrace(); }
        return se;
    }
    /**
     * Takes the raw event string rather than split fields. It builds folder-plus-name .ogg paths
     * the same way as the play factory, so the hashes match the ones registered there, but it
     * registers no sounds. Path parsing runs before the try block, so the catch covers only the
     * hashing loop.
     */
    public static SpineEventData getSoundStopEvent(String pathName)
    {
        SpineEventData se = null;
        pathName = pathName.replace(" ", "_").replace('\\', '/');
        String soundFolderPath;
        int folderNameStartIndex = pathName.lastIndexOf("/");
        int soundNameEndIndex = pathName.indexOf(".");
        if (soundNameEndIndex == -1)
            soundNameEndIndex = pathName.length();
        String soundName = pathName.substring(folderNameStartIndex+1, soundNameEndIndex);
        soundFolderPath = pathName.substring(0, folderNameStartIndex+1);
        String[] soundNames = GameManagerUtility.splitByDashOrComma_returnStr(soundName);
        int[] soundPathHashIds = new int[soundNames.length];

        try {
            se = new SpineEventData();
            se.type = Type.SOUND;
            se.command = Command.STOP_SOUND;
            for(int i=0;i<soundNames.length;i++) {
                String soundPath = soundFolderPath+soundNames[i]+".ogg";
                int hashID = PlatformService.getHashCode(soundPath);
                soundPathHashIds[i] = hashID;
            }
            se.soundPathHashIDs = soundPathHashIds;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return se;

    }
    /**
     * Fields by position are 0 the VFX name, 1 the animation name and 2 the bone, then optional 3
     * the draw order, 4 the repeat count, 5 the rotation mode and 6 a string stored as its hash.
     * Missing required fields or bad numbers return null.
     */
    public static SpineEventData getVFXStartEvent(String[] spineEventStr, String skeletonFilePath, Animation animation, String skeletonName)
    {
        try {
            SpineEventData spineEventData = new SpineEventData();
            spineEventData.type = Type.VFX;
            spineEventData.command = Command.SPAWN_VFX;
            int rot = 0;
            boolean usingBoneRot = true; boolean flip = false; boolean overRide = false; String vfxName;
            int drawOrder = 1; String drawOrderSlot = null;

            vfxName = spineEventStr[0];
            String animName = spineEventStr[1];
            String bone = spineEventStr[2];

            // Note: rot string value allowed to send only int. Sending float will not work
            if(spineEventStr.length > 3)
            {
                String val = spineEventStr[3];
                // A value containing drawOrderSlot+ stores the text after that 14-character prefix
                // as the slot name, so drawOrderSlot+hand gives hand, with drawOrder 1.
                if(val.contains("drawOrderSlot+"))
                {
                    drawOrderSlot = val.substring(14);
                    drawOrder = 1;
                }
                else
                {
                    // Otherwise the first nine characters are dropped and the rest is read as a
                    // signed integer, so drawOrder+3 gives 3 and drawOrder-2 gives -2. Any first
                    // character other than '+' is taken as minus.
                    val = val.substring(9);
                    if(val.equals("+1")) drawOrder = 1;
                    else if(val.equals("-1")) drawOrder = -1;
                    else
                    {
                        int sign = val.charAt(0) == '+' ? 1 : -1;
                        drawOrder = sign * Integer.parseInt(val.substring(1, val.length()));
                    }
                }

            }
            int times = 1;
            if(spineEventStr.length > 4){
                times = Integer.parseInt(spineEventStr[4]);
            }
            // With no field 5 there is no override and no bone rotation. boneRotation uses the
            // bone's rotation, boneRotationFlip also sets flip, and any other value is a fixed
            // integer rotation.
            if(spineEventStr.length > 5)
            {
                if(spineEventStr[5].equals("boneRotation"))
                {
                    overRide = true;
                    usingBoneRot = true;
                }
                else if(spineEventStr[5].equals("boneRotationFlip")) {
                    usingBoneRot = true;
                    overRide = true;
                    flip = true;
                }else {
                    rot = Integer.parseInt(spineEventStr[5]);
                    usingBoneRot = false;
                    overRide = true;
                }
            }
            else
            {
                usingBoneRot = false;
            }

            // Stays -1 when field 6 is absent; otherwise it holds the hash of that string.
            int jsonHashIndex = -1;

            if(spineEventStr.length > 6)
            {
                jsonHashIndex = PlatformService.getHashCode(spineEventStr[6]);
            }

            if(vfxName.contains("timelineFX") || vfxName.contains("trailSprite") || vfxName.contains("additiveSpine")) {
            } else if(vfxName.contains("sprite")) {
            }

            spineEventData.boneName = bone;
            spineEventData.loopCount = times;
            spineEventData.drawOrder = drawOrder;
            spineEventData.drawOrderSlot = drawOrderSlot;
            spineEventData.animName = animName;
            spineEventData.rotation = rot;
            spineEventData.useBoneRot = usingBoneRot;
            spineEventData.flipRot = flip;
            spineEventData.overrideRotation = overRide;
            spineEventData.jsonData = jsonHashIndex;
            return spineEventData;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Reads only fields 1 and 2, as the animation and bone names, and ignores field 0. With fewer
     * fields the catch still returns the record, with those names null.
     */
    public static SpineEventData getVFXStopEvent(String[] s)
    {
        SpineEventData spineEventData = null;
        try {
            spineEventData = new SpineEventData();
            spineEventData.command = Command.STOP_VFX;
            spineEventData.type = Type.VFX;

            spineEventData.animName = s[1];
            spineEventData.boneName = s[2];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return spineEventData;
    }
    /**
     * VFX fields are set by the two VFX factories; the stop factory fills only animName and
     * boneName.
     */
    public String animName;
    public String boneName;
    public int rotation;
    public boolean useBoneRot;
    public boolean flipRot;
    public boolean overrideRotation;
    public int drawOrder;
    public String drawOrderSlot;
    /**
     * These slow-motion values are set only by getSlowMotionStartEvent.
     */
    public float playerDeltaTime;
    public float restOfWorldDeltaTime;
    public float lerpTimeInSec;
    /**
     * Holds a hash, or -1, not JSON text.
     */
    public int jsonData;
    /**
     * Type groups records by subsystem, while Command says what action to take.
     */
    public enum Type
    {
        SOUND,
        VFX,
        SLOW_MOTION
    }
    public enum Command
    {
        PLAY_SOUND,
        STOP_SOUND,
        SPAWN_VFX,
        STOP_VFX,
        START_SLOW_MOTION
    }
}
