// Stand-in for the venue data server that DataApi, ApiClientFactory, VenueApi and VenueAssetApi
// call (/auth/token, api/venue/..., api/sync/app). Serves the made-up venues under its data folder
// on 127.0.0.1: java venueserver.VenueServer [port, default 8765] [data folder].
package venueserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Every request runs on the cached thread pool through handle, so the issued tokens and the
 * received-item count are touched from several threads at once, which is why they live in a
 * concurrent set and an atomic counter.
 */
public class VenueServer {
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File dataDir;
    /**
     * Access tokens handed out by issueToken, held only in memory, so they stop working once the
     * server restarts; handle checks every /api/ request against this set.
     */
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    /**
     * Grows by the size of the data array of each api/sync/app request.
     */
    private final AtomicInteger receivedItems = new AtomicInteger();
    private final SecureRandom random = new SecureRandom();

    private VenueServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        // Bound to the loopback address only, so other machines cannot connect; a backlog of 0
        // lets the system choose its default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // One context for "/" sends every path to handle, which does its own routing by path.
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    /** Starts serving dataDir on 127.0.0.1:port (0 picks a free port, see getPort()). */
    public static VenueServer start(int port, File dataDir) throws IOException {
        VenueServer venueServer = new VenueServer(port, dataDir);
        venueServer.server.start();
        return venueServer;
    }

    public void stop() {
        // stop(0) closes at once without waiting for open exchanges, and shutdownNow then
        // interrupts handler threads that are still running.
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Telemetry items received through api/sync/app so far. */
    public int getReceivedItemCount() {
        return receivedItems.get();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File dir = new File(args.length > 1 ? args[1] : "stubs/venue-server/data");
        VenueServer venueServer = start(port, dir);
        System.out.println("Venue server stand-in on http://127.0.0.1:" + venueServer.getPort() + "/ serving " + dir.getAbsolutePath());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/auth/token")) {
                issueToken(ex);
            } else if (path.startsWith("/images/") && path.endsWith(".png")) {
                // substring drops the 8 characters of "/images/" and the 4 of ".png", so
                // /images/gate/a1.png gives the name "gate/a1", which only picks the colour.
                send(ex, 200, "image/png", png(path.substring(8, path.length() - 4)));
            } else if (!path.startsWith("/api/")) {
                sendJson(ex, 404, "{\"error\":\"not found\"}");
            } else if (!tokens.contains(bearer(ex))) {
                sendJson(ex, 401, "{\"error\":\"unauthorized\"}");
            } else if (path.equals("/api/sync/app")) {
                // The body must be a JSON object with a "data" array; any other body throws and
                // the catch below answers 500.
                JsonArray items = JsonParser.parseReader(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8))
                        .getAsJsonObject().getAsJsonArray("data");
                receivedItems.addAndGet(items.size());
                sendJson(ex, 200, "{\"result\":\"success\"}");
            } else {
                // Any other /api/ path is read as a venue path: /api/venue/geo/abc.json splits
                // into [geo, abc.json].
                serveVenue(ex, path.substring("/api/venue/".length()).split("/"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A response code of -1 means no headers were sent yet; once they are, a second status
            // cannot be sent, so the error is only printed.
            if (ex.getResponseCode() == -1) {
                sendJson(ex, 500, "{\"error\":\"server error\"}");
            }
        } finally {
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + ex.getResponseCode());
            // Closing in finally ends the exchange on every branch, including after an exception.
            ex.close();
        }
    }

    // POST /auth/token: Basic client id/secret header and form grant_type=password, username, password.
    private void issueToken(HttpExchange ex) throws IOException {
        Properties auth = load(new File(dataDir, "auth.properties"));
        Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String basic = ex.getRequestHeaders().getFirst("Authorization");
        String client = auth.getProperty("client_id") + ":" + auth.getProperty("client_secret");
        // The client id and secret are matched as the exact Basic header text, so a differently
        // encoded but equal pair is refused.
        String expectedBasic = "Basic " + Base64.getEncoder().encodeToString(client.getBytes(StandardCharsets.ISO_8859_1));
        if (expectedBasic.equals(basic)
                && "password".equals(form.get("grant_type"))
                && auth.getProperty("username").equals(form.get("username"))
                && auth.getProperty("password").equals(form.get("password"))) {
            // 24 random bytes become 32 URL-safe Base64 characters with no padding, none of which
            // need escaping in the JSON below.
            byte[] bytes = new byte[24];
            random.nextBytes(bytes);
            String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
            tokens.add(token);
            sendJson(ex, 200, "{\"access_token\":\"" + token + "\"}");
        } else {
            sendJson(ex, 401, "{\"error\":\"invalid_grant\"}");
        }
    }

