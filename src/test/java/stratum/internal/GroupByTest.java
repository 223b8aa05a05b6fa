/*
 * Checks group-by kernels against references built with Java collections: hash group-by returning
 * a key array and a flat aggregate array, dense group-by over group ids below a given group count,
 * dense filtered counts and dense count distinct. Serial, parallel and partitioned forms must
 * agree with the reference and with each other. Group keys come from key columns and per-column
 * multipliers, and every test that changes the process-wide parallel threshold has it restored
 * after each test.
 */
package stratum.internal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Jobs 6 to 9: hash and dense group-by aggregate, dense count and dense count distinct. */
class GroupByTest {

  /**
   * Empty arrays stand for the predicate or key slots a call does not use.
   */
  static final int[] NO_OPS = new int[0];
  static final long[][] NO_LONG_COLS = new long[0][];
  static final long[] NO_LONGS = new long[0];
  static final double[][] NO_DOUBLE_COLS = new double[0][];
  static final double[] NO_DOUBLES = new double[0];
  /**
   * The codes used here are 0 sum of products, 1 sum, 2 count, 3 min and 4 max, as the reference
   * loops below compute them.
   */
  static final int[] ALL_AGGS = {0, 1, 2, 3, 4};

  final int savedThreshold = ColumnOps.getParallelThreshold();

  @AfterEach
  void restoreThreshold() {
    ColumnOps.setParallelThreshold(savedThreshold);
  }

  /**
   * result[0] lists one key per group and result[1] the aggregates of those groups as blocks of
   * stride doubles in the same order; a key that appears twice fails the test.
   */
  static Map<Long, double[]> asMap(Object[] result, int stride) {
    long[] keys = (long[]) result[0];
    double[] aggs = (double[]) result[1];
    assertEquals(keys.length * stride, aggs.length);
    Map<Long, double[]> m = new HashMap<>();
    for (int g = 0; g < keys.length; g++) {
      double[] slot = new double[stride];
      System.arraycopy(aggs, g * stride, slot, 0, stride);
      assertEquals(null, m.put(keys[g], slot), "key " + keys[g] + " twice");
    }
    return m;
  }

  static void assertSameGroups(Map<Long, double[]> expected, Map<Long, double[]> actual) {
    // Only the set of groups counts, not the order the kernel gives them in.
    assertEquals(expected.keySet(), actual.keySet());
    for (Map.Entry<Long, double[]> e : expected.entrySet()) assertArrayEquals(e.getValue(), actual.get(e.getKey()));
  }

  @Test
  void hashGroupAggregateSerialParallelAndPartitionedAgree() {
    // The partitioned form only partitions from 200,000 rows on.
    int n = 200_003;
    long[] f = new long[n], k1 = new long[n], k2 = new long[n];
    double[] d = new double[n], v = new double[n], w = new double[n];
    for (int i = 0; i < n; i++) {
      f[i] = i % 10;
      // Every seventh row of d is NaN, and !(d < 4) below drops such rows the way a failing double
      // predicate does.
      d[i] = i % 7 == 0 ? Double.NaN : i % 5;
      k1[i] = i % 37;
      k2[i] = i % 3;
      v[i] = i % 101;
      w[i] = i % 4;
    }
    Map<Long, double[]> expected = new HashMap<>();
    for (int i = 0; i < n; i++) {
      // RANGE is inclusive (2 <= f <= 7), and LT compares against hi 4.
      if (f[i] < 2 || f[i] > 7 || !(d[i] < 4)) continue;
      // The key k1 * 10 + k2 matches the multipliers {10, 1}, and since k2 < 10 no two key pairs
      // share a key. Each of the 5 aggregates takes a {value, count} pair, giving stride 10, with
      // MIN starting at +infinity and MAX at -infinity.
      double[] e = expected.computeIfAbsent(k1[i] * 10 + k2[i],
          k -> new double[]{0, 0, 0, 0, 0, 0, Double.POSITIVE_INFINITY, 0, Double.NEGATIVE_INFINITY, 0});
      e[0] += v[i] * w[i];
      e[2] += v[i];
      e[6] = Math.min(e[6], v[i]);
      e[8] = Math.max(e[8], v[i]);
      // The count slot at each odd index grows once per matching row.
      for (int a = 1; a < 10; a += 2) e[a]++;
    }
    double[][] aggData = {v, v, v, v, v};
    // Only code 0 (sum of products) reads an auxiliary column.
    double[][] aggAux = {w, null, null, null, null};
    ColumnOps.setParallelThreshold(1);
    assertSameGroups(expected, asMap(ColumnOps.fusedFilterGroupAggregate(1, new int[]{ColumnOps.PRED_RANGE},
        new long[][]{f}, new long[]{2}, new long[]{7}, 1, new int[]{ColumnOps.PRED_LT}, new double[][]{d},
        new double[]{0}, new double[]{4}, 2, new long[][]{k1, k2}, new long[]{10, 1}, 5, ALL_AGGS, aggData, aggAux, n), 10));
    assertSameGroups(expected, asMap(ColumnOps.fusedFilterGroupAggregateParallel(1, new int[]{ColumnOps.PRED_RANGE},
        new long[][]{f}, new long[]{2}, new long[]{7}, 1, new int[]{ColumnOps.PRED_LT}, new double[][]{d},
        new double[]{0}, new double[]{4}, 2, new long[][]{k1, k2}, new long[]{10, 1}, 5, ALL_AGGS, aggData, aggAux, n), 10));
    assertSameGroups(expected, asMap(ColumnOps.fusedFilterGroupAggregatePartitioned(1, new int[]{ColumnOps.PRED_RANGE},
        new long[][]{f}, new long[]{2}, new long[]{7}, 1, new int[]{ColumnOps.PRED_LT}, new double[][]{d},
        new double[]{0}, new double[]{4}, 2, new long[][]{k1, k2}, new long[]{10, 1}, 5, ALL_AGGS, aggData, aggAux, n), 10));
  }

