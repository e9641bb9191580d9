/*
 * Uploads the app's zipped preferences and sync parameters to the cloud sync endpoint as a
 * multipart POST, limiting how often uploads start and backing each attempt with a WorkManager
 * job. performUploadTask hands work to a single background thread, which cancels pending
 * CLOUD_SYNC_WORKER jobs and then either schedules a delayed worker (last upload too recent) or
 * schedules a worker and uploads at once. performUploadTaskActual builds parameters from login,
 * logout and conflict state, zips the prefs when a file is needed, records the upload time, and
 * calls uploadFileToServer. A non-null response cancels the pending worker jobs. The executor and
 * lastUploadTime are shared static state that initStatics sets up; performUploadTask calls it
 * lazily when the executor is null.
 */
package com.taltavik.riextensions.cloudsync2;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.taltavik.ext_gamemanager.PlatformService;
import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.analytics.analyticsri.workmanagerutils.WorkManagerHelper;
import com.taltavik.riextensions.utilities.DictionaryKeyValue;
import com.taltavik.riextensions.utilities.Utility;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

public class CloudSyncUploader {

    /**
     * A single-thread executor, so uploads queued by performUploadTask run one at a time in the
     * order they were submitted.
     */
    private static ExecutorService backgroundTasksService;
    /**
     * Wall-clock milliseconds of the last upload, persisted under CLOUD_SYNC_LAST_UPLOAD_TIME. A
     * stored -1 makes the elapsed time very large, so the throttle counts as already passed.
     */
    private static long lastUploadTime;
    private static long nextAutoUploadTime;

    public static final String CLOUD_SYNC_LAST_UPLOAD_TIME = "cloudSync_lastUploadTime";
    /**
     * The minimum number of seconds between immediate uploads, checked in
     * uploadDataToServerOnMainAndWorkerThreads.
     */
    public static long UPLOAD_TIME_THRESHOLD_IN_SECONDS = 20;
    //in seconds, buffer period that needs to exist before the background worker job
    public static int WORKER_DELAY = 30;
    /**
     * Milliseconds passed to HttpURLConnection, so 30000 is 30 seconds for reading and for
     * connecting.
     */
    public static int READ_TIMEOUT = 30000;
    public static int CONNECT_TIMEOUT = 30000;


    /**
     * Replaces the executor and reloads lastUploadTime from preferences. If the stored string is
     * not a number, Long.parseLong throws NumberFormatException.
     */
    public static void initStatics()
    {
        backgroundTasksService = Executors.newSingleThreadExecutor();
        nextAutoUploadTime = -1;
        lastUploadTime = Long.parseLong(Utility.readDataByPreferenceName("com.taltavik.non_cloud_prefs", CLOUD_SYNC_LAST_UPLOAD_TIME, "-1"));
    }

    /**
     * Updates the in-memory time and saves it as a decimal string, so the throttle still applies
     * after a restart once initStatics reads it back.
     */
    private static void markUploadTime()
    {
        lastUploadTime = System.currentTimeMillis();
        Utility.saveDataByPreferenceName("com.taltavik.non_cloud_prefs", CLOUD_SYNC_LAST_UPLOAD_TIME, lastUploadTime+"");
    }

