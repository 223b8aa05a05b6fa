package stratum.internal;

import jdk.incubator.vector.DoubleVector;
import jdk.incubator.vector.LongVector;
import jdk.incubator.vector.VectorMask;
import jdk.incubator.vector.VectorSpecies;

/**
 * Vectorized column operations using the Vector API.
 *
 * <p>These operations process data in bulk using SIMD (Single Instruction, Multiple Data)
 * instructions instead of row-at-a-time processing.
 *
 * <strong>Design Tenets:</strong>
 * <ul>
 *   <li>Work on primitive arrays only (double[], long[], boolean[])</li>
 *   <li>Zero dependencies - pure JDK</li>
 * </ul>
 *
 * <p>Vector strategy uses SPECIES_PREFERRED which auto-selects the best vector width
 * for the current CPU.
 */
public final class ColumnOps {

  // ==================== Constants ====================

  // Use SPECIES_PREFERRED for optimal vector width on current CPU
  static final VectorSpecies<Double> DOUBLE_SPECIES = DoubleVector.SPECIES_PREFERRED;
  /**
   * Lane count depends on the CPU's widest vector shape. With 256-bit vectors a double vector has
   * 4 lanes, with 512-bit vectors 8.
   */
  static final int DOUBLE_LANES = DOUBLE_SPECIES.length();

  static final VectorSpecies<Long> LONG_SPECIES = LongVector.SPECIES_PREFERRED;
  /**
   * Long and double are both 64-bit, so this equals DOUBLE_LANES. The fused loops rely on that:
   * they step by LONG_LANES, load double vectors at the same index, and copy a long mask
   * lane-for-lane into a double mask.
   */
  static final int LONG_LANES = LONG_SPECIES.length();

  // ==================== Fused filter implementations ====================

