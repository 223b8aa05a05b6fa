/*
 * Runs column-level query work over primitive arrays: filters that emit row positions or counts,
 * fused filter-aggregate scans, grouped aggregation into dense per-key arrays or open-addressing
 * hash tables, long-key hash joins, distinct counts, percentiles, and elementwise arithmetic,
 * dictionary-string, null and calendar functions. Long.MIN_VALUE marks null in long columns and
 * NaN marks null in double columns. Predicates arrive as parallel arrays of op codes, columns and
 * lo/hi bounds, checked per row by evaluatePredicates or per vector block by applyLongPred and
 * applyDoublePred. Large inputs, judged against PARALLEL_THRESHOLD, are split into row chunks on
 * the shared POOL; each task fills private partials or disjoint output ranges, and the caller
 * merges them.
 */
package stratum.internal;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;

import jdk.incubator.vector.DoubleVector;
import jdk.incubator.vector.LongVector;
import jdk.incubator.vector.VectorMask;
import jdk.incubator.vector.VectorOperators;
import jdk.incubator.vector.VectorSpecies;

public final class ColumnOps {

    private ColumnOps() {}

    /**
     * Both species use the platform's preferred vector shape with 64-bit elements, so DOUBLE_LANES
     * and LONG_LANES are equal. The fused kernels depend on this: they step through rows by
     * LONG_LANES but load doubles at the same index, and they copy a long mask lane for lane into
     * a double mask.
     */
    static final VectorSpecies<Double> DOUBLE_SPECIES = DoubleVector.SPECIES_PREFERRED;
    static final int DOUBLE_LANES = DOUBLE_SPECIES.length();
    static final VectorSpecies<Long> LONG_SPECIES = LongVector.SPECIES_PREFERRED;
    static final int LONG_LANES = LONG_SPECIES.length();

    /**
     * Predicate codes are shared by the scalar and vector evaluators. RANGE keeps lo <= v <= hi
     * and NOT_RANGE keeps v < lo or v > hi, both inclusive of the bounds. LT and LTE compare
     * against hi only, while GT, GTE, EQ and NEQ compare against lo only, so the unused bound of a
     * one-sided predicate is never read.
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
     * Aggregate codes. Each aggregate keeps a (value, count) pair of doubles. SUM_PRODUCT folds
     * value1 * value2 per row in the filter paths, but the fused join path adds only its single
     * value column for it. COUNT leaves its value slot at 0 and raises only the count.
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
        // Writes the positions of values in the half-open range [lo, hi) into out and returns how
        // many were written. Each position is outBase plus the offset from 'from', so out needs
        // room for count entries. NaN fails both comparisons and is never selected. Unlike
        // PRED_RANGE in the fused kernels, a value equal to hi is left out here.
        int n = 0;
        int end = from + count;
        // vecEnd marks the end of the last full vector block. For example, count 10 with 4 lanes
        // gives from + 8, which leaves 2 rows for the scalar tail loop.
        int vecEnd = from + (count - count % DOUBLE_LANES);
        var loV = DoubleVector.broadcast(DOUBLE_SPECIES, lo);
        var hiV = DoubleVector.broadcast(DOUBLE_SPECIES, hi);

        for (int idx = from; idx < vecEnd; idx += DOUBLE_LANES) {
            var chunk = DoubleVector.fromArray(DOUBLE_SPECIES, values, idx);
            var m = chunk.compare(VectorOperators.GE, loV)
                    .and(chunk.compare(VectorOperators.LT, hiV));
            // anyTrue skips the lane walk for blocks with no match. Otherwise the set lanes are
            // emitted in ascending order, so out stays sorted by row.
            if (m.anyTrue()) {
                for (int lane = 0; lane < DOUBLE_LANES; lane++) {
                    if (m.laneIsSet(lane)) {
                        // Example: from 100 and outBase 0 with a match in lane 3 of the block at
                        // 100 stores 3, not 103. Positions are relative to 'from' and shifted by
                        // outBase, so chunks filtered separately can write into one shared index
                        // space.
                        out[n++] = outBase + (idx - from) + lane;
                    }
                }
            }
        }
        // The scalar tail repeats the same test for the count % DOUBLE_LANES rows past the last
        // full block and uses the same position formula.
        for (int idx = vecEnd; idx < end; idx++) {
            double v = values[idx];
            if (v >= lo && v < hi) {
                out[n++] = outBase + (idx - from);
            }
        }
        return n;
    }

    /**
     * Same layout and return value as filterRangeDouble, with the single test value < bound. NaN
     * compares false, so NaN values are never emitted.
     */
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

    /**
     * Mirror of filterLtDouble with the test value > bound. A value equal to bound is left out,
     * and NaN is never emitted.
     */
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

    /**
     * Long version of filterRangeDouble that selects lo <= value < hi. A row holding the null
     * marker Long.MIN_VALUE is picked only when lo is itself Long.MIN_VALUE.
     */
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

    /**
     * Selects value < bound into out and returns the count. Long.MIN_VALUE, the null marker, is
     * below every larger bound, so null rows pass whenever bound exceeds Long.MIN_VALUE.
     */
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

    /**
     * Adds values[from, from + count) with lane-wise partial sums, then folds the lanes and adds
     * the tail. This adds in a different order from a left-to-right loop, so the last bits can
     * differ from a scalar sum. A NaN anywhere in the range makes the result NaN.
     */
    public static double sumDouble(double[] values, int from, int count) {
        int end = from + count;
        int vecEnd = from + (count - count % DOUBLE_LANES);
        var acc = DoubleVector.zero(DOUBLE_SPECIES);

        for (int idx = from; idx < vecEnd; idx += DOUBLE_LANES) {
            acc = acc.add(DoubleVector.fromArray(DOUBLE_SPECIES, values, idx));
        }
        double sum = acc.reduceLanes(VectorOperators.ADD);
        for (int idx = vecEnd; idx < end; idx++) {
            sum += values[idx];
        }
        return sum;
    }

    /** Scalar gather: sums left[rows[k]] * right[rows[k]] for k in [0, n). */
    public static double sumProductGather(double[] left, double[] right, int[] rows, int n) {
        // Every rows[k] for k < n must index both arrays. The result does not depend on the order
        // of rows except through floating-point rounding, and entries at or beyond n are ignored.
        double sum = 0;
        for (int k = 0; k < n; k++) {
            int row = rows[k];
            sum += left[row] * right[row];
        }
        return sum;
    }

