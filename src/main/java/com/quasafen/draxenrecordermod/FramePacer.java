/*
 * Keeps static pacing state and decides whether to capture: shouldCapture returns true as soon as
 * the current nanosecond time reaches the target time.
 */
package com.quasafen.draxenrecordermod;

public final class FramePacer {
    private static long lastRenderNano;
    private static long lastTargetNano;
    private static double gameFrameNanos;
    private static double jitterNanos;

    private FramePacer() {
    }

    public static boolean shouldCapture(long nowNanos, long targetNanos, long toleranceNanos) {
        return nowNanos >= targetNanos;
    }
}