  /**
   * Fused SIMD filter+COUNT over {@code [fromIndex, toIndex)}: applies the long and double
   * predicates lane-wise and counts matching rows, with no selection vector.
   *
   * @return {@code {0.0, matchCount}}
   */
  static double[] fusedSimdCountRange(
      int longColCount, int[] longOps, long[][] longCols, long[] longLo, long[] longHi,
      int doubleColCount, int[] doubleOps, double[][] doubleCols, double[] doubleLo, double[] doubleHi,
      int fromIndex, int toIndex) {

    int length = toIndex - fromIndex;
    int count = 0;
    // Rounds the range down to whole vectors. For example, length 10 with 4 lanes gives fromIndex
    // + 8; the last 2 rows go to the scalar tail.
    int loopBound = fromIndex + length - (length % LONG_LANES);

    // Local species refs
    final VectorSpecies<Double> ds = DOUBLE_SPECIES;
    final VectorSpecies<Long> ls = LONG_SPECIES;

    // Extract arrays and predicates (null/-1 for unused columns)
    long[] lc0 = longColCount > 0 ? longCols[0] : null;
    long[] lc1 = longColCount > 1 ? longCols[1] : null;
    long[] lc2 = longColCount > 2 ? longCols[2] : null;
    long[] lc3 = longColCount > 3 ? longCols[3] : null;
    double[] dc0 = doubleColCount > 0 ? doubleCols[0] : null;
    double[] dc1 = doubleColCount > 1 ? doubleCols[1] : null;
    double[] dc2 = doubleColCount > 2 ? doubleCols[2] : null;
    double[] dc3 = doubleColCount > 3 ? doubleCols[3] : null;

    int lo0 = longColCount > 0 ? longOps[0] : -1;
    int lo1 = longColCount > 1 ? longOps[1] : -1;
    int lo2 = longColCount > 2 ? longOps[2] : -1;
    int lo3 = longColCount > 3 ? longOps[3] : -1;
    int do0 = doubleColCount > 0 ? doubleOps[0] : -1;
    int do1 = doubleColCount > 1 ? doubleOps[1] : -1;
    int do2 = doubleColCount > 2 ? doubleOps[2] : -1;
    int do3 = doubleColCount > 3 ? doubleOps[3] : -1;

    // Broadcast predicate bounds to vectors (null for unused columns)
    LongVector lvlo0 = longColCount > 0 ? LongVector.broadcast(ls, longLo[0]) : null;
    LongVector lvhi0 = longColCount > 0 ? LongVector.broadcast(ls, longHi[0]) : null;
    LongVector lvlo1 = longColCount > 1 ? LongVector.broadcast(ls, longLo[1]) : null;
    LongVector lvhi1 = longColCount > 1 ? LongVector.broadcast(ls, longHi[1]) : null;
    LongVector lvlo2 = longColCount > 2 ? LongVector.broadcast(ls, longLo[2]) : null;
    LongVector lvhi2 = longColCount > 2 ? LongVector.broadcast(ls, longHi[2]) : null;
    LongVector lvlo3 = longColCount > 3 ? LongVector.broadcast(ls, longLo[3]) : null;
    LongVector lvhi3 = longColCount > 3 ? LongVector.broadcast(ls, longHi[3]) : null;

    DoubleVector dvlo0 = doubleColCount > 0 ? DoubleVector.broadcast(ds, doubleLo[0]) : null;
    DoubleVector dvhi0 = doubleColCount > 0 ? DoubleVector.broadcast(ds, doubleHi[0]) : null;
    DoubleVector dvlo1 = doubleColCount > 1 ? DoubleVector.broadcast(ds, doubleLo[1]) : null;
    DoubleVector dvhi1 = doubleColCount > 1 ? DoubleVector.broadcast(ds, doubleHi[1]) : null;
    DoubleVector dvlo2 = doubleColCount > 2 ? DoubleVector.broadcast(ds, doubleLo[2]) : null;
    DoubleVector dvhi2 = doubleColCount > 2 ? DoubleVector.broadcast(ds, doubleHi[2]) : null;
    DoubleVector dvlo3 = doubleColCount > 3 ? DoubleVector.broadcast(ds, doubleLo[3]) : null;
    DoubleVector dvhi3 = doubleColCount > 3 ? DoubleVector.broadcast(ds, doubleHi[3]) : null;

    // Scratch array reused across blocks. Only the first LONG_LANES entries are written, and each
    // block overwrites all of them before use.
    boolean[] maskBits = new boolean[DOUBLE_LANES];

    // Main SIMD loop
    for (int i = fromIndex; i < loopBound; i += LONG_LANES) {
      // Starts with every lane live; each predicate narrows the previous mask. Skipping a block
      // early is safe because count is only added after all predicates have run.
      VectorMask<Long> mask = LONG_SPECIES.maskAll(true);

      if (longColCount > 0) {
        mask = applyLongPred(mask, LongVector.fromArray(LONG_SPECIES, lc0, i), lo0, lvlo0, lvhi0);
        if (!mask.anyTrue()) continue;
      }
      if (longColCount > 1) {
        mask = applyLongPred(mask, LongVector.fromArray(LONG_SPECIES, lc1, i), lo1, lvlo1, lvhi1);
        if (!mask.anyTrue()) continue;
      }
      if (longColCount > 2) {
        mask = applyLongPred(mask, LongVector.fromArray(LONG_SPECIES, lc2, i), lo2, lvlo2, lvhi2);
        if (!mask.anyTrue()) continue;
      }
      if (longColCount > 3) {
        mask = applyLongPred(mask, LongVector.fromArray(LONG_SPECIES, lc3, i), lo3, lvlo3, lvhi3);
        if (!mask.anyTrue()) continue;
      }

      if (doubleColCount > 0) {
        VectorMask<Double> dmask;
        if (longColCount == 0) {
          dmask = DOUBLE_SPECIES.maskAll(true);
        } else {
          // Moves the surviving long lanes into a double mask so the double predicates only narrow
          // rows that passed the long predicates.
          for (int k = 0; k < LONG_LANES; k++) maskBits[k] = mask.laneIsSet(k);
          dmask = VectorMask.fromArray(DOUBLE_SPECIES, maskBits, 0);
        }

        if (doubleColCount > 0) {
          dmask = applyDoublePred(dmask, DoubleVector.fromArray(DOUBLE_SPECIES, dc0, i), do0, dvlo0, dvhi0);
          if (!dmask.anyTrue()) continue;
        }
        if (doubleColCount > 1) {
          dmask = applyDoublePred(dmask, DoubleVector.fromArray(DOUBLE_SPECIES, dc1, i), do1, dvlo1, dvhi1);
          if (!dmask.anyTrue()) continue;
        }
        if (doubleColCount > 2) {
          dmask = applyDoublePred(dmask, DoubleVector.fromArray(DOUBLE_SPECIES, dc2, i), do2, dvlo2, dvhi2);
          if (!dmask.anyTrue()) continue;
        }
        if (doubleColCount > 3) {
          dmask = applyDoublePred(dmask, DoubleVector.fromArray(DOUBLE_SPECIES, dc3, i), do3, dvlo3, dvhi3);
          if (!dmask.anyTrue()) continue;
        }
        // dmask already includes the long predicates, so the count is only taken here, never from
        // mask as well.
        count += dmask.trueCount();
      } else {
        count += mask.trueCount();
      }
    }

    // Scalar tail
    for (int i = loopBound; i < toIndex; i++) {
      if (evaluatePredicates(longColCount, longOps, longCols, longLo, longHi,
                              doubleColCount, doubleOps, doubleCols, doubleLo, doubleHi, i)) {
        count++;
      }
    }

    // The count is held in an int; it cannot exceed the int-sized range length.
    return new double[] { 0.0, (double) count };
  }

