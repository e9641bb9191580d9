/*
 * Schedules and runs a background WorkManager job that uploads recorded tape files from the app's
 * 'UnityRecorderTapes' folder to a server in size-limited multipart batches. After each run it
 * deletes the files the server confirms, but only those from an earlier launch or with an older
 * buffered index. initialize stores the context, server url, data path and byte limit in static
 * fields. enqueueUploadWorker copies these, plus the request parameters and launch count, into the
 * job's input data, and doWork reads its settings only from that data. doWork sorts the files,
 * batches them, posts each batch through uploadFiles, records per-batch status in log files next
 * to the folder, and finally deletes confirmed files that pass isInsideFolder. Enqueue and cancel
 * share one unique work name, so at most one upload job is queued at a time.
 */
package com.taltavik.unityrecorder;

import android.content.Context;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.utilities.ArrayList;
import com.taltavik.riextensions.utilities.DictionaryKeyValue;
import com.taltavik.riextensions.utilities.Utility;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadWorker extends Worker {

    private static final String TAG_UPLOAD_WORKER = "UPLOAD_WORKER";
    /**
     * Unique work name shared by enqueue and cancel; enqueuing again under it replaces the
     * existing job instead of adding a second one.
     */
    private static final String NAME_UPLOAD_WORK = "UPLOAD_WORK";
    /**
     * Null until initialize runs, so initialize must be called before anything that passes it to
     * WorkManager.
     */
    private static Context context;

    /**
     * WorkManager creates instances through this constructor when a scheduled request runs; all
     * job settings reach the instance through its input data.
     */
    public UploadWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Cancels the job registered under the unique work name; any error is logged and swallowed, so
     * callers never see an exception.
     */
    public static void cancelUploadWorker() {
        try {
            log("cancel worker: start");

            WorkManager.getInstance(context).cancelUniqueWork(NAME_UPLOAD_WORK);

            log("cancel worker: end");
        } catch (Exception e) {
            log(String.format("cancel worker: exception occurred: %s", e.toString()));
            e.printStackTrace();
            log("cancel worker: end");
        }
    }

    public static void enqueueUploadWorker(int delayMilliseconds) {
        // Reuses the index saved by the last two-argument call, or -1 if that call has never
        // completed.
        enqueueUploadWorker(recordingFileIndex, delayMilliseconds);
    }

    /**
     * Builds and enqueues the upload job. The index is stored statically so later one-argument
     * calls reuse it, and it is also copied into the input data for doWork. Any failure is logged
     * and swallowed.
     */
    public static void enqueueUploadWorker(int recordingFileIndex, int delayMilliseconds) {
        try {
            log("enqueue upload worker: start");

            //required parameters
            DictionaryKeyValue parameters = null;
            try {
                parameters = Utility.getRequestParameters(false);
            } catch (Exception ignored) { }

            // Without request parameters nothing is scheduled, and the stored index stays
            // unchanged because the assignment below has not run yet.
            if (parameters == null) {
                log("enqueue upload worker: failed to get request parameters");
                log("enqueue upload worker: end");
                return;
            }

            UploadWorker.recordingFileIndex = recordingFileIndex;

            // The job starts only once a network connection is available.
            Constraints constraints = (new Constraints.Builder())
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();

            Data inputData = (new Data.Builder())
                    .putInt("launch_count", ExtensionManager.launchCount)
                    .putString("url", url)
                    .putString("persistent_data_path", persistentDataPath)
                    .putString("request_params", Utility.getParametersAsString(parameters))
                    .putInt("recording_file_index", recordingFileIndex)
                    .putLong("max_upload_bytes", maxUploadBytes)
                    .build();

            OneTimeWorkRequest.Builder workRequestBuilder = (new OneTimeWorkRequest.Builder(UploadWorker.class))
                    .setConstraints(constraints)
                    .setInputData(inputData)
                    .addTag(TAG_UPLOAD_WORKER);

            // A zero or negative delay lets the request run as soon as its constraint is met.
            if (delayMilliseconds > 0) {
                workRequestBuilder.setInitialDelay((long)delayMilliseconds, TimeUnit.MILLISECONDS);
            }

            OneTimeWorkRequest workRequest = workRequestBuilder.build();

            // REPLACE cancels any existing job with this name, so repeated calls keep only the
            // newest request and its delay.
            WorkManager.getInstance(context).enqueueUniqueWork(
                    NAME_UPLOAD_WORK,
                    ExistingWorkPolicy.REPLACE,
                    workRequest
            );

            log("enqueue upload worker: end");
        } catch (Exception e) {
            log(String.format("enqueue upload worker: exception occurred: %s", e.toString()));
            e.printStackTrace();
            log("enqueue upload worker: end");
        }
    }

    /**
     * Returns success even after an exception, so WorkManager does not retry a failed run; any
     * files left in the folder stay there until a later enqueued job uploads them.
     */
    @Override
    public Result doWork() {
        try {
            log("work: start");

            //required parameters
            int launchCount = getInputData().getInt("launch_count", -1);
            String url = getInputData().getString("url");
            String persistentDataPath = getInputData().getString("persistent_data_path");
            String parameters = getInputData().getString("request_params");
            int recordingFileIndex = getInputData().getInt("recording_file_index", -1);
            long maxUploadBytes = getInputData().getLong("max_upload_bytes", 5000000);

            // Marks the request as coming from this worker; uploadFiles later sends this suffix as
            // its own form field.
            parameters += "&requestSource=uploadWorker";
            log(String.format("work: max upload bytes = %d", maxUploadBytes));

            //get 'UnityRecorderTapes' folder to access recorded tapes
            String backupFolderPath = String.format("%s/%s", persistentDataPath, "UnityRecorderTapes");
            File backupFolderInstance = new File(backupFolderPath);

            //check if 'UnityRecorderTapes' folder exists
            if (!backupFolderInstance.exists()) {
                log("work: recording folder does not exist");
                log("work: end");
                return Result.success();
            }

            // An empty folder also ends the run as a success, with nothing uploaded or deleted.
            if (backupFolderInstance.listFiles().length <= 0) {
                log("work: no files found");
                log("work: end");
                return Result.success();
            }

            //loop through all files
            File[] files = sort(backupFolderInstance.listFiles());
            String response = null;

            ArrayList filesToDelete = new ArrayList();
            // The loop has no increment of its own: the inner while advances i, so each pass
            // consumes one batch.
            for (int i = 0; i < files.length; ) {
                String fileName = "";
                long start = System.currentTimeMillis();
                JSONObject uploadStatusObject = new JSONObject();

                //build a batch of files to be uploaded
                ArrayList batchInstance = new ArrayList();
                if (files.length > 0) {
                    long currentSizeInBytes = 0;
                    // The limit is checked before a file is added, so a batch can overshoot it by
                    // one file. With a limit of 2,000,000 and files of 1,500,000, 800,000 and
                    // 300,000 bytes, the first two form a 2,300,000-byte batch and the third
                    // starts the next. Zero-length files are skipped but still use up their index,
                    // so they are never uploaded.
                    while (i < files.length && currentSizeInBytes <= maxUploadBytes) {
                        File file = files[i];
                        long fileSizeInBytes = file.length();
                        if (fileSizeInBytes > 0) {
                            batchInstance.addElement(file);
                            currentSizeInBytes += fileSizeInBytes;
                        }

                        i++;
                    }

                    // Only the last two entries of the batch add to the name; earlier entries are
                    // still parsed but not appended, and a single-file batch gives one pair.
                    fileName = "[";

                    //name will look like this [45002-45003, 45004-45005]
                    for (int j = 0; j < batchInstance.getLength(); ++j) {
                        String s = ((File) batchInstance.elementAt(j)).getName().replace("recording-", "");
                        String[] strings = s.split("-");

                        //the third and fourth string in the split are the print and buffered numbers
                        int buffered = 0;
                        // Buffered stays 0 unless the stripped name splits into more than four
                        // parts.
                        if (strings.length > 4) {
                            try {
                                //the fourth string is usually the buffered number but in some cases
                                //it is not a number
                                buffered = Integer.parseInt(strings[3]);
                            } catch (Exception e) {
                                log(String.format("work: exception occurred: %s", e.toString()));
                                e.printStackTrace();
                            }
                        }
                        // The third part must parse as an integer; otherwise the exception reaches
                        // the outer catch and ends the run before any file is deleted.
                        int print = Integer.parseInt(strings[2]);

                        if (j == batchInstance.getLength() - 1) {
                            fileName += String.format("%d-%d", print, buffered);
                        } else if (batchInstance.getLength() >= 2 && j == batchInstance.getLength() - 2) {
                            fileName += String.format("%d-%d, ", print, buffered);
                        }
                    }
                    fileName += "]";

                    //try to upload batch
                    log(String.format("work: trying to upload (%d) files", batchInstance.getLength()));
                    // If every file in the range was empty, the batch is empty and only the form
                    // fields are posted.
                    response = uploadFiles(url, parameters, batchInstance);
                }

                // The reply is parsed whatever its HTTP status, and only an 'uploadedFiles' array
                // counts as success. A null reply from a failed request leaves the status object
                // holding only the execution time.
                if (response != null) {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(response);

                        //maybe the server is failing
                        if (jsonObject.has("uploadedFiles")) {
                            uploadStatusObject.put("status", "success");
                            JSONArray uploadedFiles = jsonObject.getJSONArray("uploadedFiles");
                            uploadStatusObject.put("total_files_uploaded", uploadedFiles.length());

                        for (int j = 0; j < uploadedFiles.length(); j++) {
                            String uploadedFileName = uploadedFiles.getString(j);

                            String s = uploadedFileName.replace("recording-", "");
                            String[] strings = s.split("-");

                            //the third and other strings in the split are the print and buffered numbers
                            int buffered = Integer.MAX_VALUE;
                            if (strings.length > 4) {
                                try {
                                    //the potential buffered number at index 3 can actually be any alphabet
                                    buffered = Integer.parseInt(strings[3]);
                                } catch (Exception e) {
                                    log(String.format("work: exception occurred: %s", e.toString()));
                                    e.printStackTrace();
                                }
                            }

                            //print uploaded file
                            Log.d(TAG_UPLOAD_WORKER, String.format("work: uploaded file (%s)", uploadedFileName));
                            int print = Integer.parseInt(strings[2]);

                            //check if it belongs to an earlier launch
                            //check if its buffered number is less then the current recording file index
                            if (print < launchCount || buffered > 0 && buffered < recordingFileIndex) {
                                filesToDelete.addElement(uploadedFileName);
                            }

                        }

                            //save the name of the uploaded batch
                            String logFilePath = String.format("%s/%s", persistentDataPath, "uploaded_files_log.txt");
                            File logFileInstance = new File(logFilePath);
                            if (!logFileInstance.exists()) {
                                try {
                                    logFileInstance.createNewFile();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            FileOutputStream fos = null;
                            try {
                                fos = new FileOutputStream(logFileInstance);
                                fos.write(fileName.getBytes());
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                try {
                                    if (fos != null) {
                                        fos.close();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (Exception e) {
                        log(String.format("work: exception occurred: %s", e.toString()));
                        e.printStackTrace();
                    }
                }

                // One JSON line is appended per batch. On failure the line carries only
                // execution_time, which includes the time spent in the upload request.
                uploadStatusObject.put("execution_time", System.currentTimeMillis() - start);
                String logFilePath = String.format("%s/%s", persistentDataPath, "upload_status_log.txt");
                File logFileInstance = new File(logFilePath);
                if (!logFileInstance.exists()) {
                    try {
                        logFileInstance.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(logFileInstance, true);
                    fos.write((uploadStatusObject.toString() + "\n").getBytes());
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (filesToDelete.getLength() > 0) {
                log(String.format("work: trying to delete (%d) files", filesToDelete.getLength()));
            }

            for (int j = 0; j < filesToDelete.getLength(); ++j) {
                // The path joins the folder with a name from the server's reply; isInsideFolder
                // skips any name that resolves outside the folder, such as one containing '..'.
                String deleteFilePath = String.format("%s/%s", backupFolderInstance, filesToDelete.elementAt(j));
                File deleteFileInstance = new File(deleteFilePath);
                if (!isInsideFolder(backupFolderInstance, deleteFileInstance)) {
                    continue;
                }
                // Files already missing are skipped, and a failed delete is not logged, so that
                // file stays for a later run.
                if (deleteFileInstance.exists()) {
                    //delete file
                    boolean deleted = deleteFileInstance.delete();

                    //print deleted file
                    if (deleted) log(String.format("work: deleted file (%s)", filesToDelete.elementAt(j)));
                }
            }
        } catch (Exception e) {
            log(String.format("work: exception occurred: %s", e.toString()));
            e.printStackTrace();
        }

        log("work: end");
        return Result.success();
    }

    /** Uploads the specified file to the given URL via multi-part post request and returns the
     * response as a string
     * @param url url of the server
     * @param parameters all the default and optional parameters
     * @param filesToUpload files to upload to server
     * @return response as a string, may be null if the request fails
     */
    public static String uploadFiles(String url, String parameters, ArrayList<File> filesToUpload) {
        // Writes the whole multipart body before reading the reply. Files go in list order, each
        // as a 'file[]' part, followed by one part for each request parameter.
        log("upload files: start");

        String response = null;
        // Boundary between parts; the body is not escaped, so it must not appear inside any file
        // content or parameter value.
        String delimeter = "*****";
        HttpURLConnection connection = null;
        try {
            URL urlInstance = new URL(url);
            if (url.contains("https://")) {
                connection = (HttpsURLConnection) urlInstance.openConnection();
            } else {
                connection = (HttpURLConnection) urlInstance.openConnection();
            }
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            // Allows 30 seconds to connect and 90 seconds to read the reply.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(90000);
            connection.setRequestProperty("enctype", "multipart/form-data");
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + delimeter);

            OutputStream os = connection.getOutputStream();
            DataOutputStream outputStream = new DataOutputStream(os);

            for (int i = 0; i < filesToUpload.size(); ++i) {
                FileInputStream fileInputStream = new FileInputStream(filesToUpload.elementAt(i));
                try {
                outputStream.writeBytes("--" + delimeter + "\r\n");
                outputStream.writeBytes("Content-Disposition: form-data; name=\"file[]\"; filename=\"" + filesToUpload.elementAt(i).getName() + "\"\r\n");
                outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + "\r\n");
                outputStream.writeBytes("\r\n");

                // Chunks are at most 512 KiB, and the buffer is sized once from the first
                // available count. A 1,200,000-byte file is read as 524,288, 524,288 and 151,424
                // bytes; then available drops to 0, read returns 0 and the loop ends. An empty
                // file produces a part with no content.
                int bytesAvailable = Math.min(fileInputStream.available(), 524288);
                byte[] b = new byte[bytesAvailable];
                int readBytes = fileInputStream.read(b, 0, bytesAvailable);

                while (readBytes > 0) {
                    outputStream.write(b, 0, readBytes);
                    bytesAvailable = Math.min(fileInputStream.available(), 524288);
                    readBytes = fileInputStream.read(b, 0, bytesAvailable);
                }

                outputStream.writeBytes("\r\n");
                } finally {
                fileInputStream.close();
                }
            }

            // Parameters are split on '&' and then on '='. Entries without '=' or without a value
            // are skipped, only the text between the first and second '=' is sent, and values are
            // written as given without decoding.
            String inputParameters[] = parameters.split("&");
            for (int i = 0; i < inputParameters.length; ++i) {
                if (!inputParameters[i].contains("=")) continue;
                String pair[] = inputParameters[i].split("=");
                if (pair.length < 2) continue;
                outputStream.writeBytes("--" + delimeter + "\r\n");
                outputStream.writeBytes("Content-Disposition: form-data; name=\"" + pair[0] +"\"\r\n");
                outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8\r\n");
                outputStream.writeBytes("\r\n");
                outputStream.writeBytes(pair[1]);
                outputStream.writeBytes("\r\n");
            }
            // The closing boundary with trailing dashes ends the body, and closing the stream
            // completes the request before the response is read.
            outputStream.writeBytes("--" + delimeter + "--" + "\r\n");
            outputStream.flush();
            outputStream.close();

            connection.connect();

            BufferedReader bufferedReader = null;
            // Status codes of 400 and above are read from the error stream, so the caller also
            // receives error bodies; lines are joined without separators.
            if (connection.getResponseCode() < 400) {
                bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            } else {
                bufferedReader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
            }

            StringBuilder builder = new StringBuilder();
            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                builder.append(line);
            }
            bufferedReader.close();
            response = builder.toString();

            log(String.format("upload files: upload finished: %s", response));
        } catch (Exception e) {
            log(String.format("upload files: exception occurred: %s", e.toString()));
            e.printStackTrace();
            log("upload files: end");
        } finally {
            // Releases the connection whether or not the request succeeded.
            try {
                if (connection != null) {
                    connection.disconnect();
                    log("upload files: end");
                }
            } catch (Exception e) {
                log(String.format("upload files: exception occurred: %s", e.toString()));
                e.printStackTrace();
                log("upload files: end");
            }
        }

        return response;
    }

    /**
     *
     * @param files files needed to be sorted
     * @return sorted array of files
     */
    public static File[] sort(File[] files) {
        //all this is to traverse the array in descending order
        ArrayList<File> fileList = new ArrayList<File>();
        for (int x = 0; x < files.length; x++) {
            fileList.addElement(files[x]);
        }
        try {
            // Orders by the third dash-separated part of the full name, prefix included, highest
            // first; for example, launch 5 sorts before launch 4. Within a launch, a file whose
            // second-to-last part contains 'buffered' goes ahead, and then a higher fourth part
            // goes first. Both parts are parsed before any comparison, so a name where either one
            // is not an integer compares equal to every other file.
            Collections.sort(fileList.arrayList, new Comparator<Object>() {
                public int compare(Object o1, Object o2) {
                    try {
                        String name1 = ((File) o1).getName();
                        String name2 = ((File) o2).getName();

                        String[] split1 = name1.split("-");
                        String[] split2 = name2.split("-");

                        int launchCount1 = Integer.parseInt(split1[2]);
                        int launchCount2 = Integer.parseInt(split2[2]);
                        int printCount1 = Integer.parseInt(split1[3]);
                        int printCount2 = Integer.parseInt(split2[3]);
                        if (launchCount1 != launchCount2) {
                            // we need recent launch count first
                            if (launchCount1 < launchCount2) {
                                return 1;
                            }
                            return -1;
                        }

                        if (split1[split1.length - 2].contains("buffered")) {
                            //in same launch buffered print counts is the last one
                            return -1;
                        } else if (split2[split2.length - 2].contains("buffered")) {
                            return 1;
                        } else if (printCount1 > printCount2) {
                            return -1;
                        } else if (printCount1 < printCount2) {
                            return 1;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return 0;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        int size = fileList.size();
        File[] filesToReturn = new File[size];
        for (int j = 0; j < filesToReturn.length; j++) {
            filesToReturn[j] = fileList.elementAt(j);
        }
        return filesToReturn;
    }

    /**
     * Canonical paths resolve '..' and symbolic links before the prefix test. Appending the
     * separator stops a sibling such as 'UnityRecorderTapes2' from matching and excludes the
     * folder itself. An IOException counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Logs the specified string
     * @param message string to be logged
     */
    private static void log(String message) {
        // Every message gets the same prefix under the worker tag, which is also the tag attached
        // to the work request.
        Log.d(TAG_UPLOAD_WORKER, String.format("{RI Recorder} {upload worker} %s\n", message));
    }

    /**
     * Must run before enqueueUploadWorker or cancelUploadWorker: it supplies the context they hand
     * to WorkManager, plus the url, data path and byte limit copied into each request.
     */
    public static void initialize(String url, String persistentDataPath, long maxUploadBytes) {
        context = (Context)ExtensionManager.context;
        UploadWorker.url = url;
        UploadWorker.persistentDataPath = persistentDataPath;
        UploadWorker.maxUploadBytes = maxUploadBytes;
    }

    //the current recording file index
    public static int recordingFileIndex = -1;
    //max bytes to be uploaded in one request
    public static long maxUploadBytes = 2000000;
    /**
     * Server address that batches are posted to; null until initialize runs.
     */
    public static String url;
    //persistent data path of the app to fetch files from
    public static String persistentDataPath;
}
