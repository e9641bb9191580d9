/*
 * Wraps one libGDX sound loaded from an asset path and tracks its playing instances. Every play
 * overload ends in play(volume, pitch, pan, loop, dialog). That method applies a per-frame start
 * limit and, once a duration is set, a time-based instance limit before _play starts the sound.
 * Each non-looping start takes a slot in a static ring of completion timers. The static update,
 * called once per frame after initStatics, scans the ring and calls onComplete for expired timers.
 * onComplete clears the playing flag, drops the instance from both maps and notifies the listener,
 * and MUSIC_VOL is a global multiplier on volumes.
 */
package com.taltavik.ext_gamemanager;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.taltavik.ext_gamemanager.assetbundles.AssetsBundleManager;
import com.taltavik.riextensions.analytics.analyticsri.collections.DictionaryKeyValueTyped;
import com.taltavik.riextensions.utilities.Debug;

public class Sound {

	SoundEventListener listener;
	
	com.badlogic.gdx.audio.Sound player;
	public String path;

	public boolean isPlaying = false;	
	/**
	 * Stays -1 until setDuration or setEventListener sets it; a value of zero or less turns off
	 * the time-based instance limit in play.
	 */
	public int durationMilliSec = -1;
	
	/**
	 * A value of zero or less means there is no cap on instances.
	 */
	private long maxInstances = -1;
	/**
	 * Estimated number of instances still sounding; play lowers it according to the time since
	 * lastPlayTime.
	 */
	private long currentInstances = 0;
	private long lastPlayTime = 0;
	private boolean isPaused;
	public static float MUSIC_VOL = 1.0f;
	private int soundPlayFrameNumber;
	private static int currentFrame = 1;
	private long soundPlayFrameCount = -1;
	private static long frameCount = 0;
	
	/**
	 * Fixed ring of completion timers shared by every Sound; it is null until initStatics runs.
	 */
	private static SoundTime[] soundTimeList;
	private static int soundTimeListIndex; //points to next slot to use in the array, wraps around
	
	
	/** this stores the currently playing instances of sound and their status. True means sound is still playing.
	 *  An instance not present in this map has completed playing or was stopped.*/
	private DictionaryKeyValueTyped<Long, Boolean> currentlyPlayingInstances;
	/** instances started in the current frame; used in play(...) to limit how often the sound is started within one frame */
	private DictionaryKeyValueTyped<Long, Boolean> currentlyPlayingInstances_forRestriction;
	
	/**
	 * Per-instance volume caps used by setVolume; an instance with no entry uses 1.
	 */
	private DictionaryKeyValueTyped<Long, Float> instanceMaxVolumes;
	
	private static class SoundTime {
		public Sound sound;
		public long instanceID;
		public Timer timer;
		public String msg = ""; //for debugging
		
		public SoundTime()  {
			timer = new Timer(999f);
		}
		
		public void callOnComplete() {
			if (sound != null)
				sound.onComplete(instanceID);
		}
		
		public boolean isCompleted() {
			// Deactivates the timer once it reports expiry, so a slot fires only once.
			if (timer.update()) {
				timer.deactivate();
				return true;
			}
			
			return false;
		}

		public void reset() {
			instanceID = -1;
			sound = null;
			msg = "";
			timer.deactivate();
		}
		
		public String toString() {
			return " Sound = " + sound + " endTime " + timer.getMaxTime();
		}
	}
	
	public static void initStatics() {
		soundTimeListIndex = 0;
		// 100 slots, so the 101st registered instance overwrites the first slot even if that
		// slot's timer is still running.
		soundTimeList = new SoundTime[100];
		for (int i = 0; i < soundTimeList.length; i++)
			soundTimeList[i] = new SoundTime();
		
	}

	private long _play (float volume, float pitch, float pan, boolean loop, String msg) {
		long id;
		// Looping instances get no completion timer, so only stop ends them; pitch is an offset,
		// so 0 plays at rate 1 and anything below -0.5 is held at 0.5.
		if (loop) {
			id = player.loop(volume, Math.max(0.5f, pitch + 1), pan);
		}
		else {
			try {
				id = player.play(volume, Math.max(0.5f, pitch + 1), pan);
			} catch (Exception e) {
				e.printStackTrace();
				id = -1;
			}
			if (id != -1) {
				addInSoundTimeList(id, this, msg);
			}
		}
		
		if (id != -1)
			isPlaying = true;
		
		return id;
	}
	
