/*
 * Downloads one byte range of a URL into a file asynchronously, resuming from whatever the file
 * already holds. download sends an HTTP request with a Range header and returns at once. The
 * response listener then streams the body into the file and updates progress and downloadStatus,
 * which callers read afterwards to learn the outcome. A part whose file already covers the range
 * finishes without any request.
 */
package com.taltavik.ext_gamemanager;

import com.badlogic.gdx.Net;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.net.HttpParametersUtils;
import com.taltavik.ext_gamemanager.assetbundles.AssetsBundleManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

class DownloadPart {
    /**
     * Status codes held in downloadStatus; any outcome other than success or cancellation ends as
     * STATUS_FAILED.
     */
    static final int STATUS_IN_PROGRESS = 1;
    static final int STATUS_SUCCESS = 2;
    static final int STATUS_FAILED = 3;
    static final int STATUS_CANCELED = 4;
    long startByte, endByte;
    boolean appendFile = false;
    /**
     * Percentage from 0 to 100 of the bytes requested in the current call, written from the
     * response callback.
     */
    int progress;
    int downloadStatus;
    String url;
    FileHandle fileHandleToWrite;
    public boolean usePOST;
    public Map<String, String> postParams;

    DownloadPart(String url, FileHandle fileHandle, long startByte, long endByte){
        this.url = url;
        this.fileHandleToWrite = fileHandle;
        this.startByte = startByte;
        this.endByte = endByte;
    }

    void download(){
        if(!ExtensionGDX.isPublishedBuild()) {
            System.out.println("[ABM-E][CLD] DownloadPart->download:" + url +", byte_range="+ startByte + "-" + endByte);
        }
        downloadStatus = STATUS_IN_PROGRESS;
        // Reset so that a repeated call starts clean before the file check decides whether to
        // append.
        appendFile = false;
        try {
            //resume a partially downloaded file
            if (fileHandleToWrite.exists()) {
                if(!ExtensionGDX.isPublishedBuild()) {
                    System.out.println("[[ABM-E][CLD] DownloadPart file detected: resuming..." + fileHandleToWrite.length());
                }
                // Existing bytes shift the range start, e.g. startByte 0, endByte 1000 and a
                // 400-byte file request bytes 400 to 1000.
                startByte = startByte + fileHandleToWrite.length();
                appendFile = true;
                // Nothing is left to fetch, so the part is marked complete without a request.
                if (startByte >= endByte) {
                    progress = 100;
                    downloadStatus = STATUS_SUCCESS;
                    return;
                }
            }

            // POST is used only when usePOST is set; postParams, when present, become the request
            // body for either method.
            Net.HttpRequest request = new Net.HttpRequest(usePOST ? "POST" : "GET");
            String range = "Bytes=" + startByte + "-" + (endByte);
            request.setHeader("Range", range);
            request.setUrl(url);
            request.setTimeOut(30000);
            if (postParams != null) request.setContent(HttpParametersUtils.convertHttpParameters(postParams));
            AssetsBundleManager.initNet();
            AssetsBundleManager.netJava.sendHttpRequest(request, new Net.HttpResponseListener() {
                @Override
                public void handleHttpResponse(Net.HttpResponse httpResponse) {
                    InputStream stream = null;
                    OutputStream fos = null;
                    try {
                        int status = httpResponse.getStatus().getStatusCode();
                        if((status == 200 || status == 206)){
                            // Computed from the possibly advanced startByte, so progress covers
                            // only this request, e.g. 600 bytes in the resumed example above.
                            long totalSize = endByte - startByte;
                            stream = httpResponse.getResultAsStream();
                            // Appends only when resuming and the server answered 206 Partial
                            // Content; a 200 carries the whole body, so the file is overwritten
                            // rather than receiving duplicated bytes.
                            fos = fileHandleToWrite.write(appendFile && status == 206);
                            // Copies in 1 KB chunks and recomputes progress after each one; 300 of
                            // 600 bytes gives 50.
                            byte[] buffer = new byte[1024];
                            int len;
                            long bytesRead = 0;
                            while ((len = stream.read(buffer, 0, buffer.length)) != -1) {
                                fos.write(buffer, 0, len);
                                bytesRead += len;
                                progress = (int) ((bytesRead / (double) totalSize) * 100);
                            }
                            stream.close();
                            fos.close();
                            // Success is set only after the whole stream has been copied and both
                            // streams closed.
                            downloadStatus = STATUS_SUCCESS;
                            if(!ExtensionGDX.isPublishedBuild()) {
                                System.out.println("[ABM-E][CLD] bytes read "+bytesRead);
                            }
                        }else{
                            if(!ExtensionGDX.isPublishedBuild()){
                                System.out.println("[ABM-E][CLD] Response Failed exception " + url);
                            }
                            downloadStatus = STATUS_FAILED;
                        }
                    } catch (Throwable ex) {
                        if(!ExtensionGDX.isPublishedBuild()) {
                            System.out.println("ABM-E][CLD] Response Failed exception " + url);
                        }
                        ex.printStackTrace();
                        downloadStatus = STATUS_FAILED;
                    } finally {
                        // Closes the streams when an exception skipped the closes above.
                        try{
                            if (stream != null) {
                                stream.close();
                            }
                            if (fos != null) {
                                fos.close();
                            }
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                        // The callback never leaves the part in progress: anything short of
                        // success becomes failed.
                        if(downloadStatus != STATUS_SUCCESS){
                            downloadStatus = STATUS_FAILED;
                        }
                    }
                }
                @Override
                public void failed(Throwable t) {
                    if(!ExtensionGDX.isPublishedBuild()) {
                        System.out.println("[ABM-E][CLD] Response Failed Failed " + url);
                    }
                    t.printStackTrace();
                    // Failures reported by the network layer before any response also end as
                    // failed.
                    downloadStatus = STATUS_FAILED;
                }
                @Override
                public void cancelled() {
                    // Cancellation is kept distinct from failure so callers can tell the two
                    // apart.
                    downloadStatus = STATUS_CANCELED;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
