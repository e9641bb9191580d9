/*
 * Provides static helpers for three jobs: a JSON snapshot of device memory, an analytics event
 * built from a delimited string, and a background upload of recording tapes. The upload reads its
 * settings from static fields of UploadWorker and ExtensionManager. It sends tapes from
 * persistentDataPath/UnityRecorderTapes in size-limited batches through UploadWorker.uploadFiles
 * and appends one status line per batch to a log file. At the end it deletes the tapes that the
 * server reports as uploaded, if they belong to an earlier launch or an earlier recording index.
 */
package com.taltavik.unityrecorder;

import android.app.Activity;
import android.app.ActivityManager;
import android.util.Log;

import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.analytics.AnalyticsManager;
import com.taltavik.riextensions.utilities.ArrayList;
import com.taltavik.riextensions.utilities.DictionaryKeyValue;
import com.taltavik.riextensions.utilities.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnityJavaBridge {

    /**
     * Obtained on the first getDeviceStatus call and reused after that.
     */
    public static ActivityManager activityManager;
    /**
     * Replaced with a fresh snapshot on every getDeviceStatus call, so it holds the most recent
     * reading.
     */
    public static ActivityManager.MemoryInfo memoryInfo;

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
	 * test. Appending the separator keeps a sibling such as Tapes2 from matching Tapes, and the
	 * folder itself does not count as inside. Canonicalisation can throw IOException, which
	 * callers pass on.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String basePath = folder.getCanonicalPath();
		String targetPath = file.getCanonicalPath();
		return targetPath.startsWith(basePath + File.separator);
	}

	/**
	 * Divides by 1048576 (1024 × 1024) and keeps two decimals, so 1572864 bytes gives "1.50 MB".
	 * String.format uses the default locale, so the decimal mark can be a comma.
	 */
	public static String bytesToMBString(long bytes) {
		return String
			.format("%.2f MB", (double) bytes / 1048576);
	}

	/**
	 * Returns a JSON string with available memory, low-memory threshold and total memory as MB
	 * strings, plus the low-memory flag. The first call needs ExtensionManager.context to be an
	 * Activity, because of the cast.
	 */
	public static String getDeviceStatus() {

		if (activityManager == null) {
			activityManager = (ActivityManager) ((Activity) ExtensionManager.context)
				.getSystemService(Activity.ACTIVITY_SERVICE);
		}

		memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);

		if (memoryInfo == null) {
			return "NA";
		}

		// If a put throws, the error is printed and the keys already added are still returned.
		JSONObject jsonResponse = new JSONObject();
		try {
			jsonResponse.put("available_memory",
							 bytesToMBString(memoryInfo.availMem));
			jsonResponse.put("threshold", bytesToMBString(memoryInfo.threshold));
			jsonResponse.put("total_memory",
							 bytesToMBString(memoryInfo.totalMem));
			jsonResponse.put("is_low_memory", memoryInfo.lowMemory);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonResponse.toString();
	}

	/**
	 * Expects nameValPairs in the form key&&value&&key&&value. Any exception, including one from a
	 * null argument, is printed and the event is not logged.
	 */
	public static void logAnalyticsEvent(String eventName, String nameValPairs) {
		try {
			String[] pairs = nameValPairs.split("&&");
			DictionaryKeyValue parameters = new DictionaryKeyValue();
			// Together with the i++ in the body, the index moves two steps per pair, so
			// "level&&3&&mode&&hard" yields level=3 and mode=hard. A trailing key without a value,
			// as in "a&&1&&b", is dropped because the loop stops at length - 1.
			for (int i = 0; i < pairs.length - 1; i++) {
				try {
					String key = pairs[i];
					String val = pairs[i + 1];
					parameters.put(key, val);
					i++;
				} catch (Exception ignored) {}
			}

			eventName = eventName.trim();

			AnalyticsManager.logEvent(eventName, parameters, false);

			System.out.println(String.format("{RI Recorder} {log event} %s : %s", eventName, parameters.toString()));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns at once, because the work runs on a new thread and each call starts another one.
	 */
	public static void uploadRecordings () {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                DictionaryKeyValue extraRequestParameters = null;
                try {
                    // A failure or a null result ends the thread quietly, before anything is
                    // logged or uploaded.
                    extraRequestParameters = Utility.getRequestParameters(false);
                } catch (Exception ignored) {}

                if (extraRequestParameters == null) {
                    return;
                }

                try {

                    Log.d("UPLOAD_WORKER", String.format("{RI Recorder} {upload worker} %s\n", "thread: start"));

                    // Settings are copied once at the start, so later changes to these static
                    // fields do not affect a run in progress.
                    final int launchCount = ExtensionManager.launchCount;
                    final String currentUploadUrl = UploadWorker.url;
                    final String persistentDataPath = UploadWorker.persistentDataPath;

                    String extraGetRequestParameterStr = Utility.getParametersAsString(extraRequestParameters);

                    final int recordingFileIndex = UploadWorker.recordingFileIndex;
                    final long maxUploadBytes = UploadWorker.maxUploadBytes;

                    extraGetRequestParameterStr += String.format("&requestSource=uploadWorker");

                    Log.d("UPLOAD_WORKER", String.format("{RI Recorder} {upload worker} %s\n", String.format("thread: max upload bytes = %d", maxUploadBytes)));

                    String recordingTapeFolderPath = String.format("%s/%s", persistentDataPath, "UnityRecorderTapes");
                    File recordingTapeFolder = new File(recordingTapeFolderPath);

                    if ( ! recordingTapeFolder.exists() ) {
                        Log.d("UPLOAD_WORKER", String.format("{RI Recorder} {upload worker} %s\n", "thread: recording folder does not exist"));
                        Log.d("UPLOAD_WORKER", String.format("{RI Recorder} {upload worker} %s\n", "thread: end"));
                        return;
                    }

                    // listFiles returns null if the path is not a readable directory. The
                    // resulting exception lands in the outer catch and ends the run.
                    int length = recordingTapeFolder.listFiles().length;
                    if ( ! (length > 0) ) {
                        Log.d("UPLOAD_WORKER", String.format("{RI Recorder} {upload worker} %s\n", "thread: no files found"));
                        Log.d("UPLOAD_WORKER", String.format("{RI Recorder} {upload worker} %s\n", "thread: end"));
                        return;
                    }

                    // Batches follow the order returned by UploadWorker.sort. Note that the folder
                    // is listed a second time here.
                    File[] sortedFiles = UploadWorker.sort(recordingTapeFolder.listFiles());
                    final ArrayList uploadedFileList = new ArrayList();

                    ArrayList<File> filesToBeUploaded = null;
                    int startIndex = 0;
                    String response = null;

                    // startIndex is shared with the inner loop, so each outer pass takes the next
                    // batch, and the loop ends once every file has been visited.
                    while (startIndex < sortedFiles.length) {

                        long startTime = System.currentTimeMillis();
                        JSONObject jsonData = new JSONObject();

                        filesToBeUploaded = new ArrayList<>();

                        String filesUploadedNameLog = "";

                        // split files to be uploaded
                        if (sortedFiles.length > 0) {
                            long totalUploadByteCount = 0;

                            final int noOfFiles = sortedFiles.length;
                            // The limit is checked before a file is added, so a batch can exceed
                            // it by its last file. With a 10 MB limit and three 6 MB files, the
                            // first batch holds two files (12 MB) and the second holds one. A
                            // single file larger than the limit still forms its own batch.
                            while (startIndex < noOfFiles && totalUploadByteCount <= maxUploadBytes) {
                                File file = sortedFiles[startIndex];
                                long fileLength = file.length();
                                // Empty files are skipped but still advance startIndex, so this
                                // method never uploads or deletes them. A batch made only of empty
                                // files is sent as an empty list.
                                if (fileLength > 0) {
                                    filesToBeUploaded.addElement(file);
                                    totalUploadByteCount += fileLength;
                                }
                                startIndex++;
                            }

                            filesUploadedNameLog = "[";
                            for (int i = 0; i < filesToBeUploaded.getLength(); i++) {
                                // After "recording-" is removed, "recording-x-y-12-4-z" splits
                                // into x, y, 12, 4 and z, giving song index 12 and recording index
                                // 4.
                                String songName = filesToBeUploaded.elementAt(i).getName().replace("recording-", "");

                                int recordingFileIndexTemp = 0;

                                String[] tapeParts = songName.split("-");

                                // The recording index is read only when there are more than four
                                // parts. Otherwise it stays 0 in the log.
                                if (tapeParts.length > 4) {
                                    try {
                                        recordingFileIndexTemp = Integer.parseInt(tapeParts[3]);
                                    } catch (Exception e) {
                                        Log.d("UPLOAD_WORKER", String.format("{RI Recorder} {upload worker} %s\n", String.format("thread: exception occurred: %s", e.toString())));
                                        e.printStackTrace();
                                    }
                                }

                                // A name with fewer than three parts, or with a non-numeric third
                                // part, throws here. The outer catch then ends the run before any
                                // deletion.
                                int songIndex = Integer.parseInt(tapeParts[2]);

                                // Only the last two files of a batch go into the log string, for
                                // example "[12-3, 12-4]". Earlier files are left out.
                                if (i == filesToBeUploaded.getLength() - 1) {
                                    filesUploadedNameLog += String.format("%d-%d", songIndex, recordingFileIndexTemp);
                                }

                                else if (filesToBeUploaded.getLength() >= 2 && (i == (filesToBeUploaded.getLength() - 2)) ) {
                                    filesUploadedNameLog += String.format("%d-%d, ", songIndex, recordingFileIndexTemp);
                                }
                            }

                            filesUploadedNameLog += "]";

                            Log.d("UPLOAD_WORKER", String.format("{RI Recorder} {upload worker} %s\n", String.format("thread: trying to upload (%d) files", filesToBeUploaded.getLength())));

                            // response is overwritten for every batch, so an upload that returns
                            // null skips the result handling below for that batch only.
                            response = UploadWorker.uploadFiles(currentUploadUrl, extraGetRequestParameterStr, filesToBeUploaded);
                        }

                        if (response != null) {

                            try {

                                JSONObject jsonObject = new JSONObject(response);
                                // Without this key, the batch's status line holds only its
                                // execution time.
                                if (jsonObject.has("uploadedFiles")) {

                                    jsonData.put("status", "success");

                                    JSONArray jsonArray = jsonObject.getJSONArray("uploadedFiles");
                                    jsonData.put("total_files_uploaded", jsonArray.length());

                                    for (int j = 0; j < jsonArray.length(); j++) {

                                        String currentFile = jsonArray.getString(j);

                                        String tapeName = currentFile.replace("recording-", "");
                                        String[] tapeParts = tapeName.split("-");

                                        // Defaults to Integer.MAX_VALUE here, unlike 0 in the log
                                        // above. A reported name without a recording index can
                                        // therefore qualify only through the song index test.
                                        int recordingFileIndexTemp = Integer.MAX_VALUE;
                                        if (tapeParts.length > 4) {
                                            try {
                                                recordingFileIndexTemp = Integer.parseInt(tapeParts[3]);
                                            }
                                            catch (Exception e) {
                                                Log.d("UPLOAD_WORKER", String.format("{RI Recorder} {upload worker} %s\n", String.format("thread: exception occurred: %s", e.toString())));
                                                e.printStackTrace();
                                            }
                                        }
                                        Log.d("UPLOAD_WORKER", String.format("thread: uploaded file (%s)", currentFile));
                                        int songIndex = Integer.parseInt(tapeParts[2]);

                                        // Queues a name when its song index is below launchCount,
                                        // or when its recording index is between 1 and
                                        // recordingFileIndex - 1, whatever its song index. With
                                        // launchCount 5 and recordingFileIndex 3, song 4
                                        // qualifies, song 5 with index 2 qualifies, and song 5
                                        // with index 3 does not.
                                        if (songIndex < launchCount || (recordingFileIndexTemp > 0 && recordingFileIndexTemp < recordingFileIndex)) {
                                            // Names come from the server response, not from the
                                            // local listing, so they are checked again before
                                            // deletion.
                                            uploadedFileList.addElement(currentFile);
                                        }

                                    }

                                    String uploadedFilesLogPath = String.format("%s/%s", persistentDataPath, "uploaded_files_log.txt");
                                    File uploadedFilesLogFile = new File(uploadedFilesLogPath);
                                    if (!uploadedFilesLogFile.exists()) {
                                        try {
                                            uploadedFilesLogFile.createNewFile();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // Opened without append, so the file ends up holding only the
                                    // names logged for the latest successful batch.
                                    try (FileOutputStream os = new FileOutputStream(uploadedFilesLogFile)) {
                                        os.write(filesUploadedNameLog.getBytes());
                                    } catch (IOException ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            } catch (Exception e) {
                                Log.d("UPLOAD_WORKER", String.format("{RI Recorder} {upload worker} %s\n", String.format("thread: exception occurred: %s", e.toString())));
                                e.printStackTrace();
                            }
                        }

                        long executionTime = System.currentTimeMillis() - startTime;
                        jsonData.put("execution_time", executionTime);

                        String uploadLogFilePath = String.format("%s/%s", persistentDataPath, "upload_status_log.txt");
                        File uploadLogFile = new File(uploadLogFilePath);
                        if (!uploadLogFile.exists()) {
                            try {
                                uploadLogFile.createNewFile();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        // Opened in append mode, so the file gets one JSON line per batch. status
                        // and total_files_uploaded appear only when the response listed
                        // uploadedFiles.
                        try (FileOutputStream os = new FileOutputStream(uploadLogFile, true)) {
                            os.write(String.format("%s\n", jsonData.toString()).getBytes());
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }

                    }

                    if (uploadedFileList.getLength() > 0) {
                        Log.d("UPLOAD_WORKER", String.format("{RI Recorder} {upload worker} %s\n", String.format("thread: trying to delete (%d) files", uploadedFileList.getLength())));
                    }

                    // Deletion waits until every batch has been processed, so an exception in any
                    // batch leaves all tapes in place.
                    for (int i = 0; i < uploadedFileList.getLength(); i++) {
                        String filePathToBeDeleted = String.format("%s/%s", recordingTapeFolder, uploadedFileList.elementAt(i));
                        File fileToBeDeleted = new File(filePathToBeDeleted);
                        // Skips any reported name that resolves outside the tapes folder, such as
                        // one containing ".." segments.
                        if (!isInsideFolder(recordingTapeFolder, fileToBeDeleted)) {
                            continue;
                        }
                        // A file that is already gone, or that cannot be deleted, is skipped
                        // without a log line.
                        if (fileToBeDeleted.exists() && fileToBeDeleted.delete()) {
                            Log.d("UPLOAD_WORKER", String.format("{RI Recorder} {upload worker} %s\n", String.format("thread: deleted file (%s)", uploadedFileList.elementAt(i))));
                        }
                    }

                } catch (Exception e) {
                    Log.d("UPLOAD_WORKER",String.format("{RI Recorder} {upload worker} %s\n", String.format("thread: exception occurred: %s", e.toString())));
                    e.printStackTrace();
                }

                // Reached after normal completion and after an exception. The early returns for a
                // missing folder or no files log their own end line, while the request-parameter
                // failure logs nothing.
                Log.d("UPLOAD_WORKER", String.format("{RI Recorder} {upload worker} %s\n", "thread: end"));

            }
        });

        thread.start();

    }
}
