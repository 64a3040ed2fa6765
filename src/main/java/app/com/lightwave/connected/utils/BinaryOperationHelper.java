package app.com.lightwave.connected.utils;

public class BinaryOperationHelper {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Two upper-case hexadecimal characters a byte: {0x1A, 0x02} gives "1A02".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            hex[i * 2] = HEX[(bytes[i] & 0xF0) >>> 4];
            hex[i * 2 + 1] = HEX[bytes[i] & 0x0F];
        }
        return new String(hex);
    }

    /**
     * Eight '0' or '1' characters a byte, most significant bit first: 0x05 gives "00000101".
     */
    public static char[] bytesToBitsString(byte[] bytes) {
        char[] bits = new char[bytes.length * 8];
        for (int i = 0; i < bytes.length; i++) {
            for (int bit = 0; bit < 8; bit++) {
                bits[i * 8 + bit] = ((bytes[i] >> (7 - bit)) & 1) == 1 ? '1' : '0';
            }
        }
        return bits;
    }

    public static String formatByte(byte value) {
        return String.format("0x%02X", value);
    }
}
