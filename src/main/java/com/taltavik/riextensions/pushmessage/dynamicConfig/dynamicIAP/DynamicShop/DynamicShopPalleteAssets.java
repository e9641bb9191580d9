package com.taltavik.riextensions.pushmessage.dynamicConfig.dynamicIAP.DynamicShop;

import java.io.File;

/**
 * Files of the shop palette spine, under the fixed skeleton.* names in its asset folder.
 */
public class DynamicShopPalleteAssets {
    public File shopPalleteAtlas;
    public File shopPalletePng;
    public File shopPalleteJson;
    public File shopPalleteSkel;
}
