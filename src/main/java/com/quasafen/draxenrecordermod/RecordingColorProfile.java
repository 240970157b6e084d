/*
 * Recolours packed ARGB pixels by passing each colour channel through a 256-entry lookup table.
 * Every profile builds its three tables once, when the enum constant is created. Profiles are
 * stored and chosen by id string through fromId, which falls back to NEUTRAL, and NEUTRAL skips
 * the lookups.
 */
package com.quasafen.draxenrecordermod;

import java.util.Arrays;
import java.util.List;

/** Client-only output LUTs. */
public enum RecordingColorProfile {
    NEUTRAL("NEUTRAL", "Neutral / Current",     1.00, 1.00, 1.00, 1.00, 1.00, 1.00),
    GAMEPLAY_MATCH("GAMEPLAY_MATCH", "Gameplay Match", 1.02, 0.985, 1.015, 1.00, 0.995, 0.975),
    VIVID("VIVID", "Vivid",           1.01, 1.065, 1.020, 1.015, 1.025, 0.985),
    BRIGHT("BRIGHT", "Bright",          1.055, 1.010, 1.000, 1.000, 1.000, 0.950),
    WARM("WARM", "Warm",            1.010, 1.015, 1.055, 1.005, 0.955, 0.995),
    COOL("COOL", "Cool",            1.005, 1.010, 0.970, 1.000, 1.055, 0.995),
    CINEMATIC("CINEMATIC", "Cinematic",       0.995, 1.075, 1.025, 1.000, 0.975, 1.010);

    private final String id;
    private final String displayName;
    private final int[] redLut;
    private final int[] greenLut;
    private final int[] blueLut;

    /**
     * After the display name come overall gain, contrast, the red, green and blue channel gains,
     * and the gamma exponent. The three tables differ only in their channel gain.
     */
    RecordingColorProfile(String id, String displayName, double gain, double contrast, double r, double g, double b, double gamma) {
        this.id = id;
        this.displayName = displayName;
        redLut = buildLut(gain, contrast, r, gamma);
        greenLut = buildLut(gain, contrast, g, gamma);
        blueLut = buildLut(gain, contrast, b, gamma);
    }

    public String id() { return id; }
    public String displayName() { return displayName; }

    public boolean isNeutral() { return this == NEUTRAL; }

    public int apply(int argb) {
        // With every factor at 1.00, NEUTRAL's tables map each i to itself, so returning early
        // gives the same result without the lookups.
        if (this == NEUTRAL) return argb;
        // Alpha stays in place; each colour byte is shifted down, mapped, and shifted back.
        int a = argb & 0xFF000000;
        int r = redLut[(argb >>> 16) & 0xFF];
        int g = greenLut[(argb >>> 8) & 0xFF];
        int b = blueLut[argb & 0xFF];
        return a | (r << 16) | (g << 8) | b;
    }

    public static RecordingColorProfile fromId(String value) {
        if (value != null) {
            for (RecordingColorProfile profile : values()) {
                // Either the id or the constant name matches, ignoring case; null or unknown input
                // gives NEUTRAL.
                if (profile.id.equalsIgnoreCase(value) || profile.name().equalsIgnoreCase(value)) {
                    return profile;
                }
            }
        }
        return NEUTRAL;
    }

    public static List<String> ids() {
        return Arrays.stream(values()).map(RecordingColorProfile::id).toList();
    }

    /**
     * Steps per entry are gamma, then contrast around mid-grey 0.5, then gain times channel gain,
     * then clamp to 0..1 and round. For example, BRIGHT red at i=128: 0.502^0.95≈0.5196, contrast
     * gives 0.5198, gain 1.055 gives 0.5484, and the entry is 140.
     */
    private static int[] buildLut(double gain, double contrast, double channelGain, double gamma) {
        int[] lut = new int[256];
        for (int i = 0; i < 256; i++) {
            double value = i / 255.0;
            value = Math.pow(value, gamma);
            value = ((value - 0.5) * contrast) + 0.5;
            value = value * gain * channelGain;
            value = Math.max(0.0, Math.min(1.0, value));
            lut[i] = (int) Math.round(value * 255.0);
        }
        return lut;
    }
}
