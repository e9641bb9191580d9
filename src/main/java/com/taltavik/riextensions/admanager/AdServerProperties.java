/*
 * Holds per-ad-network settings plus a remaining cache count that persists in Storage under a key
 * built from network name, spot and ad unit. setAdditionalMetaData must be called first, because
 * it builds the key and loads the count. The save and reset methods do nothing while the key is
 * null.
 */
package com.taltavik.riextensions.admanager;

import com.taltavik.riextensions.utilities.Debug;
import com.taltavik.riextensions.utilities.Storage;

class AdServerProperties {
    public String name;
    public String spot;
    public String adUnitID;
    public String cacheKey;
    public int timeoutSecs;
    public boolean isIgnored;
    public boolean isUnfilled;
    public boolean resetCacheCountOnExit;
    public int MAX_CACHE_COUNT;

    /**
     * The constructor overrides this 0 with MAX_CACHE_COUNT; setAdditionalMetaData then loads the
     * stored value.
     */
    public int adCachedCount = 0;

    public AdServerProperties(String name, int timeoutSecs, int maxCacheCount, String adUnitID) {
        this.name = name;
        this.timeoutSecs = timeoutSecs;
        this.adCachedCount = maxCacheCount;
        this.MAX_CACHE_COUNT = maxCacheCount;
        this.isIgnored = false;
        this.adUnitID = adUnitID;
    }

    /**
     * Example: name "banner" and unit "u1" give "banner_u1" for an empty spot and "banner_home_u1"
     * for spot "home". A null spot throws.
     */
    private String generateCacheKey(String currentAdName, String currentSpot) {
        String cacheKey;
        if (currentSpot.equals("")) {
            cacheKey = currentAdName + "_" + adUnitID;
        } else {
            cacheKey = currentAdName + "_" + currentSpot + "_" + adUnitID;
        }

        return cacheKey;
    }

    /**
     * With the reset flag set, the stored entry is removed and the count starts full at
     * MAX_CACHE_COUNT. Otherwise the stored string is parsed with MAX_CACHE_COUNT as the default,
     * and a value that is not an integer makes parseInt throw.
     */
    private int readCacheCountFromStorage(boolean resetCacheCountOnExit) {
        int currentAdCachedCount;
        if (resetCacheCountOnExit) {
            Debug.print("<<CachedCount>> Resetting cached count in storage for " + cacheKey);
            currentAdCachedCount = MAX_CACHE_COUNT;

            if (cacheKey != null) {
                Storage.removeData(cacheKey);
            }
            Debug.print("<<CachedCount>> Value in storage = " + Storage.readData(cacheKey, "INVALID"));
        } else {
            currentAdCachedCount = Integer.parseInt(Storage.readData(cacheKey, String.valueOf(MAX_CACHE_COUNT)));
            Debug.print("<<CachedCount>> (" + cacheKey + ") value = (" + currentAdCachedCount + ")");
        }

        return currentAdCachedCount;
    }

    void resetCachedCountInStorage() {

        Debug.print("<<CachedCount>>Resetting");
        Debug.print("<<CachedCount>> (" + cacheKey + ") value = (" + MAX_CACHE_COUNT + ")");
        if (cacheKey != null)
            Storage.saveData(cacheKey, String.valueOf(MAX_CACHE_COUNT));
    }

    /**
     * Writes the current count, not the maximum, so the count survives a restart unless
     * resetCacheCountOnExit clears it when metadata is next set.
     */
    void saveCacheCountInStorage() {
        Debug.print("<<CachedCount>> Saving cache count in storage");
        if (cacheKey != null)
            Storage.saveData(cacheKey, String.valueOf(adCachedCount));
    }

    AdServerProperties setAdditionalMetaData(String spot, boolean resetCacheCountOnExit) {
        this.spot = spot;
        this.cacheKey = generateCacheKey(name, spot);
        this.resetCacheCountOnExit = resetCacheCountOnExit;
        adCachedCount = readCacheCountFromStorage(resetCacheCountOnExit);
        return this;
    }
}
