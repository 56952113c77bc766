/*
 * Stand-in for the MailChimp 2.0 API, for running the program and the tests here; it is not the
 * real service. It listens on localhost over HTTPS, answers lists/subscribe, lists/batch-subscribe
 * and lists/member-info, and keeps its lists in memory.
 *
 * Usage: java standin.MailChimpStandIn PORT APIKEY   (run from the project's root)
 *
 * Its certificate is stubs/localhost.p12 (password changeit), made once with:
 *   keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 36500 -dname CN=localhost
 *     -ext SAN=dns:localhost -storetype PKCS12 -keystore stubs/localhost.p12 -storepass changeit
 * A client trusts it with -Djavax.net.ssl.trustStore=stubs/localhost.p12
 * -Djavax.net.ssl.trustStorePassword=changeit.
 */
package standin;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MailChimpStandIn {

    private static final char[] PASSWORD = "changeit".toCharArray();

    static class Email {
        String email;
    }

    /** A subscription, alone or as a batch entry. */
    static class Entry {
        Email email;
        String emailType;
        Map<String, Object> mergeVars;
    }

    static class Request extends Entry {
        String apikey, id;
        Boolean doubleOptin, updateExisting;
        List<Entry> batch;
        List<Email> emails;
    }

    static class Member {
        String email, emailType, status;
        int leid;
        final Map<String, Object> mergeVars = new LinkedHashMap<>();
    }

    static class ApiError extends Exception {
        final int code;
        final String name;

        ApiError(int code, String name, String error) {
            super(error);
            this.code = code;
            this.name = name;
        }
    }

    private final Gson gson = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
    private final String apiKey;
    /** list id to its members by address */
    private final Map<String, Map<String, Member>> lists = new HashMap<>();

    private MailChimpStandIn(String apiKey) {
        this.apiKey = apiKey;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args[1]);
        System.out.println("MailChimp stand-in listening on https://localhost:" + args[0]);
    }

    public static HttpsServer start(int port, String apiKey) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/localhost.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", new MailChimpStandIn(apiKey)::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Object reply;
        int status = 200;
        try (InputStreamReader body = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            Request request = gson.fromJson(body, Request.class);
            if (request == null || !apiKey.equals(request.apikey)) {
                throw new ApiError(104, "Invalid_ApiKey", "Invalid MailChimp API key: " + (request == null ? null : request.apikey));
            }
            if (path.endsWith("/lists/subscribe")) {
                Member member = subscribe(request, request);
                // The real lists/subscribe reply also carries the member's euid; this one gives
                // only email and leid.
                reply = Map.of("email", member.email, "leid", member.leid);
            } else if (path.endsWith("/lists/batch-subscribe")) {
                reply = batchSubscribe(request);
            } else if (path.endsWith("/lists/member-info")) {
                reply = memberInfo(request);
            } else {
                throw new ApiError(-32601, "Invalid_Method", "Unknown method " + path);
            }
        } catch (ApiError e) {
            status = 500;
            reply = Map.of("status", "error", "code", e.code, "name", e.name, "error", e.getMessage());
        }
        byte[] bytes = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Member subscribe(Entry entry, Request options) throws ApiError {
        String listId = options.id;
        // Any list id is created on first use here, whereas the real service rejects an id that
        // names no list.
        Map<String, Member> list = lists.computeIfAbsent(listId, id -> new LinkedHashMap<>());
        Member member = list.get(entry.email.email);
        if (member != null && !Boolean.TRUE.equals(options.updateExisting)) {
            throw new ApiError(214, "List_AlreadySubscribed", entry.email.email + " is already subscribed to list " + listId);
        }
        if (member == null) {
            member = new Member();
            member.email = entry.email.email;
            member.status = Boolean.FALSE.equals(options.doubleOptin) ? "subscribed" : "pending";
            member.leid = list.size() + 1;
            list.put(member.email, member);
        }
        if (entry.emailType != null) {
            member.emailType = entry.emailType;
        }
        if (entry.mergeVars != null) {
            member.mergeVars.putAll(entry.mergeVars);
        }
        Object newEmail = member.mergeVars.remove("new-email");
        if (newEmail != null) {
            list.remove(member.email);
            member.email = newEmail.toString();
            list.put(member.email, member);
        }
        return member;
    }

    private Map<String, Object> batchSubscribe(Request request) {
        List<Object> adds = new ArrayList<>(), updates = new ArrayList<>(), errors = new ArrayList<>();
        for (Entry entry : request.batch) {
            boolean existed = lists.containsKey(request.id) && lists.get(request.id).containsKey(entry.email.email);
            try {
                Member member = subscribe(entry, request);
                (existed ? updates : adds).add(Map.of("email", member.email, "leid", member.leid));
            } catch (ApiError e) {
                errors.add(Map.of("email", entry.email, "code", e.code, "error", e.getMessage()));
            }
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("add_count", adds.size());
        reply.put("adds", adds);
        reply.put("update_count", updates.size());
        reply.put("updates", updates);
        reply.put("error_count", errors.size());
        reply.put("errors", errors);
        return reply;
    }

    private Map<String, Object> memberInfo(Request request) {
        // An unknown list id reads as an empty list here; the real service instead fails the call
        // for a list that does not exist.
        Map<String, Member> list = lists.getOrDefault(request.id, Map.of());
        List<Object> data = new ArrayList<>(), errors = new ArrayList<>();
        for (Email email : request.emails) {
            Member member = list.get(email.email);
            if (member != null) {
                data.add(member);
            } else {
                errors.add(Map.of("email", email, "code", 232, "error", email.email + " is not subscribed to list " + request.id));
            }
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("success_count", data.size());
        reply.put("error_count", errors.size());
        reply.put("data", data);
        reply.put("errors", errors);
        return reply;
    }
}
