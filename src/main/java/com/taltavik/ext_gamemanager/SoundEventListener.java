/*
 * Callbacks a Sound gives its listener; onSoundComplete runs when a completion timer expires.
 */
package com.taltavik.ext_gamemanager;

public interface SoundEventListener
{
	public void onSoundPlayEvent(Sound sound, long instanceID, int eventIndex);
	public void onSoundComplete();
}
