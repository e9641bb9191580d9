/*
 * Singleton that plays confetti frame animations across four screen quadrants over a limited time.
 * initArrays sizes every per-piece array to COUNT, gives each piece a random start-delay timer,
 * one of three cached sprite sequences and a random position inside its quadrant;
 * createDummyGameObject then attaches a listener that clears the piece's play flag when its
 * animation state completes. playConfetti starts a global timer and all piece timers, update
 * starts each piece once its delay passes while the global timer is still active and advances its
 * frames, and paintGUI draws the playing pieces. The counts and scale are static, so setMetaData
 * changes them for the shared instance and rebuilds the arrays.
 */
package com.taltavik.DynamicPanels;

import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.taltavik.ext_gamemanager.AnimationEventListener;
import com.taltavik.ext_gamemanager.Bitmap;
import com.taltavik.ext_gamemanager.BitmapCacher;
import com.taltavik.ext_gamemanager.ExtensionGDX;
import com.taltavik.ext_gamemanager.FrameAnimation;
import com.taltavik.ext_gamemanager.PlatformService;
import com.taltavik.ext_gamemanager.Point;
import com.taltavik.ext_gamemanager.SpriteFrame;
import com.taltavik.ext_gamemanager.Timer;

public class BurstingConfettiGeneratorTimeBased {

	private AnimationEventListener[] dummyGameObject;
	private FrameAnimation[] frameAnimations;

	/**
	 * Sum of the four quadrant counts; indices run top-left, top-right, bottom-left, bottom-right
	 * in that order.
	 */
	static private int COUNT = 5 + 5 + 5 + 5;
	/**
	 * Applied to both axes when drawing.
	 */
	static private float IMAGE_SCALE = 2.0f;
	static public BurstingConfettiGeneratorTimeBased burstingConfettiGenerator;

	/**
	 * True for a piece from when update starts it until its completion callback clears it.
	 */
	private boolean[] playConfetti;

	/**
	 * When false, paintGUI draws nothing and update only advances the global timer.
	 */
	private boolean playAllConfetti;

	private float[] velocityY;

	// number of confetti per screen quadrant
	static public int COUNT_QUAD_TOP_LEFT=5;
	static public int COUNT_QUAD_TOP_RIGHT=5;
    static public int COUNT_QUAD_BOTTOM_LEFT=5;
    static public int COUNT_QUAD_BOTTOM_RIGHT=5;

	// per confetti start delay
	private Timer[] timers;
	// overall duration of the effect
	private Timer globalTimer;

    // sets the per quadrant counts and scale, then rebuilds the confetti
	public void setMetaData(int  countTL, int countTR, int countBL, int countBR, float scale){
		// These are static, so they also survive _deallocateStatic and shape the next instance
		// getInstance builds.
		BurstingConfettiGeneratorTimeBased.IMAGE_SCALE = scale;
		BurstingConfettiGeneratorTimeBased.COUNT_QUAD_TOP_LEFT = countTL;
		BurstingConfettiGeneratorTimeBased.COUNT_QUAD_TOP_RIGHT = countTR;
		BurstingConfettiGeneratorTimeBased.COUNT_QUAD_BOTTOM_LEFT = countBL;
		BurstingConfettiGeneratorTimeBased.COUNT_QUAD_BOTTOM_RIGHT = countBR;

        // Recomputed before initArrays so array sizes match the quadrant loops; for counts 2, 3,
        // 4, 1 COUNT is 10, with top-left 0–1, top-right 2–4, bottom-left 5–8 and bottom-right 9.
        COUNT = countTL + countBL + countBR + countTR;

        // Must run before createDummyGameObject, which iterates frameAnimations; rebuilding
        // replaces every timer and animation, so pieces in flight stop.
        initArrays();
		createDummyGameObject();
	}

	private float[] scale;
	private float[] angle;

	private Point[] position;

    private BurstingConfettiGeneratorTimeBased() {
        initArrays();
		createDummyGameObject();
	}

	/**
	 * Built on first call with the current static counts and scale; _deallocateStatic clears it so
	 * the next call builds a new one.
	 */
	public static BurstingConfettiGeneratorTimeBased getInstance() {
		if (burstingConfettiGenerator == null) {
			burstingConfettiGenerator = new BurstingConfettiGeneratorTimeBased();
		}
	    return burstingConfettiGenerator;
    }

