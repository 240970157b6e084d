/*
 * Keeps a short, bounded list of recent chat messages from one YouTube live video for an overlay.
 * start() checks the API key and the video, then starts a daemon thread. That thread looks up the
 * video's active live chat ID once, then fetches pages of chat messages, sleeping for the server's
 * polling interval between requests. Each accepted item may get a downloaded avatar and is
 * appended under lock to a bounded queue. Callers use snapshot() to drop expired entries and get
 * an immutable copy, and compare version() to notice changes; close() stops the thread and waits
 * for it briefly.
 */
package com.quasafen.draxenrecordermod;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Polls the YouTube Live Streaming API on a background thread for the active live chat of the
 * configured video and keeps the recent messages for the overlay. Failures only stop the chat
 * overlay, not the livestream.
 */
public final class YouTubeLiveChatClient implements AutoCloseable {
    /**
     * Accepts a bare video ID: 6 to 32 letters, digits, underscores or hyphens, with nothing else
     * in the string.
     */
    private static final Pattern RAW_ID = Pattern.compile("^[A-Za-z0-9_-]{6,32}$");
    private static final Pattern WATCH_ID = Pattern.compile("(?:[?&]v=|youtu\\.be/|youtube\\.com/live/|youtube\\.com/shorts/|studio\\.youtube\\.com/video/)([A-Za-z0-9_-]{6,32})");
    /**
     * Avatar responses larger than this (2 MiB) are not decoded.
     */
    private static final int MAX_IMAGE_BYTES = 2 * 1024 * 1024;

