/*
 * Keeps an ordered list of socket connections and refuses to add the same connection object twice.
 * Connections can be looked up or removed by index or by object.
 */
package com.tordavik.gamecard.common.comm;

import java.util.ArrayList;
import java.util.List;

public class ConnectionList {

    List<SocketConnectionInterface> connections;

    public ConnectionList(){
        connections = new ArrayList<>();
    }

    /**
     * The duplicate check compares references (==), not equals. It returns false and leaves the
     * list unchanged if the connection is already present.
     */
    public boolean addConnection(SocketConnectionInterface connection){
        for(int i=0;i<length();i++){
            if(getConnection(i) == connection){
                return false;
            }
        }
        connections.add(connection);
        return true;
    }

    public void removeConnection(SocketConnectionInterface connection){
        connections.remove(connection);
    }

    /**
     * The int argument selects List.remove(int), which removes by position.
     */
    public void removeConnection(int runnableIndex) {
        connections.remove(runnableIndex);
    }

    public SocketConnectionInterface getConnection(int connectionIndex) {
        return connections.get(connectionIndex);
    }

    public int length(){
        return connections.size();
    }
}