    /**
     * Returns at once and does the work on the executor thread. Any exception, whether from setup
     * or from the queued task, is swallowed, so callers get no failure signal.
     */
    public static void performUploadTask()
    {
        try {

            CloudSyncUtils.print("performUploadTask on pause", CloudSyncUploader.class);
            // Lazy setup covers callers that never called initStatics.
            if (backgroundTasksService == null)
                initStatics();
            backgroundTasksService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // On desktop the task does nothing: no worker is scheduled and nothing is
                        // uploaded.
                        if(!PlatformService.isDesktop())
                            uploadDataToServerOnMainAndWorkerThreads();
                    } catch (Exception e) {e.printStackTrace();}
                }
            });
        }
        catch (Exception e){

        }
    }

    /**
     * Blocks the calling thread on network I/O and returns the server body. It returns null when
     * zipping fails, when uploadFileToServer catches an exception, or when an Error is thrown.
     */
    public static String performUploadTaskActual(final SendPrefsToCloudInfo sendPrefsToCloudInfo)
    {
        long startTime = System.currentTimeMillis();
        CloudSyncUtils.print("(performUploadTaskActual) start", CloudSyncUploader.class);
        boolean sendFileWithPost = true;
        DictionaryKeyValue postParam = Utility.getRequestParameters(false);

        //Add information about new login to the post request
        if(sendPrefsToCloudInfo.userAttemptingLogIn)
        {
            // For a login attempt, Google info takes precedence: Facebook info is sent only when
            // no Google info is given.
            if(sendPrefsToCloudInfo.attemptingLogInGoogleInfo !=null)
            {
                postParam.put("googleInfo", sendPrefsToCloudInfo.attemptingLogInGoogleInfo.toString());
                CloudSyncUtils.print("postParam added googleInfo="+sendPrefsToCloudInfo.attemptingLogInGoogleInfo.toString(), CloudSyncManager.class);
            }
            else if(sendPrefsToCloudInfo.attemptingLogInFacebookInfo !=null)
            {
                postParam.put("facebookInfo", sendPrefsToCloudInfo.attemptingLogInFacebookInfo.toString());
                CloudSyncUtils.print("postParam added facebookInfo="+sendPrefsToCloudInfo.attemptingLogInFacebookInfo.toString(), CloudSyncManager.class);
            }

            // isNewLogin is sent even when neither provider's info is present.
            postParam.put("isNewLogin", true);
            CloudSyncUtils.print("isNewLogin=true", CloudSyncManager.class);



        }
        else //add last login information
        {
            //add logIn Info
            String fbJSON_String = Utility.readDataByPreferenceName("com.taltavik.non_cloud_prefs","facebookStorageStr","---");
            String googleJSON_String = Utility.readDataByPreferenceName("com.taltavik.non_cloud_prefs","googleStorageStr", "---");


            // "---" is the default meaning nothing is stored. Unlike the new-login branch, stored
            // Facebook info is checked before Google, so only one of them is sent.
            if(!fbJSON_String.equalsIgnoreCase("---"))
            {
                postParam.put("facebookInfo",fbJSON_String);
                CloudSyncUtils.print("postParam added facebookInfo="+fbJSON_String, CloudSyncManager.class);
            }

            else if(!googleJSON_String.equalsIgnoreCase("---"))
            {
                postParam.put("googleInfo", googleJSON_String);
                CloudSyncUtils.print("postParam added googleInfo="+googleJSON_String, CloudSyncManager.class);
            }

            // signOut is only added in the stored-login branch. A request flagged for both login
            // and logout sends isNewLogin but not signOut.
            if(sendPrefsToCloudInfo.userAttemptingLogOut)
            {
                postParam.put("signOut", "true");
                CloudSyncUtils.print("postParam added signOut=true", CloudSyncManager.class);
            }
        }
        //Add Information about selected data
        if(sendPrefsToCloudInfo.deleteData_debug)
        {
            // A delete request sends no prefs file, and it takes priority over any conflict
            // selection.
            postParam.put("deleteData", "true");
            sendFileWithPost=false;
            CloudSyncUtils.print("postParam added deleteData=true", CloudSyncManager.class);
        }
        else if(sendPrefsToCloudInfo.dataSelectedToResolveConflict!=null)
        {
            postParam.put("selectedData", sendPrefsToCloudInfo.dataSelectedToResolveConflict);
            CloudSyncUtils.print("postParam added selectedData="+sendPrefsToCloudInfo.dataSelectedToResolveConflict, CloudSyncManager.class);
            // Choosing "cloud" keeps the server copy, so no local file is sent. Any other selected
            // value still uploads the zip.
            if(sendPrefsToCloudInfo.dataSelectedToResolveConflict.equals("cloud"))
                sendFileWithPost = false;
        }

        // An empty list makes uploadFileToServer write only the text parts.
        ArrayList<File> filesToUpload = new ArrayList<File>();
        Context context = (Context) ExtensionManager.context;
        if(sendFileWithPost) {
            //Prepare data for server post
            CloudSyncAnalytics.cloudSyncDataUploadingAnalytics(sendPrefsToCloudInfo);

            File zippedPrefsFile = CloudSyncUtils.zipPrefsDir(context);
            if(zippedPrefsFile==null)
            {
                // If zipping fails, pending workers are cancelled and the method returns before
                // the upload time is marked, so the throttle window is not reset.
                WorkManagerHelper.cancelAllWorkManagerJobs("CLOUD_SYNC_WORKER");
                return null;
            }
            filesToUpload.add(zippedPrefsFile);
        }

        long markUpload_t = System.currentTimeMillis();
        // The time is marked before the network call. Even a failed upload therefore restarts the
        // throttle window and defers immediate uploads for the next
        // UPLOAD_TIME_THRESHOLD_IN_SECONDS.
        markUploadTime();
        CloudSyncUtils.print("(markUploadTime()) "+(System.currentTimeMillis() - markUpload_t), CloudSyncUploader.class);


        long getRequestParameters_t = System.currentTimeMillis();
        String serverResponse = "";
        String postParamAsString = Utility.getParametersAsString(postParam);
        try {
            serverResponse = uploadFileToServer(CloudSyncUtils.CLOUD_SYNC_URL, postParamAsString, filesToUpload);
            // Only a non-null response cancels the workers. When the request fails and returns
            // null, the worker scheduled earlier stays queued to retry.
            if(serverResponse!=null)
            {
                try {
                    WorkManagerHelper.cancelAllWorkManagerJobs("CLOUD_SYNC_WORKER");
                } catch (Exception e) {e.printStackTrace();}
            }
            CloudSyncUtils.print("<<perform uploadTaskActual (Done):" + (System.currentTimeMillis() - startTime), CloudSyncUploader.class);
            return serverResponse;
        }
        catch(Error e){CloudSyncUtils.print("<<ERROR perform uploadTaskActual:" + (System.currentTimeMillis() - startTime), CloudSyncUploader.class); e.printStackTrace();}
        return null;
    }


    /**
     * Builds the worker's request from stored login info only and sends no file. The worker
     * receives just the URL and this parameter string.
     */
    private static void scheduleWorkManagerJOB(String reason, int workerTimeInSeconds)
    {
        CloudSyncUtils.print("scheduleWorkManagerJOB: "+reason, CloudSyncUploader.class);
        DictionaryKeyValue postParam = Utility.getRequestParameters(false);

        //add logIn Info
        String fbJSON_String = Utility.readDataByPreferenceName("com.taltavik.non_cloud_prefs","facebookStorageStr","---");
        String googleJSON_String = Utility.readDataByPreferenceName("com.taltavik.non_cloud_prefs","googleStorageStr", "---");


        if(!fbJSON_String.equalsIgnoreCase("---"))
        {
            postParam.put("facebookInfo",fbJSON_String);
            CloudSyncUtils.print("postParam added facebookInfo="+fbJSON_String, CloudSyncManager.class);
        }

        else if(!googleJSON_String.equalsIgnoreCase("---"))
        {
            postParam.put("googleInfo", googleJSON_String);
            CloudSyncUtils.print("postParam added googleInfo="+googleJSON_String, CloudSyncManager.class);
        }

        // Marks requests that come from the background worker, as opposed to the immediate upload.
        postParam.put("sentByWorkerThread", true);

        String postParamAsString = Utility.getParametersAsString(postParam);

        scheduleWorker(workerTimeInSeconds, CloudSyncUtils.CLOUD_SYNC_URL, postParamAsString);
    }

    /**
     * The one-time request waits the given number of seconds and also waits for a connected
     * network. The CLOUD_SYNC_WORKER tag is what lets cancelAllWorkManagerJobs remove it. Failures
     * to enqueue are only printed.
     */
    public static void scheduleWorker(int workerTimeInSeconds, String url, String postParam)
    {
        try {

            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();
            OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(CloudSyncWorker.class);
            builder.setInputData(new Data.Builder()
                    .putString("url", url)
                    .putString("requestParams", postParam)
                    .build());
            builder.addTag("CLOUD_SYNC_WORKER");
            builder.setConstraints(constraints).setInitialDelay(workerTimeInSeconds, TimeUnit.SECONDS);
            OneTimeWorkRequest blurWork = builder.build();
            Context context = (Context) ExtensionManager.context;
            WorkManager.getInstance(context).enqueue(blurWork);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * With the default threshold of 20: if 5 seconds have passed, diff is 15 and only a worker
     * runs, 45 seconds from now. If 25 seconds have passed, diff is -5, so a worker is queued for
     * 30 seconds and the upload starts now; a successful upload then cancels that worker.
     */
    private static void uploadDataToServerOnMainAndWorkerThreads()
    {
        //Cancel existing worker jobs before scheduling a new one

        WorkManagerHelper.cancelAllWorkManagerJobs("CLOUD_SYNC_WORKER");
        // If the clock moved back so the elapsed time is negative, the next line makes diff 0,
        // which takes the immediate branch.
        long elapsedSeconds = TimeUnit.MILLISECONDS.toSeconds((System.currentTimeMillis() - lastUploadTime));

        //A negative elapsed time counts as the whole threshold having passed
        long diff = UPLOAD_TIME_THRESHOLD_IN_SECONDS - (elapsedSeconds < 0 ? UPLOAD_TIME_THRESHOLD_IN_SECONDS : elapsedSeconds);

        if(diff>0)
        {
            //If last post was sent diff in the past, post will be restricted by threshold
            nextAutoUploadTime = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(diff);

            //Schedule a worker to sync result on worker thread after diff number of seconds has passed + buffer Period
            //Since lastPostTime will be updated by then, the worker post will go through
            int delayInSeconds = WORKER_DELAY + (int)diff;

            scheduleWorkManagerJOB("Scheduling Worker Since post restricted by threshold: "+delayInSeconds+" sec", delayInSeconds);

        }
        else //Start post now and schedule a reliable worker after the buffer period
        {
            nextAutoUploadTime = -1;
            scheduleWorkManagerJOB("Scheduling Reliable Worker, Threshold exceeded", WORKER_DELAY);
            // An empty SendPrefsToCloudInfo sends stored login info and the zipped prefs.
            performUploadTaskActual(new SendPrefsToCloudInfo());
        }
    }

    /**
     * Writes a multipart body: first the file part, then one text part per name=value pair. It
     * returns the response body, read from the error stream for 4xx/5xx statuses, or null if any
     * exception occurs.
     */
    public static String uploadFileToServer(String url, String postParams, ArrayList<File>files) {
        CloudSyncUtils.print("(uploading..)("+url+", "+files+")", CloudSyncUploader.class);

        HttpURLConnection con=null;
        try {

            long UploadTime = System.currentTimeMillis();
            URL con_url = new URL(url);

            if (url.contains("https://"))
                con = (HttpsURLConnection) con_url.openConnection();
            else
                con = (HttpURLConnection) con_url.openConnection();

            CloudSyncUtils.print("(uploading..connection successful)" + (System.currentTimeMillis() - UploadTime), CloudSyncUploader.class);

            UploadTime = System.currentTimeMillis();

            con.setRequestMethod("POST");
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setConnectTimeout(CONNECT_TIMEOUT);
            con.setReadTimeout(READ_TIMEOUT);
            con.setRequestProperty("enctype", "multipart/form-data");

            // The same boundary must open each part and close the body, with two extra dashes at
            // the end.
            String boundary = "*****";    // 'boundary' string used for 'multipart' http post request
            con.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);




            // Getting the output stream opens the connection, so the request settings above must
            // be set before this call.
            OutputStream OOL = con.getOutputStream();

            CloudSyncUtils.print(":(uploading..getOutPutStream()):" + (System.currentTimeMillis() - UploadTime)  , CloudSyncUploader.class);
            UploadTime = System.currentTimeMillis();

            DataOutputStream dos = new DataOutputStream(OOL);



            CloudSyncUtils.print(":(uploading..genDataOutputStream()):" + (System.currentTimeMillis() - UploadTime), CloudSyncUploader.class);
            UploadTime = System.currentTimeMillis();



            if(files.size()>0)
            {
                // Only the first file in the list is sent; any others are ignored.
                File file = files.get(0);

                FileInputStream fileInputStream = new FileInputStream(file);
                try {

                dos.writeBytes("--" + boundary + "\r\n");
                dos.writeBytes("Content-Disposition: form-data; name=\"file\"; " +
                        "filename=\"" + file.getName() + "\"" + "\r\n");
                dos.writeBytes("Content-Type: text/plain;charset=UTF-8" + "\r\n");
                dos.writeBytes("\r\n");

                // create a buffer of maximum size
                int bytesAvailable = Math.min(fileInputStream.available(), 512 * 1024);
                // The buffer is sized from available(), capped at 512 * 1024 = 524288 bytes, and
                // reused for every read.
                byte[] buffer = new byte[bytesAvailable];

                // read the file and write it into form...
                int count = fileInputStream.read(buffer, 0, bytesAvailable);
                long bytes_written = 0;


                // chunk size is min(available bytes, 512K)
                while (count > 0) {
                    // Each pass copies up to the current available() count. The loop ends when
                    // read returns 0 or -1.
                    bytes_written += count;
                    dos.write(buffer, 0, count);
                    bytesAvailable = Math.min(fileInputStream.available(), 512 * 1024);
                    count = fileInputStream.read(buffer, 0, bytesAvailable);
                };

                dos.writeBytes("\r\n");
                fileInputStream.close();
                CloudSyncUtils.print(":(uploading..bytes written)" + bytes_written + " Bytes : "+(System.currentTimeMillis() - UploadTime), CloudSyncUploader.class);
                UploadTime = System.currentTimeMillis();

                } finally {
                    fileInputStream.close();
                }
            }

            UploadTime = System.currentTimeMillis();
            // Pairs are separated by '&'. Text without '=' is skipped.
            String[] postParams_paramValueArray = postParams.split("&");
            CloudSyncUtils.print(":(uploading..post param split):" + (System.currentTimeMillis() - UploadTime), CloudSyncUploader.class);

            UploadTime = System.currentTimeMillis();

            for(int k = 0;k<postParams_paramValueArray.length;k++)
            {
                String dataPair = postParams_paramValueArray[k];
                if(dataPair.contains("=")) {
                    String[] paramAndValue = dataPair.split("=");
                    // A pair with an empty value, such as "a=", splits to just ["a"] and is
                    // skipped. Only the first two pieces are written, as name and value.
                    if (paramAndValue.length >= 2) {
                        dos.writeBytes("--" + boundary + "\r\n");
                        dos.writeBytes("Content-Disposition: form-data; name=\"" + paramAndValue[0] + "\"" + "\r\n");
                        dos.writeBytes("Content-Type: text/plain;charset=UTF-8" + "\r\n");
                        dos.writeBytes("\r\n");
                        dos.writeBytes(paramAndValue[1]);
                        dos.writeBytes("\r\n");
                    }
                }
            }

            // The closing boundary ends the multipart body.
            dos.writeBytes("--" + boundary + "--" + "\r\n");
            dos.flush();
            // Closing the data stream also closes the connection's output stream, which finishes
            // the request body before the response is read.
            dos.close();
            CloudSyncUtils.print("<<Cloud Sync Upload :(uploading..Post written)" + (System.currentTimeMillis() - UploadTime), CloudSyncUploader.class);
            // Get the server response
            UploadTime = System.currentTimeMillis();
            //DO NOT CALL ANY GET STREAM METHOD BEFORE POST.WRITE
            con.connect();

            BufferedReader br = null;

            // Status codes below 400 are read from getInputStream. Higher codes use
            // getErrorStream, so an error body is still returned as a non-null result.
            if(con.getResponseCode()<400)
            {
                InputStreamReader isr = new InputStreamReader(con.getInputStream());
                br = new BufferedReader(isr);
            }
            else
            {
                InputStreamReader isr = new InputStreamReader(con.getErrorStream());
                br = new BufferedReader(isr);
            }


            StringBuilder sb = new StringBuilder();
            String output="";


            // readLine drops line breaks, so a multi-line body comes back joined into one string
            // without separators.
            while ((output = br.readLine()) != null) {
                sb.append(output);
            }

            br.close();


            String result =sb.toString();

            CloudSyncUtils.print("Server response:"+result, CloudSyncUploader.class);
            CloudSyncUtils.print("Cloud Sync Upload :(Response Received..)" + (System.currentTimeMillis() - UploadTime), CloudSyncUploader.class);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally
        {
            try{
                // Disconnecting in finally releases the connection on both the success and the
                // exception path.
                if(con!=null) con.disconnect();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        // Reached only after an exception was caught above.
        return null;
    }
}
