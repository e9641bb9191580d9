package com.taltavik.riextensions.pushmessage.dynamicConfig;

import org.json.JSONObject;

/**
 * Receives the "iap_pack" object of the server response, or null when the response could not be
 * read.
 */
public interface IAPPackListener {
    void onIapPackReceived(JSONObject iapPack);
}
