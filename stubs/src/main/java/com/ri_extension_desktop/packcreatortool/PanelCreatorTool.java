// Stand-in for the maker's desktop pack-creator tool window, com.ri_extension_desktop.packcreatortool.PanelCreatorTool.
// The tool does not run here: instance stays null, so the panel code takes its non-tool paths.
package com.ri_extension_desktop.packcreatortool;

import com.ri_extension_desktop.packcreatortool.toolinterfaces.IPanel;

public class PanelCreatorTool {
    public static PanelCreatorTool instance;

    public IPanel currentActivePanel;
    public boolean checkTriggerConditions;
}
