// Stand-in for the billing platform's API (the host, not this project): a plain in-memory replacement.
package org.meveo.model;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/** A period from (included) to (excluded); a null end is open. */
public class DatePeriod {

    private Date from;
    private Date to;

    public DatePeriod() {
    }

    public DatePeriod(Date from, Date to) {
        this.from = from;
        this.to = to;
    }

    public DatePeriod(String from, String to, String pattern) {
        this(parse(from, pattern), parse(to, pattern));
    }

    private static Date parse(String date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).parse(date, new ParsePosition(0));
    }

    public boolean contains(Date date) {
        return (from == null || !date.before(from)) && (to == null || date.before(to));
    }

    public Date getFrom() {
        return from;
    }

    public void setFrom(Date from) {
        this.from = from;
    }

    public Date getTo() {
        return to;
    }

    public void setTo(Date to) {
        this.to = to;
    }
}
