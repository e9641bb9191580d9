/*
 * Called by SoundManager.play with the sound id and the instance id once a sound starts.
 */
package com.taltavik.ext_gamemanager;

public interface SoundCallBack {
	public void onSoundPlayed(int soundID, long instanceID);
}
