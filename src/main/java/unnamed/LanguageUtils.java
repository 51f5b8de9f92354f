package unnamed;

import java.util.Locale;
import java.util.Set;

public final class LanguageUtils {

    /**
     * The lower-cased language before any - or _, kept when WebBridge's default languages
     * (restricted) or supported languages hold it, else en.
     */
    public static String normalize(String language, boolean restricted) {
        String code = language.toLowerCase(Locale.ROOT).split("[-_]", 2)[0];
        Set<String> languages = restricted ? WebBridge.defaultLanguages : WebBridge.supportedLanguages;
        return languages.contains(code) ? code : "en";
    }

    public static boolean isLoggedIn(PendingLogin login) {
        return login.signedIn;
    }
}
