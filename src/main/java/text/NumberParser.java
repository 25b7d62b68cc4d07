/*
 * Parses base-10 text into a signed long. It returns null rather than throwing on empty text, a
 * lone sign, any non-digit character or a value outside the long range. The text must be non-null.
 * Digits are accumulated as a negative number and negated at the end for positive input.
 */
package text;

import kotlin.text.CharsKt;

public abstract class NumberParser extends StringFunctions {
    public static Long parseLongOrNull(String str) {
        CharsKt.checkRadix(10);
        int length = str.length();
        long result = 0;
        if (length != 0) {
            boolean isNegative = false;
            char firstChar = str.charAt(0);
            int index = 0;
            long limit = -Long.MAX_VALUE;
            // '+' and '-' sort below '0', so only a leading sign or another character below '0'
            // gets here; any other character returns null.
            if (firstChar < '0') {
                isNegative = true;
                if (length == 1) {
                    return null;
                }
                if (firstChar != '+') {
                    if (firstChar != '-') {
                        return null;
                    }
                    limit = Long.MIN_VALUE;
                    index = 1;
                } else {
                    isNegative = false;
                    index = 1;
                }
            }
            // The value is accumulated as a negative number so that Long.MIN_VALUE fits
            long multiplyLimit = -256204778801521550L;
            // multiplyLimit starts as a preliminary bound. The first time result drops below it,
            // it is replaced by limit / 10, and dropping below the replaced bound returns null.
            while (index < length) {
                // Character.digit also accepts non-ASCII Unicode decimal digits.
                int digit = Character.digit(str.charAt(index), 10);
                if (digit >= 0) {
                    if (result < multiplyLimit) {
                        if (multiplyLimit != -256204778801521550L) {
                            return null;
                        }
                        multiplyLimit = limit / 10;
                        if (result < multiplyLimit) {
                            return null;
                        }
                    }
                    long shifted = result * 10;
                    long digitValue = digit;
                    // For "-9223372036854775808" the last step gives shifted -9223372036854775800,
                    // equal to Long.MIN_VALUE + 8, so the digit is kept. The positive text with
                    // the same digits is checked against -Long.MAX_VALUE + 8 and returns null.
                    if (shifted < limit + digitValue) {
                        return null;
                    }
                    result = shifted - digitValue;
                    index++;
                } else {
                    return null;
                }
            }
            // For example, "+7" accumulates -7 and returns 7, while "-12" accumulates -1, then
            // -12, and returns it unchanged.
            return Long.valueOf(isNegative ? result : -result);
        }
        return null;
    }
}
