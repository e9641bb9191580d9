/*
 * Holds per-state sprite frame sequences with a duration for each frame, and steps through them in
 * fixed ticks of 16. addState fills the last slot of spriteFrames and stateAnimationTime, growing
 * both with GameManagerUtility.stretchArray once that slot is taken, and splits the state's total
 * time evenly over its frames. setState picks a state and may reset the frame, tick and cycle
 * count, and each updateFrame call moves the tick forward and steps to the next frame once the
 * frame's time is passed. When a state uses up its cycle count, the listener is told and the
 * frames stop moving until a new count is set, while the size and offset getters read the current
 * frame of the current state.
 */
package com.taltavik.ext_gamemanager;

public class FrameAnimation
{
    /**
     * Checked only by _deallocateClass. deallocate ignores it.
     */
    boolean blockDeallocation = false; // Will Not release memory if _deallocateClass is called.
    /**
     * Starts with one null slot, which the first addState fills without growing the array.
     */
    public SpriteFrame[][] spriteFrames = new SpriteFrame[1][];

    public static void _deallocateStatic()
    {
    }

    /**
     * Parallel to spriteFrames by state index, with one duration per frame. A duration of -1 holds
     * that frame in place.
     */
    public int[][] stateAnimationTime = new int[1][];
    private int currentUpdateTick;

    public int currentState;
    public int currentFrame;
    /**
     * Decremented each time a cycle completes. A positive count stops the animation when it
     * reaches 0, while -1 only goes further negative and never reaches 0, so the state keeps
     * looping.
     */
    private int totalCyclesToComplete = -1; // -1 is specifically used to indicate the state keeps looping

    public AnimationEventListener entity;

    /**
     * Builds frames with zero offsets, each sized to its own bitmap.
     */
    private SpriteFrame[] getSpriteFrames(Bitmap[] bitmapArray)
    {
        SpriteFrame[] generatedSpriteFrames = new SpriteFrame[bitmapArray.length];
        for (int i = 0; i < bitmapArray.length; i++)
        {
            generatedSpriteFrames[i] = new SpriteFrame();
            generatedSpriteFrames[i].bitmap = bitmapArray[i];
            generatedSpriteFrames[i].fx = 0;
            generatedSpriteFrames[i].fy = 0;
            generatedSpriteFrames[i].width = bitmapArray[i].getWidth();
            generatedSpriteFrames[i].height = bitmapArray[i].getHeight();
        }
        return generatedSpriteFrames;
    }

    /**
     * Clears only stateAnimationTime, and does nothing when blockDeallocation is set.
     */
    public void _deallocateClass()
    {
        if (blockDeallocation)
        {
            return;
        }
        stateAnimationTime = null;

        blockDeallocation = false;
    }


    public FrameAnimation(AnimationEventListener entity)
    {
        this.entity = entity;
    }

    /**
     * For example, 4 bitmaps with animTime 250 give each frame 250 / 4 = 62 units, and the
     * remainder of 2 is dropped.
     */
    public void addState(Bitmap[] image, int animTime)
    {
        if (spriteFrames[spriteFrames.length - 1] != null)
        {
            this.spriteFrames = GameManagerUtility.stretchArray(spriteFrames, 1);
            stateAnimationTime = GameManagerUtility.stretchArray(stateAnimationTime, 1);
        }
        spriteFrames[spriteFrames.length - 1] = getSpriteFrames(image);
        int[] tempAnimFrames = new int[image.length];

        for (int j = 0; j < image.length; j++)
        {
            tempAnimFrames[j] = (animTime / image.length);
        }
        stateAnimationTime[stateAnimationTime.length - 1] = tempAnimFrames;
    }

    public void deallocate()
    {
        if (spriteFrames != null)
        {
            SpriteFrame.dispose(spriteFrames);
            spriteFrames = null;
        }

        entity = null;
        stateAnimationTime = null;
    }

    public int getHeight()
    {
        return spriteFrames[currentState][currentFrame].height;
    }

    public int getOffsetX()
    {
        return spriteFrames[currentState][currentFrame].fx;
    }

    public int getOffsetY()
    {
        return spriteFrames[currentState][currentFrame].fy;
    }

    public int getWidth()
    {
        return spriteFrames[currentState][currentFrame].width;
    }

    /**
     * Frame, tick and cycle count reset on a change of state, or on the same state when cycleSame
     * is true. Otherwise, selecting the current state again keeps its position and ignores the new
     * count.
     */
    public void setState(int newState, boolean cycleSame, int totalCyclesToComplete)
    {

        if ((currentState == newState && cycleSame) || currentState != newState)
        {
            currentFrame = 0;
            this.totalCyclesToComplete = totalCyclesToComplete;
            currentUpdateTick = 0;
        }

        currentState = newState;
    }

    /**
     * The argument is ignored. Each call moves the tick forward by the same fixed 16.
     */
    public void updateFrame(int animationTime)
    {
        this.updateFrame();
    }

    public void updateFrame()
    {
        if (totalCyclesToComplete == 0)
        { // current state has completed its cycle so return and do nothing
            return;
        }

        // The tick grows by 16 per call regardless of real elapsed time, so durations are in these
        // units. A 62-unit frame moves on at the fourth call, when the tick reaches 64.
        currentUpdateTick += 16;
        if (stateAnimationTime[currentState][currentFrame] == -1)
	    {
			return; //not to move the frame current State has initialSpecialFrames set to -1;
		}
		if (currentUpdateTick > stateAnimationTime[currentState][currentFrame] * 1.0f)
		{
            currentUpdateTick = 0;
			// Wrapping past the last frame counts one cycle. The listener is called only when the
			// count lands exactly on 0.
			if (++currentFrame >= spriteFrames[currentState].length)
	        {
	            currentFrame = 0;
	            totalCyclesToComplete--;
	            if (entity != null)
	            {
	                if (totalCyclesToComplete == 0)
	                {
	                    entity.animationStateCompleteOfFrameAnim(currentState);
	                }
	            }
	        }
		}
    }

    public void setTotalCyclesToComplete(int totalCyclesToComplete)
    {
        this.totalCyclesToComplete = totalCyclesToComplete;
    }

    /**
     * Works like the bitmap overload, but stores the given array itself instead of building new
     * frames.
     */
    public void addState(SpriteFrame[] spriteFrames, int animTime)
    {
        if (this.spriteFrames[this.spriteFrames.length - 1] != null)
        {
            this.spriteFrames = GameManagerUtility.stretchArray(this.spriteFrames, 1);
            stateAnimationTime = GameManagerUtility.stretchArray(stateAnimationTime, 1);
        }
        this.spriteFrames[this.spriteFrames.length - 1] = spriteFrames;
        int[] tempAnimFrames = new int[spriteFrames.length];

        for (int j = 0; j < spriteFrames.length; j++)
        {
            tempAnimFrames[j] = (animTime / spriteFrames.length);
        }
        stateAnimationTime[stateAnimationTime.length - 1] = tempAnimFrames;
    }

    public void updateFrame(boolean b)
    {
        updateFrame();
    }


}
