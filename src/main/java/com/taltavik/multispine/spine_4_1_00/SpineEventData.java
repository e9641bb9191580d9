/*
 * Turns the parameter lists of Spine animation events into SpineEventData records that describe a
 * sound, VFX or slow-motion command. The static factories each read one kind of event from
 * positional string parameters, fill in defaults for missing trailing ones, and set a Type and
 * Command pair that says which fields are meaningful. Sound paths are normalised and reduced to
 * hash IDs, so a play event and a stop event for the same path carry the same IDs. Most factories
 * catch parse failures, print them, and return null or a partly filled record.
 */
package com.taltavik.multispine.spine_4_1_00;

import com.taltavik.ext_gamemanager.GameManagerUtility;
import com.taltavik.ext_gamemanager.PlatformService;
import com.taltavik.ext_gamemanager.SoundManager;
import com.taltavik.multispine.spine_4_1_00.esotericsoftware.spine.Animation;
import com.taltavik.riextensions.utilities.Debug;

public class SpineEventData {

    public String dataString; //Original string which creates eventData
    public Type type;
    public Command command;

    public String[] randomAnimNames; //Random animation
    public int loopCount;

    //Sound specific
    public int[] soundPathHashIDs;

    /**
     * Parsed from sound parameter index 5 and defaults to 1.0 when absent.
     */
    public float probability;
    /**
     * True only when sound parameter index 4 is exactly "randomOnce".
     */
    public boolean randomOnce;


    public float volume;

    //VFX specific


    public String boneName;
    public String drawOrderSlot;
    public String animName;
    /**
     * Signed offset parsed from the "drawOrder" parameter, for example +1 or -3; it defaults to 1.
     */
    public float drawOrder;
    public float interval;

    public boolean useBoneRot;
    /**
     * Fixed angle parsed from VFX parameter index 5 when it is neither bone-rotation keyword; it
     * is only set when overrideRotation is true.
     */
    public int rotation;

    public boolean overrideRotation;
    public boolean flipRot;

    /**
     * Numbered VFX names expanded from a ranged name such as "fx1-3".
     */
    public String[] randomVFXData;


    public float playerDeltaTime; //Slow motion specific deltaTime for player
    public float restOfWorldDeltaTime; //Slow motion specific deltaTime for rest of the world
    public float lerpTimeInSec; //Seconds after which the slow motion needs to reach to its target

    public boolean moveWithBone = false;

