/*
 * Hands a handler one packet's bytes together with an error code.
 */
package com.elvora.driver;

public interface PacketCallback {

    void onPacket(ErrorCode errno, byte[] content);
}
