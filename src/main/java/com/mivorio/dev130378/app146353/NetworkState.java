/*
 * Answers the audio cache's device questions by asking the platform directly, since none of the
 * checks takes a Context. isOnline() walks every network interface and reports true on the first
 * usable address. isCacheAvailable() reads the shared storage state. isDownloadAllowed() adds no
 * rule of its own and only asks isOnline().
 */
package com.mivorio.dev130378.app146353;

import android.os.Environment;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * The device checks the audio cache makes. They take no Context, so they ask the platform
 * directly: java.net.NetworkInterface for the network and Environment.getExternalStorageState()
 * for shared storage.
 */
public final class NetworkState {

    private NetworkState() {
    }

    /**
     * True when a network connection is up: an interface other than loopback is up and has an
     * address that is not link-local. It does not tell whether a server can be reached.
     */
    public static boolean isOnline() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // Checks for null before walking the interfaces, so an empty or missing interface list
            // counts as offline rather than failing.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                // Interfaces that are down are skipped, and so is loopback, since loopback is up
                // on every device without any outside connection.
                if (!networkInterface.isUp() || networkInterface.isLoopback()) continue;
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    // The first address that is not link-local is enough. An interface whose only
                    // address is an IPv6 fe80:: one does not count.
                    if (!addresses.nextElement().isLinkLocalAddress()) return true;
                }
            }
        } catch (SocketException e) {
            // A failure to list the interfaces is logged and treated the same as having no
            // connection.
            e.printStackTrace();
        }
        return false;
    }

    /** True when downloaded files can be kept in the cache: shared storage is mounted read-write. */
    public static boolean isCacheAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** True when automatic downloads may run now: the device is online. */
    public static boolean isDownloadAllowed() {
        return isOnline();
    }
}
