package stratum.internal;

import java.util.Arrays;

import jdk.incubator.vector.DoubleVector;
import jdk.incubator.vector.LongVector;
import jdk.incubator.vector.VectorMask;
import jdk.incubator.vector.VectorOperators;
import jdk.incubator.vector.VectorSpecies;

/**
 * Static column kernels over primitive arrays: SIMD loops with a scalar tail, plus scalar fused
 * filter/aggregate and group-by helpers.
 */
public final class ColumnOps {

    private ColumnOps() {}

    static final VectorSpecies<Double> DOUBLE_SPECIES = DoubleVector.SPECIES_PREFERRED;
    /**
     * The lane count follows the hardware's preferred vector size, so loop split points vary
     * between machines.
     */
    static final int DOUBLE_LANES = DOUBLE_SPECIES.length();
    static final VectorSpecies<Long> LONG_SPECIES = LongVector.SPECIES_PREFERRED;
    static final int LONG_LANES = LONG_SPECIES.length();

    /**
     * Predicate codes. In evaluatePredicates and the vector helpers, RANGE accepts lo <= v <= hi
     * (both ends included) and NOT_RANGE is its complement. LT and LTE compare against hi, while
     * GT, GTE, EQ and NEQ compare against lo. The filter and count methods instead use the
     * half-open [lo, hi).
     */
    public static final int PRED_RANGE = 0;
    public static final int PRED_LT = 1;
    public static final int PRED_GT = 2;
    public static final int PRED_EQ = 3;
    public static final int PRED_LTE = 4;
    public static final int PRED_GTE = 5;
    public static final int PRED_NEQ = 6;
    public static final int PRED_NOT_RANGE = 7;

    /**
     * COUNT has no case in fusedFilterAggregate. Its result is the matched count in slot 1 of the
     * returned array.
     */
    public static final int AGG_SUM_PRODUCT = 0;
    public static final int AGG_SUM = 1;
    public static final int AGG_COUNT = 2;
    public static final int AGG_MIN = 3;
    public static final int AGG_MAX = 4;

    // Marker for an unused slot in the group hash table
    static final long EMPTY_KEY = -2401053088876216593L;

    // --- SIMD-vectorized query operations ---
    // The filter, sumDouble and count methods take (array, fromIndex, count, ...).
    // For full-column calls, pass fromIndex=0 and count=data.length.

    public static int filterRangeDouble(double[] values, int from, int count,
            double lo, double hi, int[] out, int outBase) {
        int n = 0;
        int end = from + count;
        // Only whole vectors are loaded, and the rest runs through the scalar loop. Example: count
        // 10 with 4 lanes gives vecEnd = from + 8 and a 2-element tail.
        int vecEnd = from + (count - count % DOUBLE_LANES);
        var loV = DoubleVector.broadcast(DOUBLE_SPECIES, lo);
        var hiV = DoubleVector.broadcast(DOUBLE_SPECIES, hi);

        for (int idx = from; idx < vecEnd; idx += DOUBLE_LANES) {
            var chunk = DoubleVector.fromArray(DOUBLE_SPECIES, values, idx);
            // Half-open range [lo, hi). NaN fails both comparisons and is never selected.
            var m = chunk.compare(VectorOperators.GE, loV)
                    .and(chunk.compare(VectorOperators.LT, hiV));
            if (m.anyTrue()) {
                for (int lane = 0; lane < DOUBLE_LANES; lane++) {
                    if (m.laneIsSet(lane)) {
                        // Indices are written in ascending order, relative to from and shifted by
                        // outBase. With from 100 and outBase 0, row 103 is stored as 3. out needs
                        // room for up to count entries.
                        out[n++] = outBase + (idx - from) + lane;
                    }
                }
            }
        }
        for (int idx = vecEnd; idx < end; idx++) {
            double v = values[idx];
            if (v >= lo && v < hi) {
                out[n++] = outBase + (idx - from);
            }
        }
        return n;
    }