	private void createDummyGameObject() {
		
		for (int i = 0; i < frameAnimations.length; i++) {
			// Final copy of i captured by the listener so each listener clears its own piece.
			final int index = i;
			
			AnimationEventListener listener = new AnimationEventListener() {
				int _index = index;

				@Override
				public void animationStateCompleteOfFrameAnim(int stateIndex) {
					playConfetti[_index] = false;
				}

				@Override
				public void animationStateCompleteOfSkeleton(int stateIndex) {

				}

				@Override
				public void animationInterruptedOfSkeleton(int fromAnimation, int toAnimation) {

				}

				@Override
				public void animationEventOfSkeleton(int stateIndex, float trackTime, String eventName) {

				}
			};

			// Ties this piece's animation to the listener that ends its play.
			frameAnimations[i].entity = listener;
			
		}
		
	}

	private void initArrays(){

		position = new Point[COUNT];
		scale = new float[COUNT];
		velocityY = new float[COUNT];
		angle = new float[COUNT];
		frameAnimations = new FrameAnimation[COUNT];
		playConfetti = new boolean[COUNT];
		timers = new Timer[COUNT];

		for (int i = 0; i < COUNT; i++) {
			position[i] = new Point();
			frameAnimations[i] = new FrameAnimation(null);
			// Each piece's start delay comes from PlatformService.nextFloat(0, 5), so pieces start
			// at staggered times.
			timers[i] = new Timer(PlatformService.nextFloat(0.0f,5f));

			// If any of the three cached sequences is null, the piece gets no animation state.
			addStates(i);
		}

		//default positions
		int count = 0;
		// Top-left: x from the aspect offset plus 20 up to half the width, y likewise up to half
		// the height.
		for (int i = count; i < count+COUNT_QUAD_TOP_LEFT; i++) {

			position[i].x = PlatformService.nextInt((int)((ExtensionGDX.getAspectRatioOffset()) + 20),ExtensionGDX.getGameScreenWidth()/2);
			position[i].y = PlatformService.nextInt((int)((ExtensionGDX.getAspectRatioOffset()) + 20),ExtensionGDX.getGameScreenHeight()/2);

		}

		// Advancing count past the previous quadrant keeps each quadrant in its own contiguous
		// index range.
		count+=COUNT_QUAD_TOP_LEFT;
		for (int i = count; i < count+COUNT_QUAD_TOP_RIGHT; i++) {

			// Right half: x from half the width up to the width minus 20 minus the aspect offset.
			position[i].x = PlatformService.nextInt(ExtensionGDX.getGameScreenWidth()/2,(int)((ExtensionGDX.getGameScreenWidth()-20-ExtensionGDX.getAspectRatioOffset())));
			position[i].y = PlatformService.nextInt((int)((ExtensionGDX.getAspectRatioOffset()) + 20	),ExtensionGDX.getGameScreenHeight()/2);

		}

		count += COUNT_QUAD_TOP_RIGHT;

		for (int i = count; i < count + COUNT_QUAD_BOTTOM_LEFT; i++) {

			position[i].x = PlatformService.nextInt((int)((ExtensionGDX.getAspectRatioOffset()) + 20),ExtensionGDX.getGameScreenWidth()/2);
			// Bottom half: y from half the height up to the height minus 20 minus the aspect
			// offset.
			position[i].y = PlatformService.nextInt(ExtensionGDX.getGameScreenHeight()/2 ,(int)((ExtensionGDX.getGameScreenHeight()-20-ExtensionGDX.getAspectRatioOffset())));

		}

		count += COUNT_QUAD_BOTTOM_LEFT;

		for (int i = count; i < count + COUNT_QUAD_BOTTOM_RIGHT; i++) {

			position[i].x = PlatformService.nextInt(ExtensionGDX.getGameScreenWidth()/2,(int)((ExtensionGDX.getGameScreenWidth()-20-ExtensionGDX.getAspectRatioOffset())));
			position[i].y = PlatformService.nextInt(ExtensionGDX.getGameScreenHeight()/2,(int)((ExtensionGDX.getGameScreenHeight()-20-ExtensionGDX.getAspectRatioOffset())));

		}

	}

