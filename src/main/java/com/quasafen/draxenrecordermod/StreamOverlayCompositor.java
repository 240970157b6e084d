/*
 * Paints up to four overlays onto raw BGRA video frames in place: a scaled picture, a line of
 * static text, a LIVE elapsed-time badge and a YouTube chat panel fed by YouTubeLiveChatClient.
 * The constructor reads the layout from StreamOverlayStore, turns its fractional rectangles into
 * pixel boxes through box, starts the chat client if chat is enabled, and renders the picture and
 * text once. Each apply call re-renders the badge when the second changes and the chat panel when
 * the client's version or a time bucket changes. It then alpha-blends each cached OverlayBitmap
 * onto the frame in a fixed order: picture, text, badge, chat. A Throwable in the constructor or
 * in apply sets disabled, and frames then pass through untouched; close shuts down the chat
 * client.
 */
package com.quasafen.draxenrecordermod;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public final class StreamOverlayCompositor {
    /**
     * Built once per class load. Each character maps to seven ints, one per glyph row, and the low
     * five bits are the columns, with bit 4 as the leftmost, as read by drawCenteredPixelText.
     */
    private static final Map<Character, int[]> FONT = buildFont();

    private final int frameWidth;
    private final int frameHeight;
    private final StreamOverlayLayout layout;
    /**
     * The LIVE timer counts from construction, not from the first apply call.
     */
    private final long startedNanos = System.nanoTime();
    /**
     * Cached overlays, where null means nothing to draw. staticText and image are set only in the
     * constructor, while live and chat are replaced inside apply.
     */
    private OverlayBitmap staticText;
    private OverlayBitmap image;
    private OverlayBitmap live;
    private OverlayBitmap chat;
    /**
     * These start at Long.MIN_VALUE so the first apply sees a change and renders the badge and the
     * chat panel.
     */
    private long liveSecond = Long.MIN_VALUE;
    private long chatVersion = Long.MIN_VALUE;
    private long chatRefreshBucket = Long.MIN_VALUE;
    private final YouTubeLiveChatClient chatClient;
    /**
     * Once set, nothing clears it, so every later apply returns at once.
     */
    private boolean disabled;

    /**
     * The layout is loaded once here; later edits to the stored layout do not reach an existing
     * compositor.
     */
    public StreamOverlayCompositor(int frameWidth, int frameHeight) {
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.layout = StreamOverlayStore.load();
        YouTubeLiveChatClient client = null;
        // The client is started outside the try, so a failure while rendering text or loading the
        // picture disables drawing but leaves the client running until close.
        if (layout.chatEnabled) {
            client = new YouTubeLiveChatClient(layout);
            client.start();
        }
        this.chatClient = client;
        try {
            if (layout.textEnabled && !layout.text.isBlank()) {
                staticText = renderText(layout.text, box(layout.textX, layout.textY, layout.textW, layout.textH));
            }
            if (layout.imageEnabled && !layout.imagePath.isBlank()) {
                image = loadImage(layout.imagePath, box(layout.imageX, layout.imageY, layout.imageW, layout.imageH));
            }
            QuasaFen.LOGGER.info("Stream overlays loaded: live={}, text={}, image={}, youtubeChat={}",
                    layout.liveEnabled, staticText != null, image != null, layout.chatEnabled);
        } catch (Throwable throwable) {
            disabled = true;
            QuasaFen.LOGGER.warn("Stream overlays disabled because initialization failed; livestream will continue normally", throwable);
        }
    }

    /**
     * Requires at least frameWidth * frameHeight * 4 bytes; a null or shorter buffer is returned
     * unchanged. Later blends overwrite earlier ones where they overlap.
     */
    public void apply(byte[] bgra) {
        if (disabled || bgra == null || bgra.length < frameWidth * frameHeight * 4) return;
        try {
            // The image is drawn first, then the text on top of it.
            if (image != null) blend(bgra, image);
            if (staticText != null) blend(bgra, staticText);
            if (layout.liveEnabled) {
                // Uses the monotonic nanoTime clock, and Math.max keeps the value from going
                // negative. Example: 3,725,000,000,000 ns elapsed gives second 3725.
                long second = Math.max(0L, (System.nanoTime() - startedNanos) / 1_000_000_000L);
                if (live == null || second != liveSecond) {
                    liveSecond = second;
                    live = renderLive(second, box(layout.liveX, layout.liveY, layout.liveW, layout.liveH));
                }
                if (live != null) blend(bgra, live);
            }
            if (chatClient != null) {
                long now = System.currentTimeMillis();
                // The chat panel is re-rendered when the refresh bucket or the client version
                // changes. While animating, the bucket is about 33.3 ms wide, giving about 30
                // renders per second; otherwise it is 500 ms wide, which still catches a message
                // entering its fade window within half a second. At nanoTime 1,000,000,000 the
                // buckets are 30 and 2.
                List<YouTubeLiveChatMessage> messages = chatClient.snapshot();
                boolean animating = isChatAnimating(messages, now);
                long refreshBucket = System.nanoTime() / (animating ? 33_333_333L : 500_000_000L);
                long version = chatClient.version();
                if (refreshBucket != chatRefreshBucket || version != chatVersion) {
                    chatRefreshBucket = refreshBucket;
                    chatVersion = version;
                    chat = renderChat(messages, box(layout.chatX, layout.chatY, layout.chatW, layout.chatH), now);
                }
                if (chat != null) blend(bgra, chat);
            }
        } catch (Throwable throwable) {
            disabled = true;
            QuasaFen.LOGGER.warn("Stream overlay compositor failed; disabling overlays but keeping livestream alive", throwable);
        }
    }

    /**
     * Returns null after logging when the path is not a regular file, the file exceeds 32 MiB, or
     * the picture exceeds 8192 pixels on a side. ImageIO.read returns null when no reader handles
     * the format, and that null is passed on. The picture is then stretched, not aspect-preserved,
     * to the box by nearest-neighbour sampling.
     */
    private OverlayBitmap loadImage(String raw, Box box) throws Exception {
        Path path = Path.of(raw);
        if (!Files.isRegularFile(path)) {
            QuasaFen.LOGGER.warn("Stream overlay image does not exist: {}", path);
            return null;
        }
        if (Files.size(path) > 32L * 1024L * 1024L) {
            QuasaFen.LOGGER.warn("Stream overlay image is too large (>32MB): {}", path);
            return null;
        }
        BufferedImage source = ImageIO.read(new File(path.toString()));
        if (source == null) return null;
        if (source.getWidth() > 8192 || source.getHeight() > 8192) {
            QuasaFen.LOGGER.warn("Stream overlay image dimensions are too large: {}x{}", source.getWidth(), source.getHeight());
            return null;
        }
        int[] pixels = new int[box.w * box.h];
        for (int y = 0; y < box.h; y++) {
            // The long cast keeps y * height from overflowing int, and Math.min pins the result to
            // the last source row. Example: source height 1080 and box.h 270 give y=1 → sy=4.
            int sy = Math.min(source.getHeight() - 1, (int)((long)y * source.getHeight() / box.h));
            for (int x = 0; x < box.w; x++) {
                int sx = Math.min(source.getWidth() - 1, (int)((long)x * source.getWidth() / box.w));
                pixels[y * box.w + x] = source.getRGB(sx, sy);
            }
        }
        return new OverlayBitmap(box.x, box.y, box.w, box.h, pixels);
    }

    /**
     * Fills a semi-transparent black rounded backdrop, then draws the text in opaque white with
     * the built-in pixel font.
     */
    private OverlayBitmap renderText(String text, Box box) {
        int[] pixels = new int[box.w * box.h];
        fillRoundedApprox(pixels, box.w, box.h, 0x91000000);
        drawCenteredPixelText(pixels, box.w, box.h, text, 0xFFFFFFFF);
        return new OverlayBitmap(box.x, box.y, box.w, box.h, pixels);
    }

    /**
     * Example: 3725 seconds formats as "LIVE 01:02:05". Hours are not wrapped, so 100 hours or
     * more shows three hour digits.
     */
    private OverlayBitmap renderLive(long seconds, Box box) {
        String time = String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
        int[] pixels = new int[box.w * box.h];
        fillRoundedApprox(pixels, box.w, box.h, 0xEFC6182A);
        drawCenteredPixelText(pixels, box.w, box.h, "LIVE " + time, 0xFFFFFFFF);
        return new OverlayBitmap(box.x, box.y, box.w, box.h, pixels);
    }

    /**
     * Shared by isChatAnimating and renderChat. If the two disagree, the refresh rate drops to 500
     * ms before an animation finishes.
     */
    private static final long CHAT_SLIDE_MILLIS = 360L;
    private static final long CHAT_FADE_OUT_MILLIS = 550L;

    /**
     * Treats the last list element as the newest message. Returns true during the first 360 ms
     * after it arrived, or while any message is in the final 550 ms of its lifetime. Lifetime is
     * at least 1000 ms, so a chatLifetimeSeconds of 0 acts as one second. Example: with a 10 s
     * lifetime, a message received 9.6 s ago has visibleFor 400 and counts as animating.
     */
    private boolean isChatAnimating(List<YouTubeLiveChatMessage> messages, long now) {
        if (messages.isEmpty()) return false;
        if ((now - messages.get(messages.size() - 1).receivedMillis()) < CHAT_SLIDE_MILLIS) return true;
        long lifetime = Math.max(1000L, layout.chatLifetimeSeconds * 1000L);
        for (YouTubeLiveChatMessage message : messages) {
            long visibleFor = lifetime - (now - message.receivedMillis());
            if (visibleFor > 0L && visibleFor < CHAT_FADE_OUT_MILLIS) return true;
        }
        return false;
    }

    /**
     * Draws into an ARGB image with Java2D and copies the pixels out. The panel uses Src so its
     * alpha replaces the transparent backing instead of blending with it; rows then use SrcOver.
     */
    private OverlayBitmap renderChat(List<YouTubeLiveChatMessage> messages, Box box, long now) {
        BufferedImage scene = new BufferedImage(box.w, box.h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = scene.createGraphics();
        try {
            graphics.setComposite(AlphaComposite.Src);
            // Opacity is clamped to 0..255, so 0.6 gives 153.
            int panelAlpha = Math.max(0, Math.min(255, Math.round(layout.chatPanelOpacity * 255f)));
            graphics.setColor(new Color(15, 17, 21, panelAlpha));
            // The corner radius follows box height within 8..28, so box.h 240 gives 20.
            int rounded = Math.max(8, Math.min(28, box.h / 12));
            graphics.fillRoundRect(0, 0, box.w, box.h, rounded, rounded);
            graphics.setComposite(AlphaComposite.SrcOver);
            graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.setClip(0, 0, box.w, box.h);
            // An empty list still yields the bare panel, and the finally block disposes the
            // graphics before the return completes.
            if (messages.isEmpty()) return toOverlayBitmap(scene, box);

            int visibleLimit = Math.max(1, layout.chatMaxMessages);
            // Keep one extra row while a newcomer slides in, then suppress the oldest
            // as it pushes out the top.
            int renderCount = Math.min(messages.size(), visibleLimit + 1);
            // Index of the oldest message drawn, so only the newest renderCount messages appear.
            int renderStart = Math.max(0, messages.size() - renderCount);
            int padding = Math.max(6, box.w / 55);
            int gap = Math.max(3, box.h / 100);
            // Example: box 300×400 with visibleLimit 5 gives padding 6, gap 4, rowHeight
            // (400−12−16)/5 = 74 and rowStep 78. When rows would be smaller than 22 pixels, 22 is
            // used and the lower rows are clipped.
            int rowHeight = Math.max(22, (box.h - padding * 2 - gap * (visibleLimit - 1)) / visibleLimit);
            int rowStep = rowHeight + gap;
            // The newest message's age over 360 ms, clamped and eased. Example: 180 ms gives 0.5,
            // which eases to 0.875.
            float arrivalProgress = easeOutCubic(clamp01((now - messages.get(messages.size() - 1).receivedMillis()) / (float)CHAT_SLIDE_MILLIS));
            boolean overflowing = renderCount > visibleLimit;
            int visibleEmptyRows = visibleLimit - renderCount;
            long lifetime = Math.max(1000L, layout.chatLifetimeSeconds * 1000L);

            for (int i = 0; i < renderCount; i++) {
                YouTubeLiveChatMessage message = messages.get(renderStart + i);
                // Rows sit at the bottom: visibleEmptyRows pushes a short list down, and (1 −
                // progress) × rowStep shifts every row down one step at arrival so all rise
                // together. When overflowing, visibleEmptyRows is −1, so the extra oldest row
                // starts at padding and ends one step above the top.
                int y = Math.round(padding + (visibleEmptyRows + i + (1f - arrivalProgress)) * rowStep);
                float alpha = 1f;
                // The newest message fades in as it slides, and while overflowing the oldest drawn
                // row fades out at the same rate.
                if (renderStart + i == messages.size() - 1) alpha *= arrivalProgress;
                if (overflowing && i == 0) alpha *= 1f - arrivalProgress;
                long visibleFor = lifetime - (now - message.receivedMillis());
                // The last 550 ms of a lifetime fade linearly, and an expired message gets alpha 0
                // and is skipped below.
                if (visibleFor < CHAT_FADE_OUT_MILLIS) alpha *= clamp01(visibleFor / (float)CHAT_FADE_OUT_MILLIS);
                if (alpha <= 0.01f || y + rowHeight < 0 || y >= box.h) continue;
                // Saves and restores the composite so one row's alpha does not carry into the
                // next. The cast holds because only AlphaComposite instances are set here.
                AlphaComposite previous = (AlphaComposite) graphics.getComposite();
                graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
                drawChatRow(graphics, message, box, padding, y, rowHeight);
                graphics.setComposite(previous);
            }
        } finally {
            graphics.dispose();
        }
        return toOverlayBitmap(scene, box);
    }

    /**
     * getRGB returns non-premultiplied ARGB in row-major order, which is the layout blend reads.
     */
    private static OverlayBitmap toOverlayBitmap(BufferedImage scene, Box box) {
        int[] rendered = scene.getRGB(0, 0, box.w, box.h, null, 0, box.w);
        return new OverlayBitmap(box.x, box.y, box.w, box.h, rendered);
    }

    /**
     * Draws a faint row background, then an avatar (the profile image, or a grey circle when it is
     * null) if profile pictures are enabled, then the author name and the message, each cut to fit
     * textMaxWidth. Example: rowHeight 74 and box.w 300 give an avatar of 25 pixels.
     */
    private void drawChatRow(Graphics2D graphics, YouTubeLiveChatMessage message, Box box, int padding, int rowY, int rowHeight) {
        graphics.setColor(new Color(255, 255, 255, 10));
        graphics.fillRoundRect(Math.max(2, padding / 2), rowY, Math.max(1, box.w - padding), rowHeight, 8, 8);
        int avatar = layout.chatProfilePictures ? Math.max(18, Math.min(rowHeight - 6, box.w / 12)) : 0;
        int textX = padding;
        if (avatar > 0) {
            BufferedImage face = message.profileImage();
            int avatarY = rowY + (rowHeight - avatar) / 2;
            if (face != null) graphics.drawImage(face, padding, avatarY, avatar, avatar, null);
            else {
                graphics.setColor(new Color(70, 74, 82, 255));
                graphics.fillOval(padding, avatarY, avatar, avatar);
            }
            textX += avatar + Math.max(6, padding / 2);
        }
        int textMaxWidth = Math.max(20, box.w - textX - padding);
        int nameSize = Math.max(10, Math.min(22, rowHeight / 4));
        int messageSize = Math.max(10, Math.min(24, rowHeight / 4));
        Font nameFont = new Font(Font.SANS_SERIF, Font.BOLD, nameSize);
        Font messageFont = new Font(Font.SANS_SERIF, Font.PLAIN, messageSize);
        graphics.setFont(nameFont);
        graphics.setColor(new Color(68, 200, 255, 255));
        FontMetrics nameMetrics = graphics.getFontMetrics();
        // The name baseline sits at least ascent + 2 below the row top, or just above the middle
        // of the row if that is lower.
        int baseline = rowY + Math.max(nameMetrics.getAscent() + 2, rowHeight / 2 - 2);
        graphics.drawString(ellipsize(message.author(), nameMetrics, textMaxWidth), textX, baseline);
        graphics.setFont(messageFont);
        graphics.setColor(Color.WHITE);
        FontMetrics messageMetrics = graphics.getFontMetrics();
        // The message line sits under the name but never lower than 3 pixels above the row bottom.
        int messageBaseline = Math.min(rowY + rowHeight - 3, baseline + messageMetrics.getAscent() + 2);
        graphics.drawString(ellipsize(message.message(), messageMetrics, textMaxWidth), textX, messageBaseline);
    }

    private static float clamp01(float value) {
        return value <= 0f ? 0f : value >= 1f ? 1f : value;
    }

    /**
     * Maps 0..1 to 0..1 with a fast start and a slow finish; 0.5 gives 0.875.
     */
    private static float easeOutCubic(float value) {
        float inv = 1f - value;
        return 1f - inv * inv * inv;
    }

    /**
     * Turns tabs and line breaks into spaces and trims. Text that fits is returned as is;
     * otherwise characters are added while the prefix fits in maxWidth minus the ellipsis width,
     * and the ellipsis is appended. If no character fits, only the ellipsis is returned.
     */
    private static String ellipsize(String text, FontMetrics metrics, int maxWidth) {
        String clean = text == null ? "" : text.replace('\n', ' ').replace('\r', ' ').replace('\t', ' ').trim();
        if (metrics.stringWidth(clean) <= maxWidth) return clean;
        String suffix = "…";
        int target = Math.max(1, maxWidth - metrics.stringWidth(suffix));
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < clean.length(); i++) {
            char c = clean.charAt(i);
            if (metrics.stringWidth(out.toString() + c) > target) break;
            out.append(c);
        }
        return out + suffix;
    }

    /**
     * Only the chat client needs shutting down, and nothing happens when chat was disabled.
     */
    public void close() {
        if (chatClient != null) chatClient.close();
    }

    /**
     * Fills the whole rectangle except the corner pixels outside quarter circles, leaving those as
     * 0, which is fully transparent. Radius is height/4 within 2..12, so height 40 gives 10. The
     * corner centres sit radius pixels in from the left and top, and radius + 1 in from the right
     * and bottom.
     */
    private static void fillRoundedApprox(int[] pixels, int width, int height, int color) {
        int radius = Math.max(2, Math.min(12, height / 4));
        int r2 = radius * radius;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean inside = true;
                if (x < radius && y < radius) inside = sq(x - radius, y - radius) <= r2;
                else if (x >= width - radius && y < radius) inside = sq(x - (width - radius - 1), y - radius) <= r2;
                else if (x < radius && y >= height - radius) inside = sq(x - radius, y - (height - radius - 1)) <= r2;
                else if (x >= width - radius && y >= height - radius) inside = sq(x - (width - radius - 1), y - (height - radius - 1)) <= r2;
                if (inside) pixels[y * width + x] = color;
            }
        }
    }

    private static int sq(int dx, int dy) { return dx * dx + dy * dy; }

    /**
     * Each glyph is 5 units wide plus 1 unit of spacing, with the last spacing dropped, so n
     * characters span 6n − 1 units by 7. Scale is the largest integer that fits both height and
     * width, at least 1. Example: 200×40 and "LIVE 01:02:05" give padding 5, height scale 4, width
     * scale 190/77 = 2, so scale 2 with text at (23, 13).
     */
    private static void drawCenteredPixelText(int[] pixels, int width, int height, String raw, int color) {
        String text = normalize(raw);
        if (text.isEmpty()) return;
        int padding = Math.max(2, height / 8);
        int available = Math.max(1, width - padding * 2);
        int scale = Math.max(1, Math.min(Math.max(1, (height - padding * 2) / 7), available / Math.max(1, text.length() * 6 - 1)));
        // Inverts 6n − 1 ≤ available/scale to cut text that will not fit even at the chosen scale.
        // Example: available 190 at scale 1 allows 31 characters.
        int maxChars = Math.max(1, (available / scale + 1) / 6);
        if (text.length() > maxChars) text = text.substring(0, maxChars);
        int glyphWidth = text.length() * 6 - 1;
        int textWidth = glyphWidth * scale;
        int textHeight = 7 * scale;
        int startX = Math.max(0, (width - textWidth) / 2);
        int startY = Math.max(0, (height - textHeight) / 2);
        for (int i = 0; i < text.length(); i++) {
            // Any character missing from the table is drawn as '?', although normalize has already
            // mapped such characters.
            int[] glyph = FONT.getOrDefault(text.charAt(i), FONT.get('?'));
            int glyphX = startX + i * 6 * scale;
            for (int row = 0; row < 7; row++) {
                int bits = glyph[row];
                for (int col = 0; col < 5; col++) {
                    // Bit 4 is column 0, so the bits read left to right.
                    if ((bits & (1 << (4 - col))) == 0) continue;
                    int px = glyphX + col * scale;
                    int py = startY + row * scale;
                    for (int sy = 0; sy < scale; sy++) {
                        int y = py + sy;
                        if (y < 0 || y >= height) continue;
                        for (int sx = 0; sx < scale; sx++) {
                            int x = px + sx;
                            if (x >= 0 && x < width) pixels[y * width + x] = color;
                        }
                    }
                }
            }
        }
    }

    /**
     * Uppercases, turns tabs and line breaks into spaces, maps characters missing from the font to
     * '?', stops at 120 characters and trims afterwards. Null gives an empty string.
     */
    private static String normalize(String value) {
        if (value == null) return "";
        StringBuilder result = new StringBuilder(Math.min(120, value.length()));
        String upper = value.toUpperCase(Locale.ROOT);
        for (int i = 0; i < upper.length() && result.length() < 120; i++) {
            char c = upper.charAt(i);
            if (c == '\n' || c == '\r' || c == '\t') c = ' ';
            result.append(FONT.containsKey(c) ? c : '?');
        }
        return result.toString().trim();
    }

    /**
     * The frame's rows are stored bottom-up, so bitmap row y lands on frame row frameHeight − 1 −
     * y. Pixels outside the frame are skipped. Transparent pixels are left alone, opaque ones are
     * copied, and the rest use a rounded integer mix, for example alpha 128 of 255 over 0 gives
     * (32640 + 127) / 255 = 128. The frame's alpha byte is always set to 255.
     */
    private void blend(byte[] bgra, OverlayBitmap bitmap) {
        for (int y = 0; y < bitmap.h; y++) {
            int frameY = bitmap.y + y;
            if (frameY < 0 || frameY >= frameHeight) continue;
            int frameRow = frameHeight - 1 - frameY;
            int sourceRow = y * bitmap.w;
            for (int x = 0; x < bitmap.w; x++) {
                int frameX = bitmap.x + x;
                if (frameX < 0 || frameX >= frameWidth) continue;
                int argb = bitmap.argb[sourceRow + x];
                int alpha = (argb >>> 24) & 0xFF;
                if (alpha == 0) continue;
                int index = (frameRow * frameWidth + frameX) * 4;
                int red = (argb >>> 16) & 0xFF;
                int green = (argb >>> 8) & 0xFF;
                int blue = argb & 0xFF;
                if (alpha == 255) {
                    bgra[index] = (byte) blue;
                    bgra[index + 1] = (byte) green;
                    bgra[index + 2] = (byte) red;
                    bgra[index + 3] = (byte) 0xFF;
                } else {
                    int inverse = 255 - alpha;
                    int oldBlue = bgra[index] & 0xFF;
                    int oldGreen = bgra[index + 1] & 0xFF;
                    int oldRed = bgra[index + 2] & 0xFF;
                    bgra[index] = (byte)((blue * alpha + oldBlue * inverse + 127) / 255);
                    bgra[index + 1] = (byte)((green * alpha + oldGreen * inverse + 127) / 255);
                    bgra[index + 2] = (byte)((red * alpha + oldRed * inverse + 127) / 255);
                    bgra[index + 3] = (byte) 0xFF;
                }
            }
        }
    }

    /**
     * Converts layout fractions into a pixel rectangle. The origin is clamped inside the frame,
     * and the size is cut to the remaining space but kept at least 8, which blend then clips.
     * Example: fractions 0.75, 0.1, 0.2, 0.5 on 1920×1080 give x 1440, y 108, w 384, h 540.
     */
    private Box box(float xFraction, float yFraction, float wFraction, float hFraction) {
        int x = Math.max(0, Math.min(frameWidth - 1, Math.round(xFraction * frameWidth)));
        int y = Math.max(0, Math.min(frameHeight - 1, Math.round(yFraction * frameHeight)));
        int w = Math.max(8, Math.min(frameWidth - x, Math.round(wFraction * frameWidth)));
        int h = Math.max(8, Math.min(frameHeight - y, Math.round(hFraction * frameHeight)));
        return new Box(x, y, w, h);
    }

    private static Map<Character, int[]> buildFont() {
        Map<Character, int[]> font = new HashMap<>();
        put(font, ' ', "00000","00000","00000","00000","00000","00000","00000");
        put(font, '?', "01110","10001","00001","00010","00100","00000","00100");
        put(font, 'A', "01110","10001","10001","11111","10001","10001","10001");
        put(font, 'B', "11110","10001","10001","11110","10001","10001","11110");
        put(font, 'C', "01111","10000","10000","10000","10000","10000","01111");
        put(font, 'D', "11110","10001","10001","10001","10001","10001","11110");
        put(font, 'E', "11111","10000","10000","11110","10000","10000","11111");
        put(font, 'F', "11111","10000","10000","11110","10000","10000","10000");
        put(font, 'G', "01111","10000","10000","10111","10001","10001","01111");
        put(font, 'H', "10001","10001","10001","11111","10001","10001","10001");
        put(font, 'I', "11111","00100","00100","00100","00100","00100","11111");
        put(font, 'J', "00111","00010","00010","00010","10010","10010","01100");
        put(font, 'K', "10001","10010","10100","11000","10100","10010","10001");
        put(font, 'L', "10000","10000","10000","10000","10000","10000","11111");
        put(font, 'M', "10001","11011","10101","10101","10001","10001","10001");
        put(font, 'N', "10001","11001","10101","10011","10001","10001","10001");
        put(font, 'O', "01110","10001","10001","10001","10001","10001","01110");
        put(font, 'P', "11110","10001","10001","11110","10000","10000","10000");
        put(font, 'Q', "01110","10001","10001","10001","10101","10010","01101");
        put(font, 'R', "11110","10001","10001","11110","10100","10010","10001");
        put(font, 'S', "01111","10000","10000","01110","00001","00001","11110");
        put(font, 'T', "11111","00100","00100","00100","00100","00100","00100");
        put(font, 'U', "10001","10001","10001","10001","10001","10001","01110");
        put(font, 'V', "10001","10001","10001","10001","10001","01010","00100");
        put(font, 'W', "10001","10001","10001","10101","10101","10101","01010");
        put(font, 'X', "10001","10001","01010","00100","01010","10001","10001");
        put(font, 'Y', "10001","10001","01010","00100","00100","00100","00100");
        put(font, 'Z', "11111","00001","00010","00100","01000","10000","11111");
        put(font, '0', "01110","10001","10011","10101","11001","10001","01110");
        put(font, '1', "00100","01100","00100","00100","00100","00100","01110");
        put(font, '2', "01110","10001","00001","00010","00100","01000","11111");
        put(font, '3', "11110","00001","00001","01110","00001","00001","11110");
        put(font, '4', "00010","00110","01010","10010","11111","00010","00010");
        put(font, '5', "11111","10000","10000","11110","00001","00001","11110");
        put(font, '6', "01110","10000","10000","11110","10001","10001","01110");
        put(font, '7', "11111","00001","00010","00100","01000","01000","01000");
        put(font, '8', "01110","10001","10001","01110","10001","10001","01110");
        put(font, '9', "01110","10001","10001","01111","00001","00001","01110");
        put(font, ':', "00000","00100","00100","00000","00100","00100","00000");
        put(font, '.', "00000","00000","00000","00000","00000","00110","00110");
        put(font, '-', "00000","00000","00000","11111","00000","00000","00000");
        put(font, '_', "00000","00000","00000","00000","00000","00000","11111");
        put(font, '!', "00100","00100","00100","00100","00100","00000","00100");
        put(font, '/', "00001","00010","00010","00100","01000","01000","10000");
        put(font, '#', "01010","11111","01010","01010","11111","01010","00000");
        return font;
    }

    /**
     * Parses each row string as binary. A row list shorter than seven throws during class
     * initialisation.
     */
    private static void put(Map<Character, int[]> font, char c, String... rows) {
        int[] bits = new int[7];
        for (int i = 0; i < 7; i++) bits[i] = Integer.parseInt(rows[i], 2);
        font.put(c, bits);
    }

    /**
     * Box is a pixel rectangle in frame coordinates, and OverlayBitmap holds w × h ARGB pixels in
     * row-major order, placed at that rectangle.
     */
    private record Box(int x, int y, int w, int h) {}
    private record OverlayBitmap(int x, int y, int w, int h, int[] argb) {}
}
