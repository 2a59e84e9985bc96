// Stand-in for the publisher's servers (outside code, a game's servers): one small HTTP server on
// loopback that answers the version check, the EULA update, the item lists, the payment check and
// web store, and the point rescue, each from what the run or a test gave it. Routing (beside it)
// sends the code's own .example URLs here. It is a billing service, so nothing is paid unless a
// test's own call records a payment.
package example.publisher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class PublisherServer {
    private final HttpServer server;

    private int latestVersionCode = -1;
    private String storeUrl = "";
    private boolean updateRequired;
    private int eulaVersion = -1;
    private String eulaText = "";
    private final Map<String, String> itemLists = new HashMap<>();
    private final Map<String, Integer> pendingPoints = new HashMap<>();
    private final Map<String, String> pendingItems = new HashMap<>();
    private final Map<String, String> downloadContent = new HashMap<>();
    private final Map<String, Integer> rescueCodes = new HashMap<>();

    private PublisherServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        Routing.install(server.getAddress().getPort());
    }

    /** Starts a new server on a free loopback port and points the code's .example hosts at it. */
    public static PublisherServer start() {
        try {
            return new PublisherServer();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    /** A newer version on the store: required updates answer "T<url>", optional ones "F<url>". */
    public synchronized void setLatestVersion(int versionCode, String url, boolean required) {
        latestVersionCode = versionCode;
        storeUrl = url;
        updateRequired = required;
    }

    public synchronized void setEula(int version, String text) {
        eulaVersion = version;
        eulaText = text;
    }

    /** The item list of a package: "code=price=point" entries joined by ",". */
    public synchronized void setItems(String packageName, String list) {
        itemLists.put(packageName, list);
    }

    /**
     * Records a payment of the web store: the next payment check of that user returns its points
     * and items once; the download content ("DATAOK1...") stays the user's from then on.
     */
    public synchronized void pay(String packageName, String userId, int points, String dataOk1, String dataOk2) {
        String key = packageName + "/" + userId;
        pendingPoints.merge(key, points, Integer::sum);
        if (dataOk1 != null) {
            downloadContent.put(key, dataOk1);
        }
        if (dataOk2 != null) {
            pendingItems.put(key, dataOk2);
        }
    }

    public synchronized void setRescueCode(String code, int points) {
        rescueCodes.put(code, points);
    }

    private synchronized String answer(String path, Map<String, String> p) {
        switch (path) {
            case "/smartphone_app_management/ver_check.php":
                if (latestVersionCode > parseInt(p.get("current_versioncode"))) {
                    return (updateRequired ? "T" : "F") + storeUrl;
                }
                return "SAME";
            case "/eula/get_eula.php":
                if (eulaVersion > parseInt(p.get("eula_ver"))) {
                    return "eulaver=" + eulaVersion + "\n" + eulaText;
                }
                return "";
            case "/app/item/getitemlist.php":
                return itemLists.getOrDefault(p.get("pname"), "ERR");
            case "/app/item/paymentcheck.php": {
                String key = p.get("pname") + "/" + p.get("u_id");
                Integer points = pendingPoints.remove(key);
                String reply = String.valueOf(points == null ? 0 : points);
                if (downloadContent.containsKey(key)) {
                    reply += ":" + downloadContent.get(key);
                }
                String items = pendingItems.remove(key);
                return items == null ? reply : reply + ":" + items;
            }
            case "/app/item/store.php":
                return "<html><body>store: " + p.get("item_code") + "</body></html>";
            case "/link/ios/point_rescue.php":
            case "/link/ios/point_rescue_test.php": {
                Integer points = rescueCodes.get(p.get("rand_txt"));
                return points == null ? "err" : String.valueOf(points);
            }
            default:
                return null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
        params.putAll(parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
        String body = answer(exchange.getRequestURI().getPath(), params);
        byte[] bytes = (body == null ? "not found" : body).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> map = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return map;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
