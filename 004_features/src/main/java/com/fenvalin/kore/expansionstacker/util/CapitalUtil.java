package com.fenvalin.kore.expansionstacker.util;

import com.fenvalin.kore.util.StringUtil;

public class CapitalUtil {
    /**
     * Capitalize the provided string. This uses {@link StringUtil#capitalize(String)} under the hood.
     *
     * @param string the string to capitalize
     * @return the capitalized string
     */
    public static String capitalize(String string) {
        return StringUtil.capitalize(string);
    }
}
