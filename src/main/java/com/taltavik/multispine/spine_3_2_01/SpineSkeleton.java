/*
 * Wraps one Spine skeleton with its animation state, steps it at a fixed 60 fps, draws it through
 * a shared renderer and turns animation events into sound commands. Each constructor builds a
 * Skeleton and AnimationState and registers a listener. Its complete callback sets a flag, and its
 * event callback routes to Event. updateFrame advances and applies the state, refreshes the bounds
 * and reports a completion once to the AnimationEventListener. Sound instance IDs come back
 * through onSoundPlayed and are kept so that stop events or animation switches can stop them.
 * getTime, getEndTime and setTime need setAnimation to have run first.
 */
package com.taltavik.multispine.spine_3_2_01;

import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.taltavik.ext_gamemanager.AnimationEventListener;
import com.taltavik.ext_gamemanager.Bitmap;
import com.taltavik.ext_gamemanager.PlatformService;
import com.taltavik.ext_gamemanager.Point;
import com.taltavik.ext_gamemanager.SoundCallBack;
import com.taltavik.ext_gamemanager.SoundManager;
import com.taltavik.ext_gamemanager.assetbundles.AssetsBundleManager;
import com.taltavik.multispine.spine_3_2_01.esotericsoftware.spine.AnimationState;
import com.taltavik.multispine.spine_3_2_01.esotericsoftware.spine.AnimationStateData;
import com.taltavik.multispine.spine_3_2_01.esotericsoftware.spine.Event;
import com.taltavik.multispine.spine_3_2_01.esotericsoftware.spine.Skeleton;
import com.taltavik.multispine.spine_3_2_01.esotericsoftware.spine.SkeletonBounds;
import com.taltavik.multispine.spine_3_2_01.esotericsoftware.spine.SkeletonData;
import com.taltavik.multispine.spine_3_2_01.esotericsoftware.spine.SkeletonJson;
import com.taltavik.multispine.spine_3_2_01.esotericsoftware.spine.SkeletonMeshRenderer;
import com.taltavik.multispine.spine_3_2_01.esotericsoftware.spine.SkeletonRenderer;
import com.taltavik.riextensions.analytics.analyticsri.collections.DictionaryKeyValueTyped;

public class SpineSkeleton implements SoundCallBack{

	/**
	 * One renderer is shared by every instance and is created lazily by the first constructor, so
	 * the static paint methods need at least one instance to have been built.
	 */
	static SkeletonRenderer skeletonRenderer;

	public AnimationState state;
	public AnimationStateData stateData;
	public Skeleton skeleton;
	public TextureAtlas atlas;
	public String path;
	private boolean isLoaded;
	public SkeletonJson json;
	public SkeletonBounds bounds = new SkeletonBounds();
	private boolean playSoundsFromSpine = true;
	/**
	 * Starts at 0, so the first setAnimation with a nonzero hash calls interrupted(0, hash).
	 */
	public int currentAnimationHash;
	/**
	 * Keyed by an event's float value, which selects the sound command for that event.
	 */
	public DictionaryKeyValueTyped<Float, SpineEventData> spineEventDataTable;
	/**
	 * Only the entry under key 1 is read, in interrupted.
	 */
	private DictionaryKeyValueTyped<Integer, int[][]> soundExitBehaviourTable;
	/**
	 * Maps a sound path hash to its live instance ID. It exists only when soundExitBehaviourTable
	 * is set, so every sound step is skipped without it.
	 */
	public DictionaryKeyValueTyped<Integer, Long> soundIDInstanceTable;
	private SkeletonResources skeletonResourcesRef;
	public boolean isStateLoop;

	private AnimationEventListener animationEventListener;

	/**
	 * Set inside state.update by the complete callback, then read and cleared by updateFrame.
	 */
	boolean isComplete;
	public String currentState;



