package stratum.internal;
import java.util.Arrays;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;

/**
 * Column operations for query execution.
 *
 * Key design:
 * - Fused kernels extract arrays once, then run tight loops over the data.
 * - Large scans (>= PARALLEL_THRESHOLD rows) are split across a work-stealing ForkJoinPool.
 * - Dense aggregate state is stored in a single double[] accumulator (per key: slot 2i = value, slot 2i+1 = count).
 */
public final class ColumnOps {

    /**
     * One pool is shared by all calls, with one worker per available processor.
     */
    static final ForkJoinPool POOL =
        new ForkJoinPool(Runtime.getRuntime().availableProcessors());

    /**
     * The field is volatile so a change made on one thread is seen by later calls on others. Below
     * this row count, work stays on the calling thread.
     */
    static volatile int PARALLEL_THRESHOLD = 200_000;

    // -----------------------------------------------------------------------
    // Fused: filter + group making (dense)
    // -----------------------------------------------------------------------

    /**
     * Fused scan → filter → COUNT-only group making with dense direct-index accumulation.
     * Output: double[maxKey][] where result[key][i*2 + 1] = count for each of the numCountAggs aggregates;
     * keys without rows stay null.
     */
    private static double[][] fusedFilterGroupCountDenseRange(
            int filterCount, int[] filterOps, long[][] filterColumns,
            long[] filterMins, long[] filterMaxs,
            int keyCount, int[] keyOps, double[][] keyColumns,
            double[] keyMins, double[] keyMaxs,
            int aggCount, long[][] aggColumns, long[] aggScales,
            int numCountAggs, int rowStart, int rowEnd, int maxKey) {
        // One long per dense key. Keys are expected in [0, maxKey).
        long[] counts = new long[maxKey];
        accumulateCountDenseRange(filterCount, filterOps, filterColumns, filterMins, filterMaxs,
                keyCount, keyOps, keyColumns, keyMins, keyMaxs,
                aggCount, aggColumns, aggScales, rowStart, rowEnd, counts);
        int aggWidth = numCountAggs * 2;
        double[][] result = new double[maxKey][];
        for (int key = 0; key < maxKey; key++) {
            if (counts[key] == 0L) continue;
            double[] acc = new double[aggWidth];
            for (int agg = 0; agg < numCountAggs; agg++)
                acc[agg * 2 + 1] = counts[key];
            result[key] = acc;
        }
        return result;
    }

