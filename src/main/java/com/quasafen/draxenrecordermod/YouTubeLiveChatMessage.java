/*
 * Holds one chat entry; receivedMillis is the local arrival time used for expiry.
 */
package com.quasafen.draxenrecordermod;

import java.awt.image.BufferedImage;

public record YouTubeLiveChatMessage(String id, String author, String message, BufferedImage profileImage, long receivedMillis) {}