  @Test
  void hashGroupAggregateParallelOnNoRowsReturnsFlatAggregates() {
    // With threshold 0 and no rows, the parallel form must still return empty key and aggregate
    // arrays.
    ColumnOps.setParallelThreshold(0);
    Object[] r = ColumnOps.fusedFilterGroupAggregateParallel(0, NO_OPS, NO_LONG_COLS, NO_LONGS, NO_LONGS,
        0, NO_OPS, NO_DOUBLE_COLS, NO_DOUBLES, NO_DOUBLES, 1, new long[][]{NO_LONGS}, new long[]{1},
        1, new int[]{ColumnOps.AGG_SUM}, new double[][]{NO_DOUBLES}, new double[][]{null}, 0);
    assertArrayEquals(new long[0], (long[]) r[0]);
    assertArrayEquals(new double[0], (double[]) r[1]);
  }

  // 13 rows: even rows pass f == 1 and have keys 0, 2, 1, 0, 2, 1, 0 with values 0, 2, .., 12;
  // odd rows fail the filter and carry a key of -1 and NaN or infinite values.
  static final int N = 13;
  static final long[] F = new long[N], K = new long[N];
  static final double[] V = new double[N], W = new double[N];

  static {
    // Odd rows cycle through NaN, +infinity and -infinity (i / 2 % 3), so any failing row that
    // reached an aggregate would change it.
    double[] junk = {Double.NaN, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY};
    for (int i = 0; i < N; i++) {
      boolean even = i % 2 == 0;
      F[i] = even ? 1 : 0;
      K[i] = even ? i % 3 : -1;
      V[i] = even ? i : junk[i / 2 % 3];
      W[i] = 2;
    }
  }

  /**
   * The 3 dense groups come back in one flat array: 5 {value, count} pairs plus a matched count,
   * 11 doubles per group.
   */
  static double[] dense(boolean parallel, double[] v, boolean skipNaN) {
    double[][] cols = {v, v, v, v, v};
    double[][] aux = {W, null, null, null, null};
    return parallel
        ? ColumnOps.fusedFilterGroupAggregateDenseParallel(1, new int[]{ColumnOps.PRED_EQ}, new long[][]{F}, new long[]{1},
            new long[]{0}, 0, NO_OPS, NO_DOUBLE_COLS, NO_DOUBLES, NO_DOUBLES, 1, new long[][]{K}, new long[]{1},
            5, ALL_AGGS, cols, aux, N, 3, skipNaN)
        : ColumnOps.fusedFilterGroupAggregateDense(1, new int[]{ColumnOps.PRED_EQ}, new long[][]{F}, new long[]{1},
            new long[]{0}, 0, NO_OPS, NO_DOUBLE_COLS, NO_DOUBLES, NO_DOUBLES, 1, new long[][]{K}, new long[]{1},
            5, ALL_AGGS, cols, aux, N, 3, skipNaN);
  }

  @Test
  void denseGroupAggregateIgnoresRowsThatFailTheFilter() {
    // Per group: sum of products, count, sum, count, 0, count, min, count, max, count, matched.
    double[] expected = {
        36, 3, 18, 3, 0, 3, 0, 3, 12, 3, 3,
        28, 2, 14, 2, 0, 2, 4, 2, 10, 2, 2,
        20, 2, 10, 2, 0, 2, 2, 2, 8, 2, 2};
    ColumnOps.setParallelThreshold(1);
    // Group 0 has rows 0, 6 and 12, with values 0, 6 and 12: sum 18, products 2 * 18 = 36, min 0,
    // max 12. Group 1 has rows 4 and 10, and group 2 has rows 2 and 8.
    assertArrayEquals(expected, dense(false, V, false));
    assertArrayEquals(expected, dense(true, V, false));
    // With skipNaN a NaN in a passing row leaves the value aggregates of its group, but COUNT and
    // the matched count keep it.
    double[] v = V.clone();
    v[12] = Double.NaN;
    double[] skipped = expected.clone();
    // Rows 0 and 6 are left: products 0 * 2 + 6 * 2 = 12, sum 6, min 0, max 6.
    System.arraycopy(new double[]{12, 2, 6, 2, 0, 3, 0, 2, 6, 2, 3}, 0, skipped, 0, 11);
    assertArrayEquals(skipped, dense(false, v, true));
    assertArrayEquals(skipped, dense(true, v, true));
  }

