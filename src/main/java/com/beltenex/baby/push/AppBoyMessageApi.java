/*
 * Sends a built push message; the network sender implements it, and callers can supply another.
 */
package com.beltenex.baby.push;

public interface AppBoyMessageApi {
    void sendMessage(AppBoyMessage message);
}
