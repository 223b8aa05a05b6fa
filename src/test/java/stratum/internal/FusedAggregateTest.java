/*
 * Checks the fused filter-plus-aggregate kernels: a row-at-a-time form, SIMD forms, a count-only
 * form, parallel forms and nullable forms that take a validity bitmap. Each call takes long
 * predicates (kinds, columns, lo, hi), double predicates laid out the same way, an aggregate code
 * and value columns a and b, and returns {aggregate, matched count}. The parallel threshold is a
 * process-wide setting, so each test saves it when the instance is created and @AfterEach puts it
 * back.
 */
package stratum.internal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Jobs 3, 4 and 5: fused filter + aggregate, serial, parallel and null-aware. */
class FusedAggregateTest {

  static final int N = 13;
  static final long[] F = new long[N];
  static final double[] G = new double[N];
  static final double[] A = new double[N];
  static final double[] B = new double[N];

  static {
    for (int i = 0; i < N; i++) {
      F[i] = i;
      // A g of 4 passes g > 3, so only the NaN rows 3 and 10 and row 6 (g = 1) fail the double
      // predicate.
      G[i] = 4;
      A[i] = i + 1;
      B[i] = 2;
    }
    // Row 3 sits in the vector body on every lane count and row 10 in the tail on 8 lanes.
    G[3] = Double.NaN;
    G[6] = 1;
    G[10] = Double.NaN;
  }

  final int savedThreshold = ColumnOps.getParallelThreshold();

  @AfterEach
  void restoreThreshold() {
    ColumnOps.setParallelThreshold(savedThreshold);
  }

  /**
   * Builds a validity bitmap with one bit per row and 64 rows per long, all set; (n + 63) / 64
   * rounds up, so 13 rows take 1 word.
   */
  static long[] allValid(int n) {
    long[] v = new long[(n + 63) / 64];
    Arrays.fill(v, -1L);
    return v;
  }

  // f in [2, 10] and g > 3: rows 2, 4, 5, 7, 8 and 9.
  static double[] serial(int agg, double[] a) {
    return ColumnOps.fusedFilterAggregate(1, new int[]{ColumnOps.PRED_RANGE}, new long[][]{F}, new long[]{2}, new long[]{10},
        1, new int[]{ColumnOps.PRED_GT}, new double[][]{G}, new double[]{3}, new double[]{0}, agg, a, B, N);
  }

  static double[] simd(int agg, double[] a, boolean skipNaN) {
    return ColumnOps.fusedSimdUnrolled(1, new int[]{ColumnOps.PRED_RANGE}, new long[][]{F}, new long[]{2}, new long[]{10},
        1, new int[]{ColumnOps.PRED_GT}, new double[][]{G}, new double[]{3}, new double[]{0}, agg, a, B, N, skipNaN);
  }

  @Test
  void fusedFilterAggregateSerial() {
    // Rows 2, 4, 5, 7, 8 and 9 have a = 3, 5, 6, 8, 9 and 10. Code 0 sums a * b = 2 * 41 = 82,
    // code 1 sums a to 41, code 2 gives 0 as its value, code 3 is the minimum 3 and code 4 the
    // maximum 10.
    double[][] expected = {{82, 6}, {41, 6}, {0, 6}, {3, 6}, {10, 6}};
    for (int agg = 0; agg <= 4; agg++) {
      assertArrayEquals(expected[agg], serial(agg, A), "agg " + agg);
      assertArrayEquals(expected[agg], simd(agg, A, false), "agg " + agg);
    }
    // The count-only form always gives 0 in the value slot.
    assertArrayEquals(new double[]{0, 6}, ColumnOps.fusedSimdCount(1, new int[]{ColumnOps.PRED_RANGE}, new long[][]{F},
        new long[]{2}, new long[]{10}, 1, new int[]{ColumnOps.PRED_GT}, new double[][]{G}, new double[]{3}, new double[]{0}, N));
  }

