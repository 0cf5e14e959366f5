// Stand-in for the servers the SDK calls by URL (settings, release check, ANR reports, bid
// endpoints, public IP): one HTTP server on 127.0.0.1 that answers from what each request sends and
// from the JSON data files beside this class. start() routes every https:// URL of this process to
// it; the SDK keeps its own URLs.
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public final class LocalServer {
    private static final String PORT_PROPERTY = "localserver.port";
    private static HttpServer server;

    /** Each request as "METHOD host/path?query", in arrival order. */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** Bundle ids whose settings were answered with 304 Not Modified. */
    public static final List<String> notModified = Collections.synchronizedList(new ArrayList<>());
    /** Bodies of the ANR reports received. */
    public static final List<String> reports = Collections.synchronizedList(new ArrayList<>());

    private LocalServer() {
    }

    /**
     * Starts the server once in this process and routes https:// URLs to it. Returns its port.
     */
    public static synchronized int start() throws IOException {
        String running = System.getProperty(PORT_PROPERTY);
        if (running != null) return Integer.parseInt(running);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", LocalServer::handle);
        server.start();
        int port = server.getAddress().getPort();
        URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new Redirect(port) : null);
        System.setProperty(PORT_PROPERTY, String.valueOf(port));
        return port;
    }

    /** Sends https://host/path to http://127.0.0.1:port/host/path. */
    private static final class Redirect extends URLStreamHandler {
        private final int port;

        Redirect(int port) {
            this.port = port;
        }

        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            return new URL("http", "127.0.0.1", port, "/" + url.getHost() + url.getFile()).openConnection();
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String host = path.length() > 1 ? path.substring(1).split("/", 2)[0] : "";
        requests.add(exchange.getRequestMethod() + " " + path.substring(1) + (query == null ? "" : "?" + query));
        byte[] body = readAll(exchange.getRequestBody());
        try {
            if (host.equals("settings.example")) {
                settings(exchange, query);
            } else if (host.equals("reports.example")) {
                reports.add(new String(body, StandardCharsets.UTF_8));
                send(exchange, 200, "{}");
            } else if (host.equals("api.github.com")) {
                // Every path on this host, whatever repository or endpoint it names, gets the same
                // release.json file, unlike the real GitHub API, which answers by path.
                sendResource(exchange, "release.json");
            } else if (host.equals("api.ipify.org")) {
                // This answers with the address the connection came from, which is the loopback
                // address, unlike the public ipify service, which returns the caller's public IP.
                send(exchange, 200, exchange.getRemoteAddress().getAddress().getHostAddress());
            } else if (exchange.getRequestMethod().equals("POST") && body.length > 0) {
                // Every parseable request gets a bid one cent above its floor, whereas a real
                // OpenRTB bidder may answer with no bid.
                bid(exchange, host, new JSONObject(new String(body, StandardCharsets.UTF_8)));
            } else if (exchange.getRequestMethod().equals("GET")) {
                // Win and loss notices, and anything else that only needs an answer.
                send(exchange, 200, "");
            } else {
                send(exchange, 404, "");
            }
        } catch (Exception e) {
            send(exchange, 500, e.toString());
        }
    }

    /** Settings of the app whose bundle id the request names, with Last-Modified / 304. */
    private static void settings(HttpExchange exchange, String query) throws IOException {
        String bundle = parameter(query, "bundle");
        URL file = LocalServer.class.getResource("settings/" + bundle + ".json");
        if (file == null) {
            send(exchange, 404, "");
            return;
        }
        URLConnection connection = file.openConnection();
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String modified = format.format(new Date(connection.getLastModified() / 1000 * 1000));
        if (modified.equals(exchange.getRequestHeaders().getFirst("If-Modified-Since"))) {
            notModified.add(bundle);
            exchange.sendResponseHeaders(304, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().add("Last-Modified", modified);
        try (InputStream in = connection.getInputStream()) {
            send(exchange, 200, new String(readAll(in), StandardCharsets.UTF_8));
        }
    }

    /** One bid for the first impression of an OpenRTB request, one cent above its floor. */
    private static void bid(HttpExchange exchange, String host, JSONObject request)
            throws IOException, JSONException {
        JSONObject imp = request.getJSONArray("imp").getJSONObject(0);
        double price = imp.optDouble("bidfloor", 0.0) + 0.01;
        String id = UUID.randomUUID().toString();
        JSONObject bid = new JSONObject()
                .put("id", id)
                .put("impid", imp.optString("id"))
                .put("price", price)
                .put("adm", "markup-" + id)
                .put("nurl", "https://" + host + "/win?price=${AUCTION_PRICE}")
                .put("lurl", "https://" + host + "/loss?reason=${AUCTION_LOSS}");
        JSONObject response = new JSONObject()
                .put("id", request.optString("id"))
                .put("bidid", id)
                .put("cur", "USD")
                .put("seatbid", new JSONArray().put(new JSONObject()
                        .put("seat", host)
                        .put("bid", new JSONArray().put(bid))));
        send(exchange, 200, response.toString());
    }

    private static void sendResource(HttpExchange exchange, String name) throws IOException {
        try (InputStream in = LocalServer.class.getResourceAsStream(name)) {
            if (in == null) send(exchange, 404, "");
            else send(exchange, 200, new String(readAll(in), StandardCharsets.UTF_8));
        }
    }

    private static String parameter(String query, String name) {
        if (query == null) return "";
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
        }
        return "";
    }

    private static void send(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
