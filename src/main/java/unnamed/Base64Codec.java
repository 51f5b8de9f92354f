/*
 * Decodes standard Base64 text; malformed input throws IllegalArgumentException.
 */
package unnamed;

import java.util.Base64;

public final class Base64Codec {

    public static byte[] decode(String text) {
        return Base64.getDecoder().decode(text);
    }
}
