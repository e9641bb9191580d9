// Stand-in for com.google.firebase.remoteconfig.internal.DefaultsXmlParser (Firebase Remote Config): reads the
// in-app defaults from an XML resource for real (<defaultsMap><entry><key>K</key><value>V</value></entry>...),
// through context.getResources().getXml(id). An entry without a key or a value is skipped; a parse error ends the
// reading and the entries read so far are returned.
package com.google.firebase.remoteconfig.internal;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class DefaultsXmlParser {
    private static final String TAG = "FirebaseRemoteConfig";

    private DefaultsXmlParser() {
    }

    public static Map<String, String> getDefaultsFromXml(Context context, int resourceId) {
        Map<String, String> defaults = new HashMap<>();
        Resources resources = context.getResources();
        if (resources == null) {
            Log.e(TAG, "Could not find the resources of the current context while trying to set defaults from an XML.");
            return defaults;
        }
        XmlResourceParser parser = resources.getXml(resourceId);
        try {
            String tag = null;
            String key = null;
            String value = null;
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (eventType == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName())) {
                        if (key != null && value != null) {
                            defaults.put(key, value);
                        } else {
                            Log.w(TAG, "An entry in the defaults XML has an invalid key and/or value tag.");
                        }
                        key = null;
                        value = null;
                    }
                    tag = null;
                } else if (eventType == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) {
                        key = parser.getText();
                    } else if ("value".equals(tag)) {
                        value = parser.getText();
                    }
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e(TAG, "Encountered an error while parsing the defaults XML file.", e);
        } finally {
            parser.close();
        }
        return defaults;
    }
}
