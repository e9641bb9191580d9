/*
 * Base class for a view. Its constructor logs an analytics event named after the view. Subclasses
 * supply lifecycle hooks, the per-frame update and drawing, and handlers for keys, pointers and
 * the back key. The final paintView and updateView entry points forward to paintGUI and update.
 */
package com.taltavik.ext_gamemanager;

import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.taltavik.ext_gamemanager.assetbundles.GameViewInterface;
import com.taltavik.riextensions.analytics.AnalyticsManager;
import com.taltavik.riextensions.analytics.analyticsri.collections.DictionaryKeyValueTyped;
import com.taltavik.riextensions.utilities.DictionaryKeyValue;

public abstract class GameView implements GameViewInterface {
    private String viewName;

    /**
     * The caller's table is stored by reference and shared with the caller; the final modifier
     * fixes only the reference, not the contents.
     */
    public final DictionaryKeyValueTyped<String, Object> infoTable;
    public int ID;

    public GameView(String viewName, int id, DictionaryKeyValueTyped<String, Object> infoTable) {
        this.infoTable = infoTable;
        this.ID = id;
        // viewName must be set before enterAnalytic runs, because the event name is built from it.
        // This runs in the superclass constructor, before any subclass field initializers.
        this.viewName = viewName;
        enterAnalytic();
    }

    private void enterAnalytic() {
        DictionaryKeyValue data = new DictionaryKeyValue();
        AnalyticsManager.logEvent("ext_game_view_" + viewName, data, false);
    }

    public int getID() {
        return ID;
    }

    public abstract void deallocate();

    public abstract boolean pause();

    public abstract boolean resume();

    public abstract void update();

    public abstract void paintGUI(PolygonSpriteBatch polygonSpriteBatch);

    public abstract boolean keyReleased(int keyCode);

    public abstract boolean keyPressed(int keyCode);

    public abstract boolean pointerDragged(int type, float x, float y);

    public abstract boolean pointerReleased(int type, float x, float y);

    public abstract boolean pointerPressed(int type, float x, float y);

    public abstract boolean onBackKey();

    public final void paintView(PolygonSpriteBatch polygonSpriteBatch) {
        paintGUI(polygonSpriteBatch);
    }

    public final void updateView() {
        update();
    }
}
