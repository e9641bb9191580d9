/*
 * Simulates the Android backend handshake from a desktop build. populateDataFromManifest fills the
 * static appInfo, and it must run first, because the parameter builders read appInfo's fields.
 * getServerResponse and getIapResponse each build a parameter map from appInfo, device ids and
 * ExtensionGDX data. They URL-encode it with getParametersAsString and POST it to the backend on a
 * new thread. The JSON reply sets server feedback, remote config, asset-bundle checksums and
 * dynamic configs, and an "iap_pack" in it goes to a new PanelManager.
 */
package com.taltavik.DynamicPanels;

import com.badlogic.gdx.Gdx;
import com.taltavik.ext_gamemanager.ExtensionGDX;
import com.taltavik.ext_gamemanager.PlatformService;
import com.taltavik.ext_gamemanager.assetbundles.AssetsBundleManager;
import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.analytics.analyticsri.collections.DictionaryKeyValueTyped;
import com.taltavik.riextensions.pushmessage.dynamicConfig.DynamicConfigManager;
import com.taltavik.riextensions.pushmessage.dynamicConfig.dynamicIAP.DynamicIAPManager;
import com.taltavik.riextensions.remoteConfig.RemoteConfigManager;
import com.taltavik.riextensions.utilities.Debug;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;

public class DesktopStub
{
	/**
	 * Set only by populateDataFromManifest; while it is null, building the post parameters throws
	 * a NullPointerException, which the request threads catch and print.
	 */
	static public AppInfo appInfo;

	/**
	 * Returns at once; the request and any PanelManager update happen on a new thread, and every
	 * exception there is only printed.
	 */
	public static void getIapResponse(final DictionaryKeyValueTyped<String, String> additionalParams) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, String> postParamsForDynamicIAPDesktopSimulation = getPostParamsForDynamicIAPDesktopSimulation();

					DictionaryKeyValueTyped<String, String> paramsSortedAlphabetically = new DictionaryKeyValueTyped<>();

					paramsSortedAlphabetically.hashMap.putAll(postParamsForDynamicIAPDesktopSimulation);

					// The ExtensionGDX entries go into the base map, which is then copied entry by
					// entry; entries with a null key are skipped.
					postParamsForDynamicIAPDesktopSimulation.putAll(ExtensionGDX.getDataInMap());
					Set<Map.Entry<String, String>> entrySet = postParamsForDynamicIAPDesktopSimulation.entrySet();

					for(Map.Entry entry : entrySet) {
						if(entry != null && entry.getKey() != null)
							paramsSortedAlphabetically.put((String) entry.getKey(), (String) entry.getValue());
					}
				// additionalParams are put last, after the base and ExtensionGDX entries.
				Object[] keys = additionalParams.getAllKeys();
					for (int i = 0; i < keys.length; i++) {
						Object key;
						paramsSortedAlphabetically.put((String) (key = keys[i]), additionalParams.get((String) key));
					}
					String iapResponse = new PlatformService().getStringResponseFromServer("https://api.example/BackendManager/BackendManager.php", getParametersAsString(paramsSortedAlphabetically), 15000);
					JSONObject response = new JSONObject(iapResponse);
					// Only a reply containing "iap_pack" reaches a PanelManager; any other reply
					// is just logged.
					if (response.has("iap_pack")) {
						PanelManager panelManager = new PanelManager();
						panelManager.onIapPackReceived(response.getJSONObject("iap_pack"));
					}

