// Stand-in for com.facebook.GraphResponse (Facebook SDK core): the answer to a Graph API request: the JSON object
// (null when the request failed).
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject graphObject;

    GraphResponse(JSONObject graphObject) {
        this.graphObject = graphObject;
    }

    public JSONObject getJSONObject() {
        return graphObject;
    }
}
