/*
 * Sends one hundred Access-Request packets to a RADIUS server and prints parts of each response.
 * Both typed lookups and the entry-set view are used. A Disposer scope is pushed before the loop
 * and popped in finally.
 */
package com.fenlefen.radius;

import com.fenlefen.dispose.Disposer;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.Set;

//
//
//  simple test harness
//
///

public class Test {
    public static void main(String[] args)
        throws Exception
    {
        // The target host can be set with the radius.server system property.
        String server = System.getProperty("radius.server", "192.168.0.60");
    
        Client client = new Client();
        // Uses port 1812, 10 retries before another server is tried, and a timeout of 10 per
        // request.
        client.addServer(server,(short)1812,"<radius-secret>",10,10);
        Disposer.pushForThread();
        try {
            byte [] array = "<password>".getBytes();

            for (int i = 0; i < 100; i++) {
                RequestPacket rp = new RequestPacket(client);

                rp.put(AttributeType.fromName("User-Name"),"testuser");
                // The password goes in as raw bytes, while the user name and service type are
                // Strings.
                rp.put(AttributeType.fromName("User-Password"),array);
                rp.put(AttributeType.fromName("Service-Type"),"Framed");
                rp.put(AttributeType.fromName("NAS-IP-Address"),InetAddress.getByName("10.0.0.32"));

                Packet response = client.transmit(rp);

                System.out.println("got response" + response + " (" + response.getType().toString() + ")");

                AttributeType at = AttributeType.fromName("Framed-Compression");
                String v = response.getString(at);
                System.out.println("compression type (text): " + v);
                List<Object> o = response.get(at);
                // get returns a new list, so if the response lacks this attribute, o.get(0) throws
                // IndexOutOfBoundsException.
                System.out.println("compression type (raw): "+ o.get(0) + " (" + o.get(0).getClass() +"), cooked="+at.toString(o.get(0)));

                at = AttributeType.fromName("Login-IP-Host");
                o = response.get(at);
                System.out.println("ip addr: "+ o.get(0) + " (" + o.get(0).getClass() +")");

                v = response.getString(AttributeType.Framed_MTU);
                System.out.println("MTU: " + v);

                at = AttributeType.fromName("Framed-Routing");
                v = response.getString(at);
                System.out.println("Routing: " + v);

                // Iterates through PacketIterator, and an unregistered attribute code comes back
                // as a type named "unknown".
                Set<Map.Entry<AttributeType,List<Object>>> entries = response.entrySet();
                for(Map.Entry<AttributeType,List<Object>> entry : entries) {
                    AttributeType key = entry.getKey();
                    List<Object> values = entry.getValue();
                    System.out.println("attribute in packet: " + key.name + ", values: ");
                    for(Object value : values) {
                        System.out.println("\t" + value + " (" + key.toString(value) + ")");
                    }
                }
            }

        }
        finally {
            // Runs even when a request throws, pairing pushForThread with
            // popForThread().disposeAll().
            Disposer.popForThread().disposeAll();
        }
    }
}
