/*
 * Extends the socket connection contract for a server that can drop one of its client connections.
 */
package com.tordavik.gamecard.common.comm;

import com.tordavik.gamecard.coinche.comm.SocketConnection;

public interface ServerConnectionInterface extends SocketConnectionInterface{

    public static final int CONNECTION_TIME_OUT = 10000;

    public void removeConnection(SocketConnection clientRunnable);
}
