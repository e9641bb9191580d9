/*
 * Builds one analytics event as a JSONObject, fixed at construction and read through getJSON.
 * Every number is stored as a string. The session start time, its UTC date text and the
 * first-session time come from RIAnalyticsAgent's static state. Parameters are copied with their
 * values as strings. Outside debug-JSON mode the event also carries carrier, device and country
 * values from RIAnalyticsHelper.
 */
package com.taltavik.riextensions.analytics.analyticsri;

import com.taltavik.riextensions.utilities.Utility;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class RIEventJSON {

    public static final String EVENT_NUM = "eventNum";
    public static final String EVENT_NAME = "eventName";
    public static final String EVENT_PARAMETERS = "eventParameters";
    public static final String SESSION_TIMESTAMP = "sessionTimestamp";
    public static final String SESSION_DATE_UTC = "sessionDate_UTC";
    public static final String EVENT_OFFSET = "eventOffset";
    public static final String FIRST_SESSION_TIMESTAMP = "firstSessionTimestamp";
    public static final String CARRIER = "carrier";
    public static final String DEVICE_IDENTIFIER = "deviceIdentifier";
    public static final String DEVICE_MODEL = "deviceModel";
    public static final String DEVICE_SUB_MODEL = "deviceSubModel";
    public static final String COUNTRY_ISO = "countryISO";
    public static final String APP_VERSION = "appVersion";

    private JSONObject jsonObject; //this keeps the event type info and 'string' data for all the parameters
    private String eventName;
    private long timeStamp;
    private boolean NO_STUB_IGNORE= false;


    private RIEventJSON() {
    }


    /**
     * Key and value are both forced to strings, so a null value is stored as "null". If the map is
     * null or iteration throws, an error is logged and the object built so far, possibly empty, is
     * returned.
     */
    private JSONObject getJSONParameters(Map<String, String> paramMap) {
        JSONObject paramJson = new JSONObject();
        try {
            Iterator<String> iterator = paramMap.keySet().iterator();
            while (iterator.hasNext()) {
                String key = "" + iterator.next();
                paramJson.put(key, "" + paramMap.get(key));
            }
        } catch (Exception e) {
            RIAnalyticsDebug.print("Error in converting parameters to json for event " + eventName, "RIAnalyticsAgent", "Error");
        }
        return paramJson;
    }

    public JSONObject getJSON() {
        return jsonObject;
    }

    public RIEventJSON(int eventNum, final String eventName, Map<String, String> parameters) {
        this();
        this.eventName = eventName;
        // Captured once, so the offset is fixed at construction. For example, a session that
        // started at 1,000,000 ms with an event at 1,004,500 ms gives an eventOffset of "4500".
        this.timeStamp = System.currentTimeMillis();
        Date date = new Date(RIAnalyticsAgent.getSessionStartTimeStamp());
        String sessionDate_UTC = RIAnalyticsAgent.dateFormat.format(date);
        JSONObject jsonObject = new JSONObject();
        try {
            // The debug layout leaves out the carrier, device identifier, device model, sub-model
            // and country keys. Otherwise both layouts carry the same fields.
            if (RIAnalyticsDebug.isDebugJSONEnabled()) {
                jsonObject.put(EVENT_NUM, eventNum + "");
                jsonObject.put(EVENT_NAME, eventName);
                jsonObject.put(EVENT_PARAMETERS, getJSONParameters(parameters));
                jsonObject.put(SESSION_TIMESTAMP, RIAnalyticsAgent.getSessionStartTimeStamp() + "");
                jsonObject.put(SESSION_DATE_UTC, sessionDate_UTC + "");
                jsonObject.put(EVENT_OFFSET, (timeStamp - RIAnalyticsAgent.getSessionStartTimeStamp()) + "");
                jsonObject.put(FIRST_SESSION_TIMESTAMP, RIAnalyticsAgent.getFirstSessionStartTimeStamp() + "");
                jsonObject.put(APP_VERSION, Utility.getAppVersionName());
            } else {
                jsonObject.put(EVENT_NUM, eventNum + "");
                jsonObject.put(EVENT_NAME, eventName);
                jsonObject.put(SESSION_TIMESTAMP, RIAnalyticsAgent.getSessionStartTimeStamp() + "");
                jsonObject.put(EVENT_OFFSET, (timeStamp - RIAnalyticsAgent.getSessionStartTimeStamp()) + "");
                jsonObject.put(FIRST_SESSION_TIMESTAMP, RIAnalyticsAgent.getFirstSessionStartTimeStamp() + "");
                jsonObject.put(SESSION_DATE_UTC, sessionDate_UTC + "");
                jsonObject.put(EVENT_PARAMETERS, getJSONParameters(parameters));
                jsonObject.put(CARRIER, RIAnalyticsHelper.getCarrier());
                jsonObject.put(DEVICE_IDENTIFIER, RIAnalyticsHelper.getDeviceIdentifier());
                jsonObject.put(DEVICE_MODEL, RIAnalyticsHelper.getDeviceModel());
                jsonObject.put(DEVICE_SUB_MODEL, RIAnalyticsHelper.getDeviceSubModel());
                jsonObject.put(COUNTRY_ISO, RIAnalyticsHelper.getCountry());
                jsonObject.put(APP_VERSION, Utility.getAppVersionName());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The local variable shadows the field, so getJSON returns null until this assignment.
        this.jsonObject = jsonObject;
    }

}