    private final StreamOverlayLayout layout;
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(6))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    /**
     * Guards messages, and version is bumped inside it whenever the queue changes.
     */
    private final Object lock = new Object();
    /**
     * The oldest message is at the head, and entries are added in arrival order, so receivedMillis
     * rises from head to tail and snapshot() can stop expiring at the first fresh entry.
     */
    private final ArrayDeque<YouTubeLiveChatMessage> messages = new ArrayDeque<>();
    /**
     * Maps an avatar URL to its decoded image, including null for failed downloads so they are not
     * retried; guarded by its own monitor, not by lock.
     */
    private final Map<String, BufferedImage> avatarCache = new HashMap<>();
    /**
     * Incremented on every add or expiry, so callers can skip rebuilding when the value has not
     * changed.
     */
    private final AtomicLong version = new AtomicLong();
    /**
     * acceptMessage drops messages published before this instant, so chat history from before this
     * client existed is not shown; messages published up to 3 seconds before construction still
     * count.
     */
    private final Instant startedAt = Instant.now().minusSeconds(3); // short grace window before start
    /**
     * Cleared by close() and whenever the loop exits; volatile so the poll thread sees close()
     * promptly.
     */
    private volatile boolean running;
    private volatile String status = "Not started";
    private Thread thread;

    public YouTubeLiveChatClient(StreamOverlayLayout layout) {
        this.layout = layout.copy();
    }

    /**
     * Does nothing while a poll thread is running. With a blank key or an unrecognized video it
     * only sets status and logs, and leaves running false.
     */
    public void start() {
        if (running) return;
        String apiKey = safe(layout.youtubeApiKey);
        String videoId = extractVideoId(layout.youtubeVideo);
        if (apiKey.isBlank() || videoId.isBlank()) {
            status = "YouTube chat needs API key + live video URL/ID";
            QuasaFen.LOGGER.warn("YouTube chat overlay not started: API key or live video ID is missing");
            return;
        }
        running = true;
        thread = new Thread(() -> runLoop(apiKey, videoId), "Draxen YouTube Live Chat");
        // A daemon thread does not keep the JVM alive on exit.
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Expires entries whose local receive time is older than chatLifetimeSeconds; with 20 seconds,
     * anything received more than 20000 ms ago is removed. It then returns an unmodifiable copy
     * that later changes by the poll thread do not affect.
     */
    public List<YouTubeLiveChatMessage> snapshot() {
        long now = System.currentTimeMillis();
        long maxAgeMillis = layout.chatLifetimeSeconds * 1000L;
        synchronized (lock) {
            boolean changed = false;
            while (!messages.isEmpty() && messages.peekFirst().receivedMillis() < now - maxAgeMillis) {
                messages.removeFirst();
                changed = true;
            }
            if (changed) version.incrementAndGet();
            return List.copyOf(messages);
        }
    }

    public long version() { return version.get(); }
    public String status() { return status; }

    /**
     * Runs on the poll thread and resolves the chat once; if there is no chat, the thread ends
     * with a status message and does not retry.
     */
    private void runLoop(String apiKey, String videoId) {
        try {
            status = "Finding active YouTube chat...";
            String liveChatId = resolveLiveChatId(apiKey, videoId);
            if (liveChatId == null || liveChatId.isBlank()) {
                status = "No active live chat found for this video";
                QuasaFen.LOGGER.warn("YouTube chat overlay: no active live chat found for configured live video");
                return;
            }
            status = "Connected";
            QuasaFen.LOGGER.info("YouTube live chat overlay connected to active chat");
            String pageToken = null;
            long delayMillis = 1500L;
            while (running) {
                ChatPage page = fetchChatPage(apiKey, liveChatId, pageToken);
                if (page == null) return;
                // Carries the token so the next request continues after this page.
                pageToken = page.nextPageToken();
                // Clamps the server hint to 1–15 seconds: 500 becomes 1000, 30000 becomes 15000,
                // and a missing field gives the 1500 default from fetchChatPage.
                delayMillis = Math.max(1000L, Math.min(15_000L, page.pollingIntervalMillis()));
                for (JsonElement element : page.items()) {
                    // Stops adding once close() clears running; entries that are not JSON objects
                    // are skipped.
                    if (!running || !element.isJsonObject()) continue;
                    acceptMessage(element.getAsJsonObject());
                }
                sleepInterruptibly(delayMillis);
            }
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        } catch (Throwable error) {
            if (running) {
                status = "Chat unavailable: " + safeMessage(error);
                QuasaFen.LOGGER.warn("YouTube live chat overlay stopped; livestream is unaffected: {}", safeMessage(error));
            }
        } finally {
            // Cleared on every exit path, so the running check in a later start() does not refuse
            // it.
            running = false;
        }
    }

    /**
     * Reads items[0].liveStreamingDetails.activeLiveChatId from the videos endpoint. Returns null
     * when the video is unknown or has no live details, and "" when the field is absent; runLoop
     * treats both as no chat.
     */
    private String resolveLiveChatId(String apiKey, String videoId) throws Exception {
        String url = apiBase() + "/videos?part=liveStreamingDetails"
                + "&id=" + enc(videoId)
                + "&key=" + enc(apiKey);
        JsonObject root = getJson(url);
        JsonArray items = root.has("items") && root.get("items").isJsonArray()
                ? root.getAsJsonArray("items") : new JsonArray();
        if (items.size() == 0 || !items.get(0).isJsonObject()) return null;
        JsonObject item = items.get(0).getAsJsonObject();
        if (!item.has("liveStreamingDetails") || !item.get("liveStreamingDetails").isJsonObject()) return null;
        return string(item.getAsJsonObject("liveStreamingDetails"), "activeLiveChatId");
    }

    /**
     * Builds one messages request and adds the page token only after the first page. A missing
     * items array gives an empty array, and a missing interval gives 1500 ms.
     */
    private ChatPage fetchChatPage(String apiKey, String liveChatId, String pageToken) throws Exception {
        // "%2C" is an already-encoded comma between the two parts.
        StringBuilder url = new StringBuilder(apiBase() + "/liveChat/messages")
                .append("?part=snippet%2CauthorDetails")
                .append("&maxResults=200")
                .append("&profileImageSize=64")
                .append("&liveChatId=").append(enc(liveChatId))
                .append("&key=").append(enc(apiKey));
        if (pageToken != null && !pageToken.isBlank()) url.append("&pageToken=").append(enc(pageToken));
        JsonObject root = getJson(url.toString());
        JsonArray items = root.has("items") && root.get("items").isJsonArray()
                ? root.getAsJsonArray("items") : new JsonArray();
        String nextPage = string(root, "nextPageToken");
        long polling = number(root, "pollingIntervalMillis", 1500L);
        return new ChatPage(items, nextPage, polling);
    }

    /**
     * Every failure is swallowed, so one malformed item cannot end the poll loop.
     */
    private void acceptMessage(JsonObject object) {
        try {
            JsonObject snippet = object(object, "snippet");
            JsonObject authorDetails = object(object, "authorDetails");
            if (snippet == null || authorDetails == null) return;
            // Skips items that are marked as having no display content.
            if (snippet.has("hasDisplayContent") && !snippet.get("hasDisplayContent").getAsBoolean()) return;
            String text = string(snippet, "displayMessage");
            String author = string(authorDetails, "displayName");
            String id = string(object, "id");
            String published = string(snippet, "publishedAt");
            // Drops messages with no text or no author. An unparsable publishedAt keeps the
            // message rather than dropping it.
            if (text.isBlank() || author.isBlank()) return;
            if (!published.isBlank()) {
                try {
                    if (Instant.parse(published).isBefore(startedAt)) return;
                } catch (Exception ignored) {
                }
            }
            // Fetches the avatar before taking lock, so the network call does not block
            // snapshot().
            BufferedImage avatar = null;
            if (layout.chatProfilePictures) {
                String avatarUrl = string(authorDetails, "profileImageUrl");
                if (!avatarUrl.isBlank()) avatar = avatar(avatarUrl);
            }
            YouTubeLiveChatMessage message = new YouTubeLiveChatMessage(id, author, text, avatar, System.currentTimeMillis());
            synchronized (lock) {
                // Ignores duplicate IDs, such as a message repeated across pages, by a linear
                // scan; blank IDs are never deduplicated.
                if (!id.isBlank()) {
                    for (YouTubeLiveChatMessage existing : messages) if (id.equals(existing.id())) return;
                }
                messages.addLast(message);
                while (messages.size() > layout.chatMaxMessages + 1) messages.removeFirst();
                version.incrementAndGet();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns a cached result, even a cached null, without making a second request.
     */
    private BufferedImage avatar(String url) {
        synchronized (avatarCache) {
            if (avatarCache.containsKey(url)) return avatarCache.get(url);
        }
        BufferedImage image = null;
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(4))
                    .header("User-Agent", "QuasaFen/1.0")
                    .GET()
                    .build();
            HttpResponse<byte[]> response = http.send(request, HttpResponse.BodyHandlers.ofByteArray());
            byte[] bytes = response.body();
            // Decodes only 2xx bodies of at most MAX_IMAGE_BYTES. ImageIO.read returns null for
            // formats it does not know, and that null is cached like a failure.
            if (response.statusCode() >= 200 && response.statusCode() < 300 && bytes != null && bytes.length <= MAX_IMAGE_BYTES) {
                image = ImageIO.read(new ByteArrayInputStream(bytes));
            }
        } catch (Throwable ignored) {
            image = null;
        }
        synchronized (avatarCache) {
            // Once there are more than 128 entries the whole cache is dropped rather than evicting
            // one entry, so it holds at most 129.
            if (avatarCache.size() > 128) avatarCache.clear();
            avatarCache.put(url, image);
        }
        return image;
    }

    /**
     * Throws IllegalStateException for a non-2xx status, and a Gson exception if the body is not a
     * JSON object; runLoop handles both.
     */
    private JsonObject getJson(String url) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(8))
                .header("Accept", "application/json")
                .header("User-Agent", "QuasaFen/1.0")
                .GET()
                .build();
        HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new IllegalStateException("YouTube API HTTP " + response.statusCode());
        }
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    /**
     * Returns "" for null, blank or unrecognized input. The input is trimmed first, so "  abc123
     * " yields "abc123".
     */
    public static String extractVideoId(String raw) {
        String value = safe(raw);
        if (RAW_ID.matcher(value).matches()) return value;
        Matcher matcher = WATCH_ID.matcher(value);
        if (matcher.find()) return matcher.group(1);
        return "";
    }

    private static JsonObject object(JsonObject parent, String name) {
        return parent.has(name) && parent.get(name).isJsonObject() ? parent.getAsJsonObject(name) : null;
    }
    /**
     * Returns "" when the field is missing, is JSON null, or cannot be read as a string (such as a
     * nested object); it never returns null.
     */
    private static String string(JsonObject object, String name) {
        if (object == null || !object.has(name) || object.get(name).isJsonNull()) return "";
        try { return object.get(name).getAsString(); } catch (Throwable ignored) { return ""; }
    }
    /**
     * Works like string() but returns the caller's fallback for missing or non-numeric values.
     */
    private static long number(JsonObject object, String name, long fallback) {
        if (object == null || !object.has(name) || object.get(name).isJsonNull()) return fallback;
        try { return object.get(name).getAsLong(); } catch (Throwable ignored) { return fallback; }
    }
    /**
     * A quasafen.youtubeApi system property replaces the API base URL.
     */
    private static String apiBase() { return System.getProperty("quasafen.youtubeApi", "https://www.googleapis.com/youtube/v3"); }
    private static String enc(String value) { return URLEncoder.encode(value, StandardCharsets.UTF_8); }
    private static String safe(String value) { return value == null ? "" : value.trim(); }
    private static String safeMessage(Throwable error) {
        String message = error.getMessage();
        return message == null || message.isBlank() ? error.getClass().getSimpleName() : message;
    }
    /**
     * Sleeps in steps of at most 500 ms and stops early once running is false, so 1500 ms becomes
     * three 500 ms sleeps.
     */
    private void sleepInterruptibly(long millis) throws InterruptedException {
        long remaining = millis;
        while (running && remaining > 0L) {
            long step = Math.min(remaining, 500L);
            Thread.sleep(step);
            remaining -= step;
        }
    }

    /**
     * Works whether or not start() ran. It interrupts the poll thread and waits at most 800 ms for
     * it to end.
     */
    @Override public void close() {
        running = false;
        Thread current = thread;
        if (current != null) {
            current.interrupt();
            try { current.join(800L); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        }
        thread = null;
    }

    /**
     * Holds one messages response: the items, the token for the next request (possibly ""), and
     * the server's polling hint.
     */
    private record ChatPage(JsonArray items, String nextPageToken, long pollingIntervalMillis) {}
}
