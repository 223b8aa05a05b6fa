package stratum.internal;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;

import jdk.incubator.vector.DoubleVector;
import jdk.incubator.vector.LongVector;
import jdk.incubator.vector.VectorMask;
import jdk.incubator.vector.VectorOperators;
import jdk.incubator.vector.VectorSpecies;

/**
 * Stateless helpers for filtered, grouped aggregation over column arrays, vectorised with the
 * incubator Vector API and split across a private fork-join pool.
 */
public final class ColumnOps {

    // ---- SIMD Configuration ----

    static final VectorSpecies<Double> DOUBLE_SPECIES = DoubleVector.SPECIES_PREFERRED;
    /**
     * Both species are the preferred shape with 64-bit elements, so DOUBLE_LANES always equals
     * LONG_LANES. The vector loop relies on this when it loads both kinds of column at the same
     * index and copies one mask into the other.
     */
    static final int DOUBLE_LANES = DOUBLE_SPECIES.length();
    static final VectorSpecies<Long> LONG_SPECIES = LongVector.SPECIES_PREFERRED;
    static final int LONG_LANES = LONG_SPECIES.length();

    // ---- Thread Pool Configuration ----

    static final ForkJoinPool POOL = new ForkJoinPool(Runtime.getRuntime().availableProcessors());
    /**
     * Volatile so it can be retuned at run time. Each call reads it once, and row counts below it
     * never touch the pool.
     */
    static volatile int PARALLEL_THRESHOLD = 200_000;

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
            int aggMode,
            long[][] groupCols,
            long[] groupBase,
            int aggCount,
            int[] aggOps,
            double[][] valueA,
            double[][] valueB,
            int rowCount,
            int groupCount,
            boolean skipNaN) {

        // Small data: run sequentially.
        if (rowCount < PARALLEL_THRESHOLD) {
            return fusedFilterGroupAggregateDense(predCount, predOps, predLongCols, predLongLo, predLongHi,
                    dblPredCount, dblPredOps, dblPredCols, dblPredLo, dblPredHi,
                    aggMode, groupCols, groupBase, aggCount, aggOps, valueA, valueB,
                    rowCount, groupCount, skipNaN);
        }

        // Per-group slot layout: a value slot and a count slot for each aggregate, then one
        // trailing slot. For example, aggCount = 3 gives numAggs = 7, with pairs at 0/1, 2/3 and
        // 4/5 and padSlot = 6.
        int numAggs = 1 + aggCount * 2;
        int padSlot = aggCount * 2;
        int partialSize = groupCount * numAggs;
        int parallelism = POOL.getParallelism();

        // Thread count is limited by the size of the per-thread partial result.
        int threads = Math.min(parallelism, effectiveGroupByThreads((long) groupCount * numAggs * 8));
        // The argument is the partial's size in bytes, at 8 per double. With one thread or fewer,
        // a single sequential pass costs less than split-and-merge.
        if (threads <= 1) {
            return fusedFilterGroupAggregateDense(predCount, predOps, predLongCols, predLongLo, predLongHi,
                    dblPredCount, dblPredOps, dblPredCols, dblPredLo, dblPredHi,
                    aggMode, groupCols, groupBase, aggCount, aggOps, valueA, valueB,
                    rowCount, groupCount, skipNaN);
        }

        // Each thread processes a contiguous slice of rows using its own partial result.
        int chunkSize = (rowCount + threads - 1) / threads;

        Future<double[]>[] futures = new Future[threads];

        // Small partials (under 64 KB): threads work in 65536-row blocks and merge each block.
        boolean singleBlock = (long) groupCount * numAggs * 8L < 65536L;

        // Ceiling division gives each slice chunkSize rows and the last slice the remainder. For
        // example, 1_000_000 rows over 3 threads gives 333_334, 333_334 and 333_332. A slice that
        // would start past the end gets a null future, which the collect loop skips.
        for (int t = 0; t < threads; t++) {
            final int fStart = t * chunkSize;
            final int fEnd = Math.min(fStart + chunkSize, rowCount);
            if (fStart >= rowCount) {
                futures[t] = null;
                continue;
            }
            // Every task returns its own newly built array, so no task writes shared state while
            // scanning.
            futures[t] = POOL.submit(() -> {
                if (singleBlock) {
                    double[] partial = fusedFilterGroupAggregateDenseRange(
                            predCount, predOps, predLongCols, predLongLo, predLongHi,
                            dblPredCount, dblPredOps, dblPredCols, dblPredLo, dblPredHi,
                            aggMode, groupCols, groupBase, aggCount, aggOps, valueA, valueB,
                            fStart, Math.min(fStart + 65536, fEnd), groupCount, skipNaN);
                    // Each extra 65536-row block is aggregated into a fresh array and folded into
                    // the first block's result, using the same slot rules as the final merge.
                    for (int block = fStart + 65536; block < fEnd; block += 65536) {
                        int end = Math.min(block + 65536, fEnd);
                        double[] blk = fusedFilterGroupAggregateDenseRange(
                                predCount, predOps, predLongCols, predLongLo, predLongHi,
                                dblPredCount, dblPredOps, dblPredCols, dblPredLo, dblPredHi,
                                aggMode, groupCols, groupBase, aggCount, aggOps, valueA, valueB,
                                block, end, groupCount, skipNaN);
                        for (int g = 0; g < groupCount; g++) {
                            int gOff = g * numAggs;
                            for (int a = 0; a < aggCount; a++) {
                                int i = gOff + a * 2;
                                switch (aggOps[a]) {
                                    case 0: case 1: case 2: partial[i] += blk[i]; break;
                                    // MIN/MAX only take a block's value when that block counted
                                    // rows for this aggregate. If the running partial has counted
                                    // none yet, its value slot is not a real minimum or maximum,
                                    // so the block's value replaces it outright. MAX below follows
                                    // the same rule.
                                    case 3: if (blk[i+1] > 0) partial[i] = partial[i+1] > 0 ? Math.min(partial[i], blk[i]) : blk[i]; break;
                                    case 4: if (blk[i+1] > 0) partial[i] = partial[i+1] > 0 ? Math.max(partial[i], blk[i]) : blk[i]; break;
                                }
                                // The count slot is summed for every op, after the value merge,
                                // because that merge reads both counts before they change.
                                partial[i+1] += blk[i+1];
                            }
                            // The trailing per-group slot is always additive.
                            partial[gOff + padSlot] += blk[gOff + padSlot];
                        }
                    }
                    return partial;
                }
                // Larger partials: aggregate the whole slice in one pass.
                return fusedFilterGroupAggregateDenseRange(
                        predCount, predOps, predLongCols, predLongLo, predLongHi,
                        dblPredCount, dblPredOps, dblPredCols, dblPredLo, dblPredHi,
                        aggMode, groupCols, groupBase, aggCount, aggOps, valueA, valueB,
                        fStart, fEnd, groupCount, skipNaN);
            });
        }

        // Pairwise tree merge of the per-thread partials.
        try {
            // One MIN or MAX aggregate forces the slot-aware merge for the whole array, since a
            // blind element-wise sum would corrupt its value slots.
            boolean hasMinMax = false;
            for (int a = 0; a < aggCount; a++) {
                if (aggOps[a] == 3 || aggOps[a] == 4) { hasMinMax = true; break; }
            }
            // Collect partials, then merge in rounds
            double[][] partials = new double[threads][];
            int activeThreads = 0;
            for (Future<double[]> f : futures) {
                // Partials are packed to the front in thread order, so merge pairs are always
                // adjacent indices.
                if (f != null) partials[activeThreads++] = f.get();
            }
            // Reached only when no slice had rows. It returns an all-zero result of the full
            // group-by-slot size.
            if (activeThreads == 0) return new double[partialSize];
            // Effectively final copies so the merge lambdas can capture them.
            final boolean hasMinMaxMerge = hasMinMax;
            final int mergeSize = partialSize;

            // Each round merges index pairs (2i, 2i+1) into slot i, halving the active count until
            // one partial remains. For example, 5 partials become 3, then 2, then 1. Writing slot
            // i is safe because i never exceeds 2i, so no unread pair is overwritten.
            while (activeThreads > 1) {
                int half = activeThreads / 2;
                int extra = activeThreads % 2;
                // Parallel merge is only worth it with at least two pairs, and only when every
                // slot is additive.
                if (half > 1 && !hasMinMaxMerge) {
                    // Parallel merge: submit half the merges to the pool
                    Future<double[]>[] mergeFutures = new Future[half];
                    for (int i = 0; i < half; i++) {
                        final double[] left = partials[i * 2];
                        final double[] right = partials[i * 2 + 1];
                        // Merges into the left array in place and returns it. The right array is
                        // not used again.
                        mergeFutures[i] = POOL.submit(() -> {
                            for (int j = 0; j < mergeSize; j++) left[j] += right[j];
                            return left;
                        });
                    }
                    for (int i = 0; i < half; i++) {
                        partials[i] = mergeFutures[i].get();
                    }
                } else {
                    // Local merge (hasMinMax requires slot-aware logic)
                    for (int i = 0; i < half; i++) {
                        // Sequential path: one pair, or MIN/MAX present. Left is mutated in place,
                        // as in the parallel path.
                        double[] left = partials[i * 2];
                        double[] right = partials[i * 2 + 1];
                        if (!hasMinMaxMerge) {
                            for (int j = 0; j < mergeSize; j++) left[j] += right[j];
                        } else {
                            for (int g = 0; g < groupCount; g++) {
                                int go = g * numAggs;
                                for (int a = 0; a < aggCount; a++) {
                                    int s = go + a * 2;
                                    switch (aggOps[a]) {
                                        case 0: case 1: case 2: left[s] += right[s]; break;
                                        case 3:
                                            if (right[s+1] > 0)
                                                left[s] = left[s+1] > 0 ? Math.min(left[s], right[s]) : right[s];
                                            break;
                                        case 4:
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
                    // The odd last partial moves to slot half. Every index it could overwrite was
                    // already read this round.
                    partials[half] = partials[activeThreads - 1];
                }
                activeThreads = half + extra;
            }
            return partials[0];
        } catch (Exception e) {
            // Wraps interruption and task failure from Future.get, keeping the cause.
            throw new RuntimeException("Parallel execution failed", e);
        }
    }

    /**
     * Scans rows [start, end) and returns {accumulator, matchCount}. aggMode selects the
     * aggregate: 0 is the sum of valueA*valueB, 1 the sum of valueA, 2 a count only, 3 a minimum
     * and 4 a maximum. With no matches, MIN returns +∞ and MAX returns −∞, so callers must check
     * the count.
     */
    private static double[] fusedSimdUnrolledRange(
            int predCount, int[] predOps, long[][] predLongCols, long[] predLongLo, long[] predLongHi,
            int dblPredCount, int[] dblPredOps, double[][] dblPredCols, double[] dblPredLo, double[] dblPredHi,
            int aggMode, double[] valueA, double[] valueB,
            int start, int end, boolean skipNaN) {

        int count = end - start;
        double sum = 0.0;
        int matchCount = 0;
        // Rounds the range down to whole vectors. For example, start 100, end 1103 and 4 lanes
        // give vectorEnd 1100, leaving rows 1100 to 1102 for the scalar tail.
        int vectorEnd = start + (count - (count % LONG_LANES));

        // The vector loop unrolls at most four long and four double predicates. Their columns, ops
        // and broadcast bounds are hoisted out of the loop.
        int longCount = predCount;
        long[] lc0 = longCount > 0 ? predLongCols[0] : null;
        long[] lc1 = longCount > 1 ? predLongCols[1] : null;
        long[] lc2 = longCount > 2 ? predLongCols[2] : null;
        long[] lc3 = longCount > 3 ? predLongCols[3] : null;
        double[] dc0 = dblPredCount > 0 ? dblPredCols[0] : null;
        double[] dc1 = dblPredCount > 1 ? dblPredCols[1] : null;
        double[] dc2 = dblPredCount > 2 ? dblPredCols[2] : null;
        double[] dc3 = dblPredCount > 3 ? dblPredCols[3] : null;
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
        // Seeding lanes with the identity for each mode means lanes that never match cannot affect
        // the final reduction.
        if (aggMode == 3) {
            vAcc = DoubleVector.broadcast(DOUBLE_SPECIES, Double.POSITIVE_INFINITY);
            minInit = Double.POSITIVE_INFINITY;
        } else if (aggMode == 4) {
            vAcc = DoubleVector.broadcast(DOUBLE_SPECIES, Double.NEGATIVE_INFINITY);
            maxInit = Double.NEGATIVE_INFINITY;
        } else {
            vAcc = DoubleVector.zero(DOUBLE_SPECIES);
        }

        // Reusable boolean array for converting the long mask into a double mask.
        // Avoids per-iteration allocation in the mask bridge.
        boolean[] promBuf = new boolean[DOUBLE_LANES];

        // Each early continue skips loading any further columns once no lane in the block
        // survives.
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

            // A pure count with no double predicates needs neither the mask bridge nor any value
            // loads.
            if (dblPredCount <= 0 && aggMode == 2) {
                matchCount += combined.trueCount();
                continue;
            }

            // Mask bridge: copy the long mask lane by lane into a double mask.
            VectorMask<Double> vm;
            if (longCount == 0) {
                vm = DOUBLE_SPECIES.maskAll(true);
            } else {
                // Lane-by-lane copy into a reused array. This works because both species have the
                // same lane count.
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
                if (aggMode == 0) {
                    var vA = DoubleVector.fromArray(DOUBLE_SPECIES, valueA, i);
                    var vB = DoubleVector.fromArray(DOUBLE_SPECIES, valueB, i);
                    if (skipNaN) {
                        // With skipNaN, rows where either factor is NaN are dropped from the sum
                        // and from matchCount alike.
                        vm = vm.andNot(vA.test(VectorOperators.IS_NAN))
                               .andNot(vB.test(VectorOperators.IS_NAN));
                    }
                    vAcc = vAcc.add(vA.mul(vB), vm);
                    matchCount += vm.trueCount();
                } else if (aggMode == 1) {
                    var vA = DoubleVector.fromArray(DOUBLE_SPECIES, valueA, i);
                    if (skipNaN) {
                        vm = vm.andNot(vA.test(VectorOperators.IS_NAN));
                    }
                    vAcc = vAcc.add(vA, vm);
                    matchCount += vm.trueCount();
                } else if (aggMode == 3) {
                    var vA = DoubleVector.fromArray(DOUBLE_SPECIES, valueA, i);
                    if (skipNaN) {
                        vm = vm.andNot(vA.test(VectorOperators.IS_NAN));
                    }
                    // Masked-off lanes are replaced by the identity before the lane-wise min.
                    // Without skipNaN, a NaN in a matched lane propagates through min here and
                    // through Math.min in the tail. The same holds for max below.
                    vAcc = vAcc.min(DoubleVector.broadcast(DOUBLE_SPECIES, Double.POSITIVE_INFINITY).blend(vA, vm));
                    matchCount += vm.trueCount();
                } else if (aggMode == 4) {
                    var vA = DoubleVector.fromArray(DOUBLE_SPECIES, valueA, i);
                    if (skipNaN) {
                        vm = vm.andNot(vA.test(VectorOperators.IS_NAN));
                    }
                    vAcc = vAcc.max(DoubleVector.broadcast(DOUBLE_SPECIES, Double.NEGATIVE_INFINITY).blend(vA, vm));
                    matchCount += vm.trueCount();
                } else {
                    matchCount += vm.trueCount();
                }
            }
        }

        // Reduce the SIMD accumulator into a scalar for the scalar tail.
        double scalarAcc;
        // The tail continues from this scalar, so MIN and MAX must reduce with their own operator,
        // not ADD.
        if (aggMode == 3) {
            scalarAcc = vAcc.reduceLanes(VectorOperators.MIN);
        } else if (aggMode == 4) {
            scalarAcc = vAcc.reduceLanes(VectorOperators.MAX);
        } else {
            scalarAcc = vAcc.reduceLanes(VectorOperators.ADD);
        }

        // The tail uses the general per-row predicate check for the remainder rows.
        for (int i = vectorEnd; i < end; i++) {
            if (evaluatePredicates(predCount, predOps, predLongCols, predLongLo, predLongHi,
                    dblPredCount, dblPredOps, dblPredCols, dblPredLo, dblPredHi, i)) {
                if (aggMode == 2) {
                    matchCount++;
                } else {
                    double va = valueA[i];
                    // va == va is false only for NaN.
                    if (!skipNaN || va == va) {
                        if (aggMode == 0) {
                            double vb = valueB[i];
                            if (!skipNaN || vb == vb) {
                                scalarAcc += va * vb;
                                matchCount++;
                            }
                        } else if (aggMode == 1) {
                            scalarAcc += va;
                            matchCount++;
                        } else if (aggMode == 3) {
                            scalarAcc = Math.min(scalarAcc, va);
                            matchCount++;
                        } else if (aggMode == 4) {
                            scalarAcc = Math.max(scalarAcc, va);
                            matchCount++;
                        }
                    }
                }
            }
        }

        // The count is stored as a double so the value and the count fit in one array.
        return new double[]{scalarAcc, (double) matchCount};
    }

}
