/*
 * Checks calendar kernels on day counts and epoch seconds: extracting date parts from days and
 * time parts from seconds, truncating seconds to calendar units from minute to millennium, and
 * adding days, seconds or months or taking differences. A null-marker input comes out as NaN in
 * double results and as the marker in long results.
 */
package stratum.internal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

/** Jobs 15, 16 and 17: date parts, truncation and arithmetic. */
class DateFunctionsTest {

  static final long NULL = Long.MIN_VALUE;
  static final double NAN = Double.NaN;

  @Test
  void datePartsFromDaysAndSeconds() {
    // 1970-01-01 Thu, 1969-12-31 Wed, 2000-02-29 Tue, 2021-01-01 Fri, 2024-12-30 Mon, 2005-01-02 Sun
    long[] days = {0, -1, 11016, 18628, 20087, 12785, NULL};
    assertArrayEquals(new double[]{1970, 1969, 2000, 2021, 2024, 2005, NAN}, ColumnOps.arrayExtractYear(days, 7));
    assertArrayEquals(new double[]{1, 12, 2, 1, 12, 1, NAN}, ColumnOps.arrayExtractMonth(days, 7));
    assertArrayEquals(new double[]{1, 31, 29, 1, 30, 2, NAN}, ColumnOps.arrayExtractDay(days, 7));
    // This numbering runs Monday 0 to Sunday 6 (Thursday gives 3, Sunday gives 6); the Pg form
    // below runs Sunday 0 to Saturday 6 and the ISO form Monday 1 to Sunday 7.
    assertArrayEquals(new double[]{3, 2, 1, 4, 0, 6, NAN}, ColumnOps.arrayExtractDayOfWeek(days, 7));
    // ISO weeks: 2021-01-01 and 2005-01-02 fall in week 53 of the year before, 2024-12-30 in week 1.
    assertArrayEquals(new double[]{1, 1, 9, 53, 1, 53, NAN}, ColumnOps.arrayExtractWeekOfYear(days, 7));
    assertArrayEquals(new double[]{4, 3, 2, 5, 1, 0, NAN}, ColumnOps.arrayExtractPgDayOfWeek(days, 7));
    assertArrayEquals(new double[]{4, 3, 2, 5, 1, 7, NAN}, ColumnOps.arrayExtractIsoDayOfWeek(days, 7));
    // 2023-03-15 13:45:30 and 1969-12-31 23:59:59
    long[] secs = {1678887930L, -1, 0, NULL};
    // Second -1 falls at 23:59:59 of the day before, so hour, minute and second are computed with
    // floor division and not truncation toward zero.
    assertArrayEquals(new double[]{13, 23, 0, NAN}, ColumnOps.arrayExtractHour(secs, 4));
    assertArrayEquals(new double[]{45, 59, 0, NAN}, ColumnOps.arrayExtractMinute(secs, 4));
    assertArrayEquals(new double[]{30, 59, 0, NAN}, ColumnOps.arrayExtractSecond(secs, 4));
  }

  @Test
  void truncation() {
    // 2023-03-15 13:45:30 (Wed), 1969-12-31 23:59:59 (Wed), 2000-01-01 00:00:00 (Sat)
    long[] s = {1678887930L, -1, 946684800L, NULL};
    // The year of -1 starts 365 days back: -365 * 86400 = -31536000.
    assertArrayEquals(new long[]{1672531200L, -31536000L, 946684800L, NULL}, ColumnOps.arrayDateTruncYear(s, 4));
    assertArrayEquals(new long[]{1677628800L, -2678400L, 946684800L, NULL}, ColumnOps.arrayDateTruncMonth(s, 4));
    assertArrayEquals(new long[]{1678838400L, -86400L, 946684800L, NULL}, ColumnOps.arrayDateTruncDay(s, 4));
    assertArrayEquals(new long[]{1678885200L, -3600L, 946684800L, NULL}, ColumnOps.arrayDateTruncHour(s, 4));
    assertArrayEquals(new long[]{1678887900L, -60L, 946684800L, NULL}, ColumnOps.arrayDateTruncMinute(s, 4));
    // Weeks start on Monday: 2023-03-13, 1969-12-29 and 1999-12-27.
    assertArrayEquals(new long[]{1678665600L, -259200L, 946252800L, NULL}, ColumnOps.arrayDateTruncWeek(s, 4));
    // The quarter of 1969-12-31 starts on 1969-10-01, which is 31 + 30 + 31 = 92 days back: -92 *
    // 86400 = -7948800.
    assertArrayEquals(new long[]{1672531200L, -7948800L, 946684800L, NULL}, ColumnOps.arrayDateTruncQuarter(s, 4));
    // 2020, 1960 and 2000.
    assertArrayEquals(new long[]{1577836800L, -315619200L, 946684800L, NULL}, ColumnOps.arrayDateTruncDecade(s, 4));
    // Centuries and millennia start in years ending in 01: 2001, 1901 and 1901; 2001, 1001 and 1001.
    assertArrayEquals(new long[]{978307200L, -2177452800L, -2177452800L, NULL}, ColumnOps.arrayDateTruncCentury(s, 4));
    assertArrayEquals(new long[]{978307200L, -30578688000L, -30578688000L, NULL},
        ColumnOps.arrayDateTruncMillennium(s, 4));
  }

  @Test
  void arithmetic() {
    long[] s = {1678887930L, NULL};
    // Two days add 172800 seconds: 1678887930 + 172800 = 1679060730.
    assertArrayEquals(new long[]{1679060730L, NULL}, ColumnOps.arrayDateAddDays(s, 2, 2));
    assertArrayEquals(new long[]{1678887900L, NULL}, ColumnOps.arrayDateAddSeconds(s, -30, 2));
    // 2024-01-31 10:00 and 2023-01-31 10:00 clamp to the end of February; 2023-03-15 keeps its day.
    long[] m = {1706695200L, 1675159200L, 1678887930L, NULL};
    // The time of day is kept, and in the leap year 2024 January 31 moves to February 29, while in
    // 2023 it moves to February 28.
    assertArrayEquals(new long[]{1709200800L, 1677578400L, 1681566330L, NULL}, ColumnOps.arrayDateAddMonths(m, 1, 4));
    // Back across a year: 2023-03-15 13:45:30 minus 3 months is 2022-12-15 13:45:30.
    assertArrayEquals(new long[]{1671111930L}, ColumnOps.arrayDateAddMonths(s, -3, 1));
    long[] a = {1678887930L, 129600, NULL};
    long[] b = {1678887930L - 3 * 86400, 0, 5};
    // The difference is a minus b and may be fractional: 129600 / 86400 = 1.5 days.
    assertArrayEquals(new double[]{3, 1.5, NAN}, ColumnOps.arrayDateDiffDays(a, b, 3));
    assertArrayEquals(new double[]{259200, 129600, NAN}, ColumnOps.arrayDateDiffSeconds(a, b, 3));
  }
}