  /**
   * Fused filter + dense-group + aggregate in one pass.
   * Zero selection vector: predicates produce a 0/1 match flag inline, aggregation runs
   * in the same loop body. Dense group indexing: result[groupKey * stride] directly.
   * Stride = aggCount * 2 + 1 per entry: [acc0, cnt0, acc1, cnt1, ..., matchCount].
   *
   * @param aggCount number of aggregate specs
   * @param aggOps op codes per agg: 0=INNER(a*b), 1=SUM, 2=COUNT, 3=MIN, 4=MAX
   * @param aggCols primary operand columns per agg
   * @param aggCols2 secondary operand columns for INNER
   * @param maxKey dense array size
   * @param skipNaN when true, rows whose operand is NaN are left out of that aggregate
   * @return flat array of size maxKey * (aggCount * 2 + 1)
   *         per slot: [acc0, cnt0, acc1, cnt1, ..., matchCount]
   */
  private static double[] fusedFilterGroupAggregateDenseRange(
      // Predicates (same 5-parallel-array encoding as fusedSimdCountRange)
      int    longColCount,   int[] longOps,   long[][] longCols,   long[] longLo,   long[] longHi,
      int    doubleColCount, int[] doubleOps, double[][] doubleCols, double[] doubleLo, double[] doubleHi,
      // Key: precomputed bases packed as long[][], multipliers as long[]
      // Encoding: key = sum(keyCols[d][row] * keyMult[d])
      int keyCount, long[][] keyCols, long[] keyMult,
      // Aggregates
      int aggCount, int[] aggOps, double[][] aggCols, double[][] aggCols2,
      // Row range + output size
      int fromIndex, int toIndex, int maxKey, boolean skipNaN) {
    // Each group has one pair per aggregate plus a final match count. For example, aggCount 2
    // gives stride 5, and group g occupies result[g*5 .. g*5+4].
    int stride = aggCount * 2 + 1;
    // Init MIN/MAX slots: POSITIVE_INFINITY / NEGATIVE_INFINITY so Math.min/max work correctly from the start
    double[] result = new double[maxKey * stride];
    int matchCntSlot = aggCount * 2;
    for (int ai = 0; ai < aggCount; ai++) {
      // A group that never gets a matching row keeps its infinity with count 0, so readers must
      // check the count before using a MIN/MAX value.
      if (aggOps[ai] == 3) { for (int g = 0; g < maxKey; g++) result[g * stride + ai * 2] = Double.POSITIVE_INFINITY; }
      else if (aggOps[ai] == 4) { for (int g = 0; g < maxKey; g++) result[g * stride + ai * 2] = Double.NEGATIVE_INFINITY; }
    }

    // Local key refs (null/0 for unused dimensions)
    final long[] kc0 = keyCount > 0 ? keyCols[0] : null, kc1 = keyCount > 1 ? keyCols[1] : null;
    final long[] kc2 = keyCount > 2 ? keyCols[2] : null, kc3 = keyCount > 3 ? keyCols[3] : null;
    final long[] kc4 = keyCount > 4 ? keyCols[4] : null, kc5 = keyCount > 5 ? keyCols[5] : null;
    final long klm0 = keyCount > 0 ? keyMult[0] : 0L, klm1 = keyCount > 1 ? keyMult[1] : 0L;
    final long klm2 = keyCount > 2 ? keyMult[2] : 0L, klm3 = keyCount > 3 ? keyMult[3] : 0L;
    final long klm4 = keyCount > 4 ? keyMult[4] : 0L, klm5 = keyCount > 5 ? keyMult[5] : 0L;

    // Single pass: predicate -> key -> aggregate
    for (int row = fromIndex; row < toIndex; row++) {
      boolean pass = evaluatePredicates(longColCount, longOps, longCols, longLo, longHi,
                                         doubleColCount, doubleOps, doubleCols, doubleLo, doubleHi, row);
      // Non-matching rows still run the arithmetic, multiplied by 0, so each aggregate runs the
      // same code for every row.
      int mask = pass ? 1 : 0;

      int key = 0;
      if (keyCount > 0) {
        // Each term is multiplied in long and then cast to int before it is added. For example,
        // column values 3 and 2 with multipliers 1 and 4 give key 3 + 8 = 11.
        key = (int)(kc0[row] * klm0);
        if (keyCount > 1) key += (int)(kc1[row] * klm1);
        if (keyCount > 2) key += (int)(kc2[row] * klm2);
        if (keyCount > 3) key += (int)(kc3[row] * klm3);
        if (keyCount > 4) key += (int)(kc4[row] * klm4);
        if (keyCount > 5) key += (int)(kc5[row] * klm5);
        // Dimensions beyond the sixth are read from the arrays directly
        for (int d = 6; d < keyCount; d++) key += (int)(keyCols[d][row] * keyMult[d]);
      }
      // This check only runs with assertions enabled. Without it, a negative key or a key at or
      // above maxKey fails with ArrayIndexOutOfBoundsException when result is indexed.
      assert key >= 0 && key < maxKey
          : "Dense key out of range: " + key + " (maxKey=" + maxKey + ")";

      int baseIdx = key * stride;
      // Counts every row that passed the predicates, including rows that skipNaN later leaves out
      // of an aggregate. It can therefore be larger than an aggregate's own count.
      result[baseIdx + matchCntSlot] += mask; // total rows matched

      // Non-matching rows contribute zero through the 0/1 mask
      for (int ai = 0; ai < aggCount; ai++) {
        int slot = baseIdx + ai * 2;
        switch (aggOps[ai]) {
          case 0: { // INNER = SUM(col1 * col2)
            double v1 = aggCols[ai][row], v2 = aggCols2[ai][row];
            // v != v is true only for NaN. A skipped row adds nothing to either the accumulator or
            // its count.
            if (skipNaN && (v1 != v1 || v2 != v2)) break;
            result[slot]     += v1 * v2 * mask;
            result[slot + 1] += mask;
            break;
          }
          case 1: { // SUM
            double v = aggCols[ai][row];
            if (skipNaN && v != v) break;
            result[slot]     += v * mask;
            result[slot + 1] += mask;
            break;
          }
          // COUNT never checks for NaN, and its accumulator slot stays 0.
          case 2: // COUNT: accumulate row count only
            result[slot + 1] += mask;
            break;
          case 3: { // MIN
            double v = aggCols[ai][row];
            if (skipNaN && v != v) break;
            // Math.min cannot be neutralised by multiplying by the 0/1 mask, so a non-matching row
            // must skip the call instead.
            if (mask != 0) result[slot] = Math.min(result[slot], v);
            result[slot + 1] += mask;
            break;
          }
          case 4: { // MAX
            double v = aggCols[ai][row];
            if (skipNaN && v != v) break;
            if (mask != 0) result[slot] = Math.max(result[slot], v);
            result[slot + 1] += mask;
            break;
          }
          // An unknown op code leaves both of its slots at 0.
          default: break;
        }
      }
    }
    return result;
  }