	public SpineSkeleton(AnimationEventListener animationListener, TextureAtlas textureAtlasRef, SkeletonData skeletonData) {

		skeletonRenderer = getSkeletonRenderer();

		atlas = textureAtlasRef;

		skeleton = new Skeleton(skeletonData);
		skeleton.setFlipY(true);
		stateData = new AnimationStateData(skeleton.getData());
		state = new AnimationState(stateData);
		state.addListener(new AnimationState.AnimationStateAdapter() {
			@Override
			public void complete(AnimationState.TrackEntry entry) {
				// The loop count is the track time divided by the animation end, truncated. For
				// example, 2.5 / 1.0 gives 2.
				Complete(entry.getTrackIndex(), (int) (entry.getTrackTime() / entry.getAnimationEnd()));
			}

			@Override
			public void end(AnimationState.TrackEntry entry) {

			}

			@Override
			public void event(AnimationState.TrackEntry entry, Event event) {
				Event(entry.getTrackIndex(), event);
			}

			@Override
			public void start(AnimationState.TrackEntry entry) {

			}
		});
		setEventListener(animationListener);
		isComplete = false;
		currentState = "";
	}

	/**
	 * Used to play sounds from spine
	 *
	 * @param trackIndex
	 * @param eventNumber
	 * @param eventString
	 */
	private void checkForSoundCreationEvents(int trackIndex, float eventNumber, String eventString) {

		if (!playSoundsFromSpine)
			return;

		SpineEventData spineEventData = spineEventDataTable.get(eventNumber);
		if (spineEventData != null && spineEventData.command == SpineEventData.Command.PLAY_SOUND && soundIDInstanceTable != null) {

			// Check is sound suppose to be played based on probability
			if (spineEventData.probability != 1) {
				if (PlatformService.nextFloat(0, 1) > spineEventData.probability) {
					return;
				}
			}

			int selectedIndex;
			// randomOnce always takes the first hash; otherwise an index is picked from
			// nextInt(length).
			if (spineEventData.randomOnce)
				selectedIndex = 0;
			else
				selectedIndex = PlatformService.nextInt(spineEventData.soundPathHashIDs.length);

			int soundPathHashID = spineEventData.soundPathHashIDs[selectedIndex];

			//Play sound once
			if (spineEventData.loopCount == 1) {
				SoundManager.playSoundOnEvent(soundPathHashID, spineEventData.volume, false, "ONCE SPINE SOUND from , path: ", this);
				return;
			} else if (spineEventData.loopCount == -1) { //Looping sound
				// A looping sound whose stored instance is still playing is not started again, so
				// repeated events do not stack copies.
				Long soundID = soundIDInstanceTable.get(soundPathHashID);
				if (soundID != null) {
					if (SoundManager.isPlaying(soundPathHashID, soundID)) { //If sound already playing, return, don't play again
						return;
					}
				}
				// The new instance ID arrives later through onSoundPlayed, because this object is
				// passed as the SoundCallBack.
				SoundManager.playSoundOnEvent(soundPathHashID, spineEventData.volume, true, null, this);
				return;
			}
		} else if (spineEventData != null && spineEventData.command == SpineEventData.Command.STOP_SOUND && soundIDInstanceTable != null) {
			// Each listed hash that has a stored instance is stopped and removed, so later lookups
			// don't find a stale ID.
			int[] toStopSoundsHashID = spineEventData.soundPathHashIDs;
			for (int i = 0; i < toStopSoundsHashID.length; i++) {
				Long soundID = soundIDInstanceTable.get(toStopSoundsHashID[i]);
				if (soundID != null) {
					SoundManager.stop(toStopSoundsHashID[i], soundID);
					soundIDInstanceTable.remove(toStopSoundsHashID[i]);
				}
			}
		}
	}

	private SkeletonRenderer getSkeletonRenderer() {
		if (skeletonRenderer == null) {
			skeletonRenderer = new SkeletonMeshRenderer();
			skeletonRenderer.setPremultipliedAlpha(false);
		}
		return skeletonRenderer;
	}