    public static int filterLtDouble(double[] values, int from, int count,
            double bound, int[] out, int outBase) {
        int n = 0;
        int end = from + count;
        int vecEnd = from + (count - count % DOUBLE_LANES);
        var boundV = DoubleVector.broadcast(DOUBLE_SPECIES, bound);

        for (int idx = from; idx < vecEnd; idx += DOUBLE_LANES) {
            var m = DoubleVector.fromArray(DOUBLE_SPECIES, values, idx)
                    .compare(VectorOperators.LT, boundV);
            if (m.anyTrue()) {
                for (int lane = 0; lane < DOUBLE_LANES; lane++) {
                    if (m.laneIsSet(lane)) {
                        out[n++] = outBase + (idx - from) + lane;
                    }
                }
            }
        }
        for (int idx = vecEnd; idx < end; idx++) {
            if (values[idx] < bound) {
                out[n++] = outBase + (idx - from);
            }
        }
        return n;
    }

    public static int filterGtDouble(double[] values, int from, int count,
            double bound, int[] out, int outBase) {
        int n = 0;
        int end = from + count;
        int vecEnd = from + (count - count % DOUBLE_LANES);
        var boundV = DoubleVector.broadcast(DOUBLE_SPECIES, bound);

        for (int idx = from; idx < vecEnd; idx += DOUBLE_LANES) {
            var m = DoubleVector.fromArray(DOUBLE_SPECIES, values, idx)
                    .compare(VectorOperators.GT, boundV);
            if (m.anyTrue()) {
                for (int lane = 0; lane < DOUBLE_LANES; lane++) {
                    if (m.laneIsSet(lane)) {
                        out[n++] = outBase + (idx - from) + lane;
                    }
                }
            }
        }
        for (int idx = vecEnd; idx < end; idx++) {
            if (values[idx] > bound) {
                out[n++] = outBase + (idx - from);
            }
        }
        return n;
    }

    public static int filterRangeLong(long[] values, int from, int count,
            long lo, long hi, int[] out, int outBase) {
        int n = 0;
        int end = from + count;
        int vecEnd = from + (count - count % LONG_LANES);
        var loV = LongVector.broadcast(LONG_SPECIES, lo);
        var hiV = LongVector.broadcast(LONG_SPECIES, hi);

        for (int idx = from; idx < vecEnd; idx += LONG_LANES) {
            var chunk = LongVector.fromArray(LONG_SPECIES, values, idx);
            var m = chunk.compare(VectorOperators.GE, loV)
                    .and(chunk.compare(VectorOperators.LT, hiV));
            if (m.anyTrue()) {
                for (int lane = 0; lane < LONG_LANES; lane++) {
                    if (m.laneIsSet(lane)) {
                        out[n++] = outBase + (idx - from) + lane;
                    }
                }
            }
        }
        for (int idx = vecEnd; idx < end; idx++) {
            if (values[idx] >= lo && values[idx] < hi) {
                out[n++] = outBase + (idx - from);
            }
        }
        return n;
    }

    public static int filterLtLong(long[] values, int from, int count,
            long bound, int[] out, int outBase) {
        int n = 0;
        int end = from + count;
        int vecEnd = from + (count - count % LONG_LANES);
        var boundV = LongVector.broadcast(LONG_SPECIES, bound);

        for (int idx = from; idx < vecEnd; idx += LONG_LANES) {
            var m = LongVector.fromArray(LONG_SPECIES, values, idx)
                    .compare(VectorOperators.LT, boundV);
            if (m.anyTrue()) {
                for (int lane = 0; lane < LONG_LANES; lane++) {
                    if (m.laneIsSet(lane)) {
                        out[n++] = outBase + (idx - from) + lane;
                    }
                }
            }
        }
        for (int idx = vecEnd; idx < end; idx++) {
            if (values[idx] < bound) {
                out[n++] = outBase + (idx - from);
            }
        }
        return n;
    }

