/*
 * Common contract for one socket connection: set it up with a message manager, send strings,
 * close, reconnect, and report its address and closed state.
 */
package com.tordavik.gamecard.common.comm;

public interface SocketConnectionInterface {

    public static final int NB_BYTES_READ = 10000;
    public static final int CONNECTION_TIME_OUT = 10000;

    void initConnection(MessageManagerInterface messageManager);

    void close();

    public String getAddress();

    void reconnect();

    boolean send(String s);

    boolean isClosed();
}
