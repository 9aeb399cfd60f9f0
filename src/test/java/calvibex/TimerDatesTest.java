/*
 * Checks that two timer_dates objects keep separate settings, and that getData puts the flags in
 * byte 0 and the minute and hour in bytes 1 and 2.
 */
package calvibex;

import java.util.GregorianCalendar;

import org.junit.Test;

import static org.junit.Assert.*;

public class TimerDatesTest
{
    @Test
    public void eachEventPacksItsOwnSettings()
    {
        timer_dates first = new timer_dates();
        first.setEventEnabled(true);
        first.setRepeatWeekly(true);
        // Calendar months count from 0, so 5 is June; 14:30 gives 30 in a[1] and 14 in a[2].
        first.setStartDate(new GregorianCalendar(2026, 5, 5, 14, 30).getTime());
        timer_dates second = new timer_dates();
        second.setSwitch2(true);
        byte[] a = first.getData();
        assertEquals(0x01 | 0x04 | 0x08, a[0]);
        assertEquals(30, a[1]);
        assertEquals(14, a[2]);
        assertEquals(0x04 | 0x40, second.getData()[0]);
    }
}