    public static double sumDouble(double[] values, int from, int count) {
        int end = from + count;
        int vecEnd = from + (count - count % DOUBLE_LANES);
        var acc = DoubleVector.zero(DOUBLE_SPECIES);

        for (int idx = from; idx < vecEnd; idx += DOUBLE_LANES) {
            acc = acc.add(DoubleVector.fromArray(DOUBLE_SPECIES, values, idx));
        }
        // Lanes are summed separately and then reduced, so the addition order differs from a
        // left-to-right loop and depends on the lane count. The last bits of the result can vary
        // between machines. An empty range returns 0.0.
        double sum = acc.reduceLanes(VectorOperators.ADD);
        for (int idx = vecEnd; idx < end; idx++) {
            sum += values[idx];
        }
        return sum;
    }

    /** Scalar gather: sums left[rows[k]] * right[rows[k]] for k in [0, n). */
    public static double sumProductGather(double[] left, double[] right, int[] rows, int n) {
        double sum = 0;
        // rows holds absolute indices into left and right, and only its first n entries are read.
        for (int k = 0; k < n; k++) {
            int row = rows[k];
            sum += left[row] * right[row];
        }
        return sum;
    }

    /** Count elements in [lo, hi) without materializing row indices. */
    public static int countRangeDouble(double[] values, int from, int count,
            double lo, double hi) {
        int matched = 0;
        int end = from + count;
        int vecEnd = from + (count - count % DOUBLE_LANES);
        var loV = DoubleVector.broadcast(DOUBLE_SPECIES, lo);
        var hiV = DoubleVector.broadcast(DOUBLE_SPECIES, hi);

        for (int idx = from; idx < vecEnd; idx += DOUBLE_LANES) {
            var chunk = DoubleVector.fromArray(DOUBLE_SPECIES, values, idx);
            // trueCount adds a whole chunk's matches at once, so no index array is needed.
            matched += chunk.compare(VectorOperators.GE, loV)
                    .and(chunk.compare(VectorOperators.LT, hiV)).trueCount();
        }
        for (int idx = vecEnd; idx < end; idx++) {
            if (values[idx] >= lo && values[idx] < hi) {
                matched++;
            }
        }
        return matched;
    }

    /** Count longs in [lo, hi) without materializing row indices. */
    public static int countRangeLong(long[] values, int from, int count,
            long lo, long hi) {
        int matched = 0;
        int end = from + count;
        int vecEnd = from + (count - count % LONG_LANES);
        var loV = LongVector.broadcast(LONG_SPECIES, lo);
        var hiV = LongVector.broadcast(LONG_SPECIES, hi);

        for (int idx = from; idx < vecEnd; idx += LONG_LANES) {
            var chunk = LongVector.fromArray(LONG_SPECIES, values, idx);
            matched += chunk.compare(VectorOperators.GE, loV)
                    .and(chunk.compare(VectorOperators.LT, hiV)).trueCount();
        }
        for (int idx = vecEnd; idx < end; idx++) {
            if (values[idx] >= lo && values[idx] < hi) {
                matched++;
            }
        }
        return matched;
    }

    public static double[] fusedFilterAggregate(
            int numPreds, int[] predKinds, long[][] longCols, long[] longLo, long[] longHi,
            int numDoublePreds, int[] doublePredKinds, double[][] doubleCols, double[] doubleLo, double[] doubleHi,
            int aggKind, double[] aggValues1, double[] aggValues2,
            int numRows) {
        // With no matching rows the result is +Infinity for MIN, -Infinity for MAX and 0.0
        // otherwise. The returned count tells "no rows" apart from a real value.
        double acc = aggKind == AGG_MIN ? Double.POSITIVE_INFINITY
                : aggKind == AGG_MAX ? Double.NEGATIVE_INFINITY : 0.0;
        int matched = 0;

        for (int row = 0; row < numRows; row++) {
            if (!evaluatePredicates(numPreds, predKinds, longCols, longLo, longHi,
                    numDoublePreds, doublePredKinds, doubleCols, doubleLo, doubleHi, row)) {
                continue;
            }
            switch (aggKind) {
                case AGG_SUM_PRODUCT -> acc += aggValues1[row] * aggValues2[row];
                case AGG_SUM -> acc += aggValues1[row];
                case AGG_MIN -> acc = Math.min(acc, aggValues1[row]);
                case AGG_MAX -> acc = Math.max(acc, aggValues1[row]);
            }
            matched++;
        }
        // Returns {aggregate, matchedRows}. The count is an int, so it is held exactly as a
        // double.
        return new double[]{acc, matched};
    }

