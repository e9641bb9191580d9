/*
 * Counts ticks toward a limit and reports when the limit is passed. Durations are passed in as
 * seconds and stored as ticks at 60 per second. Callers activate the timer, then call update each
 * frame. pause stops counting without losing ticks, and deactivate both stops the timer and clears
 * its ticks.
 */
package com.taltavik.ext_gamemanager;

public class Timer
{
	boolean blockDeallocation= false;
 private boolean resetOnEnd, pause;
	private float noOfTicks, TOTAL_DURATION_FRAMES;
	private boolean	_isActive;

	public Timer(float maxDurationInTime)
	{
		init(maxDurationInTime);
		resetOnEnd(true);
	}

	public Timer(float maxDurationInFrames,boolean activateNow)
	{
		init(maxDurationInFrames);

		if(activateNow)
		{
			activate();
		}

		resetOnEnd(true);

	}

	private void init(float maxDurationInFrames)
	{
		// Example: 2 becomes 120 ticks.
		TOTAL_DURATION_FRAMES = maxDurationInFrames*60f;

		reset();
	}

	public void reInitialize(float time)
	{

		init( time);
	}

	public static void _deallocateStatic()
	{

	
	}

	public void _deallocateClass()
	{

		if(blockDeallocation) return;
		blockDeallocation= false;

		

	}

	public void ringOnNextFrame()
	{

	}


	public static float	framesToSec(float t)
	{
		return t/60f;
	}
	public static float		framesToTime(int frames)
	{
		return framesToSec(frames);
	}
	public static float timeToFrames(float t)
	{
		return t*60f;
	}


	private void reset()
	{
		noOfTicks = 0;

	}


	public void deactivate()
	{
		_isActive = false;
		reset();
	}

	public boolean isActive()
	{
		return _isActive;
	}

	public void activate(boolean started)
	{
		_isActive = true;
		reset();
		
		if(started)
		{
			// Starting at the limit makes the next update(1) exceed it. With a limit of 60 the
			// count goes from 60 to 61, and update returns true at once.
			noOfTicks = (int)TOTAL_DURATION_FRAMES;
		}
	}

	public void setTime(float frames)
	{

		// The argument is multiplied by 60: 1.5 sets 90 ticks.
		noOfTicks =  (int)(frames*60f);
	}

	public void decreaseTime(float time)
	{
		noOfTicks-= (int)(time*60f);
	}

	public int getNoOfTicks()
	{
		return (int)noOfTicks;
	}

	public int getCurrentTimeInSeconds()
	{
		return (int)(noOfTicks/60f);
	}

	public float getCurrentTimeInSeconds_returnFloat()
	{
		return noOfTicks/60f;
	}

	public void activate()
	{
		// a duration of -1 second cannot be activated this way
		if(TOTAL_DURATION_FRAMES == -60f) return;
		activate(false);
	}

	public float getMaxFrames()
	{
		return TOTAL_DURATION_FRAMES;
	}
	public float getMaxTime()
	{
		return TOTAL_DURATION_FRAMES/60f;
	}

	public boolean update()
	{
		return update(1);
	}
	public boolean update(float dt)
	{
		if (_isActive==false || pause == true) return false;
		// The test is strictly greater than. With a 60-tick limit, update(1) first returns true on
		// its 61st call from zero. With resetOnEnd on, counting then restarts from zero; with it
		// off, every later call keeps returning true.
		noOfTicks += dt

;		if (noOfTicks > TOTAL_DURATION_FRAMES)
		{

			if(resetOnEnd)
			{
				reset();
			}
				return true;

		}


		return false;
	}

	public void resetOnEnd(boolean b)
	{

		resetOnEnd = b;
	}

	public float getTimeRemaining()
	{

		float currentTime = getCurrentTimeInSeconds_returnFloat();
		float timeRemaining = (getMaxTime() - currentTime);

		// Truncates to one decimal place. A 2-second limit at 50 ticks leaves 1.1667, returned as
		// 1.1.
		timeRemaining = (int) (timeRemaining * 10)/10f;

		return timeRemaining;
	}

	public void resetTime(float timeInSec)
	{
		// Only the limit changes; elapsed ticks and the active flag are kept. reInitialize, by
		// contrast, also zeroes the ticks.
		TOTAL_DURATION_FRAMES = timeInSec*60f;
	}

	public boolean isPaused()
	{

		return pause;
	}

	public void pause()
	{
		pause = true;
	}

	public void resume()
	{
		pause = false;
	}
}
