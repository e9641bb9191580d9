/*
 * Uploads buffered analytics events, either by POSTing them directly on one background thread or
 * by handing them to WorkManager jobs that upload later. upload and uploadViaUpdate queue work on
 * that thread. There, sendPostData throttles requests by the persisted time of the last upload and
 * schedules deferred or backup jobs. When the configured worker delay is positive, it also posts
 * the first chunk itself and cancels the jobs once the server answers "ok". sendPostDataFromUpdate
 * posts without throttling or jobs, and onExit only schedules jobs. All three build their payload
 * from RIAnalyticsAgent.createUploadBucket, and the two posting paths report the decoded data back
 * through onDataUploaded.
 */
package com.taltavik.riextensions.analytics.analyticsri;

import com.taltavik.riextensions.analytics.AnalyticsManager;
import com.taltavik.riextensions.analytics.analyticsri.workmanagerutils.WorkManagerHelper;
import com.taltavik.riextensions.remoteConfig.AppInitializeConfig;
import com.taltavik.riextensions.utilities.DictionaryKeyValue;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class ExecutorUploadModule implements RIAnalyticsUploadModuleAbstract {

	/**
	 * Preference key under which the millisecond timestamp of the last direct upload is saved and
	 * reloaded across instances.
	 */
	private static final String LAST_UPLOAD_TIME = "lastUploadTimeForAnalytics";
	/**
	 * A single worker thread, so queued upload requests run one after another in submission order;
	 * sendPostData and sendPostDataFromUpdate are also synchronized on this instance.
	 */
	private final ExecutorService networkService = Executors.newSingleThreadExecutor();

	/**
	 * Wall-clock millis of the last direct upload that honoured the throttle. It is 0 when nothing
	 * was stored yet, so the first request sees a very large gap and does not defer.
	 */
	private long lastUploadTime;

	private boolean NO_STUB_IGNORE = false;

	public ExecutorUploadModule() {
        // Restores the saved time so throttling carries over to new instances; the default "0" is
        // parsed when the key is absent.
        lastUploadTime = Long.parseLong(RIAnalyticsHelper.readData(LAST_UPLOAD_TIME, "0"));
	}


	/**
	 * Cancels jobs under the given tag and under the shared "ri_analytics" tag, so only the jobs
	 * scheduled next remain under them; the log event is skipped for "auto" requests.
	 */
	private static void cancelAllWorkers(String source, String reliableTag) {
		WorkManagerHelper.cancelAllWorkManagerJobs(reliableTag);
		WorkManagerHelper.cancelAllWorkManagerJobs("ri_analytics");

		if (!source.equals("auto")) {
			WorkManagerHelper.logWorkerEvents("workersCancelledBeforeUpload");
		}
	}

	/**
	 * The failure, start and success extension events are all suppressed for the "auto" initiator,
	 * like the worker log events elsewhere in this class. e.getMessage() may be null and is stored
	 * as it is.
	 */
	private static void logUploadFailedEvent(String source, Exception e) {
		if (source.equals("auto")) {
			return;
		}
		DictionaryKeyValue dictionaryKeyValue = new DictionaryKeyValue();
		dictionaryKeyValue.put("requestInitiator", source);
		dictionaryKeyValue.put("reason", e.getMessage());
		AnalyticsManager.logExtensionEvent("analyticsUploadFailed", dictionaryKeyValue, false);
	}

	private static void logUploadScheduledEvent(String source) {
		if (source.equals("auto")) {
			return;
		}
		DictionaryKeyValue parameters = new DictionaryKeyValue();
		parameters.put("requestInitiator", source);
		AnalyticsManager.logExtensionEvent("analyticsUploadStarted", parameters, false);
	}

	private static void logUploadSuccessEvent(String source, long timeDifferenceInMillis) {
		if (source.equals("auto")) {
			return;
		}
		DictionaryKeyValue dictionaryKeyValue = new DictionaryKeyValue();
		dictionaryKeyValue.put("requestInitiator", source);
		// Millis from building the direct request to handling its "ok" answer, as measured by
		// sendPostData.
		dictionaryKeyValue.put("responseTime", timeDifferenceInMillis);
		AnalyticsManager.logExtensionEvent("analyticsUploadSuccess", dictionaryKeyValue, false);
	}

	private void markUploadTime() {
		// Updates both the field and storage, so later requests and later instances measure from
		// this upload.
		lastUploadTime = System.currentTimeMillis();
		RIAnalyticsHelper.saveData(LAST_UPLOAD_TIME, lastUploadTime + "");
	}

	/**
	 * The bucket's events, encoded in chunks of at most maxBytes each (an event larger than that goes alone), so
	 * that each chunk fits a worker's input data, which WorkManager limits to 10240 bytes. The upload's own
	 * chunks (getStringToUploadInChunks) end only once they pass their size. Workers beyond the configured
	 * maximum are not scheduled (WorkManagerHelper).
	 */
	private static java.util.List<String> getChunksForWorkers(String bucket, int maxBytes) {
		java.util.List<String> chunks = new java.util.ArrayList<>();
		StringBuilder events = new StringBuilder();
		String chunk = null;
		// Events are re-split from the raw bucket, and pieces of length 0 or 1, such as empty ones
		// between adjacent separators, are dropped.
		for (String event : bucket.split(RIAnalyticsAgent.SEPARATOR)) {
			if (event.length() <= 1) continue;
			// The whole run plus this event is re-encoded each time, so the size check is on the
			// real encoded chunk, not on a sum of per-event encodings. For example, with maxBytes
			// 9000 and a run that encodes to 4000, then 8000, then 12000 bytes, the first two
			// events form one chunk and the third starts the next.
			String longer = RIAnalyticsAgent.encoderBase64.encodeBase64(events + event + RIAnalyticsAgent.SEPARATOR);
			// chunk is null only before the first kept event, so that event is never flushed as an
			// empty chunk. An oversized event still ends up alone, because the next event flushes
			// it.
			if (chunk != null && longer.getBytes().length > maxBytes) {
				chunks.add(chunk);
				events.setLength(0);
				longer = RIAnalyticsAgent.encoderBase64.encodeBase64(event + RIAnalyticsAgent.SEPARATOR);
			}
			events.append(event).append(RIAnalyticsAgent.SEPARATOR);
			chunk = longer;
		}
		// Adds the last run; the list is empty when no event is longer than one character.
		if (chunk != null) chunks.add(chunk);
		return chunks;
	}

	/**
	 * Leaves room for the header string inside a fixed 9728-byte budget, and schedules nothing if
	 * the header alone uses it up. Data that fits goes into one job. Otherwise the whole bucket,
	 * not only responseString, is re-chunked, and job i starts at delay + i*gap; for example,
	 * delay 30 and gap 10 give 30, 40 and 50 for three chunks.
	 */
	private void scheduleUploadViaWorker(String responseString, String bucket, long delay, long gap, String headerParams, String... tags) {
		RIAnalyticsDebug.print("SCHEDULING WORKER>> Internal Delay : " + delay + " GAP : " + gap, "ExecutorUploader");

		int availableParameterSpace = (9728 - headerParams.getBytes().length);
		if (availableParameterSpace > 0) {
			if (responseString.getBytes().length > availableParameterSpace) {
				//Split In To Multiple Data Blocks and Schedule them

				java.util.List<String> data = getChunksForWorkers(bucket, availableParameterSpace);
				int counter = 0;

				for (String currentJSONData : data) {
					WorkManagerHelper.scheduleWorkManagerJob(currentJSONData, headerParams, delay + counter * gap, getURL(), tags);
					counter++;
				}

			} else {
				WorkManagerHelper.scheduleWorkManagerJob(responseString, headerParams, delay, getURL(), tags);
			}
		}
	}

	/**
	 * Same splitting and staggering as scheduleUploadViaWorker, but it goes through
	 * scheduleWorkManagerJobBlocking with the caller's tags.
	 */
	private void scheduleUploadViaWorkerWithoutConstraint(String responseString, String bucket, long delay, long gap, String headerParams, String... tags) {
		RIAnalyticsDebug.print("SCHEDULING NON CONSTRAINT WORKER>> Internal Delay : " + delay + " GAP : " + gap, "ExecutorUploader");

		int availableParameterSpace = (9728 - headerParams.getBytes().length);
		if (availableParameterSpace > 0) {
			if (responseString.getBytes().length > availableParameterSpace) {
				//Split In To Multiple Data Blocks and Schedule them

				java.util.List<String> data = getChunksForWorkers(bucket, availableParameterSpace);
				int counter = 0;

				for (String currentJSONData : data) {
					WorkManagerHelper.scheduleWorkManagerJobBlocking(currentJSONData, headerParams, delay + counter * gap, getURL(), tags);
					counter++;
				}

			} else {
				WorkManagerHelper.scheduleWorkManagerJobBlocking(responseString, headerParams, delay, getURL(), tags);
			}
		}
	}

	/**
	 * Handles one upload request; ignoreLastUploadTime skips the throttle check and leaves the
	 * stored upload time unchanged. It computes the gap since the last upload and builds the
	 * payload. It then either defers to jobs and returns, or schedules backup jobs and, when
	 * workerDelay is positive, posts directly.
	 */
	private synchronized void sendPostData(boolean ignoreLastUploadTime, String requestInitiator) {
		//Start Auto Dump
		long executeTime = System.currentTimeMillis();
		RIAnalyticsDebug.print("Start>>-----------------------" + executeTime + "-------------------", "ExecutorUploader");

		RIAnalyticsDebug.print("Received upload request from.." + requestInitiator + "..at..." + executeTime + " Should Ignore Delay? " + ignoreLastUploadTime, "ExecutorUploader");

		int workerDelay = AppInitializeConfig.getInstance().getWorkManagerDelay();
		int workerGap = AppInitializeConfig.getInstance().getWorkManagerGap();

		// Elapsed seconds since the last direct upload; a clock set back makes this negative.
		long secondsSinceLastUpload = TimeUnit.MILLISECONDS.toSeconds((System.currentTimeMillis() - lastUploadTime));
		long maxTimeBetween = AppInitializeConfig.getInstance().getMaxTimeBetweenAnalyticsUploadInSeconds();

		// Replacing a negative gap with the maximum makes timeDifferenceWithMinTime 0, so the
		// request uploads now instead of deferring.
		if ((secondsSinceLastUpload < 0) && !ignoreLastUploadTime) {
			//Some error happened in calculating last timestamp.. For Safety
			secondsSinceLastUpload = maxTimeBetween;
		}

		//Creating the Bucket
		String bucket = RIAnalyticsAgent.createUploadBucket();

		if (bucket.isEmpty()) {
			RIAnalyticsDebug.print("Nothing to upload...returning", "ExecutorUploader");
			return;
		}


		//Obtaining String Data For Upload
		String[] responseStrings = RIAnalyticsAgent.getStringToUploadInChunks(bucket, AppInitializeConfig.getInstance().getUploadSizeInBytes(), 1);
		DictionaryKeyValue parameters = RIAnalyticsHelper.getPostParameters();
		parameters.put("requestInitiator", requestInitiator);
		// Captured before the data and timing fields are added further down, so jobs receive only
		// the common parameters and carry their data separately.
		String headerParams = RIAnalyticsHelper.getParametersAsString(parameters);
		String responseString = responseStrings[0];

		// A null first chunk means the bucket produced no uploadable data.
		if (responseString == null) {
			RIAnalyticsDebug.print("No Data to upload...", "ExecutorUploader");
			return;
		}

		try {
			//Schedule Auto Dump After Next Possible Upload Time
			//If The responseString data size is less than allowed size, then only need to schedule dump call
			long timeDifferenceWithMinTime = maxTimeBetween - secondsSinceLastUpload;
			// Deferral happens only inside the throttle window, only when the first chunk is under
			// the upload size, and only when the throttle is honoured; a full-size chunk uploads
			// at once even inside the window.
			if (timeDifferenceWithMinTime > 0 && (responseString.getBytes().length < AppInitializeConfig.getInstance().getUploadSizeInBytes()) && !ignoreLastUploadTime) {
				//Delay to wait after next possible call
				long autoDumpDelay = AppInitializeConfig.getInstance().getFailedUploadAutoScheduleDelay() + timeDifferenceWithMinTime;

				RIAnalyticsDebug.print("Scheduling auto remaining data dump after " + autoDumpDelay + "s, dataToUpload is :" + responseString, "ExecutorUploader");
				// Both tags are cancelled and then reused, so this deferred set replaces any
				// earlier one; the method returns without posting.
				cancelAllWorkers(requestInitiator, "ri_analytics_reliable");
				scheduleUploadViaWorker(responseString, bucket, autoDumpDelay, workerGap, headerParams, "ri_analytics_reliable", "ri_analytics");

				if (!requestInitiator.equals("auto")) {
					WorkManagerHelper.logWorkerEvents("autoDumpWorkersScheduled");
				}

				RIAnalyticsDebug.print("Can Schedule Actual Upload after " + timeDifferenceWithMinTime + "s, dataToUpload is :" + responseString, "ExecutorUploader");
				return;
			}
		} catch (Exception e) {
			logUploadFailedEvent(requestInitiator, e);
			e.printStackTrace();
			RIAnalyticsDebug.print("Exception in Uploading Data...", "ExecutorUploader", "Error");
			RIAnalyticsDebug.print("Finished upload request..." + executeTime, "ExecutorUploader");
			RIAnalyticsDebug.print("End>>-----------------------" + executeTime + "-------------------", "ExecutorUploader");
			return;
		}


		//----------------------------------Actual Work Scheduling of WorkManager
		try {
			cancelAllWorkers(requestInitiator, "ri_analytics_reliable");
			// Backup jobs tagged only "ri_analytics" are scheduled before the direct post; a
			// successful post cancels them. A failure while scheduling is only printed and does
			// not stop the direct post.
			scheduleUploadViaWorker(responseString, bucket, workerDelay, workerGap, headerParams, "ri_analytics");
			if (!requestInitiator.equals("auto")) {
				WorkManagerHelper.logWorkerEvents("executorWorkersScheduled");
			}
		} catch (Exception e) {
			RIAnalyticsDebug.print("Exception in scheduling workers...", "ExecutorUploader", "Error");
			e.printStackTrace();
		}
		//----------------------------------Start Connecting - Executor WorkManager
		if (workerDelay <= 0) {
			return;
		}
		try {
			//Start Uploading Data - Executor
			logUploadScheduledEvent(requestInitiator);
			if (!ignoreLastUploadTime) {
				// Stamped before the request is sent, so a failed post still counts for
				// throttling.
				markUploadTime();
			}
			RIAnalyticsDebug.print("Uploading :-" + responseString.getBytes().length + " Bytes Starting at " + System.currentTimeMillis(), "ExecutorUploader");

			long currentTimeMillis = System.currentTimeMillis();

			// parameters is reused, so the direct post carries the header fields plus the data and
			// timing fields; requestTime and scheduleTime hold the same value here.
			parameters.put("data", responseString);
			parameters.put("requestSource", "executor_" + requestInitiator);
			parameters.put("requestTime", currentTimeMillis + "");
			parameters.put("scheduleTime", currentTimeMillis + "");
			parameters.put("simplifiedJSONResponse", "true");

			String getParameterString = RIAnalyticsHelper.getParametersAsString(parameters);

			String response = RIAnalyticsHelper.getStringResponseFromServer(getURL(),
				AppInitializeConfig.getInstance().getResponseConnectionTimeout(),
				AppInitializeConfig.getInstance().getResponseConnectionTimeout(),
				getParameterString,
				"POST"
			);

			RIAnalyticsDebug.print("Received Response:-" + response, "ExecutorUploader");

			// Success needs a JSON body whose "response" field equals "ok"; any other body leaves
			// the backup jobs in place. A null body or unparseable JSON is logged as a failure,
			// while a missing field or another value is not.
			if (response != null) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					if (jsonObject.has("response")) {
						String responseFromServer = jsonObject.getString("response");
						if (responseFromServer.equals("ok")) {
							//Work is done, data uploaded successfully
							//Cancel the scheduled Work manager Jobs
							WorkManagerHelper.cancelAllWorkManagerJobs("ri_analytics");

							// The agent receives the decoded first chunk, that is, the raw events
							// just sent.
							onDataUploaded(RIAnalyticsAgent.encoderBase64.decodeBase64(responseString), false);

							if (!requestInitiator.equals("auto")) {
								WorkManagerHelper.logWorkerEvents("workersCancelledAfterUpload");
							}
							logUploadSuccessEvent(requestInitiator, System.currentTimeMillis() - currentTimeMillis);
						}
					}
				} catch (Exception e) {
					logUploadFailedEvent(requestInitiator, e);
					RIAnalyticsDebug.print("Response not valid");
					e.printStackTrace();
				}
			} else {
				logUploadFailedEvent(requestInitiator, new Exception("response_null"));
			}
		} catch (Exception e) {
			logUploadFailedEvent(requestInitiator, e);
			e.printStackTrace();
			RIAnalyticsDebug.print("Exception in Uploading Data...", "ExecutorUploader", "Error");
		}

		RIAnalyticsDebug.print("Finished upload request..." + executeTime, "ExecutorUploader");
		RIAnalyticsDebug.print("End>>-----------------------" + executeTime + "-------------------", "ExecutorUploader");
	}

	//Variant of sendPostData for update-driven uploads, without worker scheduling.
	private synchronized void sendPostDataFromUpdate() {
		//Start Auto Dump
		long executeTime = System.currentTimeMillis();
		// Unlike sendPostData, this neither checks nor updates the last upload time, schedules no
		// jobs and logs no extension events; only an "ok" response reports the decoded chunk back
		// to the agent.
		RIAnalyticsDebug.print("Start>>-----------------------" + executeTime + "-------------------", "ExecutorUploader");
		RIAnalyticsDebug.print("Received upload request..." + executeTime, "ExecutorUploader");

		//Creating the Bucket
		String bucket = RIAnalyticsAgent.createUploadBucket();

		if (bucket.isEmpty()) {
			RIAnalyticsDebug.print("Nothing to upload...returning", "ExecutorUploader");
			return;
		}

		//Obtaining String Data For Upload
		String[] responseStrings = RIAnalyticsAgent.getStringToUploadInChunks(bucket, AppInitializeConfig.getInstance().getUploadSizeInBytes(), 1);
		DictionaryKeyValue parameters = RIAnalyticsHelper.getPostParameters();
		// The initiator is fixed to "auto", and no header string is built because no jobs are
		// scheduled.
		parameters.put("requestInitiator", "auto");
		String responseString = responseStrings[0];

		if (responseString == null) {
			RIAnalyticsDebug.print("No Data to upload...", "ExecutorUploader");
			return;
		}

		//----------------------------------Start Connecting - Executor
		try {
			//Start Uploading Data - Executor
			RIAnalyticsDebug.print("Uploading :-" + responseString.getBytes().length + " Bytes Starting at " + System.currentTimeMillis(), "ExecutorUploader");

			parameters.put("data", responseString);
			parameters.put("requestSource", "executor_" + "auto");
			parameters.put("requestTime", System.currentTimeMillis() + "");
			parameters.put("scheduleTime", System.currentTimeMillis() + "");
			parameters.put("simplifiedJSONResponse", "true");

			String getParameterString = RIAnalyticsHelper.getParametersAsString(parameters);

			String response = RIAnalyticsHelper.getStringResponseFromServer(getURL(),
				AppInitializeConfig.getInstance().getResponseConnectionTimeout(),
				AppInitializeConfig.getInstance().getResponseConnectionTimeout(),
				getParameterString,
				"POST"
			);

			RIAnalyticsDebug.print("Received Response:-" + response, "ExecutorUploader");

			if (response != null) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					if (jsonObject.has("response")) {
						String responseFromServer = jsonObject.getString("response");
						if (responseFromServer.equals("ok")) {
							//Work is done, data uploaded successfully
							onDataUploaded(RIAnalyticsAgent.encoderBase64.decodeBase64(responseString), false);
						}
					}
				} catch (Exception e) {
					RIAnalyticsDebug.print("Response not valid");
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			RIAnalyticsDebug.print("Exception in Uploading Data...", "ExecutorUploader", "Error");
		}

		RIAnalyticsDebug.print("Finished upload request..." + executeTime, "ExecutorUploader");
		RIAnalyticsDebug.print("END>>---------------------" + executeTime + "-------------------", "ExecutorUploader");
	}


	@Override
	public String getURL() {
		// Read from config on each call, so every request and job uses the URL configured at that
		// moment.
		return AppInitializeConfig.getInstance().getAnalyticsURL();
	}

	@Override
	public void onDataUploaded(String uploadedData, boolean isForceUpload) {
		// Delegates to the agent; both posting paths pass false for isForceUpload.
		RIAnalyticsAgent.onDataUploaded(uploadedData, isForceUpload);
	}

	public void onExit() {
		//Conditional Dump on Lifecycle events
		try {
			// Runs only when the config enables scheduling on exit, and never posts directly.
			if (!AppInitializeConfig.getInstance().scheduleWorkerOnDestroy()) {
				return;
			}

			//Creating the Bucket
			String bucket = RIAnalyticsAgent.createUploadBucket();

			//Obtaining String Data For Upload
			String[] responseStrings = RIAnalyticsAgent.getStringToUploadInChunks(bucket, AppInitializeConfig.getInstance().getUploadSizeInBytes(), 1);
			DictionaryKeyValue parameters = RIAnalyticsHelper.getPostParameters();
			parameters.put("requestInitiator", "onExit");
			String headerParams = RIAnalyticsHelper.getParametersAsString(parameters);
			String responseString = responseStrings[0];

			// Delay and gap of 0 start all chunk jobs without staggering, under their own
			// "ri_analytics_onExit" tag, which the cancelAllWorkers calls in this class never
			// cancel.
			scheduleUploadViaWorkerWithoutConstraint(responseString, bucket, 0, 0, headerParams, "ri_analytics_onExit");
		} catch (Error ignored) {
		}
	}


	//------------------------------------------Manual Upload Directives-----------------------------
	/**
	 * Upload data to server
	 */
	@Override
	public void upload(final boolean ignoreLastUploadTime, final String requestInitiator) {
		// Returns at once; the request runs later on the single network thread, and an exception
		// there is printed only through its cause, which may be null.
		networkService.submit(new Runnable() {
			boolean NO_STUB_IGNORE = false;

			@Override
			public void run() {
				try {
					sendPostData(ignoreLastUploadTime, requestInitiator);
				} catch (Exception e) {
					RIAnalyticsDebug.print("Exception in sending Analytics Report.." + e.getCause(), "ExecutorUploader", "Error");
				}
			}
		});
	}

	public void uploadViaUpdate() {
		// Queued on the same thread as upload, so update-driven and regular uploads never run at
		// the same time.
		networkService.submit(new Runnable() {
			boolean NO_STUB_IGNORE = false;

			@Override
			public void run() {
				try {
					sendPostDataFromUpdate();
				} catch (Exception e) {
					RIAnalyticsDebug.print("Exception in sending Analytics Report.." + e.getCause(), "ExecutorUploader", "Error");
				}
			}
		});
	}
}