					Debug.print("Response " + iapResponse);
				}
				catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}).start();

	}

	/**
	 * Builds "&k1=v1&k2=v2", URL-encoding each key and value as UTF-8. For example, key "app Name"
	 * with value "A&B" gives "&app+Name=A%26B". The result always starts with "&" unless the
	 * dictionary is empty, which gives "". A null value becomes the text "null", and a pair whose
	 * encoding throws is left out.
	 */
	public static String getParametersAsString(DictionaryKeyValueTyped<String, String> postParams) {
		Object[] keys = postParams.getAllKeys();
		String builder = "";
		for (int i = 0; i < keys.length; i++) {
			try {
				builder+=  "&" + URLEncoder.encode((String) keys[i], "UTF-8")+ "=" + URLEncoder.encode("" + postParams.get((String) keys[i]), "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return builder;
	}

	public static Map<String, String> getPostParamsForDynamicIAPDesktopSimulation() {
		return getPostParamsForDynamicIAPDesktopSimulation(true);
	}

	/**
	 * "platform" and "buildType" are always "android". With fetchGAID, the gameClientInterface map
	 * is merged last, so its entries replace any fixed key of the same name. A null device UID is
	 * sent as the text "null", while a null installation id leaves "installation_id" out.
	 */
	public static Map<String, String> getPostParamsForDynamicIAPDesktopSimulation(boolean fetchGAID) {
		Map<String, String> postParams = new HashMap<String, String>();
		postParams.put("platform", "android");

		postParams.put("appVersionName", appInfo.versionName);
		postParams.put("buildType", "android");


		postParams.put("appVersion", appInfo.versionCode);
		postParams.put("packageName", appInfo.packageName);
		postParams.put("appName", appInfo.appName);
		postParams.put("deviceUID", "" + ExtensionGDX.gameClientInterface.getDeviceUIDForDesktop());

		String installationId = ExtensionGDX.gameClientInterface.getInstallationIDForDesktop();
		if (installationId != null) postParams.put("installation_id", "" + installationId);

		if (fetchGAID) {
			postParams.putAll(ExtensionGDX.gameClientInterface.getDataInMap());
		}
		return postParams;
	}


	/**
	 * Runs in this order on a new thread: request, store reply, remote config, bundle checksum
	 * check, dynamic configs, iap_pack. A failure in an earlier step that reaches the outer catch
	 * skips every later step.
	 */
	public static void getServerResponse() {

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					DictionaryKeyValueTyped<String, String> paramsSortedAlphabetically = new DictionaryKeyValueTyped<>();
					Map<String, String> postParams = getPostParamsForDynamicIAPDesktopSimulation();
					postParams.putAll(ExtensionGDX.getDataInMap());

					Set<Map.Entry<String, String>> entrySet = postParams.entrySet();

					for(Map.Entry entry : entrySet) {
						if(entry != null && entry.getKey() != null)
							paramsSortedAlphabetically.put((String) entry.getKey(), (String) entry.getValue());
					}
					String urlParameters  = getParametersAsString(paramsSortedAlphabetically);
					AssetsBundleManager.BundlesMetaData bundleMetaData = null;

					// When bundles are enabled, the preloaded bundle string and initialize=true
					// are appended after the encoded parameters.
					if(!AssetsBundleManager.isIsDisabled())
					{
						bundleMetaData = AssetsBundleManager.getPreloadedBundlesMetData();
						urlParameters = urlParameters + "&bundleName=" + bundleMetaData.bundleString;
						urlParameters += "&initialize=true";
					}

					String messageToSend = new PlatformService().getStringResponseFromServer("https://api.example/BackendManager/BackendManager.php", urlParameters, 15000);
					JSONObject response = null;
					// If the reply is null, serverFeedbackJSON keeps whatever value it had before,
					// and the remote_asset check below reads that value.
					if(messageToSend != null) {
						response = new JSONObject(messageToSend);
						ExtensionManager.serverFeedbackJSON = response;

					}
					// Remote config failures are printed and do not stop the steps that follow.
					try {
						RemoteConfigManager.initStatic();
						RemoteConfigManager.fetchAndActivateRIRemoteConfigForDekstop();

					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					if(ExtensionManager.serverFeedbackJSON.has("remote_asset"))
					{
						try {
							JSONObject newName = ExtensionManager.serverFeedbackJSON.getJSONObject("remote_asset");

							AssetsBundleManager.verifyChecksums(bundleMetaData.bundles, newName);
						} catch (Exception e) {
							// A checksum failure is rethrown and caught by the outer Throwable
							// catch, so dynamic configs and the iap_pack are then skipped.
							throw new RuntimeException(e);
						}
					}

					// Test ids and a fresh listener list are set before the dynamic configs
					// initialize; this catch takes only Errors, so Exceptions fall to the outer
					// catch.
					try {
						DynamicIAPManager.useTestIds = true;
						ExtensionManager.lifeCycleEventListeners = new ArrayList<>();
						DynamicConfigManager.initializeDynamicConfigs();
					} catch (Error throwable) {
						throwable.printStackTrace();
					}

					if (response != null && response.has("iap_pack")) {
						PanelManager panelManager = new PanelManager();
						panelManager.onIapPackReceived(response.getJSONObject("iap_pack"));
					}

					Debug.print("Response " + messageToSend);
				}	catch (Throwable ex){
					ex.printStackTrace();
				}
			}
		}).start();

	}

	/**
	 * Values read from the manifest; DOM getAttribute yields "" for a missing attribute, and
	 * appName stays null if strings.xml has no matching line.
	 */
	public static class AppInfo
	{
		public String versionCode;
		public String versionName;
		public String appName;
		public String packageName;
	}

	/**
	 * The project directory is found by cutting the Gdx.files.getLocalStoragePath() path at its last "/assets". For
	 * example, "/p/android/assets" gives "/p/android/AndroidManifest.xml". If the path has no
	 * "/assets", substring throws and appInfo is left as it was.
	 */
	public static void populateDataFromManifest()
	{
		Document doc;
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			dbFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);

			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

			File fis = new File(Gdx.files.getLocalStoragePath()
					.substring(0, Gdx.files.getLocalStoragePath().lastIndexOf(File.separator + "assets"))
					+ File.separator + "AndroidManifest.xml");

			doc = dBuilder.parse(fis);

			doc.getDocumentElement().normalize();
			// appInfo is replaced only after the manifest parses, so if reading strings.xml then
			// fails, appInfo keeps the version and package fields but has no appName.
			appInfo = new AppInfo();
			appInfo.versionCode = doc.getDocumentElement().getAttribute("android:versionCode");
			appInfo.versionName = doc.getDocumentElement().getAttribute("android:versionName");
			appInfo.packageName = doc.getDocumentElement().getAttribute("package");
			File content = new File(Gdx.files.getLocalStoragePath()
					.substring(0, Gdx.files.getLocalStoragePath().lastIndexOf(File.separator + "assets"))
					+ File.separator + "res" + File.separator + "values" + File.separator + "strings.xml");
			try (BufferedReader br = new BufferedReader(new FileReader(content))) {
			String line;
			while ((line = br.readLine()) != null) {
				if(line.contains("app_name"))
				{
					// Takes the text between the last "\">" and the last "</" on every line
					// containing "app_name", so a later matching line overwrites an earlier one.
					// For example, <string name="app_name">My Game</string> gives "My Game".
					appInfo.appName = line.substring(line.lastIndexOf("\">")+2, line.lastIndexOf("</"));
				}

			}
			}




		} catch (Exception e) {
			e.printStackTrace();
		}


	}
}
