/* Stand-in for the sibling base module (kd.imc.bdm.*): text cut to a length in GBK bytes. */
package kd.imc.bdm.common.util;

import java.nio.charset.Charset;

public class GBKUtils {
    private static final Charset GBK = Charset.forName("GBK");

    /** The longest beginning of the text whose GBK encoding has at most maxBytes bytes. */
    public static String cutGBKString(String text, int maxBytes) {
        if (text == null) {
            return null;
        }
        int bytes = 0;
        for (int i = 0; i < text.length(); i++) {
            bytes += String.valueOf(text.charAt(i)).getBytes(GBK).length;
            if (bytes > maxBytes) {
                return text.substring(0, i);
            }
        }
        return text;
    }
}
