// Stand-in for the servers the app talks to (not to be had here), on this machine:
// (1) the account and payment API under /APICall/ (form posts in, JSON out), keeping users, tokens
//     and orders in memory; a purchase counts only once markPurchased says so;
// (2) the recitation audio host: files under /Script/ and /Translation/ are served from a folder.
// The app reaches (1) through R.string.app_url and (2) through the JVM's http.proxyHost/proxyPort.
// By hand: java -cp target/classes stubserver.StubServer PORT AUDIO_FOLDER
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class StubServer {

    static class User {
        String id, email, name, password, contact;
    }

    private final HttpServer server;
    private final File audioFolder;
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<String, String[]> products = new HashMap<>();
    private final Set<String> purchases = new HashSet<>();
    public final Map<String, Map<String, String>> orders = new LinkedHashMap<>();

    public StubServer(int port, File audioFolder) throws IOException {
        this.audioFolder = audioFolder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        StubServer stub = new StubServer(Integer.parseInt(args[0]), new File(args[1]));
        stub.addProduct("com.zenlator.quranaya.remove_ads", "Remove Ads", "200");
        System.out.println("Serving on port " + args[0]);
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void addProduct(String identifier, String name, String price) {
        products.put(identifier, new String[]{String.valueOf(products.size() + 1), name, price});
    }

    /** Records that the user of this email address has paid for the product. */
    public synchronized void markPurchased(String email, String identifier) {
        purchases.add(email + "\n" + identifier);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/APICall/")) {
                byte[] body = exchange.getRequestBody().readAllBytes();
                String json = api(path.substring("/APICall/".length()), form(new String(body, StandardCharsets.UTF_8)));
                send(exchange, json == null ? 404 : 200, json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8));
            } else {
                File file = new File(audioFolder, path);
                boolean inside = file.getCanonicalPath().startsWith(audioFolder.getCanonicalPath() + File.separator);
                if (inside && file.isFile()) {
                    send(exchange, 200, Files.readAllBytes(file.toPath()));
                } else {
                    send(exchange, 404, new byte[0]);
                }
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private synchronized String api(String call, Map<String, String> in) {
        switch (call) {
            case "CheckUserName": {
                if (users.containsKey(in.get("name"))) return status(false, "Email Already exists.");
                for (User user : users.values()) {
                    if (user.contact.equals(in.get("contact"))) return status(false, "Contact Already exists.");
                }
                return status(true, "User can sign up.");
            }
            case "CreateUser": {
                if (users.containsKey(in.get("email"))) return status(false, "Email Already exists.");
                User user = new User();
                user.id = String.valueOf(users.size() + 1);
                user.email = in.get("email");
                user.name = URLDecoder.decode(in.get("name"), StandardCharsets.UTF_8);
                user.password = in.get("password");
                user.contact = in.get("contact");
                users.put(user.email, user);
                return status(true, "User created.");
            }
            case "UpdateUserPassword": {
                User user = users.get(in.get("name"));
                if (user == null) return status(false, "No such user.");
                user.password = in.get("password");
                return status(true, "Password updated.");
            }
            case "getToken": {
                User user = users.get(in.get("username"));
                if (user == null || !user.password.equals(in.get("password"))) {
                    return status(false, "Invalid user name or password.");
                }
                String token = UUID.randomUUID().toString();
                tokens.put(token, user);
                return json("status", "Success", "details", token, "user_id", user.id);
            }
        }
        User user = tokens.get(in.get("token"));
        if (user == null) return status(false, "Invalid token.");
        switch (call) {
            case "getProductDetailsWithIdentifier": {
                String[] product = products.get(in.get("pidf"));
                if (product == null) return status(false, "No such product.");
                return json("id", product[0], "product_name", product[1], "product_price", product[2],
                        "product_image", "images/" + product[0] + ".png", "product_description", product[1]);
            }
            case "CheckUserPurchases":
                return purchases.contains(user.email + "\n" + in.get("identifier"))
                        ? status(true, "Purchased.") : status(false, "Not Purchased.");
            case "EasyPaisaService": {
                Map<String, String> order = new LinkedHashMap<>(in);
                order.put("user", user.email);
                orders.put(in.get("orderId"), order);
                if (!"OTC".equals(in.get("PaymentType"))) {
                    return json("responseCode", "0000", "orderId", in.get("orderId"));
                }
                long now = System.currentTimeMillis();
                Date expiry = new Date(now + 3L * 24 * 60 * 60 * 1000);
                return json("responseCode", "0000", "orderId", in.get("orderId"),
                        "paymentToken", String.valueOf(10000000 + Math.abs(UUID.randomUUID().hashCode() % 90000000)),
                        "storeId", "1", "transactionDateTime", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(now)),
                        "paymentTokenExiryDateTime", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(expiry),
                        "paymentTokenExiryDateTimeEditted", new SimpleDateFormat("d MMMM yyyy, h:mm a").format(expiry));
            }
        }
        return null;
    }

    private static String status(boolean success, String details) {
        return json("status", success ? "Success" : "Failure", "details", details);
    }

    private static String json(String... keysAndValues) {
        StringBuilder out = new StringBuilder("{");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            out.append(i == 0 ? "" : ",").append(quote(keysAndValues[i])).append(':').append(quote(keysAndValues[i + 1]));
        }
        return out.append('}').toString();
    }

    private static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : String.valueOf(text).toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < ' ') out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }
}
