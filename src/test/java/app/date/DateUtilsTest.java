package app.date;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class DateUtilsTest {
    private static Date shifted(int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(field, amount);
        return calendar.getTime();
    }

    @Test
    public void todayMonthAndYearChecks() {
        Date now = new Date();
        assertTrue(DateUtils.Companion.isToday(now));
        assertTrue(DateUtils.Companion.isSameMonth(now));
        assertTrue(DateUtils.Companion.isSameYear(now));
        assertFalse(DateUtils.Companion.isToday(shifted(Calendar.DAY_OF_MONTH, -1)));
        // the same month of another year is not this month
        assertFalse(DateUtils.Companion.isSameMonth(shifted(Calendar.YEAR, -1)));
        assertFalse(DateUtils.Companion.isSameYear(shifted(Calendar.YEAR, 1)));
        assertFalse(DateUtils.Companion.isToday(null));
    }
}
