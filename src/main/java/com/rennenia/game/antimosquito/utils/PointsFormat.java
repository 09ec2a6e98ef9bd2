/*
 * Formats whole-number scores with the default locale's number pattern but a space as the grouping
 * separator, for example 1234567 as 1 234 567 where digits are grouped by thousands.
 */
package com.rennenia.game.antimosquito.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class PointsFormat {

    private static final Format FORMATTER = new Format();

    public static String formatPoints(int points) {
        return FORMATTER.format(points);
    }

    static class Format extends DecimalFormat {

        Format() {
            // getDecimalFormatSymbols hands back a copy, so the changed separator takes effect
            // only once the symbols are set back.
            DecimalFormatSymbols dfs = getDecimalFormatSymbols();
            dfs.setGroupingSeparator(' ');
            setDecimalFormatSymbols(dfs);
        }

    }

}