    // p is the path after api/venue/: {code}/{what}, geo/{code}.json, section/{code},
    // generated_assets/{code}/offline_data/{version.json|current_data.zip}
    private void serveVenue(HttpExchange ex, String[] p) throws IOException {
        String code;
        String file;
        // Whether this request may get the short "unchanged" reply instead of the file.
        boolean delta = true;
        if (p.length == 2 && p[0].equals("geo") && p[1].endsWith(".json")) {
            // Strips the 5 characters of ".json": geo/abc.json gives venue abc and its file
            // geo.json.
            code = p[1].substring(0, p[1].length() - 5);
            file = "geo.json";
        } else if (p.length == 2 && p[0].equals("section")) {
            code = p[1];
            file = "sections.json";
        } else if (p.length == 4 && p[0].equals("generated_assets") && p[2].equals("offline_data")) {
            code = p[1];
            file = p[3];
            // Offline data is always sent in full, never as a delta reply.
            delta = false;
        } else if (p.length == 2) {
            code = p[0];
            file = p[1] + ".json";
            // For example abc/levels reads venues/abc/levels.json with the delta check, while
            // abc/info and abc/config are always sent in full.
            delta = !p[1].equals("info") && !p[1].equals("config");
        } else {
            sendJson(ex, 404, "{\"error\":\"not found\"}");
            return;
        }
        File venueDir = new File(new File(dataDir, "venues"), code);
        // The archive is built from the engine folder on each request rather than read from a
        // stored file.
        if (file.equals("current_data.zip")) {
            File engineDir = new File(venueDir, "engine");
            if (engineDir.isDirectory()) {
                send(ex, 200, "application/zip", zip(engineDir));
            } else {
                sendJson(ex, 404, "{\"error\":\"no offline data\"}");
            }
            return;
        }
        File target = new File(venueDir, file);
        // venue.properties holds the change time and is refused by name, so a generated_assets
        // path naming it also gets 404.
        if (!target.isFile() || file.equals("venue.properties")) {
            sendJson(ex, 404, "{\"error\":\"not found\"}");
            return;
        }
        if (delta) {
            // The client sends what it stored last time: at or after the venue's change time it
            // keeps its data, before it (or 0 on a first load) it gets the full data.
            long updatedAt = Long.parseLong(load(new File(venueDir, "venue.properties")).getProperty("updated_at").trim());
            String since = parseForm(ex.getRequestURI().getRawQuery()).get("filter_delta_dt");
            // With updated_at 1000, filter_delta_dt=1000 or 1500 gets only latest_at, while 999 or
            // no parameter gets the whole file.
            if (since != null && Long.parseLong(since) >= updatedAt) {
                sendJson(ex, 200, "{\"latest_at\":" + updatedAt + "}");
                return;
            }
        }
        // Icon and image URLs in the data are written as {base}images/...; {base} becomes this server.
        String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
        sendJson(ex, 200, new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8).replace("{base}", base));
    }

    private static String bearer(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        // Drops the 7 characters of "Bearer "; any other scheme yields "".
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : "";
    }

    // A small solid square whose colour follows the name, so each icon differs.
    private static byte[] png(String name) throws IOException {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        // The low 8 bits of the hash give 0 to 255, divided by 255 into a hue from 0 to 1, so the
        // same name always gets the same colour.
        g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.6f, 0.9f));
        g.fillRect(0, 0, 32, 32);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // Zips the folder's files with paths relative to it.
    private static byte[] zip(File dir) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(out)) {
            List<File> files = new ArrayList<>();
            collect(dir, files);
            for (File f : files) {
                // Entry names are relative to the folder with '/' separators, so engine/maps/a.bin
                // is stored as maps/a.bin on any platform.
                String name = dir.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
                zos.putNextEntry(new ZipEntry(name));
                zos.write(Files.readAllBytes(f.toPath()));
                zos.closeEntry();
            }
        }
        // The bytes are taken only after try-with-resources has closed the stream, which writes
        // the archive's closing directory; taking them inside the block would give an incomplete
        // zip.
        return out.toByteArray();
    }

    private static void collect(File dir, List<File> files) {
        File[] children = dir.listFiles();
        List<File> sorted = new ArrayList<>();
        Collections.addAll(sorted, children);
        // Sorting fixes the entry order, so the same folder gives the same archive each time.
        Collections.sort(sorted);
        for (File f : sorted) {
            if (f.isDirectory()) {
                collect(f, files);
            } else {
                files.add(f);
            }
        }
    }

    private static Map<String, String> parseForm(String text) throws IOException {
        Map<String, String> result = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return result;
        }
        for (String pair : text.split("&")) {
            // A pair with no '=' keeps an empty value ("x=1&y" gives x=1 and y=""), a repeated key
            // keeps its last value, and URLDecoder turns '+' into a space.
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            result.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return result;
    }

    private static Properties load(File file) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        return properties;
    }

    private static void sendJson(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        // The exact length is sent up front; a body of 0 bytes makes HttpServer switch to chunked
        // encoding, which still ends properly when the stream below is closed.
        ex.sendResponseHeaders(status, body.length);
        // Closing the response stream completes the response, after which the exchange cannot be
        // written to again.
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
