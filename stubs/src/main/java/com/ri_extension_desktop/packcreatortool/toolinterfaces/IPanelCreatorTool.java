// Stand-in for the maker's desktop pack-creator tool's IPanelCreatorTool: the tool window that
// RIExtensionsDesktopInit.createPanel() gives; the code only keeps it, so it has no members here.
package com.ri_extension_desktop.packcreatortool.toolinterfaces;

public interface IPanelCreatorTool {
}
