/* Stand-in for the sibling base module (kd.imc.bdm.*): bytes as upper-case hex text. */
package kd.imc.bdm.common.util;

public class EncrypteUtil {
    public static String byte2hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
