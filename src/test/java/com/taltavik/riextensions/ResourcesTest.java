/*
 * Checks that the packaged resources resolve through the generated R constants in a Robolectric
 * app. The promo layout must inflate with its web view and its ad container, the string resource
 * must be non-empty, and the remote-config defaults XML must hold at least one entry tag. The
 * app's package name must also match the game's.
 */
package com.taltavik.riextensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

/** The packaged resources answer to the numbers of the first commit's R. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void promoLayoutStringAndDefaultsResolveThroughR() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        // Inflating with a null parent returns the layout's own root, so the instanceof check sees
        // the root RelativeLayout directly.
        View promo = LayoutInflater.from(context).inflate(R.layout.promo_layout, null);
        assertTrue(promo instanceof RelativeLayout);
        assertTrue(promo.findViewById(R.id.promo_webview) instanceof WebView);
        assertTrue(promo.findViewById(R.id.promo_ad_container) instanceof RelativeLayout);

        assertNotEquals("", context.getString(R.string.appsflyer_dev_key));

        XmlResourceParser parser = context.getResources().getXml(R.xml.remote_config_defaults);
        int entries = 0;
        // Walks the pull parser one event at a time until END_DOCUMENT, counting only START_TAG
        // events named entry. An XML without any entry tag leaves the count at 0 and fails the
        // next assertion.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && "entry".equals(parser.getName())) entries++;
        }
        assertTrue(entries > 0);
        assertEquals("com.taltavik.deadtownzombie3d", context.getPackageName());
    }
}
