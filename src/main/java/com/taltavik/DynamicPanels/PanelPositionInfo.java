package com.taltavik.DynamicPanels;

import com.taltavik.ext_gamemanager.ExtensionGDX;
import com.taltavik.ext_gamemanager.Point;
import com.taltavik.multispine.ri_spine.BoneRI;

/**
 * Starts at the screen centre with a zero bone offset.
 */
class PanelPositionInfo
{
	public Point position;
	public String boneName; //Panel's parent bone name
	public BoneRI parentBone; //The bone to which the  panel was attached
	public boolean applyAspectRatioOffset;
	public Point boneOffset;

	public PanelPositionInfo()
	{	
		boneOffset = new Point();
		// The screen size is read once at construction and is not updated afterwards.
		position = new Point(ExtensionGDX.getGameScreenWidth()/2f,  ExtensionGDX.getGameScreenHeight()/2f);
	}	
}