    /** Count elements in [lo, hi) without materializing row indices. */
    public static int countRangeDouble(double[] values, int from, int count,
            double lo, double hi) {
        // Returns the same number filterRangeDouble would return for these arguments. The
        // trueCount of each block's mask replaces the per-lane walk, and NaN values are never
        // counted.
        int matched = 0;
        int end = from + count;
        int vecEnd = from + (count - count % DOUBLE_LANES);
        var loV = DoubleVector.broadcast(DOUBLE_SPECIES, lo);
        var hiV = DoubleVector.broadcast(DOUBLE_SPECIES, hi);

        for (int idx = from; idx < vecEnd; idx += DOUBLE_LANES) {
            var chunk = DoubleVector.fromArray(DOUBLE_SPECIES, values, idx);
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
        // Long counterpart of countRangeDouble. It agrees with filterRangeLong on every input,
        // including rows holding the null marker.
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

    /**
     * Scalar, row-at-a-time form of the fused scan. evaluatePredicates decides each row, then the
     * row's value folds into acc. Start values are the identities, so a MIN with no matching rows
     * returns +infinity and a MAX returns -infinity. AGG_COUNT and unknown codes leave acc at 0
     * and only raise matched. Returns {acc, matched}, with matched stored as a double.
     */
    public static double[] fusedFilterAggregate(
            int numPreds, int[] predKinds, long[][] longCols, long[] longLo, long[] longHi,
            int numDoublePreds, int[] doublePredKinds, double[][] doubleCols, double[] doubleLo, double[] doubleHi,
            int aggKind, double[] aggValues1, double[] aggValues2,
            int numRows) {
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
        return new double[]{acc, matched};
    }

    /**
     * ANDs one predicate into the running mask lane by lane, choosing bounds the same way as
     * evaluatePredicates. LTE is built as LT or EQ against hi. An unknown code returns the mask
     * unchanged, so that predicate filters nothing. Because every result is ANDed, a lane cleared
     * by an earlier predicate stays cleared.
     */
    private static VectorMask<Long> applyLongPred(VectorMask<Long> mask,
            LongVector values, int kind, LongVector lo, LongVector hi) {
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

    /**
     * Double version of applyLongPred with the same code table. A lane holding NaN compares false
     * for every operator except NE, so NaN rows drop out of all predicates except PRED_NEQ, which
     * matches the scalar path.
     */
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
        // Returns false at the first failing predicate, checking long predicates before double
        // ones, and returns true when both lists are empty. Long predicate p reads
        // longCols[p][row] with bounds longLo[p] and longHi[p]; the double list is indexed the
        // same way with its own counter. An unknown code matches no case and lets the row pass.
        for (int p = 0; p < numPreds; p++) {
            long v = longCols[p][row];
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
        // The double checks are written as negated comparisons such as !(d < hi), so a NaN value
        // fails every kind except PRED_NEQ. For PRED_NEQ, d == lo is false and the row passes.
        for (int p = 0; p < numDoublePreds; p++) {
            double d = doubleCols[p][row];
            switch (doublePredKinds[p]) {
                case PRED_RANGE -> {
                    if (!(d >= doubleLo[p] && d <= doubleHi[p])) return false;
                }
                case PRED_LT -> {
                    if (!(d < doubleHi[p])) return false;
                }
                case PRED_GT -> {
                    if (!(d > doubleLo[p])) return false;
                }
                case PRED_EQ -> {
                    if (d != doubleLo[p]) return false;
                }
                case PRED_LTE -> {
                    if (!(d <= doubleHi[p])) return false;
                }
                case PRED_GTE -> {
                    if (!(d >= doubleLo[p])) return false;
                }
                case PRED_NEQ -> {
                    if (d == doubleLo[p]) return false;
                }
                case PRED_NOT_RANGE -> {
                    if (!(d < doubleLo[p] || d > doubleHi[p])) return false;
                }
            }
        }
        return true;
    }

    /**
     * Sets value slot a*2 of each MIN or MAX aggregate to its identity and leaves sums and counts
     * at zero. accs holds two doubles per aggregate (value, count) for a single group, so it needs
     * 2*n entries.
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
            int numRows, boolean skipNaN) {
        // Covers rows [0, numRows). skipNaN is passed through unchanged.
        return fusedSimdUnrolledRange(numPreds, predKinds, longCols, longLo, longHi,
                numDoublePreds, doublePredKinds, doubleCols, doubleLo, doubleHi,
                aggKind, aggValues1, aggValues2, 0, numRows, skipNaN);
    }

    // Fused SIMD COUNT -- no value column needed

    public static double[] fusedSimdCount(
            int numPreds, int[] predKinds, long[][] longCols, long[] longLo, long[] longHi,
            int numDoublePreds, int[] doublePredKinds, double[][] doubleCols, double[] doubleLo, double[] doubleHi,
            int numRows) {
        // Full-range COUNT through fusedSimdCountRange over [0, numRows). The value slot of the
        // result is always 0.0, which gives it the same {value, count} shape as fusedSimdUnrolled.
        return fusedSimdCountRange(numPreds, predKinds, longCols, longLo, longHi,
                numDoublePreds, doublePredKinds, doubleCols, doubleLo, doubleHi,
                0, numRows);
    }

    /** Moves a key equal to the empty-slot marker to a neighbouring value. */
    static long safeKey(long key) {
        // Every key stored in a group hash table passes through here, so no occupied slot holds
        // EMPTY_KEY and keys[s] != EMPTY_KEY reliably means the slot is occupied. Applying it
        // twice changes nothing, which lets the partitioned path feed already-mapped keys back
        // into groupAggregateHashRange.
        return key == EMPTY_KEY ? EMPTY_KEY - 1 : key;
    }

    /** Smallest power of two that is at least max(16, n). */
    private static int nextPow2(int n) {
        // Fills every bit below the highest set bit of v - 1, then adds one. Examples: 5 is raised
        // to the floor of 16; 16 stays 16; 100 becomes 99 = 0b1100011, which smears to 127 and is
        // returned as 128.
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
        // Requires capacity to be a power of two. numberOfTrailingZeros then equals
        // log2(capacity), and the unsigned shift keeps the top log2(capacity) bits of the 64-bit
        // product, which is already in [0, capacity); for capacity 16 the shift is 60. The top
        // bits of a product depend on every bit of the key, so keys differing only in high bits
        // still spread out.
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
        // Slot s owns accs[s*stride .. s*stride + stride). For aggregate a, offset a*2 holds the
        // running value and a*2+1 the number of rows folded in. With two aggregates the stride is
        // 4, so slot 3's second count sits at index 3*4 + 2 + 1 = 15.
        int stride = numAggs * 2;
        // expectedGroups only sets the starting size, because the table doubles as needed. A low
        // hint costs rehashing, not correctness, and nextPow2 keeps at least 16 slots.
        int capacity = nextPow2(expectedGroups);
        int slotMask = capacity - 1;
        long[] keys = new long[capacity];
        double[] accs = new double[capacity * stride];
        Arrays.fill(keys, EMPTY_KEY);
        // MIN and MAX value slots start at their identities in every slot, so the first row of a
        // new group needs no special case. Sums and counts rely on the zero-filled array.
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
        // Up to six group columns and multipliers are copied into locals for the hot loop; columns
        // beyond the sixth are read through groupCols inside the loop. g0 is read for every
        // passing row, so at least one group column is required.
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
            // The composite key is a wrapping long sum of column * multiplier. Example:
            // multipliers {1000, 1} with column values 7 and 42 give 7042. Distinct groups get
            // distinct keys only when the caller's multipliers keep the terms from overlapping.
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
            // Linear probing walks forward, wrapping at the table end, until it finds the key or
            // an empty slot. The load cap below keeps at least 30% of slots empty, so the walk
            // always ends.
            int slot = hashSlot(key, capacity) & slotMask;
            while (keys[slot] != EMPTY_KEY && keys[slot] != key) {
                slot = slot + 1 & slotMask;
            }
            if (keys[slot] == EMPTY_KEY) {
                keys[slot] = key;
                groups++;
                // Double the table once the load factor exceeds 0.7
                if (groups * 10 > capacity * 7) {
                    // Example: at capacity 16 the 12th group gives 120 > 112 and triggers growth
                    // to 32, while the 11th group (110) does not. Growth happens right after an
                    // insertion, so the load never stays above 0.7.
                    int newCapacity = capacity << 1;
                    int newMask = newCapacity - 1;
                    long[] newKeys = new long[newCapacity];
                    double[] newAccs = new double[newCapacity * stride];
                    Arrays.fill(newKeys, EMPTY_KEY);
                    // The new accumulator array gets the same MIN/MAX identities. Only occupied
                    // slots are copied over below, and fresh slots must still start from the
                    // identity.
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
                    // Rehash: each old key goes to the first free slot from its new home. No
                    // equality test is needed because the keys are already unique.
                    for (int s = 0; s < capacity; s++) {
                        if (keys[s] != EMPTY_KEY) {
                            int t = hashSlot(keys[s], newCapacity) & newMask;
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
                    // The current key moved during the rehash, so its slot is looked up again
                    // before its accumulators are updated. The loop stops at the key, which is now
                    // certain to be present.
                    slot = hashSlot(key, capacity) & slotMask;
                    while (keys[slot] != key) {
                        slot = slot + 1 & slotMask;
                    }
                }
            }
            // Counts are stored as doubles in the odd slots. AGG_COUNT leaves its value slot at 0,
            // and an unknown code touches neither slot for that aggregate.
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
                    case AGG_COUNT -> accs[off + 1] += 1.0;
                    case AGG_MIN -> {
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
        // The table is returned uncompacted, with empty slots still holding EMPTY_KEY. Callers
        // either compact it or merge it into another table first, and they read groups and
        // capacity from the int triple to walk it.
        return new Object[]{keys, accs, new int[]{groups, capacity, stride}};
    }

  // ============================================================================
  // Flat open-addressing aggregator — stores all state in flat arrays.
  // Empty slots hold the sentinel key EMPTY_KEY.
  // Aggregator ops: 0, 1, 2 sum; 3 min; 4 max.
  // ============================================================================

  /** Compact a flat hash table, removing empty slots. */
  private static Object[] compactFlatHashTable(long[] keyTable, double[] aggTable,
      int capacity, int size, int aggStride) {
    // size must be the exact number of occupied slots, because it sizes the output arrays. Groups
    // come out in slot order, which follows the hash, not key order or first appearance.
    long[] resultKeys = new long[size];
    double[] resultAggs = new double[size * aggStride];
    int resultIdx = 0;
    for (int s = 0; s < capacity; s++) {
      if (keyTable[s] != EMPTY_KEY) {
        resultKeys[resultIdx] = keyTable[s];
        System.arraycopy(aggTable, s * aggStride, resultAggs, resultIdx * aggStride, aggStride);
        resultIdx++;
      }
    }
    return new Object[]{resultKeys, resultAggs};
  }

  /** Merge src flat hash table into dst (in-place, growing dst when needed). */
  private static Object[] mergeFlatHashTables(
      long[] dstK, double[] dstS, int dstSize, int dstCap,
      long[] srcK, double[] srcS, int srcCap, int[] aggOps, int aggCount, int aggStride) {
    // Inserts each occupied src slot into dst. A key new to dst takes a copy of its whole src
    // accumulator run. A key already present is combined per aggregate (added for the sum-like
    // codes and COUNT, min or max otherwise) and its counts are added. dst is replaced when it
    // grows, so callers must continue with the arrays in the returned triple, not the dstK/dstS
    // they passed in. src is only read.
    int mask = dstCap - 1;
    for (int si = 0; si < srcCap; si++) {
      if (srcK[si] == EMPTY_KEY) continue;
      long key = srcK[si];
      int slot = hashSlot(key, dstCap) & mask;
      while (dstK[slot] != EMPTY_KEY && dstK[slot] != key) slot = (slot + 1) & mask;
      int sb = slot * aggStride;
      int ssb = si * aggStride;
      // The key is written and counted before the growth check, so a rehash carries the new entry
      // along with the rest.
      if (dstK[slot] == EMPTY_KEY) {
        dstK[slot] = key;
        System.arraycopy(srcS, ssb, dstS, sb, aggStride);
        dstSize++;
        // Same 0.7 load limit as groupAggregateHashRange. sb and ssb are not reused after growth,
        // because the next src entry computes its slot against the new mask.
        if (dstSize * 10 > dstCap * 7) {
          int newCap = dstCap << 1;
          int newMask = newCap - 1;
          long[] newK = new long[newCap];
          double[] newS = new double[newCap * aggStride];
          Arrays.fill(newK, EMPTY_KEY);
          // Fresh slots of the grown table get the MIN/MAX identities, and copied slots overwrite
          // them with their own values.
          for (int ai = 0; ai < aggCount; ai++) {
            if (aggOps[ai] == AGG_MIN) for (int ss = 0; ss < newCap; ss++)
              newS[ss * aggStride + ai * 2] = Double.POSITIVE_INFINITY;
            else if (aggOps[ai] == AGG_MAX) for (int ss = 0; ss < newCap; ss++)
              newS[ss * aggStride + ai * 2] = Double.NEGATIVE_INFINITY;
          }
          for (int os = 0; os < dstCap; os++)
            if (dstK[os] != EMPTY_KEY) {
              int ns = hashSlot(dstK[os], newCap) & newMask;
              while (newK[ns] != EMPTY_KEY) ns = (ns + 1) & newMask;
              newK[ns] = dstK[os];
              System.arraycopy(dstS, os * aggStride, newS, ns * aggStride, aggStride);
            }
          dstK = newK;
          dstS = newS;
          dstCap = newCap;
          mask = newMask;
        }
      } else {
        for (int ai = 0; ai < aggCount; ai++) {
          int off = ai * 2;
          switch (aggOps[ai]) {
            // The sum-like codes add the value slots. For COUNT both value slots are 0, so the
            // addition keeps 0.
            case AGG_SUM_PRODUCT, AGG_SUM, AGG_COUNT -> dstS[sb + off] += srcS[ssb + off];
            case AGG_MIN -> dstS[sb + off] = Math.min(dstS[sb + off], srcS[ssb + off]);
            case AGG_MAX -> dstS[sb + off] = Math.max(dstS[sb + off], srcS[ssb + off]);
          }
          // Counts are added for every aggregate whatever its code, so each count stays the total
          // number of rows folded into that aggregate.
          dstS[sb + off + 1] += srcS[ssb + off + 1];
        }
      }
    }
    return new Object[]{dstK, dstS, new int[]{dstSize, dstCap, aggStride}};
  }

  /** Fused filter + group-aggregate with flat open-addressing hash table.
   *  Handles multi-key composite hashing and multi-filter eval inline.
   *
   *  @param keyCols 1 or more key column arrays (composite keys are packed)
   *  @param keyMul multipliers for composite keys: key = sum(keyCols[i][row] * keyMul[i])
   *  @param aggOps aggregator ops
   *  @param aggData input columns, aggAux optional secondary input columns
   */
  public static Object[] fusedFilterGroupAggregate(
      int numLongFilters, int[] longFilterOps, long[][] longFilterCols,
      long[] longFilterLo, long[] longFilterHi,
      int numDoubleFilters, int[] doubleFilterOps, double[][] doubleFilterCols,
      double[] doubleFilterLo, double[] doubleFilterHi,
      int numKeys, long[][] keyCols, long[] keyMul,
      int aggCount, int[] aggOps, double[][] aggData, double[][] aggAux,
      int rowCount) {
    // Rough size hint for the inner hash table's initial capacity.
    final int groupsHint = Math.max(16, rowCount / 4);

    // Single pass over all rows into one table, started at rowCount / 4 groups with a floor of 16,
    // followed by compaction. The result is the two-element {keys, accs} with stride aggCount * 2
    // per key; when no row passes, both arrays are empty.
    Object[] chunk = groupAggregateHashRange(
        numLongFilters, longFilterOps, longFilterCols, longFilterLo, longFilterHi,
        numDoubleFilters, doubleFilterOps, doubleFilterCols, doubleFilterLo, doubleFilterHi,
        numKeys, keyCols, keyMul, aggCount, aggOps, aggData, aggAux,
        0, rowCount, groupsHint);
    long[] resultKeys = (long[]) chunk[0];
    double[] resultAggs = (double[]) chunk[1];
    int[] meta = (int[]) chunk[2];
    int resultSize = meta[0];
    int resultCap = meta[1];
    int aggStride = meta[2];

    // Compact the result to remove empty slots
    return compactFlatHashTable(resultKeys, resultAggs, resultCap, resultSize, aggStride);
  }

  /** Parallel variant: splits rowCount into chunks, processes each with fused
   *  hash aggregate, merges results. */
  public static Object[] fusedFilterGroupAggregateParallel(
      int numLongFilters, int[] longFilterOps, long[][] longFilterCols,
      long[] longFilterLo, long[] longFilterHi,
      int numDoubleFilters, int[] doubleFilterOps, double[][] doubleFilterCols,
      double[] doubleFilterLo, double[] doubleFilterHi,
      int numKeys, long[][] keyCols, long[] keyMul,
      int aggCount, int[] aggOps, double[][] aggData, double[][] aggAux,
      int rowCount) {

    // Below PARALLEL_THRESHOLD the serial version runs. The threshold is volatile and can change
    // between calls through setParallelThreshold.
    if (rowCount < PARALLEL_THRESHOLD) {
      return fusedFilterGroupAggregate(
          numLongFilters, longFilterOps, longFilterCols, longFilterLo, longFilterHi,
          numDoubleFilters, doubleFilterOps, doubleFilterCols, doubleFilterLo, doubleFilterHi,
          numKeys, keyCols, keyMul, aggCount, aggOps, aggData, aggAux, rowCount);
    }

    // The chunk count is the pool size, capped at one chunk per MORSEL_SIZE rows, but never below
    // 2. Example: 1,000,000 rows on an 8-thread pool give min(8, 15) = 8 chunks of 125,000 rows.
    int parallelism = Math.max(Math.min(POOL.getParallelism(), rowCount / MORSEL_SIZE), 2);
    int chunkSize = (rowCount + parallelism - 1) / parallelism;
    int aggStride = aggCount * 2;
    // Per-chunk groups hint for the initial table capacity.
    final int chunkGroupsHint = Math.max(16, chunkSize / 4);

    @SuppressWarnings("unchecked")
    Future<Object[]>[] futures = new Future[parallelism];
    for (int t = 0; t < parallelism; t++) {
      final int start = t * chunkSize;
      final int end = Math.min(start + chunkSize, rowCount);
      // Ceiling division can leave trailing chunks empty. For example, 9 rows over 4 tasks give
      // chunkSize 3 and starts 0, 3, 6 and 9, so the fourth task has no rows and its future stays
      // null.
      if (start >= rowCount) { futures[t] = null; continue; }
      // Each task builds its own table, so tasks share only the read-only input columns and the
      // argument arrays.
      futures[t] = POOL.submit(() -> groupAggregateHashRange(
          numLongFilters, longFilterOps, longFilterCols, longFilterLo, longFilterHi,
          numDoubleFilters, doubleFilterOps, doubleFilterCols, doubleFilterLo, doubleFilterHi,
          numKeys, keyCols, keyMul, aggCount, aggOps, aggData, aggAux,
          start, end, chunkGroupsHint));
    }

    try {
      int count = 0;
      Object[][] partialResults = new Object[parallelism][];
      for (int t = 0; t < parallelism; t++) {
        if (futures[t] != null) partialResults[count++] = futures[t].get();
      }
      // Reached only if every chunk was empty. The return shape matches the compacted two-element
      // result.
      if (count == 0) return new Object[]{new long[0], new double[0]};

      // Pairwise tree merge
      while (count > 1) {
        // Each round merges neighbours 2m and 2m+1 into slot m and carries an odd leftover into
        // slot numMerges. Example: 5 partials become 3 (two merges plus the carry), then 2, then
        // 1.
        final int numMerges = count / 2;
        final int remaining = count % 2;
        // When a round has more than one merge, the merges run as pool tasks. Each task reads two
        // distinct partials and writes only its A side, so no two tasks touch the same arrays. A
        // round with a single merge runs on the calling thread.
        if (numMerges > 1) {
          @SuppressWarnings("unchecked")
          Future<Object[]>[] merges = new Future[numMerges];
          for (int m = 0; m < numMerges; m++) {
            final int ai = m * 2;
            final int bi = m * 2 + 1;
            final Object[] fa = partialResults[ai];
            final Object[] fb = partialResults[bi];
            final long[] ka = (long[]) fa[0];
            final double[] sa = (double[]) fa[1];
            final long[] kb = (long[]) fb[0];
            final double[] sb = (double[]) fb[1];
            // Partial results: Object[]{long[], double[], int[]{size, cap, stride}}.
            // Merge core: combine two flat hash tables into table A.
            final int[] metA = (int[]) fa[2];
            final int[] metB = (int[]) fb[2];
            final int szA = metA[0], capA = metA[1];
            final int capB = metB[1];
            merges[m] = POOL.submit(() -> mergeFlatHashTables(ka, sa, szA, capA, kb, sb, capB,
                aggOps, aggCount, aggStride));
          }
          // Inputs were captured in locals before submission, so overwriting slots 0..numMerges-1
          // with the results cannot disturb merges that are still running.
          for (int m = 0; m < numMerges; m++) partialResults[m] = merges[m].get();
        } else {
          Object[] fa = partialResults[0];
          Object[] fb = partialResults[1];
          final long[] ka = (long[]) fa[0];
          final double[] sa = (double[]) fa[1];
          final long[] kb = (long[]) fb[0];
          final double[] sb = (double[]) fb[1];
          final int[] metA = (int[]) fa[2];
          final int[] metB = (int[]) fb[2];
          final int szA = metA[0], capA = metA[1];
          final int capB = metB[1];
          partialResults[0] = mergeFlatHashTables(ka, sa, szA, capA, kb, sb, capB,
              aggOps, aggCount, aggStride);
        }
        // The carried partial moves from count - 1 to numMerges, the first slot this round did not
        // fill.
        if (remaining > 0) partialResults[numMerges] = partialResults[count - 1];
        count = numMerges + remaining;
      }

      // Compact final result with stride support
      long[] resultKeys = (long[]) partialResults[0][0];
      double[] resultAggs = (double[]) partialResults[0][1];
      int[] resultMeta = (int[]) partialResults[0][2];
      int resultSize = resultMeta[0];
      int resultCap = resultMeta[1];
      // The final table is compacted with the same stride as the serial path, so both variants
      // return the same shape, though groups may come out in a different order.
      return compactFlatHashTable(resultKeys, resultAggs, resultCap, resultSize, aggStride);

    } catch (Exception e) {
      // Any task failure, including an interrupted get, surfaces as a RuntimeException wrapping
      // the cause. Tasks that were already submitted are not cancelled.
      throw new RuntimeException("Parallel execution failed", e);
    }
  }

  // ============================================================================
  // STRATEGY: Partitioned Parallel Aggregation
  //
  // Phase 1 (Parallel): filter rows, compute keys, and assign each qualifying
  //   row a partition from the high bits of a multiplicative hash of its key.
  //   Rows are then scattered into partition-contiguous arrays; each thread
  //   writes only to its own sub-ranges — no locks, no atomics.
  // Phase 2 (Parallel): each thread aggregates its share of the partitions,
  //   using a small flat hash table per partition.
  // ============================================================================

  private static int computeNumPartitions(int rowCount) {
    // Target ~50K rows per partition; result is a power of two in [256, 4096].
    int chunks = Math.max(1, (rowCount + 50000 - 1) / 50000 - 1);
    // Rounds the chunk count up to a power of two and clamps it. Example: 1,000,000 rows give
    // 1,049,999 / 50,000 - 1 = 19 chunks; highestOneBit gives 16, doubled to 32 and raised to the
    // floor of 256. 100,000,000 rows give 1,999 chunks, then 1,024 doubled to 2,048. The 4096 cap
    // keeps every partition id a non-negative short.
    return Math.min(Math.max(256, Integer.highestOneBit(chunks) << 1), 4096);
  }

  /** Helper: scatter rows from multiple chunks to output arrays (sequential fallback). */
  private static void scatterToPartitions(
      int[][] qualRows, short[][] qualPartIds, int numChunks,
      long[] allKeys, double[][] aggData, double[][] aggAux,
      int[] aggOps, int aggCount,
      long[] qualKeys, double[][] qualAggData, double[][] qualAggAux,
      int[] partOffsets) {
    // Copies each chunk's qualifying rows into partition order, using partOffsets as write cursors
    // that advance one per row; the caller passes a copy because the cursors change. Chunks run in
    // index order, so within a partition chunk 0's rows come first, the same layout the parallel
    // scatter produces. Value columns are copied only where an aggregate reads them: two for
    // SUM_PRODUCT, none for COUNT, one otherwise.
    for (int t = 0; t < numChunks; t++) {
      int[] myRows = qualRows[t];
      short[] myParts = qualPartIds[t];
      int qualCount = myRows.length;
      for (int i = 0; i < qualCount; i++) {
        int row = myRows[i];
        int part = myParts[i] & 0xFFFF; // unsigned short
        int pos = partOffsets[part]++;

        qualKeys[pos] = allKeys[row];

        for (int ai = 0; ai < aggCount; ai++) {
          if (aggOps[ai] == AGG_SUM_PRODUCT) {
            qualAggData[ai][pos] = aggData[ai][row];
            qualAggAux[ai][pos] = aggAux[ai][row];
          } else if (aggOps[ai] != AGG_COUNT) {
            qualAggData[ai][pos] = aggData[ai][row];
          }
        }
      }
    }
  }

  /**
   * Generic partitioned aggregate: filter + group + aggregate with scatter-gather.
   *
   * Unlike fusedFilterGroupAggregate (which uses a single hash table),
   * this partitions rows by the high bits of the key hash, then processes
   * the partitions in parallel, each with its own small hash table.
   *
   * Falls back to fusedFilterGroupAggregate for fewer than 200000 rows.
   */
  public static Object[] fusedFilterGroupAggregatePartitioned(
      int numLongFilters, int[] longFilterOps, long[][] longFilterCols,
      long[] longFilterLo, long[] longFilterHi,
      int numDoubleFilters, int[] doubleFilterOps, double[][] doubleFilterCols,
      double[] doubleFilterLo, double[] doubleFilterHi,
      int numKeys, long[][] keyCols, long[] keyMul,
      int aggCount, int[] aggOps, double[][] aggData, double[][] aggAux,
      int rowCount) {

    // This check reads the fixed DEFAULT_PARALLEL_THRESHOLD rather than the adjustable
    // PARALLEL_THRESHOLD. The adjustable one is consulted just below, only to decide whether each
    // phase runs as one task or several.
    if (rowCount < DEFAULT_PARALLEL_THRESHOLD) {
      return fusedFilterGroupAggregate(
          numLongFilters, longFilterOps, longFilterCols, longFilterLo, longFilterHi,
          numDoubleFilters, doubleFilterOps, doubleFilterCols, doubleFilterLo, doubleFilterHi,
          numKeys, keyCols, keyMul, aggCount, aggOps, aggData, aggAux, rowCount);
    }

    // When PARALLEL_THRESHOLD has been set above rowCount, parallelism becomes 1 and every phase
    // below runs as a single task. Otherwise it is sized like fusedFilterGroupAggregateParallel.
    final int aggStride = aggCount * 2;
    // Cap parallelism by rowCount to avoid over-splitting for small datasets.
    final int parallelism = rowCount < PARALLEL_THRESHOLD ? 1
        : Math.max(Math.min(POOL.getParallelism(), rowCount / MORSEL_SIZE), 2);

    // Key columns and multipliers are hoisted into locals as in groupAggregateHashRange. kc0 is
    // read for every passing row, so numKeys must be at least 1.
    final long[] kc0 = numKeys > 0 ? keyCols[0] : null;
    final long[] kc1 = numKeys > 1 ? keyCols[1] : null;
    final long[] kc2 = numKeys > 2 ? keyCols[2] : null;
    final long[] kc3 = numKeys > 3 ? keyCols[3] : null;
    final long[] kc4 = numKeys > 4 ? keyCols[4] : null;
    final long[] kc5 = numKeys > 5 ? keyCols[5] : null;
    final long km0 = numKeys > 0 ? keyMul[0] : 0;
    final long km1 = numKeys > 1 ? keyMul[1] : 0;
    final long km2 = numKeys > 2 ? keyMul[2] : 0;
    final long km3 = numKeys > 3 ? keyMul[3] : 0;
    final long km4 = numKeys > 4 ? keyMul[4] : 0;
    final long km5 = numKeys > 5 ? keyMul[5] : 0;
    // Multi-bit partitioning based on row count.
    // This uses HIGH bits of the 64-bit hash product to ensure even spread.
    final int numParts = computeNumPartitions(rowCount);
    final int partitionMask = numParts - 1;
    // shift keeps the top log2(numParts) bits of the 64-bit hash; 256 partitions give shift 56 and
    // ids 0..255. The partition hash uses a different multiplier from hashSlot. With the same
    // multiplier, every key in one partition would share the top bits that hashSlot reads,
    // crowding each partition's table into a few slots.
    final int shift = 64 - Integer.numberOfTrailingZeros(numParts);
    final int chunkSize = (rowCount + parallelism - 1) / parallelism;

    @SuppressWarnings("unchecked")
    Future<Object[]>[] phase1Futures = new Future[parallelism];
    // allKeys is shared by all phase-1 tasks, but each task writes only the rows of its own chunk,
    // so no element is written twice. Entries for rows that fail the filter stay 0 and are never
    // read.
    final long[] allKeys = new long[rowCount];

    for (int t = 0; t < parallelism; t++) {
      final int start = t * chunkSize;
      final int end = Math.min(start + chunkSize, rowCount);
      if (start >= rowCount) { phase1Futures[t] = null; continue; }
      phase1Futures[t] = POOL.submit(() -> {
        // The buffers are sized for the worst case of every row qualifying and trimmed with copyOf
        // on return.
        int[] myRows = new int[end - start];
        short[] myPartIds = new short[end - start];
        int count = 0;

        for (int row = start; row < end; row++) {
          if (!evaluatePredicates(
              numLongFilters, longFilterOps, longFilterCols, longFilterLo, longFilterHi,
              numDoubleFilters, doubleFilterOps, doubleFilterCols, doubleFilterLo, doubleFilterHi,
              row)) continue;

          long hk = kc0[row] * km0;
          if (numKeys > 1) hk += kc1[row] * km1;
          if (numKeys > 2) hk += kc2[row] * km2;
          if (numKeys > 3) hk += kc3[row] * km3;
          if (numKeys > 4) hk += kc4[row] * km4;
          if (numKeys > 5) hk += kc5[row] * km5;
          for (int k = 6; k < numKeys; k++) hk += keyCols[k][row] * keyMul[k];
          // safeKey runs before the partition hash, so the stored key, its partition and the
          // phase-2 table all see the same value.
          long key = safeKey(hk);
          allKeys[row] = key;

          myRows[count] = row;
          // Use high bits of the multiplicative hash for partition assignment
          long hash = key * 5871781006564002453L;
          int hb = (int)(hash >>> shift);
          // The cast to short loses nothing, because ids are below numParts, which is at most
          // 4096.
          myPartIds[count] = (short)(hb & partitionMask);
          count++;
        }

        return new Object[]{
            Arrays.copyOf(myRows, count),
            Arrays.copyOf(myPartIds, count)
        };
      });
    }

    // Count qualifying rows per partition, per chunk and in total
    int[][] qualRows = new int[parallelism][];
    short[][] qualPartIds = new short[parallelism][];
    // localCounts[t][p] counts chunk t's rows in partition p, and partCounts is the total of that
    // column over all chunks.
    int[][] localCounts = new int[parallelism][numParts];
    int totalQual = 0;
    int[] partCounts = new int[numParts];

    try {
      for (int t = 0; t < parallelism; t++) {
        // A chunk that never started gets empty arrays, so the later loops treat it like a chunk
        // with no qualifying rows.
        if (phase1Futures[t] == null) { qualRows[t] = new int[0]; qualPartIds[t] = new short[0]; continue; }
        Object[] res = phase1Futures[t].get();
        qualRows[t] = (int[]) res[0];
        qualPartIds[t] = (short[]) res[1];
        int qualCount = qualRows[t].length;
        totalQual += qualCount;
        short[] pids = qualPartIds[t];
        int[] lc = localCounts[t];
        // & 0xFFFF reads the short id as unsigned. Ids stay below 4096, so this equals the plain
        // value.
        for (int i = 0; i < qualCount; i++) lc[pids[i] & 0xFFFF]++;
        for (int p = 0; p < numParts; p++) partCounts[p] += lc[p];
      }
    } catch (Exception e) { throw new RuntimeException("Phase 1 failed", e); }

    // With no qualifying row the result is two empty arrays, the same shape as the normal return.
    if (totalQual == 0) return new Object[]{new long[0], new double[0]};

    int[] partOffsets = new int[numParts + 1];
    // partOffsets[p] is where partition p starts in the scattered arrays, and
    // partOffsets[numParts] equals totalQual. Example: counts {3, 0, 2} give offsets {0, 3, 3, 5}.
    for (int p = 0; p < numParts; p++) partOffsets[p + 1] = partOffsets[p] + partCounts[p];

    int[][] writeOffsets = new int[parallelism][numParts];
    // Chunk t's region inside partition p starts after the regions of chunks 0..t-1. Example:
    // partition p at offset 10 with 3 rows from chunk 0 and 2 from chunk 1 gives chunk 0 positions
    // 10..12 and chunk 1 positions 13..14. These disjoint regions let the scatter tasks write the
    // shared arrays without locks.
    for (int p = 0; p < numParts; p++) {
      int offset = partOffsets[p];
      for (int t = 0; t < parallelism; t++) {
        writeOffsets[t][p] = offset;
        offset += localCounts[t][p];
      }
    }

    // Scatter qualifying rows into partition-contiguous arrays
    final long[] qualKeys = new long[totalQual];
    final double[][] qualAggData = new double[aggCount][];
    final double[][] qualAggAux = new double[aggCount][];
    // Every aggregate gets a data array, including COUNT, whose entries stay 0. Only SUM_PRODUCT
    // gets an aux array, so qualAggAux[ai] stays null for every other code.
    for (int ai = 0; ai < aggCount; ai++) {
      qualAggData[ai] = new double[totalQual];
      if (aggOps[ai] == AGG_SUM_PRODUCT) qualAggAux[ai] = new double[totalQual];
    }

    if (parallelism > 1) {
      @SuppressWarnings("unchecked")
      Future<?>[] scatterFutures = new Future[parallelism];
      for (int t = 0; t < parallelism; t++) {
        final int tt = t;
        final int[] myRows = qualRows[tt];
        final short[] myParts = qualPartIds[tt];
        final int[] wo = writeOffsets[tt];
        final int qc = myRows.length;
        if (qc == 0) { scatterFutures[tt] = null; continue; }
        scatterFutures[tt] = POOL.submit(() -> {
          // Each task advances a private copy of its offsets. writeOffsets is only read, and write
          // positions never collide across tasks.
          int[] localWo = Arrays.copyOf(wo, numParts);
          for (int i = 0; i < qc; i++) {
            int row = myRows[i];
            int part = myParts[i] & 0xFFFF; // unsigned
            int pos = localWo[part]++;
            qualKeys[pos] = allKeys[row];
            for (int ai = 0; ai < aggCount; ai++) {
              if (aggOps[ai] == AGG_SUM_PRODUCT) {
                qualAggData[ai][pos] = aggData[ai][row];
                qualAggAux[ai][pos] = aggAux[ai][row];
              } else if (aggOps[ai] != AGG_COUNT) {
                qualAggData[ai][pos] = aggData[ai][row];
              }
            }
          }
        });
      }
      // All scatter tasks must finish before phase 2 reads qualKeys and the value arrays. get()
      // provides both the wait and the happens-before edge for their writes.
      try { for (Future<?> sf : scatterFutures) if (sf != null) sf.get(); }
      catch (Exception e) { throw new RuntimeException("Parallel scatter failed", e); }
    } else {
      // Single-threaded: just use scatterToPartitions directly
      scatterToPartitions(qualRows, qualPartIds, parallelism,
          allKeys, aggData, aggAux, aggOps, aggCount,
          qualKeys, qualAggData, qualAggAux,
          Arrays.copyOf(partOffsets, numParts));
    }

    // Partitions are dealt out to tasks in contiguous runs. Example: 256 partitions over 8 tasks
    // give 32 each, and 256 over 3 tasks give 86, 86 and 84.
    final int partsPerThread = (numParts + parallelism - 1) / parallelism;
    @SuppressWarnings("unchecked")
    Future<Object[]>[] phase2Futures = new Future[parallelism];

    // Phase 2: per-partition flat open-addressing aggregation
    final long[][] identityKc = new long[][]{qualKeys};
    // The scattered keys act as a single key column with multiplier 1. The empty predicate lists
    // make evaluatePredicates pass every row, so groupAggregateHashRange simply aggregates
    // positions [partStart, partEnd) of qualAggData and qualAggAux.
    final long[] identityKm = new long[]{1L};
    final int[] NO_FILTER_OPS = new int[0];
    final long[][] NO_LONG_FILTER_COLS = new long[0][];
    final long[] NO_LONG_FILTER_LO = new long[0];
    final long[] NO_LONG_FILTER_HI = new long[0];
    final double[][] NO_DOUBLE_FILTER_COLS = new double[0][];
    final double[] NO_DOUBLE_FILTER_LO = new double[0];
    final double[] NO_DOUBLE_FILTER_HI = new double[0];

    for (int t = 0; t < parallelism; t++) {
      final int startP = t * partsPerThread;
      final int endP = Math.min(startP + partsPerThread, numParts);
      if (startP >= numParts) { phase2Futures[t] = null; continue; }
      phase2Futures[t] = POOL.submit(() -> {
        long[] merged = new long[0];
        double[] mergedData = new double[0];
        int mergedCount = 0;

        // Each partition is aggregated on its own. All rows with one key share a partition because
        // the partition is computed from the key, so no key appears in two partitions and the
        // outputs can be concatenated without merging.
        for (int p = startP; p < endP; p++) {
          final int partStart = partOffsets[p];
          final int partEnd = partOffsets[p + 1];
          final int partSize = partEnd - partStart;
          // Empty partitions are skipped. For the others, the hint partSize * 10 / 7 asks for room
          // for every row being a distinct key at the 0.7 load limit; for example, 1,000 rows give
          // 1,428, which rounds up to a 2,048-slot table.
          if (partSize == 0) continue;

          // Use the flat hash table (groupAggregateHashRange with identity keys)
          Object[] partRes = groupAggregateHashRange(
              0, NO_FILTER_OPS, NO_LONG_FILTER_COLS, NO_LONG_FILTER_LO, NO_LONG_FILTER_HI,
              0, NO_FILTER_OPS, NO_DOUBLE_FILTER_COLS, NO_DOUBLE_FILTER_LO, NO_DOUBLE_FILTER_HI,
              1, identityKc, identityKm, aggCount, aggOps, qualAggData, qualAggAux,
              partStart, partEnd, partSize * 10 / 7);

          long[] pKeys = (long[]) partRes[0];
          double[] pAggs = (double[]) partRes[1];
          int[] pMeta = (int[]) partRes[2];
          int pSize = pMeta[0];
          int pCap = pMeta[1];

          // merged grows to at least double its length, so repeated appends within a task cost
          // amortised linear time. mergedData grows in step, at aggStride doubles per key.
          if (mergedCount + pSize > merged.length) {
            int newLen = Math.max(mergedCount + pSize, merged.length * 2);
            merged = Arrays.copyOf(merged, newLen);
            mergedData = Arrays.copyOf(mergedData, newLen * aggStride);
          }
          // Extract only non-empty slots
          for (int s = 0; s < pCap; s++) {
            // Only occupied slots are appended, in slot order. This is the compaction
            // compactFlatHashTable does, done inline so that all of a task's partitions append
            // into one buffer.
            if (pKeys[s] != EMPTY_KEY) {
              merged[mergedCount] = pKeys[s];
              System.arraycopy(pAggs, s * aggStride, mergedData, mergedCount * aggStride, aggStride);
              mergedCount++;
            }
          }
        }

        return new Object[]{
            Arrays.copyOf(merged, mergedCount),
            Arrays.copyOf(mergedData, mergedCount * aggStride)
        };
      });
    }

    try {
      // Task results are concatenated in task order, which is partition order. The final keys are
      // unique because each key lives in one partition. The {keys, data} shape with stride
      // aggCount * 2 matches the other group-aggregate entry points.
      int total = 0;
      Object[][] results = new Object[parallelism][];
      for (int t = 0; t < parallelism; t++) {
        if (phase2Futures[t] == null) { results[t] = null; continue; }
        results[t] = phase2Futures[t].get();
        total += ((long[]) results[t][0]).length;
      }
      long[] fKeys = new long[total];
      double[] fData = new double[total * aggStride];
      int off = 0;
      for (int t = 0; t < parallelism; t++) {
        if (results[t] == null) continue;
        long[] rKeys = (long[]) results[t][0];
        double[] rData = (double[]) results[t][1];
        System.arraycopy(rKeys, 0, fKeys, off, rKeys.length);
        System.arraycopy(rData, 0, fData, off * aggStride, rKeys.length * aggStride);
        off += rKeys.length;
      }
      return new Object[]{ fKeys, fData };
    } catch (Exception e) {
      throw new RuntimeException("Parallel aggregate failed", e);
    }
  }

  // ============================================================================
  // Dense group-aggregate: delegates to fusedFilterGroupAggregateDenseRange
  // over the full row range [0, rowCount).
  // ---------------------------------------------------------------------------
  public static double[] fusedFilterGroupAggregateDense(
      int numLongFilters, int[] longFilterOps, long[][] longFilterCols,
      long[] longFilterLo, long[] longFilterHi,
      int numDoubleFilters, int[] doubleFilterOps, double[][] doubleFilterCols,
      double[] doubleFilterLo, double[] doubleFilterHi,
      int numKeys, long[][] keyCols, long[] keyMul,
      int aggCount, int[] aggOps, double[][] aggData, double[][] aggAux,
      int rowCount, int numGroups, boolean skipNaN) {
    // Returns the flat dense array of fusedFilterGroupAggregateDenseRange: numGroups slots of
    // aggCount * 2 + 1 doubles each. Groups that no row reached are included, with zero counts.
    return fusedFilterGroupAggregateDenseRange(
        numLongFilters, longFilterOps, longFilterCols, longFilterLo, longFilterHi,
        numDoubleFilters, doubleFilterOps, doubleFilterCols, doubleFilterLo, doubleFilterHi,
        numKeys, keyCols, keyMul, aggCount, aggOps, aggData, aggAux,
        0, rowCount, numGroups, skipNaN);
  }

  // ============================================================================
  // Operator primitives: vectorized array arithmetic
  // ============================================================================

  /**
   * Elementwise multiply: result[i] = a[i] * b[i] for i in [0, n).
   */
  public static double[] arrayMul(double[] a, double[] b, int n) {
    // Each elementwise helper allocates a fresh array of length n and leaves its inputs unchanged.
    // NaN, the double null, propagates through the arithmetic, so a null in gives a null out.
    double[] result = new double[n];
    for (int i = 0; i < n; i++) {
      result[i] = a[i] * b[i];
    }
    return result;
  }

  /**
   * Elementwise add: result[i] = a[i] + b[i] for i in [0, n).
   */
  public static double[] arrayAdd(double[] a, double[] b, int n) {
    double[] result = new double[n];
    for (int i = 0; i < n; i++) {
      result[i] = a[i] + b[i];
    }
    return result;
  }

  /**
   * Elementwise subtract: result[i] = a[i] - b[i] for i in [0, n).
   */
  public static double[] arraySub(double[] a, double[] b, int n) {
    double[] result = new double[n];
    for (int i = 0; i < n; i++) {
      result[i] = a[i] - b[i];
    }
    return result;
  }

  /**
   * Elementwise divide: result[i] = a[i] / b[i] for i in [0, n).
   */
  public static double[] arrayDiv(double[] a, double[] b, int n) {
    double[] result = new double[n];
    for (int i = 0; i < n; i++) {
      // Division follows IEEE rules: a nonzero value divided by 0 gives plus or minus infinity,
      // and 0 / 0 gives NaN, which the rest of this class reads as null.
      result[i] = a[i] / b[i];
    }
    return result;
  }

  /**
   * Multiply array by scalar: result[i] = scalar * a[i] for i in [0, n).
   */
  public static double[] arrayMulScalar(double scalar, double[] a, int n) {
    double[] result = new double[n];
    for (int i = 0; i < n; i++) {
      result[i] = scalar * a[i];
    }
    return result;
  }

  /**
   * Subtract array from scalar: result[i] = scalar - a[i] for i in [0, n).
   */
  public static double[] arraySubScalar(double scalar, double[] a, int n) {
    double[] result = new double[n];
    for (int i = 0; i < n; i++) {
      result[i] = scalar - a[i];
    }
    return result;
  }

  /**
   * Add array and scalar: result[i] = scalar + a[i] for i in [0, n).
   */
  public static double[] arrayAddScalar(double scalar, double[] a, int n) {
    double[] result = new double[n];
    for (int i = 0; i < n; i++) {
      result[i] = scalar + a[i];
    }
    return result;
  }

  /**
   * Broadcast a scalar as array: result[i] = value for all i in [0, n).
   */
  public static double[] arrayBroadcast(double value, int n) {
    double[] result = new double[n];
    Arrays.fill(result, value);
    return result;
  }

  /**
   * Compute absolute value of each element: result[i] = |a[i]| for i in [0, n).
   */
  public static double[] arrayAbs(double[] a, int n) {
    double[] result = new double[n];
    for (int i = 0; i < n; i++) {
      result[i] = Math.abs(a[i]);
    }
    return result;
  }

  /**
   * Math.sqrt of a negative input is NaN, so negative values come out as nulls; -0.0 stays -0.0.
   */
  public static double[] arraySqrt(double[] a, int n) {
    double[] r = new double[n];
    for (int i = 0; i < n; i++) r[i] = Math.sqrt(a[i]);
    return r;
  }

  /**
   * Math.log gives NaN for negative inputs and -infinity for 0. arrayLog10 below behaves the same
   * way.
   */
  public static double[] arrayLog(double[] a, int n) {
    double[] r = new double[n];
    for (int i = 0; i < n; i++) r[i] = Math.log(a[i]);
    return r;
  }

  public static double[] arrayLog10(double[] a, int n) {
    double[] r = new double[n];
    for (int i = 0; i < n; i++) r[i] = Math.log10(a[i]);
    return r;
  }

  /**
   * Large inputs overflow to +infinity, very negative inputs underflow to 0, and NaN stays NaN.
   */
  public static double[] arrayExp(double[] a, int n) {
    double[] r = new double[n];
    for (int i = 0; i < n; i++) r[i] = Math.exp(a[i]);
    return r;
  }

  public static double[] arrayRound(double[] a, int n) {
    double[] r = new double[n];
    // Math.round rounds halves toward positive infinity (-2.5 gives -2). NaN (null) stays NaN
    // rather than becoming Math.round's 0.
    for (int i = 0; i < n; i++) r[i] = Double.isNaN(a[i]) ? a[i] : Math.round(a[i]);
    return r;
  }

  public static double[] arrayFloor(double[] a, int n) {
    double[] r = new double[n];
    for (int i = 0; i < n; i++) r[i] = Math.floor(a[i]);
    return r;
  }

  public static double[] arrayCeil(double[] a, int n) {
    double[] r = new double[n];
    for (int i = 0; i < n; i++) r[i] = Math.ceil(a[i]);
    return r;
  }

  /**
   * Math.signum returns -1.0, 0.0 or 1.0, keeps the sign of zero so that -0.0 stays -0.0, and
   * passes NaN through.
   */
  public static double[] arraySign(double[] a, int n) {
    double[] r = new double[n];
    for (int i = 0; i < n; i++) r[i] = Math.signum(a[i]);
    return r;
  }

  /**
   * Java's % on doubles keeps the sign of the dividend, so -7 % 3 is -1, not 2. A zero divisor
   * gives NaN.
   */
  public static double[] arrayMod(double[] a, double[] b, int n) {
    double[] r = new double[n];
    for (int i = 0; i < n; i++) r[i] = a[i] % b[i];
    return r;
  }

  public static double[] arrayModScalar(double[] a, double b, int n) {
    double[] r = new double[n];
    for (int i = 0; i < n; i++) r[i] = a[i] % b;
    return r;
  }

  /**
   * Math.pow returns NaN for a negative base with a non-integer exponent, so such rows become
   * nulls. Any value raised to 0 gives 1, even NaN.
   */
  public static double[] arrayPow(double[] a, double[] b, int n) {
    double[] r = new double[n];
    for (int i = 0; i < n; i++) r[i] = Math.pow(a[i], b[i]);
    return r;
  }

  public static double[] arrayPowScalar(double[] a, double b, int n) {
    double[] r = new double[n];
    for (int i = 0; i < n; i++) r[i] = Math.pow(a[i], b);
    return r;
  }

  // Days since 1970-01-01 to civil date, using a March-based year split into 400-year eras.
  public static double[] arrayExtractYear(long[] data, int n) {
    double[] r = new double[n];
    for (int i = 0; i < n; i++) {
      long d = data[i];
      if (d == Long.MIN_VALUE) { r[i] = Double.NaN; continue; }
      // z counts days from 0000-03-01, which lies 719,468 days before 1970-01-01. One era is
      // 146,097 days (400 × 365 plus 97 leap days). For negative z, subtracting 146,096 turns
      // Java's truncating division into a floor, so era is also correct before year 0.
      long z = d + 719468;
      long era = (z >= 0 ? z : z - 146096) / 146097;
      long doe = z - era * 146097;
      // yoe is the year within the era (0..399). Subtracting doe/1460 removes the leap days added
      // every four years, adding doe/36524 puts back the century years that are not leap years,
      // and subtracting doe/146096 handles the era's final day before dividing by 365.
      long yoe = (doe - doe/1460 + doe/36524 - doe/146096) / 365;
      long y = yoe + era * 400;
      long doy = doe - (365*yoe + yoe/4 - yoe/100);
      // mp numbers months from March as 0 through February as 11. (5*doy + 2) / 153 maps a day of
      // year to that index, because five March-based months span 153 days.
      long mp = (5*doy + 2) / 153;
      long m = mp + (mp < 10 ? 3 : -9);
      // January and February (mp 10 and 11) belong to March-based year y but to civil year y + 1.
      // Trace for day 0: era 4, doe 135,080, yoe 369, y 1,969, doy 306, mp 10, month 1, so the
      // result is 1970.
      r[i] = y + (m <= 2 ? 1 : 0);
    }
    return r;
  }

  /**
   * Same steps as arrayExtractYear, returning the civil month. For day 0, mp is 10, which gives
   * month 1.
   */
  public static double[] arrayExtractMonth(long[] data, int n) {
    double[] r = new double[n];
    for (int i = 0; i < n; i++) {
      long d = data[i];
      if (d == Long.MIN_VALUE) { r[i] = Double.NaN; continue; }
      long z = d + 719468;
      long era = (z >= 0 ? z : z - 146096) / 146097;
      long doe = z - era * 146097;
      long yoe = (doe - doe/1460 + doe/36524 - doe/146096) / 365;
      long doy = doe - (365*yoe + yoe/4 - yoe/100);
      long mp = (5*doy + 2) / 153;
      r[i] = mp + (mp < 10 ? 3 : -9);
    }
    return r;
  }

  public static double[] arrayExtractDay(long[] data, int n) {
    double[] r = new double[n];
    for (int i = 0; i < n; i++) {
      long d = data[i];
      if (d == Long.MIN_VALUE) { r[i] = Double.NaN; continue; }
      long z = d + 719468;
      long era = (z >= 0 ? z : z - 146096) / 146097;
      long doe = z - era * 146097;
      long yoe = (doe - doe/1460 + doe/36524 - doe/146096) / 365;
      long doy = doe - (365*yoe + yoe/4 - yoe/100);
      long mp = (5*doy + 2) / 153;
      // (153*mp + 2)/5 is the day of the March-based year on which month mp starts, so subtracting
      // it leaves the zero-based day of the month. Day 0: doy 306 and mp 10 give a month start of
      // 306, so the day is 1.
      r[i] = doy - (153*mp+2)/5 + 1;
    }
    return r;
  }

  /**
   * Input is seconds since the epoch. floorMod keeps the time of day in [0, 86,400) for negative
   * values too; for example, -1 gives 86,399, which is hour 23, minute 59, second 59.
   */
  public static double[] arrayExtractHour(long[] data, int n) {
    double[] r = new double[n];
    for (int i = 0; i < n; i++) {
      long v = data[i];
      if (v == Long.MIN_VALUE) { r[i] = Double.NaN; continue; }
      r[i] = Math.floorMod(v, 86400L) / 3600;
    }
    return r;
  }

  public static double[] arrayExtractMinute(long[] data, int n) {
    double[] r = new double[n];
    for (int i = 0; i < n; i++) {
      long v = data[i];
      if (v == Long.MIN_VALUE) { r[i] = Double.NaN; continue; }
      long tod = Math.floorMod(v, 86400L);
      // Integer division drops partial minutes: 3,725 seconds into the day give 3,725 % 3,600 =
      // 125, so minute 2.
      r[i] = (tod % 3600) / 60;
    }
    return r;
  }

  public static double[] arrayExtractSecond(long[] data, int n) {
    double[] r = new double[n];
    for (int i = 0; i < n; i++) {
      long v = data[i];
      if (v == Long.MIN_VALUE) { r[i] = Double.NaN; continue; }
      long tod = Math.floorMod(v, 86400L);
      r[i] = tod % 60;
    }
    return r;
  }

  /**
   * Input is days since the epoch. Day 0 was a Thursday and gives 3, so Monday is 0 and Sunday 6.
   * Adding 10 before the second % keeps negative days non-negative; for example, day -1 gives (-1
   * + 10) % 7 = 2, a Wednesday.
   */
  public static double[] arrayExtractDayOfWeek(long[] data, int n) {
    double[] r = new double[n];
    for (int i = 0; i < n; i++) {
      long v = data[i];
      if (v == Long.MIN_VALUE) { r[i] = Double.NaN; continue; }
      r[i] = (v % 7L + 10L) % 7L;
    }
    return r;
  }

  // ISO week number: the week's year is the year of its Thursday; week 1 starts on the Monday
  // of the week holding that year's first Thursday.
  public static double[] arrayExtractWeekOfYear(long[] data, int n) {
    // Null days give NaN. Trace for day 0: dow 3, thu 0, year of the Thursday 1970, jan1 0 with
    // jan1Dow 3, so week 1 starts on day -3 and (0 + 3) / 7 + 1 = 1.
    double[] r = new double[n];
    for (int i = 0; i < n; i++) {
      long v = data[i];
      if (v == Long.MIN_VALUE) { r[i] = Double.NaN; continue; }
      long dow = (v % 7L + 10L) % 7L;
      // Moving to the Thursday of the same Monday-based week picks the week's year. A
      // late-December date whose Thursday falls in January belongs to week 1 of the next year, and
      // an early-January date whose Thursday is in December belongs to the previous year's last
      // week.
      long thu = v + (3 - dow);
      long z = thu + 719468;
      long era = (z >= 0 ? z : z - 146096) / 146097;
      long doe = z - era * 146097;
      long yoe = (doe - doe/1460 + doe/36524 - doe/146096) / 365;
      long y = yoe + era * 400;
      long doy = doe - (365*yoe + yoe/4 - yoe/100);
      long mp = (5*doy + 2) / 153;
      long m = mp + (mp < 10 ? 3 : -9);
      long yearOfThursday = y + (m <= 2 ? 1 : 0);
      // January 1 lies in the March-based year before it, 306 days after its March 1
      long marchYear = yearOfThursday - 1;
      // Floor division by 400 for negative March-based years, as in the forward conversion. jan1
      // then comes out as 306 days after that year's March 1, shifted back to the 1970 origin.
      long ey = (marchYear >= 0 ? marchYear : marchYear - 399) / 400;
      long yoey = marchYear - ey * 400;
      long jan1 = 365*yoey + yoey/4 - yoey/100 + 306 + ey*146097 - 719468;
      long jan1Dow = (jan1 % 7L + 10L) % 7L;
      // When January 1 is Monday to Thursday (dow 0..3), week 1 starts on the Monday jan1Dow days
      // earlier; otherwise it starts on the following Monday. Whole weeks from that Monday to v,
      // plus one, give the week number.
      r[i] = (v - (jan1 + (jan1Dow <= 3 ? -jan1Dow : 7 - jan1Dow))) / 7 + 1;
    }
    return r;
  }

  /**
   * Every code must be a valid index into dict. Lengths are computed once per dictionary entry
   * rather than per row. String.length counts UTF-16 units, so a character outside the basic plane
   * counts as 2.
   */
  public static double[] arrayStringLength(long[] codes, String[] dict, int n) {
    double[] dictLen = new double[dict.length];
    for (int i = 0; i < dict.length; i++) dictLen[i] = dict[i].length();
    double[] r = new double[n];
    // Above the threshold, the task count follows the group-by rule: pool size, at most one task
    // per MORSEL_SIZE rows, at least 2. Tasks write disjoint ranges of r, and the get loop stops
    // at the first null future, which only trailing empty chunks leave behind.
    if (n > PARALLEL_THRESHOLD) {
      int nCh = Math.max(Math.min(POOL.getParallelism(), n / MORSEL_SIZE), 2);
      int chunk = (n + nCh - 1) / nCh;
      Future<?>[] tasks = new Future<?>[nCh];
      for (int t = 0; t < nCh; t++) {
        final int s = t * chunk, e = Math.min(s + chunk, n);
        if (s >= n) break;
        tasks[t] = POOL.submit(() -> { for (int i = s; i < e; i++) r[i] = dictLen[(int) codes[i]]; });
      }
      for (int t = 0; t < nCh && tasks[t] != null; t++) try { tasks[t].get(); } catch (Exception ex) { throw new RuntimeException(ex); }
    } else {
      for (int i = 0; i < n; i++) r[i] = dictLen[(int) codes[i]];
    }
    return r;
  }

  public static long[] arrayStringLike(long[] codes, String[] dict, String pattern, int n) {
    return ColumnOpsString.arrayStringLikeFast(codes, dict, pattern, n);
  }

  public static long[] arrayRawStringLike(String[] values, String pattern, int n) {
    return ColumnOpsString.arrayRawStringLikeFast(values, pattern, n);
  }

  public static double[] arrayRawStringLength(String[] values, int n) {
    double[] r = new double[n];
    for (int i = 0; i < n; i++) r[i] = values[i].length();
    return r;
  }

  // Deduplicates a transformed dictionary and rewrites the codes to point into it.
  private static Object[] remapDict(long[] codes, String[] newDict, int n) {
    // Entries that become equal after the transform share one code. Example: dict {a, A, b}
    // upper-cased is {A, A, B}, giving unique {A, B} and remap {0, 0, 1}, so codes {2, 0, 1}
    // become {1, 0, 0}. New codes follow first appearance in the old dictionary. Returns {long[]
    // codes, String[] dict}.
    HashMap<String, Integer> uniq = new HashMap<>();
    String[] unique = new String[newDict.length];
    int uc = 0;
    int[] remap = new int[newDict.length];
    for (int i = 0; i < newDict.length; i++) {
      Integer ex = uniq.get(newDict[i]);
      if (ex != null) remap[i] = ex;
      else { uniq.put(newDict[i], uc); unique[uc] = newDict[i]; remap[i] = uc++; }
    }
    String[] fd = Arrays.copyOf(unique, uc);
    long[] rc = new long[n];
    for (int i = 0; i < n; i++) rc[i] = remap[(int) codes[i]];
    return new Object[]{rc, fd};
  }

  /**
   * toUpperCase() uses the default locale, so the results can depend on the JVM's locale setting.
   * Only the dictionary is transformed; the codes are remapped afterwards.
   */
  public static Object[] arrayStringUpper(long[] codes, String[] dict, int n) {
    String[] nd = new String[dict.length];
    for (int i = 0; i < dict.length; i++) nd[i] = dict[i].toUpperCase();
    return remapDict(codes, nd, n);
  }

  public static Object[] arrayStringLower(long[] codes, String[] dict, int n) {
    String[] nd = new String[dict.length];
    for (int i = 0; i < dict.length; i++) nd[i] = dict[i].toLowerCase();
    return remapDict(codes, nd, n);
  }

  /**
   * start is 1-based, and values below 1 act as 1. A negative len takes the rest of the string,
   * and both ends are clamped to the string length. Example: hello with start 2 and len 3 gives
   * from 1, to 4, so ell; start 9 gives the empty string.
   */
  public static Object[] arrayStringSubstr(long[] codes, String[] dict, int start, int len, int n) {
    int s = Math.max(start - 1, 0);
    String[] nd = new String[dict.length];
    for (int i = 0; i < dict.length; i++) {
      String str = dict[i];
      int from = Math.min(s, str.length());
      int to = len < 0 ? str.length() : Math.min(from + len, str.length());
      nd[i] = str.substring(from, to);
    }
    return remapDict(codes, nd, n);
  }

  /**
   * String.replace substitutes every literal occurrence and treats pat as plain text, not a
   * pattern. An empty pat inserts repl before each character and at the end.
   */
  public static Object[] arrayStringReplace(long[] codes, String[] dict, String pat, String repl, int n) {
    String[] nd = new String[dict.length];
    for (int i = 0; i < dict.length; i++) nd[i] = dict[i].replace(pat, repl);
    return remapDict(codes, nd, n);
  }

  /**
   * trim strips leading and trailing characters at or below U+0020, not all Unicode whitespace.
   * Entries that differ only in padding end up sharing a code.
   */
  public static Object[] arrayStringTrim(long[] codes, String[] dict, int n) {
    String[] nd = new String[dict.length];
    for (int i = 0; i < dict.length; i++) nd[i] = dict[i].trim();
    return remapDict(codes, nd, n);
  }

  /**
   * The two coded columns combine per row, so the output dictionary is built from rows rather than
   * from either input dictionary. It holds each distinct concatenation once, in first-appearance
   * order, and can grow to n entries.
   */
  public static Object[] arrayStringConcat(long[] codes1, String[] dict1,
                                             long[] codes2, String[] dict2, int n) {
    HashMap<String, Integer> uniq = new HashMap<>();
    String[] result = new String[n];
    long[] rc = new long[n];
    int uc = 0;
    for (int i = 0; i < n; i++) {
      String val = dict1[(int) codes1[i]] + dict2[(int) codes2[i]];
      Integer ex = uniq.get(val);
      if (ex != null) rc[i] = ex;
      else { uniq.put(val, uc); result[uc] = val; rc[i] = uc++; }
    }
    return new Object[]{rc, Arrays.copyOf(result, uc)};
  }

  /**
   * With a constant on one side, concatenation maps each dictionary entry independently. Only the
   * dictionary is transformed, and remapDict merges any entries that collide.
   */
  public static Object[] arrayStringConcatScalar(long[] codes, String[] dict,
                                                   String scalar, boolean scalarFirst, int n) {
    String[] nd = new String[dict.length];
    for (int i = 0; i < dict.length; i++) nd[i] = scalarFirst ? scalar + dict[i] : dict[i] + scalar;
    return remapDict(codes, nd, n);
  }

  public static Object[] arrayLongToString(long[] data, int n) {
    HashMap<String, Integer> uniq = new HashMap<>();
    String[] dict = new String[n];
    long[] rc = new long[n];
    int uc = 0;
    for (int i = 0; i < n; i++) {
      String v = Long.toString(data[i]);
      Integer ex = uniq.get(v);
      if (ex != null) rc[i] = ex;
      else { uniq.put(v, uc); dict[uc] = v; rc[i] = uc++; }
    }
    return new Object[]{rc, Arrays.copyOf(dict, uc)};
  }

  /**
   * Double.toString switches to scientific notation outside the range 10^-3 to 10^7 (10,000,000
   * becomes 1.0E7), and NaN becomes the text NaN. Texts are deduplicated in first-appearance
   * order, as in arrayLongToString.
   */
  public static Object[] arrayDoubleToString(double[] data, int n) {
    HashMap<String, Integer> uniq = new HashMap<>();
    String[] dict = new String[n];
    long[] rc = new long[n];
    int uc = 0;
    for (int i = 0; i < n; i++) {
      String v = Double.toString(data[i]);
      Integer ex = uniq.get(v);
      if (ex != null) rc[i] = ex;
      else { uniq.put(v, uc); dict[uc] = v; rc[i] = uc++; }
    }
    return new Object[]{rc, Arrays.copyOf(dict, uc)};
  }

  /**
   * Each dictionary entry is trimmed and parsed once. Entries that do not parse as a whole long,
   * such as 4.2 or an out-of-range number, become Long.MIN_VALUE, the null marker.
   */
  public static long[] arrayStringToLong(long[] codes, String[] dict, int n) {
    long[] dictVals = new long[dict.length];
    for (int i = 0; i < dict.length; i++) {
      try { dictVals[i] = Long.parseLong(dict[i].trim()); }
      catch (NumberFormatException e) { dictVals[i] = Long.MIN_VALUE; }
    }
    long[] r = new long[n];
    for (int i = 0; i < n; i++) r[i] = dictVals[(int) codes[i]];
    return r;
  }

  /**
   * Unparseable entries become NaN. Double.parseDouble also accepts forms such as 1e3, NaN and
   * Infinity, so those texts convert instead of turning into nulls.
   */
  public static double[] arrayStringToDouble(long[] codes, String[] dict, int n) {
    double[] dictVals = new double[dict.length];
    for (int i = 0; i < dict.length; i++) {
      try { dictVals[i] = Double.parseDouble(dict[i].trim()); }
      catch (NumberFormatException e) { dictVals[i] = Double.NaN; }
    }
    double[] r = new double[n];
    for (int i = 0; i < n; i++) r[i] = dictVals[(int) codes[i]];
    return r;
  }

  public static double[] arrayLongToDouble(long[] data, int n) {
    // The missing-value sentinel maps to NaN, the inverse of arrayDoubleToLong.
    return longToDoubleNullSafe(data, n);
  }

  /**
   * NaN maps to the null marker. Other values truncate toward zero (2.9 gives 2, -2.9 gives -2),
   * and values beyond the long range saturate as the Java cast does.
   */
  public static long[] arrayDoubleToLong(double[] data, int n) {
    long[] r = new long[n];
    for (int i = 0; i < n; i++) r[i] = Double.isNaN(data[i]) ? Long.MIN_VALUE : (long) data[i];
    return r;
  }

  /**
   * Overwrites dest in place where mask is exactly 1; every other mask value keeps dest's entry.
   */
  public static void arrayBlend(double[] dest, double[] src, long[] mask, int n) {
    for (int i = 0; i < n; i++) if (mask[i] == 1) dest[i] = src[i];
  }

  /**
   * Null markers are skipped. When the non-null span max - min + 1 is at most 2^26 (67,108,864), a
   * BitSet of that many bits does the counting; otherwise a hash set does. range > 0 rejects spans
   * that overflow long. Example: {5, 7, 5, null} gives span 3, bits 0 and 2, result 2.
   */
  public static long countDistinctLong(long[] data, int n) {
    long min=Long.MAX_VALUE, max=Long.MIN_VALUE;
    for (int i=0;i<n;i++) { long v=data[i]; if (v==Long.MIN_VALUE) continue; if (v<min)min=v; if (v>max)max=v; }
    // When no value is non-null, min stays above max and the count is 0.
    if (min>max) return 0;
    long range = max-min+1;
    if (range > 0 && range <= (1 << 26)) return countDistinctBitSet(data, n, min);
    return countDistinctHash(data, n);
  }
  /**
   * Makes the same BitSet-or-hash choice as countDistinctLong, over data[start, end) and with the
   * BitSet built inline.
   */
  public static long countDistinctLongRange(long[] data, int start, int end) {
    long min=Long.MAX_VALUE, max=Long.MIN_VALUE;
    for (int i=start;i<end;i++) { long v=data[i]; if (v==Long.MIN_VALUE) continue; if (v<min)min=v; if (v>max)max=v; }
    if (min>max) return 0;
    long range = max-min+1;
    if (range > 0 && range <= (1 << 26)) {
      BitSet seen = new BitSet((int)range);
      for (int i=start;i<end;i++) if (data[i]!=Long.MIN_VALUE) seen.set((int)(data[i]-min));
      return seen.cardinality();
    }
    return countDistinctHashRange(data, start, end);
  }
  /**
   * Only rows with mask exactly 1 and a non-null value count. cnt is the number of such rows and
   * sizes the hash set when the span is too wide for a BitSet.
   */
  public static long countDistinctLongMasked(long[] data, long[] mask, int n) {
    long min=Long.MAX_VALUE, max=Long.MIN_VALUE; int cnt=0;
    for (int i=0;i<n;i++) if (mask[i]==1) { long v=data[i]; if (v==Long.MIN_VALUE) continue; if (v<min)min=v; if (v>max)max=v; cnt++; }
    if (cnt==0) return 0;
    long range = max-min+1;
    if (range > 0 && range <= (1 << 26)) {
      BitSet seen = new BitSet((int)range);
      for (int i=0;i<n;i++) if (mask[i]==1&&data[i]!=Long.MIN_VALUE) seen.set((int)(data[i]-min));
      return seen.cardinality();
    }
    // Open-addressing hash set with linear probing and multiplicative hashing
    int cap = Integer.highestOneBit(Math.max(16, cnt * 2)) << 1;
    // cap is twice the highest power of two not above max(16, 2*cnt), so the set is at most half
    // full and probing always ends. Example: cnt 100 gives highestOneBit(200) = 128, doubled to
    // 256.
    long[] keys = new long[cap]; byte[] used = new byte[cap];
    long mul = 0x9E3779B97F4A7C15L; int shift = 64 - Integer.numberOfTrailingZeros(cap), count = 0;
    for (int i=0;i<n;i++) {
      if (mask[i]!=1) continue; long v = data[i];
      if (v==Long.MIN_VALUE) continue;
      int h=(int)(v*mul>>>shift) & (cap-1);
      // used[] marks occupancy, so a value of 0 is stored like any other value. The walk stops at
      // the value itself or at the first free slot.
      while (used[h]!=0) { if (keys[h]==v) break; h=(h+1)&(cap-1); }
      if (used[h]==0) { keys[h]=v; used[h]=1; count++; }
    }
    return count;
  }

  /**
   * min comes from the caller's scan, and max is recomputed here. Offsets data[i] - min fit in an
   * int because the caller has already checked the span.
   */
  private static long countDistinctBitSet(long[] data, int n, long min) {
    long max=Long.MIN_VALUE;
    for (int i=0;i<n;i++) if (data[i]!=Long.MIN_VALUE&&data[i]>max) max=data[i];
    if (max==Long.MIN_VALUE) return 0;
    BitSet bits = new BitSet((int)(max-min+1));
    for (int i=0;i<n;i++) if (data[i]!=Long.MIN_VALUE) bits.set((int)(data[i]-min));
    return bits.cardinality();
  }


    // ==================== Hash-based distinct count ====================

    private static long countDistinctHash(long[] data, int n) {
        // cap is highestOneBit of max(16, 2n), doubled; n = 100 gives 128, then 256, which keeps
        // the table at most half full. The 2n term is computed as a long and capped so it cannot
        // overflow int.
        int cap = Integer.highestOneBit(Math.max(16, (int) Math.min(n * 2L, Integer.MAX_VALUE - 8)));
        cap <<= 1;
        long[] table = new long[cap]; byte[] occ = new byte[cap]; int count = 0;
        final long PHI = 0x9E3779B97F4A7C15L;
        for (int i = 0; i < n; i++) {
            long b = data[i]; if (b == Long.MIN_VALUE) continue;
            // The top bits of a multiplicative hash choose the home slot, as in hashSlot but with
            // a different multiplier. occ[] marks occupancy, so 0 is a valid value.
            int idx = (int) ((b * PHI) >>> (64 - Integer.numberOfTrailingZeros(cap))) & (cap - 1);
            while (true) { if (occ[idx] == 0) { table[idx] = b; occ[idx] = 1; count++; break; }
                if (table[idx] == b) break; idx = (idx + 1) & (cap - 1); }
        } return count;
    }
    /**
     * Same as countDistinctHash, but over data[from, to).
     */
    private static long countDistinctHashRange(long[] data, int from, int to) {
        int range = to - from;
        int cap = Integer.highestOneBit(Math.max(16, range * 2)); cap <<= 1;
        long[] table = new long[cap]; byte[] occ = new byte[cap]; int count = 0;
        final long PHI = 0x9E3779B97F4A7C15L;
        for (int i = from; i < to; i++) {
            long b = data[i]; if (b == Long.MIN_VALUE) continue;
            int idx = (int) ((b * PHI) >>> (64 - Integer.numberOfTrailingZeros(cap))) & (cap - 1);
            while (true) { if (occ[idx] == 0) { table[idx] = b; occ[idx] = 1; count++; break; }
                if (table[idx] == b) break; idx = (idx + 1) & (cap - 1); }
        } return count;
    }

    // ==================== NULL handling ====================

    public static double[] longToDouble(long[] src, int n) {
        // Plain widening with no null handling: Long.MIN_VALUE becomes a large negative double,
        // whereas longToDoubleNullSafe below turns it into NaN. Longs beyond 2^53 in magnitude
        // round to the nearest double.
        double[] dst = new double[n]; for (int i = 0; i < n; i++) dst[i] = src[i]; return dst;
    }

    public static double[] longToDoubleNullSafe(long[] src, int n) {
        double[] dst = new double[n];
        for (int i = 0; i < n; i++) dst[i] = src[i] == Long.MIN_VALUE ? Double.NaN : src[i];
        return dst;
    }

    /**
     * Returns 1/0 flags as longs, the form that the mask arguments elsewhere in this class test
     * against 1.
     */
    public static long[] arrayIsNull(double[] v, int n) {
        long[] out = new long[n];
        for (int i = 0; i < n; i++) out[i] = Double.isNaN(v[i]) ? 1L : 0L;
        return out;
    }

    public static long[] arrayIsNullLong(long[] v, int n) {
        long[] out = new long[n];
        for (int i = 0; i < n; i++) out[i] = v[i] == Long.MIN_VALUE ? 1L : 0L;
        return out;
    }

    public static long[] arrayIsNotNull(double[] v, int n) {
        long[] out = new long[n];
        for (int i = 0; i < n; i++) out[i] = Double.isNaN(v[i]) ? 0L : 1L;
        return out;
    }

    public static long[] arrayIsNotNullLong(long[] v, int n) {
        long[] out = new long[n];
        for (int i = 0; i < n; i++) out[i] = v[i] == Long.MIN_VALUE ? 0L : 1L;
        return out;
    }

    /**
     * The fallback is taken only for NaN. A fallback that is itself NaN leaves the row null.
     */
    public static double[] arrayCoalesce(double[] value, double[] defVal, int n) {
        double[] out = new double[n];
        for (int i = 0; i < n; i++) out[i] = Double.isNaN(value[i]) ? defVal[i] : value[i];
        return out;
    }

    public static double[] arrayCoalesceScalar(double[] value, double defVal, int n) {
        double[] out = new double[n];
        for (int i = 0; i < n; i++) out[i] = Double.isNaN(value[i]) ? defVal : value[i];
        return out;
    }

    public static long[] arrayCoalesceLong(long[] value, long[] defVal, int n) {
        long[] out = new long[n];
        final long SENTINEL = Long.MIN_VALUE;
        for (int i = 0; i < n; i++) out[i] = value[i] == SENTINEL ? defVal[i] : value[i];
        return out;
    }

    public static long[] arrayCoalesceLongScalar(long[] value, long defVal, int n) {
        long[] out = new long[n];
        final long SENTINEL = Long.MIN_VALUE;
        for (int i = 0; i < n; i++) out[i] = value[i] == SENTINEL ? defVal : value[i];
        return out;
    }

    /**
     * value == target is false for every value when target is NaN, so a NaN target changes
     * nothing. 0.0 and -0.0 compare equal, and either one matches the other.
     */
    public static double[] arrayNullif(double[] value, double target, int n) {
        double[] out = new double[n];
        for (int i = 0; i < n; i++) out[i] = value[i] == target ? Double.NaN : value[i];
        return out;
    }

    // ==================== Date functions ====================

    /** Convert days since 1970-01-01 to [year, month, day]. */
    private static void civilFromDays(long days, long[] out) {
        // Same arithmetic as arrayExtractYear, Month and Day, writing all three parts into out so
        // the trunc and add functions can reuse one scratch array. Example: days 0 gives {1970, 1,
        // 1}.
        long z = days + 719468;
        long era = (z >= 0 ? z : z - 146096) / 146097;
        long doe = z - era * 146097;
        long yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365;
        long y = yoe + era * 400;
        long doy = doe - (365 * yoe + yoe / 4 - yoe / 100);
        long mp = (5 * doy + 2) / 153;
        long d = doy - (153 * mp + 2) / 5 + 1;
        long m = mp + (mp < 10 ? 3 : -9);
        out[0] = y + ((m <= 2) ? 1 : 0);
        out[1] = m;
        out[2] = d;
    }

    /** Convert [year, month, day] to days since 1970-01-01. */
    private static long civilToDays(long y, long m, long d) {
        // Inverse of civilFromDays. Trace for (1970, 1, 1): January counts in March-based year
        // 1969, so era 4, yoe 369, doy (153 × 10 + 2) / 5 = 306, doe 135,080, and 4 × 146,097 +
        // 135,080 - 719,468 = 0. A day past a month's end rolls into the next month, so callers
        // clamp first where that matters.
        y -= m <= 2 ? 1 : 0;
        long era = (y >= 0 ? y : y - 399) / 400;
        long yoe = y - era * 400;
        long doy = (153 * (m + (m > 2 ? -3 : 9)) + 2) / 5 + d - 1;
        long doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
        return era * 146097 + doe - 719468;
    }

    /**
     * Input and output are seconds since the epoch, and the null marker passes through unchanged.
     * floorDiv rounds times before 1970 down to their own day. Example: 1970-06-15 12:00 is day
     * 165, year 1970, so the result is 0.
     */
    public static long[] arrayDateTruncYear(long[] epochSeconds, int n) {
        long[] out = new long[n];
        long[] ymd = new long[3];
        final long SENTINEL = Long.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            long s = epochSeconds[i];
            if (s == SENTINEL) { out[i] = SENTINEL; continue; }
            long days = Math.floorDiv(s, 86400L);
            civilFromDays(days, ymd);
            out[i] = civilToDays(ymd[0], 1, 1) * 86400L;
        }
        return out;
    }

    public static long[] arrayDateTruncMonth(long[] epochSeconds, int n) {
        long[] out = new long[n];
        long[] ymd = new long[3];
        final long SENTINEL = Long.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            long s = epochSeconds[i];
            if (s == SENTINEL) { out[i] = SENTINEL; continue; }
            long days = Math.floorDiv(s, 86400L);
            civilFromDays(days, ymd);
            out[i] = civilToDays(ymd[0], ymd[1], 1) * 86400L;
        }
        return out;
    }

    /**
     * floorDiv is used rather than /, so -1 (23:59:59 on 1969-12-31) truncates to -86,400 instead
     * of 0. The hour and minute versions below work the same way.
     */
    public static long[] arrayDateTruncDay(long[] epochSeconds, int n) {
        long[] out = new long[n];
        final long SENTINEL = Long.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            long s = epochSeconds[i];
            out[i] = s == SENTINEL ? SENTINEL : Math.floorDiv(s, 86400L) * 86400L;
        }
        return out;
    }

    public static long[] arrayDateTruncHour(long[] epochSeconds, int n) {
        long[] out = new long[n];
        final long SENTINEL = Long.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            long s = epochSeconds[i];
            out[i] = s == SENTINEL ? SENTINEL : Math.floorDiv(s, 3600L) * 3600L;
        }
        return out;
    }

    public static long[] arrayDateTruncMinute(long[] epochSeconds, int n) {
        long[] out = new long[n];
        final long SENTINEL = Long.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            long s = epochSeconds[i];
            out[i] = s == SENTINEL ? SENTINEL : Math.floorDiv(s, 60L) * 60L;
        }
        return out;
    }

    /**
     * Weeks start on Monday: the weekday formula gives 0 for Monday, so subtracting it lands on
     * that Monday. Example: day 0, a Thursday with dow 3, truncates to day -3, Monday 1969-12-29.
     */
    public static long[] arrayDateTruncWeek(long[] epochSeconds, int n) {
        long[] out = new long[n];
        final long SENTINEL = Long.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            long s = epochSeconds[i];
            if (s == SENTINEL) { out[i] = SENTINEL; continue; }
            long days = Math.floorDiv(s, 86400L);
            long dow = ((days % 7) + 10) % 7;
            out[i] = (days - dow) * 86400L;
        }
        return out;
    }

