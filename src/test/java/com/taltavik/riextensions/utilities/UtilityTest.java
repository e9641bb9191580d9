/*
 * Checks Utility's request-parameter building, its preference-file helpers and its blocking HTTP
 * helper, with ExtensionManager.context pointed at the Robolectric application before each test.
 * The parameter test fills the static ExtensionManager.postParamsFromIntentExtras and an exclusion
 * entry, compares the analytics set with the full request set, and then round-trips the parameter
 * string. The HTTP test runs a JDK HttpServer on a free local port, with one echo endpoint and one
 * failing endpoint, and reads the outcome of each request from Utility's network dictionary.
 * tearDown stops the server and clears the extras.
 */
package com.taltavik.riextensions.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;
import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.analytics.analyticsri.RIAnalyticsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Utility's request parameters, preference files and blocking HTTP, on ExtensionManager.context. */
@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

    private Context context;
    /**
     * Stays null unless the HTTP test starts it; tearDown stops it even when an assertion fails
     * partway through.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Utility and Storage read the context from this static field, so it is set before any of
        // their calls.
        ExtensionManager.context = context;
    }

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
        // The extras are static, so leaving them set would add these parameters to other tests'
        // requests.
        ExtensionManager.postParamsFromIntentExtras = null;
    }

    @Test
    public void requestParametersAndTheirParameterString() throws Exception {
        // The campaign value contains a space and an ampersand, which encoding must handle, and
        // the other two keys are shaped like a UUID and a debug key.
        ExtensionManager.postParamsFromIntentExtras = new DictionaryKeyValue();
        ExtensionManager.postParamsFromIntentExtras.put("iap_campaign_id", "spring sale&more");
        ExtensionManager.postParamsFromIntentExtras.put("123e4567-e89b-12d3-a456-426614174000", "x");
        ExtensionManager.postParamsFromIntentExtras.put("debug_key", "x");
        // The exclusion is added in upper case while the extra is in lower case, and the
        // assertions below still expect debug_key to be dropped.
        ExtensionManager.addToExclusionSet("DEBUG_KEY");

        String installationId = Utility.getUUID();
        // The analytics helper asks for the parameters without device identifiers.
        DictionaryKeyValue analyticsParams = RIAnalyticsHelper.getPostParameters();
        assertEquals("android", analyticsParams.get("platform"));
        assertEquals("com.taltavik.deadtownzombie3d", analyticsParams.get("packageName"));
        assertEquals("20", analyticsParams.get("appVersion"));
        assertEquals("20.0", analyticsParams.get("version"));
        assertEquals(installationId, analyticsParams.get("installation_id"));
        assertEquals("spring sale&more", analyticsParams.get("iap_campaign_id"));
        assertFalse(analyticsParams.containsKey("deviceUID"));
        assertFalse(analyticsParams.containsKey("appSet_id"));
        assertFalse(analyticsParams.containsKey("debug_key"));
        // A key shaped like a UUID is dropped from the analytics parameters as well.
        assertFalse(analyticsParams.containsKey("123e4567-e89b-12d3-a456-426614174000"));

        // Unlike the analytics set, this set must carry the three identifier keys.
        DictionaryKeyValue configParams = Utility.getRequestParameters(true);
        // "NA" until the identifiers have been read (a launch of the app reads them).
        assertTrue(configParams.containsKey("deviceUID"));
        assertTrue(configParams.containsKey("appSet_id"));
        assertTrue(configParams.containsKey("android_id"));

        // Every pair comes back from the "&k=v" string, URL-decoded, and nothing else.
        String paramString = Utility.getParametersAsString(analyticsParams);
        assertTrue(paramString.startsWith("&"));
        // Form encoding turns the space into + and the ampersand into %26, so "spring sale&more"
        // becomes spring+sale%26more.
        assertTrue(paramString.contains("&iap_campaign_id=spring+sale%26more"));
        Map<String, String> decoded = new HashMap<>();
        for (String pair : paramString.substring(1).split("&")) {
            // The -1 limit keeps an empty value as an empty string, so kv[1] exists even for a
            // pair such as k=.
            String[] kv = pair.split("=", -1);
            decoded.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        assertEquals(analyticsParams.size(), decoded.size());
        for (Object key : analyticsParams.getAllKeys()) {
            // The "" + prefix compares each value's string form with its decoded text.
            assertEquals("" + analyticsParams.get(key), decoded.get(key));
        }
    }

    @Test
    public void preferenceFilesSaveReadRemoveByName() throws Exception {
        // From the main thread Storage queues the save on the shared executor.
        Storage.saveData("launchCount", "7");
        // A runnable queued after the save serves as a marker, and the test waits up to five
        // seconds for it before reading.
        final CountDownLatch saved = new CountDownLatch(1);
        Utility.runOnExecutorService(new Runnable() {
            @Override
            public void run() {
                saved.countDown();
            }
        });
        assertTrue(saved.await(5, TimeUnit.SECONDS));
        assertEquals("7", Storage.readData("launchCount", "0"));
        // The value lands in the com.taltavik.extension preference file that Storage uses.
        assertEquals("7", context.getSharedPreferences("com.taltavik.extension", Context.MODE_PRIVATE).getString("launchCount", null));
        // With nothing stored under the key "null", the default comes back.
        assertEquals("def", Utility.readData("null", "def"));
        Storage.removeData("launchCount");
        assertEquals("0", Storage.readData("launchCount", "0"));

        Utility.saveDataByPreferenceName("_remote_config_", "a", "1");
        // The uncommitted save can still be read back straight away through
        // readDataByPreferenceName.
        Utility.saveDataByPreferenceNameWithoutCommit("_remote_config_", "b", "2");
        SharedPreferences named = context.getSharedPreferences("_remote_config_", Context.MODE_PRIVATE);
        assertEquals("1", named.getString("a", null));
        assertEquals("2", Utility.readDataByPreferenceName("_remote_config_", "b", null));
        // Saves to a named file stay out of the extension's own preferences.
        assertNull(Utility.getExtensionPrefs().getString("a", null));
        Utility.removeDataByPreferenceName("_remote_config_", "a");
        assertEquals("gone", Utility.readDataByPreferenceName("_remote_config_", "a", "gone"));
        Utility.removeAllDataByPreferenceName("_remote_config_");
        assertTrue(Utility.getExtensionPrefsByName("_remote_config_").getAll().isEmpty());

        // The installation id is made once and kept in the non-cloud file.
        String uuid = Utility.getUUID();
        // Repeat calls return the same valid UUID, and it matches the RI_UUID entry in
        // NON_CLOUD_PREFS.
        assertTrue(Utility.isUUIDString(uuid));
        assertEquals(uuid, Utility.getUUID());
        assertEquals(uuid, Utility.readDataByPreferenceName(ExtensionManager.NON_CLOUD_PREFS, "RI_UUID", null));
    }

    @Test
    public void httpHelperReturnsBodyOrNullAndRecordsReason() throws Exception {
        // Port 0 lets the operating system choose a free port, which is read back later through
        // getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) != -1; ) body.write(buffer, 0, n);
            // The echo reply is the request method, a newline and then the body, so a single
            // string shows both.
            byte[] answer = (exchange.getRequestMethod() + "\n" + body.toString("UTF-8")).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            OutputStream out = exchange.getResponseBody();
            out.write(answer);
            out.close();
        });
        server.createContext("/fail", exchange -> {
            // A length of -1 sends the 500 status with no body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();

        assertEquals("POST\n&a=1&b=x+y", Utility.getStringResponseFromServer(base + "/echo", "&a=1&b=x+y", "POST"));
        // With a null body the helper sends GET even though POST was asked for, and the echo shows
        // an empty body.
        assertEquals("GET\n", Utility.getStringResponseFromServer(base + "/echo", null, "POST"));

        // Called before the overloads that take a request id, whose outcomes go into the network
        // dictionary.
        Utility._init();
        // A 500 yields null and records HTTP_500 under id 99; a later success with the same id
        // removes that entry.
        assertNull(Utility.getStringResponseFromServer(base + "/fail", "&a=1", "POST", 99));
        assertEquals("HTTP_500", Utility.getNetworkDictionary().get(99));
        assertNotNull(Utility.getStringResponseFromServer(base + "/echo", "&a=1", "POST", 99));
        assertFalse(Utility.getNetworkDictionary().containsKey(99));

        server.stop(0);
        server = null;
        // With the server stopped the connection fails, so null comes back and the reason recorded
        // under id 100 names an exception.
        assertNull(Utility.getStringResponseFromServer(base + "/echo", "&a=1", "POST", 100));
        assertTrue(Utility.getNetworkDictionary().get(100).toString().contains("Exception"));
    }
}
