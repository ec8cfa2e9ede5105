/*
 * Both public methods pass through convert, which maps each character on its own. A character that
 * pinyin4j can read as Chinese is replaced by its first listed reading, or by that reading's first
 * letter. Anything else is copied as it is.
 */
package com.caltadex.philips.vtr5103.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Pinyin search keys for file names: the initials ("会议" gives "hy") and the full pinyin
 * ("huiyi"), lower case without tones. Other characters pass through unchanged.
 */
public class PinyinUtils {

    private static final String TAG = "PinyinUtils";

    public static String getFirstSpell(String str) {
        return convert(str, true);
    }

    public static String getPingYin(String str) {
        return convert(str, false);
    }

    private static String convert(String str, boolean firstOnly) {
        // Built on every call: lower case, no tone marks, and ü written as "v".
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        StringBuilder sb = new StringBuilder();
        for (char c : str.toCharArray()) {
            String[] pinyin = null;
            // Characters up to 128 skip the lookup and go straight to the copy branch.
            if (c > 128) {
                try {
                    // Returns null for characters that are not Chinese; they are then appended
                    // unchanged.
                    pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
                } catch (BadHanyuPinyinOutputFormatCombination e) {
                    Logger.error(TAG, "拼音转换失败" + e.getMessage());
                }
            }
            if (pinyin != null && pinyin.length > 0) {
                // For a character with several readings, only the first one listed is used.
                sb.append(firstOnly ? pinyin[0].substring(0, 1) : pinyin[0]);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
