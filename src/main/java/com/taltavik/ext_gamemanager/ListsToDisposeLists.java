/*
 * Static registries of graphics resources to dispose. Each addToList overload records a Pixmap,
 * Bitmap, SkeletonResourcesRI or TextureAtlas in its own list, but only while
 * shouldStartForceDisposal is true. forceRemoveAllPixmaps later disposes everything recorded in
 * all four lists and empties them. Anything added while the flag is false is not tracked, so the
 * flag must be set before resources are registered.
 */
package com.taltavik.ext_gamemanager;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.taltavik.multispine.ri_spine.SkeletonResourcesRI;
import com.taltavik.riextensions.utilities.ArrayList;

public class ListsToDisposeLists {
    public static ArrayList<Pixmap> pixmapArrayListTyped;
    public static ArrayList<Bitmap> bitmapArrayListTyped;
    public static ArrayList<SkeletonResourcesRI> skeletonResourcesRIArrayListTyped;
    public static boolean shouldStartForceDisposal;//Resources are collected for forced disposal only while this is true

    private static ArrayList<TextureAtlas> textureAtlasArrayListTyped;

    /**
     * The lists are created on the first add, so the disposal pass checks each one for null.
     * Duplicates are not filtered, so an object added twice has dispose called twice.
     */
    public static void addToList(Pixmap listToAdd){
        if (!shouldStartForceDisposal){
            return;
        }
        if (pixmapArrayListTyped==null){
            pixmapArrayListTyped=new ArrayList<Pixmap>();
        }
        pixmapArrayListTyped.addElement(listToAdd);
    }
    public static void addToList(Bitmap listToAdd){
        if (!shouldStartForceDisposal){
            return;
        }
        if (bitmapArrayListTyped==null){
            bitmapArrayListTyped=new ArrayList<Bitmap>();
        }
        bitmapArrayListTyped.addElement(listToAdd);
    }

    public static void addToList(SkeletonResourcesRI listToAdd){
        if (!shouldStartForceDisposal){
            return;
        }
        if (skeletonResourcesRIArrayListTyped==null){
            skeletonResourcesRIArrayListTyped=new ArrayList<SkeletonResourcesRI>();
        }
        skeletonResourcesRIArrayListTyped.addElement(listToAdd);
    }
    public static void addToList(TextureAtlas listToadd){
        if (!shouldStartForceDisposal){
            return;
        }
        if (textureAtlasArrayListTyped==null){
            textureAtlasArrayListTyped=new ArrayList<TextureAtlas>();
        }
        textureAtlasArrayListTyped.addElement(listToadd);
    }

    /**
     * This disposes all four lists, not just pixmaps. Each dispose has its own try/catch, so a
     * failing resource is logged and the rest are still disposed. The lists are emptied but kept,
     * and shouldStartForceDisposal is left as it was.
     */
    public static void forceRemoveAllPixmaps(){
        if (pixmapArrayListTyped!=null){
            for (int i = 0; i < pixmapArrayListTyped.size(); i++) {
                try {
                    pixmapArrayListTyped.elementAt(i).dispose();
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
            // Emptying the list stops a later call from disposing the same objects again.
            pixmapArrayListTyped.removeAllElements();
        }
        int i;
        if (textureAtlasArrayListTyped!=null){
            for (i = 0; i < textureAtlasArrayListTyped.size(); i++) {
                try {
                    textureAtlasArrayListTyped.elementAt(i).dispose();
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
            textureAtlasArrayListTyped.removeAllElements();
        }

        if (bitmapArrayListTyped!=null){
            for (i = 0; i < bitmapArrayListTyped.size(); i++) {
                try {
                    bitmapArrayListTyped.elementAt(i).dispose();
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
            bitmapArrayListTyped.removeAllElements();
        }

        if (skeletonResourcesRIArrayListTyped!= null){
            for (i = 0; i < skeletonResourcesRIArrayListTyped.size(); i++) {
                try {
                    skeletonResourcesRIArrayListTyped.elementAt(i).dispose();
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
            skeletonResourcesRIArrayListTyped.removeAllElements();
        }
    }
}