    public static long[] arrayDateTruncQuarter(long[] epochSeconds, int n) {
        long[] out = new long[n];
        long[] ymd = new long[3];
        final long SENTINEL = Long.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            long s = epochSeconds[i];
            if (s == SENTINEL) { out[i] = SENTINEL; continue; }
            long days = Math.floorDiv(s, 86400L);
            civilFromDays(days, ymd);
            // (month - 1) / 3 * 3 + 1 maps months 1..3 to 1, 4..6 to 4, 7..9 to 7 and 10..12 to
            // 10. May gives 4 / 3 * 3 + 1 = 4.
            long q = (ymd[1] - 1) / 3 * 3 + 1;
            out[i] = civilToDays(ymd[0], q, 1) * 86400L;
        }
        return out;
    }

    public static long[] arrayDateTruncDecade(long[] epochSeconds, int n) {
        long[] out = new long[n];
        long[] ymd = new long[3];
        final long SENTINEL = Long.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            long s = epochSeconds[i];
            if (s == SENTINEL) { out[i] = SENTINEL; continue; }
            long days = Math.floorDiv(s, 86400L);
            civilFromDays(days, ymd);
            // floorMod also rounds negative years down: 1987 gives 1980 and -5 gives -10.
            long decade = ymd[0] - Math.floorMod(ymd[0], 10);
            out[i] = civilToDays(decade, 1, 1) * 86400L;
        }
        return out;
    }

    public static long[] arrayDateTruncCentury(long[] epochSeconds, int n) {
        long[] out = new long[n];
        long[] ymd = new long[3];
        final long SENTINEL = Long.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            long s = epochSeconds[i];
            if (s == SENTINEL) { out[i] = SENTINEL; continue; }
            long days = Math.floorDiv(s, 86400L);
            civilFromDays(days, ymd);
            // Centuries start at years ending in 01: 2000 gives 1901 and 2001 gives 2001.
            long cent = ((ymd[0] - 1) / 100) * 100 + 1;
            out[i] = civilToDays(cent, 1, 1) * 86400L;
        }
        return out;
    }

    public static long[] arrayDateTruncMillennium(long[] epochSeconds, int n) {
        long[] out = new long[n];
        long[] ymd = new long[3];
        final long SENTINEL = Long.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            long s = epochSeconds[i];
            if (s == SENTINEL) { out[i] = SENTINEL; continue; }
            long days = Math.floorDiv(s, 86400L);
            civilFromDays(days, ymd);
            // Millennia start at years ending in 001: 2000 gives 1001 and 2001 gives 2001.
            long mill = ((ymd[0] - 1) / 1000) * 1000 + 1;
            out[i] = civilToDays(mill, 1, 1) * 86400L;
        }
        return out;
    }

    /**
     * Input here is days since the epoch, unlike the date-trunc functions, which take seconds.
     */
    public static double[] arrayExtractPgDayOfWeek(long[] epochDays, int n) {
        double[] out = new double[n];
        final long SENTINEL = Long.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            long days = epochDays[i];
            if (days == SENTINEL) { out[i] = Double.NaN; continue; }
            long dow = ((days % 7) + 10) % 7; // Monday=0 ... Sunday=6
            out[i] = (dow + 1) % 7; // PG: Sunday=0, Monday=1 ... Saturday=6
        }
        return out;
    }

    public static double[] arrayExtractIsoDayOfWeek(long[] epochDays, int n) {
        double[] out = new double[n];
        final long SENTINEL = Long.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            long days = epochDays[i];
            if (days == SENTINEL) { out[i] = Double.NaN; continue; }
            out[i] = ((days % 7) + 10) % 7 + 1; // ISO: Monday=1 ... Sunday=7
        }
        return out;
    }

    /**
     * Whole days are added as 86,400-second steps. The null marker is kept, and other values wrap
     * on long overflow as Java addition does.
     */
    public static long[] arrayDateAddDays(long[] epochSeconds, long days, int n) {
        long[] out = new long[n];
        long offset = days * 86400L;
        final long SENTINEL = Long.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            long s = epochSeconds[i];
            out[i] = s == SENTINEL ? SENTINEL : s + offset;
        }
        return out;
    }

    public static long[] arrayDateAddSeconds(long[] epochSeconds, long secs, int n) {
        long[] out = new long[n];
        final long SENTINEL = Long.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            long s = epochSeconds[i];
            out[i] = s == SENTINEL ? SENTINEL : s + secs;
        }
        return out;
    }

    /**
     * Moves by calendar months and keeps the time of day in timeRem. Example: 2023-01-31 10:00
     * plus 1 month gives totalMonths 2023 × 12 + 0 + 1 = 24,277, so year 2023, month 2, and the
     * day clamped from 31 to 28. Negative months work through floorDiv and floorMod.
     */
    public static long[] arrayDateAddMonths(long[] epochSeconds, int months, int n) {
        long[] out = new long[n];
        long[] ymd = new long[3];
        final long SENTINEL = Long.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            long s = epochSeconds[i];
            if (s == SENTINEL) { out[i] = SENTINEL; continue; }
            long days = Math.floorDiv(s, 86400L);
            long timeRem = s - days * 86400L;
            civilFromDays(days, ymd);
            long totalMonths = ymd[0] * 12 + (ymd[1] - 1) + months;
            long y = Math.floorDiv(totalMonths, 12);
            long m = Math.floorMod(totalMonths, 12) + 1;
            long day = ymd[2];
            // Clamp day to valid range for target month
            long maxDay = switch ((int) m) {
                // Gregorian leap rule: a year divisible by 4 is a leap year, except century years
                // not divisible by 400. February of 2000 has 29 days and February of 1900 has 28.
                case 2 -> (y % 4 == 0 && (y % 100 != 0 || y % 400 == 0)) ? 29 : 28;
                case 4, 6, 9, 11 -> 30;
                default -> 31;
            };
            day = Math.min(day, maxDay);
            long newDays = civilToDays(y, m, day);
            out[i] = newDays * 86400L + timeRem;
        }
        return out;
    }

    /**
     * Returns fractional days, so 129,600 seconds apart gives 1.5. A null on either side gives
     * NaN.
     */
    public static double[] arrayDateDiffDays(long[] epochSecondsA, long[] epochSecondsB, int n) {
        double[] out = new double[n];
        final long SENTINEL = Long.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            long a = epochSecondsA[i], b = epochSecondsB[i];
            out[i] = (a == SENTINEL || b == SENTINEL) ? Double.NaN : (a - b) / 86400.0;
        }
        return out;
    }

    public static double[] arrayDateDiffSeconds(long[] epochSecondsA, long[] epochSecondsB, int n) {
        double[] out = new double[n];
        final long SENTINEL = Long.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            long a = epochSecondsA[i], b = epochSecondsB[i];
            out[i] = (a == SENTINEL || b == SENTINEL) ? Double.NaN : a - b;
        }
        return out;
    }

    // ==================== Parallel execution infrastructure ====================

    static final ForkJoinPool POOL =
            new ForkJoinPool(Runtime.getRuntime().availableProcessors());

    /**
     * Rows per work unit inside a task; 65,536 rows of a long or double column take 512 KiB. The
     * group-by paths also cap the task count at one per morsel.
     */
    static final int MORSEL_SIZE = 65536;

    /**
     * Default value of PARALLEL_THRESHOLD. fusedFilterGroupAggregatePartitioned reads this fixed
     * value directly.
     */
    private static final int DEFAULT_PARALLEL_THRESHOLD = 200_000;
    /**
     * volatile, so a change made by setParallelThreshold is seen by threads entering any kernel
     * afterwards. Calls already running keep the value they read.
     */
    static volatile int PARALLEL_THRESHOLD = DEFAULT_PARALLEL_THRESHOLD;

    // Half of the L3 cache size, read at class-load time.
    static final long L3_BUDGET = detectL3Budget();

    /**
     * Empty-slot marker of the join tables. It differs from Long.MIN_VALUE, the null key, so the
     * two cannot be confused; build and probe both stop their slot walks on it.
     */
    static final long JOIN_EMPTY = Long.MIN_VALUE + 1;

    /**
     * Reads the size of cpu0's level-3 cache from Linux sysfs, accepting a plain number or a K or
     * M suffix, and returns half of it with a floor of 8,000,000. Example: 32768K gives 33,554,432
     * / 2 = 16,777,216. A missing file or any parse error gives 16,000,000.
     */
    private static long detectL3Budget() {
        try {
            var p = new File("/sys/devices/system/cpu/cpu0/cache/index3/size");
            if (p.exists()) {
                String s = new String(Files.readAllBytes(p.toPath())).trim();
                long mul = 1; if (s.endsWith("K")) { mul = 1024; s = s.substring(0, s.length()-1); }
                else if (s.endsWith("M")) { mul = 1024*1024; s = s.substring(0, s.length()-1); }
                return Math.max(Long.parseLong(s)*mul/2, 8_000_000);
            }
        } catch (Exception ignored) {} return 16_000_000;
    }

    /** Cost-model effective threads: cap by L3 budget. */
    static int effectiveGroupByThreads(long perThreadEstimate) {
        // Counts how many per-thread partial results fit in L3_BUDGET. Example: a 16,000,000-byte
        // budget and 4,000,000 bytes per thread allow 4. The result is not capped by the pool
        // size, so callers take the minimum of the two.
        int maxFit = (int)(L3_BUDGET / Math.max(1, perThreadEstimate));
        return maxFit < 3 ? 1 : maxFit; // serial if fewer than 3 fit
    }

    /** Set the threshold above which queries use parallel scan. Default 200K rows. */
    public static void setParallelThreshold(int threshold) {
        // Any int is accepted. 0 or less sends every thresholded call down the parallel path, and
        // Integer.MAX_VALUE keeps them all serial.
        PARALLEL_THRESHOLD = threshold;
    }

    /** Get current parallel threshold. */
    public static int getParallelThreshold() { return PARALLEL_THRESHOLD; }

    /** Get the thread pool parallelism. */
    public static int getPoolSize() { return POOL.getParallelism(); }

    /** Effective thread count for scan-bound queries: the full pool up to 12 threads, else half of it (at least 4). */
    static int effectiveScanThreads() {
        // Examples: 8 threads give 8, 16 give 8, 32 give 16, and 14 give max(4, 7) = 7.
        int p = POOL.getParallelism();
        return p <= 12 ? p : Math.max(4, p / 2);
    }

    /** Parallel fused SIMD — splits rows across cores, falls back to serial for small inputs. */
    public static double[] fusedSimdParallel(int numPreds, int[] predKinds, long[][] longCols, long[] longLo,
            long[] longHi, int numDoublePreds, int[] doublePredKinds, double[][] doubleCols, double[] doubleLo,
            double[] doubleHi, int aggKind, double[] aggValues1, double[] aggValues2,
            int n, boolean skipNaN) {
        // Above the threshold, each task takes a contiguous chunk, runs fusedSimdUnrolledRange on
        // MORSEL_SIZE sub-ranges and folds the results; the caller folds the task results the same
        // way. Folding is exact for MIN and MAX, but sums are added in a different order than in
        // the serial path, so the last bits can differ.
        if (n < PARALLEL_THRESHOLD) {
            return fusedSimdUnrolled(numPreds, predKinds, longCols, longLo, longHi,
                    numDoublePreds, doublePredKinds, doubleCols, doubleLo, doubleHi,
                    aggKind, aggValues1, aggValues2, n, skipNaN);
        }
        int nt = effectiveScanThreads();
        // chunkSize rounds up. Tasks whose start reaches n are left null and skipped when the
        // results are collected.
        int chunkSize = (n + nt - 1) / nt;
        Future<double[]>[] futures = new Future[nt];

        for (int t = 0; t < nt; t++) {
            final int start = t * chunkSize;
            final int end = Math.min(start + chunkSize, n);
            if (start >= n) { futures[t] = null; continue; }

            futures[t] = POOL.submit(() -> {
                // Starts from the identity of the aggregate: +infinity for min (3), -infinity for
                // max (4), and 0 otherwise. Only ops 0, 1, 3 and 4 fold values; any other op
                // leaves slot 0 at 0.
                double localSum = aggKind == AGG_MIN ? Double.POSITIVE_INFINITY : aggKind == AGG_MAX ? Double.NEGATIVE_INFINITY : 0.0;
                long localCount = 0;
                for (int s = start; s < end; s += MORSEL_SIZE) {
                    int e = Math.min(s + MORSEL_SIZE, end);
                    double[] result = fusedSimdUnrolledRange(numPreds, predKinds, longCols, longLo, longHi,
                            numDoublePreds, doublePredKinds, doubleCols, doubleLo, doubleHi,
                            aggKind, aggValues1, aggValues2, s, e, skipNaN);
                    // result[1] is the morsel's match count. With skipNaN it excludes NaN
                    // operands, so totalCount can be lower than the number of rows that passed the
                    // predicates.
                    localCount += (long) result[1];
                    switch (aggKind) {
                        // A morsel with no matches returns the identity for MIN or MAX (plus or
                        // minus infinity) and 0 for sums, so folding it in changes nothing.
                        case AGG_SUM_PRODUCT: case AGG_SUM: localSum += result[0]; break;
                        case AGG_MIN: localSum = Math.min(localSum, result[0]); break;
                        case AGG_MAX: localSum = Math.max(localSum, result[0]); break;
                    }
                }
                return new double[]{localSum, localCount};
            });
        }

        double totalSum = aggKind == AGG_MIN ? Double.POSITIVE_INFINITY : aggKind == AGG_MAX ? Double.NEGATIVE_INFINITY : 0.0;
        long totalCount = 0;
        try {
            for (var f : futures) {
                if (f == null) continue;
                var r = f.get();
                totalCount += (long) r[1];
                switch (aggKind) {
                    case AGG_SUM_PRODUCT: case AGG_SUM: totalSum += r[0]; break;
                    case AGG_MIN: totalSum = Math.min(totalSum, r[0]); break;
                    case AGG_MAX: totalSum = Math.max(totalSum, r[0]); break;
                }
            }
        } catch (Exception e) { throw new RuntimeException("Parallel execution failed", e); }
        return new double[]{totalSum, totalCount};
    }

    /** Parallel fused count — splits rows across cores using count-only SIMD range. */
    public static double[] fusedSimdCountParallel(int numPreds, int[] predKinds, long[][] longCols, long[] longLo,
            long[] longHi, int numDoublePreds, int[] doublePredKinds, double[][] doubleCols, double[] doubleLo,
            double[] doubleHi, int n) {
        // Same chunking as fusedSimdParallel, with fusedSimdCountRange on each morsel. Only the
        // count slot is summed, and the value slot of the result is always 0.
        if (n < PARALLEL_THRESHOLD) {
            return fusedSimdCount(numPreds, predKinds, longCols, longLo,
                    longHi, numDoublePreds, doublePredKinds, doubleCols, doubleLo, doubleHi, n);
        }
        int nt = effectiveScanThreads();
        int chunkSize = (n + nt - 1) / nt;
        Future<double[]>[] futures = new Future[nt];

        for (int t = 0; t < nt; t++) {
            final int start = t * chunkSize;
            final int end = Math.min(start + chunkSize, n);
            if (start >= n) { futures[t] = null; continue; }

            futures[t] = POOL.submit(() -> {
                long localCount = 0;
                for (int s = start; s < end; s += MORSEL_SIZE) {
                    int e = Math.min(s + MORSEL_SIZE, end);
                    double[] r = fusedSimdCountRange(numPreds, predKinds, longCols, longLo,
                            longHi, numDoublePreds, doublePredKinds, doubleCols, doubleLo, doubleHi, s, e);
                    localCount += (long) r[1];
                }
                return new double[]{0, localCount};
            });
        }

        long totalCount = 0;
        try {
            for (var f : futures) {
                if (f == null) continue;
                totalCount += (long) f.get()[1];
            }
        } catch (Exception e) { throw new RuntimeException("Parallel execution failed", e); }
        return new double[]{0, totalCount};
    }

