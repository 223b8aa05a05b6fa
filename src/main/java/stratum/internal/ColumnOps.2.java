package stratum.internal;
import java.util.Arrays;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;

public final class ColumnOps {

  // ============================================================================
  // Constants for fused group-aggregate / join-group-aggregate
  // ============================================================================
  static final ForkJoinPool POOL = new ForkJoinPool(
      Runtime.getRuntime().availableProcessors());

  // Parallel dispatch threshold (rows).
  static volatile int PARALLEL_THRESHOLD = 200_000;

  // ============================================================================
  // Flat open-addressing aggregator — stores all state in flat arrays.
  // Empty slots hold the sentinel key -2401053088876216593L.
  // Aggregator ops: 0, 1, 2 sum; 3 min; 4 max.
  // ============================================================================

  /** Compact a flat hash table, removing empty slots. */
  private static Object[] compactFlatHashTable(long[] keyTable, double[] aggTable,
      int capacity, int size, int aggStride) {
    long[] resultKeys = new long[size];
    double[] resultAggs = new double[size * aggStride];
    int resultIdx = 0;
    for (int s = 0; s < capacity; s++) {
      // size must equal the number of non-sentinel slots, or resultKeys overflows or ends short.
      if (keyTable[s] != -2401053088876216593L) {
        resultKeys[resultIdx] = keyTable[s];
        // Each group occupies aggStride = aggCount * 2 doubles: for aggregate ai, the value sits
        // at ai*2 and its count at ai*2+1.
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
    // dstCap must be a power of two for this mask. Probing is linear and wraps around.
    int mask = dstCap - 1;
    for (int si = 0; si < srcCap; si++) {
      if (srcK[si] == -2401053088876216593L) continue;
      long key = srcK[si];
      int slot = hashSlot(key, dstCap) & mask;
      while (dstK[slot] != -2401053088876216593L && dstK[slot] != key) slot = (slot + 1) & mask;
      int sb = slot * aggStride;
      int ssb = si * aggStride;
      if (dstK[slot] == -2401053088876216593L) {
        dstK[slot] = key;
        System.arraycopy(srcS, ssb, dstS, sb, aggStride);
        dstSize++;
        // Grow once the load exceeds 7/10. For example, at cap 16 a 12th key gives 120 > 112, so
        // the table grows to 32. The new key has already been copied into slot sb, so the rehash
        // carries it along.
        if (dstSize * 10 > dstCap * 7) {
          int newCap = dstCap << 1;
          int newMask = newCap - 1;
          long[] newK = new long[newCap];
          double[] newS = new double[newCap * aggStride];
          Arrays.fill(newK, -2401053088876216593L);
          for (int ai = 0; ai < aggCount; ai++) {
            // Fresh slots start at +infinity for min and -infinity for max, so an empty slot holds
            // the identity for its op. Count slots stay 0.
            if (aggOps[ai] == 3) for (int ss = 0; ss < newCap; ss++)
              newS[ss * aggStride + ai * 2] = Double.POSITIVE_INFINITY;
            else if (aggOps[ai] == 4) for (int ss = 0; ss < newCap; ss++)
              newS[ss * aggStride + ai * 2] = Double.NEGATIVE_INFINITY;
          }
          for (int os = 0; os < dstCap; os++)
            if (dstK[os] != -2401053088876216593L) {
              int ns = hashSlot(dstK[os], newCap) & newMask;
              while (newK[ns] != -2401053088876216593L) ns = (ns + 1) & newMask;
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
            case 0, 1, 2 -> dstS[sb + off] += srcS[ssb + off];
            case 3 -> dstS[sb + off] = Math.min(dstS[sb + off], srcS[ssb + off]);
            case 4 -> dstS[sb + off] = Math.max(dstS[sb + off], srcS[ssb + off]);
          }
          // The count half is summed for every op, including min and max.
          dstS[sb + off + 1] += srcS[ssb + off + 1];
        }
      }
    }
    // dstK and dstS may have been replaced by a grown table, so callers must take the arrays from
    // this result. Otherwise dst is updated in place.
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

    // The whole range runs as one chunk, and meta holds {size, cap, stride}.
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

    if (rowCount < PARALLEL_THRESHOLD) {
      return fusedFilterGroupAggregate(
          numLongFilters, longFilterOps, longFilterCols, longFilterLo, longFilterHi,
          numDoubleFilters, doubleFilterOps, doubleFilterCols, doubleFilterLo, doubleFilterHi,
          numKeys, keyCols, keyMul, aggCount, aggOps, aggData, aggAux, rowCount);
    }

    // At least 2 chunks and about one per 65,536 rows, capped by the pool. For example, 200,000
    // rows on 8 workers gives 3.
    int parallelism = Math.max(Math.min(POOL.getParallelism(), rowCount / 65536), 2);
    int chunkSize = (rowCount + parallelism - 1) / parallelism;
    int aggStride = aggCount * 2;
    // Per-chunk groups hint for the initial table capacity.
    final int chunkGroupsHint = Math.max(16, chunkSize / 4);

    @SuppressWarnings("unchecked")
    Future<Object[]>[] futures = new Future[parallelism];
    for (int t = 0; t < parallelism; t++) {
      final int start = t * chunkSize;
      final int end = Math.min(start + chunkSize, rowCount);
      // Ceil division can leave trailing chunks empty. For example, 5 rows in 4 chunks gives
      // chunkSize 2, and chunk 3 starts at 6.
      if (start >= rowCount) { futures[t] = null; continue; }
      futures[t] = POOL.submit(() -> groupAggregateHashRange(
          numLongFilters, longFilterOps, longFilterCols, longFilterLo, longFilterHi,
          numDoubleFilters, doubleFilterOps, doubleFilterCols, doubleFilterLo, doubleFilterHi,
          numKeys, keyCols, keyMul, aggCount, aggOps, aggData, aggAux,
          start, end, chunkGroupsHint));
    }

    try {
      int count = 0;
      @SuppressWarnings("unchecked")
      Object[][] partialResults = new Object[parallelism][];
      for (int t = 0; t < parallelism; t++) {
        if (futures[t] != null) partialResults[count++] = futures[t].get();
      }
      if (count == 0) return new Object[]{new long[0], new double[0][]};

      // Pairwise tree merge
      while (count > 1) {
        // Pairs (0,1), (2,3)… merge, and result m goes to slot m. An odd last entry moves down to
        // numMerges. For example, 5 partials become 3, then 2, then 1.
        final int numMerges = count / 2;
        final int remaining = count % 2;
        // A single pair is merged on the calling thread, as there is nothing to run alongside it.
        if (numMerges > 1) {
          @SuppressWarnings("unchecked")
          Future<Object[]>[] merges = new Future[numMerges];
          for (int m = 0; m < numMerges; m++) {
            final int ai = m * 2;
            final int bi = m * 2 + 1;
            // The tables are captured before any slot is overwritten below, because slot m is
            // reused for merge results.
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
          // Merge results are stored only after submission, and slot m never exceeds 2m, so no
          // pending input is overwritten.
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
        // count - 1 is at least numMerges, so this only moves the odd table down.
        if (remaining > 0) partialResults[numMerges] = partialResults[count - 1];
        count = numMerges + remaining;
      }

      // Compact final result with stride support
      long[] resultKeys = (long[]) partialResults[0][0];
      double[] resultAggs = (double[]) partialResults[0][1];
      int[] resultMeta = (int[]) partialResults[0][2];
      int resultSize = resultMeta[0];
      int resultCap = resultMeta[1];
      return compactFlatHashTable(resultKeys, resultAggs, resultCap, resultSize, aggStride);

    } catch (Exception e) {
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
    // The result must be a power of two for the mask and the shift. For 1,000,000 rows: ceil gives
    // 20, minus 1 gives 19, highestOneBit<<1 gives 32, and the floor raises it to 256. For
    // 20,000,000 rows: 399 becomes 512.
    return Math.min(Math.max(256, Integer.highestOneBit(chunks) << 1), 4096);
  }

  /** Helper: scatter rows from multiple chunks to output arrays (sequential fallback). */
  private static void scatterToPartitions(
      int[][] qualRows, short[][] qualPartIds, int numChunks,
      long[] allKeys, double[][] aggData, double[][] aggAux,
      int[] aggOps, int aggCount,
      long[] qualKeys, double[][] qualAggData, double[][] qualAggAux,
      int[] partOffsets) {
    for (int t = 0; t < numChunks; t++) {
      int[] myRows = qualRows[t];
      short[] myParts = qualPartIds[t];
      int qualCount = myRows.length;
      for (int i = 0; i < qualCount; i++) {
        int row = myRows[i];
        // Keeps the id non-negative should it ever exceed Short.MAX_VALUE.
        int part = myParts[i] & 0xFFFF; // unsigned short
        // Advances the caller's offsets in place. Chunks are visited in order, so rows land in the
        // same order as the parallel scatter.
        int pos = partOffsets[part]++;

        qualKeys[pos] = allKeys[row];

        for (int ai = 0; ai < aggCount; ai++) {
          // Op 0 needs both columns and op 2 reads no input column. Every other op copies only
          // aggData.
          if (aggOps[ai] == 0) {
            qualAggData[ai][pos] = aggData[ai][row];
            qualAggAux[ai][pos] = aggAux[ai][row];
          } else if (aggOps[ai] != 2) {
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

    // Below 200,000 rows the single hash table path is used.
    if (rowCount < 200000) {
      return fusedFilterGroupAggregate(
          numLongFilters, longFilterOps, longFilterCols, longFilterLo, longFilterHi,
          numDoubleFilters, doubleFilterOps, doubleFilterCols, doubleFilterLo, doubleFilterHi,
          numKeys, keyCols, keyMul, aggCount, aggOps, aggData, aggAux, rowCount);
    }

    final int aggStride = aggCount * 2;
    // Cap parallelism by rowCount to avoid over-splitting for small datasets.
    final int parallelism = rowCount < PARALLEL_THRESHOLD ? 1
        : Math.max(Math.min(POOL.getParallelism(), rowCount / 65536), 2);

    // The first six key columns and multipliers are hoisted into locals. Any further keys are read
    // through keyCols in the loop below.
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
    // shift keeps log2(numParts) top bits. For example, 256 partitions give a shift of 56 and the
    // top 8 bits.
    final int shift = 64 - Integer.numberOfTrailingZeros(numParts);
    final int chunkSize = (rowCount + parallelism - 1) / parallelism;

    @SuppressWarnings("unchecked")
    Future<Object[]>[] phase1Futures = new Future[parallelism];
    final long[] allKeys = new long[rowCount];

    for (int t = 0; t < parallelism; t++) {
      final int start = t * chunkSize;
      final int end = Math.min(start + chunkSize, rowCount);
      if (start >= rowCount) { phase1Futures[t] = null; continue; }
      phase1Futures[t] = POOL.submit(() -> {
        int[] myRows = new int[end - start];
        short[] myPartIds = new short[end - start];
        int count = 0;

        for (int row = start; row < end; row++) {
          if (!evaluatePredicates(
              numLongFilters, longFilterOps, longFilterCols, longFilterLo, longFilterHi,
              numDoubleFilters, doubleFilterOps, doubleFilterCols, doubleFilterLo, doubleFilterHi,
              row)) continue;

          // numKeys must be at least 1, because kc0 is null otherwise. The composite sum wraps on
          // long overflow.
          long hk = kc0[row] * km0;
          if (numKeys > 1) hk += kc1[row] * km1;
          if (numKeys > 2) hk += kc2[row] * km2;
          if (numKeys > 3) hk += kc3[row] * km3;
          if (numKeys > 4) hk += kc4[row] * km4;
          if (numKeys > 5) hk += kc5[row] * km5;
          for (int k = 6; k < numKeys; k++) hk += keyCols[k][row] * keyMul[k];
          long key = safeKey(hk);
          // Each task writes only rows in its own chunk. Future.get() makes these writes visible
          // to the scatter tasks. Rows failing the filters keep 0 and are never read.
          allKeys[row] = key;

          myRows[count] = row;
          // Use high bits of the multiplicative hash for partition assignment
          long hash = key * 5871781006564002453L;
          // The unsigned shift leaves a value in [0, numParts). numParts is at most 4096, so the
          // short cast keeps it exact.
          int hb = (int)(hash >>> shift);
          myPartIds[count] = (short)(hb & partitionMask);
          count++;
        }

        // Trims to qualifying rows, and the part ids stay aligned with the rows by index.
        return new Object[]{
            java.util.Arrays.copyOf(myRows, count),
            java.util.Arrays.copyOf(myPartIds, count)
        };
      });
    }

    // Count qualifying rows per partition, per chunk and in total
    int[][] qualRows = new int[parallelism][];
    short[][] qualPartIds = new short[parallelism][];
    // Per-chunk counts per partition, needed to give each chunk its own write range.
    int[][] localCounts = new int[parallelism][numParts];
    int totalQual = 0;
    int[] partCounts = new int[numParts];

    try {
      for (int t = 0; t < parallelism; t++) {
        if (phase1Futures[t] == null) { qualRows[t] = new int[0]; qualPartIds[t] = new short[0]; continue; }
        Object[] res = (Object[]) phase1Futures[t].get();
        qualRows[t] = (int[]) res[0];
        qualPartIds[t] = (short[]) res[1];
        int qualCount = qualRows[t].length;
        totalQual += qualCount;
        short[] pids = qualPartIds[t];
        int[] lc = localCounts[t];
        for (int i = 0; i < qualCount; i++) lc[pids[i] & 0xFFFF]++;
        for (int p = 0; p < numParts; p++) partCounts[p] += lc[p];
      }
    } catch (Exception e) { throw new RuntimeException("Phase 1 failed", e); }

    // With no qualifying rows, return empty keys and aggregates.
    if (totalQual == 0) return new Object[]{new long[0], new double[0]};

    int[] partOffsets = new int[numParts + 1];
    // Prefix sums so that partition p spans [partOffsets[p], partOffsets[p+1]). For example,
    // counts {3,0,2} give {0,3,3,5}.
    for (int p = 0; p < numParts; p++) partOffsets[p + 1] = partOffsets[p] + partCounts[p];

    // Within partition p, chunk t writes right after chunks 0..t-1. For example, if p starts at 3,
    // chunk 0 holds 2 of its rows and chunk 1 holds 1, then chunk 0 writes 3..4 and chunk 1 writes
    // 5. The ranges are disjoint, so scatter tasks need no locking, and the layout matches the
    // sequential scatter.
    int[][] writeOffsets = new int[parallelism][numParts];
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
    for (int ai = 0; ai < aggCount; ai++) {
      qualAggData[ai] = new double[totalQual];
      // Aux columns exist only for op 0, and the other entries stay null.
      if (aggOps[ai] == 0) qualAggAux[ai] = new double[totalQual];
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
          // A per-task copy, so the cursor advances without touching writeOffsets.
          int[] localWo = java.util.Arrays.copyOf(wo, numParts);
          for (int i = 0; i < qc; i++) {
            int row = myRows[i];
            int part = myParts[i] & 0xFFFF; // unsigned
            int pos = localWo[part]++;
            qualKeys[pos] = allKeys[row];
            for (int ai = 0; ai < aggCount; ai++) {
              if (aggOps[ai] == 0) {
                qualAggData[ai][pos] = aggData[ai][row];
                qualAggAux[ai][pos] = aggAux[ai][row];
              } else if (aggOps[ai] != 2) {
                qualAggData[ai][pos] = aggData[ai][row];
              }
            }
          }
        });
      }
      try { for (Future<?> sf : scatterFutures) if (sf != null) sf.get(); }
      catch (Exception e) { throw new RuntimeException("Parallel scatter failed", e); }
    } else {
      // Single-threaded: just use scatterToPartitions directly
      scatterToPartitions(qualRows, qualPartIds, parallelism,
          allKeys, aggData, aggAux, aggOps, aggCount,
          qualKeys, qualAggData, qualAggAux,
          java.util.Arrays.copyOf(partOffsets, numParts));
    }

    // Ceil division of partitions among threads. For example, 256 partitions on 3 threads gives
    // 86, 86 and 84.
    final int partsPerThread = (numParts + parallelism - 1) / parallelism;
    @SuppressWarnings("unchecked")
    Future<Object[]>[] phase2Futures = new Future[parallelism];

    // Phase 2: per-partition flat open-addressing aggregation
    final long[][] identityKc = new long[][]{qualKeys};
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

        for (int p = startP; p < endP; p++) {
          final int partStart = partOffsets[p];
          final int partEnd = partOffsets[p + 1];
          final int partSize = partEnd - partStart;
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

          // Grows to at least double, so repeated partitions append in amortised constant time.
          if (mergedCount + pSize > merged.length) {
            int newLen = Math.max(mergedCount + pSize, merged.length * 2);
            merged = java.util.Arrays.copyOf(merged, newLen);
            mergedData = java.util.Arrays.copyOf(mergedData, newLen * aggStride);
          }
          // Extract only non-empty slots
          for (int s = 0; s < pCap; s++) {
            if (pKeys[s] != -2401053088876216593L) {
              merged[mergedCount] = pKeys[s];
              System.arraycopy(pAggs, s * aggStride, mergedData, mergedCount * aggStride, aggStride);
              mergedCount++;
            }
          }
        }

        return new Object[]{
            java.util.Arrays.copyOf(merged, mergedCount),
            java.util.Arrays.copyOf(mergedData, mergedCount * aggStride)
        };
      });
    }

    try {
      int total = 0;
      @SuppressWarnings("unchecked")
      Object[][] results = new Object[parallelism][];
      for (int t = 0; t < parallelism; t++) {
        if (phase2Futures[t] == null) { results[t] = null; continue; }
        results[t] = (Object[]) phase2Futures[t].get();
        total += ((long[]) results[t][0]).length;
      }
      // Keys from different partitions never collide, since the partition depends only on the key.
      // Concatenating the per-thread results therefore gives the final groups with no further
      // merge.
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
      int rowCount, int numGroups, boolean countDistinctYr) {
    return fusedFilterGroupAggregateDenseRange(
        numLongFilters, longFilterOps, longFilterCols, longFilterLo, longFilterHi,
        numDoubleFilters, doubleFilterOps, doubleFilterCols, doubleFilterLo, doubleFilterHi,
        numKeys, keyCols, keyMul, aggCount, aggOps, aggData, aggAux,
        0, rowCount, numGroups, countDistinctYr);
  }

  // ============================================================================
  // Operator primitives: vectorized array arithmetic
  // ============================================================================

  /**
   * Elementwise multiply: result[i] = a[i] * b[i] for i in [0, n).
   */
  public static double[] arrayMul(double[] a, double[] b, int n) {
    // Reads only [0, n), so the inputs may be longer than n, and the result has length n.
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
      // IEEE division: a zero divisor yields an infinity or NaN, not an exception.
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
}
