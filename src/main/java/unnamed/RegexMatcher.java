/*
 * Wraps a compiled Pattern; matches requires the whole input to match.
 */
package unnamed;

import java.util.regex.Pattern;

public final class RegexMatcher {

    public final Pattern pattern;

    public RegexMatcher(String regex) {
        this.pattern = Pattern.compile(regex);
    }

    public boolean matches(CharSequence input) {
        return pattern.matcher(input).matches();
    }
}
