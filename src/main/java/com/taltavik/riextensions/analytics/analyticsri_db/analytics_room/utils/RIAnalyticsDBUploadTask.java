/*
 * Uploads one batch of stored analytics events and deletes them from the database once the server
 * accepts them. performTask reads up to a limit of rows, tracks the lowest and highest uid seen,
 * joins the event JSON strings with newlines, encodes them, and posts them with the caller's base
 * parameters as a form body. A JSON reply whose response field equals "ok" leads to deleteRange
 * over that uid range. A null reply, one containing "error", or a reply without "ok" returns a
 * failed result. Throughout, log with a task name and saveData grow the shared taskInfo JSON and
 * push it to the listener as a timed trace of steps.
 */
package com.taltavik.riextensions.analytics.analyticsri_db.analytics_room.utils;

import android.content.SharedPreferences;

import com.taltavik.annontations.Blocking;
import com.taltavik.riextensions.analytics.analyticsri.compression.Base64EncoderAndroid;
import com.taltavik.riextensions.analytics.analyticsri_db.analytics_room.RIAnalyticEventDB;
import com.taltavik.riextensions.analytics.analyticsri_db.analytics_room.RIAnalyticEventsTableRow;
import com.taltavik.riextensions.analytics.analyticsri_db.analytics_room.RIAnalyticsDBAccessor;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RIAnalyticsDBUploadTask {

    private UUID uuid;
    private RIAnalyticEventDB db;

    private RIAnalyticsDBUploadTaskProgressListener listener;
    /**
     * Static, so shared by every task. When false, log calls still record steps but print nothing.
     */
    private static boolean enableLogging = false;

    /**
     * Sentinels that any real uid replaces. They are only ever widened, so the range covers every
     * uid this object has read, across calls.
     */
    private long minEvent = Integer.MAX_VALUE;
    private long maxEvent = Integer.MIN_VALUE;
    private Base64EncoderAndroid encoderBase64;
    private SharedPreferences sharedPrefs;
    private JSONObject taskInfo;
    /**
     * Timestamp of the previous recorded step. performTask sets it first, so the first step's
     * timeSincePreviousStep measures from the task start.
     */
    private long lastTaskTime;

    private String serverResponse;


    /**
     * taskInfo starts with an empty stack_trace array, which log with a task name appends to. A
     * JSONException here is rethrown unchecked.
     */
    public RIAnalyticsDBUploadTask(RIAnalyticEventDB db, SharedPreferences sharedPrefs, RIAnalyticsDBUploadTaskProgressListener listener) {
        this.uuid = UUID.randomUUID();
        this.db = db;
        this.sharedPrefs = sharedPrefs;
        this.listener = listener;
        this.encoderBase64=new Base64EncoderAndroid();
        taskInfo = new JSONObject();
        try {
            taskInfo.put("stack_trace", new JSONArray());

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

    }

    private String getDataToUpload(List<String> data){
        String sendString = getStringToUploadInChunks(data);
        return sendString;
    }

    /**
     * Sends params as a UTF-8 body and concatenates the reply lines without their line breaks. A
     * 301 or 302 status, or any exception, yields null; the finally block closes the reader and
     * disconnects in every case.
     */
    private String getStringResponseFromServer(String urlAdress, int connectTimeOut, int readTImeOut, String params, String connType) {
        log("connection server: " + urlAdress,"connecting_to_server");
        HttpURLConnection httpCon = null;
        BufferedReader reader = null;
        String baseline;
        StringBuffer respone = new StringBuffer();
        try {
            URL url = new URL(urlAdress);
            httpCon = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
            httpCon.setRequestMethod(connType);
            httpCon.setDoInput(true);
            httpCon.setDoOutput(true);
            httpCon.setConnectTimeout(connectTimeOut);
            httpCon.setReadTimeout(readTImeOut);
            log("Params Ready");
            byte[] postData = params.getBytes(StandardCharsets.UTF_8);
            OutputStream os = httpCon.getOutputStream();
            os.write(postData);
            os.flush();
            os.close();
            httpCon.connect();
            log("Connection Successful","connection_success");
            int status = httpCon.getResponseCode();
            if (status == HttpURLConnection.HTTP_MOVED_PERM || status == HttpURLConnection.HTTP_MOVED_TEMP) {
                return null;
            }

            log("Reading Response","reading_response");
            reader = new BufferedReader(new InputStreamReader(httpCon.getInputStream()));
            while ((baseline = reader.readLine()) != null) {
                respone.append(baseline);
            }
            reader.close();
            log("Reading Response Successful");
            log("Server response: " + respone.toString());
            return respone.toString();
        } catch (Exception e) {
            log("error in conn:"+ e);
            e.printStackTrace();
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
            if (httpCon != null) {
                httpCon.disconnect();
            }
        }
    }

    /**
     * For events "a" and "b" the text before encoding is "a\nb\n", with a newline after the last
     * event too. Both timings in the log use the same single interval.
     */
    private String getStringToUploadInChunks(List<String> data){
        long t1=System.currentTimeMillis();

        StringBuilder sb=new StringBuilder();
        for (int i=0;i<data.size();i++) {
            sb.append(data.get(i));
            sb.append("\n");
        }
        String encodedData = encoderBase64.encodeBase64(sb.toString());
        long dataSize=encodedData.getBytes().length;
        long t2=System.currentTimeMillis();
        log("Took " + (t2 - t1) + " ms, to chunkify data..compression time: "+(t2-t1)+" Size "+dataSize);
        return encodedData;
    }
    /**
     * Rows that are null or have a null eventJSON are dropped. Their uid does not affect minEvent
     * or maxEvent.
     */
    private List<String> getTopEvents(int positionLimit, RIAnalyticsDBAccessor dbAccessor){
        long t1 = System.currentTimeMillis();
        List<RIAnalyticEventsTableRow> topEvents = dbAccessor.getTopEventsByLimit(positionLimit);
        List<String> threadSafeMiniList= new ArrayList();
        for(int i=0;i< topEvents.size();i++){
            if(topEvents.get(i)==null || topEvents.get(i).eventJSON==null){
                continue;
            }
            long uid=topEvents.get(i).uid;
            if(uid<minEvent){
                minEvent=topEvents.get(i).uid;
            }
            if(uid>maxEvent){
                maxEvent=topEvents.get(i).uid;
            }
            threadSafeMiniList.add(topEvents.get(i).eventJSON);
        }
        long t2 = System.currentTimeMillis();
        log("Took " + (t2 - t1) + " ms, to access data of Size "+threadSafeMiniList.size()+" rows Range "+minEvent+"-"+maxEvent);
        return threadSafeMiniList;
    }

    public JSONObject getTaskInfo() {
        return taskInfo;
    }

    /**
     * Unlike the one-argument log, this records a step, with the elapsed time and task name, into
     * stack_trace and notifies the listener. Failures while building the step are swallowed.
     */
    public void log(String message, String task){
        if(enableLogging){
            System.out.println("DBRoomWorker>> "+message);
        }
        try {
            long millisSincePrevStep=System.currentTimeMillis()-lastTaskTime;
            lastTaskTime = System.currentTimeMillis();
            JSONObject step = new JSONObject();
            step.put("timeSincePreviousStep", millisSincePrevStep);
            step.put("task", task);
            taskInfo.getJSONArray("stack_trace").put(step);
        }catch (Exception e){

        }
        if(listener != null){
            listener.onDataUpdated(taskInfo);
        }
    }

    /**
     * Blocks on database access and the network, so it is meant for a background thread. The
     * result's count and success flag tell the caller whether more events remain.
     */
    @Blocking
    public RIAnalyticsDBUploadTaskResult performTask(int fetchEventsLimit, String uploadUrl, String requestSource, String baseParams) {
        lastTaskTime = System.currentTimeMillis();
        saveData("taskStartTime", ""+lastTaskTime);
        RIAnalyticsDBAccessor dbAccessor = db.getDataAccessObject();
        // Falls back to "0-0" when nothing is stored or the read throws.
        String lastSuccessfulEventRange = "0-0";
        try {
            lastSuccessfulEventRange = sharedPrefs.getString("lastSuccessfulEventRange", "0-0");
        } catch (Exception e) {

        }
        List<String> topEvents = getTopEvents(fetchEventsLimit, dbAccessor);
        // events left in the table beyond this batch
        int remainingEvents = dbAccessor.getTotalRows() - fetchEventsLimit;
        if(topEvents.isEmpty()){
            log("No new Events to upload", "no_events_to_upload");
            return new RIAnalyticsDBUploadTaskResult("events_db_empty", 0, false);
        }
        // Recorded before the upload, so the listener sees the attempted range even if the post
        // fails.
        saveData("eventRange", minEvent+"-"+maxEvent);
        String dataToUpload = getDataToUpload(topEvents);
        try {
            log("Started Post Req...Sending.."+topEvents.size()+"..events "+minEvent+"-"+maxEvent+" lastSuccessfulRange  "+lastSuccessfulEventRange+" : "+requestSource, "preparing_post_params");
            // baseParams must already be a form-encoded string; each field is appended with a
            // leading "&". Only the data field is URL-encoded here.
            String params = baseParams + "&data=" + URLEncoder.encode(dataToUpload, "UTF-8");
            params = params + "&requestSource=uploadWorkerDB_" + requestSource;
            params = params + "&eventRange=" + minEvent + "-" + maxEvent;
            params = params + "&lastSuccessfulEventRange=" + lastSuccessfulEventRange;
            params = params + "&simplifiedJSONResponse=true";
            long t1 = System.currentTimeMillis();
            serverResponse = getStringResponseFromServer(uploadUrl, 10000, 10000, params, "POST");
            log("Response Received", "response_received");
            // Any occurrence of "error" anywhere in the body counts as failure, even inside a
            // valid JSON reply.
            if(serverResponse == null || serverResponse.contains("error")){
                log("Response invalid", "failed:response-"+serverResponse);
                return new RIAnalyticsDBUploadTaskResult(serverResponse, remainingEvents, false);
            }
            try {
                JSONObject responseJSON = new JSONObject(serverResponse);
                if(!responseJSON.has("response")){
                    log("Response invalid", "invalid_response");
                    return new RIAnalyticsDBUploadTaskResult(serverResponse, remainingEvents, false);
                }
                // responseTime is saved only when the reply parsed and has a response field,
                // whether or not it is "ok".
                boolean isOk = responseJSON.getString("response").equals("ok");
                log("Took " + (System.currentTimeMillis() - t1) + " ms, Get Response for "+topEvents.size()+" rows");
                saveData("responseTime", ""+(System.currentTimeMillis() - t1));
                if(!isOk){
                    return new RIAnalyticsDBUploadTaskResult(serverResponse, remainingEvents, false);
                }
                log("Response Is Valid", "deleting_events");
                long t2 = System.currentTimeMillis();
                log("Deleting N rows "+topEvents.size()+" Range : "+minEvent+"-"+maxEvent);
                // Deletes by the uid range gathered in getTopEvents, not by the individual rows
                // that were sent.
                dbAccessor.deleteRange(minEvent, maxEvent);
                log("Took " + (System.currentTimeMillis() - t2) + " ms, to delete data of Size "+topEvents.size()+" rows", "events_deleted");
                // Counted again after the delete, so the figure reflects the table as it now
                // stands.
                int totalRows = dbAccessor.getTotalRows();
                int remainingAfterUpload = totalRows;
                return new RIAnalyticsDBUploadTaskResult(serverResponse, remainingAfterUpload, true);
            } catch (Exception e) {
                log("Response Not Valid");
                log("Response invalid", "exception:"+e.getMessage());
                return new RIAnalyticsDBUploadTaskResult(e.getMessage(), remainingEvents, false);
            }
        } catch (Exception e) {
            log("failed", "exception:"+e.getMessage());
            log("Exception "+e.getMessage());
            return new RIAnalyticsDBUploadTaskResult(e.getMessage(), remainingEvents, false);
        }
    }

    /**
     * Values are stored as strings, overwriting any earlier value for the key. The listener
     * receives the same taskInfo object on every call.
     */
    public void saveData(String key, String data){
        try {
            taskInfo.put(key,data);
        } catch (JSONException e) {

        }
        if(listener != null){
            listener.onDataUpdated(taskInfo);
        }
    }
    /**
     * Only prints. It neither adds a stack_trace step nor notifies the listener.
     */
    public void log(String message) {
        if (enableLogging) {
            System.out.println("DBRoomWorker>> " + message);
        }
    }

}
