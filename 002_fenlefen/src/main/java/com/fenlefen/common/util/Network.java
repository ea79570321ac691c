package com.fenlefen.common.util;

import com.fenlefen.common.FenlefenException;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Information about the network interfaces of this host.
 */
public class Network {

    /**
     * Lists the IP addresses of the network interfaces of this host that are up.
     *
     * @param includeLoopback whether loopback addresses are listed
     * @return the addresses in text form, IPv4 as dotted quads
     * @throws FenlefenException if the interfaces cannot be read
     */
    public static String[] getIPAddresses(boolean includeLoopback) throws FenlefenException {
        List<String> addresses = new ArrayList<String>();
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Interfaces that are down are skipped; isUp may itself throw SocketException,
                // handled below.
                if (!nif.isUp()) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (!includeLoopback && address.isLoopbackAddress()) {
                        continue;
                    }
                    // IPv6 addresses may carry a "%" scope suffix in this form.
                    addresses.add(address.getHostAddress());
                }
            }
        } catch (SocketException e) {
            // Only the cause's message is kept in the new exception.
            throw new FenlefenException("Unable to list the network interfaces: " + e.getMessage());
        }
        // Never null: an empty array when no address qualifies, in enumeration order.
        return addresses.toArray(new String[addresses.size()]);
    }
}