/*
 * Stateless helpers for filtered, grouped aggregation over column arrays, vectorised with the
 * incubator Vector API and split across a private fork-join pool.
 */
    // ================================================================
    // PARALLEL FUSED AGGREGATE (ForkJoinPool)
    // ================================================================

    public static double[] fusedFilterGroupAggregateDenseParallel(
            int predCount,
            int[] predOps,
            long[][] predLongCols,
            long[] predLongLo,
            long[] predLongHi,
            int dblPredCount,
            int[] dblPredOps,
            double[][] dblPredCols,
            double[] dblPredLo,
            double[] dblPredHi,
            int numKeys,
            long[][] keyCols,
            long[] keyMul,
            int aggCount,
            int[] aggOps,
            double[][] valueA,
            double[][] valueB,
            int rowCount,
            int groupCount,
            boolean skipNaN) {

        // Small data: run sequentially.
        if (rowCount < PARALLEL_THRESHOLD) {
            // Returns the same flat layout as fusedFilterGroupAggregateDenseRange: groupCount
            // slots of aggCount * 2 + 1 doubles, the last being the group's matched-row count.
            return fusedFilterGroupAggregateDense(predCount, predOps, predLongCols, predLongLo, predLongHi,
                    dblPredCount, dblPredOps, dblPredCols, dblPredLo, dblPredHi,
                    numKeys, keyCols, keyMul, aggCount, aggOps, valueA, valueB,
                    rowCount, groupCount, skipNaN);
        }

        // numAggs holds the per-group stride (value/count pairs plus one count slot), and padSlot
        // is the offset of that count. Example: 2 aggregates give stride 5, pairs at offsets 0-1
        // and 2-3, and the row count at offset 4.
        int numAggs = 1 + aggCount * 2;
        int padSlot = aggCount * 2;
        int partialSize = groupCount * numAggs;
        int parallelism = POOL.getParallelism();

        // Thread count is limited by the size of the per-thread partial result.
        int threads = Math.min(parallelism, effectiveGroupByThreads((long) groupCount * numAggs * 8));
        // When only one thread fits, the work goes down the serial path, the same as a small
        // input.
        if (threads <= 1) {
            return fusedFilterGroupAggregateDense(predCount, predOps, predLongCols, predLongLo, predLongHi,
                    dblPredCount, dblPredOps, dblPredCols, dblPredLo, dblPredHi,
                    numKeys, keyCols, keyMul, aggCount, aggOps, valueA, valueB,
                    rowCount, groupCount, skipNaN);
        }

        // Each thread processes a contiguous slice of rows using its own partial result.
        int chunkSize = (rowCount + threads - 1) / threads;

        Future<double[]>[] futures = new Future[threads];

        // Small partials (under 64 KB): threads work in 65536-row blocks and merge each block.
        boolean singleBlock = (long) groupCount * numAggs * 8L < 65536L;

        // Each task covers [fStart, fEnd) and returns its own partial array, so tasks never share
        // accumulator state.
        for (int t = 0; t < threads; t++) {
            final int fStart = t * chunkSize;
            final int fEnd = Math.min(fStart + chunkSize, rowCount);
            if (fStart >= rowCount) {
                futures[t] = null;
                continue;
            }
            futures[t] = POOL.submit(() -> {
                if (singleBlock) {
                    // The first morsel's array becomes the task's partial, and later morsels are
                    // folded into it, so a task holds at most two groupCount-sized arrays at a
                    // time.
                    double[] partial = fusedFilterGroupAggregateDenseRange(
                            predCount, predOps, predLongCols, predLongLo, predLongHi,
                            dblPredCount, dblPredOps, dblPredCols, dblPredLo, dblPredHi,
                            numKeys, keyCols, keyMul, aggCount, aggOps, valueA, valueB,
                            fStart, Math.min(fStart + MORSEL_SIZE, fEnd), groupCount, skipNaN);
                    // Each further morsel yields a full groupCount-sized array, which is merged
                    // slot by slot into partial and then dropped.
                    for (int block = fStart + MORSEL_SIZE; block < fEnd; block += MORSEL_SIZE) {
                        int end = Math.min(block + MORSEL_SIZE, fEnd);
                        double[] blk = fusedFilterGroupAggregateDenseRange(
                                predCount, predOps, predLongCols, predLongLo, predLongHi,
                                dblPredCount, dblPredOps, dblPredCols, dblPredLo, dblPredHi,
                                numKeys, keyCols, keyMul, aggCount, aggOps, valueA, valueB,
                                block, end, groupCount, skipNaN);
                        for (int g = 0; g < groupCount; g++) {
                            int gOff = g * numAggs;
                            for (int a = 0; a < aggCount; a++) {
                                int i = gOff + a * 2;
                                switch (aggOps[a]) {
                                    case AGG_SUM_PRODUCT: case AGG_SUM: case AGG_COUNT: partial[i] += blk[i]; break;
                                    // For MIN and MAX the counts decide. A block with no rows for
                                    // the group leaves partial alone, and an empty partial takes
                                    // the block's value outright instead of comparing it with the
                                    // identity.
                                    case AGG_MIN: if (blk[i+1] > 0) partial[i] = partial[i+1] > 0 ? Math.min(partial[i], blk[i]) : blk[i]; break;
                                    case AGG_MAX: if (blk[i+1] > 0) partial[i] = partial[i+1] > 0 ? Math.max(partial[i], blk[i]) : blk[i]; break;
                                }
                                // Every aggregate's count is added, and after the loop the group's
                                // matched-row count at padSlot is added too.
                                partial[i+1] += blk[i+1];
                            }
                            partial[gOff + padSlot] += blk[gOff + padSlot];
                        }
                    }
                    return partial;
                }
                // Larger partials: aggregate the whole slice in one pass.
                return fusedFilterGroupAggregateDenseRange(
                        predCount, predOps, predLongCols, predLongLo, predLongHi,
                        dblPredCount, dblPredOps, dblPredCols, dblPredLo, dblPredHi,
                        numKeys, keyCols, keyMul, aggCount, aggOps, valueA, valueB,
                        fStart, fEnd, groupCount, skipNaN);
            });
        }

        // Pairwise tree merge of the per-thread partials.
        try {
            // An elementwise sum of two partials is correct only when no aggregate is MIN or MAX,
            // because then every value slot, count slot and padSlot simply adds. hasMinMax
            // switches to the slot-aware merge otherwise.
            boolean hasMinMax = false;
            for (int a = 0; a < aggCount; a++) {
                if (aggOps[a] == AGG_MIN || aggOps[a] == AGG_MAX) { hasMinMax = true; break; }
            }
            // Collect partials, then merge in rounds
            double[][] partials = new double[threads][];
            int activeThreads = 0;
            for (Future<double[]> f : futures) {
                if (f != null) partials[activeThreads++] = f.get();
            }
            // Reached only when every chunk was empty.
            if (activeThreads == 0) return new double[partialSize];

            // Same pairwise scheme as fusedFilterGroupAggregateParallel: pairs (2i, 2i+1) merge
            // into slot i, and an odd last partial is carried to the next round. The left array of
            // each pair is updated in place and reused.
            while (activeThreads > 1) {
                int half = activeThreads / 2;
                int extra = activeThreads % 2;
                // Each parallel merge task adds one right array into one distinct left array, so
                // no two tasks write the same memory.
                if (half > 1 && !hasMinMax) {
                    // Parallel merge: submit half the merges to the pool
                    Future<double[]>[] mergeFutures = new Future[half];
                    for (int i = 0; i < half; i++) {
                        final double[] left = partials[i * 2];
                        final double[] right = partials[i * 2 + 1];
                        mergeFutures[i] = POOL.submit(() -> {
                            for (int j = 0; j < partialSize; j++) left[j] += right[j];
                            return left;
                        });
                    }
                    for (int i = 0; i < half; i++) {
                        partials[i] = mergeFutures[i].get();
                    }
                } else {
                    // Local merge (hasMinMax requires slot-aware logic)
                    for (int i = 0; i < half; i++) {
                        double[] left = partials[i * 2];
                        double[] right = partials[i * 2 + 1];
                        if (!hasMinMax) {
                            for (int j = 0; j < partialSize; j++) left[j] += right[j];
                        } else {
                            // Slot-aware merge using the same rules as the per-morsel fold inside
                            // each task.
                            for (int g = 0; g < groupCount; g++) {
                                int go = g * numAggs;
                                for (int a = 0; a < aggCount; a++) {
                                    int s = go + a * 2;
                                    switch (aggOps[a]) {
                                        case AGG_SUM_PRODUCT: case AGG_SUM: case AGG_COUNT: left[s] += right[s]; break;
                                        case AGG_MIN:
                                            if (right[s+1] > 0)
                                                left[s] = left[s+1] > 0 ? Math.min(left[s], right[s]) : right[s];
                                            break;
                                        case AGG_MAX:
                                            if (right[s+1] > 0)
                                                left[s] = left[s+1] > 0 ? Math.max(left[s], right[s]) : right[s];
                                            break;
                                    }
                                    left[s + 1] += right[s + 1];
                                }
                                left[go + padSlot] += right[go + padSlot];
                            }
                        }
                        partials[i] = left;
                    }
                }
                // Carry the odd partial over to the next round
                if (extra > 0) {
                    partials[half] = partials[activeThreads - 1];
                }
                activeThreads = half + extra;
            }
            // The surviving partial is one of the task arrays, updated in place by the merges, and
            // is returned as is.
            return partials[0];
        } catch (Exception e) {
            throw new RuntimeException("Parallel execution failed", e);
        }
    }

    /**
     * Vectorised core of the single-aggregate scan over [start, end). Each block of LONG_LANES
     * rows builds a long mask from long predicate columns 0..3, copies it into a double mask,
     * narrows it with double predicate columns 0..3, and folds valueA (and valueB for SUM_PRODUCT)
     * under the mask. Rows after the last full block go through evaluatePredicates. Returns
     * {value, matchCount}; with skipNaN, rows with a NaN operand count in neither.
     */
    private static double[] fusedSimdUnrolledRange(
            int predCount, int[] predOps, long[][] predLongCols, long[] predLongLo, long[] predLongHi,
            int dblPredCount, int[] dblPredOps, double[][] dblPredCols, double[] dblPredLo, double[] dblPredHi,
            int aggMode, double[] valueA, double[] valueB,
            int start, int end, boolean skipNaN) {

        int count = end - start;
        double sum = 0.0;
        int matchCount = 0;
        // vectorEnd steps by LONG_LANES, while the double loads below use DOUBLE_SPECIES at the
        // same index. The two lane counts are equal, as noted at DOUBLE_SPECIES.
        int vectorEnd = start + (count - (count % LONG_LANES));

        int longCount = predCount;
        long[] lc0 = longCount > 0 ? predLongCols[0] : null;
        long[] lc1 = longCount > 1 ? predLongCols[1] : null;
        long[] lc2 = longCount > 2 ? predLongCols[2] : null;
        long[] lc3 = longCount > 3 ? predLongCols[3] : null;
        double[] dc0 = dblPredCount > 0 ? dblPredCols[0] : null;
        double[] dc1 = dblPredCount > 1 ? dblPredCols[1] : null;
        double[] dc2 = dblPredCount > 2 ? dblPredCols[2] : null;
        double[] dc3 = dblPredCount > 3 ? dblPredCols[3] : null;
        // Unused predicate slots get op -1 and null vectors. They are read only when the matching
        // count check passes, so the nulls are never dereferenced.
        int lo0 = longCount > 0 ? predOps[0] : -1;
        int lo1 = longCount > 1 ? predOps[1] : -1;
        int lo2 = longCount > 2 ? predOps[2] : -1;
        int lo3 = longCount > 3 ? predOps[3] : -1;
        int do0 = dblPredCount > 0 ? dblPredOps[0] : -1;
        int do1 = dblPredCount > 1 ? dblPredOps[1] : -1;
        int do2 = dblPredCount > 2 ? dblPredOps[2] : -1;
        int do3 = dblPredCount > 3 ? dblPredOps[3] : -1;

        LongVector llLo0 = longCount > 0 ? LongVector.broadcast(LONG_SPECIES, predLongLo[0]) : null;
        LongVector llHi0 = longCount > 0 ? LongVector.broadcast(LONG_SPECIES, predLongHi[0]) : null;
        LongVector llLo1 = longCount > 1 ? LongVector.broadcast(LONG_SPECIES, predLongLo[1]) : null;
        LongVector llHi1 = longCount > 1 ? LongVector.broadcast(LONG_SPECIES, predLongHi[1]) : null;
        LongVector llLo2 = longCount > 2 ? LongVector.broadcast(LONG_SPECIES, predLongLo[2]) : null;
        LongVector llHi2 = longCount > 2 ? LongVector.broadcast(LONG_SPECIES, predLongHi[2]) : null;
        LongVector llLo3 = longCount > 3 ? LongVector.broadcast(LONG_SPECIES, predLongLo[3]) : null;
        LongVector llHi3 = longCount > 3 ? LongVector.broadcast(LONG_SPECIES, predLongHi[3]) : null;

        DoubleVector dlLo0 = dblPredCount > 0 ? DoubleVector.broadcast(DOUBLE_SPECIES, dblPredLo[0]) : null;
        DoubleVector dlHi0 = dblPredCount > 0 ? DoubleVector.broadcast(DOUBLE_SPECIES, dblPredHi[0]) : null;
        DoubleVector dlLo1 = dblPredCount > 1 ? DoubleVector.broadcast(DOUBLE_SPECIES, dblPredLo[1]) : null;
        DoubleVector dlHi1 = dblPredCount > 1 ? DoubleVector.broadcast(DOUBLE_SPECIES, dblPredHi[1]) : null;
        DoubleVector dlLo2 = dblPredCount > 2 ? DoubleVector.broadcast(DOUBLE_SPECIES, dblPredLo[2]) : null;
        DoubleVector dlHi2 = dblPredCount > 2 ? DoubleVector.broadcast(DOUBLE_SPECIES, dblPredHi[2]) : null;
        DoubleVector dlLo3 = dblPredCount > 3 ? DoubleVector.broadcast(DOUBLE_SPECIES, dblPredLo[3]) : null;
        DoubleVector dlHi3 = dblPredCount > 3 ? DoubleVector.broadcast(DOUBLE_SPECIES, dblPredHi[3]) : null;

        // Identity vector for MIN/MAX SIMD paths (+∞ / −∞).
        DoubleVector vAcc;
        double minInit = 0, maxInit = 0;
        if (aggMode == AGG_MIN) {
            vAcc = DoubleVector.broadcast(DOUBLE_SPECIES, Double.POSITIVE_INFINITY);
            minInit = Double.POSITIVE_INFINITY;
        } else if (aggMode == AGG_MAX) {
            vAcc = DoubleVector.broadcast(DOUBLE_SPECIES, Double.NEGATIVE_INFINITY);
            maxInit = Double.NEGATIVE_INFINITY;
        } else {
            vAcc = DoubleVector.zero(DOUBLE_SPECIES);
        }

        // Reusable boolean array for converting the long mask into a double mask.
        // Avoids per-iteration allocation in the mask bridge.
        boolean[] promBuf = new boolean[DOUBLE_LANES];

        // Each predicate step ANDs into the mask and drops the block as soon as no lane is left,
        // so later columns are never loaded for a block that is already ruled out.
        for (int i = start; i < vectorEnd; i += LONG_LANES) {
            // AND the long predicates; skip the block once no lane matches.
            VectorMask<Long> combined = LONG_SPECIES.maskAll(true);
            if (longCount > 0) {
                combined = applyLongPred(combined, LongVector.fromArray(LONG_SPECIES, lc0, i), lo0, llLo0, llHi0);
                if (!combined.anyTrue()) continue;
            }
            if (longCount > 1) {
                combined = applyLongPred(combined, LongVector.fromArray(LONG_SPECIES, lc1, i), lo1, llLo1, llHi1);
                if (!combined.anyTrue()) continue;
            }
            if (longCount > 2) {
                combined = applyLongPred(combined, LongVector.fromArray(LONG_SPECIES, lc2, i), lo2, llLo2, llHi2);
                if (!combined.anyTrue()) continue;
            }
            if (longCount > 3) {
                combined = applyLongPred(combined, LongVector.fromArray(LONG_SPECIES, lc3, i), lo3, llLo3, llHi3);
                if (!combined.anyTrue()) continue;
            }

            // With no double predicates and a COUNT, the long mask already holds the answer, and
            // no double vectors are loaded.
            if (dblPredCount <= 0 && aggMode == AGG_COUNT) {
                matchCount += combined.trueCount();
                continue;
            }

            // Mask bridge: copy the long mask lane by lane into a double mask.
            VectorMask<Double> vm;
            // Without long predicates every double lane starts set. Otherwise each long lane flag
            // is copied into the reusable promBuf and loaded back as a mask of the double species.
            if (longCount == 0) {
                vm = DOUBLE_SPECIES.maskAll(true);
            } else {
                for (int j = 0; j < LONG_LANES; j++) {
                    promBuf[j] = combined.laneIsSet(j);
                }
                vm = VectorMask.fromArray(DOUBLE_SPECIES, promBuf, 0);
            }

            if (dblPredCount > 0) {
                vm = applyDoublePred(vm, DoubleVector.fromArray(DOUBLE_SPECIES, dc0, i), do0, dlLo0, dlHi0);
                if (!vm.anyTrue()) continue;
            }
            if (dblPredCount > 1) {
                vm = applyDoublePred(vm, DoubleVector.fromArray(DOUBLE_SPECIES, dc1, i), do1, dlLo1, dlHi1);
                if (!vm.anyTrue()) continue;
            }
            if (dblPredCount > 2) {
                vm = applyDoublePred(vm, DoubleVector.fromArray(DOUBLE_SPECIES, dc2, i), do2, dlLo2, dlHi2);
                if (!vm.anyTrue()) continue;
            }
            if (dblPredCount > 3) {
                vm = applyDoublePred(vm, DoubleVector.fromArray(DOUBLE_SPECIES, dc3, i), do3, dlLo3, dlHi3);
                if (!vm.anyTrue()) continue;
            }

            {
                if (aggMode == AGG_SUM_PRODUCT) {
                    var vA = DoubleVector.fromArray(DOUBLE_SPECIES, valueA, i);
                    var vB = DoubleVector.fromArray(DOUBLE_SPECIES, valueB, i);
                    if (skipNaN) {
                        // Lanes whose operand is NaN are removed from the mask, so they neither
                        // add to the sum nor count as matches.
                        vm = vm.andNot(vA.test(VectorOperators.IS_NAN))
                               .andNot(vB.test(VectorOperators.IS_NAN));
                    }
                    // The masked add leaves unselected lanes of vAcc unchanged.
                    vAcc = vAcc.add(vA.mul(vB), vm);
                    matchCount += vm.trueCount();
                } else if (aggMode == AGG_SUM) {
                    var vA = DoubleVector.fromArray(DOUBLE_SPECIES, valueA, i);
                    if (skipNaN) {
                        vm = vm.andNot(vA.test(VectorOperators.IS_NAN));
                    }
                    vAcc = vAcc.add(vA, vm);
                    matchCount += vm.trueCount();
                } else if (aggMode == AGG_MIN) {
                    var vA = DoubleVector.fromArray(DOUBLE_SPECIES, valueA, i);
                    if (skipNaN) {
                        vm = vm.andNot(vA.test(VectorOperators.IS_NAN));
                    }
                    // Unselected lanes are replaced by +infinity before the lane-wise min, so they
                    // cannot lower the running minimum. Example: lanes {5, 2} with only the first
                    // selected are compared as {5, +infinity}.
                    vAcc = vAcc.min(DoubleVector.broadcast(DOUBLE_SPECIES, Double.POSITIVE_INFINITY).blend(vA, vm));
                    matchCount += vm.trueCount();
                } else if (aggMode == AGG_MAX) {
                    var vA = DoubleVector.fromArray(DOUBLE_SPECIES, valueA, i);
                    if (skipNaN) {
                        vm = vm.andNot(vA.test(VectorOperators.IS_NAN));
                    }
                    // Mirror of the MIN step: unselected lanes become -infinity, so they cannot
                    // raise the running maximum.
                    vAcc = vAcc.max(DoubleVector.broadcast(DOUBLE_SPECIES, Double.NEGATIVE_INFINITY).blend(vA, vm));
                    matchCount += vm.trueCount();
                } else {
                    // COUNT and any unknown code only count the selected lanes.
                    matchCount += vm.trueCount();
                }
            }
        }

        // Reduce the SIMD accumulator into a scalar for the scalar tail.
        double scalarAcc;
        // Each lane holds an independent partial result until this point. Reducing with the
        // operator that matches the aggregate gives one value, which the scalar tail then keeps
        // folding into.
        if (aggMode == AGG_MIN) {
            scalarAcc = vAcc.reduceLanes(VectorOperators.MIN);
        } else if (aggMode == AGG_MAX) {
            scalarAcc = vAcc.reduceLanes(VectorOperators.MAX);
        } else {
            scalarAcc = vAcc.reduceLanes(VectorOperators.ADD);
        }

        // Tail rows go through the scalar evaluatePredicates with the same predicate lists. COUNT
        // counts every passing row and ignores NaN handling, because no operand is read.
        for (int i = vectorEnd; i < end; i++) {
            if (evaluatePredicates(predCount, predOps, predLongCols, predLongLo, predLongHi,
                    dblPredCount, dblPredOps, dblPredCols, dblPredLo, dblPredHi, i)) {
                if (aggMode == AGG_COUNT) {
                    matchCount++;
                } else {
                    double va = valueA[i];
                    // va == va is false only for NaN, so with skipNaN a NaN operand drops the row
                    // from both the value and matchCount. For SUM_PRODUCT, a NaN in valueB does
                    // the same.
                    if (!skipNaN || va == va) {
                        if (aggMode == AGG_SUM_PRODUCT) {
                            double vb = valueB[i];
                            if (!skipNaN || vb == vb) {
                                scalarAcc += va * vb;
                                matchCount++;
                            }
                        } else if (aggMode == AGG_SUM) {
                            scalarAcc += va;
                            matchCount++;
                        } else if (aggMode == AGG_MIN) {
                            scalarAcc = Math.min(scalarAcc, va);
                            matchCount++;
                        } else if (aggMode == AGG_MAX) {
                            scalarAcc = Math.max(scalarAcc, va);
                            matchCount++;
                        }
                    }
                }
            }
        }

        return new double[]{scalarAcc, matchCount};
    }

