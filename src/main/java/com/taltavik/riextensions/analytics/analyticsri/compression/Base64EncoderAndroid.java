package com.taltavik.riextensions.analytics.analyticsri.compression;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Base64 of the UTF-8 bytes, on one line (no line breaks are inserted), so "a\nb\n" becomes
 * "YQpiCg==".
 */
public class Base64EncoderAndroid implements Encoder {

    @Override
    public String encodeBase64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Throws IllegalArgumentException when the text is not Base64.
     */
    @Override
    public String decodeBase64(String encodedText) {
        return new String(Base64.decode(encodedText, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
