/*
 * Reports each SoundBuffer's PCM and OpenAL buffer ID to VanillaGameAudioCapture. Before
 * getAlBuffer runs, the buffer's data and format are reported, keyed by the buffer object; after
 * it returns an ID, that ID is bound to the same object. Both discard paths report the ID that is
 * going away.
 */
package com.quasafen.draxenrecordermod.mixin;

import com.quasafen.draxenrecordermod.VanillaGameAudioCapture;
import com.mojang.blaze3d.audio.SoundBuffer;

import java.nio.ByteBuffer;
import java.util.OptionalInt;

import javax.sound.sampled.AudioFormat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SoundBuffer.class)
public class SoundBufferMixin {
    @Shadow private ByteBuffer data;
    @Shadow private AudioFormat format;
    @Shadow private int alBuffer;

    /**
     * Reports only while data is non-null; calls made when data is null report nothing here.
     */
    @Inject(method = "getAlBuffer", at = @At("HEAD"))
    private void quasafen$cachePcm(CallbackInfoReturnable<OptionalInt> cir) {
        if (data != null) {
            VanillaGameAudioCapture.INSTANCE.rememberPendingBuffer(this, data, format);
        }
    }

    @Inject(method = "getAlBuffer", at = @At("RETURN"))
    private void quasafen$bindAlBuffer(CallbackInfoReturnable<OptionalInt> cir) {
        OptionalInt result = cir.getReturnValue();
        if (result != null && result.isPresent()) {
            VanillaGameAudioCapture.INSTANCE.bindAlBuffer(this, result.getAsInt());
        }
    }

    /**
     * An alBuffer of 0 or less means there is no ID to report.
     */
    @Inject(method = "discardAlBuffer", at = @At("HEAD"))
    private void quasafen$discard(CallbackInfo ci) {
        if (alBuffer > 0) VanillaGameAudioCapture.INSTANCE.discardAlBuffer(alBuffer);
    }

    /**
     * Reads the ID from the return value, since this hook runs at RETURN.
     */
    @Inject(method = "releaseAlBuffer", at = @At("RETURN"))
    private void quasafen$releaseStreaming(CallbackInfoReturnable<OptionalInt> cir) {
        OptionalInt result = cir.getReturnValue();
        if (result != null && result.isPresent()) {
            VanillaGameAudioCapture.INSTANCE.discardAlBuffer(result.getAsInt());
        }
    }
}