	public static void addInSoundTimeList(long instanceID, Sound sound, String msg) {
		if (msg == null)
			msg = "";
		// Needs initStatics to have run first; the slot at the index is overwritten, and its timer
		// length is the duration converted from milliseconds to seconds.
		SoundTime time = soundTimeList[soundTimeListIndex];
		time.sound = sound;
		time.timer.reInitialize(sound.durationMilliSec / 1000f);
		soundTimeList[soundTimeListIndex].timer.activate();
		soundTimeList[soundTimeListIndex].msg = msg;
		soundTimeList[soundTimeListIndex].instanceID = instanceID;
		
		soundTimeListIndex++;
		if (soundTimeListIndex >= soundTimeList.length) {
			soundTimeListIndex = 0;
		}
	}
	
	public static void checkForSoundCompletion() {
		for (int i=0;soundTimeList != null && i < soundTimeList.length; i++) {
			SoundTime time = soundTimeList[i];
			// Slots of a paused sound are skipped, so their timers are not checked until resume
			// clears isPaused.
			if (time.sound == null || time.sound.isPaused) {
				continue;
			}
			
			if (time.isCompleted()) {
				try {
					time.callOnComplete();
					// reset frees the slot so later scans skip it.
					time.reset();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void onComplete(long instanceId) {
		// The flag is shared by all instances, so any one instance completing clears it even while
		// others still play.
		isPlaying = false;
		if (listener != null) {
			listener.onSoundComplete();
		}
		currentlyPlayingInstances.remove(instanceId);
		currentlyPlayingInstances_forRestriction.remove(instanceId);
	}

	public static void printCurrentSounds() {
		for (int i=0;i < soundTimeList.length; i++) {
			if (!soundTimeList[i].msg.equals("")) {
				Debug.print(soundTimeList[i].msg + soundTimeList[i].sound.path, Debug.SOUND);
			}
		}
	}
	
	/**
	 * Call once per frame. currentFrame cycles 1..100; frameCount serves to detect a frame change in
	 * play().
	 */
	public static void update() {
		frameCount++;
		currentFrame++;
		if (currentFrame > 100) {
			currentFrame = 1;
		}
		checkForSoundCompletion();
	}

	public Sound(String path) {
		// A leading slash is dropped before loading.
		if (path.startsWith("/"))
			path = path.substring(1);
		this.path = path;	
		
		try {
			PlatformService.currentTimeMillis();
			durationMilliSec = -1;
		} catch (Exception e) {
			durationMilliSec = -1;
			e.printStackTrace();
		}
		
		
		load(path);
		currentlyPlayingInstances = new DictionaryKeyValueTyped<Long, Boolean>(5);
		currentlyPlayingInstances_forRestriction = new DictionaryKeyValueTyped<Long, Boolean>();
		instanceMaxVolumes = new DictionaryKeyValueTyped<Long, Float>();
	}
	
	public Sound(String path, int maxInstances){
		this(path);
		this.maxInstances = maxInstances;
	}

	public int getDuration() {
		return durationMilliSec;
	}

	public boolean isPlaying() {
		// Warns because the flag is cleared by completion timers, which are timed from the
		// duration.
		if (durationMilliSec == -1) {
			Debug.print("Sound->isPlaying: Sound duration is not set!!! " + path, Debug.WARNING);
		}
		return isPlaying;
	}

	public boolean load(String path) {
		// A name with no dot gets the .ogg extension; Gdx.audio.newSound throws if the file cannot
		// be loaded, and the caller has to handle that.
		if(!path.contains("."))
			path += ".ogg";
		FileHandle handle = AssetsBundleManager.checkAndReturnFileHandle(path);
		player = Gdx.audio.newSound(handle);
		
		return true;
	}

	public void pause() {
		boolean foundAny  = false;
		// Pauses only the first instance still marked as playing and then stops looking; if none
		// is marked, every instance is paused through the player.
		for (Iterator<Long> i = currentlyPlayingInstances.getIterator(); i.moveNext();) {
			if (currentlyPlayingInstances.get(i.currentElement())) {
				player.pause(i.currentElement());
				foundAny = true;
				break;
			}
		}
		
		if (!foundAny) { //no playing instance found, pause all instances
			player.pause();
		}
		isPaused = true;
	}

	public long play() {
		return play(false);
	}

	public long play(boolean loop) {
		return play(1.0f, 0, 0, loop, null);
	}

	public long play(float volume, boolean loop) {
		return play(volume, 0, 0, loop, null);
	}

	public long play(float volume, boolean loop, String dialog) {
		return play(volume, 0, 0, loop, dialog);
	}

	public void reload() {
		unload();
		load(path);

	}

	public void resume() {
		boolean foundAny  = false;
		for (Iterator<Long> i = currentlyPlayingInstances.getIterator(); i.moveNext();) {
			if (currentlyPlayingInstances.get(i.currentElement())) {
				foundAny = true;
				player.resume(i.currentElement());
				break;
			}
		}
		
		if (!foundAny) { //no playing instance found, resume all instances
			player.resume();
		}
		isPaused = false;
	}

	public void setDuration(int milliSec)
	{
		durationMilliSec = milliSec;
	}

	public void setEventListener(SoundEventListener evt, int duration)
	{
		listener = evt;
		durationMilliSec = duration;
	}

	public void setMaxVolume(long instanceID, float val) {
		instanceMaxVolumes.put(instanceID, val);
	}
	
	public void setPan(long id, float pan, float vol) {
		// Only the volume is scaled by MUSIC_VOL here; the per-instance cap is not applied.
		player.setPan(id, pan, (vol * MUSIC_VOL));
	}

	// pitch is offset by 1 and kept at least 0.5
	public void setPitch(long inst, float pitch) {
		player.setPitch(inst, Math.max(0.5f, pitch + 1));
	}

	public void setVolume(long id, float volume) {
		// Example: volume 0.8 with a cap of 0.5 and MUSIC_VOL 1 sets 0.4.
		Float maxVolume = 1f;
		maxVolume =  instanceMaxVolumes.get(id);
		if (maxVolume == null) {
			maxVolume = 1f;
		}
		player.setVolume(id, volume * maxVolume * MUSIC_VOL);
	}

	public void stop() {
		if (player ==  null) {
			return;
		}
		
		isPlaying = false;
		// Clearing both maps also resets the per-frame start limit and makes isPlaying(id) false
		// for every instance.
		currentlyPlayingInstances.clear();
		currentlyPlayingInstances_forRestriction.clear();
		player.stop();
	}
	
	public void stop(long id) {
		isPlaying = false;
		// -1, the id a failed play returns, is taken to mean all instances.
		if (id == -1) {
			stop();
			return;
		}
		
		currentlyPlayingInstances.remove(id);
		currentlyPlayingInstances_forRestriction.remove(id);
		player.stop(id);
	}
	
	
	public boolean unload() 
	{
		try {
			if (player != null) {
				player.stop();
				player.dispose();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// With the player null, stop() returns early until load runs again, as reload does.
		player = null;
		return true;
	}

	public long play(float volume, float pitch, float pan, boolean loop, String dialog) {
		// A new frame empties the per-frame set, so at most two starts pass in one frame; the
		// third finds size 2 and returns -1.
		if (soundPlayFrameCount != frameCount) {
			currentlyPlayingInstances_forRestriction.clear();
		}
		
		if (currentlyPlayingInstances_forRestriction.size() > 1) { 
			return -1; //too many instances already started in this frame
		}

		// Volume is scaled by MUSIC_VOL here, and _play receives the scaled value.
		volume *= MUSIC_VOL;
		
		// Without a duration there is no instance cap, so only the per-frame limit applies.
		if (durationMilliSec <= 0)
		{
			long id = _play(volume, pitch, pan, loop, dialog);
			if (id != -1) {
				currentlyPlayingInstances.put(id, true);
				currentlyPlayingInstances_forRestriction.put(id, true);
				soundPlayFrameNumber = currentFrame;
				soundPlayFrameCount = frameCount;
			}

			return id;
		}
		
		long timeElapsedSinceLastCall = PlatformService.currentTimeMillis() - lastPlayTime;
		
		// Example: a duration of 500 ms, three counted instances and 1200 ms since the last start
		// give 2 finished, leaving 1; with maxInstances 2 the start goes ahead and the count
		// becomes 2.
		long expectedInstances = timeElapsedSinceLastCall / (long) durationMilliSec; //number of sounds that should have finished in last interval
		currentInstances -= expectedInstances;
		if (currentInstances < 0)
			currentInstances = 0;
		
		if (maxInstances > 0 && currentInstances >= maxInstances) {
			Debug.print("Cant play " + path + " as max exceding max instances " + maxInstances + " current " + currentInstances, Debug.SOUND);
			return -1;
		}
		
		currentInstances++;
		lastPlayTime = PlatformService.currentTimeMillis();
		
		long id = _play(volume, pitch, pan, loop, dialog);
		if (id != -1) {
			currentlyPlayingInstances.put(id, true);
			currentlyPlayingInstances_forRestriction.put(id, true);
			soundPlayFrameNumber = currentFrame;
			soundPlayFrameCount = frameCount;
		}
		
		return id;
	}
	
	public boolean isPlaying(long instanceID)
	{	
		if(durationMilliSec==-1)
		{
			Debug.print("Sound->isPlaying: Sound duration is not set!!! " + path, Debug.WARNING);
		}
		// An instance missing from the map, because it completed or was stopped, reports false.
		Boolean val = currentlyPlayingInstances.get(instanceID);
		if(val == null)
		{
			return false;
		}
		return val;
		
	}
}
