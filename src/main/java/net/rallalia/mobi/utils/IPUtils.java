/*
 * Walks every network interface and each of its addresses in enumeration order and returns the
 * first one that is not loopback and belongs to the wanted family.
 */
package net.rallalia.mobi.utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class IPUtils {

    /**
     * The first non-loopback address of the requested family, or "" when there is none.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // With useIPv4 true only Inet4Address instances pass; with false every
                    // non-IPv4 address passes, for example IPv6.
                    if (address.isLoopbackAddress() || (address instanceof Inet4Address) != useIPv4) {
                        continue;
                    }
                    return address.getHostAddress();
                }
            }
        } catch (SocketException e) {
        }
        return "";
    }
}
