/*
 * Parses one asset entry from panel JSON and loads it on demand as a bitmap, skeleton resources or
 * a font. load picks a loader by type, runs it directly when called on the thread whose id equals
 * ExtensionGDX.uiThreadID, or else hands it to Gdx.app.postRunnable, and then blocks by polling
 * the volatile isLoaded and errorInLoading flags until the loader sets one. deallocate disposes
 * the object of the matching type and clears its field, so it expects a load that succeeded.
 */
package com.taltavik.DynamicPanels;

import com.badlogic.gdx.Gdx;
import com.taltavik.ext_gamemanager.Bitmap;
import com.taltavik.ext_gamemanager.ExtensionGDX;
import com.taltavik.ext_gamemanager.GameFont;
import com.taltavik.multispine.ri_spine.SkeletonResourcesRI;
import com.taltavik.riextensions.utilities.Debug;

import org.json.JSONObject;

/**
 * Individual asset info of type bitmap, skeleton or font
 */
public class Asset {
    //from panel json
    public String ID;
    /**
     * Compared with the three constants below in load and deallocate; any other value matches no
     * case.
     */
    public String type;
    public String path;
    /**
     * Passed to the skeleton loader; both scales default to 1 when their key is absent.
     */
    public float import_scale;
    public float scale;

    public static final String BITMAP = "bitmap";
    public static final String SKELETON = "skeleton";
    public static final String GAMEFONT = "font";

    public Bitmap bitmap;
    public SkeletonResourcesRI skeletonResources;
    public GameFont gameFont;

    /**
     * Volatile because the loader runnable may set these on another thread while load polls them.
     */
    public volatile boolean isLoaded = false;
    public volatile boolean errorInLoading = false;

    /**
     * Any failure is printed and leaves later fields at their defaults: if "path" is missing, path
     * stays null and both scales stay 0 rather than 1.
     */
    public Asset(JSONObject jsonObject, Panel panel) {
        try {
            //asset id
            ID = jsonObject.getString("id");
            //type of the asset, one of the three defined
            type = jsonObject.getString("type");
            //path for asset
            path = jsonObject.getString("path");
            //parse import scale and scale here
            import_scale = (jsonObject.has("import_scale")) ? Float.parseFloat(jsonObject.getString("import_scale")) : 1f;
            scale = (jsonObject.has("scale")) ? Float.parseFloat(jsonObject.getString("scale")) : 1f;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Setting either flag ends the wait loop in load.
     */
    private void onAssetLoaded() {
        isLoaded = true;
    }

    private void onAssetLoadingFailed() {
        errorInLoading = true;
    }

    //Deallocate the assets
    public void deallocate() {
        //Deallocating according to the asset tyoe
        switch (type) {
            case BITMAP:
                bitmap.dispose();
                bitmap = null;
                break;
            case SKELETON:
                skeletonResources.dispose();
                skeletonResources = null;
                break;
            case GAMEFONT:
                gameFont.dispose();
                gameFont = null;
                break;
        }
    }

    //Synchronous load function
    public void load() {

        try {
            // The loader runs inline when called from the thread stored in
            // ExtensionGDX.uiThreadID. Otherwise it is passed to Gdx.app.postRunnable, and this thread waits in
            // the loop below.
            boolean onUIThread = Thread.currentThread().getId() == ExtensionGDX.uiThreadID;

            // Cleared first so a true flag from an earlier load does not end this wait at once.
            isLoaded = false;
            //Loading according to the asset tyoe
            switch (type) {
                case BITMAP:
                    Runnable r1 = new Runnable() {
                        @Override
                        public void run() {
                            // A bitmap counts as loaded when its image is non-null, not when the
                            // constructor returns.
                            bitmap = new Bitmap(path);
                            if (bitmap.image != null)
                                onAssetLoaded();
                            else
                                onAssetLoadingFailed();
                        }
                    };

                    // On the UI thread the runnable runs inline, so the flag is already set when
                    // the wait loop starts; posting it and then sleeping would keep that thread
                    // from running it.
                    if (onUIThread)
                        r1.run();
                    else
                        Gdx.app.postRunnable(r1);

                    break;
                case SKELETON:
                    Runnable r2 = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Debug.print("<<Loading>> asset " + ID);
                                // Every "skeleton" is removed from the path, for example
                                // "anim/skeleton" becomes "anim/".
                                skeletonResources = new SkeletonResourcesRI(
                                        path.replace("skeleton", ""), import_scale);
                                onAssetLoaded();
                            } catch (Exception e) {
                                onAssetLoadingFailed();
                                e.printStackTrace();
                            }
                        }
                    };

                    if (onUIThread)
                        r2.run();
                    else
                        Gdx.app.postRunnable(r2);

                    break;
                case GAMEFONT:
                    Runnable r3 = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                gameFont = new GameFont(path);
                                onAssetLoaded();
                            } catch (Exception e) {
                                onAssetLoadingFailed();
                                e.printStackTrace();
                            }
                        }
                    };

                    if (onUIThread)
                        r3.run();
                    else
                        Gdx.app.postRunnable(r3);

                    break;
            }

            //Wait for the loading of this asset
            System.out.println("Waiting to load " + ID);
            // Polls every 16 ms and returns only after the loader reports success or failure.
            while (!isLoaded && !errorInLoading)
                Thread.sleep(16);
        } catch (Exception e2) {
            // An interrupted sleep or other exception is printed and load returns with the flags
            // as they stand.
            e2.printStackTrace();
        }

    }
}
