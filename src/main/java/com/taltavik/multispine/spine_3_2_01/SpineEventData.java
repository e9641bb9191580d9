/*
 * Holds the parsed settings of one Spine animation event, built by one static factory for each
 * kind of event: sound play or stop, particle effect start or stop, and slow-motion start. Each
 * factory sets command and type and fills only the fields of its own group, leaving the others at
 * their Java defaults. Sound factories turn a sound path into one or more ".ogg" hash IDs, and the
 * play factory also registers those files with SoundManager.
 */
package com.taltavik.multispine.spine_3_2_01;

import com.taltavik.ext_gamemanager.GameManagerUtility;
import com.taltavik.ext_gamemanager.PlatformService;
import com.taltavik.ext_gamemanager.SoundManager;
import com.taltavik.multispine.spine_3_2_01.esotericsoftware.spine.Animation;
import com.taltavik.riextensions.utilities.Debug;

public class SpineEventData {

	/**
	 * Says what the handler should do with the event, while Type below names the field group that
	 * is filled.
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

	public Command command;
	public Type type;


	/**
	 * Sound fields; the hash IDs come from PlatformService.getHashCode of each full ".ogg" path.
	 */
	public int[] soundPathHashIDs;
	public float probability;
	public float volume;
	public boolean randomOnce;
	/**
	 * Number of plays taken from the second sound field, 1 by default; -1 marks an endless loop.
	 */
	public int loopCount;


	/**
	 * Particle-effect fields, filled by getVFXStartEvent; getVFXStopEvent fills only animName and
	 * boneName.
	 */
	public String animName;
	public String boneName;
	public String drawOrderSlot;
	public int drawOrder;
	public int rotation;
	public boolean useBoneRot;
	public boolean flipRot;
	public boolean overrideRotation;
	/**
	 * Hash of the seventh VFX field, or -1 when it is absent.
	 */
	public int jsonData;


	/**
	 * Slow-motion fields, read from a '-' separated string.
	 */
	public float playerDeltaTime;
	public float restOfWorldDeltaTime;
	public float lerpTimeInSec;