	//Called on animation changed
	private void interrupted(int fromAnimation, int toAnimation) {
		// On an animation switch, every sound hash in every row of the key-1 exit entry that has a
		// live instance is stopped and removed; the listener is told after that.
		if (soundExitBehaviourTable != null && soundIDInstanceTable != null) {
			int[][] animationExitBehaviour = soundExitBehaviourTable.get(1);
			for (int i = 0; i < animationExitBehaviour.length; i++) {
				for (int j = 0; j < animationExitBehaviour[i].length; j++) {
					Long longValue = soundIDInstanceTable.get(animationExitBehaviour[i][j]);
					if (longValue != null) {
						SoundManager.stop(animationExitBehaviour[i][j], longValue);
						soundIDInstanceTable.remove(animationExitBehaviour[i][j]);
					}
				}
			}
		}

		if (animationEventListener != null) {
			animationEventListener.animationInterruptedOfSkeleton(fromAnimation, toAnimation);
		}
	}

	public static void paint(PolygonSpriteBatch polyBatch, Skeleton skeletonRef, Point position, boolean modifiedPremultipliedAlphaOfColors) {
		// Translate, draw, then translate back, so the batch transform is left as it was found for
		// later draws.
		polyBatch.setTransformMatrix(polyBatch.getTransformMatrix().translate(position.x, position.y, 0));
		skeletonRenderer.draw(polyBatch, skeletonRef);
		polyBatch.setTransformMatrix(polyBatch.getTransformMatrix().translate(-position.x, -position.y, 0));
	}

	public static void paint(PolygonSpriteBatch polyBatch, Skeleton skeletonRef, Point position) {
		paint(polyBatch, skeletonRef, position, false);
	}

	public static void paint(PolygonSpriteBatch polyBatch, Skeleton skeletonRef, boolean modifiedPremultipliedAlphaOfColors) {
		// Point.Zero gives a zero translation, so only the draw has any effect.
		paint(polyBatch, skeletonRef, Point.Zero, modifiedPremultipliedAlphaOfColors);
	}

	public static void paint(PolygonSpriteBatch polyBatch, Skeleton skeletonRef) {
		skeletonRenderer.draw(polyBatch, skeletonRef);
	}

	/**
	 * Only records the completion; updateFrame reports it on its next call.
	 */
	public void Complete(int trackIndex, int loopCount) {
		isComplete = true;
	}

	/**
	 * Drops only the skeleton reference; dispose is the path that releases the atlas and
	 * resources.
	 */
	public void deallocate() {
		skeleton = null;
	}

	/**
	 * Releases the shared resources and atlas, then nulls the state objects, so any later
	 * updateFrame or setAnimation call fails.
	 */
	public void dispose() {
		if (skeletonResourcesRef != null)
			skeletonResourcesRef.dispose();
		if (atlas != null)
			atlas.dispose();
		state = null;
		stateData = null;
		skeleton = null;
		json = null;
		atlas = null;
	}

	public void Event(int trackIndex, Event event) {

		// The event's float value is both the lookup key for sound data and the filter below.
		float eventNumber = event.getFloat();
		// Reserved event numbers are not forwarded
		if (eventNumber == 783.0F || eventNumber == 786.0F)
			return;

		if (soundExitBehaviourTable != null && soundIDInstanceTable != null) {
			// A zero float means the event carries no sound command.
			if (event.getFloat() != 0)
				checkForSoundCreationEvents(event.getInt(), event.getFloat(), event.getString());
		}

		if (animationEventListener != null) {
			animationEventListener.animationEventOfSkeleton(event.getInt(), event.getFloat(), event.getString());
		}
	}

	public float getEndTime() {
		// Only track 0 is consulted, since setAnimation always uses track 0.
		AnimationState.TrackEntry animationState = state.getCurrent(0);
		if (animationState == null) {
			throw new RuntimeException("Set animation needs to be called before getting time");
		}
		return animationState.getAnimationEnd();
	}

	public float getTime() {
		AnimationState.TrackEntry animationState = state.getCurrent(0);
		if (animationState == null) {
			throw new RuntimeException("Set animation needs to be called before getting time");
		}
		return animationState.getTrackTime();
	}

	@Override
	public void onSoundPlayed(int soundPathHashID, long soundInstanceID) {
		// -1 means no instance was created, so nothing is stored.
		if (soundInstanceID != -1) {
			soundIDInstanceTable.put(soundPathHashID, soundInstanceID);
		}
	}

	public void setAnimation(String animationName, boolean loop) {
		// The name is hashed here and turned back into a name by PlatformService.getString in the
		// int overload.
		setAnimation(PlatformService.getHashCode(animationName), loop);
	}