    /**
     * Vector form of one predicate from evaluatePredicates. Each case narrows the incoming mask,
     * so predicates combine by AND.
     */
    private static VectorMask<Long> applyLongPred(VectorMask<Long> mask,
            LongVector values, int kind, LongVector lo, LongVector hi) {
        return switch (kind) {
            case PRED_RANGE -> mask.and(values.compare(VectorOperators.GE, lo)
                    .and(values.compare(VectorOperators.LE, hi)));
            case PRED_LT -> mask.and(values.compare(VectorOperators.LT, hi));
            case PRED_GT -> mask.and(values.compare(VectorOperators.GT, lo));
            case PRED_EQ -> mask.and(values.compare(VectorOperators.EQ, lo));
            // LTE is built as LT or EQ, matching v <= hi in the scalar path.
            case PRED_LTE -> mask.and(values.compare(VectorOperators.LT, hi)
                    .or(values.compare(VectorOperators.EQ, hi)));
            case PRED_GTE -> mask.and(values.compare(VectorOperators.GE, lo));
            case PRED_NEQ -> mask.and(values.compare(VectorOperators.NE, lo));
            case PRED_NOT_RANGE -> mask.and(values.compare(VectorOperators.LT, lo)
                    .or(values.compare(VectorOperators.GT, hi)));
            default -> mask;
        };
    }

    private static VectorMask<Double> applyDoublePred(VectorMask<Double> mask,
            DoubleVector values, int kind, DoubleVector lo, DoubleVector hi) {
        return switch (kind) {
            case PRED_RANGE -> mask.and(values.compare(VectorOperators.GE, lo)
                    .and(values.compare(VectorOperators.LE, hi)));
            case PRED_LT -> mask.and(values.compare(VectorOperators.LT, hi));
            case PRED_GT -> mask.and(values.compare(VectorOperators.GT, lo));
            case PRED_EQ -> mask.and(values.compare(VectorOperators.EQ, lo));
            case PRED_LTE -> mask.and(values.compare(VectorOperators.LT, hi)
                    .or(values.compare(VectorOperators.EQ, hi)));
            case PRED_GTE -> mask.and(values.compare(VectorOperators.GE, lo));
            case PRED_NEQ -> mask.and(values.compare(VectorOperators.NE, lo));
            case PRED_NOT_RANGE -> mask.and(values.compare(VectorOperators.LT, lo)
                    .or(values.compare(VectorOperators.GT, hi)));
            default -> mask;
        };
    }

    // Shared scalar predicate evaluation for a single row

