/*
 * Decides at startup whether the consent flow must run, and holds the country rules it uses.
 * isReady reads the saved consent. If the certified dialogue is configured, this is the first
 * launch, or nothing is saved, it resolves the country and hands off to onCountrySet. Otherwise it
 * restores the saved consent and reports ready. onCountrySet grants consent outright for known
 * countries outside the lookup map, and shows the policy dialog for listed or unknown ones. Remote
 * config can extend the map, force the dialog for all countries and set the consent test switches.
 * initStatic must build the map before checkCountry or populateDataFromConfig use it.
 */
package com.taltavik.riextensions.privacy;

import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.InitTracker;
import com.taltavik.riextensions.admanager.AdManager;
import com.taltavik.riextensions.analytics.AnalyticsManager;
import com.taltavik.riextensions.pushmessage.PushMessageManager;
import com.taltavik.riextensions.remoteConfig.AppInitializeConfig;
import com.taltavik.riextensions.utilities.DictionaryKeyValue;
import com.taltavik.riextensions.utilities.Utility;

import java.util.Iterator;

import org.json.JSONObject;

public class GDPR implements CountryListener {

    public static final String SHOULD_ENABLE_ALL_COUNTRIES = "allCountriesEnabled";
    public static final String USE_CERTIFIED_POLICY_DIALOGUE = "useCertifiedPolicyDialogue";
    public static final String ADDITIONAL_COUNTRIES = "additionalCountries";
    /**
     * Country code or name from Utility.getCountry. A null, "" or "NA" value makes checkGDPR look
     * it up again.
     */
    public static String country;
    public static final String USER_CONSENT = "userConsent";
    /**
     * Maps country codes to names for the countries that get the dialog. initCountryLoopUpMap
     * fills it and remote config can extend it.
     */
    private static DictionaryKeyValue countryLookupMap;
    public static boolean showGDPRForAllCountries;
    private static CountryListener countryListener;

    /**
     * Returns true when the dialog should be shown. That is the case for a null country, when all
     * countries are forced, or when the text matches a key or a value. With the default map, "DE"
     * and "GERMANY" return true and "US" returns false.
     */
    public static boolean checkCountry(String countryName) {
        if (countryName == null)
            return true;
        if (showGDPRForAllCountries)
            return true;

        if (countryLookupMap.containsKey(countryName))
            return true;

        if (countryLookupMap.hashtable.containsValue(countryName))
            return true;

        return false;
    }


    /**
     * Creates a new map, so entries added earlier by populateDataFromConfig are lost if this runs
     * after it.
     */
    public static void initCountryLoopUpMap() {
        countryLookupMap = new DictionaryKeyValue();
        countryLookupMap.put("AL", "ALBANIA");
        countryLookupMap.put("AM", "ARMENIA");
        countryLookupMap.put("AD", "ANDORRA");
        countryLookupMap.put("AT", "AUSTRIA");
        countryLookupMap.put("AZ", "AZERBAIJAN");
        countryLookupMap.put("BE", "BELGIUM");
        countryLookupMap.put("BY", "BELARUS");
        countryLookupMap.put("BA", "BOSNIA AND HERZEGOVINA");
        countryLookupMap.put("BG", "BULGARIA");
        countryLookupMap.put("CY", "CYPRUS");
        countryLookupMap.put("CZ", "CZECH REPUBLIC");
        countryLookupMap.put("DK", "DENMARK");

        countryLookupMap.put("EE", "ESTONIA");
        countryLookupMap.put("FI", "FINLAND");
        countryLookupMap.put("FR", "FRANCE");
        countryLookupMap.put("GE", "GEORGIA");
        countryLookupMap.put("GR", "GREECE");
        countryLookupMap.put("DE", "GERMANY");
        countryLookupMap.put("HR", "CROATIA");
        countryLookupMap.put("HU", "HUNGARY");
        countryLookupMap.put("IS", "ICELAND");
        countryLookupMap.put("IE", "IRELAND");
        countryLookupMap.put("IT", "ITALY");
        countryLookupMap.put("KZ", "KAZAKASTAN");
        countryLookupMap.put("LV", "LATVIA");
        countryLookupMap.put("LI", "LIECHTENSTEIN");
        countryLookupMap.put("LT", "LITHUANIA");
        countryLookupMap.put("LU", "LUXEMBOURG");
        countryLookupMap.put("MK", "MACEDONIA");
        countryLookupMap.put("MT", "MALTA");

        countryLookupMap.put("MD", "MOLDOVA");
        countryLookupMap.put("MC", "MONACO");
        countryLookupMap.put("NL", "NETHERLANDS");
        countryLookupMap.put("NO", "NORWAY");
        countryLookupMap.put("PL", "POLAND");
        countryLookupMap.put("PT", "PORTUGAL");
        countryLookupMap.put("RO", "ROMANIA");
        countryLookupMap.put("SM", "SAN MARINO");
        countryLookupMap.put("SK", "SLOVAKIA");
        countryLookupMap.put("SI", "SLOVENIA");
        countryLookupMap.put("ES", "SPAIN");
        countryLookupMap.put("SE", "SWEDEN");
        countryLookupMap.put("CH", "SWITZERLAND");
        countryLookupMap.put("TR", "TURKEY");
        countryLookupMap.put("UA", "UKRAINE");
        countryLookupMap.put("GB", "UNITED KINGDOM");
        countryLookupMap.put("RS", "SERBIA");
        countryLookupMap.put("VA", "HOLY SEE (VATICAN CITY STATE)");

    }

