package com.taltavik.riextensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.taltavik.riextensions.iap.IAP;
import com.taltavik.riextensions.iap.IapUtil;
import com.taltavik.riextensions.iap.billing.InAppBillingImpl;
import com.taltavik.riextensions.utilities.Utility;
import com.unity3d.player.Start;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servers.StudioServer;

/**
 * Purchases as Unity makes them (README, "Jobs", "Purchases"). The store (billing stand-in) knows coins_100 and
 * answers unpaid unless a test lets the user pay or sets owned purchases; the validation server answers as told.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {

    /**
     * Sent as app_id in validation requests and used as packageName in seeded purchase JSON; the
     * tests compare the two.
     */
    private static final String APP = "com.taltavik.deadtownzombie3d";
    /**
     * The product type used to register products, seed owned purchases and query the store.
     */
    private static final String INAPP = BillingClient.ProductType.INAPP;
    /** As the example replies' server/mobile-games.example/iap/validate_iap/validate.php answers. */
    private static final String ACCEPTED = "{\"is_valid_purchase\": \"1\"}";

    /**
     * Gives each test its own replies folder, removed when the test ends.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Number of analytics events already logged when this test began; event() searches only from
     * this index, so earlier tests' events are never matched.
     */
    private int eventsSeen;

    @Before
    public void store() throws Exception {
        // The price in micros is 990000, that is 990000 / 1,000,000 = 0.99, matching the "$0.99"
        // text.
        BillingClient.registerProduct(INAPP, "coins_100", "100 coins", "$0.99", 990000, "USD");
        UnityPlayer.clearSentMessages();
        eventsSeen = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).getLoggedEvents().size();
        // Each test starts the app as a new process would: the last start's billing start-up has ended (it would
        // query this test's store otherwise), and InAppBillingImpl's readiness and three connection tries, which it
        // keeps for the life of a process, start over.
        Field init = IAP.class.getDeclaredField("initExecutor");
        // The field is private, so it is read by reflection; it is null when no start has run yet
        // in this process.
        init.setAccessible(true);
        ExecutorService lastStart = (ExecutorService) init.get(null);
        if (lastStart != null) {
            // shutdown lets queued start-up work finish; the wait of up to 10 s keeps it from
            // querying the store this test sets up.
            lastStart.shutdown();
            lastStart.awaitTermination(10, TimeUnit.SECONDS);
        }
        Field ready = InAppBillingImpl.class.getDeclaredField("isReady");
        ready.setAccessible(true);
        // With readiness false, initialize() waits for this start's billing set-up instead of
        // passing on the previous test's state.
        ready.setBoolean(null, false);
        Field tries = InAppBillingImpl.class.getDeclaredField("currentTry");
        tries.setAccessible(true);
        tries.setInt(null, 0);
    }

    @After
    public void emptyStore() {
        // Drops registered products, seeded purchases and the pay setting so they do not reach the
        // next test.
        BillingClient.resetStore();
    }

    @Test
    public void aPurchaseTheUserDoesNotPayForFails() throws Exception {
        // gems_500 is never registered, so the store does not know it and the failure message
        // carries that product id.
        start(replies(ACCEPTED));
        UnityWrapper.initiateIAPPurchase("gems_500");
        assertTrue(Start.runUntil("OnIAPPurchaseFailed", 10000));
        assertEquals("gems_500", Start.message("OnIAPPurchaseFailed"));

        // A product the store knows: the user leaves its purchase flow.
        UnityPlayer.clearSentMessages();
        UnityWrapper.initiateIAPPurchase("coins_100");
        assertTrue(Start.runUntil("OnIAPPurchaseFailed", 10000));
        assertEquals("coins_100", Start.message("OnIAPPurchaseFailed"));
        // Index 1 asks for the second cancellation event logged in this test.
        assertEquals("coins_100", event("ri_iap_purchaseCancelled", 1).getString("productID"));
        // No validation request exists for coins_100 because the user never paid.
        assertNull(validation("coins_100"));
    }

    @Test
    public void aPaidPurchaseIsValidatedReportedAndConsumed() throws Exception {
        start(replies(ACCEPTED));
        BillingClient.setUserPays(true);
        UnityWrapper.initiateIAPPurchase("coins_100");

        assertTrue(Start.runUntil("OnIAPPurchaseSuccess", 10000));
        // The flag after the comma is false for a new purchase; anOwnedProductIsReportedOwned
        // expects true for an owned one.
        assertEquals("coins_100,false", Start.message("OnIAPPurchaseSuccess"));
        Map<String, String> sent = validation("coins_100").fields;
        assertEquals(APP, sent.get("app_id"));
        assertEquals("inapp", sent.get("item_type"));
        assertTrue(Start.hostEvents().toString(),
                Start.hostEvents().contains("device: dialog \"Success\" \"Purchase Successful, Thank you!\" [Ok]"));
        assertEquals("coins_100", event("ri_iap_purchase", 0).getString("productID"));
        assertEquals("valid_from_server", event("ri_validateIapResponse", 0).getString("responseStatus"));
        assertEquals("coins_100", event("ri_iap_purchase_finished", 0).getString("productId"));
        // The purchase is consumed after success, so the store's list is polled for up to 5 s
        // until it is empty.
        assertTrue(Start.runUntil(() -> storePurchases().isEmpty(), 5000));
    }

    @Test
    public void aPurchaseTheServerRejectsFails() throws Exception {
        // A reply of "0" instead of "1" makes validation report the purchase invalid.
        start(replies("{\"is_valid_purchase\": \"0\"}"));
        BillingClient.setUserPays(true);
        UnityWrapper.initiateIAPPurchase("coins_100");

        assertTrue(Start.runUntil("OnIAPPurchaseFailed", 10000));
        assertEquals("coins_100", Start.message("OnIAPPurchaseFailed"));
        assertEquals("invalid_from_server", event("ri_validateIapResponse", 0).getString("responseStatus"));
        assertNull(Start.message("OnIAPPurchaseSuccess"));
    }

    @Test
    public void anOwnedProductIsReportedOwned() throws Exception {
        // Seeded before start so the start-up query finds it already acknowledged.
        BillingClient.setPurchases(INAPP, purchase("coins_100", "token-owned", "", true));
        start(replies(ACCEPTED));
        // Buying only after the app's purchase map holds the product makes the flow see it as
        // owned.
        assertTrue(Start.runUntil(() -> InAppBillingImpl.getPurchases().get("coins_100") != null, 10000));
        UnityWrapper.initiateIAPPurchase("coins_100");

        assertTrue(Start.runUntil("OnIAPPurchaseSuccess", 10000));
        assertEquals("coins_100,true", Start.message("OnIAPPurchaseSuccess"));
        assertTrue(Start.runUntil(() -> storePurchases().isEmpty(), 5000));
    }

    @Test
    public void unknownAndKnownSkusAreReported() throws Exception {
        start(replies(ACCEPTED));
        UnityWrapper.checkIfSkuIsValid("gems_500");
        assertTrue(Start.runUntil("OnReturnFromSkuValidation", 10000));
        assertEquals("gems_500,false", Start.message("OnReturnFromSkuValidation"));

        UnityPlayer.clearSentMessages();
        UnityWrapper.checkIfSkuIsValid("coins_100");
        assertTrue(Start.runUntil("OnReturnFromSkuValidation", 10000));
        assertEquals("coins_100,true", Start.message("OnReturnFromSkuValidation"));
    }

    @Test
    public void atStartUpAPurchaseMadeMeanwhileIsValidatedAcknowledgedAndKeptAndStoredOnesRechecked() throws Exception {
        // Unacknowledged and carrying a developer payload, so the start-up path must validate and
        // acknowledge it, and the payload must reach the server.
        BillingClient.setPurchases(INAPP, purchase("coins_100", "token-paid", "player-7", false));
        // The saved record must exist before initialize() runs, so launch and initialize are split
        // here.
        launch(replies(ACCEPTED));
        // What IapUtil stored at an earlier start when the validation server did not answer.
        Utility.saveData(IapUtil.UNVERIFIED_PURCHASES, "{coins_50@token-old=&app_id=" + APP
                + "&product_id=coins_50&purchase_id=token-old&developer_payload=player-7&item_type=inapp&appVersionIap=20}");
        initialize();

        assertTrue(Start.runUntil(() -> InAppBillingImpl.getPurchases().get("coins_100") != null, 10000));
        Map<String, String> sent = validation("coins_100").fields;
        assertEquals(APP, sent.get("app_id"));
        assertEquals("token-paid", sent.get("purchase_id"));
        assertEquals("player-7", sent.get("developer_payload"));
        assertEquals("inapp", sent.get("item_type"));
        // The seeded purchase was unacknowledged, so this shows the start-up path acknowledged it
        // after validation.
        assertTrue(storePurchases().get(0).isAcknowledged());
        // The stored unverified map empties to "{}" once the old purchase has been sent again.
        assertTrue(Start.runUntil(() -> "{}".equals(Utility.readData(IapUtil.UNVERIFIED_PURCHASES, "")), 5000));
        assertEquals("token-old", validation("coins_50").fields.get("purchase_id"));
    }

    @Test
    public void restoringPendingPurchasesTellsUnity() throws Exception {
        BillingClient.setPurchases(INAPP, purchase("coins_100", "token-paid", "", true));
        launch(replies(ACCEPTED));
        // A purchase from Unity, paid for but not finished.
        IAP.addToPendingList("coins_100", false, null);
        initialize();
        assertTrue(Start.runUntil(() -> InAppBillingImpl.getPurchases().get("coins_100") != null, 10000));

        IAP.restorePendingPurchases();
        // Checked with no wait, so the test expects the message to be sent before
        // restorePendingPurchases returns.
        assertEquals("coins_100,false", Start.message("OnIAPPurchaseSuccess"));
        // The pending entry's saved key is gone once it has been restored.
        assertNull(Utility.readData("pending_coins_100", null));
    }

    /** A replies folder in which only the validation server answers, with that reply; the other servers 404. */
    private File replies(String validation) throws Exception {
        File replies = folder.newFolder();
        // Only this reply file is written, so any other request finds no reply.
        File validate = new File(replies, "mobile-games.example/iap/validate_iap/validate.php");
        validate.getParentFile().mkdirs();
        Files.write(validate.toPath(), validation.getBytes(StandardCharsets.UTF_8));
        return replies;
    }

    private static void start(File replies) throws Exception {
        launch(replies);
        initialize();
    }

    private static void launch(File replies) {
        Start.launch();
        StudioServer.install(replies);
    }

    /** The game's initializeUnity call; returns once billing is ready. */
    private static void initialize() throws Exception {
        UnityWrapper.initializeUnity("buildType=debug&&unity_key=test-game", "level_cap=50");
        // Polls up to 10 s; store() set readiness to false, so this waits for the current start.
        assertTrue(Start.runUntil(InAppBillingImpl::isIsReady, 10000));
    }

    /** An in-app purchase of the store's purchase JSON. */
    private static Purchase purchase(String productId, String token, String payload, boolean acknowledged) throws Exception {
        // The order id is built from the token, for example "GPA.1234-token-paid"; purchaseState 0
        // and an empty signature string complete the JSON the Purchase is built from.
        return new Purchase(new JSONObject().put("orderId", "GPA.1234-" + token).put("packageName", APP)
                .put("productId", productId).put("purchaseState", 0).put("purchaseToken", token)
                .put("developerPayload", payload).put("acknowledged", acknowledged).toString(), "");
    }

    /** The last validation request the server was sent for that product, or null. */
    private static StudioServer.Request validation(String productId) {
        StudioServer.Request found = null;
        for (StudioServer.Request request : StudioServer.requests()) {
            // The loop keeps overwriting found, so the latest matching request wins.
            if (request.url.equals(IapUtil.VALIDATE_IAP_URL) && productId.equals(request.fields.get("product_id"))) found = request;
        }
        return found;
    }

    /** The in-app purchases the store holds, asked for as the app asks. */
    private static List<Purchase> storePurchases() {
        final CompletableFuture<List<Purchase>> owned = new CompletableFuture<>();
        // A separate client with a listener that does nothing, used only to read what the store
        // holds.
        final BillingClient client = BillingClient.newBuilder(RuntimeEnvironment.getApplication())
                .setListener((result, purchases) -> { }).enablePendingPurchases().build();
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // The query is made only once set-up has finished, as the app's own client does.
                client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(INAPP).build(),
                        (queried, purchases) -> owned.complete(purchases));
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        // If the query never answers, join throws after 5 s instead of hanging the test.
        return owned.orTimeout(5, TimeUnit.SECONDS).join();
    }

    /** The parameters of the n-th analytics event with that name logged in this test, waiting up to 5 s for it. */
    private Bundle event(String name, int n) throws InterruptedException {
        Bundle[] found = new Bundle[1];
        // runUntil's result is ignored; the assertNotNull below gives a failure that names the
        // missing event.
        Start.runUntil(() -> {
            List<FirebaseAnalytics.LoggedEvent> events = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).getLoggedEvents();
            int seen = 0;
            for (int i = eventsSeen; i < events.size(); i++) {
                // seen counts matches and only the match where it equals n is kept; with n = 1 the
                // first match is skipped and the second is taken.
                if (events.get(i).name.equals(name) && seen++ == n) found[0] = events.get(i).params;
            }
            return found[0] != null;
        }, 5000);
        assertNotNull(name, found[0]);
        return found[0];
    }
}