    static boolean evaluatePredicates(
            int numPreds, int[] predKinds, long[][] longCols, long[] longLo, long[] longHi,
            int numDoublePreds, int[] doublePredKinds, double[][] doubleCols, double[] doubleLo, double[] doubleHi,
            int row) {
        // All predicates are ANDed, and the first failure returns false. With no predicates every
        // row passes. longCols[p], longLo[p] and longHi[p] belong to predicate p.
        for (int p = 0; p < numPreds; p++) {
            long v = longCols[p][row];
            // An unknown kind has no case here and lets the row pass. The vector helpers likewise
            // return the mask unchanged.
            switch (predKinds[p]) {
                case PRED_RANGE -> {
                    if (v < longLo[p] || v > longHi[p]) return false;
                }
                case PRED_LT -> {
                    if (v >= longHi[p]) return false;
                }
                case PRED_GT -> {
                    if (v <= longLo[p]) return false;
                }
                case PRED_EQ -> {
                    if (v != longLo[p]) return false;
                }
                case PRED_LTE -> {
                    if (v > longHi[p]) return false;
                }
                case PRED_GTE -> {
                    if (v < longLo[p]) return false;
                }
                case PRED_NEQ -> {
                    if (v == longLo[p]) return false;
                }
                case PRED_NOT_RANGE -> {
                    if (v >= longLo[p] && v <= longHi[p]) return false;
                }
            }
        }
        for (int p = 0; p < numDoublePreds; p++) {
            double d = doubleCols[p][row];
            switch (doublePredKinds[p]) {
                case PRED_RANGE -> {
                    if (d < doubleLo[p] || d > doubleHi[p]) return false;
                }
                case PRED_LT -> {
                    if (d >= doubleHi[p]) return false;
                }
                case PRED_GT -> {
                    if (d <= doubleLo[p]) return false;
                }
                case PRED_EQ -> {
                    if (d != doubleLo[p]) return false;
                }
                case PRED_LTE -> {
                    if (d > doubleHi[p]) return false;
                }
                case PRED_GTE -> {
                    if (d < doubleLo[p]) return false;
                }
                case PRED_NEQ -> {
                    if (d == doubleLo[p]) return false;
                }
                case PRED_NOT_RANGE -> {
                    if (d >= doubleLo[p] && d <= doubleHi[p]) return false;
                }
            }
        }
        return true;
    }

    /**
     * Only the value entry (a*2) of MIN and MAX is seeded. Count entries and other kinds rely on
     * accs arriving zeroed.
     */
    private static void initAccumulators(double[] accs, int[] aggKinds, int n) {
        for (int a = 0; a < n; a++) {
            if (aggKinds[a] == AGG_MIN) accs[a * 2] = Double.POSITIVE_INFINITY;
            else if (aggKinds[a] == AGG_MAX) accs[a * 2] = Double.NEGATIVE_INFINITY;
        }
    }

    // Fused SIMD filter-aggregate over all rows

    public static double[] fusedSimdUnrolled(
            int numPreds, int[] predKinds, long[][] longCols, long[] longLo, long[] longHi,
            int numDoublePreds, int[] doublePredKinds, double[][] doubleCols, double[] doubleLo, double[] doubleHi,
            int aggKind, double[] aggValues1, double[] aggValues2,
            int numRows, boolean starBarrier) {
        // Covers rows [0, numRows). starBarrier is passed through unchanged.
        return fusedSimdUnrolledRange(numPreds, predKinds, longCols, longLo, longHi,
                numDoublePreds, doublePredKinds, doubleCols, doubleLo, doubleHi,
                aggKind, aggValues1, aggValues2, 0, numRows, starBarrier);
    }

    // Fused SIMD COUNT -- no value column needed

    public static double[] fusedSimdCount(
            int numPreds, int[] predKinds, long[][] longCols, long[] longLo, long[] longHi,
            int numDoublePreds, int[] doublePredKinds, double[][] doubleCols, double[] doubleLo, double[] doubleHi,
            int numRows) {
        // Covers rows [0, numRows).
        return fusedSimdCountRange(numPreds, predKinds, longCols, longLo, longHi,
                numDoublePreds, doublePredKinds, doubleCols, doubleLo, doubleHi,
                0, numRows);
    }

    /** Moves a key equal to the empty-slot marker to a neighbouring value. */
    static long safeKey(long key) {
        // A composite equal to EMPTY_KEY is stored as EMPTY_KEY - 1, so those two composite values
        // share one group.
        return key == EMPTY_KEY ? EMPTY_KEY - 1 : key;
    }

    /** Smallest power of two that is at least max(16, n). */
    private static int nextPow2(int n) {
        // Rounds up by smearing the highest set bit of v-1 into all lower bits: 100 gives 128, 5
        // gives 16, and 16 stays 16.
        int v = Math.max(16, n);
        v--;
        v |= v >> 1;
        v |= v >> 2;
        v |= v >> 4;
        v |= v >> 8;
        v |= v >> 16;
        return v + 1;
    }

