/*
 * Finds Java Sound mixers that can record or play, and opens a recording line on one of them.
 * Device lists come from the system mixers, filtered by whether a mixer offers a TargetDataLine
 * (capture) or a SourceDataLine (playback), and always start with the DEFAULT_DEVICE entry. A
 * configured name is turned back into a mixer by findTargetMixer, first by exact name and then by
 * substring. openTargetLine then tries a ranked list of 16-bit PCM formats until one opens. Every
 * system query is wrapped so that failures give empty results or a LineUnavailableException rather
 * than an unchecked error.
 */
package com.quasafen.draxenrecordermod;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

public final class AudioDevices {
    public static final String DEFAULT_DEVICE = "";
    public static final String MINECRAFT_DIRECT_DEVICE = "@minecraft-direct";

    /**
     * Matched as lowercase substrings, so the shorter "monitor" already matches any name that
     * "monitor of" would.
     */
    private static final List<String> LOOPBACK_TERMS = List.of(
            "stereo mix",
            "what u hear",
            "wave out mix",
            "waveout mix",
            "loopback",
            "monitor of",
            "monitor",
            "cable output",
            "vb-audio",
            "voicemeeter out",
            "voicemeeter output",
            "voicemeeter aux output",
            "voicemeeter vaio3 output"
    );

    private AudioDevices() {
    }

    /**
     * The DEFAULT_DEVICE placeholder is always first; the real capture mixer names follow in
     * case-insensitive order.
     */
    public static List<String> listInputDevices() {
        List<String> devices = new ArrayList<>();
        devices.add(DEFAULT_DEVICE);
        devices.addAll(enumerateCaptureDeviceNames());
        return devices;
    }

    public static List<String> listOutputDevices() {
        List<String> devices = new ArrayList<>();
        devices.add(DEFAULT_DEVICE);
        devices.addAll(enumeratePlaybackDeviceNames());
        return devices;
    }

    /**
     * Both callbacks run on the background thread, not on the caller's thread, with the input list
     * delivered before the output list.
     */
    public static void enumerateDevicesAsync(Consumer<List<String>> inputCallback, Consumer<List<String>> outputCallback) {
        Thread thread = new Thread(() -> {
            try {
                List<String> inputs = listInputDevices();
                List<String> outputs = listOutputDevices();
                inputCallback.accept(inputs);
                outputCallback.accept(outputs);
                // One is subtracted from each count so that the DEFAULT_DEVICE placeholder is not
                // counted as a device.
                QuasaFen.LOGGER.info("Audio device scan complete: {} microphone/input devices, {} speaker/output devices",
                        Math.max(0, inputs.size() - 1), Math.max(0, outputs.size() - 1));
            } catch (Throwable error) {
                QuasaFen.LOGGER.error("Audio device enumeration failed", error);
                // On any failure, each callback still gets a list holding only the default entry,
                // so callers always receive both lists.
                inputCallback.accept(List.of(DEFAULT_DEVICE));
                outputCallback.accept(List.of(DEFAULT_DEVICE));
            }
        }, "Draxen Audio Device Enumerator");
        // As a daemon, the scan cannot keep the JVM alive if the system audio query hangs.
        thread.setDaemon(true);
        thread.start();
    }

    public static String displayInputName(String configured) {
        if (configured == null || configured.isBlank()) {
            return "System Default Microphone";
        }
        return configured;
    }

    /**
     * The direct-capture marker is shown with the same label as an unset value.
     */
    public static String displayOutputName(String configured) {
        if (configured == null || configured.isBlank() || MINECRAFT_DIRECT_DEVICE.equals(configured)) {
            return "Minecraft Current Speaker / Headset";
        }
        return configured;
    }

    public static String currentVanillaOutputDevice() {
        return DEFAULT_DEVICE;
    }

    public static void applyVanillaOutputDevice(String selected) {
    }

    /**
     * Case-insensitive substring test against LOOPBACK_TERMS, so "Stereo Mix (Realtek)" matches
     * "stereo mix"; null gives false.
     */
    public static boolean looksLikeLoopback(String name) {
        if (name == null) return false;
        String normalized = name.toLowerCase(Locale.ROOT);
        for (String term : LOOPBACK_TERMS) {
            if (normalized.contains(term)) return true;
        }
        return false;
    }

    public static List<String> loopbackTerms() {
        return LOOPBACK_TERMS;
    }

