/*
 * Scans the network interfaces for the first one with a hardware address and formats it as
 * lowercase hex pairs.
 */
package app.support;

import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Reads the MAC address without a Context.
 */
public class MacAddressUtil {

    /**
     * The first interface's hardware address as aa:bb:cc:dd:ee:ff, or null when none can be read.
     */
    public static String getMacAddress() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = nif.getHardwareAddress();
                // Interfaces such as loopback report no address and are skipped.
                if (mac == null || mac.length == 0) {
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    // %02x prints a byte as unsigned two-digit hex, so -86 gives "aa" and 5 gives
                    // "05"; a colon goes before every byte but the first.
                    sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02x", b));
                }
                return sb.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
