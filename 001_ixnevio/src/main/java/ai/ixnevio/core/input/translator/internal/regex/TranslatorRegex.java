package ai.ixnevio.core.input.translator.internal.regex;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Applies the translator's regular expressions to YAML text.
 */
public final class TranslatorRegex {

    private static final Map<String, Pattern> PATTERNS = new ConcurrentHashMap<>();

    private TranslatorRegex() {
    }

    /**
     * Returns the matcher positioned on the first match of regex in text, so its groups can be
     * read, or null when text is null or holds no match.
     */
    public static Matcher extract(String text, String regex) {
        if (text == null) {
            return null;
        }
        Matcher matcher = PATTERNS.computeIfAbsent(regex, Pattern::compile).matcher(text);
        return matcher.find() ? matcher : null;
    }
}
