package com.tordavik.gamecard.common.comm;

/**
 * Bridge between a socket connection and game logic.
 */
public interface MessageManagerInterface {

    public void setClientConnection(SocketConnectionInterface clientConnection);
    public void translateMessage(String message);
    /**
     * type is the message kind and detail its sub-kind. Returns whether the send
     * succeeded.
     */
    public boolean send(int type, int detail, String... info);
    public void connectionLost();
}
