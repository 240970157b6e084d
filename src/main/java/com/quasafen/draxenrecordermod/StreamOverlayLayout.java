/*
 * Holds every overlay setting as plain mutable fields: on/off flags, top-left position and size as
 * fractions of the overlay area, the custom text, the image path and the YouTube chat options.
 * copy builds an independent instance field by field, and resetPositions puts only the sixteen
 * position and size values back to their defaults.
 */
package com.quasafen.draxenrecordermod;

public final class StreamOverlayLayout {
    /**
     * All four overlays start disabled, since booleans default to false.
     */
    public boolean liveEnabled;
    /**
     * These defaults are repeated in resetPositions, so changing one means changing both.
     */
    public float liveX = 0.035f;
    public float liveY = 0.045f;
    public float liveW = 0.185f;
    public float liveH = 0.070f;

    public boolean textEnabled;
    public String text = "Draxen Recorder";
    public float textX = 0.035f;
    public float textY = 0.135f;
    public float textW = 0.300f;
    public float textH = 0.075f;

    public boolean imageEnabled;
    public String imagePath = "";
    public float imageX = 0.785f;
    public float imageY = 0.045f;
    public float imageW = 0.180f;
    public float imageH = 0.180f;

    public boolean chatEnabled;
    public String youtubeApiKey = "";
    public String youtubeVideo = "";
    public float chatX = 0.625f;
    public float chatY = 0.545f;
    public float chatW = 0.340f;
    public float chatH = 0.385f;
    /**
     * Chat display options; copy carries them over, but resetPositions leaves them alone.
     */
    public int chatMaxMessages = 5;
    public int chatLifetimeSeconds = 12;
    public boolean chatProfilePictures = true;
    /**
     * Expected in 0..1; the editor preview turns it into an alpha with a floor of 26.
     */
    public float chatPanelOpacity = 0.80f;

    /**
     * Strings are shared because they are immutable, and every other field is primitive, so the
     * copy is independent of this instance.
     */
    public StreamOverlayLayout copy() {
        StreamOverlayLayout out = new StreamOverlayLayout();
        out.liveEnabled = liveEnabled;
        out.liveX = liveX;
        out.liveY = liveY;
        out.liveW = liveW;
        out.liveH = liveH;
        out.textEnabled = textEnabled;
        out.text = text;
        out.textX = textX;
        out.textY = textY;
        out.textW = textW;
        out.textH = textH;
        out.imageEnabled = imageEnabled;
        out.imagePath = imagePath;
        out.imageX = imageX;
        out.imageY = imageY;
        out.imageW = imageW;
        out.imageH = imageH;
        out.chatEnabled = chatEnabled;
        out.youtubeApiKey = youtubeApiKey;
        out.youtubeVideo = youtubeVideo;
        out.chatX = chatX;
        out.chatY = chatY;
        out.chatW = chatW;
        out.chatH = chatH;
        out.chatMaxMessages = chatMaxMessages;
        out.chatLifetimeSeconds = chatLifetimeSeconds;
        out.chatProfilePictures = chatProfilePictures;
        out.chatPanelOpacity = chatPanelOpacity;
        return out;
    }

    /**
     * Toggles, text, image path, API key, video and chat display options are kept.
     */
    public void resetPositions() {
        liveX = 0.035f; liveY = 0.045f; liveW = 0.185f; liveH = 0.070f;
        textX = 0.035f; textY = 0.135f; textW = 0.300f; textH = 0.075f;
        imageX = 0.785f; imageY = 0.045f; imageW = 0.180f; imageH = 0.180f;
        chatX = 0.625f; chatY = 0.545f; chatW = 0.340f; chatH = 0.385f;
    }
}