    // Multiplicative hashing: takes the top log2(capacity) bits of the product
    private static int hashSlot(long key, int capacity) {
        // Capacity must be a power of two of at least 2. Java masks a shift of 64 to 0, so
        // capacity 1 would return the whole product. For capacity 16 the shift is 60 and the slot
        // falls in 0..15.
        return (int) ((key * -7046029254386353131L) >>> (64 - Integer.numberOfTrailingZeros(capacity)));
    }

    /**
     * Filtered group-by over rows [from, to) using an open-addressing hash table.
     * Each slot holds a (value, count) pair per aggregate. Returns
     * {keys, accumulators, {groupCount, capacity, stride}}.
     */
    private static Object[] groupAggregateHashRange(
            int numPreds, int[] predKinds, long[][] longCols, long[] longLo, long[] longHi,
            int numDoublePreds, int[] doublePredKinds, double[][] doubleCols, double[] doubleLo, double[] doubleHi,
            int numGroupCols, long[][] groupCols, long[] groupMultipliers,
            int numAggs, int[] aggKinds, double[][] aggValues1, double[][] aggValues2,
            int from, int to, int expectedGroups) {
        // Each slot holds numAggs pairs: the value at a*2 and the matched-row count at a*2+1.
        // Example: 3 aggregates give stride 6, and aggregate 1 of slot 4 sits at 4*6+2 = 26.
        int stride = numAggs * 2;
        int capacity = nextPow2(expectedGroups);
        int slotMask = capacity - 1;
        long[] keys = new long[capacity];
        double[] accs = new double[capacity * stride];
        Arrays.fill(keys, EMPTY_KEY);
        for (int a = 0; a < numAggs; a++) {
            if (aggKinds[a] == AGG_MIN) {
                for (int s = 0; s < capacity; s++) {
                    accs[s * stride + a * 2] = Double.POSITIVE_INFINITY;
                }
            } else if (aggKinds[a] == AGG_MAX) {
                for (int s = 0; s < capacity; s++) {
                    accs[s * stride + a * 2] = Double.NEGATIVE_INFINITY;
                }
            }
        }
        int groups = 0;
        // The first six group columns and multipliers are held in locals. Columns from index 6 on
        // are read through the arrays in the loop below.
        long[] g0 = numGroupCols > 0 ? groupCols[0] : null;
        long[] g1 = numGroupCols > 1 ? groupCols[1] : null;
        long[] g2 = numGroupCols > 2 ? groupCols[2] : null;
        long[] g3 = numGroupCols > 3 ? groupCols[3] : null;
        long[] g4 = numGroupCols > 4 ? groupCols[4] : null;
        long[] g5 = numGroupCols > 5 ? groupCols[5] : null;
        long m0 = numGroupCols > 0 ? groupMultipliers[0] : 0L;
        long m1 = numGroupCols > 1 ? groupMultipliers[1] : 0L;
        long m2 = numGroupCols > 2 ? groupMultipliers[2] : 0L;
        long m3 = numGroupCols > 3 ? groupMultipliers[3] : 0L;
        long m4 = numGroupCols > 4 ? groupMultipliers[4] : 0L;
        long m5 = numGroupCols > 5 ? groupMultipliers[5] : 0L;

        for (int row = from; row < to; row++) {
            if (!evaluatePredicates(numPreds, predKinds, longCols, longLo, longHi,
                    numDoublePreds, doublePredKinds, doubleCols, doubleLo, doubleHi, row)) {
                continue;
            }
            // Requires numGroupCols >= 1, since g0 is null otherwise. The composite is a weighted
            // sum that wraps silently on long overflow. Distinct groups get distinct keys only as
            // far as the multipliers keep the sums apart.
            long composite = g0[row] * m0;
            if (numGroupCols > 1) composite += g1[row] * m1;
            if (numGroupCols > 2) composite += g2[row] * m2;
            if (numGroupCols > 3) composite += g3[row] * m3;
            if (numGroupCols > 4) composite += g4[row] * m4;
            if (numGroupCols > 5) composite += g5[row] * m5;
            for (int c = 6; c < numGroupCols; c++) {
                composite += groupCols[c][row] * groupMultipliers[c];
            }
            long key = safeKey(composite);
            // hashSlot already returns a value below capacity, and the mask keeps the probe start
            // in range.
            int slot = hashSlot(key, capacity) & slotMask;
            while (keys[slot] != EMPTY_KEY && keys[slot] != key) {
                // Linear probing steps to the next slot, wrapping at the end of the table.
                slot = slot + 1 & slotMask;
            }
            if (keys[slot] == EMPTY_KEY) {
                keys[slot] = key;
                groups++;
                // Double the table once the load factor exceeds 0.7
                if (groups * 10 > capacity * 7) {
                    // With the 0.7 threshold, a 16-slot table grows to 32 when the 12th group
                    // arrives (120 > 112). The table is never full, so every probe loop reaches an
                    // empty slot.
                    int newCapacity = capacity << 1;
                    int newMask = newCapacity - 1;
                    long[] newKeys = new long[newCapacity];
                    double[] newAccs = new double[newCapacity * stride];
                    Arrays.fill(newKeys, EMPTY_KEY);
                    // Empty slots of the new table need the same MIN/MAX seeds, because groups
                    // inserted later start from them. Occupied slots are overwritten whole by the
                    // copy below.
                    for (int a = 0; a < numAggs; a++) {
                        if (aggKinds[a] == AGG_MIN) {
                            for (int s = 0; s < newCapacity; s++) {
                                newAccs[s * stride + a * 2] = Double.POSITIVE_INFINITY;
                            }
                        } else if (aggKinds[a] == AGG_MAX) {
                            for (int s = 0; s < newCapacity; s++) {
                                newAccs[s * stride + a * 2] = Double.NEGATIVE_INFINITY;
                            }
                        }
                    }
                    for (int s = 0; s < capacity; s++) {
                        if (keys[s] != EMPTY_KEY) {
                            int t = hashSlot(keys[s], newCapacity) & newMask;
                            // Keys in the old table are already distinct, so reinsertion only
                            // looks for a free slot and never compares keys.
                            while (newKeys[t] != EMPTY_KEY) {
                                t = t + 1 & newMask;
                            }
                            newKeys[t] = keys[s];
                            System.arraycopy(accs, s * stride, newAccs, t * stride, stride);
                        }
                    }
                    keys = newKeys;
                    accs = newAccs;
                    capacity = newCapacity;
                    slotMask = newMask;
                    slot = hashSlot(key, capacity) & slotMask;
                    // The key was inserted just before the resize and was moved with the rest, so
                    // this probe always finds it. The old slot index means nothing in the new
                    // table.
                    while (keys[slot] != key) {
                        slot = slot + 1 & slotMask;
                    }
                }
            }
            int base = slot * stride;
            for (int a = 0; a < numAggs; a++) {
                int off = base + a * 2;
                switch (aggKinds[a]) {
                    case AGG_SUM_PRODUCT -> {
                        accs[off] += aggValues1[a][row] * aggValues2[a][row];
                        accs[off + 1] += 1.0;
                    }
                    case AGG_SUM -> {
                        accs[off] += aggValues1[a][row];
                        accs[off + 1] += 1.0;
                    }
                    // COUNT keeps its value entry at 0 and only advances the count entry.
                    case AGG_COUNT -> accs[off + 1] += 1.0;
                    case AGG_MIN -> {
                        // The value entry starts at +Infinity from the table setup, so the first
                        // row replaces it.
                        accs[off] = Math.min(accs[off], aggValues1[a][row]);
                        accs[off + 1] += 1.0;
                    }
                    case AGG_MAX -> {
                        accs[off] = Math.max(accs[off], aggValues1[a][row]);
                        accs[off + 1] += 1.0;
                    }
                }
            }
        }
        // keys has capacity entries, with EMPTY_KEY in unused slots. A reader must scan all
        // capacity slots and skip the marker. groups is the number of occupied slots.
        return new Object[]{keys, accs, new int[]{groups, capacity, stride}};
    }

}
