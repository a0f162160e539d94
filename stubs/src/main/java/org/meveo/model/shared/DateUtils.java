// Stand-in for the billing platform's API (the host, not this project): a plain in-memory replacement.
package org.meveo.model.shared;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    /** A Date as is, a dd/MM/yyyy text parsed, anything else null. */
    public static Date parseDate(Object date) {
        if (date instanceof Date) {
            return (Date) date;
        }
        if (date instanceof String) {
            return new SimpleDateFormat("dd/MM/yyyy").parse((String) date, new ParsePosition(0));
        }
        return null;
    }
}
