package com.talvotra.api;

/**
 * <p>
 * Listener of Chat, Listens the connection status of chat and notifies.
 * </p>
 * <br>
 */
public interface ChatConnectionListener {

    /**
     * Callback to notify that the connection is established.
     */
    public void onConnected();

    /**
     * Callback to notify that the connection is lost.
     */
    public void onDisconnected();

    /**
     * Callback to notify that the connection is not authorized.
     */
    public void onConnectionNotAuthorized();


}
