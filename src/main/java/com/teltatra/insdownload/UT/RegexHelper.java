/*
 * Compiles the pattern anew on each call and searches anywhere in the text; the pattern needs at
 * least one capture group.
 */
package com.teltatra.insdownload.UT;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexHelper {
    /**
     * Group 1 of the first match of regex in text, or "" when nothing matches.
     */
    public String extract(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        return matcher.find() ? matcher.group(1) : "";
    }
}
