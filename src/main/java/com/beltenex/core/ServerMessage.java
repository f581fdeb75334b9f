package com.beltenex.core;

/**
 * The results of a server call, handed to {@link IServerCallBack#postResult(int, int, ServerMessage)}.
 * No caller reads anything from it yet.
 */
public class ServerMessage {
}