	public void setAnimation(int customHash, boolean loop) {
		// Replaying the same animation skips interrupted, so its looping sounds keep running.
		if (currentAnimationHash != customHash)
			interrupted(currentAnimationHash, customHash);
		isStateLoop = loop;
		currentAnimationHash = customHash;
		state.setAnimation(0, stateData.getSkeletonData().findAnimation(PlatformService.getString(customHash)), loop);
	}

	public void setEventListener(AnimationEventListener animationEventListener) {
		this.animationEventListener = animationEventListener;
	}

	public void setMixingTime(String from, String to, int frame) {
		// Frames are converted to seconds at 60 fps. For example, 12 frames gives a 0.2 second
		// mix.
		stateData.setMix(from, to, frame / 60f);
	}

	public void setTime(float time) {
		AnimationState.TrackEntry animationState = state.getCurrent(0);
		if (animationState == null) {
			throw new RuntimeException("Set animation needs to be called before setting time");
		}
		setTime(time, animationState);
	}

	/**
	 * Returns true only on the call that first sees a completion, and false until the next one.
	 */
	public boolean updateFrame() {
		// World transforms are updated before this call's apply, so they come from the pose
		// applied on the previous call.
		skeleton.updateWorldTransform();
		// Fixed step of one frame at 60 fps
		state.update(0.016666668F);
		state.apply(skeleton);
		bounds.update(skeleton, true);
		// Completions raised inside state.update are reported here once, and then the flag is
		// reset.
		if (isComplete) {
			if (animationEventListener != null) {
				animationEventListener.animationStateCompleteOfSkeleton(currentAnimationHash);
			}
			isComplete = false;
			return true;
		}
		return false;
	}

	/**
	 * Loads the atlas and JSON itself and sets no listener or sound tables, so events reach Event
	 * but play no sound.
	 */
	public SpineSkeleton(String atlasPath, String skeletonPath, float scale) {
		skeletonRenderer = getSkeletonRenderer();

		atlas = Bitmap.readTextureAtlas(atlasPath);

		json = new SkeletonJson(atlas); // This loads skeleton JSON data, which is stateless.
		json.setScale(scale); // Set the scale to apply to the skeleton data.
		SkeletonData skeletonData = json.readSkeletonData(AssetsBundleManager.checkAndReturnFileHandle(skeletonPath));

		skeleton = new Skeleton(skeletonData);
		skeleton.setFlipY(true);

		// Defining mixing between animations.
		stateData = new AnimationStateData(skeleton.getData());
		state = new AnimationState(stateData);
		state.addListener(new AnimationState.AnimationStateAdapter() {
			@Override
			public void complete(AnimationState.TrackEntry entry) {
				Complete(entry.getTrackIndex(), (int) (entry.getTrackTime() / entry.getAnimationEnd()));
			}

			@Override
			public void end(AnimationState.TrackEntry entry) {

			}

			@Override
			public void event(AnimationState.TrackEntry entry, Event event) {
				Event(entry.getTrackIndex(), event);
			}

			@Override
			public void start(AnimationState.TrackEntry entry) {

			}
		});
		isComplete = false;
	}

	public SpineSkeleton(AnimationEventListener animationListener, SkeletonResources skeletonResources) {
		// Delegates setup, then takes the path and sound tables from the shared resources.
		this(animationListener, skeletonResources.textureAtlas, skeletonResources.skeletonData);
		path = skeletonResources.resourcePath;
		soundExitBehaviourTable = skeletonResources.soundExitBehaviourTable;
		spineEventDataTable = skeletonResources.spineEventDataTable;
		skeletonResourcesRef = skeletonResources;

		// The instance table is created only with an exit table, and is sized to match it.
		if (soundExitBehaviourTable != null)
			soundIDInstanceTable = new DictionaryKeyValueTyped<>(soundExitBehaviourTable.size());
	}

	/**
	 * Moves track 0 straight to the given time in seconds.
	 */
	private void setTime(float time, AnimationState.TrackEntry track) {
		track.setTrackTime(time);
	}
}
