/*
 * Loads the three confetti burst sprite sequences once into static arrays for shared use, loading
 * fewer distinct sets when memory is low.
 */
package com.taltavik.ext_gamemanager;

import com.taltavik.riextensions.utilities.Utility;

import java.io.IOException;

public class BitmapCacher {

	public static SpriteFrame burstingConfetti1[];
	public static SpriteFrame burstingConfetti2[];
	public static SpriteFrame burstingConfetti3[];
	public static void loadBurstingConfetti() {
		// The first array is assigned only when its load succeeds, so a failed first load is
		// retried on the next call.
		if(burstingConfetti1 !=null) return;
		try {
			burstingConfetti1 = SpriteFrame.extractSpriteFrames("Images\\Sprites\\burstConfetti\\1");
			if(Utility.getRamInternal() >= 2.5 ) {
				burstingConfetti2 = SpriteFrame.extractSpriteFrames("Images\\Sprites\\burstConfetti\\2");
				burstingConfetti3 = SpriteFrame.extractSpriteFrames("Images\\Sprites\\burstConfetti\\3");
			}else {
				// Below 2.5, sets 2 and 3 share the first set's frames, so callers can still pick
				// any of the three.
				burstingConfetti2 = burstingConfetti3 = burstingConfetti1;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	} 
}
