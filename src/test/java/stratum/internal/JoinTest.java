/*
 * Tests the hash join in ColumnOps. hashJoinBuild indexes the BUILD key column once, and its four
 * results are passed unchanged to the inner and left probes and to the fused join-plus-group
 * aggregate. The probes return probe row indices, build row indices and a pair count, and the
 * gathers then read build values through those indices. The parallel threshold is static state in
 * ColumnOps, so each test saves it and restores it afterwards.
 */
package stratum.internal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Jobs 11 and 12: hash join, and fused join + dense group-by aggregate. */
class JoinTest {

  /**
   * Long.MIN_VALUE marks a null key: the join never matches it, and gatherLong writes it for a
   * build index of -1.
   */
  static final long NULL = Long.MIN_VALUE;
  /**
   * Key 10 appears three times and 20 twice, so one probe row fans out to several build rows;
   * PROBE's 40 has no build match.
   */
  static final long[] BUILD = {10, 20, 10, NULL, 30, 20, 10};
  static final long[] PROBE = {20, 40, 10, NULL, 30};

  /**
   * JUnit makes a new instance for each test, so this captures the threshold before the test body
   * can change it.
   */
  final int savedThreshold = ColumnOps.getParallelThreshold();

  @AfterEach
  void restoreThreshold() {
    ColumnOps.setParallelThreshold(savedThreshold);
  }

  /**
   * Passes the build output to either probe together with valid flags; 5 is PROBE's length, and
   * the left probe also gets 7, BUILD's length.
   */
  static Object[] probe(Object[] t, boolean left, long[] probeValid) {
    return left
        ? ColumnOps.hashJoinProbeLeft((long[]) t[0], (int[]) t[1], (int[]) t[2], (Integer) t[3], PROBE, probeValid, 5, 7)
        : ColumnOps.hashJoinProbeInner((long[]) t[0], (int[]) t[1], (int[]) t[2], (Integer) t[3], PROBE, probeValid, 5);
  }

  /**
   * The output arrays can be longer than the pair count in r[2], so only the first cnt entries are
   * compared.
   */
  static void assertPairs(int[] probeIdx, int[] buildIdx, Object[] r) {
    int cnt = (Integer) r[2];
    assertArrayEquals(probeIdx, Arrays.copyOf((int[]) r[0], cnt));
    assertArrayEquals(buildIdx, Arrays.copyOf((int[]) r[1], cnt));
  }

  @Test
  void hashJoinInnerLeftAndGather() {
    Object[] t = ColumnOps.hashJoinBuild(BUILD, 7);
    // A key's build rows come newest first; null keys never match.
    Object[] inner = ColumnOps.hashJoinProbeInner((long[]) t[0], (int[]) t[1], (int[]) t[2], (Integer) t[3], PROBE, 5);
    assertPairs(new int[]{0, 0, 2, 2, 2, 4}, new int[]{5, 1, 6, 2, 0, 4}, inner);
    Object[] left = ColumnOps.hashJoinProbeLeft((long[]) t[0], (int[]) t[1], (int[]) t[2], (Integer) t[3], PROBE, 5, 7);
    // The left join adds (probe, -1) for probe row 1 (key 40) and probe row 3 (null), in probe
    // order.
    assertPairs(new int[]{0, 0, 1, 2, 2, 2, 3, 4}, new int[]{5, 1, -1, 6, 2, 0, -1, 4}, left);
    // left[3] flags the build rows that some probe row matched; only row 3, the null key, stays
    // false.
    assertArrayEquals(new boolean[]{true, true, true, false, true, true, true}, (boolean[]) left[3]);

    int[] buildIdx = (int[]) left[1];
    // The first four build indices are 5, 1, -1, 6, and the -1 gathers NULL here and NaN for
    // doubles below.
    assertArrayEquals(new long[]{20, 20, NULL, 10}, ColumnOps.gatherLong(BUILD, buildIdx, 4));
    assertArrayEquals(new double[]{5.5, 1.5, Double.NaN, 6.5},
        ColumnOps.gatherDouble(new double[]{0.5, 1.5, 2.5, 3.5, 4.5, 5.5, 6.5}, buildIdx, 4));
  }

  @Test
  void validFlagsDropBuildAndProbeRows() {
    Object[] t = ColumnOps.hashJoinBuild(BUILD, new long[]{1, 1, 1, 1, 1, 0, 1}, 7);
    long[] probeValid = {1, 1, 1, 1, 0};
    // Build row 5 is flagged invalid, so key 20 finds only row 1; probe row 4 is invalid, so key
    // 30 yields no pair.
    assertPairs(new int[]{0, 2, 2, 2}, new int[]{1, 6, 2, 0}, probe(t, false, probeValid));
    // In the left join a dropped probe row is not emitted at all, while a null key is unmatched.
    assertPairs(new int[]{0, 1, 2, 2, 2, 3}, new int[]{1, -1, 6, 2, 0, -1}, probe(t, true, probeValid));
  }

  @Test
  void fusedJoinGroupAggregateDenseSerialAndParallel() {
    Object[] t = ColumnOps.hashJoinBuild(BUILD, 7);
    // group is indexed by build row and value by probe row: pair (0,5) adds value[0] = 3 to
    // group[5] = 1.
    long[] group = {0, 1, 0, 2, 1, 1, 2};
    double[] value = {3, 100, 5, 100, 7};
    double[][] cols = {value, value, value, value};
    int[] ops = {1, 2, 3, 4};
    // Pairs (probe, build): (0,5) (0,1) (2,6) (2,2) (2,0) (4,4). Per group: sum, count, 0, count,
    // min, count, max, count, matched; group 3 gets no row.
    double[] expected = {
        10, 2, 0, 2, 5, 2, 5, 2, 2,
        13, 3, 0, 3, 3, 3, 7, 3, 3,
        5, 1, 0, 1, 5, 1, 5, 1, 1,
        0, 0, 0, 0, Double.POSITIVE_INFINITY, 0, Double.NEGATIVE_INFINITY, 0, 0};
    // Group 1 receives pairs (0,5), (0,1) and (4,4), so its values are 3, 3 and 7, giving sum 13,
    // min 3 and max 7. Each group takes nine slots.
    assertArrayEquals(expected, ColumnOps.fusedJoinGroupAggregateDense((long[]) t[0], (int[]) t[1], (int[]) t[2],
        (Integer) t[3], PROBE, 5, 1, new long[][]{group}, new long[]{1}, 4, ops, cols, 4));
    // A threshold of 1 forces the parallel path on five probe rows, and its result must equal the
    // serial one exactly.
    ColumnOps.setParallelThreshold(1);
    assertArrayEquals(expected, ColumnOps.fusedJoinGroupAggregateDenseParallel((long[]) t[0], (int[]) t[1],
        (int[]) t[2], (Integer) t[3], PROBE, 5, 1, new long[][]{group}, new long[]{1}, 4, ops, cols, 4));
    // Without probe row 2 only group 1 keeps rows.
    double[] withoutRow2 = ColumnOps.fusedJoinGroupAggregateDense((long[]) t[0], (int[]) t[1], (int[]) t[2],
        (Integer) t[3], PROBE, new long[]{1, 1, 0, 1, 1}, 5, 1, new long[][]{group}, new long[]{1}, 4, ops, cols, 4);
    // 9 + 8 is group 1's matched slot, where pairs (0,5), (0,1) and (4,4) survive.
    assertEquals(3, withoutRow2[9 + 8]);
    // Groups 0 and 2 got rows only from probe row 2, so both of their matched counts fall to 0.
    assertEquals(0, withoutRow2[8] + withoutRow2[18 + 8]);
  }
}
