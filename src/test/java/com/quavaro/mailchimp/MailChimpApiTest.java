/*
 * Starts one MailChimpStandIn HTTPS server for the class, on the port in the standin.port system
 * property and accepting only the key of the Guice-provided "Authorized" config, and drives it
 * through one shared MailChimpApi from the same injector. Members stay in memory until
 * stopStandIn, so tests that subscribe through api each use their own list id. printed captures
 * console output, where the member-info reply is read, and api builds extra clients with a chosen
 * subdomain or key for failure paths.
 */
package com.quavaro.mailchimp;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.name.Names;
import com.quavaro.mailchimp.config.GsonInstanceHolder;
import com.quavaro.mailchimp.config.MailChimpConfig;
import com.quavaro.mailchimp.config.MailChimpConfigModule;
import com.quavaro.mailchimp.exeptions.MailChimpException;
import com.quavaro.mailchimp.model.BatchSubscription;
import com.quavaro.mailchimp.model.InfoRequest;
import com.quavaro.mailchimp.model.Subscription;
import com.sun.net.httpserver.HttpsServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import standin.MailChimpStandIn;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.stream.IntStream;

import static org.junit.Assert.*;

/**
 * Each job against the MailChimp stand-in (stubs/), joined with Guice as Application joins it.
 */
public class MailChimpApiTest {

    private static final Gson gson = GsonInstanceHolder.getGsonInstance();
    private static HttpsServer standIn;
    private static MailChimpConfig config;
    private static MailChimpApi api;

    @BeforeClass
    public static void startStandIn() throws Exception {
        Injector injector = Guice.createInjector(new MailChimpConfigModule(), new AbstractModule() {
            @Override
            protected void configure() {
                // Binding the holder's shared Gson makes the injected MailChimpApi serialize with
                // the same naming policy the tests use for their own toJson checks.
                bind(Gson.class).toInstance(gson);
            }
        });
        config = injector.getInstance(Key.get(MailChimpConfig.class, Names.named("Authorized")));
        api = injector.getInstance(MailChimpApi.class);
        // standin.port must be set: Integer.getInteger gives null otherwise, and unboxing it for
        // start throws NullPointerException before any test runs.
        standIn = MailChimpStandIn.start(Integer.getInteger("standin.port"), config.getApiKey());
    }

    @AfterClass
    public static void stopStandIn() {
        standIn.stop(0);
    }

