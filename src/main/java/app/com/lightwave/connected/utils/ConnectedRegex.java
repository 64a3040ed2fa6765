/*
 * Checks entered email and MAC addresses against fixed patterns, each of which must match the
 * whole string.
 */
package app.com.lightwave.connected.utils;

import java.util.regex.Pattern;

public class ConnectedRegex {

    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");
    /**
     * Lower-case hex digits are rejected, so "aa:bb:cc:dd:ee:ff" fails unless it is upper-cased
     * first.
     */
    private static final Pattern MAC_ADDRESS = Pattern.compile("^([0-9A-F]{2}:){5}[0-9A-F]{2}$");

    public static boolean checkEmailEntry(String email) {
        return EMAIL.matcher(email).matches();
    }

    /**
     * Six upper-case hexadecimal pairs separated by colons, such as "AA:BB:CC:DD:EE:FF".
     */
    public static boolean checkMacAddressEntry(String macAddress) {
        return MAC_ADDRESS.matcher(macAddress).matches();
    }
}
