// Stand-in for the maker's desktop pack-creator tool's IAssetEditor: the animation (index) and bone a panel in
// inspect mode shows.
package com.ri_extension_desktop.packcreatortool.toolinterfaces;

public interface IAssetEditor {
    int getInspectAnimation();

    String getInspectBone();
}
