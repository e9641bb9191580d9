// Stand-in for the maker's desktop pack-creator tool's IDynamicIapPanelManager: what the tool sees of
// DynamicPanels.PanelManager.
package com.ri_extension_desktop.packcreatortool.toolinterfaces;

public interface IDynamicIapPanelManager {
    IPanel getPanel(String id);
}
