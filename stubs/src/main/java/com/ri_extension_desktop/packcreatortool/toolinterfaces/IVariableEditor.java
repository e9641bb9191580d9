// Stand-in for the maker's desktop pack-creator tool's IVariableEditor: the tool's editor of panel variables
// ("dateMillis", "currentSpot" and panel variables, all as strings).
package com.ri_extension_desktop.packcreatortool.toolinterfaces;

import java.util.HashMap;

public interface IVariableEditor {
    HashMap<String, String> getValues();

    void update(IPanel panel);
}