	/**
	 * Fields are player delta, rest-of-world delta and an optional lerp time; "0.5-0.1" gives 0.5,
	 * 0.1 and the 0.2 second default. On a parse failure the object is still returned with the
	 * fields parsed before it.
	 */
	public static SpineEventData getSlowMotionStartEvent(String[] sourceArray) {
		SpineEventData eventData = null;
		try {
			eventData = new SpineEventData();
			eventData.command = Command.START_SLOW_MOTION;
			eventData.type = Type.SLOW_MOTION;

			eventData.playerDeltaTime = Float.parseFloat(sourceArray[0]);
			eventData.restOfWorldDeltaTime = Float.parseFloat(sourceArray[1]);
			eventData.lerpTimeInSec = sourceArray.length > 2 ? Float.parseFloat(sourceArray[2]) : 0.2f;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return eventData;
	}

	/**
	 * Reads '|' fields: sound path, loop count, exit behaviour (read by SkeletonResources, not
	 * here), volume, "randomOnce" and probability. Returns null for an empty path or on any
	 * exception, because the object is only created once every field has parsed.
	 */
	public static SpineEventData getSoundPlayEvent(String[] sourceArray, String path, Animation animation) {
		SpineEventData eventData = null;

		try {
			String rawSoundPath = sourceArray[0].trim();
			if(rawSoundPath.equals("")) return null;
			// Same normalisation as getSoundStopEvent, so a stop event naming the same path yields
			// the same hash IDs.
			rawSoundPath = rawSoundPath.replace(" ","_").replace('\\', '/');
			int lastIndexOfSlash = rawSoundPath.lastIndexOf("/");
			// The name runs from after the last slash to the first dot; "sfx/loot-coins.ogg" gives
			// the folder "sfx/" and the mask "loot-coins", which becomes sfx/loot.ogg and
			// sfx/coins.ogg.
			int indexOfDot = rawSoundPath.indexOf(".");
			if(indexOfDot==-1) indexOfDot = rawSoundPath.length();
			String soundMask=null;
			try {
					soundMask = rawSoundPath.substring(lastIndexOfSlash+1, indexOfDot);
			} catch (Exception e) {
				e.printStackTrace();
			}

			//Converting soundMask to String[] to consider multiple sounds in same event.
			//For ex, "loot-coins" ---> "loot.ogg,coins.ogg"
			String[] soundMaskArray = GameManagerUtility.splitByDashOrComma_returnStr(soundMask);
			int[] soundPathHashIDsTemp = new int[soundMaskArray.length];

			String path1 =  rawSoundPath.substring(0, lastIndexOfSlash+1);
			for (int i = 0; i < soundMaskArray.length; i++) {
				String soundFullPath = path1+soundMaskArray[i] + ".ogg";
				int hashCode = PlatformService.getHashCode(soundFullPath);
				Debug.print("Loading Sound : "+soundFullPath + " from " + path + ", anim: " + animation);
				// Sounds are registered before the numeric fields are parsed, so a malformed count
				// still leaves them registered even though null is returned.
				SoundManager.add(hashCode, soundFullPath);
				soundPathHashIDsTemp[i] = hashCode;
			}
			int count = 1;
			boolean once = false;
			float probability = 1;
			float volume = 1;
			if (sourceArray.length > 1) count = Integer.parseInt(sourceArray[1].trim());
			if (sourceArray.length > 3) volume = Float.parseFloat(sourceArray[3]);
			// Any other fifth field leaves randomOnce false.
			if (sourceArray.length > 4) once = sourceArray[4].equals("randomOnce") ? true : false;
			if (sourceArray.length > 5) probability = Float.parseFloat(sourceArray[5]);

			eventData = new SpineEventData();
			eventData.type = Type.SOUND;
			eventData.command = Command.PLAY_SOUND;
			eventData.randomOnce = once;
			eventData.probability = probability;
			eventData.volume = volume;
			eventData.loopCount = count;
			eventData.soundPathHashIDs = soundPathHashIDsTemp;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return eventData;
	}


	/**
	 * Builds the same hash IDs as getSoundPlayEvent for the path given, but registers nothing with
	 * SoundManager.
	 */
	public static SpineEventData getSoundStopEvent(String sourceString) {
		SpineEventData eventData = null;

		String rawSoundPath =  sourceString.replace(" ","_").replace('\\', '/');
		int lastIndexOfSlash = rawSoundPath.lastIndexOf("/");
		int indexOfDot = rawSoundPath.indexOf(".");

		if(indexOfDot==-1) indexOfDot = rawSoundPath.length();
		String soundMask = rawSoundPath.substring(lastIndexOfSlash+1, indexOfDot);
		//Converting soundMask to String[] to consider multiple sounds in same event.
		//For ex, "loot-coins.ogg" ---> "loot.ogg,coins.ogg"
		String path =  rawSoundPath.substring(0, lastIndexOfSlash+1);
		String[] soundMaskArray = GameManagerUtility.splitByDashOrComma_returnStr(soundMask);
		int[] soundPathHashIDsTemp = new int[soundMaskArray.length];

		try {
			eventData = new SpineEventData();
			eventData.type = Type.SOUND;
			eventData.command = Command.STOP_SOUND;
			for (int i = 0; i < soundMaskArray.length; i++) {

				String soundFullPath = path+soundMaskArray[i]+".ogg";
				int hashCode = PlatformService.getHashCode(soundFullPath);
				soundPathHashIDsTemp[i] = hashCode;
			}
			eventData.soundPathHashIDs = soundPathHashIDsTemp;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return eventData;
	}


	/**
	 * Reads comma fields: effect path, animation name, bone name, then optional draw order, loop
	 * count, rotation and custom data. Unlike the slow-motion and VFX-stop factories, any
	 * exception here makes it return null.
	 */
	public static SpineEventData getVFXStartEvent(String[] sourceArray, String path, Animation animation, String skeletonName) {
		SpineEventData eventData = null;
		try {
			eventData = new SpineEventData();
			eventData.type = Type.VFX;
			eventData.command = Command.SPAWN_VFX;

			String spineEventPathToApply;
			String boneName;
			String animName;
			String drawOrderSlot = null;
			int drawOrder = 1;
			int loopCount = 1;
			boolean useBoneRot = false;
			boolean flipRot = false;
			boolean overrideRotation = false;
			int customData = -1;
			int rotation = 0;
			spineEventPathToApply = sourceArray[0];
			animName = sourceArray[1];
			boneName = sourceArray[2];
			if (sourceArray.length>3) {
				// "drawOrderSlot+name" stores the slot name, and any other value is read as
				// "drawOrder" followed by a signed number.
				if (sourceArray[3].contains("drawOrderSlot+")) {
					drawOrderSlot = sourceArray[3].substring("drawOrderSlot+".length());
				} else {
					String drawOrderS = sourceArray[3].substring("drawOrder".length());
					if (drawOrderS.equals("+1")) {
						drawOrder = 1;
					} else if (drawOrderS.equals("-1")) {
						drawOrder = -1;
					} else {
						boolean positive = (drawOrderS.charAt(0) == '+');
						// "drawOrder+3" leaves "+3" and gives 3, while "drawOrder-2" gives -2.
						drawOrder = Integer.parseInt(drawOrderS.substring(1, drawOrderS.length())) * (positive ? 1 : -1);
					}
				}
			}
			if (sourceArray.length > 4) loopCount = Integer.parseInt(sourceArray[4]);

			// "boneRotation" follows the bone's rotation, "boneRotationFlip" also sets flipRot,
			// and any other value is parsed as a fixed integer rotation; each of the three sets
			// overrideRotation.
			if (sourceArray.length > 5) {
				if (sourceArray[5].equals("boneRotation")) {
					useBoneRot = true;
					overrideRotation = true;
				} else if (sourceArray[5].equals("boneRotationFlip")) {
					useBoneRot = true;
					flipRot = true;
					overrideRotation = true;
				} else {
					rotation = Integer.parseInt(sourceArray[5]);
					overrideRotation = true;
				}
			}
			if(sourceArray.length > 6) {
				// Custom data is kept only as its hash.
				customData = PlatformService.getHashCode(sourceArray[6]);
			}
			if (spineEventPathToApply.contains("timelineFX")) {

			} else if (spineEventPathToApply.contains("trailSprite")) {

			} else if (spineEventPathToApply.contains("additiveSpine")) {

			} else if (spineEventPathToApply.contains("sprite")) {

			} else {

			}

			eventData.boneName = boneName;
			eventData.loopCount = loopCount;
			eventData.drawOrder = drawOrder;
			eventData.drawOrderSlot = drawOrderSlot;
			eventData.animName = animName;
			eventData.rotation = rotation;
			eventData.useBoneRot = useBoneRot;
			eventData.flipRot = flipRot;
			eventData.overrideRotation = overrideRotation;
			eventData.jsonData = customData;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return eventData;
	}
	/**
	 * Reads the animation name from the second field and the bone name from the third; with fewer
	 * fields the exception is printed and the object is returned with those fields unset.
	 */
	public static SpineEventData getVFXStopEvent(String[] sourceArray) {
		SpineEventData eventData = null;
		try {
			eventData = new SpineEventData();
			eventData.command = Command.STOP_VFX;
			eventData.type = Type.VFX;
			eventData.animName = sourceArray[1];
			eventData.boneName = sourceArray[2];
		} catch (Exception e) {
			e.printStackTrace();
		}

		return eventData;
	}
}