	// picks one of the three cached confetti animations at random
	private void addStates(int index) {

		// 0, 1 or 2 selects one of the three sequences, each added with 1500.
		int randomBitmapIndex = PlatformService.nextInt(3);

		SpriteFrame[] confetti1 = BitmapCacher.burstingConfetti1;
		SpriteFrame[] confetti2 = BitmapCacher.burstingConfetti2;
		SpriteFrame[] confetti3 = BitmapCacher.burstingConfetti3;

        if (confetti1 == null) {
			return;
		} else if (confetti2 == null) {
			return;
		} else if (confetti3 == null) {
			return;
		}

		if (randomBitmapIndex == 0) {
			frameAnimations[index].addState(confetti1, 1500 );
		} else if (randomBitmapIndex == 1) {
			frameAnimations[index].addState(confetti2, 1500);
		} else {
			frameAnimations[index].addState(confetti3, 1500);
		}

	}

	public void _deallocateClass()
	{
		if (position != null) {
			for (int i = 0; i < position.length; i++)
			{
				position[i] = null;
			}
		}
		position = null;

		if (velocityY != null) {
			velocityY = null;
		}

		if (scale != null) {
			scale = null;
		}

		if (angle != null) {
			angle = null;
		}

		if (frameAnimations != null) {
			for (int i = 0; i < frameAnimations.length; i++) {
				frameAnimations[i] = null;
			}
		}
		frameAnimations = null;

		if (dummyGameObject != null) {
			dummyGameObject = null;
		}
		
		playAllConfetti = false;
	}

	/**
	 * Clears the singleton; statics are not reset, so a rebuilt instance keeps the last
	 * setMetaData values.
	 */
	public static void _deallocateStatic() {
		if (burstingConfettiGenerator != null)
		{
			burstingConfettiGenerator._deallocateClass();
		}
		burstingConfettiGenerator = null;
	}

	public void paintGUI(PolygonSpriteBatch polygonSpriteBatch) {
		if (!playAllConfetti) {
			return;
		}

		for (int i = 0; i < COUNT; i++) {
			if (playConfetti[i]) {
				float settingScale = IMAGE_SCALE;

				// position holds a piece's centre, so half the frame size is subtracted to get the
				// drawing corner.
				float x = position[i].x - (frameAnimations[i].getWidth()
						/ 2.0f);
				float y = position[i].y - (frameAnimations[i]
						.getHeight() / 2.0f);

				FrameAnimation frameAnimation  = frameAnimations[i];

				Bitmap.drawSprite2(polygonSpriteBatch,
						frameAnimation.spriteFrames[frameAnimation.currentState][frameAnimation.currentFrame],
						x, y,
						frameAnimation.getWidth() / 2.0f,
						frameAnimation.getHeight() / 2.0f,
						settingScale, settingScale, 0, 255, 255, 255,
						255);
			}
		}
	}
	
	/**
	 * Each call replaces the global timer; with state false drawing stops and no piece timers are
	 * activated.
	 */
	public void playConfetti(boolean state, float duration) {
		globalTimer = new Timer(duration);
		globalTimer.activate();
		
		getInstance().setAnimation(0);
		playAllConfetti = state;

		if (state) {
			for (int i = 0; i < COUNT; i++) {
				timers[i].activate();
			}
		}

	}

	public void setAnimation(int index) {
        return;
	}

	/**
	 * Stays false before the first playConfetti because globalTimer is still null.
	 */
	public boolean globalTimeUp() {
		if (globalTimer != null && !globalTimer.isActive())
			return true;
		return false;
	}

	public void update() {
		
		// Updated before the playAllConfetti check so the effect's time runs out even while
		// hidden.
		if (globalTimer != null) 
		{
			if (globalTimer.update())
				globalTimer.deactivate();
		}

		if (!playAllConfetti) {
			return;
		}
		
		for (int i = 0; i < COUNT; i++) {
			// New pieces start only while the global timer is active; pieces already playing keep
			// updating below until their animation completes.
			if (timers[i].update() && globalTimer.isActive())
				if (!playConfetti[i]) {
					playConfetti[i] = true;
					frameAnimations[i].setState(0, true, 1);

				}
			
			if (playConfetti[i]) {
				frameAnimations[i].updateFrame();
			}
		}
	}

}