  @Test
  void skipNaNDropsNullValuesAndEmptyMinMaxKeepTheirIdentity() {
    // The shared fixture is cloned so that the other tests keep their values.
    double[] a = A.clone();
    a[5] = Double.NaN;
    a[9] = Double.NaN;
    // Rows 5 and 9 leave both the sum and the count: 3 + 5 + 8 + 9 = 25 over 4 rows.
    assertArrayEquals(new double[]{25, 4}, simd(ColumnOps.AGG_SUM, a, true));
    assertArrayEquals(new double[]{3, 4}, simd(ColumnOps.AGG_MIN, a, true));
    double[] kept = simd(ColumnOps.AGG_SUM, a, false);
    assertEquals(6, kept[1]);
    // Without skipNaN the NaN spreads into the sum while all 6 rows still count; JUnit compares
    // doubles by bits, so NaN equals NaN here.
    assertEquals(Double.NaN, kept[0]);
    // No row has f in [20, 30].
    double[] none = ColumnOps.fusedSimdUnrolled(1, new int[]{ColumnOps.PRED_RANGE}, new long[][]{F}, new long[]{20},
        new long[]{30}, 0, new int[0], new double[0][], new double[0], new double[0], ColumnOps.AGG_MIN, A, B, N, false);
    // With no match, MIN keeps its starting value of +infinity and the count is 0.
    assertArrayEquals(new double[]{Double.POSITIVE_INFINITY, 0}, none);
  }

  @Test
  void everyPredicateKindAgreesOnVectorBodyAndTailAndNaNFailsAllButNeq() {
    // Values 0..12 with lo 4 and hi 9; in the double column rows 0 and 12 are NaN (body and tail).
    double[] d = new double[N];
    for (int i = 0; i < N; i++) d[i] = i;
    d[0] = Double.NaN;
    d[N - 1] = Double.NaN;
    // RANGE, LT (vs hi), GT (vs lo), EQ, LTE, GTE, NEQ, NOT_RANGE
    int[] longCounts = {6, 9, 8, 1, 10, 9, 12, 7};
    // With NaN in rows 0 and 12, every kind loses those rows except NEQ, since NaN != 4 holds: LT
    // keeps 1..8 (8) and NOT_RANGE keeps 1, 2, 3, 10 and 11 (5).
    int[] doubleCounts = {6, 8, 7, 1, 9, 8, 12, 5};
    // Every bit is set, so the nullable form must give the same counts as the other two.
    long[] valid = allValid(N);
    for (int kind = 0; kind <= 7; kind++) {
      int[] k = {kind};
      double[] byRow = ColumnOps.fusedFilterAggregate(1, k, new long[][]{F}, new long[]{4}, new long[]{9},
          0, new int[0], new double[0][], new double[0], new double[0], ColumnOps.AGG_COUNT, A, B, N);
      double[] simd = ColumnOps.fusedSimdCount(1, k, new long[][]{F}, new long[]{4}, new long[]{9},
          0, new int[0], new double[0][], new double[0], new double[0], N);
      double[] nullable = ColumnOpsNullable.fusedSimdCountParallel(1, k, new long[][]{F}, new long[]{4}, new long[]{9},
          0, new int[0], new double[0][], new double[0], new double[0], valid, N);
      assertEquals(longCounts[kind], byRow[1], "long kind " + kind);
      assertEquals(longCounts[kind], simd[1], "long kind " + kind);
      assertEquals(longCounts[kind], nullable[1], "long kind " + kind);

      byRow = ColumnOps.fusedFilterAggregate(0, new int[0], new long[0][], new long[0], new long[0],
          1, k, new double[][]{d}, new double[]{4}, new double[]{9}, ColumnOps.AGG_COUNT, A, B, N);
      simd = ColumnOps.fusedSimdCount(0, new int[0], new long[0][], new long[0], new long[0],
          1, k, new double[][]{d}, new double[]{4}, new double[]{9}, N);
      nullable = ColumnOpsNullable.fusedSimdCountParallel(0, new int[0], new long[0][], new long[0], new long[0],
          1, k, new double[][]{d}, new double[]{4}, new double[]{9}, valid, N);
      assertEquals(doubleCounts[kind], byRow[1], "double kind " + kind);
      assertEquals(doubleCounts[kind], simd[1], "double kind " + kind);
      assertEquals(doubleCounts[kind], nullable[1], "double kind " + kind);
    }
  }

