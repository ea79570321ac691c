/*
 * Packet whose type is chosen by the caller, for the given client.
 */
package com.fenlefen.radius;

public class ResponsePacket extends Packet {
    public ResponsePacket(Client client,Type type) {
        super(client,type);
    }
}
