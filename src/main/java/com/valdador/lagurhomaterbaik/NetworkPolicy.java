package com.valdador.lagurhomaterbaik;

/**
 * Decides whether the audio cache may use the network.
 */
public class NetworkPolicy {
    public static boolean isAllowed() {
        // False until NetworkUtils.init has been called.
        return NetworkUtils.isOnline();
    }
}
