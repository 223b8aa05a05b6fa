package stratum.internal;
import java.util.Random;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;

/**
 * Column kernels over primitive arrays. Every row-range method reads rows [fromRow, toRow) of
 * columns the caller passes in, and assumes those columns are at least that long.
 */
public final class ColumnOps {

    static final int DOUBLE_LANES = DOUBLE_SPECIES.length();
    static final int LONG_LANES = LONG_SPECIES.length();

    // Parallelization
    static final ForkJoinPool POOL = new ForkJoinPool(Runtime.getRuntime().availableProcessors());
    /**
     * Volatile, so a new value set from one thread is seen by later calls on other threads. Inputs
     * with fewer rows than this stay on the calling thread.
     */
    static volatile int PARALLEL_THRESHOLD = 200_000; // tunable

    // ==================== FUSED FILTER + GROUP BY + COUNT DISTINCT (DENSE PATH) ====================

    private static int[] fusedFilterGroupCountDistinctDenseRange(
            int longPredCount, int[] longPredOps, long[][] longPredCols, long[] longPredLo, long[] longPredHi,
            int dblPredCount, int[] dblPredOps, double[][] dblPredCols, double[] dblPredLo, double[] dblPredHi,
            int keyCount, long[][] keyCols, long[] keyMults, long[] distinctCol,
            int fromRow, int toRow, int groupCount) {

        // Use open-addressing for each group
        long[][] groupValues = new long[groupCount][];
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

        // Per-group distinct count over rows [fromRow, toRow). Each group gets its own
        // open-addressing set, created only when a row first reaches that group. Groups never
        // reached keep a null table and a count of 0.
        for (int idx = fromRow; idx < toRow; idx++) {
            if (evaluatePredicates(longPredCount, longPredOps, longPredCols, longPredLo, longPredHi,
                    dblPredCount, dblPredOps, dblPredCols, dblPredLo, dblPredHi, idx)) {
                // Compute group ID using loop unrolling
                int groupId = (int)(keyCol0[idx] * mult0);
                // keyCol0 is read without a keyCount check, so keyCount must be at least 1. Each
                // term is cut to int before it is added, and the caller's multipliers must keep
                // the sum inside [0, groupCount).
                if (keyCount > 1) groupId += (int)(keyCol1[idx] * mult1);
                if (keyCount > 2) groupId += (int)(keyCol2[idx] * mult2);
                if (keyCount > 3) groupId += (int)(keyCol3[idx] * mult3);
                if (keyCount > 4) groupId += (int)(keyCol4[idx] * mult4);
                if (keyCount > 5) groupId += (int)(keyCol5[idx] * mult5);
                // Keys past the sixth are read through the arrays, without hoisting.
                for (int k = 6; k < keyCount; k++) {
                    groupId += (int)(keyCols[k][idx] * keyMults[k]);
                }

                long val = distinctCol[idx];
                // Rows whose value is Long.MIN_VALUE are not counted. This is checked before any
                // table is made, so a group reached only by such rows stays null.
                if (val == Long.MIN_VALUE) continue;

                // Open-addressing insertion
                if (groupValues[groupId] == null) {
                    // Initialize hash table for this group
                    int initialCap = 16;
                    // The capacity starts at a power of two and only ever doubles. The hash shift
                    // and mask below rely on that.
                    groupValues[groupId] = new long[initialCap];
                    groupUsed[groupId] = new byte[initialCap];
                    groupCapacity[groupId] = initialCap;
                }

                int cap = groupCapacity[groupId];
                long[] values = groupValues[groupId];
                byte[] used = groupUsed[groupId];
                int mask = cap - 1;
                // Multiplicative hash that keeps the top log2(cap) bits of the 64-bit product. For
                // cap 16, the shift is 60, which leaves 4 bits, so the slot falls in 0..15.
                int hash = (int)((val * 0x9E3779B97F4A7C15L) >>> (64 - Integer.numberOfTrailingZeros(cap)));
                int slot = hash & mask;

                // Linear probing. The load is kept at or below 70%, so a free slot always exists
                // and the loop ends.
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
                    // Grows when distinct * 10 > cap * 7. For cap 16, the 12th distinct value
                    // triggers it (120 > 112); 11 values do not (110).
                    int newCapacity = cap << 1;
                    int newMask = newCapacity - 1;
                    int newShift = 64 - Integer.numberOfTrailingZeros(newCapacity);
                    long[] newValues = new long[newCapacity];
                    byte[] newUsed = new byte[newCapacity];

                    // Slots depend on the capacity, so every value is rehashed into the larger
                    // table rather than copied by index.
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

        // groupSizes and distinctPerGroup are incremented together, so this is the distinct count
        // per group.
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

        // Below the threshold, the single-threaded dense path is used instead.
        if (rowCount < PARALLEL_THRESHOLD) {
            return fusedFilterGroupCountDistinctDense(longPredCount, longPredOps, longPredCols, longPredLo, longPredHi,
                    dblPredCount, dblPredOps, dblPredCols, dblPredLo, dblPredHi, keyCount, keyCols, keyMults,
                    distinctCol, rowCount, groupCount);
        }

        final int p = POOL.getParallelism();
        // Ceiling division gives each thread one contiguous row range. For 1,000,000 rows on 8
        // threads, chunk is 125,000.
        final int chunk = (rowCount + p - 1) / p;
        Future<Object[]>[] futures = new Future[p];

        for (int t = 0; t < p; t++) {
            final int f = t * chunk;
            final int tTo = Math.min(f + chunk, rowCount);
            // When chunk * t reaches rowCount, trailing threads get no range. Their slot stays
            // null, and the merge skips it.
            if (f >= rowCount) {
                futures[t] = null;
                continue;
            }

            // Tasks only read the shared input arrays. Each one builds and returns its own tables.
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

            // get() blocks until that task finishes, so results are merged in thread order.
            for (Future<Object[]> f : futures) {
                if (f == null) continue;
                Object[] res = f.get();
                long[][] groupVals = (long[][]) res[0];
                byte[][] groupUsed = (byte[][]) res[1];
                int[] groupCaps = (int[]) res[2];

                for (int g = 0; g < groupCount; g++) {
                    if (groupVals[g] == null) continue;

                    if (mergedGroupValues[g] == null) {
                        // The first table seen for a group is adopted without copying. Later
                        // merges then write into that task's arrays, which is only sound once the
                        // task is done.
                        mergedGroupValues[g] = groupVals[g];
                        mergedGroupUsed[g] = groupUsed[g];
                        mergedGroupCapacity[g] = groupCaps[g];
                        // Task results carry no counts, so the distinct count is rebuilt from the
                        // used flags.
                        int usedCount = 0;
                        byte[] used = groupUsed[g];
                        for (int s = 0; s < groupCaps[g]; s++) {
                            if (used[s] != 0) usedCount++;
                        }
                        mergedDistinct[g] = usedCount;
                    } else {
                        // Every value from another task goes through the same set. A value found
                        // in two chunks is counted once, not twice.
                        byte[] used = groupUsed[g];
                        long[] values = groupVals[g];
                        int cap = groupCaps[g];
                        for (int s = 0; s < cap; s++) {
                            if (used[s] != 0) {
                                long v = values[s];
                                // Read again for every value, because a resize below replaces the
                                // merged arrays and capacity for this group.
                                int cap2 = mergedGroupCapacity[g];
                                long[] mVals = mergedGroupValues[g];
                                byte[] mUsed = mergedGroupUsed[g];
                                int mask2 = cap2 - 1;
                                // Tables from different tasks can have different capacities, so
                                // the slot is recomputed for the merged capacity.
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

                                // Same 70% rule as the per-task tables. It is checked only after a
                                // new value is added.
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
            // Any failure or interrupt from a task reaches the caller as a RuntimeException with
            // the original as its cause.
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

        // Same filtering, grouping and hashing as the dense range method. It returns the raw
        // tables instead of counts, so sets from different row ranges can be unioned.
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
                // Long.MIN_VALUE rows are skipped here too, matching the other dense path.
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

                // Index 0 of the returned array holds the values, 1 the used flags and 2 the
                // capacities; the merge casts them in that order.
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
        // Returns the k-th smallest (0-based) of data[0..n-1] and reorders that range in place. An
        // empty input gives NaN.
        if (n == 0) return Double.NaN;
        if (n == 1) return data[0];

        // Clamp k to valid range [0, n-1]
        if (k < 0) k = 0;
        // An out-of-range k is clamped instead of failing. k = -3 acts as 0, and k = n acts as n -
        // 1.
        if (k >= n) k = n - 1;

        int left = 0;
        int right = n - 1;

        // Seeded random pivot
        java.util.Random rand = new java.util.Random(42);

        // The random generator is seeded with a fixed value, so the same input always partitions
        // the same way and gives the same order.
        while (left < right) {
            // Randomly choose pivot from range [left..right]
            int pivotIdx = left + rand.nextInt(right - left + 1);
            double pivotValue = data[pivotIdx];

            // Move pivot to the front
            data[pivotIdx] = data[left];
            data[left] = pivotValue;

            int i = left;
            // j starts one past the end, because the scan pre-decrements it.
            int j = right + 1;

            // The right-hand scan needs no lower bound: data[left] holds the pivot, which is not
            // greater than itself, so the scan stops there.
            partitionLoop:
            while (true) {
                // Scan left side with predicate
                while (++i <= right && data[i] < pivotValue) {}
                // Scan right side with predicate
                while (data[--j] > pivotValue) {}
                if (i >= j) break partitionLoop;
                // Swap values
                double temp = data[i];
                data[i] = data[j];
                data[j] = temp;
            }
            // Swap left (pivot) to its final position
            data[left] = data[j];
            // After this step, [left, j) holds values <= pivot and (j, right] holds values >=
            // pivot.
            data[j] = pivotValue;

            // Only the side that contains k is kept, so each pass narrows the range.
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
        // Works on a copy, so the caller's array keeps its order.
        double[] work = new double[n];
        System.arraycopy(data, 0, work, 0, n);
        return percentileInPlace(work, n, p);
    }

    private static double percentileInPlace(double[] work, int n, double p) {
        if (n == 0) return Double.NaN;
        if (n == 1) return work[0];
        // Linear interpolation between ranks. For n = 5 and p = 0.3, pos = 1.2, so the result is
        // rank1 + 0.2 * (rank2 - rank1).
        double pos = p * (n - 1);
        int lower = (int) Math.floor(pos);
        int upper = (int) Math.ceil(pos);
        if (lower == upper) return quickSelect(work, n, lower);
        double lowerVal = quickSelect(work, n, lower);
        double upperVal = Double.POSITIVE_INFINITY;
        // After selecting rank `lower`, every later element is >= it. The smallest of them is
        // therefore rank lower + 1, found without a second select.
        for (int i = lower + 1; i < n; i++) { if (work[i] < upperVal) upperVal = work[i]; }
        double frac = pos - lower;
        return lowerVal + frac * (upperVal - lowerVal);
    }

    public static double percentileFiltered(double[] data, long[] mask, int n, double p) {

        int count = 0;
        // Only mask entries equal to exactly 1 select a row. The first pass sizes the work array
        // exactly.
        for (int i = 0; i < n; i++) if (mask[i] == 1) count++;

        if (count == 0) return Double.NaN;

        double[] work = new double[count];
        int wi = 0;
        for (int i = 0; i < n; i++)
            if (mask[i] == 1) work[wi++] = data[i];

        return percentileInPlace(work, count, p);
    }

    public static double percentileFilteredLong(long[] data, long[] mask, int n, double p) {

        int count = 0;
        for (int i = 0; i < n; i++) if (mask[i] == 1) count++;

        if (count == 0) return Double.NaN;

        // Longs are widened to double. Magnitudes above 2^53 may round.
        double[] work = new double[count];
        int wi = 0;
        for (int i = 0; i < n; i++)
            if (mask[i] == 1) work[wi++] = data[i];

        return percentileInPlace(work, count, p);
    }

    public static double[] groupPercentileDense(
            long[] keyCol, double[] valCol, long[] mask, int rowCount,
            int numGroups, double p) {

        // Pass 1: count non-NaN values per group
        int[] counts = new int[numGroups];
        int totalValid = 0;
        // Rows are dropped when masked out, NaN, or keyed outside [0, numGroups). A null mask
        // keeps every row. Pass 2 must apply the same filters, or the cursors will not match the
        // counts.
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
        int running = 0;
        // Prefix sum gives each group its start in scratch. For counts [2, 0, 3], offsets are [0,
        // 2, 2].
        for (int g = 0; g < numGroups; g++) {
            offsets[g] = running;
            running += counts[g];
        }

        // Pass 2: scatter values into contiguous array using a cursor copy of offsets
        double[] scratch = new double[totalValid];
        int[] cursors = new int[numGroups];
        // Cursors advance while offsets stay fixed, so pass 3 can still find where each group
        // starts.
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
            // A group with no valid values returns NaN.
            if (m == 0) {
                results[g] = Double.NaN;
            } else {
                // Copy sub-range to a dedicated array, select, done
                double[] groupWork = new double[m];
                System.arraycopy(scratch, offsets[g], groupWork, 0, m);
                results[g] = percentileInPlace(groupWork, m, p);
            }
        }
        return results;
    }

    public static double[] groupPercentileDenseLong(
            long[] keyCol, long[] valCol, long[] mask, int rowCount,
            int numGroups, double p) {

        int[] counts = new int[numGroups];
        int totalValid = 0;
        for (int i = 0; i < rowCount; i++) {
            if (mask != null && mask[i] != 1) continue;
            // Long.MIN_VALUE values are excluded, as NaN is in the double version. Kept values are
            // widened to double.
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