  /**
   * Full-table dense group COUNT with fused SIMD filter.
   * Delegates to {@link #fusedFilterGroupCountDenseRange} over {@code [0, rowCount)}.
   */
  public static double[][] fusedFilterGroupCountDense(
      int longColCount, int[] longOps, long[][] longCols, long[] longLo, long[] longHi,
      int doubleColCount, int[] doubleOps, double[][] doubleCols, double[] doubleLo, double[] doubleHi,
      int keyCount, long[][] keyCols, long[] keyMult, int aggCount, int rowCount, int maxKey) {
    return fusedFilterGroupCountDenseRange(
        longColCount, longOps, longCols, longLo, longHi,
        doubleColCount, doubleOps, doubleCols, doubleLo, doubleHi,
        keyCount, keyCols, keyMult, aggCount, 0, rowCount, maxKey);
  }

  /**
   * Dense group COUNT over {@code [fromIndex, toIndex)}: Vector API filter, then
   * Long.numberOfTrailingZeros (CTZ) walks the matching lanes and does counts[key]++.
   * Rows left after the last full vector go through the scalar predicate path.
   */
  private static void accumulateCountDenseRange(
      int longColCount, int[] longOps, long[][] longCols, long[] longLo, long[] longHi,
      int doubleColCount, int[] doubleOps, double[][] doubleCols, double[] doubleLo, double[] doubleHi,
      int keyCount, long[][] keyCols, long[] keyMult,
      int fromIndex, int toIndex, long[] counts) {
    final long[] kc0 = keyCount > 0 ? keyCols[0] : null, kc1 = keyCount > 1 ? keyCols[1] : null;
    final long[] kc2 = keyCount > 2 ? keyCols[2] : null, kc3 = keyCount > 3 ? keyCols[3] : null;
    final long[] kc4 = keyCount > 4 ? keyCols[4] : null, kc5 = keyCount > 5 ? keyCols[5] : null;
    final long klm0 = keyCount > 0 ? keyMult[0] : 0L, klm1 = keyCount > 1 ? keyMult[1] : 0L;
    final long klm2 = keyCount > 2 ? keyMult[2] : 0L, klm3 = keyCount > 3 ? keyMult[3] : 0L;
    final long klm4 = keyCount > 4 ? keyMult[4] : 0L, klm5 = keyCount > 5 ? keyMult[5] : 0L;

    // This path and the ones below read kc0 without checking, so keyCount must be at least 1.
    // Otherwise kc0 is null.
    if (longColCount == 0 && doubleColCount == 0) {
      // No predicates: count every row directly
      for (int row = fromIndex; row < toIndex; row++) {
        int key = (int)(kc0[row] * klm0);
        if (keyCount > 1) key += (int)(kc1[row] * klm1);
        if (keyCount > 2) key += (int)(kc2[row] * klm2);
        if (keyCount > 3) key += (int)(kc3[row] * klm3);
        if (keyCount > 4) key += (int)(kc4[row] * klm4);
        if (keyCount > 5) key += (int)(kc5[row] * klm5);
        for (int d = 6; d < keyCount; d++) key += (int)(keyCols[d][row] * keyMult[d]);
        counts[key]++;
      }
      return;
    }

    final long[] lc0 = longColCount > 0 ? longCols[0] : null, lc1 = longColCount > 1 ? longCols[1] : null;
    final long[] lc2 = longColCount > 2 ? longCols[2] : null, lc3 = longColCount > 3 ? longCols[3] : null;
    final double[] dc0 = doubleColCount > 0 ? doubleCols[0] : null, dc1 = doubleColCount > 1 ? doubleCols[1] : null;
    final double[] dc2 = doubleColCount > 2 ? doubleCols[2] : null, dc3 = doubleColCount > 3 ? doubleCols[3] : null;
    final int lo0 = longColCount > 0 ? longOps[0] : -1, lo1 = longColCount > 1 ? longOps[1] : -1;
    final int lo2 = longColCount > 2 ? longOps[2] : -1, lo3 = longColCount > 3 ? longOps[3] : -1;
    final int do0 = doubleColCount > 0 ? doubleOps[0] : -1, do1 = doubleColCount > 1 ? doubleOps[1] : -1;
    final int do2 = doubleColCount > 2 ? doubleOps[2] : -1, do3 = doubleColCount > 3 ? doubleOps[3] : -1;
    final LongVector lvlo0 = longColCount > 0 ? LongVector.broadcast(LONG_SPECIES, longLo[0]) : null;
    final LongVector lvhi0 = longColCount > 0 ? LongVector.broadcast(LONG_SPECIES, longHi[0]) : null;
    final LongVector lvlo1 = longColCount > 1 ? LongVector.broadcast(LONG_SPECIES, longLo[1]) : null;
    final LongVector lvhi1 = longColCount > 1 ? LongVector.broadcast(LONG_SPECIES, longHi[1]) : null;
    final LongVector lvlo2 = longColCount > 2 ? LongVector.broadcast(LONG_SPECIES, longLo[2]) : null;
    final LongVector lvhi2 = longColCount > 2 ? LongVector.broadcast(LONG_SPECIES, longHi[2]) : null;
    final LongVector lvlo3 = longColCount > 3 ? LongVector.broadcast(LONG_SPECIES, longLo[3]) : null;
    final LongVector lvhi3 = longColCount > 3 ? LongVector.broadcast(LONG_SPECIES, longHi[3]) : null;
    final DoubleVector dvlo0 = doubleColCount > 0 ? DoubleVector.broadcast(DOUBLE_SPECIES, doubleLo[0]) : null;
    final DoubleVector dvhi0 = doubleColCount > 0 ? DoubleVector.broadcast(DOUBLE_SPECIES, doubleHi[0]) : null;
    final DoubleVector dvlo1 = doubleColCount > 1 ? DoubleVector.broadcast(DOUBLE_SPECIES, doubleLo[1]) : null;
    final DoubleVector dvhi1 = doubleColCount > 1 ? DoubleVector.broadcast(DOUBLE_SPECIES, doubleHi[1]) : null;
    final DoubleVector dvlo2 = doubleColCount > 2 ? DoubleVector.broadcast(DOUBLE_SPECIES, doubleLo[2]) : null;
    final DoubleVector dvhi2 = doubleColCount > 2 ? DoubleVector.broadcast(DOUBLE_SPECIES, doubleHi[2]) : null;
    final DoubleVector dvlo3 = doubleColCount > 3 ? DoubleVector.broadcast(DOUBLE_SPECIES, doubleLo[3]) : null;
    final DoubleVector dvhi3 = doubleColCount > 3 ? DoubleVector.broadcast(DOUBLE_SPECIES, doubleHi[3]) : null;

    final int length = toIndex - fromIndex;
    // Same whole-vector bound as fusedSimdCountRange. Rows from loopBound to toIndex go to the
    // scalar tail.
    final int loopBound = fromIndex + length - (length % LONG_LANES);

    // Vector filter, then count each matching lane found by the CTZ scan
    for (int i = fromIndex; i < loopBound; i += LONG_LANES) {
      VectorMask<Long> mask = LONG_SPECIES.maskAll(true);
      if (longColCount > 0) { mask = applyLongPred(mask, LongVector.fromArray(LONG_SPECIES, lc0, i), lo0, lvlo0, lvhi0); if (!mask.anyTrue()) continue; }
      if (longColCount > 1) { mask = applyLongPred(mask, LongVector.fromArray(LONG_SPECIES, lc1, i), lo1, lvlo1, lvhi1); if (!mask.anyTrue()) continue; }
      if (longColCount > 2) { mask = applyLongPred(mask, LongVector.fromArray(LONG_SPECIES, lc2, i), lo2, lvlo2, lvhi2); if (!mask.anyTrue()) continue; }
      if (longColCount > 3) { mask = applyLongPred(mask, LongVector.fromArray(LONG_SPECIES, lc3, i), lo3, lvlo3, lvhi3); if (!mask.anyTrue()) continue; }
      long bits;
      if (doubleColCount > 0) {
        VectorMask<Double> dmask;
        if (longColCount == 0) { dmask = DOUBLE_SPECIES.maskAll(true); }
        else {
          // Only the first LONG_LANES entries are read by VectorMask.fromArray, which matches the
          // double lane count.
          boolean[] mb = new boolean[LONG_LANES];
          for (int k = 0; k < LONG_LANES; k++) mb[k] = mask.laneIsSet(k);
          dmask = VectorMask.fromArray(DOUBLE_SPECIES, mb, 0);
        }
        if (doubleColCount > 0) { dmask = applyDoublePred(dmask, DoubleVector.fromArray(DOUBLE_SPECIES, dc0, i), do0, dvlo0, dvhi0); if (!dmask.anyTrue()) continue; }
        if (doubleColCount > 1) { dmask = applyDoublePred(dmask, DoubleVector.fromArray(DOUBLE_SPECIES, dc1, i), do1, dvlo1, dvhi1); if (!dmask.anyTrue()) continue; }
        if (doubleColCount > 2) { dmask = applyDoublePred(dmask, DoubleVector.fromArray(DOUBLE_SPECIES, dc2, i), do2, dvlo2, dvhi2); if (!dmask.anyTrue()) continue; }
        if (doubleColCount > 3) { dmask = applyDoublePred(dmask, DoubleVector.fromArray(DOUBLE_SPECIES, dc3, i), do3, dvlo3, dvhi3); if (!dmask.anyTrue()) continue; }
        // Lane k becomes bit k of the long. This works because a vector of 64-bit lanes has at
        // most 64 lanes.
        bits = dmask.toLong();
      } else { bits = mask.toLong(); }
      // CTZ: take the lowest set bit's lane, clear it, count that row's key
      while (bits != 0) {
        // The trailing-zero count is the index of the lowest live lane, which gives its row offset
        // within the block.
        int row = i + Long.numberOfTrailingZeros(bits);
        // Clears the lowest set bit. For example, 0b1010 first gives row i+1, becomes 0b1000, then
        // gives row i+3, and the loop ends at 0.
        bits &= (bits - 1);
        // Same key encoding as the no-predicate path; the key must lie in [0, counts.length).
        int key = (int)(kc0[row] * klm0);
        if (keyCount > 1) key += (int)(kc1[row] * klm1);
        if (keyCount > 2) key += (int)(kc2[row] * klm2);
        if (keyCount > 3) key += (int)(kc3[row] * klm3);
        if (keyCount > 4) key += (int)(kc4[row] * klm4);
        if (keyCount > 5) key += (int)(kc5[row] * klm5);
        for (int d = 6; d < keyCount; d++) key += (int)(keyCols[d][row] * keyMult[d]);
        counts[key]++;
      }
    }
    // Scalar tail: remaining rows after SIMD block
    for (int i = loopBound; i < toIndex; i++) {
      // Rows that don't fill a full vector use the scalar predicate. The key is built the same way
      // as in the vector loop.
      if (evaluatePredicates(longColCount, longOps, longCols, longLo, longHi,
                              doubleColCount, doubleOps, doubleCols, doubleLo, doubleHi, i)) {
        int key = (int)(kc0[i] * klm0);
        if (keyCount > 1) key += (int)(kc1[i] * klm1);
        if (keyCount > 2) key += (int)(kc2[i] * klm2);
        if (keyCount > 3) key += (int)(kc3[i] * klm3);
        if (keyCount > 4) key += (int)(kc4[i] * klm4);
        if (keyCount > 5) key += (int)(kc5[i] * klm5);
        for (int d = 6; d < keyCount; d++) key += (int)(keyCols[d][i] * keyMult[d]);
        counts[key]++;
      }
    }
  }

}
