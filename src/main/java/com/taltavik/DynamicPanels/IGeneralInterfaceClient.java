/*
 * Adapter that connects the desktop panel creator tool to the game runtime. Construction registers
 * PanelManager's singleton and this object with RIExtensionsDesktopInit, and then creates the
 * tool. Each interface method forwards directly to SoundManager, AssetsBundleManager, ExtensionGDX
 * storage and screen data, or Utility. populateAnimInfo loads a Spine skeleton only long enough to
 * list its animation, bone and bounding-box names.
 */
package com.taltavik.DynamicPanels;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;
import com.taltavik.ext_gamemanager.ExtensionGDX;
import com.taltavik.ext_gamemanager.SoundManager;
import com.taltavik.ext_gamemanager.assetbundles.AssetsBundleManager;
import com.taltavik.multispine.ri_spine.AnimationRI;
import com.taltavik.multispine.ri_spine.AttachmentRI;
import com.taltavik.multispine.ri_spine.BoneDataRI;
import com.taltavik.multispine.ri_spine.BoundingBoxAttachmentRI;
import com.taltavik.multispine.ri_spine.SkeletonResourcesRI;
import com.taltavik.multispine.ri_spine.SpineSkeletonRI;
import com.taltavik.riextensions.utilities.Utility;
import com.ri_extension_desktop.RIExtensionsDesktopInit;
import com.ri_extension_desktop.packcreatortool.toolinterfaces.IGeneralInterface;
import com.ri_extension_desktop.packcreatortool.toolinterfaces.IPanelCreatorTool;

import java.util.ArrayList;
import java.util.Iterator;

public class IGeneralInterfaceClient implements IGeneralInterface {
    private IPanelCreatorTool panelCreatorTool;

    public IGeneralInterfaceClient(){
        init();
    }

    /**
     * Both registrations are made before createPanel is called; the tool it returns is kept in
     * panelCreatorTool.
     */
    private void init(){
        RIExtensionsDesktopInit.setDynamicIAPManager(PanelManager.getInstance());
        RIExtensionsDesktopInit.setGeneralInterface(this);
        panelCreatorTool = RIExtensionsDesktopInit.createPanel();
    }

    @Override
    public void addSound(int key, String path) {
        // The integer key given here is the same key that isSoundLoaded and playSound look sounds
        // up by.
        SoundManager.add(key, path);
    }

    @Override
    public void assetBundleManager_addToNonDefaultListFromMapInfo(String assetBundleName)
    {
        AssetsBundleManager.addToNonDefaultListFromMapInfo(assetBundleName);
    }

    @Override
    public String getChecksum(FileHandle filehandle)
    {
        return AssetsBundleManager.getChecksum(filehandle);
    }

    @Override
    public String getPackageName()
    {
        return Utility.getPackageName();

    }

    @Override
    public int getScreenHeight()
    {
        return ExtensionGDX.getGameScreenHeight();
    }

    @Override
    public int getScreenWidth()
    {
        return ExtensionGDX.getGameScreenWidth();
    }

    @Override
    public long getUIThreadID()
    {
        // Reads the thread id straight from the static ExtensionGDX field; nothing is computed
        // here.
        return ExtensionGDX.uiThreadID;
    }

    @Override
    public boolean isSoundLoaded(int soundKey)
    {
        return SoundManager.isLoaded(soundKey);
    }

    @Override
    public void playSound(int soundId, float volume, boolean loop)
    {
        SoundManager.play(soundId, volume, loop, null);
    }

    /**
     * Appends names to the caller's lists without clearing them first. The skeleton is always
     * loaded at scale 1f, and only the default skin is searched for bounding boxes. The resources
     * are disposed before returning, so the filled lists are the only result.
     */
    public void populateAnimInfo(String animPath, float scale, boolean createMirror,  ArrayList<String> animationNames, ArrayList<String> boneNames
            , ArrayList<String> boundingBoxesAttachmentNames)
    {
        SkeletonResourcesRI skeletonResourcesRI = new SkeletonResourcesRI(animPath, 1f);

        SpineSkeletonRI spineSkeletonRI = new SpineSkeletonRI(null, skeletonResourcesRI);

        Array<AnimationRI> animations = spineSkeletonRI.skeleton.getData().getAnimations();
        
        for (int i = 0; i < animations.size; i++) {
            animationNames.add(animations.get(i).getName());
        }

        Array<BoneDataRI> bones = spineSkeletonRI.skeleton.getData().getBones();
        for (int i = 0; i < bones.size; i++) {
            boneNames.add(bones.get(i).getName());
        }
        
        Iterator<AttachmentRI> iterator =  spineSkeletonRI.skeleton.getData().getDefaultSkin().getAttachmentArray().iterator();

        while (iterator.hasNext())
        {
            AttachmentRI next = iterator.next();
            // Only BoundingBoxAttachmentRI instances are kept; other attachment types in the skin
            // are passed over.
            if (next instanceof BoundingBoxAttachmentRI) {
                boundingBoxesAttachmentNames.add(((BoundingBoxAttachmentRI)(next)).getName());
            }
        }

        skeletonResourcesRI.dispose();
    }

    @Override
    public String storage_readData(String key, String defaultValue) {
        return ExtensionGDX.readData(key, defaultValue);
    }

    @Override
    public void storage_removeAllKeys()
    {
        ExtensionGDX.clearStorage();
    }

    @Override
    public void storage_saveData(String key, String value) {
        ExtensionGDX.saveData(key, value);
    }
}