    /**
     * A null or blank name means "use the system default" and is returned as null, which
     * openTargetLine then treats as the default device.
     */
    public static Mixer.Info resolveInputMixer(String configuredDeviceName) {
        String normalized = configuredDeviceName == null ? "" : configuredDeviceName.trim();
        if (normalized.isEmpty()) return null;
        return findTargetMixer(normalized);
    }

    public static Mixer.Info resolveGameMixer(String configuredDeviceName) {
        return null;
    }

    /**
     * Only capture-capable mixers are considered. An exact case-insensitive name match returns at
     * once; otherwise the first mixer whose name, description or vendor contains the query is
     * returned, or null if there is none.
     */
    public static Mixer.Info findTargetMixer(String selectedName) {
        String normalized = selectedName == null ? "" : selectedName.trim();
        if (normalized.isEmpty()) return null;

        Mixer.Info fuzzyMatch = null;
        String query = normalized.toLowerCase(Locale.ROOT);
        for (Mixer.Info info : safeMixerInfos()) {
            try {
                Mixer mixer = AudioSystem.getMixer(info);
                if (!hasTargetDataLine(mixer)) continue;
                String name = info.getName();
                if (name.equalsIgnoreCase(normalized)) return info;

                String haystack = (name + " " + info.getDescription() + " " + info.getVendor()).toLowerCase(Locale.ROOT);
                // Only the first substring hit is kept, so a later exact match can still win but a
                // later partial one cannot.
                if (fuzzyMatch == null && haystack.contains(query)) {
                    fuzzyMatch = info;
                }
            } catch (Throwable ignored) {
            }
        }
        return fuzzyMatch;
    }

