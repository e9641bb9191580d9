package com.taltavik.riextensions.remoteConfig;

/**
 * Told once, when remote config is ready, which source it was read from.
 */
public interface RemoteConfigListener {
    void onRemoteConfigInitialized(RemoteConfigManager.RemoteConfigState state);
}
