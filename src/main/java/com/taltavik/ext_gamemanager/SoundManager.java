/*
 * Static registry that maps game sound ids to loaded Sound objects and forwards play and stop
 * calls to them. add normalizes the path and hashes it with PlatformService.getHashCode. Both maps
 * are keyed by that hash, so several ids with the same normalized path share one Sound, which is
 * loaded only once. play checks the volume and ExtensionGDX.soundEnabled, then starts the sound
 * inside a runnable handed to ExtensionGDX.postSoundRunnable.
 */
package com.taltavik.ext_gamemanager;

import com.badlogic.gdx.utils.GdxRuntimeException;
import com.taltavik.riextensions.analytics.analyticsri.collections.DictionaryKeyValueTyped;
import com.taltavik.riextensions.utilities.Debug;

public class SoundManager {
	
	private static DictionaryKeyValueTyped<Integer, Integer> soundIdsVsSoundPathHashCode;
	private static DictionaryKeyValueTyped<Integer, Sound> sounds;
	
	public static void _initStatic() {
		sounds = new DictionaryKeyValueTyped<Integer, Sound>();
		soundIdsVsSoundPathHashCode = new DictionaryKeyValueTyped<Integer, Integer>();
	}
	
	public static void add(int id, String path) {
		add(id, path, -1);
	}
	
	public static void add(int id, String path, int maxInstances) {
		if (sounds == null) {
			sounds = new DictionaryKeyValueTyped<Integer, Sound>();
		}
		if (soundIdsVsSoundPathHashCode == null) {
			soundIdsVsSoundPathHashCode = new DictionaryKeyValueTyped<Integer, Integer>();
		}
		// Example: \sfx\jump/ becomes sfx/jump.ogg.
		path = path.replace('\\', '/');
		if (path.startsWith("/"))
			path = path.substring(1);
		
		if (path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		
		if (!path.contains(".ogg"))
			path = path + ".ogg";
		
		int soundPathHashCode = PlatformService.getHashCode(path);
		// The id is mapped before loading, so if loading fails the id resolves to no Sound.
		soundIdsVsSoundPathHashCode.put(id, soundPathHashCode);
		// A path that is already loaded is reused, so a different maxInstances given for it is
		// ignored.
		if (sounds.containsKey(soundPathHashCode))
			return;
		
		try {
			Sound sound = new Sound(path, maxInstances);
			sounds.put(soundPathHashCode, sound);
		} catch (GdxRuntimeException e) {
			Debug.print("Sound Not Found: " + path, Debug.GAME_POPUP);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static Sound get(int id) {
		return getSoundFromItsID(id);
	}
	
	public static Sound getSoundFromItsID(int soundID) {
		// Needs add or _initStatic to have created the maps first; isLoaded, isPlaying and stop
		// check for that, but this method does not.
		Integer hashcode = soundIdsVsSoundPathHashCode.get(soundID);
		Sound sound = sounds.get(hashcode);
		return sound;
	}
	
	public static boolean isLoaded(int soundId) {
		if (sounds == null)
			return false;
		
		return getSoundFromItsID(soundId) != null;
	}
	
	public static boolean isPlaying(int id, long instanceId) {
		if (sounds == null)
			return false;
		
		Sound s = getSoundFromItsID(id);
		if (s != null)
			return s.isPlaying(instanceId);
		
		return false;
	}

	public static void play(final int id, final float vol, final boolean loop, final SoundCallBack callBack) {
		if (vol == 0)
			return;
		
		if (sounds != null) {
			
			if(!ExtensionGDX.soundEnabled) {
				return;
			}
			
			final Sound sound = getSoundFromItsID(id);
			if (sound != null) {
				ExtensionGDX.postSoundRunnable(new Runnable() {
					public void run() {	
						long instanceId = sound.play(vol, loop);
						if (callBack != null)
							callBack.onSoundPlayed(id, (vol == 0 || !loop) ? -1 : instanceId);	
					}
				});
			}
		}
	}

	public static void playSoundOnEvent(int soundId, float volume, boolean loop, String soundName, SoundCallBack soundEventListener) {
		// soundName is not used.
		play(soundId, volume, loop, soundEventListener);
	}
	
	public static void stop(int id, long instanceId) {
		if (sounds == null)
			return;
		Sound s = getSoundFromItsID(id);
		if (s != null)
			s.stop(instanceId);
	}
	
	public static void stopAll() {
		if (sounds == null) {
			return;
		}
		Object[] allSounds=sounds.getAllValues();
		for (int i=0;i<allSounds.length;i++) {
			Sound currentSound=(Sound) allSounds[i];
			currentSound.stop();
		}
	}
}
