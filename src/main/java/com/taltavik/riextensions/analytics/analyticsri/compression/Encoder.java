package com.taltavik.riextensions.analytics.analyticsri.compression;

/**
 * Encodes the analytics upload text before it is sent, and decodes it back when uploaded data is
 * matched against the cache.
 */
public interface Encoder {

    String encodeBase64(String text);

    String decodeBase64(String encodedText);
}
