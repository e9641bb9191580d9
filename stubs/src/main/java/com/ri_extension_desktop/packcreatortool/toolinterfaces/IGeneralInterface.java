// Stand-in for the maker's desktop pack-creator tool's IGeneralInterface: the game services the tool calls
// (implemented by DynamicPanels.IGeneralInterfaceClient).
package com.ri_extension_desktop.packcreatortool.toolinterfaces;

import com.badlogic.gdx.files.FileHandle;

public interface IGeneralInterface {
    void addSound(int key, String path);

    void assetBundleManager_addToNonDefaultListFromMapInfo(String assetBundleName);

    String getChecksum(FileHandle fileHandle);

    String getPackageName();

    int getScreenHeight();

    int getScreenWidth();

    long getUIThreadID();

    boolean isSoundLoaded(int soundKey);

    void playSound(int soundId, float volume, boolean loop);

    String storage_readData(String key, String defaultValue);

    void storage_removeAllKeys();

    void storage_saveData(String key, String value);
}