    /**
     * Reads index 0 as the path, 1 as loop count, 3 as volume, 4 as the randomOnce flag and 5 as
     * probability. Every resulting .ogg path is registered with SoundManager under its hash. It
     * returns null for a blank path or for any exception, such as a number that will not parse.
     */
    public static SpineEventData getSoundPlayEvent(String[] params, String skelName, Animation animation) {
        SpineEventData spineEventData = null;
        try {
            String filePath = params[0].trim();
            if(filePath.equals(""))
                return null;
            // Spaces become underscores and backslashes become slashes, so "sfx\hit.wav" becomes
            // "sfx/hit.wav".
            filePath = filePath.replace(" ", "_");

            filePath = filePath.replace('\\', '/');
            int lastPathIndex = filePath.lastIndexOf("/");
            // This is the first dot in the whole path, not the last dot. For "sfx/hit.wav",
            // lastPathIndex is 3 and extensionIndex is 7, so fileName is "hit".
            int extensionIndex = filePath.indexOf(".");

            if (extensionIndex == -1) extensionIndex = filePath.length();


            String fileName = null;

            try {
                fileName = filePath.substring(lastPathIndex + 1, extensionIndex);
            }catch (Exception e){
                e.printStackTrace();
            }


            // The bare name may list several sounds. The helper splits it, and each part gets its
            // own hash ID in the same folder.
            String[] fileNames = GameManagerUtility.splitBySemiColonOrComma_returnStr(fileName);
            int[] soundHashIDs = new int[fileNames.length];

            String folderPath = filePath.substring(0, lastPathIndex + 1);
            for (int t = 0; t < fileNames.length; t++) {
                // The original extension is dropped and ".ogg" is always used, so "sfx/hit.wav"
                // loads "sfx/hit.ogg".
                filePath = folderPath + fileNames[t] + ".ogg";
                int soundHashID = PlatformService.getHashCode(filePath);
                Debug.print("Loading Sound : " + filePath + " from " + skelName + ", anim: " + animation);
                SoundManager.add(soundHashID, filePath);
                soundHashIDs[t] = soundHashID;
            }
            int loopCount = 1;
            if (params.length > 1) {
                loopCount = Integer.parseInt(params[1].trim());
            }

            float volume = 1.0f;
            if (params.length > 3) {
                volume = Float.parseFloat(params[3]);
            }

            boolean randomOnce = false;
            if (params.length > 4) {
                randomOnce = params[4].equals("randomOnce");
            }

            float probability = 1.0f;
            if (params.length > 5) {
                probability = Float.parseFloat(params[5]);
            }

            spineEventData = new SpineEventData();
            spineEventData.type = Type.SOUND;
            spineEventData.command = Command.PLAY_SOUND;
            spineEventData.randomOnce = randomOnce;
            spineEventData.probability = probability;
            spineEventData.volume = volume;
            spineEventData.loopCount = loopCount;
            spineEventData.soundPathHashIDs = soundHashIDs;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return spineEventData;
    }

    /**
     * Normalises the path the same way getSoundPlayEvent does, so the same input string yields the
     * same hash IDs. It only hashes the paths and registers nothing with SoundManager. The path
     * parsing runs outside the try block, so a bad substring index throws to the caller instead of
     * returning null.
     */
    public static SpineEventData getSoundStopEvent(String data) {
        data = data.replace(" ", "_");

        data = data.replace('\\', '/');
        int lastPathIndex = data.lastIndexOf("/");
        int extensionIndex = data.indexOf(".");
        if (extensionIndex == -1) extensionIndex = data.length();

        String fileName = data.substring(lastPathIndex + 1, extensionIndex);
        String folderPath = data.substring(0, lastPathIndex + 1);

        String[] fileNames = GameManagerUtility.splitBySemiColonOrComma_returnStr(fileName);
        int[] soundHashIDs = new int[fileNames.length];
        SpineEventData spineEventData = null;
        try {
            spineEventData = new SpineEventData();
            spineEventData.type = Type.SOUND;
            spineEventData.command = Command.STOP_SOUND;
            for (int t = 0; t < fileNames.length; t++) {
                data = folderPath + fileNames[t] + ".ogg";
                int soundHashID = PlatformService.getHashCode(data);
                soundHashIDs[t] = soundHashID;
            }
            spineEventData.soundPathHashIDs = soundHashIDs;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return spineEventData;
    }

    /**
     * Reads index 1 as the VFX name, 2 as the bone, 3 as a draw-order spec, 4 as loop count, 5 as
     * a rotation mode, 6 as interval and 7 as the moveWithBone flag. It returns null if any step
     * throws.
     */
    public static SpineEventData getVFXStartEvent(String dataString, String[] params, String skeletonName, Animation animation, String data) {
        try {
            SpineEventData spineEventData = new SpineEventData();
            spineEventData.dataString = dataString;
            spineEventData.type = Type.VFX;
            spineEventData.command = Command.SPAWN_VFX;

            int drawOrderOffset = 1;

            String boneName = params[0];
            String slot = params[2];
            String vfxName = params[1];

            // A name with a dash is a numbered range. For "fx1-3", vfxName becomes "fx1",
            // firstPart becomes "1-3" and secondPart becomes "fx". With start 1 and end 3,
            // stepSize is 3, giving fx1, fx2 and fx3.
            if (vfxName.contains("-")) {
                vfxName = vfxName.substring(0, params[1].indexOf("-"));
                String firstPart = params[1].substring(params[1].indexOf("-") - 1);
                String secondPart = params[1].substring(0, params[1].indexOf("-") - 1);
                String[] loopInfo = GameManagerUtility.split(firstPart, "-");
                int start = Integer.parseInt(loopInfo[0]);
                int end = Integer.parseInt(loopInfo[1]);
                int stepSize = end - start + 1;
                String[] vfxNames = new String[stepSize];

                for (int k = 0; k < stepSize; k++) {
                    vfxNames[k] = secondPart + (start + k);
                }
                spineEventData.randomVFXData = vfxNames;
            }

            String drawOrderSlotName = null;
            if (params.length > 3) {
                String drawOrderString = params[3];
                if (drawOrderString.contains("drawOrderSlot+")) {
                    // Fourteen characters is the length of "drawOrderSlot+", so what remains is
                    // the slot name to draw after, with an offset of 1.
                    drawOrderSlotName = drawOrderString.substring(14);
                    drawOrderOffset = 1;

                } else {
                    // Drops the nine characters of "drawOrder". The rest, such as "+1", "-1" or
                    // "+4", gives the signed offset.
                    drawOrderString = drawOrderString.substring(9);
                    if (drawOrderString.equals("+1")) {
                        drawOrderOffset = 1;
                    } else if (drawOrderString.equals("-1")) {
                        drawOrderOffset = -1;
                    } else {
                        //Extract numerical value from string
                        String position = drawOrderString.charAt(0) + "";
                        drawOrderOffset = 1;

                        // Any first character other than '+' makes the offset negative. For
                        // example, "-3" yields -1 * 3 = -3.
                        if (!position.equals("+")) {
                            drawOrderOffset = -1;
                        }
                        String offsetValue = drawOrderString.substring(1, drawOrderString.length());
                        drawOrderOffset *= Integer.parseInt(offsetValue);
                    }
                }
            } else {
                //Default draw after
                drawOrderOffset = 1;
            }


            int loopCount = 1;
            if (params.length > 4) {
                loopCount = Integer.parseInt(params[4]);
            }

            boolean overrideRotation = false;
            boolean flipRot = false;
            int rotation = 0;
            boolean useBoneRot = false;

            if (params.length > 5) {
                // "boneRotation" follows the bone's angle and "boneRotationFlip" also sets
                // flipRot. Any other value is parsed as a fixed integer angle. In all three cases
                // overrideRotation is set.
                if (params[5].equals("boneRotation")) {
                    overrideRotation = true;
                    useBoneRot = true;
                } else if (params[5].equals("boneRotationFlip")) {
                    overrideRotation = true;
                    flipRot = true;
                    useBoneRot = true;
                } else {
                    overrideRotation = true;
                    rotation = Integer.parseInt(params[5]);
                }
            }

            float interval = 0;

            if (params.length > 6) {
                interval = Float.parseFloat(params[6]);
            }

            boolean moveWithBone = false;

            if (params.length > 7) {
                moveWithBone = params[7].equals("moveWithBone");
            }

            // The stored boneName comes from index 2, the same index read as slot above.
            spineEventData.boneName = slot;

            spineEventData.loopCount = loopCount;
            spineEventData.drawOrder = drawOrderOffset;
            spineEventData.drawOrderSlot = drawOrderSlotName;

            spineEventData.animName = vfxName;
            spineEventData.rotation = rotation;
            spineEventData.useBoneRot = useBoneRot;
            spineEventData.flipRot = flipRot;
            spineEventData.overrideRotation = overrideRotation;
            spineEventData.interval = interval;
            spineEventData.moveWithBone = moveWithBone;

            return spineEventData;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Index 1 is the VFX name, cut at the first dash so that a ranged name matches the base name
     * stored by getVFXStartEvent. Index 2 is the bone. A short array leaves a record with only
     * command and type set, rather than null.
     */
    public static SpineEventData getVFXStopEvent(String[] params) {
        SpineEventData spineEventData = null;
        try {
            spineEventData = new SpineEventData();
            spineEventData.command = Command.STOP_VFX;
            spineEventData.type = Type.VFX;
            String animName = params[1];
            if (animName.contains("-")) {
                animName = animName.substring(0, animName.indexOf("-"));
            }

            spineEventData.animName = animName;
            spineEventData.boneName = params[2];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return spineEventData;
    }

    /**
     * Index 0 is the player delta time and index 1 is the rest-of-world delta time. The optional
     * index 2 overrides the 0.2 second lerp time. A parse failure leaves a partly filled record.
     */
    public static SpineEventData getSlowMotionStartEvent(String[] params) {
        SpineEventData spineEventData = null;
        try {
            spineEventData = new SpineEventData();
            spineEventData.command = Command.START_SLOW_MOTION;
            spineEventData.type = Type.SLOW_MOTION;

            spineEventData.playerDeltaTime = Float.parseFloat(params[0]);
            spineEventData.restOfWorldDeltaTime = Float.parseFloat(params[1]);
            spineEventData.lerpTimeInSec = 0.2f;

            if (params.length > 2)
                spineEventData.lerpTimeInSec = Float.parseFloat(params[2]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return spineEventData;
    }

    /**
     * Copies field by field. The array fields in the copy point to the same arrays as the
     * original, so a change to their elements shows in both records. The copy does not include
     * randomVFXData.
     */
    public SpineEventData createCopy() {
        SpineEventData newData = new SpineEventData();
        newData.type = type;
        newData.command = command;


        newData.volume = volume;
        newData.loopCount = loopCount;

        newData.boneName = boneName;
        newData.drawOrderSlot = drawOrderSlot;
        newData.animName = animName;
        newData.randomAnimNames = randomAnimNames;

        newData.drawOrder = drawOrder;
        newData.useBoneRot = useBoneRot;
        newData.rotation = rotation;

        newData.overrideRotation = overrideRotation;
        newData.flipRot = flipRot;

        newData.playerDeltaTime = playerDeltaTime;
        newData.restOfWorldDeltaTime = restOfWorldDeltaTime;
        newData.lerpTimeInSec = lerpTimeInSec;

        newData.interval = interval;

        newData.dataString = dataString;

        newData.moveWithBone = moveWithBone;

        newData.soundPathHashIDs = soundPathHashIDs;
        newData.probability = probability;
        newData.randomOnce = randomOnce;

        return newData;
    }

    /**
     * Each factory pairs one Command with its matching Type.
     */
    public enum Command {
        PLAY_SOUND,
        STOP_SOUND,
        SPAWN_VFX,
        STOP_VFX,
        START_SLOW_MOTION
    }

    public enum Type {
        SOUND,
        VFX,
        SLOW_MOTION
    }
}
