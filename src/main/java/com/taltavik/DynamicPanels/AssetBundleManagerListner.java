package com.taltavik.DynamicPanels;

/**
 * Receives the id of each preload bundle as it finishes.
 */
public interface AssetBundleManagerListner {
   //called on each preload bundle and reports the bundle
   void onPreloadBundleComplete(String bundleId);
}
