/* Stand-in for the sibling base module (kd.imc.bdm.*): random text of digits and/or letters. */
package kd.imc.bdm.common.util;

import java.security.SecureRandom;

public class RandomString {
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String nextString(int length, boolean digits, boolean letters) {
        String chars = (digits ? "0123456789" : "") + (letters || !digits ? "ABCDEFGHIJKLMNOPQRSTUVWXYZ" : "");
        StringBuilder out = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            out.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return out.toString();
    }
}
