/*
 * Checks filters that write the indices of matching rows, plain sums, gathered sums of products
 * and range counts, all over windows given as a start row and a row count.
 */
package stratum.internal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

/** Jobs 1 and 2: SIMD selection filters, sums and range counts. */
class FilterSumTest {

  // Rows 1..11 are read (11 rows, so the scalar tail runs on every lane count); row 0 is outside.
  static final double[] D = {-1, 1, 2, 3, Double.NaN, 5, 6, 7, 8, 9, 10, 4};
  /**
   * L[0] = 3 lies in [3, 6), so a kernel that read row 0 would report an extra index.
   */
  static final long[] L = {3, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 4};

  @Test
  void filtersReturnIndicesRelativeToFromShiftedByOutBase() {
    int[] out = new int[11];
    // [lo, hi) is half-open and NaN is never selected.
    assertArrayEquals(new int[]{101, 102, 104, 105, 110},
        Arrays.copyOf(out, ColumnOps.filterRangeDouble(D, 1, 11, 2.0, 7.0, out, 100)));
    // Rows 1 and 2 hold 1 and 2, below 3, and come back as 0 and 1 relative to the start row.
    assertArrayEquals(new int[]{0, 1}, Arrays.copyOf(out, ColumnOps.filterLtDouble(D, 1, 11, 3.0, out, 0)));
    assertArrayEquals(new int[]{8, 9}, Arrays.copyOf(out, ColumnOps.filterGtDouble(D, 1, 11, 8.0, out, 0)));
    // Values 3, 4 and 5 at rows 3..5, plus 4 at row 11, are in [3, 6) and give relative indices 2,
    // 3, 4 and 10.
    assertArrayEquals(new int[]{2, 3, 4, 10}, Arrays.copyOf(out, ColumnOps.filterRangeLong(L, 1, 11, 3, 6, out, 0)));
    // With outBase 10, rows 1 and 2 are written as 10 and 11.
    assertArrayEquals(new int[]{10, 11}, Arrays.copyOf(out, ColumnOps.filterLtLong(L, 1, 11, 3, out, 10)));
  }

  @Test
  void sumsAndRangeCounts() {
    double[] v = new double[13];
    for (int i = 0; i < 13; i++) v[i] = i + 1;
    // Rows 2..12 hold 3..13.
    assertEquals(88.0, ColumnOps.sumDouble(v, 2, 11));
    // A count of 0 reads nothing and gives 0.0.
    assertEquals(0.0, ColumnOps.sumDouble(v, 5, 0));
    // Only the first two row indices are read: 6*6 + 1*2.
    assertEquals(38.0, ColumnOps.sumProductGather(v, new double[]{2, 0, 0, 0, 0, 6, 0}, new int[]{5, 0, 3}, 2));
    // The values 2, 3, 5 and 4 fall in [2, 6), and the NaN is not counted.
    assertEquals(4, ColumnOps.countRangeDouble(D, 1, 11, 2.0, 6.0));
    assertEquals(4, ColumnOps.countRangeLong(L, 1, 11, 3, 6));
  }
}
