/*
 * Rewrites an ffmpeg-style argument list in place when the encoder is h264_nvenc or h264_amf. It
 * sets the value after -pixel_format to bgr0 and removes -pix_fmt along with its value. For NVENC
 * it also adds low-latency options before the last argument. Any other encoder, or a null list or
 * name, leaves the list unchanged.
 */
package com.quasafen.draxenrecordermod;

import java.util.List;

final class GameBarEncodeTuning {
    private GameBarEncodeTuning() {
    }

    static void tune(List<String> args, String encoderName) {
        if (args == null || encoderName == null) {
            return;
        }
        // Matching ignores case, so H264_NVENC also counts.
        boolean nvenc = "h264_nvenc".equalsIgnoreCase(encoderName);
        boolean amf = "h264_amf".equalsIgnoreCase(encoderName);
        if (!nvenc && !amf) {
            return;
        }

        setOptionValue(args, "-pixel_format", "bgr0");
        removeOptionWithValue(args, "-pix_fmt");

        if (nvenc) {
            addBeforeOutput(args, "-rgb_mode", "yuv420");
            addBeforeOutput(args, "-tune", "ll");
            addBeforeOutput(args, "-rc-lookahead", "0");
            addBeforeOutput(args, "-bf", "0");
            addBeforeOutput(args, "-delay", "0");
        }

        System.out.println("[QuasaFen] GameBar-style steady hardware feed active: BGR0 -> "
            + encoderName + " (software RGB->YUV conversion bypassed)");
    }

    private static void setOptionValue(List<String> args, String name, String value) {
        int index = args.indexOf(name);
        // Only replaces an existing option that has a following value; nothing is added when the
        // name is absent or last.
        if (index >= 0 && index + 1 < args.size()) {
            args.set(index + 1, value);
        }
    }

    private static void removeOptionWithValue(List<String> args, String name) {
        int index = args.indexOf(name);
        if (index >= 0) {
            args.remove(index);
            // Removes the flag and then the value that shifted into its index; a flag at the end
            // loses only itself.
            if (index < args.size()) {
                args.remove(index);
            }
        }
    }

    private static void addBeforeOutput(List<String> args, String name, String value) {
        // An option already present keeps its existing value and is not added twice.
        if (args.contains(name)) {
            return;
        }
        // Insert just before the last argument (the output target).
        int insertAt = Math.max(0, args.size() - 1);
        args.add(insertAt, name);
        args.add(insertAt + 1, value);
    }
}
