/*
 * Tests ColumnOps order statistics. quickSelect picks the k-th smallest of the first n values, and
 * percentile interpolates linearly at position p * (n - 1). The filtered and per-group forms first
 * collect the selected non-null values. Selections with no values give NaN.
 */
package stratum.internal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Job 22: quick select and percentiles, whole, filtered and per dense group. */
class PercentileTest {

  static final double[] DATA = {7, 1, 9, 3, 5, 11, 2, 8, 4};  // sorted: 1 2 3 4 5 7 8 9 11

  @Test
  void quickSelectAndPercentile() {
    // k is zero-based, so rank 4 of the sorted data is 5.
    assertEquals(5, ColumnOps.quickSelect(DATA.clone(), 9, 4));
    // k is clamped to [0, n - 1].
    assertEquals(1, ColumnOps.quickSelect(DATA.clone(), 9, -3));
    // 9 clamps to 8, the last rank.
    assertEquals(11, ColumnOps.quickSelect(DATA.clone(), 9, 9));
    // With n = 0 there is no value, so the result is NaN.
    assertEquals(Double.NaN, ColumnOps.quickSelect(DATA.clone(), 0, 0));
    double[] data = DATA.clone();
    // 0.5 * 8 = 4 lands exactly on a rank, so no interpolation takes place.
    assertEquals(5, ColumnOps.percentile(data, 9, 0.5));
    // pos 0.5625 * 8 = 4.5 lies halfway between ranks 4 (5) and 5 (7).
    assertEquals(6, ColumnOps.percentile(data, 9, 0.5625));
    // percentile leaves its input in its original order, so the same array serves both calls.
    assertArrayEquals(DATA, data);
  }

  @Test
  void filteredPercentilesSkipNulls() {
    // Only a mask of 1 selects a row. Row 6 holds 2 and is left out, as the expected 7.5 shows:
    // including its value 2 would give seven values and the result 7.
    long[] mask = {1, 0, 1, 1, 0, 1, 2, 1, 1, 1};
    double[] data = {7, 1, 9, 3, 5, 11, 2, 8, 4, Double.NaN};
    long[] longs = {7, 1, 9, 3, 5, 11, 2, 8, 4, Long.MIN_VALUE};
    // Selected: 7 9 3 11 8 4 and a null, which is skipped; sorted 3 4 7 8 9 11, pos 2.5 gives 7.5.
    assertEquals(7.5, ColumnOps.percentileFiltered(data, mask, 10, 0.5));
    assertEquals(7.5, ColumnOps.percentileFilteredLong(longs, mask, 10, 0.5));
    // An all-zero mask selects nothing, so the result is NaN.
    assertEquals(Double.NaN, ColumnOps.percentileFiltered(DATA, new long[9], 9, 0.5));
  }

  @Test
  void groupPercentilesSkipNullsMaskedRowsAndKeysOutOfRange() {
    // Keys 5 and -1 fall outside the three groups, so their rows are dropped. A null mask selects
    // every row.
    long[] keys = {0, 1, 0, 1, 0, 1, 0, 5, -1};
    // Group 0: 7 9 2 (the null is skipped); group 1: 1 3 11; group 2: no rows.
    assertArrayEquals(new double[]{7, 3, Double.NaN}, ColumnOps.groupPercentileDense(keys,
        new double[]{7, 1, 9, 3, Double.NaN, 11, 2, 8, 4}, null, 9, 3, 0.5));
    // Row 3 masked out: group 1 keeps 1 and 11.
    assertArrayEquals(new double[]{7, 6, Double.NaN}, ColumnOps.groupPercentileDenseLong(keys,
        new long[]{7, 1, 9, 3, Long.MIN_VALUE, 11, 2, 8, 4}, new long[]{1, 1, 1, 0, 1, 1, 1, 1, 1}, 9, 3, 0.5));
  }
}
