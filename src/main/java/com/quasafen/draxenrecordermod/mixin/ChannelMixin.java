/*
 * Hooks the game's per-source sound channel so that each state change and each chunk of streamed
 * PCM goes to VanillaGameAudioCapture.INSTANCE, keyed by the OpenAL source ID. Setter hooks run at
 * TAIL, after the channel has applied the value. The play, pause, unpause, stop and destroy hooks
 * run at HEAD, before the call itself.
 */
package com.quasafen.draxenrecordermod.mixin;

import com.quasafen.draxenrecordermod.VanillaGameAudioCapture;
import com.mojang.blaze3d.audio.Channel;
import com.mojang.blaze3d.audio.SoundBuffer;

import java.io.IOException;
import java.nio.ByteBuffer;

import net.minecraft.client.sounds.AudioStream;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reports the state changes of each OpenAL source (buffer, gain, pitch, looping, play/pause/stop)
 * and the streamed PCM data to VanillaGameAudioCapture.
 */
@Mixin(Channel.class)
public class ChannelMixin {
    /**
     * The OpenAL source name that keys every report.
     */
    @Shadow @Final private int source;
    @Shadow private AudioStream stream;

    /**
     * Passes the SoundBuffer object itself; SoundBufferMixin reports the same objects together
     * with their OpenAL buffer IDs.
     */
    @Inject(method = "attachStaticBuffer", at = @At("TAIL"))
    private void quasafen$attachStatic(SoundBuffer buffer, CallbackInfo ci) {
        VanillaGameAudioCapture.INSTANCE.attachStaticBufferObject(source, buffer);
    }

    @Inject(method = "setVolume", at = @At("TAIL"))
    private void quasafen$setVolume(float volume, CallbackInfo ci) {
        VanillaGameAudioCapture.INSTANCE.setSourceGain(source, volume);
    }

    @Inject(method = "setPitch", at = @At("TAIL"))
    private void quasafen$setPitch(float pitch, CallbackInfo ci) {
        VanillaGameAudioCapture.INSTANCE.setSourcePitch(source, pitch);
    }

    @Inject(method = "setLooping", at = @At("TAIL"))
    private void quasafen$setLooping(boolean looping, CallbackInfo ci) {
        VanillaGameAudioCapture.INSTANCE.setSourceLooping(source, looping);
    }

    /**
     * Reports play as an unpause followed by a play, in that order.
     */
    @Inject(method = "play", at = @At("HEAD"))
    private void quasafen$play(CallbackInfo ci) {
        VanillaGameAudioCapture.INSTANCE.onUnpause(source);
        VanillaGameAudioCapture.INSTANCE.onPlay(source);
    }

    @Inject(method = "pause", at = @At("HEAD"))
    private void quasafen$pause(CallbackInfo ci) {
        VanillaGameAudioCapture.INSTANCE.onPause(source);
    }

    @Inject(method = "unpause", at = @At("HEAD"))
    private void quasafen$unpause(CallbackInfo ci) {
        VanillaGameAudioCapture.INSTANCE.onUnpause(source);
    }

    @Inject(method = "stop", at = @At("HEAD"))
    private void quasafen$stop(CallbackInfo ci) {
        VanillaGameAudioCapture.INSTANCE.onStop(source);
    }

    /**
     * Reports destruction the same way as a stop.
     */
    @Inject(method = "destroy", at = @At("HEAD"))
    private void quasafen$destroy(CallbackInfo ci) {
        VanillaGameAudioCapture.INSTANCE.onStop(source);
    }

    /**
     * Wraps the stream read inside pumpBuffers and returns the same buffer to the game, so
     * playback is unchanged. A null result from the read is passed through without being reported.
     */
    @Redirect(method = "pumpBuffers", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/sounds/AudioStream;read(I)Ljava/nio/ByteBuffer;"))
    private ByteBuffer quasafen$captureStreamRead(AudioStream stream, int bufferSize) throws IOException {
        ByteBuffer data = stream.read(bufferSize);
        if (data != null) {
            VanillaGameAudioCapture.INSTANCE.onStreamData(source, data, stream.getFormat());
        }
        return data;
    }
}
