/*
 * Builds SpineEventData records from string tokens of a Spine animation event, with one static
 * factory for each kind: sound play, sound stop, VFX spawn, VFX stop and slow-motion start. Each
 * factory makes a fresh instance, sets type and command, and fills only the fields its kind uses.
 * The two sound factories turn a path token into one hash ID per sound in a group, and play also
 * registers each path with SoundManager. Parse failures are printed; play and VFX-start then
 * return null, while VFX-stop and slow-motion can return an instance whose fields are only partly
 * set.
 */
package com.taltavik.multispine.spine_3_8_95;

import com.taltavik.ext_gamemanager.GameManagerUtility;
import com.taltavik.ext_gamemanager.PlatformService;
import com.taltavik.ext_gamemanager.SoundManager;
import com.taltavik.multispine.spine_3_8_95.esotericsoftware.spine.Animation;
import com.taltavik.riextensions.utilities.Debug;

public class SpineEventData{
    public enum Command{
        PLAY_SOUND,
        STOP_SOUND,
        SPAWN_VFX,
        STOP_VFX,
        START_SLOW_MOTION
    }
    public enum Type{
        SOUND,
        VFX,
        SLOW_MOTION
    }
    //COMMON VARIABLES
    public Command command;
    public Type type;
    //FOR SOUNDS :
    public int[] soundPathHashIDs;
    public float volume;
    /**
     * Sound loop count for play events, or the tokens[4] count for VFX spawns.
     */
    public int loopCount;
    //FOR VFX
    public String drawOrderSlot;//add vfx above or below me
    public int drawOrder;//0,+1,-1
    /**
     * Hash of tokens[6], or -1 when that token is absent.
     */
    public int jsonData;
    public int rotation;
    public String boneName;
    public boolean useBoneRot;
    /**
     * Both VFX factories store tokens[1] here.
     */
    public String animName;
    //vfx rotation based on parent
    public boolean flipRot;
    public boolean overrideRotation;
    //FOR SLOW-MOTION
    public float playerDeltaTime;
    public float restOfWorldDeltaTime;
    public float lerpTimeInSec;//time in sec for the slow-motion to start
    /**
     * Reads tokens[0] as the sound path, tokens[1] as the loop count (default 1) and tokens[3] as
     * the volume (default 1.0); tokens[2] is not read. The instance is created only after all
     * parsing succeeds, so any exception returns null.
     */
    public static SpineEventData getSoundPlayEvent(String[] tokens, String path, Animation animation) {
        SpineEventData eventToSend = null;
        try {
            int soundLoop = 1;//Default Loop 1 times
            float volume = 1.0f;//Default value 1.0 (max), no-attenuation
            // Example: "sfx\hit a;hit b.ogg" becomes "sfx/hit_a;hit_b.ogg", so pos0 is 3 and pos1
            // is 15.
            String soundPath = tokens[0].trim().replace(" ", "_").replace('\\', '/');
            String extension = ".ogg";
            int pos0 = soundPath.lastIndexOf("/");//checking the path
            // The first dot after the last slash ends the name; with no dot the whole remainder
            // after the last slash is the name.
            int pos1 = soundPath.indexOf(".", pos0 + 1);
            if (pos1 == -1) {//If no extension given
                // With pos0 at -1 (no slash), the name starts at index 0 and the directory below
                // is empty.
                pos1 = soundPath.length();
            }

            String soundName = null;
            try {
                soundName = soundPath.substring(pos0 + 1, pos1);//Assuming path has .ogg type extension
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Continuing the example, if the helper returns {hit_a, hit_b}, the loop registers
            // "sfx/hit_a.ogg" and "sfx/hit_b.ogg".
            String sounds[] = GameManagerUtility.splitBySemiColonOrComma_returnStr(soundName);
            int soundPathHashIDs[] = new int[sounds.length];

            String directoryPath = soundPath.substring(0, pos0 + 1); //calculating the path of sound without extensions

            for(int i = 0; i < sounds.length; i++){//find hashID for each sound in group
                String wavPath = directoryPath + sounds[i] + extension;
                int hashID = PlatformService.getHashCode(wavPath);
                Debug.print("Loading Sound : " + wavPath + " from " + path + ", anim: " + animation);
                SoundManager.add(hashID, wavPath);
                soundPathHashIDs[i] = hashID;
            }

            if(tokens.length > 1){//more tokens present in the text line to check loop times
                soundLoop = Integer.parseInt(tokens[1].trim());//checking loop times from spine token event
            }
            if(tokens.length > 3){//Attenuation present
                volume = Float.parseFloat(tokens[3]);
            }

            eventToSend = new SpineEventData();
            eventToSend.type = Type.SOUND;
            eventToSend.command = SpineEventData.Command.PLAY_SOUND;
            eventToSend.volume = volume;
            eventToSend.loopCount = soundLoop;
            eventToSend.soundPathHashIDs = soundPathHashIDs;

        }catch (Exception e){
            e.printStackTrace();
        }
        return eventToSend;
    }

    /**
     * Follows the same path steps as the play factory but without trim and without registering.
     * These steps run outside the try, so their exceptions reach the caller.
     */
    public static SpineEventData getSoundStopEvent(String token){
        String soundPath = token.replace(" ", "_").replace('\\', '/');
        int pos0 = soundPath.lastIndexOf("/");//checking the path
        int pos1 = soundPath.indexOf(".", pos0 + 1);
        if (pos1 == -1) {//If no extension given
            pos1 = soundPath.length();
        }
        String soundName = soundPath.substring(pos0 + 1, pos1);//Assuming path has .ogg type extension
        String directoryPath = soundPath.substring(0, pos0 + 1); //calculating the path of sound without extensions


        String[] sounds = GameManagerUtility.splitBySemiColonOrComma_returnStr(soundName);
        int[] soundPathHashIDs = new int[sounds.length];

        SpineEventData eventToSend = null;
        try {
            eventToSend = new SpineEventData();
            eventToSend.type = Type.SOUND;
            eventToSend.command = Command.STOP_SOUND;

            for(int i = 0; i < sounds.length; i++){
                soundPathHashIDs[i] = PlatformService.getHashCode(directoryPath + sounds[i] + ".ogg");
            }
            eventToSend.soundPathHashIDs = soundPathHashIDs;
        }catch (Exception e){
            e.printStackTrace();
        }

        return eventToSend;
    }

    /**
     * Needs at least three tokens; with fewer, the index error is caught and null is returned.
     */
    public static SpineEventData getVFXStartEvent(String[] tokens, String path, Animation animation, String spineEvent){
        SpineEventData eventToSend = null;

        try{
            eventToSend = new SpineEventData();
            eventToSend.type = Type.VFX;
            eventToSend.command = SpineEventData.Command.SPAWN_VFX;

            String vfxName = tokens[0];
            String attachBone = tokens[1];
            String boneName = tokens[2];

            int increment = 1;
            String drawOrderBuilder;
            String drawOrderSlot = null;
            int drawOrder = 1;
            boolean isDrawOrderSlot = false;
            String drawOrderString;

            if(tokens.length > 3){
                drawOrderBuilder = tokens[3];
                // The text after the 14-character prefix "drawOrderSlot+" is the slot name;
                // drawOrder is then forced to 1 further down.
                if(drawOrderBuilder.contains("drawOrderSlot+")){
                    drawOrderString = drawOrderBuilder.substring(14);
                    drawOrderSlot = drawOrderString;
                    isDrawOrderSlot = true;
                }else{
                    // Drops the first nine characters, so "drawOrder+3" leaves "+3".
                    drawOrderBuilder = drawOrderBuilder.substring(9);
                    if(drawOrderBuilder.equals("+1")){
                        drawOrder = 1;
                    }else if(drawOrderBuilder.equals("-1")){
                        drawOrder = -1;
                    }
                    else{
                        int drawSingle = 1;
                        // Any leading character other than '+' makes the value negative. "-2"
                        // becomes -1 * 2, and an empty remainder throws on charAt, which is caught
                        // and returns null.
                        if(drawOrderBuilder.charAt(0) == '+'){
                            drawSingle = 1;
                        }else{
                            drawSingle = -1;
                        }
                        drawOrderString = drawOrderBuilder.substring(1, drawOrderBuilder.length());
                        drawOrder = drawSingle * Integer.parseInt(drawOrderString);
                    }
                }
            }

            if(tokens.length > 4){
                // A non-numeric token throws here and makes the whole event null.
                increment = Integer.parseInt(tokens[4]);   //loop count for the effect
            }

            int rotation = 0;
            boolean useBoneRot = false;
            boolean flipRot = false;
            boolean overrideRotation = false;

            if(tokens.length > 5){
                // "boneRotation" and "boneRotationFlip" both use the bone's rotation, and only the
                // second sets flipRot. Any other value must parse as an integer rotation.
                if(tokens[5].equals("boneRotation")){
                    useBoneRot = true;
                    overrideRotation = true;
                    flipRot = false;
                }
                else if(tokens[5].equals("boneRotationFlip")){
                    useBoneRot = true;
                    overrideRotation = true;
                    flipRot = true;
                }
                else{
                    rotation = Integer.parseInt(tokens[5]);//some customised rotation(attached to bone) to the effect, "0"
                    overrideRotation = true;
                }
            }

            int jsonDataHash = -1;
            if(tokens.length > 6){//some additional jsonData for the effect need to be passed
                jsonDataHash = PlatformService.getHashCode(tokens[6]);
            }

            if(vfxName.contains("timelineFX") || vfxName.contains("trailSprite") || vfxName.contains("additiveSpine")){

            }else if(vfxName.contains("sprite")){

            }else{

            }
            eventToSend.loopCount = increment;
            eventToSend.drawOrderSlot = isDrawOrderSlot ? drawOrderSlot : null;
            // A slot-relative placement ignores any parsed numeric order.
            eventToSend.drawOrder = isDrawOrderSlot ? 1 : drawOrder;
            eventToSend.rotation = rotation;
            eventToSend.useBoneRot = useBoneRot;
            eventToSend.flipRot = flipRot;
            eventToSend.overrideRotation = overrideRotation;
            eventToSend.jsonData = jsonDataHash;
            eventToSend.boneName = boneName;
            eventToSend.animName = attachBone;

        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
        return eventToSend;
    }
    /**
     * tokens[0] is not read. If tokens has fewer than three entries, the instance comes back with
     * only command and type set (animName may also be set).
     */
    public static SpineEventData getVFXStopEvent(String[] tokens){

        SpineEventData eventToSend = null;
        try {
            eventToSend = new SpineEventData();
            eventToSend.command = SpineEventData.Command.STOP_VFX;
            eventToSend.type = Type.VFX;
            eventToSend.animName = tokens[1];
            eventToSend.boneName = tokens[2];
        }catch (Exception e){
            e.printStackTrace();
        }
        return eventToSend;
    }

    /**
     * tokens[0] and tokens[1] are required. If either fails to parse, the instance is still
     * returned with its delta times left at 0.
     */
    public static SpineEventData getSlowMotionStartEvent(String[] tokens){
        SpineEventData eventToSend = null;
        try {
            eventToSend = new SpineEventData();
            eventToSend.command = Command.START_SLOW_MOTION;
            eventToSend.type = Type.SLOW_MOTION;
            eventToSend.playerDeltaTime = Float.parseFloat(tokens[0]);
            eventToSend.restOfWorldDeltaTime = Float.parseFloat(tokens[1]);
            eventToSend.lerpTimeInSec = tokens.length > 2 ? Float.parseFloat(tokens[2]) : 0.2f;//optional third token gives the lerp time
        }catch (Exception e){
            e.printStackTrace();
        }
        return eventToSend;
    }

    /**
     * Returns false whatever arguments it receives.
     */
    private static boolean effectMissing(String[] tokens, String path, Animation animation, String spineEvent) {
        return false;
    }
}
