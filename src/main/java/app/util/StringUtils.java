package app.util;

/**
 * Null-tolerant text checks. A null value counts as empty.
 */
public class StringUtils {

    public StringUtils() {
        super();
    }

    /**
     * @return <code>true</code> if the text is null or has no characters
     */
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /**
     * @return <code>true</code> if the text has at least one character, whitespace included
     */
    public static boolean isNotEmpty(CharSequence text) {
        return !isEmpty(text);
    }

    /**
     * @return <code>true</code> if the text has at least one character that is not whitespace
     */
    public static boolean hasText(CharSequence text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isWhitespace(text.charAt(i))) {
                return true;
            }
        }
        return false;
    }
}
