/*
 * Holds the patterns and helpers that check an update answer's fields. They check the digest and
 * signature formats, parse a three-part version and strip control characters from text.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules that an update answer is checked against.
 */
public final class UpdateValidation {

    /**
     * Exactly 64 lowercase hex digits, the 32 bytes of a SHA-256 digest.
     */
    public static final RegexMatcher sha256Pattern = new RegexMatcher("[0-9a-f]{64}");
    // An Ed25519 signature in standard Base64.
    public static final RegexMatcher signaturePattern = new RegexMatcher("[A-Za-z0-9+/]{86}==");
    /**
     * At most nine digits per part, so Integer.valueOf can never overflow.
     */
    private static final RegexMatcher versionPattern = new RegexMatcher("[0-9]{1,9}\\.[0-9]{1,9}\\.[0-9]{1,9}");

    /**
     * For example, "1.10.3" gives [1, 10, 3], "01.2.3" gives [1, 2, 3], and "1.2" or null gives
     * null.
     */
    public static List<Integer> parseVersion(String version) {
        if (version == null || !versionPattern.matches(version)) {
            return null;
        }
        List<Integer> parts = new ArrayList<>();
        for (String part : version.split("\\.")) {
            parts.add(Integer.valueOf(part));
        }
        return parts;
    }

    /**
     * For example, cleanText(5, " a\tbcdefg") drops the tab, trims to "abcdefg" and returns
     * "abcde".
     */
    public static String cleanText(int max, String text) {
        StringBuilder cleaned = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isISOControl(text.charAt(i))) {
                cleaned.append(text.charAt(i));
            }
        }
        return StringUtils.take(max, StringUtils.trim(cleaned).toString());
    }
}
