/*
 * A one-shot Runnable that passes a pixel buffer back to its recycler the first time it runs.
 */
package com.quasafen.draxenrecordermod;

final class StreamPixelRelease implements Runnable
{
    private byte[] pixels;
    private java.util.function.Consumer<byte[]> recycler;

    StreamPixelRelease(byte[] pixels, java.util.function.Consumer<byte[]> recycler)
    {
        this.pixels = pixels;
        this.recycler = recycler;
    }

    @Override
    public void run()
    {
        byte[] pixels = this.pixels;
        java.util.function.Consumer<byte[]> recycler = this.recycler;
        // Clearing both fields first makes any later run do nothing.
        this.pixels = null;
        this.recycler = null;
        if (pixels != null && recycler != null) recycler.accept(pixels);
    }
}
