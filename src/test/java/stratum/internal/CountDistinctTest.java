/*
 * Checks count distinct over a long column, over a half-open row range and over a mask, with the
 * null marker never counted. The value spans cover both a narrow case and one where max - min + 1
 * overflows.
 */
package stratum.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Job 10: count distinct over a column, a range or a mask. */
class CountDistinctTest {

  static final long NULL = Long.MIN_VALUE;

  @Test
  void narrowSpanSkipsNullsAndUnselectedRows() {
    long[] v = {5, 3, NULL, 5, 9, 3, 7, 9, 5, 11, -2};
    // The non-null distinct values are 5, 3, 9, 7, 11 and -2, which makes 6.
    assertEquals(6, ColumnOps.countDistinctLong(v, 11));
    // Rows 1..5: 3, null, 5, 9, 3.
    assertEquals(3, ColumnOps.countDistinctLongRange(v, 1, 6));
    // Only a mask value of exactly 1 selects: 5, 3, 9, 9, 5, -2.
    assertEquals(4, ColumnOps.countDistinctLongMasked(v, new long[]{1, 1, 1, 0, 1, 0, 0, 1, 1, 2, 1}, 11));
    assertEquals(0, ColumnOps.countDistinctLong(new long[]{NULL, NULL, NULL}, 3));
  }

  @Test
  void spanTooWideForABitmapUsesTheHashSet() {
    // max - min + 1 overflows long here.
    long[] v = {0, Long.MAX_VALUE, 7, Long.MAX_VALUE, NULL, Long.MIN_VALUE + 1, 7, 0, 3};
    // The distinct non-null values are 0, MAX, 7, MIN + 1 and 3, which makes 5.
    assertEquals(5, ColumnOps.countDistinctLong(v, 9));
    // Rows 1..6 hold MAX, 7, MAX, null, MIN + 1 and 7, which makes 3 distinct values.
    assertEquals(3, ColumnOps.countDistinctLongRange(v, 1, 7));
    assertEquals(4, ColumnOps.countDistinctLongMasked(v, new long[]{1, 1, 0, 1, 1, 1, 1, 0, 0}, 9));
  }
}
