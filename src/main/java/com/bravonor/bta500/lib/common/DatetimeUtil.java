package com.bravonor.bta500.lib.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DatetimeUtil {
    /**
     * Reads value with fromPattern, strictly, and writes it with toPattern. A value that does not
     * fit throws ParseException.
     */
    public static String changeDateFormat(String value, String fromPattern, String toPattern) throws ParseException {
        SimpleDateFormat from = new SimpleDateFormat(fromPattern);
        from.setLenient(false);
        return new SimpleDateFormat(toPattern).format(from.parse(value));
    }

    /**
     * Now, in the given pattern.
     */
    public static String getDateTime(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }
}
