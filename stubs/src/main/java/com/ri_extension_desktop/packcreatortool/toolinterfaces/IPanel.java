// Stand-in for the maker's desktop pack-creator tool's IPanel: what the tool sees of a panel (DynamicPanels.Panel).
package com.ri_extension_desktop.packcreatortool.toolinterfaces;

public interface IPanel {
    String getID();

    IPanel getRootParent();

    boolean isActive();
}
