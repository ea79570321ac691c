/*
 * Packet created with the Access_Request type for the given client.
 */
package com.fenlefen.radius;

public class RequestPacket extends Packet {
    public RequestPacket(Client cl) {
        super(cl,Packet.Type.Access_Request);
    }
}
