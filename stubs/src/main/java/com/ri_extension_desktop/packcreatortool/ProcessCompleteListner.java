// Stand-in for the maker's desktop pack-creator tool's ProcessCompleteListner (sic): called by
// PanelManager.processJSON once the tool's panels are loaded.
package com.ri_extension_desktop.packcreatortool;

public interface ProcessCompleteListner {
    void onProcessComplete();
}
