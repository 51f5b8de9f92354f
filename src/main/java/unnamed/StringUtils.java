/*
 * Small string helpers used by the sign-in and update checks.
 */
package unnamed;

public final class StringUtils {

    /**
     * Uses Character.isWhitespace on both ends; an all-whitespace text gives an empty sequence.
     */
    public static CharSequence trim(CharSequence text) {
        int start = 0;
        int end = text.length();
        while (start < end && Character.isWhitespace(text.charAt(start))) {
            start++;
        }
        while (end > start && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.subSequence(start, end);
    }

    /**
     * For example, trimEnd("a//", '/') gives "a".
     */
    public static String trimEnd(String text, char trailing) {
        int end = text.length();
        while (end > 0 && text.charAt(end - 1) == trailing) {
            end--;
        }
        return text.substring(0, end);
    }

    public static boolean contains(String text, char c) {
        return text.indexOf(c) >= 0;
    }

    /**
     * For example, take(3, "abcdef") gives "abc"; a text of n or fewer characters is returned as
     * is.
     */
    public static String take(int n, String text) {
        return text.length() <= n ? text : text.substring(0, n);
    }
}