    /**
     * Parallel COUNT-only dense group making.
     * Each worker uses long[maxKey] for primitive count-only accumulation.
     */
    public static double[][] fusedFilterGroupCountDenseParallel(
            int filterCount, int[] filterOps, long[][] filterColumns,
            long[] filterMins, long[] filterMaxs,
            int keyCount, int[] keyOps, double[][] keyColumns,
            double[] keyMins, double[] keyMaxs,
            int aggCount, long[][] aggColumns, long[] aggScales,
            int numCountAggs, int rowCount, int maxKey) {
        if (rowCount < PARALLEL_THRESHOLD) {
            return fusedFilterGroupCountDense(filterCount, filterOps, filterColumns, filterMins, filterMaxs,
                    keyCount, keyOps, keyColumns, keyMins, keyMaxs,
                    aggCount, aggColumns, aggScales, numCountAggs, rowCount, maxKey);
        }
        // The product is taken in long because maxKey * 8 overflows int once maxKey passes about
        // 268 million.
        int targetParallelism = Math.min(POOL.getParallelism(), effectiveGroupByThreads((long)maxKey * 8));
        if (targetParallelism <= 1) {
            return fusedFilterGroupCountDense(filterCount, filterOps, filterColumns, filterMins, filterMaxs,
                    keyCount, keyOps, keyColumns, keyMins, keyMaxs,
                    aggCount, aggColumns, aggScales, numCountAggs, rowCount, maxKey);
        }
        // This is ceiling division: 1_000_000 rows over 8 workers gives chunks of 125_000.
        // Rounding up can leave trailing chunks empty. With 5 rows and 4 workers the chunk is 2,
        // so worker 3 starts at 6 and gets no task.
        int chunkSize = (rowCount + targetParallelism - 1) / targetParallelism;
        Future<?>[] futures = new Future<?>[targetParallelism];
        for (int t = 0; t < targetParallelism; t++) {
            final int start = t * chunkSize;
            final int end = Math.min(start + chunkSize, rowCount);
            if (start >= rowCount) {
                futures[t] = null;
            } else {
                futures[t] = POOL.submit(() -> {
                    // Each worker counts into its own array, so no synchronization is needed. The
                    // sums are combined only after every worker finishes.
                    long[] localCounts = new long[maxKey];
                    // scan the chunk in blocks of 65536 rows
                    for (int bs = start; bs < end; bs += 65536) {
                        accumulateCountDenseRange(filterCount, filterOps, filterColumns, filterMins, filterMaxs,
                                keyCount, keyOps, keyColumns, keyMins, keyMaxs,
                                aggCount, aggColumns, aggScales,
                                bs, Math.min(bs + 65536, end), localCounts);
                    }
                    return localCounts;
                });
            }
        }
        long[] merged = new long[maxKey];
        try {
            // get() waits in submission order. Any worker exception, or an interrupt of the
            // waiting thread, is rethrown as a RuntimeException.
            for (Future<?> f : futures) {
                if (f == null) continue;
                long[] local = (long[]) f.get();
                for (int i = 0; i < maxKey; i++) merged[i] += local[i];
            }
        } catch (Exception e) {
            throw new RuntimeException("Parallel execution failed", e);
        }
        int aggWidth = numCountAggs * 2;
        double[][] result = new double[maxKey][];
        for (int key = 0; key < maxKey; key++) {
            // Keys with no rows stay null. Only the count slots (odd indexes) are filled and value
            // slots stay 0, so the count is repeated for every aggregate.
            if (merged[key] == 0L) continue;
            double[] acc = new double[aggWidth];
            for (int agg = 0; agg < numCountAggs; agg++)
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
        // The size is computed from 2n in long so n * 2 cannot overflow int. Masking with cap - 1
        // only works when cap is a power of two.
        int cap = nextPow2((int) Math.min((long) n * 2, Integer.MAX_VALUE - 8));
        int mask = cap - 1;
        long[] table = new long[cap];
        int[] heads  = new int[cap];
        int[] next   = new int[n];
        Arrays.fill(table, Long.MIN_VALUE + 1);
        Arrays.fill(heads, -1);
        Arrays.fill(next, -1);
        for (int i = 0; i < n; i++) {
            if (valid != null && valid[i] == 0) continue;
            long key = keys[i];
            // Null keys never enter the table, so a probe can never match them.
            if (key == Long.MIN_VALUE) continue;
            int h = hashSlot(key, cap) & mask;
            while (table[h] != Long.MIN_VALUE + 1 && table[h] != key) h = (h + 1) & mask;
            // A new key claims the slot. A repeated key pushes row i onto the front of that slot's
            // chain, so a chain lists rows from highest index to lowest.
            if (table[h] == Long.MIN_VALUE + 1) { table[h] = key; heads[h] = i; }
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
        int mask = cap - 1;
        int maxSize = pn;
        int[] pIdx = new int[maxSize];
        int[] bIdx = new int[maxSize];
        int cnt = 0;
        for (int pi = 0; pi < pn; pi++) {
            if (probeValid != null && probeValid[pi] == 0) continue;
            long probe = probeKeys[pi];
            if (probe == Long.MIN_VALUE) continue;
            int h = hashSlot(probe, cap) & mask;
            while (table[h] != Long.MIN_VALUE + 1) {
                if (table[h] == probe) {
                    for (int bi = heads[h]; bi >= 0; bi = next[bi]) {
                        // Output starts with room for pn pairs and doubles when a key matches
                        // several build rows. cnt, not the array length, is the number of pairs.
                        if (cnt >= maxSize) { maxSize *= 2; pIdx = Arrays.copyOf(pIdx, maxSize); bIdx = Arrays.copyOf(bIdx, maxSize); }
                        pIdx[cnt] = pi; bIdx[cnt] = bi; cnt++;
                    }
                    // A key occupies exactly one slot, so the search ends once its chain is read.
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
        int mask = cap - 1;
        int maxSize = pn;
        int[] pIdx = new int[maxSize];
        int[] bIdx = new int[maxSize];
        boolean[] matched = new boolean[bn];
        int cnt = 0;
        for (int pi = 0; pi < pn; pi++) {
            // Rows with a zero valid flag are dropped entirely rather than emitted as unmatched.
            // Null probe keys, by contrast, are emitted with build index -1.
            if (probeValid != null && probeValid[pi] == 0) continue;
            long probe = probeKeys[pi];
            boolean found = false;
            if (probe != Long.MIN_VALUE) {
                int h = hashSlot(probe, cap) & mask;
                while (table[h] != Long.MIN_VALUE + 1) {
                    if (table[h] == probe) {
                        for (int bi = heads[h]; bi >= 0; bi = next[bi]) {
                            if (cnt >= maxSize) { maxSize *= 2; pIdx = Arrays.copyOf(pIdx, maxSize); bIdx = Arrays.copyOf(bIdx, maxSize); }
                            // matched marks every build row joined at least once and is sized by
                            // bn.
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
        // A -1 build index from the left join becomes Long.MIN_VALUE, the null marker.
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

    private static double[] fusedJoinGroupAggregateDenseRange(
            long[] bTable, int[] bHeads, int[] bNext, int bCap,
            long[] pJoinKey, long[] pValid, int pn,
            int keyCount, long[][] bk, long[] ks,
            int aggCount, int[] ao, double[][] avc, int rowStart, int rowEnd, int maxKey) {
        int bmask = bCap - 1;
        // Each key owns stride = 2 * aggCount + 1 slots: a value and a count for each aggregate,
        // then the matched-row count last. With aggCount 2 and key 3, base is 15, aggregate 1 uses
        // slots 17 and 18, and the row count sits in slot 19.
        int stride = aggCount * 2 + 1;
        int cntIdx = aggCount * 2;
        double[] acc = new double[maxKey * stride];
        // Min and max slots start at +infinity and -infinity so the first value always replaces
        // them. Keys with no rows keep these values and are recognised by a zero row count.
        for (int i = 0; i < aggCount; i++) {
            if (ao[i] == 3) {
                for (int k = 0; k < maxKey; k++) acc[k * stride + i * 2] = Double.POSITIVE_INFINITY;
            } else if (ao[i] == 4) {
                for (int k = 0; k < maxKey; k++) acc[k * stride + i * 2] = Double.NEGATIVE_INFINITY;
            }
        }
        // The first six key columns and scales are hoisted into locals. Columns from index 6 on
        // are read through bk and ks in the loop further down.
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
            while (bTable[h] != Long.MIN_VALUE + 1) {
                if (bTable[h] == pjk) {
                    for (int bi = bHeads[h]; bi >= 0; bi = bNext[bi]) {
                        // Group keys come from the build row bi, while aggregate inputs
                        // (avc[i][pi]) come from the probe row. The dense index is the sum of key
                        // times scale. With scales {1, 10}, keys 4 and 2 give 4 + 20 = 24, which
                        // must stay below maxKey. Each term is cast to int on its own.
                        int key = (int)(bk0[bi] * s0);
                        if (keyCount > 1) key += (int)(bk1[bi] * s1);
                        if (keyCount > 2) key += (int)(bk2[bi] * s2);
                        if (keyCount > 3) key += (int)(bk3[bi] * s3);
                        if (keyCount > 4) key += (int)(bk4[bi] * s4);
                        if (keyCount > 5) key += (int)(bk5[bi] * s5);
                        for (int j = 6; j < keyCount; j++) key += (int)(bk[j][bi] * ks[j]);
                        // The assert only runs with -ea. Without it, an out-of-range key still
                        // throws ArrayIndexOutOfBoundsException on the acc write, because base
                        // plus any offset stays outside [0, maxKey * stride).
                        assert key >= 0 && key < maxKey : "Dense key out of range: " + key + " (maxKey=" + maxKey + ")";
                        int base = key * stride;
                        acc[base + cntIdx] += 1.0;
                        for (int i = 0; i < aggCount; i++) {
                            int j = base + i * 2;
                            // ops 0 and 1 add the value, 2 only counts, 3 keeps the minimum, 4 the maximum
                            switch (ao[i]) {
                                case 0: case 1: acc[j] += avc[i][pi]; acc[j + 1] += 1.0; break;
                                case 3: acc[j] = Math.min(acc[j], avc[i][pi]); acc[j + 1] += 1.0; break;
                                case 4: acc[j] = Math.max(acc[j], avc[i][pi]); acc[j + 1] += 1.0; break;
                                case 2: acc[j + 1] += 1.0; break;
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
        if (pn < PARALLEL_THRESHOLD)
            return fusedJoinGroupAggregateDense(bTable, bHeads, bNext, bCap, pJoinKey, pValid, pn,
                    keyCount, bk, ks, aggCount, ao, avc, maxKey);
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
        double[] merged = new double[maxKey * stride];
        // merged starts from the same identities as each worker's accumulator. A 0.0 start would
        // win every MIN over positive values.
        for (int i = 0; i < aggCount; i++) {
            if (ao[i] == 3) {
                for (int k = 0; k < maxKey; k++) merged[k * stride + i * 2] = Double.POSITIVE_INFINITY;
            } else if (ao[i] == 4) {
                for (int k = 0; k < maxKey; k++) merged[k * stride + i * 2] = Double.NEGATIVE_INFINITY;
            }
        }
        try {
            for (Future<?> f : futures) {
                if (f == null) continue;
                double[] threadAcc = (double[]) f.get();
                for (int key = 0; key < maxKey; key++) {
                    int base = key * stride;
                    // A worker with a zero row count for a key added nothing there, so skipping it
                    // leaves merged's identity values intact. Ops 0 to 2 add, 3 and 4 combine by
                    // min and max, and count slots are always added.
                    if (threadAcc[base + cntIdx] == 0.0) continue;
                    for (int i = 0; i < aggCount; i++) {
                        int j = base + i * 2;
                        switch (ao[i]) {
                            case 0: case 1: case 2: merged[j] += threadAcc[j]; break;
                            case 3: merged[j] = Math.min(merged[j], threadAcc[j]); break;
                            case 4: merged[j] = Math.max(merged[j], threadAcc[j]); break;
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

    public static long arrayMaxLong(long[] arr, int n) {
        // With n = 0 this returns Long.MIN_VALUE, the same value used as the null marker.
        long max = Long.MIN_VALUE;
        for (int i = 0; i < n; i++) { if (arr[i] > max) max = arr[i]; }
        return max;
    }

    public static long arrayMinLong(long[] arr, int n) {
        // With n = 0 this returns Long.MAX_VALUE. Long.MIN_VALUE null entries are compared like
        // any value, so a single null makes the result Long.MIN_VALUE.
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
        // Long subtraction wraps silently on overflow.
        for (int i = 0; i < n; i++) out[i] = arr[i] - sub;
        return out;
    }

    // -----------------------------------------------------------------------
    // Fused: COUNT(DISTINCT col) GROUP BY (dense)
    // -----------------------------------------------------------------------

    public static int[] fusedFilterGroupCountDistinctDense(
            int filterCount, int[] filterOps, long[][] filterColumns,
            long[] filterMins, long[] filterMaxs,
            int keyCount, int[] keyOps, double[][] keyColumns,
            double[] keyMins, double[] keyMaxs,
            int aggCount, long[][] aggColumns, long[] aggScales,
            long[] distinctColumn, int rowCount, int maxKey) {
        return fusedFilterGroupCountDistinctDenseRange(
            filterCount, filterOps, filterColumns, filterMins, filterMaxs,
            keyCount, keyOps, keyColumns, keyMins, keyMaxs,
            aggCount, aggColumns, aggScales, distinctColumn, 0, rowCount, maxKey);
    }

}