    /** What call prints to System.out, where isMember prints the member-info reply. */
    private static String printed(ThrowingRunnable call) throws Throwable {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            call.run();
        } finally {
            // Restored in finally so a failing call does not leave System.out captured for later
            // tests.
            System.setOut(out);
        }
        return buffer.toString(StandardCharsets.UTF_8).trim();
    }

    private static MailChimpApi api(String subdomain, String apiKey) {
        return new MailChimpApi(gson, new MailChimpConfig() {
            public String getApiKey() { return apiKey; }
            public String getSubdomain() { return subdomain; }
            public int getConnTimeout() { return config.getConnTimeout(); }
        });
    }

    @Test
    public void applicationSubscribesItsAddressAndFindsItAMember() throws Throwable {
        String[] lines = printed(() -> Application.main(new String[0])).split("\\R");
        // The last printed line must be true; \R splits on any line break, so \r\n endings also
        // work.
        assertEquals("true", lines[lines.length - 1]);
    }

    @Test
    public void subscribeStoresLanguageDateAndLocation() throws Throwable {
        Subscription subscription = new Subscription("list-subscribe", "new@example.com");
        subscription.setLang("fr");
        // Calendar months count from zero, so (1990, 2, 4) is 4 March, read back below as
        // 1990-03-04.
        subscription.putMergeVar("BIRTHDAY", new GregorianCalendar(1990, 2, 4).getTime());
        subscription.setLocation(48.5, 2.25);
        // leid is 1 because the server numbers a new member as list size + 1 and list-subscribe
        // starts empty.
        assertTrue(api.subscribe(subscription).contains("\"leid\":1"));

        String reply = printed(() -> assertTrue(api.isMember(new InfoRequest("list-subscribe", "new@example.com"))));
        // The server writes stored Member objects with the underscore naming policy, so mergeVars
        // arrives as merge_vars.
        JsonObject mergeVars = JsonParser.parseString(reply).getAsJsonObject().getAsJsonArray("data")
                .get(0).getAsJsonObject().getAsJsonObject("merge_vars");
        assertEquals("fr", mergeVars.get("mc_language").getAsString());
        assertEquals("1990-03-04", mergeVars.get("BIRTHDAY").getAsString());
        assertEquals(48.5, mergeVars.getAsJsonObject("mc_location").get("latitude").getAsDouble(), 0);
        assertEquals(2.25, mergeVars.getAsJsonObject("mc_location").get("longitude").getAsDouble(), 0);
    }

    @Test
    public void dateMergeVarsKeepTheirDayAcrossThreads() {
        // No server call: 100,000 parallel serializations with days cycling through 1 to 28 (i =
        // 30 gives 2000-01-03) check that each thread's date keeps its own day.
        assertTrue(IntStream.range(0, 100_000).parallel().allMatch(i -> {
            Subscription subscription = new Subscription("day@example.com");
            subscription.putMergeVar("DAY", new GregorianCalendar(2000, 0, 1 + i % 28).getTime());
            return gson.toJson(subscription).contains(String.format("\"DAY\":\"2000-01-%02d\"", 1 + i % 28));
        }));
    }

    @Test
    public void batchSubscribeAddsEveryEntry() throws Exception {
        BatchSubscription batch = new BatchSubscription("list-batch");
        batch.addSubscription("one@example.com", Collections.singletonMap("FNAME", "One"));
        batch.addSubscription(new Subscription("two@example.com"));
        // Both addresses are new to list-batch, so the server counts them as adds, not updates.
        assertTrue(api.batchSubscribe(batch).contains("\"add_count\":2"));
        assertTrue(api.isMember(new InfoRequest("list-batch", "one@example.com", "two@example.com")));
    }

    @Test
    public void isMemberNeedsEveryAddressAndHoldsForNone() throws Exception {
        api.subscribe(new Subscription("list-info", "member@example.com"));
        // One unknown address must make isMember false even though the other is subscribed.
        assertFalse(api.isMember(new InfoRequest("list-info", "member@example.com", "stranger@example.com")));
        assertTrue(api.isMember(new InfoRequest("list-info")));
    }

    @Test
    public void failuresReachTheCaller() throws Exception {
        // A key other than the configured one fails the server's check with a 500 reply carrying
        // code 104; the test expects subscribe to return that body rather than throw.
        String reply = api(config.getSubdomain(), "ffffffffffffffffffffffffffffffff-us1")
                .subscribe(new Subscription("list-fail", "a@example.com"));
        assertTrue(reply, reply.contains("\"code\":104"));

        int closedPort;
        // Port 0 takes a free port; closing the socket at once leaves nothing listening there, so
        // the connection fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try {
            api("localhost:" + closedPort + "/", config.getApiKey()).subscribe(new Subscription("list-fail", "a@example.com"));
            fail("no MailChimpException");
        } catch (MailChimpException expected) {
            // nothing listens there
        }
    }

    @Test
    public void updateExistingMovesAMemberToItsNewEmail() throws Exception {
        api.subscribe(new Subscription("list-move", "old@example.com"));
        Subscription move = new Subscription("list-move", "old@example.com");
        move.setNewEmail("moved@example.com");
        // The test expects this null to leave the earlier new address in force, as the assertions
        // below require the move.
        move.setNewEmail(null);
        move.setUpdateExisting(true);
        api.subscribe(move);
        // The server removes the new-email merge var and re-keys the member under it, so only the
        // new address is found.
        assertTrue(api.isMember(new InfoRequest("list-move", "moved@example.com")));
        assertFalse(api.isMember(new InfoRequest("list-move", "old@example.com")));
    }
}
