/*
 * Holds the files of a background Spine skeleton together with its animation names, import scale
 * (default 1) and level id.
 */
package com.taltavik.riextensions.pushmessage.dynamicConfig.dynamicIAP.DynamicShop;

import java.io.File;

public class BackgroundSpineAssets {
    public File backgroundSpineAtlas;
    public File backgroundSpinePng;
    public File backgroundSpineJson;
    public File backgroundSpineSkel;
    public String[] animations;
    public float backgroundImportScale = 1.0f;
    public int levelId;}