/*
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

    // Same block structure as fusedSimdUnrolledRange without any value column. Each block adds the
    // final mask's trueCount, and the tail counts the rows that evaluatePredicates accepts.
    int length = toIndex - fromIndex;
    int count = 0;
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

    // maskBits is allocated once and reused for every block that needs the long-to-double mask
    // copy.
    boolean[] maskBits = new boolean[DOUBLE_LANES];

    // Main SIMD loop
    for (int i = fromIndex; i < loopBound; i += LONG_LANES) {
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

    return new double[] { 0.0, count };
  }

  /**
   * Fused filter + dense-group + aggregate in one pass.
   * Zero selection vector: predicates are checked inline, aggregation runs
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
    // result holds maxKey groups back to back, and group g starts at g * stride. Example: 2
    // aggregates give stride 5, so group 3 uses indices 15..19 with its matched-row count at 19.
    int stride = aggCount * 2 + 1;
    // Init MIN/MAX slots: POSITIVE_INFINITY / NEGATIVE_INFINITY so Math.min/max work correctly from the start
    double[] result = new double[maxKey * stride];
    int matchCntSlot = aggCount * 2;
    // Value slots of MIN and MAX start at plus or minus infinity for every group. A group that no
    // row reaches keeps that identity with a count of 0, so callers tell empty groups apart by the
    // count.
    for (int ai = 0; ai < aggCount; ai++) {
      if (aggOps[ai] == AGG_MIN) { for (int g = 0; g < maxKey; g++) result[g * stride + ai * 2] = Double.POSITIVE_INFINITY; }
      else if (aggOps[ai] == AGG_MAX) { for (int g = 0; g < maxKey; g++) result[g * stride + ai * 2] = Double.NEGATIVE_INFINITY; }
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
      // Rows that fail the predicates neither compute a key nor touch the sums.
      if (!pass) continue;

      // Each product is cast to int before it is added, so the key arithmetic is 32-bit. Example:
      // multipliers {10, 1} with column values 2 and 7 give key 27. With keyCount 0, every row
      // goes to group 0.
      int key = 0;
      if (keyCount > 0) {
        key = (int)(kc0[row] * klm0);
        if (keyCount > 1) key += (int)(kc1[row] * klm1);
        if (keyCount > 2) key += (int)(kc2[row] * klm2);
        if (keyCount > 3) key += (int)(kc3[row] * klm3);
        if (keyCount > 4) key += (int)(kc4[row] * klm4);
        if (keyCount > 5) key += (int)(kc5[row] * klm5);
        // Dimensions beyond the sixth are read from the arrays directly
        for (int d = 6; d < keyCount; d++) key += (int)(keyCols[d][row] * keyMult[d]);
      }
      // The assertion runs only when assertions are enabled. Without it, a key below 0 or at least
      // maxKey throws ArrayIndexOutOfBoundsException at the first write to result.
      assert key >= 0 && key < maxKey
          : "Dense key out of range: " + key + " (maxKey=" + maxKey + ")";

      int baseIdx = key * stride;
      // The group's matched-row count rises for every passing row, even when skipNaN keeps the row
      // out of an individual aggregate. The per-aggregate counts record those exclusions.
      result[baseIdx + matchCntSlot] += 1; // total rows matched

      for (int ai = 0; ai < aggCount; ai++) {
        int slot = baseIdx + ai * 2;
        switch (aggOps[ai]) {
          case AGG_SUM_PRODUCT: { // INNER = SUM(col1 * col2)
            double v1 = aggCols[ai][row], v2 = aggCols2[ai][row];
            // v != v is true only for NaN. A NaN in either operand skips this aggregate for the
            // row, and its count stays unchanged.
            if (skipNaN && (v1 != v1 || v2 != v2)) break;
            result[slot]     += v1 * v2;
            result[slot + 1] += 1;
            break;
          }
          case AGG_SUM: {
            double v = aggCols[ai][row];
            if (skipNaN && v != v) break;
            result[slot]     += v;
            result[slot + 1] += 1;
            break;
          }
          case AGG_COUNT: // COUNT: accumulate row count only
            result[slot + 1] += 1;
            break;
          case AGG_MIN: {
            double v = aggCols[ai][row];
            if (skipNaN && v != v) break;
            result[slot] = Math.min(result[slot], v);
            result[slot + 1] += 1;
            break;
          }
          case AGG_MAX: {
            double v = aggCols[ai][row];
            if (skipNaN && v != v) break;
            result[slot] = Math.max(result[slot], v);
            result[slot + 1] += 1;
            break;
          }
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
    // Count-only variant that returns one array per key and null for keys with no passing row, so
    // callers must check for null.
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
    // Adds into counts, which the caller owns and may reuse across calls, as the parallel version
    // does once per morsel. The key is built exactly as in fusedFilterGroupAggregateDenseRange,
    // and kc0 is always read, so keyCount must be at least 1.
    final long[] kc0 = keyCount > 0 ? keyCols[0] : null, kc1 = keyCount > 1 ? keyCols[1] : null;
    final long[] kc2 = keyCount > 2 ? keyCols[2] : null, kc3 = keyCount > 3 ? keyCols[3] : null;
    final long[] kc4 = keyCount > 4 ? keyCols[4] : null, kc5 = keyCount > 5 ? keyCols[5] : null;
    final long klm0 = keyCount > 0 ? keyMult[0] : 0L, klm1 = keyCount > 1 ? keyMult[1] : 0L;
    final long klm2 = keyCount > 2 ? keyMult[2] : 0L, klm3 = keyCount > 3 ? keyMult[3] : 0L;
    final long klm4 = keyCount > 4 ? keyMult[4] : 0L, klm5 = keyCount > 5 ? keyMult[5] : 0L;

    // With no predicates there is nothing to mask, so the vector code is skipped and each row is
    // counted directly.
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
          boolean[] mb = new boolean[LONG_LANES];
          for (int k = 0; k < LONG_LANES; k++) mb[k] = mask.laneIsSet(k);
          dmask = VectorMask.fromArray(DOUBLE_SPECIES, mb, 0);
        }
        if (doubleColCount > 0) { dmask = applyDoublePred(dmask, DoubleVector.fromArray(DOUBLE_SPECIES, dc0, i), do0, dvlo0, dvhi0); if (!dmask.anyTrue()) continue; }
        if (doubleColCount > 1) { dmask = applyDoublePred(dmask, DoubleVector.fromArray(DOUBLE_SPECIES, dc1, i), do1, dvlo1, dvhi1); if (!dmask.anyTrue()) continue; }
        if (doubleColCount > 2) { dmask = applyDoublePred(dmask, DoubleVector.fromArray(DOUBLE_SPECIES, dc2, i), do2, dvlo2, dvhi2); if (!dmask.anyTrue()) continue; }
        if (doubleColCount > 3) { dmask = applyDoublePred(dmask, DoubleVector.fromArray(DOUBLE_SPECIES, dc3, i), do3, dvlo3, dvhi3); if (!dmask.anyTrue()) continue; }
        bits = dmask.toLong();
      } else { bits = mask.toLong(); }
      // CTZ: take the lowest set bit's lane, clear it, count that row's key
      while (bits != 0) {
        // Example: bits 0b1010 visit rows i + 1 and i + 3. bits & (bits - 1) clears the lowest set
        // bit each round, going from 0b1010 to 0b1000 to 0.
        int row = i + Long.numberOfTrailingZeros(bits);
        bits &= (bits - 1);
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

/*
 * Column operations for query execution.
 *
 * Key design:
 * - Fused kernels extract arrays once, then run tight loops over the data.
 * - Large scans (>= PARALLEL_THRESHOLD rows) are split across a work-stealing ForkJoinPool.
 * - Dense aggregate state is stored in a single double[] accumulator (per key: slot 2i = value, slot 2i+1 = count).
 */
    // -----------------------------------------------------------------------
    // Fused: filter + group-by (dense)
    // -----------------------------------------------------------------------

    /**
     * Fused scan → filter → COUNT-only group-by with dense direct-index accumulation.
     * Output: double[maxKey][] where result[key][i*2 + 1] = count for each of the aggCount aggregates;
     * keys without rows stay null.
     */
    private static double[][] fusedFilterGroupCountDenseRange(
            int longColCount, int[] longOps, long[][] longCols,
            long[] longLo, long[] longHi,
            int doubleColCount, int[] doubleOps, double[][] doubleCols,
            double[] doubleLo, double[] doubleHi,
            int keyCount, long[][] keyCols, long[] keyMult,
            int aggCount, int rowStart, int rowEnd, int maxKey) {
        // Counts are gathered in a long array first and turned into per-key double arrays only for
        // keys that were hit. Every aggregate of a key gets the same count in its odd slot, and
        // the value slots stay 0. Example: aggCount 2 and 5 rows give {0, 5, 0, 5}.
        long[] counts = new long[maxKey];
        accumulateCountDenseRange(longColCount, longOps, longCols, longLo, longHi,
                doubleColCount, doubleOps, doubleCols, doubleLo, doubleHi,
                keyCount, keyCols, keyMult, rowStart, rowEnd, counts);
        int aggWidth = aggCount * 2;
        double[][] result = new double[maxKey][];
        for (int key = 0; key < maxKey; key++) {
            if (counts[key] == 0L) continue;
            double[] acc = new double[aggWidth];
            for (int agg = 0; agg < aggCount; agg++)
                acc[agg * 2 + 1] = counts[key];
            result[key] = acc;
        }
        return result;
    }

    /**
     * Parallel COUNT-only dense group-by.
     * Each worker uses long[maxKey] for primitive count-only accumulation.
     */
    public static double[][] fusedFilterGroupCountDenseParallel(
            int longColCount, int[] longOps, long[][] longCols,
            long[] longLo, long[] longHi,
            int doubleColCount, int[] doubleOps, double[][] doubleCols,
            double[] doubleLo, double[] doubleHi,
            int keyCount, long[][] keyCols, long[] keyMult,
            int aggCount, int rowCount, int maxKey) {
        if (rowCount < PARALLEL_THRESHOLD) {
            return fusedFilterGroupCountDense(longColCount, longOps, longCols, longLo, longHi,
                    doubleColCount, doubleOps, doubleCols, doubleLo, doubleHi,
                    keyCount, keyCols, keyMult, aggCount, rowCount, maxKey);
        }
        // Each worker keeps a long[maxKey], so maxKey * 8 bytes is the per-thread size passed to
        // the L3 cost model.
        int targetParallelism = Math.min(POOL.getParallelism(), effectiveGroupByThreads((long)maxKey * 8));
        if (targetParallelism <= 1) {
            return fusedFilterGroupCountDense(longColCount, longOps, longCols, longLo, longHi,
                    doubleColCount, doubleOps, doubleCols, doubleLo, doubleHi,
                    keyCount, keyCols, keyMult, aggCount, rowCount, maxKey);
        }
        int chunkSize = (rowCount + targetParallelism - 1) / targetParallelism;
        Future<?>[] futures = new Future<?>[targetParallelism];
        for (int t = 0; t < targetParallelism; t++) {
            final int start = t * chunkSize;
            final int end = Math.min(start + chunkSize, rowCount);
            if (start >= rowCount) {
                futures[t] = null;
            } else {
                futures[t] = POOL.submit(() -> {
                    // Counts from all morsels of one chunk accumulate into a single local array.
                    // After all tasks finish, the local arrays are merged by plain addition.
                    long[] localCounts = new long[maxKey];
                    // scan the chunk in blocks of 65536 rows
                    for (int bs = start; bs < end; bs += MORSEL_SIZE) {
                        accumulateCountDenseRange(longColCount, longOps, longCols, longLo, longHi,
                                doubleColCount, doubleOps, doubleCols, doubleLo, doubleHi,
                                keyCount, keyCols, keyMult,
                                bs, Math.min(bs + MORSEL_SIZE, end), localCounts);
                    }
                    return localCounts;
                });
            }
        }
        long[] merged = new long[maxKey];
        try {
            for (Future<?> f : futures) {
                if (f == null) continue;
                long[] local = (long[]) f.get();
                for (int i = 0; i < maxKey; i++) merged[i] += local[i];
            }
        } catch (Exception e) {
            throw new RuntimeException("Parallel execution failed", e);
        }
        int aggWidth = aggCount * 2;
        double[][] result = new double[maxKey][];
        for (int key = 0; key < maxKey; key++) {
            if (merged[key] == 0L) continue;
            double[] acc = new double[aggWidth];
            for (int agg = 0; agg < aggCount; agg++)
                acc[agg * 2 + 1] = merged[key];
            result[key] = acc;
        }
        return result;
    }

    // -----------------------------------------------------------------------
    // Hash join (long key, open addressing)
    // Empty table slots hold Long.MIN_VALUE + 1; Long.MIN_VALUE keys are nulls and never join.
    // -----------------------------------------------------------------------

    /** Build side of long-key hash join. Returns [table(long[]), heads(int[]), next(int[]), capacity(int)]. */
    public static Object[] hashJoinBuild(long[] keys, int n) {
        return hashJoinBuild(keys, null, n);
    }

    /** Rows whose valid flag is 0 are left out of the table. */
    public static Object[] hashJoinBuild(long[] keys, long[] valid, int n) {
        // The table has at least twice as many slots as rows and at least 16, so it is at most
        // half full and every probe walk reaches an empty slot. Example: 1,000 rows give
        // nextPow2(2,000) = 2,048 slots.
        int cap = nextPow2((int) Math.min((long) n * 2, Integer.MAX_VALUE - 8));
        int mask = cap - 1;
        long[] table = new long[cap];
        int[] heads  = new int[cap];
        int[] next   = new int[n];
        // Every slot starts as JOIN_EMPTY and every chain link as -1, the end-of-chain value that
        // the probes test with bi >= 0.
        Arrays.fill(table, JOIN_EMPTY);
        Arrays.fill(heads, -1);
        Arrays.fill(next, -1);
        for (int i = 0; i < n; i++) {
            if (valid != null && valid[i] == 0) continue;
            long key = keys[i];
            // Rows with the null key, or with a valid flag of 0, never enter the table and so can
            // never match.
            if (key == Long.MIN_VALUE) continue;
            int h = hashSlot(key, cap) & mask;
            while (table[h] != JOIN_EMPTY && table[h] != key) h = (h + 1) & mask;
            // The first row with a key claims the slot, and later rows with that key are pushed
            // onto the front of the chain. Example: rows 2, 5 and 9 with the same key give heads
            // 9, next[9] = 5, next[5] = 2, next[2] = -1, so matches come back in descending row
            // order.
            if (table[h] == JOIN_EMPTY) { table[h] = key; heads[h] = i; }
            else { next[i] = heads[h]; heads[h] = i; }
        }
        return new Object[]{ table, heads, next, cap };
    }

    /** Probe side inner join. Returns [probeIdxs(int[]), buildIdxs(int[]), count(int)]. */
    public static Object[] hashJoinProbeInner(long[] table, int[] heads, int[] next, int cap,
                                               long[] probeKeys, int pn) {
        return hashJoinProbeInner(table, heads, next, cap, probeKeys, null, pn);
    }

    public static Object[] hashJoinProbeInner(long[] table, int[] heads, int[] next, int cap,
                                               long[] probeKeys, long[] probeValid, int pn) {
        // Output buffers start at pn entries and double when full, because a key matching several
        // build rows produces more pairs than probe rows. Pairs are ordered by probe index, then
        // by descending build index. The returned arrays can be longer than count, and only the
        // first count entries are meaningful.
        int mask = cap - 1;
        int maxSize = pn;
        int[] pIdx = new int[maxSize];
        int[] bIdx = new int[maxSize];
        int cnt = 0;
        for (int pi = 0; pi < pn; pi++) {
            // Rows with a valid flag of 0 or the null key are skipped without producing any
            // output.
            if (probeValid != null && probeValid[pi] == 0) continue;
            long probe = probeKeys[pi];
            if (probe == Long.MIN_VALUE) continue;
            int h = hashSlot(probe, cap) & mask;
            // The probe walks from the key's home slot until it finds the key or an empty slot.
            // Each key occupies one table slot, so the first match holds the key's whole chain.
            while (table[h] != JOIN_EMPTY) {
                if (table[h] == probe) {
                    for (int bi = heads[h]; bi >= 0; bi = next[bi]) {
                        if (cnt >= maxSize) { maxSize *= 2; pIdx = Arrays.copyOf(pIdx, maxSize); bIdx = Arrays.copyOf(bIdx, maxSize); }
                        pIdx[cnt] = pi; bIdx[cnt] = bi; cnt++;
                    }
                    break;
                }
                h = (h + 1) & mask;
            }
        }
        return new Object[]{ pIdx, bIdx, cnt };
    }

    /** LEFT OUTER: returns [probeIdxs, buildIdxs(-1 no match), count, matchedBuild(boolean[])]. */
    public static Object[] hashJoinProbeLeft(long[] table, int[] heads, int[] next, int cap,
                                              long[] probeKeys, int pn, int bn) {
        return hashJoinProbeLeft(table, heads, next, cap, probeKeys, null, pn, bn);
    }

    public static Object[] hashJoinProbeLeft(long[] table, int[] heads, int[] next, int cap,
                                              long[] probeKeys, long[] probeValid, int pn, int bn) {
        // Like the inner probe, but each probe row with no match, including a null key, emits one
        // pair with build index -1, which gatherLong and gatherDouble turn into nulls. Rows with a
        // valid flag of 0 are dropped entirely rather than emitted as unmatched. matched[bi]
        // records the build rows that joined at least once.
        int mask = cap - 1;
        int maxSize = pn;
        int[] pIdx = new int[maxSize];
        int[] bIdx = new int[maxSize];
        boolean[] matched = new boolean[bn];
        int cnt = 0;
        for (int pi = 0; pi < pn; pi++) {
            if (probeValid != null && probeValid[pi] == 0) continue;
            long probe = probeKeys[pi];
            boolean found = false;
            if (probe != Long.MIN_VALUE) {
                int h = hashSlot(probe, cap) & mask;
                while (table[h] != JOIN_EMPTY) {
                    if (table[h] == probe) {
                        for (int bi = heads[h]; bi >= 0; bi = next[bi]) {
                            if (cnt >= maxSize) { maxSize *= 2; pIdx = Arrays.copyOf(pIdx, maxSize); bIdx = Arrays.copyOf(bIdx, maxSize); }
                            pIdx[cnt] = pi; bIdx[cnt] = bi; matched[bi] = true; cnt++; found = true;
                        }
                        break;
                    }
                    h = (h + 1) & mask;
                }
            }
            if (!found) {
                if (cnt >= maxSize) { maxSize *= 2; pIdx = Arrays.copyOf(pIdx, maxSize); bIdx = Arrays.copyOf(bIdx, maxSize); }
                pIdx[cnt] = pi; bIdx[cnt] = -1; cnt++;
            }
        }
        return new Object[]{ pIdx, bIdx, cnt, matched };
    }

    /** gatherLong: arr[idxs[j]] for j in [0, cnt). Negative idx → Long.MIN_VALUE sentinel. */
    public static long[] gatherLong(long[] arr, int[] idxs, int cnt) {
        long[] out = new long[cnt];
        for (int j = 0; j < cnt; j++) { int k = idxs[j]; out[j] = (k >= 0) ? arr[k] : Long.MIN_VALUE; }
        return out;
    }

    /** gatherDouble: arr[idxs[j]] for j in [0, cnt). Negative idx → NaN sentinel. */
    public static double[] gatherDouble(double[] arr, int[] idxs, int cnt) {
        double[] out = new double[cnt];
        for (int j = 0; j < cnt; j++) { int k = idxs[j]; out[j] = (k >= 0) ? arr[k] : Double.NaN; }
        return out;
    }

    /** Fused INNER JOIN + multi-key dense GROUP BY. buildKeyArrays[k][b] = group key k of build row b. */
    public static double[] fusedJoinGroupAggregateDense(
            long[] bTable, int[] bHeads, int[] bNext, int bCap,
            long[] pJoinKey, int pn,
            int keyCount, long[][] buildKeyArrays, long[] keyScales,
            int aggCount, int[] aggOps, double[][] aggRawCols, int maxKey) {
        // Single-threaded form over probe rows [0, pn) with no validity mask.
        return fusedJoinGroupAggregateDenseRange(
                bTable, bHeads, bNext, bCap, pJoinKey, null, pn,
                keyCount, buildKeyArrays, keyScales, aggCount, aggOps, aggRawCols, 0, pn, maxKey);
    }

    public static double[] fusedJoinGroupAggregateDense(
            long[] bTable, int[] bHeads, int[] bNext, int bCap,
            long[] pJoinKey, long[] pValid, int pn,
            int keyCount, long[][] buildKeyArrays, long[] keyScales,
            int aggCount, int[] aggOps, double[][] aggRawCols, int maxKey) {
        return fusedJoinGroupAggregateDenseRange(
                bTable, bHeads, bNext, bCap, pJoinKey, pValid, pn,
                keyCount, buildKeyArrays, keyScales, aggCount, aggOps, aggRawCols, 0, pn, maxKey);
    }

    /**
     * For each probe row in [rowStart, rowEnd) whose key is in the build table, every build row on
     * the key's chain adds one contribution. The group key comes from the build row's key columns,
     * and the aggregated value from the probe row's column, so a probe row matching three build
     * rows counts three times. The layout matches fusedFilterGroupAggregateDenseRange: stride
     * aggCount * 2 + 1 with the pair count last.
     */
    private static double[] fusedJoinGroupAggregateDenseRange(
            long[] bTable, int[] bHeads, int[] bNext, int bCap,
            long[] pJoinKey, long[] pValid, int pn,
            int keyCount, long[][] bk, long[] ks,
            int aggCount, int[] ao, double[][] avc, int rowStart, int rowEnd, int maxKey) {
        int bmask = bCap - 1;
        int stride = aggCount * 2 + 1;
        int cntIdx = aggCount * 2;
        double[] acc = new double[maxKey * stride];
        for (int i = 0; i < aggCount; i++) {
            if (ao[i] == AGG_MIN) {
                for (int k = 0; k < maxKey; k++) acc[k * stride + i * 2] = Double.POSITIVE_INFINITY;
            } else if (ao[i] == AGG_MAX) {
                for (int k = 0; k < maxKey; k++) acc[k * stride + i * 2] = Double.NEGATIVE_INFINITY;
            }
        }
        long[] bk0 = keyCount > 0 ? bk[0] : null;
        long[] bk1 = keyCount > 1 ? bk[1] : null;
        long[] bk2 = keyCount > 2 ? bk[2] : null;
        long[] bk3 = keyCount > 3 ? bk[3] : null;
        long[] bk4 = keyCount > 4 ? bk[4] : null;
        long[] bk5 = keyCount > 5 ? bk[5] : null;
        long s0 = keyCount > 0 ? ks[0] : 0;
        long s1 = keyCount > 1 ? ks[1] : 0;
        long s2 = keyCount > 2 ? ks[2] : 0;
        long s3 = keyCount > 3 ? ks[3] : 0;
        long s4 = keyCount > 4 ? ks[4] : 0;
        long s5 = keyCount > 5 ? ks[5] : 0;
        for (int pi = rowStart; pi < rowEnd; pi++) {
            if (pValid != null && pValid[pi] == 0) continue;
            long pjk = pJoinKey[pi];
            if (pjk == Long.MIN_VALUE) continue;
            int h = hashSlot(pjk, bCap) & bmask;
            while (bTable[h] != JOIN_EMPTY) {
                if (bTable[h] == pjk) {
                    for (int bi = bHeads[h]; bi >= 0; bi = bNext[bi]) {
                        // Keys are assembled as in the dense filter path, with each term cast to
                        // 32 bits. bk0 is always read, so keyCount must be at least 1.
                        int key = (int)(bk0[bi] * s0);
                        if (keyCount > 1) key += (int)(bk1[bi] * s1);
                        if (keyCount > 2) key += (int)(bk2[bi] * s2);
                        if (keyCount > 3) key += (int)(bk3[bi] * s3);
                        if (keyCount > 4) key += (int)(bk4[bi] * s4);
                        if (keyCount > 5) key += (int)(bk5[bi] * s5);
                        for (int j = 6; j < keyCount; j++) key += (int)(bk[j][bi] * ks[j]);
                        assert key >= 0 && key < maxKey : "Dense key out of range: " + key + " (maxKey=" + maxKey + ")";
                        int base = key * stride;
                        acc[base + cntIdx] += 1.0;
                        for (int i = 0; i < aggCount; i++) {
                            int j = base + i * 2;
                            // ops 0 and 1 add the value, 2 only counts, 3 keeps the minimum, 4 the maximum
                            switch (ao[i]) {
                                case AGG_SUM_PRODUCT: case AGG_SUM: acc[j] += avc[i][pi]; acc[j + 1] += 1.0; break;
                                case AGG_MIN: acc[j] = Math.min(acc[j], avc[i][pi]); acc[j + 1] += 1.0; break;
                                case AGG_MAX: acc[j] = Math.max(acc[j], avc[i][pi]); acc[j + 1] += 1.0; break;
                                case AGG_COUNT: acc[j + 1] += 1.0; break;
                            }
                        }
                    }
                    break;
                }
                h = (h + 1) & bmask;
            }
        }
        return acc;
    }

    /** Parallel fused join+aggregate. Splits probe side across threads. */
    public static double[] fusedJoinGroupAggregateDenseParallel(
            long[] bTable, int[] bHeads, int[] bNext, int bCap,
            long[] pJoinKey, int pn,
            int keyCount, long[][] bk, long[] ks,
            int aggCount, int[] ao, double[][] avc, int maxKey) {
        return fusedJoinGroupAggregateDenseParallel(
                bTable, bHeads, bNext, bCap, pJoinKey, null, pn,
                keyCount, bk, ks, aggCount, ao, avc, maxKey);
    }

    public static double[] fusedJoinGroupAggregateDenseParallel(
            long[] bTable, int[] bHeads, int[] bNext, int bCap,
            long[] pJoinKey, long[] pValid, int pn,
            int keyCount, long[][] bk, long[] ks,
            int aggCount, int[] ao, double[][] avc, int maxKey) {
        // The probe side is split into contiguous ranges. Each task builds a full maxKey
        // accumulator, and the caller merges them. The build table is shared by all tasks, which
        // only read it.
        if (pn < PARALLEL_THRESHOLD)
            return fusedJoinGroupAggregateDense(bTable, bHeads, bNext, bCap, pJoinKey, pValid, pn,
                    keyCount, bk, ks, aggCount, ao, avc, maxKey);
        // The per-thread estimate counts the value/count pairs, maxKey * aggCount * 2 doubles of 8
        // bytes each.
        int targetParallelism = Math.min(POOL.getParallelism(), effectiveGroupByThreads((long)maxKey * aggCount * 2 * 8));
        if (targetParallelism <= 1)
            return fusedJoinGroupAggregateDense(bTable, bHeads, bNext, bCap, pJoinKey, pValid, pn,
                    keyCount, bk, ks, aggCount, ao, avc, maxKey);
        int chunkSize = (pn + targetParallelism - 1) / targetParallelism;
        int stride = aggCount * 2 + 1, cntIdx = aggCount * 2;
        Future<?>[] futures = new Future<?>[targetParallelism];
        for (int t = 0; t < targetParallelism; t++) {
            final int start = t * chunkSize, end = Math.min(start + chunkSize, pn);
            if (start >= pn) { futures[t] = null; continue; }
            futures[t] = POOL.submit(() ->
                fusedJoinGroupAggregateDenseRange(bTable, bHeads, bNext, bCap, pJoinKey, pValid, pn,
                        keyCount, bk, ks, aggCount, ao, avc, start, end, maxKey));
        }
        // merged starts with the MIN/MAX identities, so the first contributing thread's values
        // pass through min and max unchanged.
        double[] merged = new double[maxKey * stride];
        for (int i = 0; i < aggCount; i++) {
            if (ao[i] == AGG_MIN) {
                for (int k = 0; k < maxKey; k++) merged[k * stride + i * 2] = Double.POSITIVE_INFINITY;
            } else if (ao[i] == AGG_MAX) {
                for (int k = 0; k < maxKey; k++) merged[k * stride + i * 2] = Double.NEGATIVE_INFINITY;
            }
        }
        try {
            for (Future<?> f : futures) {
                if (f == null) continue;
                double[] threadAcc = (double[]) f.get();
                for (int key = 0; key < maxKey; key++) {
                    int base = key * stride;
                    // Keys that a thread never reached are skipped, so their identity values and
                    // zero counts do not enter the merge.
                    if (threadAcc[base + cntIdx] == 0.0) continue;
                    for (int i = 0; i < aggCount; i++) {
                        int j = base + i * 2;
                        switch (ao[i]) {
                            case AGG_SUM_PRODUCT: case AGG_SUM: case AGG_COUNT: merged[j] += threadAcc[j]; break;
                            case AGG_MIN: merged[j] = Math.min(merged[j], threadAcc[j]); break;
                            case AGG_MAX: merged[j] = Math.max(merged[j], threadAcc[j]); break;
                        }
                        merged[j + 1] += threadAcc[j + 1];
                    }
                    merged[base + cntIdx] += threadAcc[base + cntIdx];
                }
            }
            return merged;
        } catch (Exception e) {
            throw new RuntimeException("Parallel fused join+group execution failed", e);
        }
    }

    /**
     * Null markers never raise the result, so they are effectively ignored. n = 0 or all-null
     * input gives Long.MIN_VALUE.
     */
    public static long arrayMaxLong(long[] arr, int n) {
        long max = Long.MIN_VALUE;
        for (int i = 0; i < n; i++) { if (arr[i] > max) max = arr[i]; }
        return max;
    }

    /**
     * n = 0 gives Long.MAX_VALUE.
     */
    public static long arrayMinLong(long[] arr, int n) {
        long min = Long.MAX_VALUE;
        for (int i = 0; i < n; i++) { if (arr[i] < min) min = arr[i]; }
        return min;
    }

    public static boolean arrayHasNaN(double[] arr, int n) {
        for (int i = 0; i < n; i++) { if (Double.isNaN(arr[i])) return true; }
        return false;
    }

    public static boolean arrayHasLongNull(long[] arr, int n) {
        for (int i = 0; i < n; i++) { if (arr[i] == Long.MIN_VALUE) return true; }
        return false;
    }

    public static long[] arraySubLongScalar(long[] arr, long sub, int n) {
        long[] out = new long[n];
        // The null marker stays null. Other values wrap silently on overflow.
        for (int i = 0; i < n; i++) out[i] = arr[i] == Long.MIN_VALUE ? Long.MIN_VALUE : arr[i] - sub;
        return out;
    }

    // -----------------------------------------------------------------------
    // Fused: COUNT(DISTINCT col) GROUP BY (dense)
    // -----------------------------------------------------------------------

    public static int[] fusedFilterGroupCountDistinctDense(
            int longPredCount, int[] longPredOps, long[][] longPredCols,
            long[] longPredLo, long[] longPredHi,
            int dblPredCount, int[] dblPredOps, double[][] dblPredCols,
            double[] dblPredLo, double[] dblPredHi,
            int keyCount, long[][] keyCols, long[] keyMults,
            long[] distinctCol, int rowCount, int maxKey) {
        // Serial entry over [0, rowCount). Returns, for each group, the number of distinct
        // non-null distinctCol values among the rows that pass the predicates.
        return fusedFilterGroupCountDistinctDenseRange(
            longPredCount, longPredOps, longPredCols, longPredLo, longPredHi,
            dblPredCount, dblPredOps, dblPredCols, dblPredLo, dblPredHi,
            keyCount, keyCols, keyMults, distinctCol, 0, rowCount, maxKey);
    }

