// Stand-in: the YouTube Data API v3 calls YouTubeLiveChatClient makes, on loopback; not part of the mod.
package standin.youtube;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

/**
 * Every video it was started with is live and shares one chat; page tokens are indexes into it.
 * Run: java stubs/src/main/java/standin/youtube/YouTubeApiServer.java --port 8089 --key KEY --videos ID[,ID...]
 * (defaults 8089, standin-key, standinLive1; port 0 picks a free one), then type "Author: text" lines.
 * Point the mod at it with -Dquasafen.youtubeApi=http://127.0.0.1:PORT/youtube/v3
 */
public final class YouTubeApiServer {
    private static final DateTimeFormatter RFC3339 = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSSSSSxxx");

    private final HttpServer server;
    private final String key;
    private final List<String> videos;
    private final List<Map<String, Object>> messages = new ArrayList<>();

    private YouTubeApiServer(HttpServer server, String key, List<String> videos) {
        this.server = server;
        this.key = key;
        this.videos = List.copyOf(videos);
    }

    public static YouTubeApiServer start(int port, String key, List<String> videos) throws IOException {
        YouTubeApiServer api = new YouTubeApiServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0), key, videos);
        api.server.createContext("/youtube/v3/videos", ex -> api.handle(ex, true));
        api.server.createContext("/youtube/v3/liveChat/messages", ex -> api.handle(ex, false));
        api.server.createContext("/images/", api::image);
        api.server.start();
        return api;
    }

    public int port() { return server.getAddress().getPort(); }
    public String base() { return "http://127.0.0.1:" + port() + "/youtube/v3"; }
    public void stop() { server.stop(0); }

    public void post(String author, String text) {
        String image = "http://127.0.0.1:" + port() + "/images/" + URLEncoder.encode(author, StandardCharsets.UTF_8) + ".png";
        synchronized (messages) {
            String id = "standin-msg-" + messages.size();
            messages.add(Map.of("kind", "youtube#liveChatMessage", "id", id,
                    "snippet", Map.of("type", "textMessageEvent", "publishedAt", RFC3339.format(OffsetDateTime.now(ZoneOffset.UTC)),
                            "hasDisplayContent", true, "displayMessage", text, "textMessageDetails", Map.of("messageText", text)),
                    "authorDetails", Map.of("channelId", "UC" + Integer.toHexString(author.hashCode()), "displayName", author, "profileImageUrl", image)));
        }
    }

    private void handle(HttpExchange ex, boolean videosCall) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        if (!key.equals(query.get("key"))) {
            send(ex, 403, "application/json", json(error(403, "The request is missing a valid API key.")));
        } else if (videosCall) {
            List<Object> items = new ArrayList<>();
            for (String id : query.getOrDefault("id", "").split(",")) {
                if (!videos.contains(id)) continue;
                items.add(query.getOrDefault("part", "").contains("liveStreamingDetails")
                        ? Map.of("kind", "youtube#video", "id", id, "liveStreamingDetails", Map.of("activeLiveChatId", "standin-chat-" + id))
                        : Map.of("kind", "youtube#video", "id", id));
            }
            send(ex, 200, "application/json", json(Map.of("kind", "youtube#videoListResponse", "items", items)));
        } else if (!videos.stream().map(id -> "standin-chat-" + id).toList().contains(query.get("liveChatId"))) {
            send(ex, 404, "application/json", json(error(404, "The live chat that you are trying to retrieve cannot be found.")));
        } else {
            List<Map<String, Object>> page;
            int next;
            synchronized (messages) {
                int from = Math.min(number(query.get("pageToken"), 0), messages.size());
                next = Math.min(messages.size(), from + number(query.get("maxResults"), 500));
                page = List.copyOf(messages.subList(from, next));
            }
            send(ex, 200, "application/json", json(Map.of("kind", "youtube#liveChatMessageListResponse",
                    "nextPageToken", String.valueOf(next), "pollingIntervalMillis", 1000, "items", page)));
        }
    }

    /** A 64x64 PNG per author: a circle in a colour taken from the name. */
    private void image(HttpExchange ex) throws IOException {
        String author = URLDecoder.decode(ex.getRequestURI().getRawPath().substring("/images/".length()).replaceFirst("\\.png$", ""), StandardCharsets.UTF_8);
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((author.hashCode() & 0xffff) / 65536f, 0.65f, 0.9f));
        g.fillOval(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(ex, 200, "image/png", png.toByteArray());
    }

    private static Map<String, Object> error(int code, String message) {
        return Map.of("error", Map.of("code", code, "message", message, "errors", List.of(Map.of("message", message, "domain", "global", "reason", code == 403 ? "forbidden" : "liveChatNotFound"))));
    }

    private static int number(String value, int fallback) {
        try { return value == null ? fallback : Math.max(0, Integer.parseInt(value)); } catch (NumberFormatException e) { return fallback; }
    }

    private static byte[] json(Object value) { return jsonText(value).getBytes(StandardCharsets.UTF_8); }
    private static String jsonText(Object value) {
        if (value instanceof Map<?, ?> map) return map.entrySet().stream().map(e -> jsonText(e.getKey()) + ":" + jsonText(e.getValue())).collect(Collectors.joining(",", "{", "}"));
        if (value instanceof List<?> list) return list.stream().map(YouTubeApiServer::jsonText).collect(Collectors.joining(",", "[", "]"));
        if (!(value instanceof String text)) return String.valueOf(value);
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return out.append('"').toString();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (var out = ex.getResponseBody()) { out.write(body); }
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> options = new HashMap<>(Map.of("--port", "8089", "--key", "standin-key", "--videos", "standinLive1"));
        for (int i = 0; i + 1 < args.length; i += 2) options.put(args[i], args[i + 1]);
        YouTubeApiServer api = start(Integer.parseInt(options.get("--port")), options.get("--key"), Arrays.asList(options.get("--videos").split(",")));
        System.out.println("YouTube API stand-in on " + api.base());
        System.out.println("Live videos " + api.videos + ", key " + options.get("--key") + "; type \"Author: text\" lines to chat");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            int colon = line.indexOf(':');
            if (colon > 0 && !line.substring(colon + 1).isBlank()) api.post(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
    }
}
