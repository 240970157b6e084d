/*
 * Immutable bundle of recording options: video rate and size limits, colour handling, output
 * location, and microphone and game-audio sources with their volumes. StreamAudioMixer reads the
 * source flags once at start and the volumes on every mixed block.
 */
package com.quasafen.draxenrecordermod;

public record RecordingSettings(int targetFps, int videoBitrate, int frameQueueSize,
                                int captureScale, int maxOutputWidth, double jpegQuality,
                                boolean exactColorOutput, String colorProfile,
                                boolean requireFullscreen, String outputDirectory,
                                boolean enableMicrophone, String microphoneName, double microphoneVolume,
                                boolean enableGameAudio, String gameAudioName, double gameAudioVolume,
                                int audioSampleRate, int audioChannels) {
    // Game audio is always captured, regardless of the stored value.
    public boolean enableGameAudio() {
        return true;
    }
}
