// Stand-in for the YouTube Data API's search and playlists and the timedtext caption track list:
// HTTPS on 127.0.0.1:443 with the build's key, answering from stubs/catalog.txt (or the path given).
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;
import javax.net.ssl.SSLContext;

public class YouTubeStub {
    static List<String[]> catalog = new ArrayList<>();
    /**
     * "relevance" ties every pair, so the stable sort keeps the catalog's row order; the real API
     * ranks results by its own relevance.
     */
    static Map<String, Comparator<String[]>> orders = Map.of("relevance", (a, b) -> 0,
            "date", Comparator.comparing((String[] v) -> v[3]).reversed(), "title", Comparator.comparing(v -> v[2]),
            "viewCount", Comparator.comparing((String[] v) -> Long.valueOf(v[5])).reversed());
    static Map<String, int[]> durations = Map.of("any", new int[] {0, 1 << 30}, "short", new int[] {0, 240},
            "medium", new int[] {240, 1201}, "long", new int[] {1201, 1 << 30});

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Path.of(args.length > 0 ? args[0] : "stubs/catalog.txt")))
            catalog.add(line.split("\\|", -1));
        System.setProperty("javax.net.ssl.keyStore", "target/stub.p12");
        System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", YouTubeStub::handle);
        server.start();
    }

    static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery(), path = exchange.getRequestURI().getPath(), body;
        for (String pair : query == null ? new String[0] : query.split("&"))
            q.put(pair.replaceAll("=.*", ""), URLDecoder.decode(pair.replaceAll("^[^=]*=?", ""), "UTF-8"));
        String order = q.getOrDefault("order", "relevance"), duration = q.getOrDefault("videoDuration", "any");
        int max = Integer.parseInt(q.getOrDefault("maxResults", "5")), status = 200;
        if (path.equals("/timedtext")) {
            body = tracks(q.get("v"));
        } else if (path.endsWith("/search") && q.containsKey("key") && orders.containsKey(order) && durations.containsKey(duration)) {
            String[] words = q.getOrDefault("q", "").toLowerCase().split(" ");
            int[] range = durations.get(duration);
            // Only title words are matched, each as a substring, whereas YouTube search does not
            // look at titles alone.
            List<String[]> found = rows("video").filter(v -> Stream.of(words).allMatch(v[2].toLowerCase()::contains))
                    .filter(v -> !"closedCaption".equals(q.get("videoCaption")) || !v[6].isEmpty())
                    .filter(v -> Integer.parseInt(v[4]) >= range[0] && Integer.parseInt(v[4]) < range[1])
                    .sorted(orders.get(order)).collect(Collectors.toList());
            // The page token here is just the start offset as a decimal string, unlike the opaque
            // tokens YouTube returns.
            int start = Integer.parseInt(q.getOrDefault("pageToken", "0")), end = Math.min(found.size(), start + max);
            body = json(found.subList(Math.min(start, end), end).stream()
                    .map(v -> item("{\"videoId\":\"" + v[1] + "\"}", v[2], "publishedAt", v[3], "medium")),
                    end < found.size() ? "\"nextPageToken\":\"" + end + "\"," : "");
        } else if (path.endsWith("/playlists") && q.containsKey("oauth_token")) {
            List<String> ids = List.of(q.getOrDefault("id", "").split(","));
            body = json(rows("playlist").filter(p -> ids.contains(p[1])).limit(max)
                    .map(p -> item("\"" + p[1] + "\"", p[2], "description", p[3], "default")), "");
        } else {
            status = path.endsWith("/playlists") ? 401 : 400;
            body = "{\"error\":{\"code\":" + status + ",\"message\":\"refused\"}}";
        }
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", path.equals("/timedtext") ? "text/xml" : "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    static Stream<String[]> rows(String kind) {
        return catalog.stream().filter(row -> row[0].equals(kind));
    }

    static String json(Stream<String> items, String nextPageToken) {
        return "{" + nextPageToken + "\"items\":[" + items.collect(Collectors.joining(",")) + "]}";
    }

    static String item(String id, String title, String field, String value, String thumbnail) {
        return "{\"id\":" + id + ",\"snippet\":{\"title\":\"" + title + "\",\"" + field + "\":\"" + value
                + "\",\"thumbnails\":{\"" + thumbnail + "\":{\"url\":\"https://i.ytimg.com/" + thumbnail + ".jpg\"}}}}";
    }

    // The video's caption tracks, the default one marked lang_default; none for an unknown video.
    static String tracks(String id) {
        String xml = "<transcript_list>";
        String[] tracks = rows("video").filter(v -> v[1].equals(id)).map(v -> v[6]).findFirst().orElse("").split(",");
        for (int i = 0; i < tracks.length && !tracks[i].isEmpty(); i++) {
            String[] track = tracks[i].replace("*", "").split(":", -1);
            String language = new Locale(track[0]).getDisplayLanguage(Locale.ENGLISH);
            xml += "<track id=\"" + i + "\" name=\"" + track[1] + "\" lang_code=\"" + track[0] + "\" lang_original=\"" + language
                    + "\" lang_translated=\"" + language + (tracks[i].endsWith("*") ? "\" lang_default=\"true\"/>" : "\"/>");
        }
        return xml + "</transcript_list>";
    }
}
