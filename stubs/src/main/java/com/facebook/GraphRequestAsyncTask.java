// Stand-in for com.facebook.GraphRequestAsyncTask (Facebook SDK core): the asynchronous run of Graph API requests
// that GraphRequest.executeAsync starts.
package com.facebook;

import java.util.Arrays;
import java.util.List;

public class GraphRequestAsyncTask {
    private final List<GraphRequest> requests;

    GraphRequestAsyncTask(GraphRequest... requests) {
        this.requests = Arrays.asList(requests);
    }
}
