package oracle.sysman.ccr.util;

/**
 * Hex text helpers, the wire form of the tunnel.
 */
public class Utils {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /** Two lower case hex digits for each byte. */
    public static String toHex(byte[] bytes) {
        StringBuffer buf = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            buf.append(HEX_DIGITS[(bytes[i] >> 4) & 0xf]);
            buf.append(HEX_DIGITS[bytes[i] & 0xf]);
        }
        return buf.toString();
    }

    /** The bytes of hex text, two digits a byte. */
    public static byte[] fromHex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
