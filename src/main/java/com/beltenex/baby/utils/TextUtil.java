package com.beltenex.baby.utils;

public class TextUtil {

    /**
     * isBlank - checks if a String is whitespace, empty ("") or null.
     *
     * <pre>
     * StringUtils.isBlank(null)      = true
     * StringUtils.isBlank("")        = true
     * StringUtils.isBlank(" ")       = true
     * StringUtils.isBlank("bob")     = false
     * StringUtils.isBlank("  bob  ") = false
     * </pre>
     *
     * @param str  the String to check, may be null
     * @return <code>true</code> if the String is null, empty or whitespace
     */
    public static boolean isBlank(CharSequence str) {
        // Null and empty strings fall through to true.
        if (str != null) {
            int strLen = str.length();
            if (strLen != 0) {
                for(int i = 0; i < strLen; ++i) {
                    if (!isWhitespace(str.charAt(i))) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Checks for {@code Character.isWhitespace} for char plus some Unicode non-breaking spacing chars.
     * All spaces, visible or invisible.
     *
     * @param c the character to check
     * @return true if whitespace or a non-breaking space, else false
     */
    public static boolean isWhitespace(char c) {
        // Character.isWhitespace returns false for the no-break spaces U+00A0, U+2007 and U+202F,
        // so they are checked separately.
        if (Character.isWhitespace(c)) {
            return true;
        } else if (c == '\u00A0') {
            return true;
        } else if (c == '\u2007') {
            return true;
        } else if (c == '\u202F') {
            return true;
        }
        return false;
    }
}