    /**
     * Mixer order decides the winner, not term order: the first capture mixer matching any of the
     * terms is returned, even if a later mixer matches an earlier term.
     */
    public static Mixer.Info findTargetMixerByTerms(List<String> terms) {
        if (terms == null || terms.isEmpty()) return null;
        for (Mixer.Info info : safeMixerInfos()) {
            try {
                Mixer mixer = AudioSystem.getMixer(info);
                if (!hasTargetDataLine(mixer)) continue;
                String haystack = (info.getName() + " " + info.getDescription() + " " + info.getVendor()).toLowerCase(Locale.ROOT);
                for (String term : terms) {
                    // Null and blank terms are skipped, because a blank term would match every
                    // mixer.
                    if (term == null || term.isBlank()) continue;
                    if (haystack.contains(term.toLowerCase(Locale.ROOT))) return info;
                }
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Any error while querying the mixer counts as "no capture line", so one broken device cannot
     * stop a scan.
     */
    public static boolean hasTargetDataLine(Mixer mixer) {
        try {
            for (Line.Info lineInfo : mixer.getTargetLineInfo()) {
                if (TargetDataLine.class.isAssignableFrom(lineInfo.getLineClass())) return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    public static boolean hasSourceDataLine(Mixer mixer) {
        try {
            for (Line.Info lineInfo : mixer.getSourceLineInfo()) {
                if (SourceDataLine.class.isAssignableFrom(lineInfo.getLineClass())) return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Buffer size is desiredFrames times the frame size. For example, 48000 Hz gives 4800
     * frames, which with a 4-byte stereo frame is 19200 bytes, about 100 ms. Below 10240 Hz the
     * floor of 1024 frames applies.
     */
    public static TargetDataLine openTargetLine(Mixer.Info mixerInfo, AudioFormat preferredFormat) throws LineUnavailableException {
        List<AudioFormat> candidates = preferredFormats(preferredFormat);
        int desiredFrames = Math.max(1024, (int) preferredFormat.getSampleRate() / 10);

        if (mixerInfo != null) {
            Mixer mixer;
            try {
                mixer = AudioSystem.getMixer(mixerInfo);
            } catch (Throwable error) {
                throw unavailable("Cannot open audio device " + mixerInfo.getName(), error);
            }

            // First pass: ask the mixer whether it supports each format before getting a line, in
            // preferredFormats order.
            for (AudioFormat candidate : candidates) {
                try {
                    DataLine.Info info = new DataLine.Info(TargetDataLine.class, candidate);
                    if (!mixer.isLineSupported(info)) continue;
                    TargetDataLine line = (TargetDataLine) mixer.getLine(info);
                    line.open(candidate, desiredFrames * Math.max(1, candidate.getFrameSize()));
                    return line;
                } catch (Throwable ignored) {
                }
            }

            // Second pass, for mixers whose support check refuses every format: take each raw
            // capture line and try to open it with every candidate format directly.
            for (Line.Info rawInfo : mixer.getTargetLineInfo()) {
                if (!TargetDataLine.class.isAssignableFrom(rawInfo.getLineClass())) continue;
                try {
                    TargetDataLine line = (TargetDataLine) mixer.getLine(rawInfo);
                    for (AudioFormat candidate : candidates) {
                        try {
                            line.open(candidate, desiredFrames * Math.max(1, candidate.getFrameSize()));
                            return line;
                        } catch (Throwable ignored) {
                            // A failed open may leave the line partly opened, so it is closed
                            // before the next format is tried on the same line.
                            try {
                                line.close();
                            } catch (Throwable ignoredClose) {
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }
            }

            throw new LineUnavailableException("Device is visible but cannot be opened for recording: " + mixerInfo.getName());
        }

        // With no mixer given, the system default capture device is used and only formats it
        // reports as supported are opened.
        for (AudioFormat candidate : candidates) {
            try {
                if (!AudioSystem.isLineSupported(new DataLine.Info(TargetDataLine.class, candidate))) continue;
                TargetDataLine line = AudioSystem.getTargetDataLine(candidate);
                line.open(candidate, desiredFrames * Math.max(1, candidate.getFrameSize()));
                return line;
            } catch (Throwable ignored) {
            }
        }

        throw new LineUnavailableException("No default recording device supports PCM audio");
    }

    private static List<String> enumerateCaptureDeviceNames() {
        // The LinkedHashSet collapses mixers that report the same name into one list entry.
        Set<String> names = new LinkedHashSet<>();
        for (Mixer.Info info : safeMixerInfos()) {
            try {
                Mixer mixer = AudioSystem.getMixer(info);
                if (hasTargetDataLine(mixer)) names.add(info.getName());
            } catch (Throwable ignored) {
            }
        }
        List<String> sorted = new ArrayList<>(names);
        sorted.sort(String.CASE_INSENSITIVE_ORDER);
        return sorted;
    }

    private static List<String> enumeratePlaybackDeviceNames() {
        Set<String> names = new LinkedHashSet<>();
        for (Mixer.Info info : safeMixerInfos()) {
            try {
                Mixer mixer = AudioSystem.getMixer(info);
                if (hasSourceDataLine(mixer)) names.add(info.getName());
            } catch (Throwable ignored) {
            }
        }
        List<String> sorted = new ArrayList<>(names);
        sorted.sort(String.CASE_INSENSITIVE_ORDER);
        return sorted;
    }

    /**
     * On failure an empty array is returned, so every caller's loop simply finds no devices.
     */
    private static Mixer.Info[] safeMixerInfos() {
        try {
            return AudioSystem.getMixerInfo();
        } catch (Throwable error) {
            QuasaFen.LOGGER.warn("Could not query system audio devices: {}", error.toString());
            return new Mixer.Info[0];
        }
    }

    /**
     * The caller's exact format comes first. It is followed by 16-bit signed little-endian PCM at
     * each listed rate, starting with the preferred rate, and for each rate the preferred channel
     * count, then stereo, then mono.
     */
    private static List<AudioFormat> preferredFormats(AudioFormat preferred) {
        LinkedHashSet<AudioFormat> formats = new LinkedHashSet<>();
        formats.add(preferred);
        int[] rates = {(int) preferred.getSampleRate(), 48_000, 44_100, 32_000, 22_050, 16_000};
        int[] channels = {preferred.getChannels(), 2, 1};
        for (int rate : rates) {
            for (int ch : channels) {
                // The frame size is two bytes per channel, e.g. 4 bytes for stereo, and the frame
                // rate equals the sample rate.
                formats.add(new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, rate, 16, ch, ch * 2, rate, false));
            }
        }
        return new ArrayList<>(formats);
    }

    /**
     * The cause's message is appended to the text, and the cause is attached so its stack trace is
     * kept.
     */
    private static LineUnavailableException unavailable(String message, Throwable cause) {
        LineUnavailableException error = new LineUnavailableException(message + ": " + cause.getMessage());
        error.initCause(cause);
        return error;
    }
}
