/*
 * Pins down rules of the com.welledex.util helpers: reading ids and hrefs from HAL link objects,
 * parsing RFC 3339 dates with their offsets, and comparing or truncating calendar days in the
 * festival's time zone. Each test builds its input inline and checks results, including the null
 * or empty results for missing, malformed or partial input.
 */
package com.welledex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/** The rules in com.welledex.util that the data import and the schedule rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {
    private static final TimeZone MELBOURNE = TimeZone.getTimeZone("Australia/Melbourne");

    @Test
    public void halLinksGiveIdsAndHrefsOnlyWhereTheyArePresent() throws Exception {
        JSONObject json = new JSONObject("{\"_links\":{"
                + "\"asset\":{\"id\":42,\"href\":\"http://x/files/photo.jpg\"},"
                + "\"genre\":{\"href\":\"http://x/genres/5\"},"
                + "\"venue\":{\"id\":7},"
                + "\"artists\":[{\"id\":1},{\"href\":\"no-id\"},{\"id\":3}]}}");
        // A link with no id gives null, one with an id but no href gives an empty string, and a
        // missing link gives null.
        assertEquals(Long.valueOf(42), HALTool.getLinkId(json, "asset"));
        assertEquals("http://x/files/photo.jpg", HALTool.getLinkHref(json, "asset"));
        assertNull(HALTool.getLinkId(json, "genre"));
        assertEquals("", HALTool.getLinkHref(json, "venue"));
        assertNull(HALTool.getLinkHref(json, "missing"));
        // Entries without an id are skipped, so [1, no id, 3] gives [1, 3]; a link that is not an
        // array gives an empty list.
        assertEquals(Arrays.asList(1L, 3L), HALTool.getLinkIds(json, "artists"));
        assertTrue(HALTool.getLinkIds(json, "venue").isEmpty());
    }

    @Test
    public void jsonDatesAreRfc3339WithTheirOffset() throws Exception {
        JSONObject json = new JSONObject("{\"start\":\"2019-03-08T19:30:00+11:00\","
                + "\"utc\":\"2019-03-08T08:30:00.250Z\",\"bad\":\"8 March 2019\",\"none\":null}");
        // 19:30 at +11:00 is 08:30 UTC, 1552033800 seconds after the epoch; the second case adds
        // its 250 ms fraction.
        assertEquals(new Date(1552033800000L), JSONTool.getDateValue(json, "start"));
        assertEquals(new Date(1552033800250L), JSONTool.getDateValue(json, "utc"));
        // Text that is not RFC 3339, a JSON null and a missing key all give null.
        assertNull(JSONTool.getDateValue(json, "bad"));
        assertNull(JSONTool.getDateValue(json, "none"));
        assertNull(JSONTool.getDateValue(json, "absent"));
    }

    @Test
    public void calendarDaysFollowTheFestivalTimeZone() {
        // 23:30 and 00:30 an hour apart in Melbourne are different festival days, though UTC puts
        // both on 8 March.
        Calendar lateEvening = Calendar.getInstance(MELBOURNE);
        lateEvening.setTimeInMillis(DateTime.parseRfc3339("2019-03-08T23:30:00+11:00").getValue());
        Calendar afterMidnight = Calendar.getInstance(MELBOURNE);
        afterMidnight.setTimeInMillis(DateTime.parseRfc3339("2019-03-09T00:30:00+11:00").getValue());
        assertFalse(DateTool.isSameCalendarDay(lateEvening, afterMidnight));

        // Same day of the year one year later, so the check must compare years, not only the day
        // number.
        Calendar sameDayNextYear = (Calendar) lateEvening.clone();
        sameDayNextYear.add(Calendar.YEAR, 1);
        sameDayNextYear.set(Calendar.DAY_OF_YEAR, lateEvening.get(Calendar.DAY_OF_YEAR));
        assertFalse(DateTool.isSameCalendarDay(lateEvening, sameDayNextYear));

        // setMidnight truncates in the calendar's own zone, giving 00:00 at +11:00 rather than UTC
        // midnight.
        DateTool.setMidnight(lateEvening);
        assertEquals(DateTime.parseRfc3339("2019-03-08T00:00:00+11:00").getValue(), lateEvening.getTimeInMillis());
        Calendar earlyMorning = Calendar.getInstance(MELBOURNE);
        // 13:30 UTC on 7 March is 00:30 on 8 March in Melbourne, so it falls on the same day as
        // the truncated late evening.
        earlyMorning.setTimeInMillis(DateTime.parseRfc3339("2019-03-07T13:30:00Z").getValue());
        assertTrue(DateTool.isSameCalendarDay(lateEvening, earlyMorning));
    }
}
