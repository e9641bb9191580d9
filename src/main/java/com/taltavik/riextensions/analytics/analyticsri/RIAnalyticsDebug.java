/*
 * Static switch for console debug output shared by the analytics classes, with tag constants for
 * their messages; output appears only after enableDebug.
 */
package com.taltavik.riextensions.analytics.analyticsri;

public class RIAnalyticsDebug {
    public static final String ANALYTICS_AGENT = "RIAnalyticsAgent";
    public static final String EXECUTOR_MODULE = "ExecutorUploader";
    public static final String UPLOAD_WORKER = "UploadWorker";
    public static final String WORKMANAGER_HELPER = "WorkManagerHelper";
    public static final String ERROR = "Error";

	private static boolean enabled = false;
    private static boolean enableDebugJSON = false;


	/**
	 * Prints nothing unless enabled; tags come before the message, each followed by ">>", so
	 * print("x", "A", "Error") prints "A>>Error>>x".
	 */
	public static void print(String message,String... params){
		if(RIAnalyticsDebug.enabled){
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < params.length; i++) {
                sb.append(params[i]).append(">>");
            }

            System.out.println(sb + message);

		}
	}

    public static void enableDebug(){
        enabled = true;
    }

    public static void enableDebugJSON(){
        enableDebugJSON = true;
    }

    /**
     * Resets only the print switch; the JSON flag keeps its value.
     */
    public static void initStatics(){
        enabled = false;
    }

    public static boolean isDebugEnabled() {
        return enabled;
    }

    public static boolean isDebugJSONEnabled() {
        return enableDebugJSON;
    }
}
