/*
 * Loads a sprite sheet as frames. A text file at path + ".sprites" describes rectangles and frame
 * metrics in "<spr" tags, and the matching path + ".png" image is cut into one Bitmap per tag.
 * Each SpriteFrame keeps its cut region in bitmap, the whole sheet in srcBitmap, and the fx, fy,
 * width and height values from its tag. The reverse-order and bitmap-only helpers both start from
 * extractSpriteFrames. The dispose overloads release both bitmaps of each frame.
 */
package com.taltavik.ext_gamemanager;

import java.io.IOException;
import java.util.ArrayList;

public class SpriteFrame
{
	public Bitmap bitmap;
	public Bitmap srcBitmap;
	public int fx;
	public int fy;
	public int width;
	public int height;
	public static ArrayList<Bitmap> sourceBitmapList = new ArrayList<Bitmap>();

	/** Returns the frames of extractSpriteFrames(path) in reverse order. */
	public static SpriteFrame[] extractReverseSpriteFrames(String path) throws IOException
	{
		SpriteFrame[] sourceSpriteFrameArray = extractSpriteFrames(path);
		SpriteFrame[] destinationSpriteFrameArray = new SpriteFrame[sourceSpriteFrameArray.length];
		int len = sourceSpriteFrameArray.length;

		for (int i = 0; i < sourceSpriteFrameArray.length; i++)
		{
			// Frame objects are shared, not copied. With three frames, slots 0, 1 and 2 receive
			// source frames 2, 1 and 0.
			destinationSpriteFrameArray[i] =sourceSpriteFrameArray[len-1-i];
		}

		return destinationSpriteFrameArray;
	}

	/** A trailing / in path is removed; the frames are read from path + ".sprites" and cut out of path + ".png". */
	public static SpriteFrame[] extractSpriteFrames(String path) throws IOException
	{
		String sprFile;
		int frameCnt;
		int x;
		int y;
		int w;
		int h;
		String imageName;
		if (path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		sprFile = LoadResources.loadFileAsString(path + ".sprites");
		frameCnt = 0;
		int cnt = 0;

		while (true)
		{
			// This first pass only counts tags. Each search starts one past the previous hit, and
			// -1 ends the loop.
			cnt = sprFile.indexOf("<spr", ++cnt);
			if (cnt == -1)
				break;

			++frameCnt;
		}

		final SpriteFrame[] frames = new SpriteFrame[frameCnt];
		cnt = 0;
		// One sheet image is loaded and shared by every frame as srcBitmap. It is loaded even when
		// no tags are found.
		final Bitmap bm = new Bitmap(path + ".png");

		for (int i = 0; i < frameCnt; i++)
		{
			frames[i] = new SpriteFrame();
			// Attributes are read in a fixed order, each search starting after the previous
			// value's closing quote. A tag must therefore list name, x, y, w, h, fx, fy, fw and fh
			// in that order. The added 6, 3 and 4 are the lengths of the searched prefixes, such
			// as name=" and fx=".
			final int start = sprFile.indexOf("<spr", cnt);

			frames[i].srcBitmap = bm;

			int start2 = sprFile.indexOf("name=\"", start) + 6;
			int end2 = sprFile.indexOf("\"", start2);
			imageName = sprFile.substring(start2, end2);

			start2 = sprFile.indexOf("x=\"", end2) + 3;
			end2 = sprFile.indexOf("\"", start2);
			x = Integer.parseInt(sprFile.substring(start2, end2));
			start2 = sprFile.indexOf("y=\"", end2) + 3;
			end2 = sprFile.indexOf("\"", start2);
			y = Integer.parseInt(sprFile.substring(start2, end2));
			start2 = sprFile.indexOf("w=\"", end2) + 3;
			end2 = sprFile.indexOf("\"", start2);

			w =Integer.parseInt(sprFile.substring(start2, end2));
			start2 = sprFile.indexOf("h=\"", end2) + 3;
			end2 = sprFile.indexOf("\"", start2);
			h = Integer.parseInt(sprFile.substring(start2, end2));
			start2 = sprFile.indexOf("fx=\"", end2) + 4;
			end2 = sprFile.indexOf("\"", start2);
			frames[i].fx = Integer.parseInt(sprFile.substring(start2, end2));
			start2 = sprFile.indexOf("fy=\"", end2) + 4;
			end2 = sprFile.indexOf("\"", start2);
			frames[i].fy = Integer.parseInt(sprFile.substring(start2, end2));
			start2 = sprFile.indexOf("fw=\"", end2) + 4;
			end2 = sprFile.indexOf("\"", start2);
			frames[i].width = Integer.parseInt(sprFile.substring(start2, end2));
			start2 = sprFile.indexOf("fh=\"", end2) + 4;
			end2 = sprFile.indexOf("\"", start2);
			frames[i].height = Integer.parseInt(sprFile.substring(start2, end2));
			// Example: name="a" x="4" y="8" w="16" h="16" fx="1" fy="2" fw="20" fh="20" gives the
			// 16 by 16 region at (4, 8) of the sheet. The frame gets fx 1, fy 2, width and height
			// 20, and a bitmap path ending in /a.
			frames[i].bitmap = Bitmap.getImageRegion(bm, x, y, w, h);

			frames[i].bitmap.path += "/" + imageName;

			// The next tag is searched for from the end of this tag's last value.
			cnt = sprFile.indexOf("<spr", end2);
		}

		return frames;
	}

	public static Bitmap[] extractBitmaps(String path) throws IOException
	{
		SpriteFrame[] frames = extractSpriteFrames(path);
		Bitmap[] bitmaps = new Bitmap[frames.length];

		for (int i = 0, iSize = bitmaps.length; i < iSize; i++)
		{
			// Only the cut regions are returned. The fx, fy, width and height values and the
			// srcBitmap reference are left behind with the frames.
			bitmaps[i] = frames[i].bitmap;
		}

		return bitmaps;
	}

	/**
	 * Every element must be a SpriteFrame or the cast throws. Each bitmap is disposed and then
	 * nulled, so a second call on the same array skips bitmaps already released.
	 */
	public static void dispose(Object[] frames)
	{
		SpriteFrame frame;

		for (int i = 0, iSize = frames.length; i < iSize; i++)
		{
			frame = (SpriteFrame) frames[i];

			if (frame.bitmap != null)
			{
				frame.bitmap.dispose();
				frame.bitmap = null;
			}

			if (frame.srcBitmap != null)
			{
				frame.srcBitmap.dispose();
				frame.srcBitmap = null;
			}
		}
	}

	/**
	 * Performs the same release as the one-dimensional overload on each inner array in turn.
	 */
	public static void dispose(Object[][] frames)
	{
		SpriteFrame frame;

		for (Object[] fsA : frames)
		{
			for (int i = 0, iSize = fsA.length; i < iSize; i++)
			{
				frame = (SpriteFrame) fsA[i];

				if (frame.bitmap != null)
				{
					frame.bitmap.dispose();
					frame.bitmap = null;
				}

				if (frame.srcBitmap != null)
				{
					frame.srcBitmap.dispose();
					frame.srcBitmap = null;
				}
			}
		}
	}

}