/*
 * Column kernels over primitive arrays. Every row-range method reads rows [fromRow, toRow) of
 * columns the caller passes in, and assumes those columns are at least that long.
 */
    // ==================== FUSED FILTER + GROUP BY + COUNT DISTINCT (DENSE PATH) ====================

    private static int[] fusedFilterGroupCountDistinctDenseRange(
            int longPredCount, int[] longPredOps, long[][] longPredCols, long[] longPredLo, long[] longPredHi,
            int dblPredCount, int[] dblPredOps, double[][] dblPredCols, double[] dblPredLo, double[] dblPredHi,
            int keyCount, long[][] keyCols, long[] keyMults, long[] distinctCol,
            int fromRow, int toRow, int groupCount) {

        // Use open-addressing for each group
        long[][] groupValues = new long[groupCount][];
        // Each group gets its own open-addressing set, created with 16 slots on the group's first
        // non-null value. Groups that no row reaches keep a null table and a count of 0.
        byte[][] groupUsed = new byte[groupCount][];
        int[] groupCapacity = new int[groupCount];
        int[] distinctPerGroup = new int[groupCount];
        int[] groupSizes = new int[groupCount];

        // Hoist key column lookups and multipliers to avoid loop overhead
        long[] keyCol0 = keyCount > 0 ? keyCols[0] : null;
        long[] keyCol1 = keyCount > 1 ? keyCols[1] : null;
        long[] keyCol2 = keyCount > 2 ? keyCols[2] : null;
        long[] keyCol3 = keyCount > 3 ? keyCols[3] : null;
        long[] keyCol4 = keyCount > 4 ? keyCols[4] : null;
        long[] keyCol5 = keyCount > 5 ? keyCols[5] : null;

        long mult0 = keyCount > 0 ? keyMults[0] : 0;
        long mult1 = keyCount > 1 ? keyMults[1] : 0;
        long mult2 = keyCount > 2 ? keyMults[2] : 0;
        long mult3 = keyCount > 3 ? keyMults[3] : 0;
        long mult4 = keyCount > 4 ? keyMults[4] : 0;
        long mult5 = keyCount > 5 ? keyMults[5] : 0;

        for (int idx = fromRow; idx < toRow; idx++) {
            if (evaluatePredicates(longPredCount, longPredOps, longPredCols, longPredLo, longPredHi,
                    dblPredCount, dblPredOps, dblPredCols, dblPredLo, dblPredHi, idx)) {
                // Compute group ID using loop unrolling
                int groupId = (int)(keyCol0[idx] * mult0);
                if (keyCount > 1) groupId += (int)(keyCol1[idx] * mult1);
                if (keyCount > 2) groupId += (int)(keyCol2[idx] * mult2);
                if (keyCount > 3) groupId += (int)(keyCol3[idx] * mult3);
                if (keyCount > 4) groupId += (int)(keyCol4[idx] * mult4);
                if (keyCount > 5) groupId += (int)(keyCol5[idx] * mult5);
                for (int k = 6; k < keyCount; k++) {
                    groupId += (int)(keyCols[k][idx] * keyMults[k]);
                }

                // The null marker is skipped after the group is known, so a group whose rows are
                // all null still reports 0.
                long val = distinctCol[idx];
                if (val == Long.MIN_VALUE) continue;

                // Open-addressing insertion
                if (groupValues[groupId] == null) {
                    // Initialize hash table for this group
                    int initialCap = 16;
                    groupValues[groupId] = new long[initialCap];
                    groupUsed[groupId] = new byte[initialCap];
                    groupCapacity[groupId] = initialCap;
                }

                int cap = groupCapacity[groupId];
                long[] values = groupValues[groupId];
                byte[] used = groupUsed[groupId];
                int mask = cap - 1;
                // The home slot comes from the top bits of a multiplicative hash, as in
                // countDistinctHash. used[] marks occupancy, so 0 is stored like any other value.
                int hash = (int)((val * 0x9E3779B97F4A7C15L) >>> (64 - Integer.numberOfTrailingZeros(cap)));
                int slot = hash & mask;

                while (true) {
                    if (used[slot] == 0) {
                        values[slot] = val;
                        used[slot] = 1;
                        distinctPerGroup[groupId]++;
                        groupSizes[groupId]++;
                        break;
                    } else if (values[slot] == val) {
                        break;
                    }
                    slot = (slot + 1) & mask;
                }

                // Resize if > 70%
                if (distinctPerGroup[groupId] * 10 > cap * 7) {
                    // Past 70% load the group's set doubles. Example: at 16 slots, the 12th
                    // distinct value (120 > 112) triggers growth to 32. Existing values are
                    // rehashed with the new shift, and no duplicate check is needed.
                    int newCapacity = cap << 1;
                    int newMask = newCapacity - 1;
                    int newShift = 64 - Integer.numberOfTrailingZeros(newCapacity);
                    long[] newValues = new long[newCapacity];
                    byte[] newUsed = new byte[newCapacity];

                    for (int oldSlot = 0; oldSlot < cap; oldSlot++) {
                        if (used[oldSlot] != 0) {
                            long oldVal = values[oldSlot];
                            int newHash = (int)((oldVal * 0x9E3779B97F4A7C15L) >>> newShift);
                            int newSlot = newHash & newMask;
                            while (newUsed[newSlot] != 0) newSlot = (newSlot + 1) & newMask;
                            newValues[newSlot] = oldVal;
                            newUsed[newSlot] = 1;
                        }
                    }

                    groupValues[groupId] = newValues;
                    groupUsed[groupId] = newUsed;
                    groupCapacity[groupId] = newCapacity;
                }
            }
        }

        return groupSizes;
    }

    /**
     * PARALLEL VERSION of fusedFilterGroupCountDistinctDense.
     * Splits rows across threads, maintains per-group hash sets independently,
     * then merges results by building union sets per group.
     */
    public static int[] fusedFilterGroupCountDistinctDenseParallel(
            int longPredCount, int[] longPredOps, long[][] longPredCols, long[] longPredLo, long[] longPredHi,
            int dblPredCount, int[] dblPredOps, double[][] dblPredCols, double[] dblPredLo, double[] dblPredHi,
            int keyCount, long[][] keyCols, long[] keyMults, long[] distinctCol,
            int rowCount, int groupCount) {

        if (rowCount < PARALLEL_THRESHOLD) {
            return fusedFilterGroupCountDistinctDense(longPredCount, longPredOps, longPredCols, longPredLo, longPredHi,
                    dblPredCount, dblPredOps, dblPredCols, dblPredLo, dblPredHi, keyCount, keyCols, keyMults,
                    distinctCol, rowCount, groupCount);
        }

        // One task runs per pool thread, and each returns its per-group sets. The sets are then
        // unioned group by group on the calling thread, because distinct counts from different
        // chunks cannot simply be added.
        final int p = POOL.getParallelism();
        final int chunk = (rowCount + p - 1) / p;
        Future<Object[]>[] futures = new Future[p];

        for (int t = 0; t < p; t++) {
            final int f = t * chunk;
            final int tTo = Math.min(f + chunk, rowCount);
            if (f >= rowCount) {
                futures[t] = null;
                continue;
            }

            futures[t] = POOL.submit(() -> {
                // Per-thread per-group open-addressing hash tables over this thread's chunk
                return countDistinctDenseRangeWithState(longPredCount, longPredOps, longPredCols, longPredLo, longPredHi,
                        dblPredCount, dblPredOps, dblPredCols, dblPredLo, dblPredHi, keyCount, keyCols, keyMults,
                        distinctCol, f, tTo, groupCount);
            });
        }

        try {
            // Merge all per-thread group-based hash tables to avoid overcounting
            long[][] mergedGroupValues = new long[groupCount][];
            byte[][] mergedGroupUsed = new byte[groupCount][];
            int[] mergedGroupCapacity = new int[groupCount];
            int[] mergedDistinct = new int[groupCount];
            final long HASH_MULT = 0x9E3779B97F4A7C15L;

            for (Future<Object[]> f : futures) {
                if (f == null) continue;
                Object[] res = f.get();
                long[][] groupVals = (long[][]) res[0];
                byte[][] groupUsed = (byte[][]) res[1];
                int[] groupCaps = (int[]) res[2];

                for (int g = 0; g < groupCount; g++) {
                    if (groupVals[g] == null) continue;

                    // The first task to produce a set for a group donates it as the merged set,
                    // and its occupied slots are counted. Sets from later tasks are inserted value
                    // by value.
                    if (mergedGroupValues[g] == null) {
                        mergedGroupValues[g] = groupVals[g];
                        mergedGroupUsed[g] = groupUsed[g];
                        mergedGroupCapacity[g] = groupCaps[g];
                        int usedCount = 0;
                        byte[] used = groupUsed[g];
                        for (int s = 0; s < groupCaps[g]; s++) {
                            if (used[s] != 0) usedCount++;
                        }
                        mergedDistinct[g] = usedCount;
                    } else {
                        byte[] used = groupUsed[g];
                        long[] values = groupVals[g];
                        int cap = groupCaps[g];
                        for (int s = 0; s < cap; s++) {
                            if (used[s] != 0) {
                                long v = values[s];
                                int cap2 = mergedGroupCapacity[g];
                                long[] mVals = mergedGroupValues[g];
                                byte[] mUsed = mergedGroupUsed[g];
                                int mask2 = cap2 - 1;
                                int hash2 = (int)((v * HASH_MULT) >>> (64 - Integer.numberOfTrailingZeros(cap2)));
                                int slot2 = hash2 & mask2;
                                boolean inserted = false;

                                while (true) {
                                    if (mUsed[slot2] == 0) {
                                        mVals[slot2] = v;
                                        mUsed[slot2] = 1;
                                        mergedDistinct[g]++;
                                        inserted = true;
                                        break;
                                    } else if (mVals[slot2] == v) {
                                        break;
                                    }
                                    slot2 = (slot2 + 1) & mask2;
                                }

                                // Same 0.7 growth rule as the per-thread tables, applied as values
                                // are added. cap2, mVals and mUsed are re-read from the merged
                                // arrays for every value, so growth in the middle of the loop is
                                // picked up.
                                if (inserted && mergedDistinct[g] * 10 > cap2 * 7) {
                                    int newCap2 = cap2 << 1;
                                    int newMask2 = newCap2 - 1;
                                    int newShift2 = 64 - Integer.numberOfTrailingZeros(newCap2);
                                    long[] newVals = new long[newCap2];
                                    byte[] newUsed = new byte[newCap2];
                                    for (int os = 0; os < cap2; os++) {
                                        if (mUsed[os] != 0) {
                                            int nh = (int)((mVals[os] * HASH_MULT) >>> newShift2);
                                            int ns = nh & newMask2;
                                            while (newUsed[ns] != 0) ns = (ns + 1) & newMask2;
                                            newVals[ns] = mVals[os];
                                            newUsed[ns] = 1;
                                        }
                                    }
                                    mergedGroupValues[g] = newVals;
                                    mergedGroupUsed[g] = newUsed;
                                    mergedGroupCapacity[g] = newCap2;
                                }
                            }
                        }
                    }
                }
            }

            return mergedDistinct;

        } catch (Exception e) {
            throw new RuntimeException("Parallel execution failed", e);
        }
    }

    /**
     * Helper: Count DISTINCT for dense path and return the group-based hash tables
     * so the caller can merge them to avoid overcounting.
     */
    private static Object[] countDistinctDenseRangeWithState(
            int longPredCount, int[] longPredOps, long[][] longPredCols, long[] longPredLo, long[] longPredHi,
            int dblPredCount, int[] dblPredOps, double[][] dblPredCols, double[] dblPredLo, double[] dblPredHi,
            int keyCount, long[][] keyCols, long[] keyMults, long[] distinctCol,
            int fromRow, int toRow, int groupCount) {

        // Same per-group insertion as the serial range method, but it returns the tables
        // themselves, {long[][] values, byte[][] used, int[] capacities}, so the caller can form
        // unions.
        long[][] groupValues = new long[groupCount][];
        byte[][] groupUsed = new byte[groupCount][];
        int[] groupCapacity = new int[groupCount];
        int[] distinctPerGroup = new int[groupCount];

        // Hoist key column lookups and multipliers to avoid loop overhead
        long[] keyCol0 = keyCount > 0 ? keyCols[0] : null;
        long[] keyCol1 = keyCount > 1 ? keyCols[1] : null;
        long[] keyCol2 = keyCount > 2 ? keyCols[2] : null;
        long[] keyCol3 = keyCount > 3 ? keyCols[3] : null;
        long[] keyCol4 = keyCount > 4 ? keyCols[4] : null;
        long[] keyCol5 = keyCount > 5 ? keyCols[5] : null;

        long mult0 = keyCount > 0 ? keyMults[0] : 0;
        long mult1 = keyCount > 1 ? keyMults[1] : 0;
        long mult2 = keyCount > 2 ? keyMults[2] : 0;
        long mult3 = keyCount > 3 ? keyMults[3] : 0;
        long mult4 = keyCount > 4 ? keyMults[4] : 0;
        long mult5 = keyCount > 5 ? keyMults[5] : 0;

        for (int idx = fromRow; idx < toRow; idx++) {
            if (evaluatePredicates(longPredCount, longPredOps, longPredCols, longPredLo, longPredHi,
                    dblPredCount, dblPredOps, dblPredCols, dblPredLo, dblPredHi, idx)) {
                // Compute group ID using loop unrolling
                int groupId = (int)(keyCol0[idx] * mult0);
                if (keyCount > 1) groupId += (int)(keyCol1[idx] * mult1);
                if (keyCount > 2) groupId += (int)(keyCol2[idx] * mult2);
                if (keyCount > 3) groupId += (int)(keyCol3[idx] * mult3);
                if (keyCount > 4) groupId += (int)(keyCol4[idx] * mult4);
                if (keyCount > 5) groupId += (int)(keyCol5[idx] * mult5);
                for (int k = 6; k < keyCount; k++) {
                    groupId += (int)(keyCols[k][idx] * keyMults[k]);
                }

                long val = distinctCol[idx];
                if (val == Long.MIN_VALUE) continue;

                if (groupValues[groupId] == null) {
                    int initialCap = 16;
                    groupValues[groupId] = new long[initialCap];
                    groupUsed[groupId] = new byte[initialCap];
                    groupCapacity[groupId] = initialCap;
                }

                int cap = groupCapacity[groupId];
                long[] values = groupValues[groupId];
                byte[] used = groupUsed[groupId];
                int mask = cap - 1;
                int hash = (int)((val * 0x9E3779B97F4A7C15L) >>> (64 - Integer.numberOfTrailingZeros(cap)));
                int slot = hash & mask;
                boolean insertedNew = false;

                while (true) {
                    if (used[slot] == 0) {
                        values[slot] = val;
                        used[slot] = 1;
                        distinctPerGroup[groupId]++;
                        insertedNew = true;
                        break;
                    } else if (values[slot] == val) {
                        break;
                    }
                    slot = (slot + 1) & mask;
                }

                // insertedNew limits the growth check to real insertions.
                if (insertedNew && distinctPerGroup[groupId] * 10 > cap * 7) {
                    int newCapacity = cap << 1;
                    int newMask = newCapacity - 1;
                    int newShift = 64 - Integer.numberOfTrailingZeros(newCapacity);
                    long[] newValues = new long[newCapacity];
                    byte[] newUsed = new byte[newCapacity];

                    for (int oldSlot = 0; oldSlot < cap; oldSlot++) {
                        if (used[oldSlot] != 0) {
                            long oldVal = values[oldSlot];
                            int newHash = (int)((oldVal * 0x9E3779B97F4A7C15L) >>> newShift);
                            int newSlot = newHash & newMask;
                            while (newUsed[newSlot] != 0) newSlot = (newSlot + 1) & newMask;
                            newValues[newSlot] = oldVal;
                            newUsed[newSlot] = 1;
                        }
                    }
                    groupValues[groupId] = newValues;
                    groupUsed[groupId] = newUsed;
                    groupCapacity[groupId] = newCapacity;
                }
            }
        }

        // Return group-based structure that can be merged correctly
        return new Object[] { groupValues, groupUsed, groupCapacity };
    }

    public static int getDoubleLanes() {
        return DOUBLE_LANES;
    }

    public static int getLongLanes() {
        return LONG_LANES;
    }

    // ==================== QUICKSELECT via PARTITIONING ====================

    public static double quickSelect(double[] data, int n, int k) {
        // Rearranges data[0, n) in place and returns the value that would sit at index k after
        // sorting, with k clamped into range. The seeded Random makes the pivot choices, and so
        // the final order of data, the same on every call.
        if (n == 0) return Double.NaN;
        if (n == 1) return data[0];

        // Clamp k to valid range [0, n-1]
        if (k < 0) k = 0;
        if (k >= n) k = n - 1;

        int left = 0;
        int right = n - 1;

        // Seeded random pivot
        Random rand = new Random(42);

        while (left < right) {
            // Randomly choose pivot from range [left..right]
            int pivotIdx = left + rand.nextInt(right - left + 1);
            double pivotValue = data[pivotIdx];

            // Move pivot to the front
            data[pivotIdx] = data[left];
            data[left] = pivotValue;

            // Two-pointer partition: i scans right past values below the pivot, j scans left past
            // values above it, and out-of-place pairs are swapped. The left scan needs the i <=
            // right bound; the right scan stops at data[left] at the latest, because that slot
            // holds the pivot.
            int i = left;
            int j = right + 1;

            while (true) {
                // Scan left side with predicate
                while (++i <= right && data[i] < pivotValue) {}
                // Scan right side with predicate
                while (data[--j] > pivotValue) {}
                if (i >= j) break;
                // Swap values
                double temp = data[i];
                data[i] = data[j];
                data[j] = temp;
            }
            // Swap left (pivot) to its final position
            data[left] = data[j];
            // The pivot moves to j. Everything left of j is at most the pivot and everything right
            // of it at least the pivot, so j is the pivot's sorted position within [left, right].
            data[j] = pivotValue;

            // Only the side containing k is searched further. When left meets right, that single
            // slot is the answer.
            if (j == k) return data[k];
            else if (j < k) left = j + 1;
            else right = j - 1;
        }
        return data[left];
    }

    // ==================== PERCENTILE ====================

    public static double percentile(double[] data, int n, double p) {
        if (n == 0) return Double.NaN;
        if (n == 1) return data[0];
        // Works on a copy, so data keeps its order.
        double[] work = new double[n];
        System.arraycopy(data, 0, work, 0, n);
        return percentileInPlace(work, n, p);
    }

    private static double percentileInPlace(double[] work, int n, double p) {
        if (n == 0) return Double.NaN;
        if (n == 1) return work[0];
        // Interpolates linearly between neighbouring ranks at position p * (n - 1). Example: n = 5
        // and p = 0.3 give pos 1.2, so for values {10, 20, 30, 40, 50} the result is 20 + 0.2 *
        // (30 - 20) = 22. p = 0.5 gives pos 2 and returns 30 directly.
        double pos = p * (n - 1);
        int lower = (int) Math.floor(pos);
        int upper = (int) Math.ceil(pos);
        if (lower == upper) return quickSelect(work, n, lower);
        double lowerVal = quickSelect(work, n, lower);
        double upperVal = Double.POSITIVE_INFINITY;
        // After the select, every position above lower holds a value no smaller than lowerVal, so
        // their minimum is the next rank and a second select is not needed.
        for (int i = lower + 1; i < n; i++) { if (work[i] < upperVal) upperVal = work[i]; }
        double frac = pos - lower;
        return lowerVal + frac * (upperVal - lowerVal);
    }

    public static double percentileFiltered(double[] data, long[] mask, int n, double p) {

        int count = 0;
        // Only mask entries equal to exactly 1 select a row, and NaN (null) rows are skipped, as in
        // groupPercentileDense. The first pass sizes the work array exactly.
        for (int i = 0; i < n; i++) if (mask[i] == 1 && !Double.isNaN(data[i])) count++;

        if (count == 0) return Double.NaN;

        double[] work = new double[count];
        int wi = 0;
        for (int i = 0; i < n; i++)
            if (mask[i] == 1 && !Double.isNaN(data[i])) work[wi++] = data[i];

        return percentileInPlace(work, count, p);
    }

    public static double percentileFilteredLong(long[] data, long[] mask, int n, double p) {

        int count = 0;
        // Long.MIN_VALUE (null) rows are skipped, as in groupPercentileDenseLong.
        for (int i = 0; i < n; i++) if (mask[i] == 1 && data[i] != Long.MIN_VALUE) count++;

        if (count == 0) return Double.NaN;

        double[] work = new double[count];
        int wi = 0;
        for (int i = 0; i < n; i++)
            if (mask[i] == 1 && data[i] != Long.MIN_VALUE) work[wi++] = data[i];

        return percentileInPlace(work, count, p);
    }

    public static double[] groupPercentileDense(
            long[] keyCol, double[] valCol, long[] mask, int rowCount,
            int numGroups, double p) {

        // Pass 1: count non-NaN values per group
        int[] counts = new int[numGroups];
        // Three passes: count the valid rows per group, scatter their values into one scratch
        // array laid out group by group, then take each group's percentile from its slice. Rows
        // with a mask other than 1, NaN values, or keys outside [0, numGroups) are ignored, and a
        // null mask selects every row.
        int totalValid = 0;
        for (int i = 0; i < rowCount; i++) {
            if (mask != null && mask[i] != 1) continue;
            if (Double.isNaN(valCol[i])) continue;
            int g = (int) keyCol[i];
            if (g < 0 || g >= numGroups) continue;
            counts[g]++;
            totalValid++;
        }

        // Build offsets array via prefix sum
        int[] offsets = new int[numGroups];
        // offsets[g] is where group g's slice starts. Example: counts {2, 0, 3} give offsets {0,
        // 2, 2}.
        int running = 0;
        for (int g = 0; g < numGroups; g++) {
            offsets[g] = running;
            running += counts[g];
        }

        // Pass 2: scatter values into contiguous array using a cursor copy of offsets
        double[] scratch = new double[totalValid];
        int[] cursors = new int[numGroups];
        // cursors is a moving copy, so offsets still marks each slice start in pass 3.
        System.arraycopy(offsets, 0, cursors, 0, numGroups);
        for (int i = 0; i < rowCount; i++) {
            if (mask != null && mask[i] != 1) continue;
            double v = valCol[i];
            if (Double.isNaN(v)) continue;
            int g = (int) keyCol[i];
            if (g < 0 || g >= numGroups) continue;
            scratch[cursors[g]++] = v;
        }

        // Pass 3: per-group in-place percentile on sub-ranges
        double[] results = new double[numGroups];
        for (int g = 0; g < numGroups; g++) {
            int m = counts[g];
            if (m == 0) {
                // Groups with no valid value get NaN, the null marker.
                results[g] = Double.NaN;
            } else {
                // Copy sub-range to a dedicated array, select, done
                double[] groupWork = new double[m];
                // The slice is copied because quickSelect reorders its input and works on an array
                // that starts at index 0.
                System.arraycopy(scratch, offsets[g], groupWork, 0, m);
                results[g] = percentileInPlace(groupWork, m, p);
            }
        }
        return results;
    }

    public static double[] groupPercentileDenseLong(
            long[] keyCol, long[] valCol, long[] mask, int rowCount,
            int numGroups, double p) {

        // Same three passes for a long column, skipping the Long.MIN_VALUE null marker. Values are
        // widened to double, so longs beyond 2^53 in magnitude can lose precision.
        int[] counts = new int[numGroups];
        int totalValid = 0;
        for (int i = 0; i < rowCount; i++) {
            if (mask != null && mask[i] != 1) continue;
            if (valCol[i] == Long.MIN_VALUE) continue;
            int g = (int) keyCol[i];
            if (g < 0 || g >= numGroups) continue;
            counts[g]++;
            totalValid++;
        }

        int[] offsets = new int[numGroups];
        int running = 0;
        for (int g = 0; g < numGroups; g++) {
            offsets[g] = running;
            running += counts[g];
        }

        double[] scratch = new double[totalValid];
        int[] cursors = new int[numGroups];
        System.arraycopy(offsets, 0, cursors, 0, numGroups);
        for (int i = 0; i < rowCount; i++) {
            if (mask != null && mask[i] != 1) continue;
            long v = valCol[i];
            if (v == Long.MIN_VALUE) continue;
            int g = (int) keyCol[i];
            if (g < 0 || g >= numGroups) continue;
            scratch[cursors[g]++] = v;
        }

        double[] results = new double[numGroups];
        for (int g = 0; g < numGroups; g++) {
            int m = counts[g];
            if (m == 0) {
                results[g] = Double.NaN;
            } else {
                double[] groupWork = new double[m];
                System.arraycopy(scratch, offsets[g], groupWork, 0, m);
                results[g] = percentileInPlace(groupWork, m, p);
            }
        }
        return results;
    }

}
