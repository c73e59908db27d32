package com.torleza.AvaMaxMyHeadMyHeart2021.mp3;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

final class NetworkUtil {
    private NetworkUtil() {
    }

    /**
     * Determine if this device is connected to a network.
     * @return Returns true if a network interface other than loopback is up, false otherwise.
     */
    static boolean isNetworkAvailable() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }
}