    public static void initStatic() {
        initCountryLoopUpMap();
    }

    public static boolean isReady() {
        return checkGDPR();
    }

    /**
     * Returns false when the consent flow has started and will finish later through initOnConsent,
     * and true when saved consent is enough. Example: on launch 3 with "false" saved and no
     * certified dialogue configured, val is false, userConsent becomes false and the method
     * returns true.
     */
    private static boolean checkGDPR() {
        InitTracker.onModuleInitStarted("GDPR");
        // A new GDPR instance serves as the listener, and its onCountrySet reads only static
        // state.
        countryListener=new GDPR();
        // "NA" is the default read when no consent has been saved yet.
        boolean val = Utility.readData(USER_CONSENT, "NA").equals("NA");
        if(AppInitializeConfig.getInstance().useCertifiedPrivacyPolicyDialogue||ExtensionManager.launchCount==1||val) {
            try {
                // A known country is kept, so the lookup runs again only while the value is null,
                // blank or "NA".
                if (country == null || country.equalsIgnoreCase("") || country.equalsIgnoreCase("NA")) {
                    country = Utility.getCountry();
                    ExtensionManager.setCountry(country);
                }
                countryListener.onCountrySet();
            } catch (Exception e) {
                e.printStackTrace();
                ExtensionManager.initOnConsent(ExtensionManager.context, ExtensionManager.idsDictionary);
            }

            return false;
        }else {
            ExtensionManager.userConsent = Boolean.parseBoolean(Utility.readData(USER_CONSENT,"true"));
            return true;
        }

    }

    /**
     * Logs the country as "null", "empty" or its value, so analytics can tell a missing country
     * from a blank one.
     */
    public  static void logPrivacyDialogShowAnalytics(boolean isUserInitiated)
    {
        DictionaryKeyValue analyticsData = new DictionaryKeyValue();
        if(country==null)
            analyticsData.put("country","null");
        else if(country.isEmpty())
        {
            analyticsData.put("country","empty");
        }else
        {
            analyticsData.put("country",country);
        }
        analyticsData.put("isUserInitiated",isUserInitiated);

        AnalyticsManager.logExtensionEvent("ri_privacy_dialog_shown",analyticsData,false);
    }

    /**
     * Each key is optional and applied only when present. One try block covers them all, so a
     * wrongly typed value skips every key after it.
     */
    public static void populateDataFromConfig(JSONObject data) {
        try {
            if (data.has(SHOULD_ENABLE_ALL_COUNTRIES)) {
                showGDPRForAllCountries = data.getBoolean(SHOULD_ENABLE_ALL_COUNTRIES);
            }

            if (data.has(USE_CERTIFIED_POLICY_DIALOGUE)) {
                AppInitializeConfig.getInstance().useCertifiedPrivacyPolicyDialogue = data.getBoolean(USE_CERTIFIED_POLICY_DIALOGUE);
            }

            if (data.has("testForceGeography")) {
                ConsentDialogue.forceGeography = data.getBoolean("testForceGeography");
            }
            if (data.has("testDeviceHash")) {
                ConsentDialogue.testDeviceHASH = data.getString("testDeviceHash");
            }

            // Each pair is added to the lookup map. For example, {"XK":"KOSOVO"} makes both "XK"
            // and "KOSOVO" pass checkCountry.
            if (data.has(ADDITIONAL_COUNTRIES)) {
                JSONObject countryDataJSON = null;
                countryDataJSON = data.getJSONObject(ADDITIONAL_COUNTRIES);

                Iterator<String> iter = countryDataJSON.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    String value = countryDataJSON.getString(key);
                    countryLookupMap.put(key, value);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the consent held in ExtensionManager.userConsent, so callers must set it first.
     * consentString only goes into the analytics event.
     */
    public static void saveConsent(String consentString) {
        DictionaryKeyValue analyticsData = new DictionaryKeyValue();
        if(country==null)
            analyticsData.put("country","null");
        else if(country.isEmpty())
        {
            analyticsData.put("country","empty");
        }else
        {
            analyticsData.put("country",country);
        }
        analyticsData.put("consentString",consentString);
        if (ExtensionManager.userConsent) {
            Utility.saveData(USER_CONSENT, "true");
            AnalyticsManager.logExtensionEvent("ri_privacy_dialog_accepted",analyticsData,false);
        }
        else {
            Utility.saveData(USER_CONSENT, "false");
            AnalyticsManager.logExtensionEvent("ri_privacy_dialog_denied",analyticsData,false);
        }
    }

    /**
     * Passes one consent value to the ad, push and analytics managers.
     */
    public static void setConsents(boolean consent)
    {
        AdManager.setConsent(consent);
        PushMessageManager.setConsent(consent);
        AnalyticsManager.setConsent(consent);
    }



    @Override
    public void onCountrySet() {

        // A known country outside the lookup map gets consent granted and saved with no dialog. A
        // null, empty or listed country goes to the policy dialog instead.
        if (country != null && country.isEmpty() == false && GDPR.checkCountry(country) == false) {
            System.out.println("GDPR>>> Country was not null or country is Non EU");
            ExtensionManager.userConsent = true;
            Utility.saveData(GDPR.USER_CONSENT, "true");
            System.out.println("TEST");
            ExtensionManager.initOnConsent(ExtensionManager.context, ExtensionManager.idsDictionary);
        } else {
            PermissionManager.showPolicyDialogWebView(false);
        }

    }
}
