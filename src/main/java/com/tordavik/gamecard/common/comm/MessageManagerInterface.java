package com.tordavik.gamecard.common.comm;

/**
 * Bridge between a socket connection and game logic.
 */
public interface MessageManagerInterface {

    public void setClientConnection(SocketConnectionInterface clientConnection);
    public void translateMessage(String controlInfo);
    /**
     * destPosition is a seat number and infoType the message kind. Returns whether the send
     * succeeded.
     */
    public boolean send(int destPosition, int infoType, String... message);
    public void connectionLost();
}
