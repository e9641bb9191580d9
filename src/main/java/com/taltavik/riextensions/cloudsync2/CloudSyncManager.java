/*
 * Keeps the game's saved preferences in step with a cloud server, tied to a Google or Facebook
 * sign-in. Every sync goes through sendPrefsToCloud, which uploads through CloudSyncUploader and
 * then branches on the "status" field of the server reply: download the server copy and restart,
 * keep the device data, open the conflict view, clear storage and restart, or report failure.
 * Sign-in and sign-out store the caller's listener in static fields, and the reply handling
 * completes those listeners later. onExtensionInit must run first, because it creates the executor
 * and both sign-in providers and runs the first sync.
 */
package com.taltavik.riextensions.cloudsync2;

import android.content.Context;

import androidx.annotation.NonNull;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.taltavik.ext_gamemanager.ExtensionGDX;
import com.taltavik.riextensions.ExtensionConstants;
import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.InitTracker;
import com.taltavik.riextensions.analytics.analyticsri.collections.DictionaryKeyValueTyped;
import com.taltavik.riextensions.analytics.analyticsri.workmanagerutils.WorkManagerHelper;
import com.taltavik.riextensions.cloudsync2.facebookcloudsync.FacebookCloudSync;
import com.taltavik.riextensions.cloudsync2.facebookcloudsync.FacebookGraphAPI;
import com.taltavik.riextensions.cloudsync2.googlecloudsync.GoogleCredentialManager;
import com.taltavik.riextensions.cloudsync2.googlecloudsync.GooglePeopleAPI;
import com.taltavik.riextensions.utilities.Utility;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudSyncManager {

	/**
	 * Read by onExtensionInit, so it must be set before init. When false, sign-in fails at once,
	 * and init, pause, resume and userSelectedData do nothing.
	 */
	public static boolean enabled;

	/**
	 * Set by deleteCloudData and cleared only by onExtensionInit. While set, onPause stops
	 * starting uploads.
	 */
	private static boolean cloudDataDeleted_debug;

	public static boolean printDebugs;
	/**
	 * Raw reply of the latest upload. It is null when offline or when the upload threw, and the
	 * failure handler logs it and sends it to analytics.
	 */
	public static String uploadResponseStr;
	public static String userPK_debug;

	/**
	 * A single-thread executor, so queued syncs run one at a time in submission order. Each init
	 * shuts the old one down and creates a new one.
	 */
	private static ExecutorService asyncTask;
	/**
	 * Chooses which provider signOutConfirmed signs out of and resets: true for Google, false for
	 * Facebook.
	 */
	private static boolean signOutGoogle;
	private static GoogleCredentialManager googleCredentialManager;
	private static FacebookCloudSync facebookCloudSync;
	/**
	 * Holds the caller's listener from the start of sign-in until the server reply is handled. A
	 * second sign-in overwrites it.
	 */
	private static SignInListener pendingSignInListener;
	/**
	 * While non-null, a sign-out is in progress and further sign-out calls are ignored.
	 * sendPrefsToCloud completes this sign-out before it looks at any sign-in info.
	 */
	private static SignOutListener pendingSignOutListener;

	/**
	 * Set during init so that only the first "success" or "failed" init report after it is sent.
	 */
	private static boolean initEventPending;

	/**
	 * True only when "status" equals "clearStorage", ignoring case. A null reply or a missing
	 * status gives false. The other status checks follow the same pattern.
	 */
	private static boolean clearStorage(JsonValue jsonValue) {
		if(jsonValue == null) return false;
		if(jsonValue.has("status")){
			String status =  jsonValue.getString("status","");
			return status.equalsIgnoreCase("clearStorage");
		}
		return false;
	}

	private static boolean dataConflictDetected(JsonValue jsonValue) {
		if(jsonValue == null) return false;
		if(jsonValue.has("status")){
			String status =  jsonValue.getString("status","");
			return status.equalsIgnoreCase("multipleDevicesDetected");
		}
		return false;
	}

	/**
	 * Cancels queued CLOUD_SYNC_WORKER jobs, then queues an upload flagged deleteData_debug. It
	 * needs asyncTask, so onExtensionInit must have run.
	 */
	public static void deleteCloudData() {
		cloudDataDeleted_debug = true;
		WorkManagerHelper.cancelAllWorkManagerJobs("CLOUD_SYNC_WORKER");
		asyncTask.execute(new Runnable() {
			@Override
			public void run() {
				SendPrefsToCloudInfo sendPrefsInfo = new SendPrefsToCloudInfo();
				sendPrefsInfo.deleteData_debug = true;
				sendPrefsToCloud(sendPrefsInfo);
			}
		});
	}

	/**
	 * When disabled, reports onComplete(false,false) at once. Otherwise it hands an internal
	 * listener to facebookCloudSync. Parsed profile details are queued as a login upload, and the
	 * final result reaches the listener from sendPrefsToCloud or onCheckForCloudDataFailure.
	 */
	public static void facebookSignIn(final SignInListener signInListener) {
		if(!isCloudSyncEnabled()) {
			if(signInListener != null) signInListener.onComplete(false,false);
			return;
		}
		CloudSyncAnalytics.signInClickedAnalytics("Facebook");
		pendingSignInListener = signInListener;
		CloudSyncUtils.print("FACEBOOK SIGN IN INITIATED", CloudSyncManager.class);
		SignInListenerInternal signInListenerInternal = new SignInListenerInternal() {
			@Override
			public void fbSignInComplete(JSONObject details) {
				CloudSyncUtils.print(details, CloudSyncManager.class);
				final JSONObject jsonObject = parseFacebookInfo(details);
				if(jsonObject != null) {
					asyncTask.execute(new Runnable() {
						@Override
						public void run() {
							SendPrefsToCloudInfo sendPrefsInfo = new SendPrefsToCloudInfo();
							sendPrefsInfo.userAttemptingLogIn = true;
							sendPrefsInfo.attemptingLogInFacebookInfo = jsonObject;
							sendPrefsToCloud(sendPrefsInfo);
						}
					});
				} else {
					//parse failed, callback to client
					if(signInListener != null) signInListener.onComplete(false,false);
					FacebookGraphAPI.signInListenerInternal = null;
					CloudSyncAnalytics.signInFailedAnalytics("Facebook");
				}
			}

			@Override
			public void googleSignInComplete(String googleID,String json_api_response) {
			}
		};
		// An exception thrown while starting sign-in is reported to the caller as failure straight
		// away, with no server call.
		try {
			facebookCloudSync.signIn(signInListenerInternal);
		} catch (Exception e) {
			//exception occurred, callback to client
			if(signInListener != null) signInListener.onComplete(false, false);
			FacebookGraphAPI.signInListenerInternal = null;
			CloudSyncAnalytics.signInFailedAnalytics("Facebook");
			e.printStackTrace();
		}
	}

	/**
	 * Returns without calling the listener if a sign-out is already pending. Otherwise it queues a
	 * logout upload, and the listener is completed in signOutConfirmed.
	 */
	public static void facebookSignOut(SignOutListener signOutListener) {
		if(pendingSignOutListener != null) {
			CloudSyncUtils.print("sign out in process", CloudSyncManager.class);
			return;
		}
		pendingSignOutListener = signOutListener;
		signOutGoogle = false;
		CloudSyncAnalytics.signOutClickedAnalytics("Facebook");
		asyncTask.execute(new Runnable() {
			@Override
			public void run() {
				SendPrefsToCloudInfo sendPrefsInfo = new SendPrefsToCloudInfo();
				sendPrefsInfo.userAttemptingLogOut = true;
				sendPrefsToCloud(sendPrefsInfo);
			}
		});
	}

	/**
	 * Returns the "userPK" value of the reply. A null reply or a missing key gives null.
	 */
	private static String getCloudSyncID(JsonValue jsonValue) {
		if(jsonValue == null) return null;
		if(jsonValue.has("userPK")){
			return jsonValue.getString("userPK","");
		}
		return null;
	}

	@NonNull
	private static String getDOB(JSONObject bigJson) throws JSONException {
		JSONArray birthdays = bigJson.getJSONArray("birthdays");

		for (int i = 0; i < birthdays.length(); i++) {
			JSONObject objInner = birthdays.getJSONObject(i);
			JSONObject date = objInner.getJSONObject("date");
			if (date.has("day") && date.has("month") && date.has("year")) {
				return parseDOB(date);
			}
		}
		return parseDOB(birthdays.getJSONObject(0).getJSONObject("date"));
	}

	/**
	 * Returns the JSON saved at the last successful Facebook login, or "---" if none was saved or
	 * after a sign-out.
	 */
	public static String getFacebookDetails() {
		return Utility.readDataByPreferenceName("com.taltavik.non_cloud_prefs", "facebookStorageStr", "---");
	}

	public static String getGoogleDetails() {
		return Utility.readDataByPreferenceName("com.taltavik.non_cloud_prefs", "googleStorageStr", "---");
	}

	/**
	 * Same flow as facebookSignIn, but the details come from googleCredentialManager and are
	 * parsed by parseGoogleInfo.
	 */
	public static void googleSignIn(final SignInListener signInListener) {
		if(!isCloudSyncEnabled()) {
			if(signInListener != null) signInListener.onComplete(false,false);
			return;
		}
		CloudSyncAnalytics.signInClickedAnalytics("Google");
		pendingSignInListener = signInListener;
		CloudSyncUtils.print("GOOGLE SIGN IN INITIATED", CloudSyncManager.class);
		SignInListenerInternal signInListenerInternal = new SignInListenerInternal() {
			@Override
			public void fbSignInComplete(JSONObject details) {
			}

			@Override
			public void googleSignInComplete(String googleID,String json_api_response) {
				final JSONObject jsonObject = parseGoogleInfo(googleID,json_api_response);
				if(jsonObject != null) {
					asyncTask.execute(new Runnable() {
						@Override
						public void run() {
							SendPrefsToCloudInfo sendPrefsInfo = new SendPrefsToCloudInfo();
							sendPrefsInfo.userAttemptingLogIn = true;
							sendPrefsInfo.attemptingLogInGoogleInfo = jsonObject;
							sendPrefsToCloud(sendPrefsInfo);
						}
					});
				} else {
					//parse failed, callback to client
					if(signInListener != null) signInListener.onComplete(false,false);
					CloudSyncAnalytics.signInFailedAnalytics("Google");
					GooglePeopleAPI.signInListenerInternal = null;
				}
			}
		};
		// Both Exception and Error report failure to the caller. Catching Error also covers a
		// NoSuchMethodError raised when a sign-in library method is absent at runtime.
		try {
			googleCredentialManager.signIn(signInListenerInternal);
		} catch (Exception e) {
			//exception occurred, callback to client
			if(signInListener != null) signInListener.onComplete(false, false);
			CloudSyncAnalytics.signInFailedAnalytics("Google");
			FacebookGraphAPI.signInListenerInternal = null;
			e.printStackTrace();
		} catch (Error error) {
			if(signInListener != null) signInListener.onComplete(false, false);
			CloudSyncAnalytics.signInFailedAnalytics("Google");
			FacebookGraphAPI.signInListenerInternal = null;
			if(error instanceof NoSuchMethodError) {
				CloudSyncUtils.print("Library not found. Try Signed Build or check Proguard Rules", CloudSyncManager.class);
			}
			error.printStackTrace();
		}
	}

	/**
	 * Same as facebookSignOut, except that it marks Google as the provider to sign out of.
	 */
	public static void googleSignOut(SignOutListener signOutListener) {
		if(pendingSignOutListener != null) {
			CloudSyncUtils.print("sign out in process", CloudSyncManager.class);
			return;
		}
		pendingSignOutListener = signOutListener;
		signOutGoogle = true;
		CloudSyncAnalytics.signOutClickedAnalytics("Google");
		asyncTask.execute(new Runnable() {
			@Override
			public void run() {
				SendPrefsToCloudInfo sendPrefsInfo = new SendPrefsToCloudInfo();
				sendPrefsInfo.userAttemptingLogOut = true;
				sendPrefsToCloud(sendPrefsInfo);
			}
		});
	}

	private static boolean isCloudSyncEnabled() {
		return enabled;
	}

	/**
	 * "ok" means the server accepted the device's data.
	 */
	private static boolean isLatestDataOnDevice(JsonValue jsonValue) {
		if(jsonValue == null) return false;
		if(jsonValue.has("status")){
			String status =  jsonValue.getString("status","");
			return status.equalsIgnoreCase("ok");
		}
		return false;
	}

	/**
	 * "latestDataPresentOnServer" means the server holds newer data, which sendPrefsToCloud then
	 * downloads.
	 */
	private static boolean isLatestDataOnServer(JsonValue jsonValue) {
		if(jsonValue == null) return false;
		if(jsonValue.has("status")){
			String status =  jsonValue.getString("status","");
			return status.equalsIgnoreCase("latestDataPresentOnServer");
		}
		return false;
	}

	/**
	 * A pending sign-out takes precedence and is completed with false. Otherwise it fails the
	 * pending sign-in for whichever provider's info this request carried. A plain sync with no
	 * listeners is only logged and counted.
	 */
	private static void onCheckForCloudDataFailure(SendPrefsToCloudInfo sendPrefsInfo) {
		CloudSyncUtils.print("onCloudDataFailure response: " + uploadResponseStr, CloudSyncUtils.class);
		CloudSyncAnalytics.cloudDataUploadFailed(uploadResponseStr);
		if(pendingSignOutListener != null) {
			signOutConfirmed(false);
			return;
		}
		if(sendPrefsInfo.attemptingLogInGoogleInfo != null && pendingSignInListener != null) {
			pendingSignInListener.onComplete(false, false);
			pendingSignInListener = null;
			GooglePeopleAPI.signInListenerInternal = null;
			CloudSyncAnalytics.signInFailedAnalytics("Google");
			return;
		}
		if(sendPrefsInfo.attemptingLogInFacebookInfo != null && pendingSignInListener != null) {
			pendingSignInListener.onComplete(false, false);
			pendingSignInListener = null;
			FacebookGraphAPI.signInListenerInternal = null;
			CloudSyncAnalytics.signInFailedAnalytics("Facebook");
		}
	}

	/**
	 * Resets all static state, including the provider API listeners and the GooglePeopleAPI
	 * executor, so a repeated init starts fresh. When disabled, it reports "disabled" and stops
	 * before any provider is created.
	 */
	public static void onExtensionInit() {
		if(asyncTask != null) asyncTask.shutdown();
		asyncTask = Executors.newSingleThreadExecutor();
		InitTracker.onModuleInitStarted("CloudSyncManager.init");
		initEventPending = true;
		GooglePeopleAPI.signInListenerInternal = null;
		if(GooglePeopleAPI.asyncTask != null) GooglePeopleAPI.asyncTask.shutdown();
		GooglePeopleAPI.asyncTask = null;
		FacebookGraphAPI.signInListenerInternal = null;
		cloudDataDeleted_debug = false;
		uploadResponseStr = null;
		pendingSignInListener = null;
		pendingSignOutListener = null;
		userPK_debug = null;


		if(!isCloudSyncEnabled()) {
			InitTracker.onModuleInitComplete("CloudSyncManager.init", InitTracker.status.disabled);
			initEventPending = false;
			return;
		}
		googleCredentialManager = new GoogleCredentialManager();
		googleCredentialManager.init();

		facebookCloudSync = new FacebookCloudSync();
		facebookCloudSync.init();

		CloudSyncUtils.print("(onExtensionInit)", CloudSyncUploader.class);
		// Called directly, not through asyncTask, so the calling thread waits while the upload and
		// reply handling finish.
		sendPrefsToCloud(new SendPrefsToCloudInfo());
	}

	/**
	 * Skipped after deleteCloudData. The upload is started through
	 * CloudSyncUploader.performUploadTask, not through sendPrefsToCloud.
	 */
	public static void onPause() {
		if(cloudDataDeleted_debug) return;
		if(!isCloudSyncEnabled()) return;
		CloudSyncUploader.performUploadTask();
	}

	/**
	 * Cancels any queued WorkManager jobs tagged CLOUD_SYNC_WORKER.
	 */
	public static void onResume() {
		if(!isCloudSyncEnabled()) return;
		WorkManagerHelper.cancelAllWorkManagerJobs("CLOUD_SYNC_WORKER");
	}

	/**
	 * Joins day, month and year with "/", using "NA" for each missing part; for example
	 * {day:9,month:4} gives "9/4/NA". If any value cannot be read as an int, the whole result is
	 * "NA".
	 */
	private static String parseDOB(JSONObject date) {
		try {
			String dob = "";
			dob += date.has("day") ? date.getInt("day") : "NA";
			dob += "/";
			dob += date.has("month") ? date.getInt("month") : "NA";
			dob += "/";
			dob += date.has("year") ? date.getInt("year") : "NA";
			return dob;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "NA";
	}

	/**
	 * Null data (a cancelled or failed login) gives null. "id" is required and a missing one makes
	 * this return null. Missing name or email become "NA".
	 */
	private static JSONObject parseFacebookInfo(JSONObject data) {
		if(data == null) return null;
		try {
			String fbId = (String) data.get("id");
			String name = data.has("name") ? (String) data.get("name") : "NA";
			String email = data.has("email") ? (String) data.get("email") : "NA";

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("facebookID", fbId);
			jsonObject.put("facebookName", name);
			jsonObject.put("facebookEmail", email);
			return jsonObject;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * A null googleID gives null. A null API response gives an object holding only googleID.
	 * Otherwise the "names", "genders" and "birthdays" arrays must each have a first entry;
	 * anything missing throws, is caught and gives null, which fails the sign-in.
	 */
	private static JSONObject parseGoogleInfo(String googleID,String json_api_response) {
		if(googleID == null) return null;
		try {
			if(json_api_response == null) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("googleID", googleID);
				return jsonObject;
			}
			JSONObject bigJson = new JSONObject(json_api_response);
			// got the names object
			String name = bigJson.getJSONArray("names").getJSONObject(0).getString("unstructuredName");
			String gender = bigJson.getJSONArray("genders").getJSONObject(0).getString("formattedValue");
			String dob = getDOB(bigJson);
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("googleID", googleID);
			jsonObject.put("googleName", name);
			jsonObject.put("googleDOB", dob);
			jsonObject.put("googleGender", gender);
			return jsonObject;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Parses with libGDX JsonReader. A null or malformed reply gives null, which makes every
	 * status check false, so sendPrefsToCloud takes its failure branch.
	 */
	private static JsonValue parseJson(String jsonStr) {
		if(jsonStr == null) return null;
		try {
			return new JsonReader().parse(jsonStr);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	private static void sendInitCompleteEvent() {
		if(initEventPending) {
			initEventPending = false;
			InitTracker.onModuleInitComplete("CloudSyncManager.init", InitTracker.status.success);
		}
	}

	/**
	 * Runs the upload and acts on the reply. It is called on asyncTask, except for the first sync,
	 * which runs on the thread that called onExtensionInit.
	 */
	private static void sendPrefsToCloud(final SendPrefsToCloudInfo sendPrefsInfo) {
		uploadResponseStr = null;
		WorkManagerHelper.cancelAllWorkManagerJobs("CLOUD_SYNC_WORKER");
		// When offline, it fails without contacting the server and reports the init as failed if
		// that report is still pending.
		if(Utility.isInternetConnected()) {
			try {
				uploadResponseStr = CloudSyncUploader.performUploadTaskActual(sendPrefsInfo);
			} catch (Exception ex) {
				// A thrown upload leaves the reply null, which ends in the failure branch below.
				uploadResponseStr = null;
				ex.printStackTrace();
			}
		} else {
			onCheckForCloudDataFailure(sendPrefsInfo);
			if(initEventPending) {
				initEventPending = false;
				InitTracker.onModuleInitComplete("CloudSyncManager.init", InitTracker.status.failed);
			}
			return;
		}

		JsonValue jsonValue = parseJson(uploadResponseStr);
		userPK_debug = getCloudSyncID(jsonValue);

		CloudSyncAnalytics.cloudUploadResponseReceived(uploadResponseStr);

		// The statuses are checked in a fixed order: server data, device data, conflict, clear
		// storage, and anything else is failure.
		if(isLatestDataOnServer(jsonValue)) {
			// The restart is posted to the UI thread and only happens if
			// replaceCloudSyncZipFromServer returns true. The listeners and the init event have
			// already been notified by then.
			if(CloudSyncDownloader.fetchCloudSyncZipFromServer(jsonValue)) {
				if(pendingSignOutListener != null) {
					signOutConfirmed(true);
				} else if(sendPrefsInfo.attemptingLogInGoogleInfo != null && pendingSignInListener != null) {
					//login from Google
					Utility.saveDataByPreferenceName("com.taltavik.non_cloud_prefs", "googleStorageStr", sendPrefsInfo.attemptingLogInGoogleInfo.toString());
					// The second argument is true in the branches that go on to replace data and
					// restart, and false when the device data was kept.
					pendingSignInListener.onComplete(true, true);
					pendingSignInListener = null;
					GooglePeopleAPI.signInListenerInternal = null;
					CloudSyncAnalytics.signInSuccessAnalytics("Google");
				} else if(sendPrefsInfo.attemptingLogInFacebookInfo != null && pendingSignInListener != null) {
					//login from Facebook
					Utility.saveDataByPreferenceName("com.taltavik.non_cloud_prefs", "facebookStorageStr", sendPrefsInfo.attemptingLogInFacebookInfo.toString());
					pendingSignInListener.onComplete(true, true);
					pendingSignInListener = null;
					FacebookGraphAPI.signInListenerInternal = null;
					CloudSyncAnalytics.signInSuccessAnalytics("Facebook");
				}
				sendInitCompleteEvent();
				CloudSyncAnalytics.cloudSyncRestartAnalytics(true);
				Utility.runOnUIThread(new Runnable() {
					@Override
					public void run() {
						if(CloudSyncDownloader.replaceCloudSyncZipFromServer()) {
							CloudSyncUtils.print("RESTARTING APP..", CloudSyncUtils.class);
							ExtensionGDX.gameClientInterface.triggerRestartOnCloudSync();
						}
					}
				});
			} else {
				//download from Server failed
				onCheckForCloudDataFailure(sendPrefsInfo);
				if(initEventPending) {
					initEventPending = false;
					InitTracker.onModuleInitComplete("CloudSyncManager.init", InitTracker.status.failed);
				}
			}
		} else if(isLatestDataOnDevice(jsonValue)) {
			//Device data uploaded
			CloudSyncAnalytics.cloudSyncDataUploadedAnalytics();
			if(pendingSignOutListener != null) {
				signOutConfirmed(true);
			} else if(sendPrefsInfo.attemptingLogInGoogleInfo != null && pendingSignInListener != null) {
				//login from Google
				Utility.saveDataByPreferenceName("com.taltavik.non_cloud_prefs", "googleStorageStr", sendPrefsInfo.attemptingLogInGoogleInfo.toString());
				pendingSignInListener.onComplete(true, false);
				GooglePeopleAPI.signInListenerInternal = null;
				CloudSyncAnalytics.signInSuccessAnalytics("Google");
			} else if(sendPrefsInfo.attemptingLogInFacebookInfo != null && pendingSignInListener != null) {
				//login from Facebook
				Utility.saveDataByPreferenceName("com.taltavik.non_cloud_prefs", "facebookStorageStr", sendPrefsInfo.attemptingLogInFacebookInfo.toString());
				pendingSignInListener.onComplete(true, false);
				FacebookGraphAPI.signInListenerInternal = null;
				CloudSyncAnalytics.signInSuccessAnalytics("Facebook");
			}
			sendInitCompleteEvent();
		} else if(dataConflictDetected(jsonValue)) {
			//Merge Conflict
			CloudSyncAnalytics.cloudSyncConflictAnalytics();
			// Reports "pending" without clearing initEventPending, and no listener is completed
			// here. The parsed reply and the request info are passed to the conflict view.
			InitTracker.onModuleInitComplete("CloudSyncManager.init", InitTracker.status.pending);
			DictionaryKeyValueTyped<String, Object> userData = new DictionaryKeyValueTyped<>();
			userData.put("json",jsonValue);
			userData.put("sendPrefsInfo",sendPrefsInfo);
			ExtensionGDX.changeView(ExtensionConstants.VIEW_IDS.CLOUD_SYNC_CONFLICT_VIEW, userData);
		} else if(clearStorage(jsonValue)) {
			if(pendingSignOutListener != null) {
				signOutConfirmed(true);
			} else if(sendPrefsInfo.attemptingLogInGoogleInfo != null && pendingSignInListener != null) {
				//login from Google
				Utility.saveDataByPreferenceName("com.taltavik.non_cloud_prefs", "googleStorageStr", sendPrefsInfo.attemptingLogInGoogleInfo.toString());
				pendingSignInListener.onComplete(true, true);
				GooglePeopleAPI.signInListenerInternal = null;
				CloudSyncAnalytics.signInSuccessAnalytics("Google");
			} else if(sendPrefsInfo.attemptingLogInFacebookInfo != null && pendingSignInListener != null) {
				//login from Facebook
				Utility.saveDataByPreferenceName("com.taltavik.non_cloud_prefs", "facebookStorageStr", sendPrefsInfo.attemptingLogInFacebookInfo.toString());
				pendingSignInListener.onComplete(true, true);
				FacebookGraphAPI.signInListenerInternal = null;
				CloudSyncAnalytics.signInSuccessAnalytics("Facebook");
			}
			CloudSyncAnalytics.cloudSyncRestartAnalytics(true);
			Utility.runOnUIThread(new Runnable() {
				@Override
				public void run() {
					CloudSyncUtils.print("DELETING STORAGE..", CloudSyncUtils.class);
					CloudSyncUtils.deleteSharedPrefs((Context) ExtensionManager.context);
					CloudSyncUtils.print("RESTARTING APP..", CloudSyncUtils.class);
					ExtensionGDX.gameClientInterface.triggerRestartOnCloudSync();
				}
			});
		} else {
			//got some other error
			onCheckForCloudDataFailure(sendPrefsInfo);
			if(initEventPending) {
				initEventPending = false;
				InitTracker.onModuleInitComplete("CloudSyncManager.init", InitTracker.status.failed);
			}
		}
	}

	/**
	 * Requires pendingSignOutListener to be non-null; every caller checks this first. On success
	 * it resets the stored details to "---" and signs out of the provider chosen by signOutGoogle.
	 * Clearing the listener at the end allows a new sign-out.
	 */
	private static void signOutConfirmed(boolean userDataUploaded)  {
		pendingSignOutListener.onComplete(userDataUploaded);
		if(userDataUploaded) {
			if(signOutGoogle) {
				Utility.saveDataByPreferenceName("com.taltavik.non_cloud_prefs", "googleStorageStr", "---");
				googleCredentialManager.signOut();
				CloudSyncAnalytics.signOutSuccessAnalytics("Google");
			} else {
				Utility.saveDataByPreferenceName("com.taltavik.non_cloud_prefs", "facebookStorageStr", "---");
				facebookCloudSync.signOut();
				CloudSyncAnalytics.signOutSuccessAnalytics("Facebook");
			}
		} else {
			if (signOutGoogle) {
				CloudSyncAnalytics.signOutFailAnalytics("Google");
			} else {
				CloudSyncAnalytics.signOutFailAnalytics("Facebook");
			}
		}
		pendingSignOutListener = null;
	}

	/**
	 * Queues a sync with the given info on asyncTask, and does nothing when disabled.
	 */
	public static void userSelectedData(final SendPrefsToCloudInfo sendPrefsInfo) {
		if(!isCloudSyncEnabled()) return;
		asyncTask.execute(new Runnable() {
			@Override
			public void run() {
				sendPrefsToCloud(sendPrefsInfo);
			}
		});
	}

}
