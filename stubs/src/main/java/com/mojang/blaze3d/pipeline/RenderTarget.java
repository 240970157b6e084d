// Stand-in for Minecraft's RenderTarget: the real GL framebuffer the stand-in game draws into.
package com.mojang.blaze3d.pipeline;

import org.lwjgl.opengl.GL30;

/**
 * Holds one framebuffer with a single RGBA8 colour texture and no depth attachment; resize deletes
 * and recreates both, and leaves the new framebuffer bound.
 */
public class RenderTarget {
    public int width;
    public int height;
    public int frameBufferId;
    private int colorTexture;

    public void resize(int width, int height) {
        if (frameBufferId != 0) {
            GL30.glDeleteFramebuffers(frameBufferId);
            GL30.glDeleteTextures(colorTexture);
        }
        this.width = width;
        this.height = height;
        colorTexture = GL30.glGenTextures();
        GL30.glBindTexture(GL30.GL_TEXTURE_2D, colorTexture);
        GL30.glTexImage2D(GL30.GL_TEXTURE_2D, 0, GL30.GL_RGBA8, width, height, 0, GL30.GL_RGBA, GL30.GL_UNSIGNED_BYTE, 0L);
        GL30.glBindTexture(GL30.GL_TEXTURE_2D, 0);
        frameBufferId = GL30.glGenFramebuffers();
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, frameBufferId);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL30.GL_TEXTURE_2D, colorTexture, 0);
    }

    public void bindWrite() {
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, frameBufferId);
        GL30.glViewport(0, 0, width, height);
    }

    public void bindRead() {
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, frameBufferId);
    }

    public void unbindRead() {
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, 0);
    }
}
