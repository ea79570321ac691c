package com.fenlefen.radius;

import com.fenlefen.dispose.DefaultDisposable;

/**
 * provides an API for communicating with RADIUS servers.
 */
public class Client extends DefaultDisposable {
    static {
        // If the library cannot be loaded, class initialisation fails with UnsatisfiedLinkError on
        // first use of Client. Packet loads the same name, and repeated loads of one name are
        // ignored.
        System.loadLibrary("vradius");
    }

    //
    // some external methods to do the work:


    public native void dispose();

    /**
     * initialises a new client. starts off with nothing on the list.
     * @param port source port
     * @param src source address
     * @return opaque reference to the new client
     */
    private static native long init(short port,String src);

    /**
     * adds the given server to the list of servers to send requests to.
     * @param address server address
     * @param port server port
     * @param secret secret for the server
     * @param retries maximum number of retries to make before going to another
     * server
     * @param timeout time per request
     */
    public native void addServer(String address,short port,String secret,int retries,int timeout);


    /**
     * sends a packet to the configured server, awaiting a response.
     * @param what packet to transmit
     * @return response packet
     */
    public native Packet transmit(RequestPacket what);

    /**
     * handle for the cookie, contains the opaque value of the underlying
     * object
     */
    private long cookie;
    /**
     * constructs a new client. You must call {@link #addServer(String address,short port,String secret,int retries,int timeout)}
     * to permit it to do anything.
     */
    public Client(short port,String src) {
        // cookie is set only here from Java. It holds the handle that native init returns for this
        // client.
        cookie = init(port,src);
    }
    /**
     * constructs a new client. You must call {@link #addServer(String address,short port,String secret,int retries,int timeout)}
     * to permit it to do anything.
     */
    public Client() {
        // Delegating keeps the two-argument constructor as the single place init is called.
        this((short)0,null);
    }    
}