  @Test
  void parallelMatchesSerialTwinIncludingChunksWithoutMatches() {
    // n grows with getPoolSize(), and the extra 3 rows keep it from being a multiple of 250.
    int n = ColumnOps.getPoolSize() * 250 + 3;
    long[] f = new long[n];
    double[] a = new double[n];
    double[] b = new double[n];
    for (int i = 0; i < n; i++) {
      f[i] = i;
      a[i] = 2000 - i;
      b[i] = i % 3;
    }
    // A threshold of 1 puts this n above the threshold, so the parallel kernels are the ones being
    // checked.
    ColumnOps.setParallelThreshold(1);
    // lo 0 keeps every row; lo n - 5 keeps only the last five, so the other chunks match nothing.
    for (long lo : new long[]{0, n - 5}) {
      // Code 2 is left out because the reference loop below computes only sums, min and max.
      for (int agg : new int[]{0, 1, 3, 4}) {
        double acc = agg == 3 ? Double.POSITIVE_INFINITY : agg == 4 ? Double.NEGATIVE_INFINITY : 0;
        for (int i = (int) lo; i < n; i++) {
          acc = agg == 0 ? acc + a[i] * b[i] : agg == 1 ? acc + a[i] : agg == 3 ? Math.min(acc, a[i]) : Math.max(acc, a[i]);
        }
        // Since f[i] = i, predicate GTE lo matches rows lo..n-1, which makes n - lo rows.
        double[] expected = {acc, n - lo};
        assertArrayEquals(expected, ColumnOps.fusedSimdParallel(1, new int[]{ColumnOps.PRED_GTE}, new long[][]{f},
            new long[]{lo}, new long[]{0}, 0, new int[0], new double[0][], new double[0], new double[0], agg, a, b, n, false));
        assertArrayEquals(expected, ColumnOps.fusedSimdUnrolled(1, new int[]{ColumnOps.PRED_GTE}, new long[][]{f},
            new long[]{lo}, new long[]{0}, 0, new int[0], new double[0][], new double[0], new double[0], agg, a, b, n, false));
      }
      assertArrayEquals(new double[]{0, n - lo}, ColumnOps.fusedSimdCountParallel(1, new int[]{ColumnOps.PRED_GTE},
          new long[][]{f}, new long[]{lo}, new long[]{0}, 0, new int[0], new double[0][], new double[0], new double[0], n));
    }
  }

  @Test
  void nullableSkipsInvalidRowsSeriallyAndInParallel() {
    int n = 203;
    long[] f = new long[n];
    double[] a = new double[n];
    // 4 words hold 256 bits, enough for 203 rows.
    long[] valid = new long[4];
    for (int i = 0; i < n; i++) {
      f[i] = i % 10;
      a[i] = i;
      // Bit i & 63 of word i >>> 6 marks row i as valid, and every third row stays invalid.
      if (i % 3 != 0) valid[i >>> 6] |= 1L << (i & 63);
      else a[i] = Double.NaN;  // an invalid row's value is never read
    }
    double[][] expected = new double[5][];
    for (int op = 0; op <= 4; op++) {
      double acc = op == 3 ? Double.POSITIVE_INFINITY : op == 4 ? Double.NEGATIVE_INFINITY : 0;
      int count = 0;
      for (int i = 0; i < n; i++) {
        // Mirrors the filter: invalid rows and rows with f > 6 (LTE against hi 6) are skipped.
        if (i % 3 == 0 || f[i] > 6) continue;
        count++;
        acc = op == 0 ? acc + a[i] * a[i] : op == 1 ? acc + a[i] : op == 3 ? Math.min(acc, a[i])
            : op == 4 ? Math.max(acc, a[i]) : acc;
      }
      expected[op] = new double[]{acc, count};
    }
    // The saved default and a threshold of 1 run the same checks along both routes.
    for (int threshold : new int[]{savedThreshold, 1}) {
      ColumnOps.setParallelThreshold(threshold);
      for (int op = 0; op <= 4; op++) {
        // a is passed as both value columns, so code 0 sums squares.
        assertArrayEquals(expected[op], ColumnOpsNullable.fusedSimdParallel(1, new int[]{ColumnOps.PRED_LTE},
            new long[][]{f}, new long[]{0}, new long[]{6}, 0, new int[0], new double[0][], new double[0], new double[0],
            op, a, a, valid, n, false), "op " + op + " threshold " + threshold);
      }
      assertArrayEquals(new double[]{0, expected[2][1]}, ColumnOpsNullable.fusedSimdCountParallel(1,
          new int[]{ColumnOps.PRED_LTE}, new long[][]{f}, new long[]{0}, new long[]{6}, 0, new int[0], new double[0][],
          new double[0], new double[0], valid, n));
    }
    // A null validity bitmap is rejected with IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> ColumnOpsNullable.fusedSimdCountParallel(0, new int[0],
        new long[0][], new long[0], new long[0], 0, new int[0], new double[0][], new double[0], new double[0], null, n));
  }
}
