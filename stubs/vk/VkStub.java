/*
 * Stand-in for VK's servers (api.vk.com and oauth.vk.com), which can't be had here. An HTTPS server
 * on 127.0.0.1:443 answering from a data file that its caller hands it (see sample.tsv); the test JVM
 * reaches it through jdk.net.hosts.file (stubs/vk/hosts) and a trust store that make-cert.sh makes.
 */
package vk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class VkStub {

    private static HttpsServer server;
    /** Rows of the data file, tab-separated, each starting with "user" or "audio". */
    private static final List<String[]> users = new ArrayList<>();
    private static final List<String[]> audios = new ArrayList<>();

    public static synchronized void start(String dataFile) throws Exception {
        users.clear();
        audios.clear();
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            String[] row = line.split("\t", -1);
            if (row[0].equals("user")) users.add(row);
            else if (row[0].equals("audio")) audios.add(row);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("target/vk-stub.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/method/", VkStub::api);
        server.createContext("/token", VkStub::token);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** POST /method/NAME with a form holding access_token. */
    private static void api(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestURI().getPath().substring("/method/".length());
        // Only the form in the request body is read, so an access_token passed in the query
        // string, which VK's API accepts, is not found here, and every other parameter, such as v,
        // user_ids, count or offset, is ignored.
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String[] user = find(6, form.get("access_token"));
        String answer;
        if (!method.equals("audio.get") && !method.equals("users.get")) {
            answer = error(3, "Unknown method passed");
        } else if (user == null) {
            answer = error(5, "User authorization failed: invalid access_token");
        } else if (method.equals("users.get")) {
            // The token's own user is always returned, whatever user_ids asks for, whereas VK's
            // users.get returns the users it names.
            answer = "{\"response\":[{\"id\":" + user[1] + ",\"first_name\":" + quote(user[2]) + ",\"last_name\":" + quote(user[3]) + "}]}";
        } else {
            StringBuilder items = new StringBuilder();
            int count = 0;
            for (String[] audio : audios) {
                if (!audio[1].equals(user[1])) continue;
                items.append(count++ > 0 ? "," : "").append("{\"id\":").append(audio[2]).append(",\"owner_id\":").append(audio[1])
                        .append(",\"artist\":").append(quote(audio[3])).append(",\"title\":").append(quote(audio[4]))
                        .append(",\"duration\":").append(audio[5]).append(",\"url\":").append(quote(audio[6])).append('}');
            }
            answer = "{\"response\":{\"count\":" + count + ",\"items\":[" + items + "]}}";
        }
        send(exchange, 200, answer);
    }

    /** GET /token?grant_type=password&username=..&password=..[&code=..][&force_sms=1] */
    private static void token(HttpExchange exchange) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String[] user = find(4, query.get("username"));
        if (user == null || !user[5].equals(query.get("password"))) {
            send(exchange, 401, "{\"error\":\"invalid_client\",\"error_description\":\"Username or password is incorrect\"}");
        } else if (user.length > 7 && query.get("code") == null) {
            String phoneMask = user[9].isEmpty() ? "" : ",\"phone_mask\":" + quote(user[9]);
            send(exchange, 401, "{\"error\":\"need_validation\",\"validation_type\":" + quote(user[8]) + phoneMask + "}");
        } else if (user.length > 7 && !user[7].equals(query.get("code"))) {
            send(exchange, 401, "{\"error\":\"invalid_request\",\"error_description\":\"Wrong code\"}");
        } else {
            send(exchange, 200, "{\"access_token\":" + quote(user[6]) + ",\"expires_in\":0,\"user_id\":" + user[1] + "}");
        }
    }

    /** The user whose column holds the value: 4 the login, 6 the access token. */
    private static String[] find(int column, String value) {
        for (String[] user : users) {
            if (user[column].equals(value)) return user;
        }
        return null;
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> values = new HashMap<>();
        if (form == null) return values;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static String error(int code, String message) {
        return "{\"error\":{\"error_code\":" + code + ",\"error_msg\":" + quote(message) + "}}";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
