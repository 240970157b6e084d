/*
 * Immutable snapshot of the streaming options. destination() builds the full output URL with the
 * key, and safeDestinationLabel() gives the URL without the key for logs.
 */
package com.quasafen.draxenrecordermod;

/** Snapshot of streaming settings. */
public record StreamingSettings(
        String ffmpegPath,
        String streamUrl,
        String streamKey,
        int outputWidth,
        int outputHeight,
        int fps,
        int bitrateKbps,
        String encoder,
        int audioBitrateKbps
) {
    /**
     * Joins with exactly one slash: a base ending in "/app" plus key "abc" gives ".../app/abc",
     * and a trailing slash is not doubled. With a blank key the base comes back alone.
     */
    public String destination() {
        String base = streamUrl == null ? "" : streamUrl.trim();
        String key = streamKey == null ? "" : streamKey.trim();
        if (key.isEmpty()) return base;
        if (base.endsWith("/")) return base + key;
        return base + "/" + key;
    }

    public String safeDestinationLabel() {
        String base = streamUrl == null ? "" : streamUrl.trim();
        if (base.isEmpty()) return "(not configured)";
        return base;
    }
}