  @Test
  void denseGroupCountWithAndWithoutPredicates() {
    // g is 0 everywhere except the NaN at row 4, so only that row fails g >= 0.
    double[] g = new double[N];
    g[4] = Double.NaN;  // row 4 (group 1) fails g >= 0
    long[] k = new long[N];
    for (int i = 0; i < N; i++) k[i] = i % 4;
    ColumnOps.setParallelThreshold(1);
    for (boolean parallel : new boolean[]{false, true}) {
      double[][] filtered = parallel
          ? ColumnOps.fusedFilterGroupCountDenseParallel(1, new int[]{ColumnOps.PRED_EQ}, new long[][]{F}, new long[]{1},
              new long[]{0}, 1, new int[]{ColumnOps.PRED_GTE}, new double[][]{g}, new double[]{0}, new double[]{0},
              1, new long[][]{K}, new long[]{1}, 2, N, 4)
          : ColumnOps.fusedFilterGroupCountDense(1, new int[]{ColumnOps.PRED_EQ}, new long[][]{F}, new long[]{1},
              new long[]{0}, 1, new int[]{ColumnOps.PRED_GTE}, new double[][]{g}, new double[]{0}, new double[]{0},
              1, new long[][]{K}, new long[]{1}, 2, N, 4);
      // Group 0 keeps rows 0, 6 and 12 (3), group 1 keeps row 10 (1) and group 2 rows 2 and 8 (2);
      // no row has group 3, so its entry is null. The pair {0, count} appears twice here and once
      // below, matching the 2 and the 1 passed before N.
      assertArrayEquals(new double[][]{{0, 3, 0, 3}, {0, 1, 0, 1}, {0, 2, 0, 2}, null}, filtered);
      double[][] all = parallel
          ? ColumnOps.fusedFilterGroupCountDenseParallel(0, NO_OPS, NO_LONG_COLS, NO_LONGS, NO_LONGS,
              0, NO_OPS, NO_DOUBLE_COLS, NO_DOUBLES, NO_DOUBLES, 1, new long[][]{k}, new long[]{1}, 1, N, 4)
          : ColumnOps.fusedFilterGroupCountDense(0, NO_OPS, NO_LONG_COLS, NO_LONGS, NO_LONGS,
              0, NO_OPS, NO_DOUBLE_COLS, NO_DOUBLES, NO_DOUBLES, 1, new long[][]{k}, new long[]{1}, 1, N, 4);
      // With no predicates every row counts: k = i % 4 over 13 rows puts 4 rows in group 0 and 3
      // in each other group.
      assertArrayEquals(new double[][]{{0, 4}, {0, 3}, {0, 3}, {0, 3}}, all);
    }
  }

  @Test
  void denseGroupCountDistinctSerialAndParallel() {
    int n = 1003;
    long[] f = new long[n], k = new long[n], dv = new long[n];
    for (int i = 0; i < n; i++) {
      f[i] = i % 10;
      k[i] = i % 3;
      // Every 50th value is the null marker, which the reference and the kernels leave out of
      // every set.
      dv[i] = i % 50 == 0 ? Long.MIN_VALUE : i % 29;
    }
    int[] expected = new int[4];
    Map<Long, Set<Long>> sets = new HashMap<>();
    for (int i = 0; i < n; i++) {
      if (f[i] <= 6 && dv[i] != Long.MIN_VALUE) sets.computeIfAbsent(k[i], x -> new HashSet<>()).add(dv[i]);
    }
    // Group 3 never occurs with k = i % 3, so its entry stays 0.
    for (Map.Entry<Long, Set<Long>> e : sets.entrySet()) expected[(int) (long) e.getKey()] = e.getValue().size();
    ColumnOps.setParallelThreshold(1);
    assertArrayEquals(expected, ColumnOps.fusedFilterGroupCountDistinctDense(1, new int[]{ColumnOps.PRED_LTE},
        new long[][]{f}, new long[]{0}, new long[]{6}, 0, NO_OPS, NO_DOUBLE_COLS, NO_DOUBLES, NO_DOUBLES,
        1, new long[][]{k}, new long[]{1}, dv, n, 4));
    assertArrayEquals(expected, ColumnOps.fusedFilterGroupCountDistinctDenseParallel(1, new int[]{ColumnOps.PRED_LTE},
        new long[][]{f}, new long[]{0}, new long[]{6}, 0, NO_OPS, NO_DOUBLE_COLS, NO_DOUBLES, NO_DOUBLES,
        1, new long[][]{k}, new long[]{1}, dv, n, 4));
  }
}
