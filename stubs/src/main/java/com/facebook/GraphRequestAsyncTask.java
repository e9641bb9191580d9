// Stand-in for com.facebook.GraphRequestAsyncTask (Facebook SDK core): the asynchronous run of Graph API requests
// that GraphRequest.executeAsync starts.
package com.facebook;

public class GraphRequestAsyncTask {
    GraphRequestAsyncTask() {
    }
}
