package com.taltavik.riextensions.pushmessage.dynamicConfig.dynamicIAP;

import org.json.JSONObject;

/**
 * One entry of a product's "skeletonsToAttach" list: the skeleton attached at placementBone of the
 * product with the given asset id, with the entry's config as given.
 */
public class SkeletonToAttachInfo {
    public String assetId;
    public String placementBone;
    public JSONObject skeletonInfo;

    public SkeletonToAttachInfo(String assetId, String placementBone, JSONObject skeletonInfo) {
        this.assetId = assetId;
        this.placementBone = placementBone;
        this.skeletonInfo = skeletonInfo;
    }
}
