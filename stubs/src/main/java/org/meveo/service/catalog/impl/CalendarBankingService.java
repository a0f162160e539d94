// Stand-in for the billing platform's API (the host, not this project): a plain in-memory replacement.
package org.meveo.service.catalog.impl;

import java.util.Calendar;
import java.util.Date;

import jakarta.inject.Singleton;

@Singleton
public class CalendarBankingService {

    /** Adds business days, Saturdays and Sundays being skipped; the time of day is kept. */
    public Date addBusinessDaysToDate(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int added = 0;
        while (added < days) {
            calendar.add(Calendar.DATE, 1);
            int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
            if (dayOfWeek != Calendar.SATURDAY && dayOfWeek != Calendar.SUNDAY) {
                added++;
            }
        }
        return calendar.getTime();
    }
}
