/*
 * Fetches a server-hosted ad for a spot, stores what it needs on local storage, and later shows it
 * in one of two activities. cacheAd posts request parameters to the ad server and walks the
 * returned render list. Image and text items fill URL and text. A webview item instead downloads
 * an HTML page and its listed files into serverAdLocal/<spot>/<config_id> and returns at once.
 * Without a webview item, cacheAd goes on to load the bitmap and read the click URL, action flag
 * and beacon list. showAd must follow a successful cacheAd: it posts every beacon on a background
 * thread, then opens the WebView activity when WebView.html exists for the spot and config, and
 * otherwise the image activity with the bitmap held in the static cacheImage.
 */
package com.taltavik.riextensions.admanager.implementations;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.admanager.Ad;
import com.taltavik.riextensions.admanager.AdManager;
import com.taltavik.riextensions.utilities.Debug;
import com.taltavik.riextensions.utilities.DictionaryKeyValue;
import com.taltavik.riextensions.utilities.Utility;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServersideAd extends Ad
{
      /**
       * Set by cacheAd from its argument; showAd takes its own spot argument and builds paths from
       * that one.
       */
      public String spot;

    public Bitmap bitmap = null;
    public String URL = null;
    public String text = null;
    public String clickUrl = null;
    /**
     * Filled only on the non-webview path of cacheAd; each entry is POSTed with no parameters when
     * the ad is shown.
     */
    public String[] beacons = null;
    /**
     * Each action item overwrites this, so the last item decides; only the string "1" gives true.
     */
    public boolean action = false;

    private boolean isAdClicked = false;

    /**
     * config_id of the webview creative, set only after it passes the isInsideDir check;
     * launchServerSideAdActivity builds the WebView.html path from it.
     */
    private String folder_id = null;

    public static void _init() {
        Debug.print("serversidead init");
    }

    private void logServerAd(String msg) {
        Debug.print("<SERVER_AD>" + msg);
    }

    /**
     * Static, so it holds the bitmap from the most recent cacheAd or launch of any instance, even a
     * null one. launchServerSideAdActivity sets it to the launching instance's bitmap and reads it
     * when no WebView.html exists for the spot.
     */
    public static Bitmap cacheImage;

    /**
     * Root of all cached server-ad files, under the app's internal files directory; cacheAd and
     * launchServerSideAdActivity both build spot and config paths beneath it, so they must agree
     * on this value.
     */
    public static String getDirPath() {
        return ((Context) ExtensionManager.context).getFilesDir().getPath() + "/serverAdLocal";
    }

    /**
     * Compares canonical paths, so .. segments are resolved first. The trailing separator stops a
     * sibling such as .../spotA from matching base .../spot, and makes a target equal to the base
     * fail. For example, config_id ../other resolves to serverAdLocal/other, outside the spot
     * directory, and yields false.
     */
    private static boolean isInsideDir(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath() + File.separator;
        return target.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Runs on a new thread so the network POSTs don't hold up showAd; the first exception ends the
     * loop, so later beacons are not sent.
     */
    private void hitAllBeacons() {
        new Thread() {
            public void run() {
                try {
                    for (int i = 0; i < beacons.length; i++) {
                        Utility.getStringResponseFromServer(beacons[i], null, "POST");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Chooses the renderer by whether WebView.html exists under spot/folder_id. Without the file,
     * the bitmap from cacheAd goes into cacheImage and the image activity gets the click URL,
     * beacons and cache time. With no bitmap, the ad is skipped by reporting return-from-ad at
     * once.
     */
    private void launchServerSideAdActivity(String spot) {
        String url = getDirPath() + "/" + spot + "/" + folder_id + "/WebView.html";
        if(!new File(url).exists()){
            cacheImage = bitmap;
            if (cacheImage != null) {
                Intent i = new Intent((Activity) ExtensionManager.context, ServerSideAdActivity.class);
                i.putExtra("url", url);
                i.putExtra("timer", 99999);
                i.putExtra("clickUrl", clickUrl);
                i.putExtra("beacons", beacons);
                i.putExtra("spot", spot);
                i.putExtra("cacheTimeInSeconds", getCacheDurationTimeInSeconds());
                logServerAd("launchServerSideAdActivity() : " + url);
                ((Activity) ExtensionManager.context).startActivity(i);

            } else {
                AdManager.onReturnFromAdEvent();
            }
       }else{
            // The WebView activity gets only the local HTML path and timer; no click URL or
            // beacons are passed.
            Intent i = new Intent((Activity) ExtensionManager.context, ServerSideAdWebViewActivity.class);
            i.putExtra("url", url);
            i.putExtra("timer", 99999);
            logServerAd("launchServerSideAdActivity() : " + url);
            ((Activity) ExtensionManager.context).startActivity(i);
        }
    }

    /**
     * Returns true when the ad is ready to show, and false after setting a failure reason. Network
     * requests and file writes all happen inside this call.
     */
    @Override
    public boolean cacheAd(String spot, String adUnitID) throws JSONException {
        Debug.print("cache serversidead ad");
        this.spot=spot;
        try {
            // Pairs with setCacheAdEndTime on each success path; the resulting cache duration is
            // later passed to the image activity.
            setCacheAdStartTime();

            DictionaryKeyValue params = Utility.getRequestParameters(true);
            params.put("adLocation", spot);
            params.put("isWebviewSupport", true);

            String response = Utility.getStringResponseFromServer("https://adserver.example/adManager/serverside/ad.php?gaID=0", Utility.getParametersAsString(params), "POST");

            // A body shorter than ten characters is treated as no ad and is never parsed as JSON.
            if (response == null || response.length() < 10) {
                setFailureReason("responseString:" + response);
                return false;
            }

            JSONObject json = new JSONObject(response);
            JSONArray render = json.getJSONArray("render");
            // Items are handled in order. Image and text items only record values and the loop
            // continues, while a webview item ends cacheAd inside the loop. A later item of the
            // same type overwrites an earlier one, and unknown types are ignored.
            for (int i = 0; i < render.length(); i++) {
                try {
                    JSONObject item = render.getJSONObject(i);
                    String type = item.getString("type");
                    switch (type) {
                        case "image":
                            URL = item.getString("url");
                            Debug.print("-----serverSideAd bitmapUrl = " + URL);
                            break;
                        case "text":
                            text = item.getString("text");
                            Debug.print("-----serverSideAd text = " + text);
                            break;
                        case "webview":
                            URL = item.getString("url");
                            logServerAd("WebView URL : " + "https://adserver.example/adManager/serverside/ad.php?gaID=0");
                            JSONArray filesArr = item.getJSONArray("files");
                            // response is reused to hold the encoded request parameters, which are
                            // posted again to the webview URL to fetch the page HTML.
                            response = Utility.getParametersAsString(params);
                            String jsResponse = Utility.getStringResponseFromServer(URL, response, "POST");

                            String configId = item.getString("config_id");
                            String spot_dir = getDirPath() + "/" + spot + "/";
                            // The check runs before folder_id is set or anything is deleted, so a
                            // config_id that escapes the spot directory changes nothing on disk.
                            if (!isInsideDir(new File(spot_dir), new File(spot_dir, configId))) {
                                setFailureReason("invalidConfigId:" + configId);
                                return false;
                            }
                            folder_id = configId;

                            // remove cached folders of older configs for this spot
                            File spotDirectory = new File(spot_dir);
                            // Only subdirectories are removed, and the name comparison ignores
                            // case, so a folder differing from folder_id only in case is kept.
                            // Plain files directly in the spot directory stay.
                            File[] files = spotDirectory.listFiles();
                            if (files != null) {
                                for (File tmpFile : files) {
                                    if (tmpFile.isDirectory()) {
                                        if (!folder_id.equalsIgnoreCase(tmpFile.getName())) {
                                            Utility.deleteRecursive(tmpFile);
                                        }
                                    }
                                }
                            }

                            String fileName1 = getDirPath() + "/" + spot + "/" + folder_id + "/WebView.html";
                            File file1 = new File(fileName1);

                            // An existing WebView.html for this config is kept and not replaced by
                            // the newly fetched HTML. If jsResponse is null, no page is written
                            // but the file downloads still run.
                            if (!file1.exists()) {
                                File dir = file1.getParentFile();
                                if (dir != null) {
                                    dir.mkdirs();
                                }

                                if (jsResponse != null) {
                                    Writer writer = null;
                                    BufferedWriter bWriter = null;
                                    try {
                                        writer = new FileWriter(file1);
                                        bWriter = new BufferedWriter(writer);
                                        bWriter.write(jsResponse);
                                        bWriter.close();
                                    } catch (Exception e) {
                                        // On a write error the partial page is deleted first, so
                                        // the next cacheAd for this config writes it afresh and
                                        // does not find a truncated file.
                                        try {
                                            file1.delete();
                                            if (writer != null) {
                                                writer.close();
                                            }
                                            if (bWriter != null) {
                                                bWriter.close();
                                            }

                                            setFailureReason("writerFailed");
                                            return false;
                                        } catch (Exception closeException) {
                                            setFailureReason("writerFailedException");
                                            e.printStackTrace();
                                            return false;
                                        }
                                    }
                                }
                            }

                            for (int j=0; j < filesArr.length(); j++) {
                                String url = filesArr.get(j).toString();
                                // The local name is the text after the last slash; for example
                                // a/b/logo.png becomes logo.png. Two URLs ending in the same name
                                // share one local file, and the second is treated as already
                                // present.
                                String fileName2 = url.substring(url.lastIndexOf('/') + 1);

                                String path = getDirPath() + "/" + spot + "/" + folder_id + "/" +fileName2;
                                logServerAd("File To download : " + fileName2 + " : " + path);

                                File file2 = new File(path);

                                // Files already on disk are skipped, so a repeat cacheAd for the
                                // same config fetches only what is missing. Entries starting with
                                // assets/ are copied from the app package instead of downloaded.
                                if (file2.exists()) {
                                    logServerAd("File already in memory, No need to download");
                                } else if (url.startsWith("assets/")) {
                                    if (!Utility.copyFileFromAssets(url, path)) {
                                        logServerAd("Failed to copy file " + url);
                                        setFailureReason("Failed to copy file" + url);
                                        return false;
                                    }
                                } else if (!Utility.downloadFileFromServer(url, path))
                                {
                                    logServerAd("Failed to download file " + url);
                                    setFailureReason("Failed to download file " + url);
                                    return false;
                                }
                            }

                            // The webview path returns here without loading a bitmap or reading
                            // action or beacon, so clickUrl and beacons keep whatever values they
                            // held before.
                            setCacheAdEndTime();
                            return true;
                        }
                } catch (Exception e) {

                    // An error in any single render item fails the whole ad; the remaining items
                    // are not tried.
                    setFailureReason("clickUrl:" + e.getMessage());
                    Debug.print("<<Exception Invalid response for House AD-----!!!!!!");
                    e.printStackTrace();
                    return false;
                }
            }
            // Reached only when no webview item was present; URL holds the last image item's
            // address, if there was one.
            bitmap = Utility.getBitmapFromURL(URL);

            cacheImage = bitmap;

            // Text alone is enough, while an image needs both a URL and a decoded bitmap. For
            // example, text with a null bitmap passes, but a URL whose decode failed and no text
            // fails.
            if ((URL == null || bitmap == null) && text == null) {
                setFailureReason("URL:" + "https://adserver.example/adManager/serverside/ad.php?gaID=0" + " bitmap:" + bitmap + " text:" + text);
                return false;
            }

            JSONArray actArr = json.getJSONArray("action");

            for (int i = 0; i < actArr.length(); i++) {
                JSONObject item = actArr.getJSONObject(i);
                // type is compared case-sensitively; only url items set clickUrl, and a later one
                // overwrites an earlier one.
                if (item.getString("type").equals("url")) {
                    clickUrl = item.getString("url");
                    Debug.print("----clickUrl in cacheAd = " + clickUrl);

                }
                if (item.getString("action") != null) {
                    action = (item.getString("action").equals("1")) ? true : false;
                }
            }

            // A whitespace-only click URL counts as missing, and the ad fails even when it has a
            // bitmap or text.
            if (clickUrl == null || clickUrl.trim().equals("")) {


                setFailureReason("clickUrl:" + clickUrl);
                return false;
            }

            JSONArray beaconArr = json.getJSONArray("beacon");
            // Sized from the response, so an empty beacon list gives a zero-length array and
            // showAd posts nothing.
            beacons = new String[beaconArr.length()];
            for (int i = 0; i < beacons.length; i++) {
                beacons[i] = beaconArr.getString(i);
            }
            setCacheAdEndTime();

            return true;
        }
        catch(Exception e){
            // Exceptions outside the render loop end here, including a missing action or beacon
            // array, and cacheAd returns false.
            setFailureReason("clickUrl:" + e.getMessage());
            Debug.print("<<Exception Invalid response for House AD-----!!!!!!");
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean isShown() {
        // Reports shown unconditionally; this class keeps no shown state.
        return true;
    }

    @Override
    public void showAd(String spot) {

        // Beacons are posted before the launch, whether or not launchServerSideAdActivity ends up
        // skipping the ad.
        hitAllBeacons();
        launchServerSideAdActivity(spot);
    }

    @Override
    public void adShown() {

    }

    @Override
    public void returnFromAd() {

    }

    @Override
    public void cancelAd() {

    }

    public String getAdSpotID(String spot) {
        return null;
    }
}
