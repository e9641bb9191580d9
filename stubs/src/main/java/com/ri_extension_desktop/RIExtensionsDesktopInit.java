// Stand-in for the maker's desktop pack-creator tool's entry class, com.ri_extension_desktop.RIExtensionsDesktopInit.
// The tool is a separate desktop program that does not run here: instance stays null, so the panel code takes its
// non-tool paths; createPanel() has no tool window to give and returns null, there is no variable editor, and what
// the game hands the tool (its panel manager and services) is not kept.
package com.ri_extension_desktop;

import com.ri_extension_desktop.packcreatortool.toolinterfaces.IDynamicIapPanelManager;
import com.ri_extension_desktop.packcreatortool.toolinterfaces.IGeneralInterface;
import com.ri_extension_desktop.packcreatortool.toolinterfaces.IPanel;
import com.ri_extension_desktop.packcreatortool.toolinterfaces.IPanelCreatorTool;
import com.ri_extension_desktop.packcreatortool.toolinterfaces.IVariableEditor;

public class RIExtensionsDesktopInit {
    public static RIExtensionsDesktopInit instance;

    public static void setDynamicIAPManager(IDynamicIapPanelManager manager) {
    }

    public static void setGeneralInterface(IGeneralInterface generalInterface) {
    }

    public static IPanelCreatorTool createPanel() {
        return null;
    }

    public IVariableEditor getVariableEditor() {
        return null;
    }

    public void onIAPInitiated(String productId, IPanel panel) {
    }

    public void onSpotChanged() {
    }
}
