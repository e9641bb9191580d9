// Stand-in for com.unity.xt.i, a class of unknown origin that the repository lacks (its names are shrunk).
// RiPlayerActivity.onCreate calls i.r(this) once, before super.onCreate; nothing in the code tells what it does,
// so it does nothing.
package com.unity.xt;

import android.app.Activity;

public class i {
    public static void r(Activity activity) {
    }
}
