/*
 * Saves the stream overlay layout to a properties file in the game's config folder, reads it back,
 * and copies overlay images the user picks into a folder under the game directory. load starts
 * from a default layout, applies any keys found in the file, then sanitizes. save sanitizes the
 * given layout in place and then writes every field. Both reach the file through configFile, so
 * reads and writes use the same path. sanitize keeps positions and sizes as fractions in the 0 to
 * 1 range, with each box fully inside that range.
 */
package com.quasafen.draxenrecordermod;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.minecraft.client.Minecraft;

public final class StreamOverlayStore
{
    /**
     * Resolved under the game's config folder by configFile.
     */
    private static final String FILE_NAME = "quasafen-overlays.properties";

    private StreamOverlayStore()
    {
    }

    /**
     * Returns a fresh layout whose fields come from the file where a key is present and parseable,
     * and otherwise keep the defaults set by the StreamOverlayLayout constructor.
     */
    public static StreamOverlayLayout load()
    {
        StreamOverlayLayout layout = new StreamOverlayLayout();
        Path path = configFile();
        // With no file yet, for example on first launch, the defaults are returned without reading
        // or logging anything.
        if (!Files.isRegularFile(path)) return layout;
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(path))
        {
            props.load(in);
            // Each helper receives the current default as its fallback, so a missing or malformed
            // key leaves that field unchanged.
            layout.liveEnabled = bool(props, "live.enabled", layout.liveEnabled);
            layout.liveX = number(props, "live.x", layout.liveX);
            layout.liveY = number(props, "live.y", layout.liveY);
            layout.liveW = number(props, "live.w", layout.liveW);
            layout.liveH = number(props, "live.h", layout.liveH);

            layout.textEnabled = bool(props, "text.enabled", layout.textEnabled);
            // String values are taken as written; sanitize later truncates them to their length
            // limits.
            layout.text = props.getProperty("text.value", layout.text);
            layout.textX = number(props, "text.x", layout.textX);
            layout.textY = number(props, "text.y", layout.textY);
            layout.textW = number(props, "text.w", layout.textW);
            layout.textH = number(props, "text.h", layout.textH);

            layout.imageEnabled = bool(props, "image.enabled", layout.imageEnabled);
            layout.imagePath = props.getProperty("image.path", layout.imagePath);
            layout.imageX = number(props, "image.x", layout.imageX);
            layout.imageY = number(props, "image.y", layout.imageY);
            layout.imageW = number(props, "image.w", layout.imageW);
            layout.imageH = number(props, "image.h", layout.imageH);
            layout.chatEnabled = bool(props, "chat.enabled", layout.chatEnabled);
            layout.youtubeApiKey = props.getProperty("chat.youtubeApiKey", layout.youtubeApiKey);
            layout.youtubeVideo = props.getProperty("chat.youtubeVideo", layout.youtubeVideo);
            layout.chatX = number(props, "chat.x", layout.chatX);
            layout.chatY = number(props, "chat.y", layout.chatY);
            layout.chatW = number(props, "chat.w", layout.chatW);
            layout.chatH = number(props, "chat.h", layout.chatH);
            layout.chatMaxMessages = integer(props, "chat.maxMessages", layout.chatMaxMessages);
            layout.chatLifetimeSeconds = integer(props, "chat.lifetimeSeconds", layout.chatLifetimeSeconds);
            layout.chatProfilePictures = bool(props, "chat.profilePictures", layout.chatProfilePictures);
            layout.chatPanelOpacity = number(props, "chat.panelOpacity", layout.chatPanelOpacity);
            // Hand-edited values are bounded here, for example live.w=1.2 becomes 0.95 and
            // live.x=0.5 then becomes 0.05.
            sanitize(layout);
        }
        catch (Throwable throwable)
        {
            // Any failure while opening or reading is logged and not rethrown, so the caller
            // always receives a layout object.
            QuasaFen.LOGGER.warn("Could not load Draxen stream overlay layout; using defaults: {}", throwable.toString());
        }
        return layout;
    }

    public static void save(StreamOverlayLayout layout)
    {
        // Runs before writing so the file only holds bounded values; it also changes the caller's
        // layout object.
        sanitize(layout);
        Properties props = new Properties();
        props.setProperty("version", "1");
        props.setProperty("live.enabled", Boolean.toString(layout.liveEnabled));
        props.setProperty("live.x", formatFloat(layout.liveX));
        props.setProperty("live.y", formatFloat(layout.liveY));
        props.setProperty("live.w", formatFloat(layout.liveW));
        props.setProperty("live.h", formatFloat(layout.liveH));

        props.setProperty("text.enabled", Boolean.toString(layout.textEnabled));
        // Null strings are written as empty because Properties, as a Hashtable, rejects null
        // values.
        props.setProperty("text.value", layout.text == null ? "" : layout.text);
        props.setProperty("text.x", formatFloat(layout.textX));
        props.setProperty("text.y", formatFloat(layout.textY));
        props.setProperty("text.w", formatFloat(layout.textW));
        props.setProperty("text.h", formatFloat(layout.textH));

        props.setProperty("image.enabled", Boolean.toString(layout.imageEnabled));
        props.setProperty("image.path", layout.imagePath == null ? "" : layout.imagePath);
        props.setProperty("image.x", formatFloat(layout.imageX));
        props.setProperty("image.y", formatFloat(layout.imageY));
        props.setProperty("image.w", formatFloat(layout.imageW));
        props.setProperty("image.h", formatFloat(layout.imageH));

        props.setProperty("chat.enabled", Boolean.toString(layout.chatEnabled));
        props.setProperty("chat.youtubeApiKey", layout.youtubeApiKey == null ? "" : layout.youtubeApiKey);
        props.setProperty("chat.youtubeVideo", layout.youtubeVideo == null ? "" : layout.youtubeVideo);
        props.setProperty("chat.x", formatFloat(layout.chatX));
        props.setProperty("chat.y", formatFloat(layout.chatY));
        props.setProperty("chat.w", formatFloat(layout.chatW));
        props.setProperty("chat.h", formatFloat(layout.chatH));
        props.setProperty("chat.maxMessages", Integer.toString(layout.chatMaxMessages));
        props.setProperty("chat.lifetimeSeconds", Integer.toString(layout.chatLifetimeSeconds));
        props.setProperty("chat.profilePictures", Boolean.toString(layout.chatProfilePictures));
        props.setProperty("chat.panelOpacity", formatFloat(layout.chatPanelOpacity));

        Path path = configFile();
        try
        {
            // Creates the config folder if it does not exist yet, so the first save can open the
            // file.
            Files.createDirectories(path.getParent());
            try (OutputStream out = Files.newOutputStream(path))
            {
                props.store(out, "Draxen Recorder stream overlay layout - edited in-game");
            }
        }
        catch (IOException exception)
        {
            // Write failures are only logged, so the caller is not told when a save fails.
            QuasaFen.LOGGER.warn("Could not save Draxen stream overlay layout", exception);
        }
    }

    /** Copies a selected overlay image into the game's overlay folder and returns the copy's absolute path. */
    public static Path importImage(Path source) throws IOException
    {
        // Rejects null, missing paths and directories before any name or size checks.
        if (source == null || !Files.isRegularFile(source)) throw new IOException("Not a file");
        String name = source.getFileName().toString();
        String lower = name.toLowerCase(java.util.Locale.ROOT);
        // The extension check ignores case, so "Photo.JPG" passes.
        if (!lower.endsWith(".png") && !lower.endsWith(".jpg") && !lower.endsWith(".jpeg")) throw new IOException("Only PNG/JPG images are supported");
        // The limit is 32 MiB, which is 33,554,432 bytes.
        if (Files.size(source) > 32L * 1024L * 1024L) throw new IOException("Image is larger than 32 MB");
        Path directory = gameDirectory().resolve("quasafen").resolve("overlays");
        Files.createDirectories(directory);
        // Every character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore, for example "my pic (1).png" becomes "my_pic__1_.png".
        String safe = name.replaceAll("[^A-Za-z0-9._-]", "_");
        if (safe.isBlank()) safe = "overlay.png";
        Path target = directory.resolve(safe);
        // A file already in the folder with the same sanitized name is overwritten.
        Files.copy(source, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return target.toAbsolutePath();
    }

    private static Path configFile()
    {
        return gameDirectory().resolve("config").resolve(FILE_NAME);
    }

    private static Path gameDirectory()
    {
        try
        {
            Minecraft minecraft = Minecraft.getInstance();
            // Uses the client's game directory when the instance and its directory are available.
            if (minecraft != null && minecraft.gameDirectory != null) return minecraft.gameDirectory.toPath();
        }
        catch (Throwable ignored)
        {
        }
        // If getInstance throws or returns null, the process working directory is used, or "." if
        // that property is unset.
        return Path.of(System.getProperty("user.dir", "."));
    }

    private static boolean bool(Properties props, String key, boolean fallback)
    {
        String value = props.getProperty(key);
        // Boolean.parseBoolean returns true only for "true" in any letter case, so a value such as
        // "yes" reads as false.
        return value == null ? fallback : Boolean.parseBoolean(value);
    }

    private static float number(Properties props, String key, float fallback)
    {
        try
        {
            // If the key is missing, the fallback's string form is parsed back to the same value;
            // text that is not a number returns the fallback.
            return Float.parseFloat(props.getProperty(key, Float.toString(fallback)));
        }
        catch (NumberFormatException exception)
        {
            return fallback;
        }
    }

    private static int integer(Properties props, String key, int fallback)
    {
        // A non-numeric value returns the fallback; an out-of-range number such as 25 is kept here
        // and later limited to 10 by sanitize.
        try { return Integer.parseInt(props.getProperty(key, Integer.toString(fallback))); }
        catch (NumberFormatException exception) { return fallback; }
    }

    private static String formatFloat(float value)
    {
        // Locale.ROOT keeps '.' as the decimal separator, so Float.parseFloat in load can read the
        // value back; five decimals, so 0.123456 is written as "0.12346".
        return String.format(java.util.Locale.ROOT, "%.5f", value);
    }

    private static void sanitize(StreamOverlayLayout layout)
    {
        // Sizes are clamped first because each position's upper bound, 1 minus the size, depends
        // on the clamped size.
        layout.liveW = clamp(layout.liveW, 0.06F, 0.95F);
        layout.liveH = clamp(layout.liveH, 0.035F, 0.95F);
        layout.textW = clamp(layout.textW, 0.08F, 0.95F);
        layout.textH = clamp(layout.textH, 0.035F, 0.95F);
        layout.imageW = clamp(layout.imageW, 0.05F, 0.95F);
        layout.imageH = clamp(layout.imageH, 0.05F, 0.95F);
        layout.chatW = clamp(layout.chatW, 0.16F, 0.95F);
        layout.chatH = clamp(layout.chatH, 0.12F, 0.95F);
        // Keeps each box inside the unit range, for example a width of 0.3 allows x from 0 to 0.7.
        layout.liveX = clamp(layout.liveX, 0.0F, 1.0F - layout.liveW);
        layout.liveY = clamp(layout.liveY, 0.0F, 1.0F - layout.liveH);
        layout.textX = clamp(layout.textX, 0.0F, 1.0F - layout.textW);
        layout.textY = clamp(layout.textY, 0.0F, 1.0F - layout.textH);
        layout.imageX = clamp(layout.imageX, 0.0F, 1.0F - layout.imageW);
        layout.imageY = clamp(layout.imageY, 0.0F, 1.0F - layout.imageH);
        layout.chatX = clamp(layout.chatX, 0.0F, 1.0F - layout.chatW);
        layout.chatY = clamp(layout.chatY, 0.0F, 1.0F - layout.chatH);
        // Limits the message count to 1 through 10 and the lifetime to 3 through 60 seconds.
        layout.chatMaxMessages = Math.max(1, Math.min(10, layout.chatMaxMessages));
        layout.chatLifetimeSeconds = Math.max(3, Math.min(60, layout.chatLifetimeSeconds));
        layout.chatPanelOpacity = clamp(layout.chatPanelOpacity, 0.10F, 1.0F);
        if (layout.text == null) layout.text = "";
        // Text keeps its first 120 chars; the API key and video strings are limited to 256 and 512
        // chars below.
        if (layout.text.length() > 120) layout.text = layout.text.substring(0, 120);
        if (layout.imagePath == null) layout.imagePath = "";
        if (layout.youtubeApiKey == null) layout.youtubeApiKey = "";
        if (layout.youtubeVideo == null) layout.youtubeVideo = "";
        if (layout.youtubeApiKey.length() > 256) layout.youtubeApiKey = layout.youtubeApiKey.substring(0, 256);
        if (layout.youtubeVideo.length() > 512) layout.youtubeVideo = layout.youtubeVideo.substring(0, 512);
    }

    private static float clamp(float value, float min, float max)
    {
        // NaN or infinity would pass through Math.max and Math.min unchanged, so non-finite values
        // are replaced with the minimum instead.
        if (!Float.isFinite(value)) return min;
        return Math.max(min, Math.min(max, value));
    }
}
