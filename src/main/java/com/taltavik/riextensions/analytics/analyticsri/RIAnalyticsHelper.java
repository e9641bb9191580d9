/*
 * Static helper behind the analytics code that hands file I/O to a registered AnalyticsClient,
 * gives device and locale values that depend on the application type, and posts form-encoded
 * parameters to a server. The client lives in one static field set through setHelperClient. Until
 * it is set, file reads return false or "" and writes do nothing, while getApplicationType reports
 * "android", so the descriptor methods take their Android branches. getPostParameters and
 * getParametersAsString build the "&key=value" string that getStringResponseFromServer sends as
 * its body.
 */
package com.taltavik.riextensions.analytics.analyticsri;

import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.utilities.Debug;
import com.taltavik.riextensions.utilities.DictionaryKeyValue;
import com.taltavik.riextensions.utilities.Storage;
import com.taltavik.riextensions.utilities.Utility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class RIAnalyticsHelper {

    /**
     * Shared by every static method here and null until setHelperClient runs. Replacing it changes
     * the answer of every method that branches on the application type.
     */
    private static AnalyticsClient analyticsClient;
    private boolean NO_STUB_IGNORE= false;

	/**
	 * Reports false when no client is registered, whatever the path.
	 */
	public static boolean isFileExists(String path)
	{
		if(analyticsClient!=null)
			return analyticsClient.isFileExists(path);
		else
			return false;
	}

	/**
	 * With no client the result is "", so callers cannot tell a missing client from an empty file.
	 * An IOException can only come from the client.
	 */
	public static String loadFileAsString(String path) throws IOException
	{
		if(analyticsClient!=null)
			return analyticsClient.loadFileAsString(path);
		else
			return "";
	}

    public static String readData(String key, String defaultValue)
    {
        return Storage.readData(key,defaultValue);
    }


    public static void saveData(String key, String newValue)
    {
        Storage.saveData(key,newValue);
    }

	public static void saveFileAsString(String filePath, String text)
	{
		if(analyticsClient!=null)
			analyticsClient.saveFileAsString(filePath, text);
	}

	public static void saveFileAsString(String filePath, String text, boolean append)
	{
		if(analyticsClient!=null)
			analyticsClient.saveFileAsString(filePath, text, append);
	}

	/**
	 * Falls back to "android" when no client is set, so the Android-only Utility calls run before
	 * registration.
	 */
	public static String getApplicationType()
	{
        if(analyticsClient==null) return "android";
        else return analyticsClient.getApplicationType();
	}

	public static AnalyticsClient getAnalyticsClient()
	{
		return analyticsClient;
	}

	public static String getCarrier()
	{
		//default if not android return NA
		if(getApplicationType().equals("android"))
			return Utility.getOperatorName();
		else
			return "NA";
	}

	/**
	 * The result is a JSON string holding a single key chosen by the application type. If building
	 * it throws, the stack trace is printed and "{}" is returned.
	 */
	public static String getDeviceIdentifier()
	{
		try {
			if(getApplicationType().equals("android"))
				return new JSONObject().put("AndroidId", Utility.getUUID()).toString();
			else
				return new JSONObject().put("deviceID", "Desktop").toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "{}";
	}

	public static String getDeviceModel()
	{
		if(getApplicationType().equals("android"))
			return Utility.getDeviceManufacturer();
		else
			return "Desktop";
	}

	public static String getDeviceSubModel()
	{
		if(getApplicationType().equals("android"))
			return Utility.getDeviceModel();
		else
			return "Desktop";
	}

	public static String getCountry()
	{
		if(getApplicationType().equals("android"))
			return ExtensionManager.country;
		else
			return "IN";

	}

	public static void setHelperClient(AnalyticsClient client)
	{
		analyticsClient = client;
	}

	public static DictionaryKeyValue getPostParameters()
	{
    	if(getApplicationType().equals("android"))
    		return Utility.getRequestParameters(false);
    	else
    		return new DictionaryKeyValue();
	}

	/**
	 * Each key and value is URL-encoded as UTF-8 and appended as "&k=v", so any non-empty result
	 * starts with "&". For example, {a:"x y"} gives "&a=x+y". A null value becomes the text
	 * "null", and a pair that fails to encode or cast is skipped.
	 */
	public static String getParametersAsString(DictionaryKeyValue postParameters) {
		Object[] keys = postParameters.getAllKeys();
		String result = "";
		for(int i=0;i<keys.length;i++)
		{
		    try {
				String key =URLEncoder.encode((String) keys[i], "UTF-8");
				String value = URLEncoder.encode(postParameters.get((String)keys[i]) + "", "UTF-8");
				result += "&" + key + "=" + value;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * timeout is the connect timeout and timeout2 the read timeout, both in milliseconds. The
	 * result is the response body, or null on a 301 or 302 status or on any exception.
	 */
	public static String getStringResponseFromServer(String urlString, int timeout, int timeout2,
			String urlParameters, String requestMethod) {

			Debug.print("connection server: "+urlString);

		      try {
		    	  urlString = urlString.replace("http://","https://");
		          URL url = new URL(urlString);
		          HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		          conn.setRequestMethod(requestMethod);
		          conn.setDoInput(true);
		          conn.setDoOutput(true);
		          conn.setConnectTimeout(timeout);
		          conn.setReadTimeout(timeout2);

		          // Used only for logging. A pair is printed only when it has text on both sides
		          // of "=". For "&a=1&b=", only "a ==> 1" is printed.
		          String[] keyValuePairs = urlParameters.split("&");
		          for(int i=0; i<keyValuePairs.length; i++){
		        	  if(keyValuePairs[i].contains("=")){
		        		  String[] keyValuePair = keyValuePairs[i].split("=");
		        		  if(keyValuePair.length>=2){
		        			  Debug.print(keyValuePair[0] + " ==> " + keyValuePair[1]);
		        		  }
		        	  }
		          }
		          // The raw parameter string is sent as the request body exactly as given, with no
		          // further encoding.
		          byte[] postData  = urlParameters.getBytes( "UTF-8" );
		          OutputStream out = conn.getOutputStream();
		          out.write( postData );
		          out.flush();
		          out.close();

		          // connect to server
		          conn.connect();

		          // An error status makes getInputStream throw. The catch below turns that into a
		          // null result.
		          int status_code = conn.getResponseCode();
		          if (status_code == HttpURLConnection.HTTP_MOVED_PERM || status_code == HttpURLConnection.HTTP_MOVED_TEMP) {
		            return null;
		          }

		          BufferedReader in = null;
		          try {
		          in = new BufferedReader(
		                  new InputStreamReader(
		                  conn.getInputStream()));
		          String inputLine;
		          StringBuffer content = new StringBuffer();
		          // readLine drops line terminators, so a multi-line body comes back as one joined
		          // line.
		          while ((inputLine = in.readLine()) != null)
		          {
		            content.append(inputLine);
		          }
		          in.close();
					Debug.print("Server response: "+content.toString());
					return content.toString();
		          } finally {
		              if (in != null) in.close();
		              conn.disconnect();
		          }
		        }
		        catch (Exception e) {
		          System.out.println("error in conn1:" + e);
				e.printStackTrace();
		        }
				return null;
		    }
}
