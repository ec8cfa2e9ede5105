package com.caltadex.tranlibrary.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Text helpers for translation requests.
 */
public class NTool {

    private static final String CUT_CHARS = "，。,.？?";

    /**
     * Cuts text into pieces of at most max characters, in order. Each piece ends after the last
     * "，。,.？?" within its first max characters, or at max characters when there is none. The
     * result holds at least one piece.
     */
    public static List<String> getCutText(String text, int max) {
        List<String> list = new ArrayList<>();
        String rest = text;
        while (rest.length() > max) {
            String head = rest.substring(0, max);
            int index = -1;
            for (int i = 0; i < CUT_CHARS.length(); i++) {
                index = Math.max(index, head.lastIndexOf(CUT_CHARS.charAt(i)));
            }
            int end = index >= 0 ? index + 1 : max;
            list.add(rest.substring(0, end));
            rest = rest.substring(end);
        }
        list.add(rest);
        return list;
    }
}
