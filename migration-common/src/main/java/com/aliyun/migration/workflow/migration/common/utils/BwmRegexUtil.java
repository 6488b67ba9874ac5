package com.aliyun.migration.workflow.migration.common.utils;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Matches configured patterns against names.
 */
public final class BwmRegexUtil {

    private BwmRegexUtil() {
    }

    /** True if the whole input matches the pattern; false for a null input or a pattern that is no regex. */
    public static boolean match(String pattern, String input) {
        if (pattern == null || input == null) {
            return false;
        }
        try {
            return Pattern.matches(pattern, input);
        } catch (PatternSyntaxException e) {
            return false;
        }
    }
}
