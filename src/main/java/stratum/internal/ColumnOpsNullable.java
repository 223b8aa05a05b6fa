/*
 * Counts or aggregates the rows of a columnar batch that pass a conjunction of comparison and
 * range predicates over long and double columns, skipping rows whose bit in a validity bitmap is
 * clear. The public entry points either run one range scan for small inputs or split the rows into
 * lane-aligned chunks on ColumnOps.POOL, where each worker walks its chunk in morsels and merges
 * the partial results. A range scan starts a lane mask from the validity bits, narrows it with the
 * long predicates and then the double predicates, and skips a vector as soon as the mask empties.
 * Rows past the last full vector go through a scalar check. Results come back as a two-element
 * array: the accumulated value, then the matching row count.
 */
package stratum.internal;

import java.util.concurrent.Future;

import jdk.incubator.vector.DoubleVector;
import jdk.incubator.vector.LongVector;
import jdk.incubator.vector.VectorMask;
import jdk.incubator.vector.VectorOperators;

/**
 * Null-aware SIMD reductions. Companion to {@link ColumnOps}. Every method here requires {@code validity}
 * to be non-{@code null}; callers with all-valid data use {@link ColumnOps} directly.
 *
 * <p>Predicate op codes: 0 between, 1 lt, 2 gt, 3 eq, 4 le, 5 ge, 6 ne, 7 not between.
 * Aggregate op codes: 0 sum of products, 1 sum, 2 count, 3 min, 4 max.
 */
public final class ColumnOpsNullable {
  private ColumnOpsNullable() {}

  /** Slice of validity bits for this LONG_LANES-row chunk as a LONG_LANES-lane mask. No boxing. */
  private static VectorMask<Long> validityLaneMask(long[] validity, int row) {
    // Takes the LONG_LANES bits that start at this row's position inside a single 64-bit validity
    // word. For example, with four lanes, row 68 reads word 1, shifts it right by 4 and keeps bits
    // 0 to 3, so lane k reflects row 68 + k.
    final long bits = (validity[row >>> 6] >>> (row & 63)) & ((1L << ColumnOps.LONG_LANES) - 1L);
    // Bit k of the shifted word becomes lane k of the mask, so a clear validity bit starts that
    // lane as rejected.
    return VectorMask.fromLong(ColumnOps.LONG_SPECIES, bits);
  }

  /** Per-row validity check (bit). */
  private static boolean validityRowValid(long[] validity, int row) {
    // row >>> 6 picks the 64-bit word and row & 63 picks the bit inside it. For example, row 130
    // tests bit 2 of word 2.
    return (validity[row >>> 6] & (1L << (row & 63))) != 0L;
  }

  /**
   * ANDs the incoming mask with one predicate evaluated on every lane, so lanes already cleared by
   * validity or by earlier predicates stay cleared. One-sided ops read a single bound: LT and LTE
   * read hi, while GT, GTE, EQ and NEQ read lo. An unrecognized op code returns the mask
   * unchanged, so that predicate accepts every row.
   */
  private static VectorMask<Long> applyLongPred(
      VectorMask<Long> mask, LongVector v, int op, LongVector lo, LongVector hi) {
    switch (op) {
      case ColumnOps.PRED_RANGE:
        return mask.and(v.compare(VectorOperators.GE, lo)).and(v.compare(VectorOperators.LE, hi));
      case ColumnOps.PRED_LT:
        return mask.and(v.compare(VectorOperators.LT, hi));
      case ColumnOps.PRED_GT:
        return mask.and(v.compare(VectorOperators.GT, lo));
      case ColumnOps.PRED_EQ:
        return mask.and(v.compare(VectorOperators.EQ, lo));
      case ColumnOps.PRED_LTE:
        return mask.and(v.compare(VectorOperators.LE, hi));
      case ColumnOps.PRED_GTE:
        return mask.and(v.compare(VectorOperators.GE, lo));
      case ColumnOps.PRED_NEQ:
        return mask.and(v.compare(VectorOperators.NE, lo));
      case ColumnOps.PRED_NOT_RANGE:
        // Keeps lanes strictly outside the bounds. With lo 10 and hi 20, the values 9 and 21 pass
        // while 10, 15 and 20 fail.
        return mask.and(v.compare(VectorOperators.LT, lo).or(v.compare(VectorOperators.GT, hi)));
      default:
        return mask;
    }
  }

  /**
   * Same bound layout as applyLongPred. For a NaN lane the ordered comparisons and EQ are false,
   * so NaN rows drop out of every op except NEQ, where NE is true and NaN passes; the scalar check
   * below gives the same answers.
   */
  private static VectorMask<Double> applyDoublePred(
      VectorMask<Double> mask,
      DoubleVector v,
      int op,
      DoubleVector lo,
      DoubleVector hi) {
    switch (op) {
      case ColumnOps.PRED_RANGE:
        return mask.and(v.compare(VectorOperators.GE, lo)).and(v.compare(VectorOperators.LE, hi));
      case ColumnOps.PRED_LT:
        return mask.and(v.compare(VectorOperators.LT, hi));
      case ColumnOps.PRED_GT:
        return mask.and(v.compare(VectorOperators.GT, lo));
      case ColumnOps.PRED_EQ:
        return mask.and(v.compare(VectorOperators.EQ, lo));
      case ColumnOps.PRED_LTE:
        return mask.and(v.compare(VectorOperators.LE, hi));
      case ColumnOps.PRED_GTE:
        return mask.and(v.compare(VectorOperators.GE, lo));
      case ColumnOps.PRED_NEQ:
        return mask.and(v.compare(VectorOperators.NE, lo));
      case ColumnOps.PRED_NOT_RANGE:
        return mask.and(v.compare(VectorOperators.LT, lo).or(v.compare(VectorOperators.GT, hi)));
      default:
        return mask;
    }
  }

  /**
   * Scalar counterpart of the vector filter, used for the rows past the last full vector. It walks
   * all longCount and doubleCount predicates in order and returns false at the first one that
   * fails.
   */
  private static boolean evaluatePredicatesWithValidity(
      long[] validity,
      int longCount, int[] longOps, long[][] longCols, long[] longLo, long[] longHi,
      int doubleCount, int[] doubleOps, double[][] doubleCols, double[] doubleLo, double[] doubleHi,
      int row) {
    // Validity is tested first, so a null row is rejected before any of its column values is read.
    if (!validityRowValid(validity, row)) {
      return false;
    }
    for (int i = 0; i < longCount; i++) {
      final long v = longCols[i][row];
      switch (longOps[i]) {
        case ColumnOps.PRED_RANGE:
          if (v < longLo[i] || v > longHi[i]) {
            return false;
          }
          break;
        case ColumnOps.PRED_LT:
          if (v >= longHi[i]) {
            return false;
          }
          break;
        case ColumnOps.PRED_GT:
          if (v <= longLo[i]) {
            return false;
          }
          break;
        case ColumnOps.PRED_EQ:
          if (v != longLo[i]) {
            return false;
          }
          break;
        case ColumnOps.PRED_LTE:
          if (v > longHi[i]) {
            return false;
          }
          break;
        case ColumnOps.PRED_GTE:
          if (v < longLo[i]) {
            return false;
          }
          break;
        case ColumnOps.PRED_NEQ:
          if (v == longLo[i]) {
            return false;
          }
          break;
        case ColumnOps.PRED_NOT_RANGE:
          if (v >= longLo[i] && v <= longHi[i]) {
            return false;
          }
          break;
        default:
          break;
      }
    }
    for (int i = 0; i < doubleCount; i++) {
      final double d = doubleCols[i][row];
      switch (doubleOps[i]) {
        case ColumnOps.PRED_RANGE:
          // The negated form makes a NaN value fail, the same as the vector GE and LE compares.
          if (!(d >= doubleLo[i] && d <= doubleHi[i])) {
            return false;
          }
          break;
        case ColumnOps.PRED_LT:
          if (!(d < doubleHi[i])) {
            return false;
          }
          break;
        case ColumnOps.PRED_GT:
          if (!(d > doubleLo[i])) {
            return false;
          }
          break;
        case ColumnOps.PRED_EQ:
          if (d != doubleLo[i]) {
            return false;
          }
          break;
        case ColumnOps.PRED_LTE:
          if (!(d <= doubleHi[i])) {
            return false;
          }
          break;
        case ColumnOps.PRED_GTE:
          if (!(d >= doubleLo[i])) {
            return false;
          }
          break;
        case ColumnOps.PRED_NEQ:
          // NaN never equals lo, so a NaN row passes NEQ here, just as it does in the vector NE
          // compare.
          if (d == doubleLo[i]) {
            return false;
          }
          break;
        case ColumnOps.PRED_NOT_RANGE:
          // For NaN both comparisons are false, so the row is rejected, matching the vector
          // NOT_RANGE path.
          if (!(d < doubleLo[i] || d > doubleHi[i])) {
            return false;
          }
          break;
        default:
          break;
      }
    }
    return true;
  }

  /** Null-aware parallel count. */
  public static double[] fusedSimdCountParallel(
      int longCount, int[] longOps, long[][] longCols, long[] longLo, long[] longHi,
      int doubleCount, int[] doubleOps, double[][] doubleCols, double[] doubleLo, double[] doubleHi,
      long[] validity, int rowCount) {
    // The null check runs before any work is split, so the caller gets the error on its own thread
    // rather than wrapped from a worker.
    if (validity == null) {
      throw new IllegalArgumentException(
          "ColumnOpsNullable methods require non-null validity; dispatch all-valid to ColumnOps.");
    }
    // Below the threshold, a single range call covers all rows and skips task submission; it
    // returns the same {0, count} shape.
    if (rowCount < ColumnOps.PARALLEL_THRESHOLD) {
      return fusedSimdCountRange(longCount, longOps, longCols, longLo, longHi,
          doubleCount, doubleOps, doubleCols, doubleLo, doubleHi, validity, 0, rowCount);
    }
    // One task per available processor. Fewer tasks may run if the chunks run out first.
    final int cores = Runtime.getRuntime().availableProcessors();
    // Divides rowCount by cores rounding up, then rounds that up to a multiple of LONG_LANES so
    // every chunk except the last starts on a vector boundary. For example, 1000 rows on 8 cores
    // gives 125, which becomes 128 with four lanes, so the last chunk is 896 to 1000.
    final int chunkSize = (((rowCount + cores - 1) / cores + ColumnOps.LONG_LANES - 1) / ColumnOps.LONG_LANES) * ColumnOps.LONG_LANES;
    // Generic arrays cannot be created directly, so a raw Future array is cast.
    @SuppressWarnings("unchecked")
    final Future<double[]>[] futures = new Future[cores];
    for (int t = 0; t < cores; t++) {
      final int start = t * chunkSize;
      final int end = Math.min(start + chunkSize, rowCount);
      // Rounding chunks up can leave trailing tasks with nothing to do. For example, 20 rows on 8
      // cores with four lanes gives chunks of 4, so tasks 5, 6 and 7 start at 20, 24 and 28 and
      // get a null future, which the join loop skips.
      if (start >= rowCount) {
        futures[t] = null;
        continue;
      }
      // Each worker scans its chunk in MORSEL_SIZE pieces. Every piece is a separate range call
      // with its own scalar tail.
      futures[t] = ColumnOps.POOL.submit(() -> {
        long cnt = 0;
        for (int cs = start; cs < end; cs += ColumnOps.MORSEL_SIZE) {
          final int ce = Math.min(cs + ColumnOps.MORSEL_SIZE, end);
          // Slot 1 holds the count as a double, which converts back to long exactly for counts
          // below 2^53.
          cnt += (long) fusedSimdCountRange(longCount, longOps, longCols, longLo, longHi,
              doubleCount, doubleOps, doubleCols, doubleLo, doubleHi, validity, cs, ce)[1];
        }
        // Slot 0 is unused for counting and set to 0 so the result has the same shape as the
        // aggregate scan.
        return new double[]{ 0, cnt };
      });
    }
    long totalCnt = 0;
    try {
      // Futures are joined in submission order; get blocks until each worker finishes.
      for (Future<double[]> f : futures) {
        if (f != null) {
          totalCnt += (long) f.get()[1];
        }
      }
    } catch (Exception e) {
      // A worker's ExecutionException or an interrupt while waiting is rethrown as an unchecked
      // exception, and the partial total is discarded.
      throw new RuntimeException("Parallel execution failed", e);
    }
    return new double[]{ 0, totalCnt };
  }

  /** Null-aware parallel scan. */
  public static double[] fusedSimdParallel(
      int longCount, int[] longOps, long[][] longCols, long[] longLo, long[] longHi,
      int doubleCount, int[] doubleOps, double[][] doubleCols, double[] doubleLo, double[] doubleHi,
      int op, double[] a, double[] b, long[] validity, int rowCount, boolean skipNaN) {
    if (validity == null) {
      throw new IllegalArgumentException(
          "ColumnOpsNullable methods require non-null validity.");
    }
    // Small inputs run a single range scan over all rows on the calling thread.
    if (rowCount < ColumnOps.PARALLEL_THRESHOLD) {
      return fusedSimdUnrolledRange(longCount, longOps, longCols, longLo, longHi,
          doubleCount, doubleOps, doubleCols, doubleLo, doubleHi, op, a, b, validity, 0, rowCount, skipNaN);
    }
    final int cores = Runtime.getRuntime().availableProcessors();
    // Same lane-aligned chunk sizing as in the count method.
    final int chunkSize = (((rowCount + cores - 1) / cores + ColumnOps.LONG_LANES - 1) / ColumnOps.LONG_LANES) * ColumnOps.LONG_LANES;
    @SuppressWarnings("unchecked")
    final Future<double[]>[] futures = new Future[cores];
    for (int t = 0; t < cores; t++) {
      final int start = t * chunkSize;
      final int end = Math.min(start + chunkSize, rowCount);
      if (start >= rowCount) {
        futures[t] = null;
        continue;
      }
      futures[t] = ColumnOps.POOL.submit(() -> {
        // The accumulator starts at the identity for the aggregate, so a morsel with no matching
        // rows leaves it unchanged. An empty MIN morsel returns +infinity, and Math.min keeps the
        // current value.
        double acc = op == ColumnOps.AGG_MIN ? Double.POSITIVE_INFINITY :
            op == ColumnOps.AGG_MAX ? Double.NEGATIVE_INFINITY : 0;
        long cnt = 0;
        for (int cs = start; cs < end; cs += ColumnOps.MORSEL_SIZE) {
          final int ce = Math.min(cs + ColumnOps.MORSEL_SIZE, end);
          double[] chunk = fusedSimdUnrolledRange(longCount, longOps, longCols, longLo, longHi,
              doubleCount, doubleOps, doubleCols, doubleLo, doubleHi, op, a, b, validity, cs, ce, skipNaN);
          cnt += (long) chunk[1];
          // Sums add their partial results, while MIN and MAX keep the smaller or larger value.
          // For AGG_COUNT and unknown codes only the count is merged and acc stays 0.
          switch (op) {
            case ColumnOps.AGG_SUM_PRODUCT: case ColumnOps.AGG_SUM:
              acc += chunk[0];
              break;
            case ColumnOps.AGG_MIN:
              acc = Math.min(acc, chunk[0]);
              break;
            case ColumnOps.AGG_MAX:
              acc = Math.max(acc, chunk[0]);
              break;
            default: break;
          }
        }
        return new double[]{ acc, cnt };
      });
    }
    // The global accumulator uses the same identities as the per-worker ones, so tasks with null
    // futures add nothing.
    double globalAcc = op == ColumnOps.AGG_MIN ? Double.POSITIVE_INFINITY :
        op == ColumnOps.AGG_MAX ? Double.NEGATIVE_INFINITY : 0;
    long totalCount = 0;
    try {
      for (Future<double[]> f : futures) {
        if (f != null) {
          double[] r = f.get();
          totalCount += (long) r[1];
          switch (op) {
            case ColumnOps.AGG_SUM_PRODUCT: case ColumnOps.AGG_SUM:
              globalAcc += r[0];
              break;
            case ColumnOps.AGG_MIN:
              globalAcc = Math.min(globalAcc, r[0]);
              break;
            case ColumnOps.AGG_MAX:
              globalAcc = Math.max(globalAcc, r[0]);
              break;
            default: break;
          }
        }
      }
    } catch (Exception e) {
      throw new RuntimeException("Parallel execution failed", e);
    }
    // When MIN or MAX matches no rows, the value is +infinity or -infinity with a count of 0, so
    // callers need the count to tell an empty result from a real one.
    return new double[]{ globalAcc, totalCount };
  }

  /** Null-aware SIMD scan over {@code [start, end)}. */
  static double[] fusedSimdUnrolledRange(
      int longCount, int[] longOps, long[][] longCols, long[] longLo, long[] longHi,
      int doubleCount, int[] doubleOps, double[][] doubleCols, double[] doubleLo, double[] doubleHi,
      int op, double[] a, double[] b, long[] validity, int start, int end, boolean skipNaN) {
    // Filters [start, end) in LONG_LANES-row vectors and aggregates column a, or a times b, over
    // the rows that pass. It keeps a per-lane accumulator that is reduced once at the end, then
    // finishes the leftover rows one at a time on top of that reduced value.
    int length = end - start;
    int count = 0;
    double acc = 0;
    // Rounds the range length down to whole vectors. For example, start 100 and end 111 with four
    // lanes gives length 11, remainder 3, and tailStart 108, so vectors cover 100 to 107 and the
    // scalar tail covers 108 to 110.
    final int tailStart = start + (length - (length % ColumnOps.LONG_LANES));
    // The vector loop reads only these first four long and four double columns and their ops; the
    // scalar tail goes through every predicate.
    final long[] v0 = longCount > 0 ? longCols[0] : null;
    final long[] v1 = longCount > 1 ? longCols[1] : null;
    final long[] v2 = longCount > 2 ? longCols[2] : null;
    final long[] v3 = longCount > 3 ? longCols[3] : null;
    final double[] v4 = doubleCount > 0 ? doubleCols[0] : null;
    final double[] v5 = doubleCount > 1 ? doubleCols[1] : null;
    final double[] v6 = doubleCount > 2 ? doubleCols[2] : null;
    final double[] v7 = doubleCount > 3 ? doubleCols[3] : null;
    // Absent slots get -1, but every use is guarded by the same count check, so those slots are
    // never read.
    final int o0 = longCount > 0 ? longOps[0] : -1;
    final int o1 = longCount > 1 ? longOps[1] : -1;
    final int o2 = longCount > 2 ? longOps[2] : -1;
    final int o3 = longCount > 3 ? longOps[3] : -1;
    final int o4 = doubleCount > 0 ? doubleOps[0] : -1;
    final int o5 = doubleCount > 1 ? doubleOps[1] : -1;
    final int o6 = doubleCount > 2 ? doubleOps[2] : -1;
    final int o7 = doubleCount > 3 ? doubleOps[3] : -1;
    // Bounds are broadcast once per call instead of once per vector.
    final LongVector lo0 = longCount > 0 ? LongVector.broadcast(ColumnOps.LONG_SPECIES, longLo[0]) : null;
    final LongVector hi0 = longCount > 0 ? LongVector.broadcast(ColumnOps.LONG_SPECIES, longHi[0]) : null;
    final LongVector lo1 = longCount > 1 ? LongVector.broadcast(ColumnOps.LONG_SPECIES, longLo[1]) : null;
    final LongVector hi1 = longCount > 1 ? LongVector.broadcast(ColumnOps.LONG_SPECIES, longHi[1]) : null;
    final LongVector lo2 = longCount > 2 ? LongVector.broadcast(ColumnOps.LONG_SPECIES, longLo[2]) : null;
    final LongVector hi2 = longCount > 2 ? LongVector.broadcast(ColumnOps.LONG_SPECIES, longHi[2]) : null;
    final LongVector lo3 = longCount > 3 ? LongVector.broadcast(ColumnOps.LONG_SPECIES, longLo[3]) : null;
    final LongVector hi3 = longCount > 3 ? LongVector.broadcast(ColumnOps.LONG_SPECIES, longHi[3]) : null;
    final DoubleVector dlo0 = doubleCount > 0 ? DoubleVector.broadcast(ColumnOps.DOUBLE_SPECIES, doubleLo[0]) : null;
    final DoubleVector dhi0 = doubleCount > 0 ? DoubleVector.broadcast(ColumnOps.DOUBLE_SPECIES, doubleHi[0]) : null;
    final DoubleVector dlo1 = doubleCount > 1 ? DoubleVector.broadcast(ColumnOps.DOUBLE_SPECIES, doubleLo[1]) : null;
    final DoubleVector dhi1 = doubleCount > 1 ? DoubleVector.broadcast(ColumnOps.DOUBLE_SPECIES, doubleHi[1]) : null;
    final DoubleVector dlo2 = doubleCount > 2 ? DoubleVector.broadcast(ColumnOps.DOUBLE_SPECIES, doubleLo[2]) : null;
    final DoubleVector dhi2 = doubleCount > 2 ? DoubleVector.broadcast(ColumnOps.DOUBLE_SPECIES, doubleHi[2]) : null;
    final DoubleVector dlo3 = doubleCount > 3 ? DoubleVector.broadcast(ColumnOps.DOUBLE_SPECIES, doubleLo[3]) : null;
    final DoubleVector dhi3 = doubleCount > 3 ? DoubleVector.broadcast(ColumnOps.DOUBLE_SPECIES, doubleHi[3]) : null;
    // Each lane starts at the identity of the aggregate, so lanes that never receive a value
    // cannot change the final reduction.
    DoubleVector accVec = op == ColumnOps.AGG_MIN ? DoubleVector.broadcast(ColumnOps.DOUBLE_SPECIES, Double.POSITIVE_INFINITY) :
        op == ColumnOps.AGG_MAX ? DoubleVector.broadcast(ColumnOps.DOUBLE_SPECIES, Double.NEGATIVE_INFINITY) :
        DoubleVector.zero(ColumnOps.DOUBLE_SPECIES);
    // This scratch array is reused for every vector. Lanes 0 to LONG_LANES-1 are overwritten each
    // time before the double mask is built from it.
    final boolean[] bits = new boolean[ColumnOps.DOUBLE_LANES];
    for (int i = start; i < tailStart; i += ColumnOps.LONG_LANES) {
      // A vector whose rows are all null is skipped before any column data is loaded.
      VectorMask<Long> lm = validityLaneMask(validity, i);
      if (!lm.anyTrue()) {
        continue;
      }
      // Each predicate narrows the mask in turn. Once no lane survives, the remaining predicates
      // and the aggregate are skipped for this vector.
      if (longCount > 0) {
        lm = applyLongPred(lm, LongVector.fromArray(ColumnOps.LONG_SPECIES, v0, i), o0, lo0, hi0);
        if (!lm.anyTrue()) {
          continue;
        }
      }
      if (longCount > 1) {
        lm = applyLongPred(lm, LongVector.fromArray(ColumnOps.LONG_SPECIES, v1, i), o1, lo1, hi1);
        if (!lm.anyTrue()) {
          continue;
        }
      }
      if (longCount > 2) {
        lm = applyLongPred(lm, LongVector.fromArray(ColumnOps.LONG_SPECIES, v2, i), o2, lo2, hi2);
        if (!lm.anyTrue()) {
          continue;
        }
      }
      if (longCount > 3) {
        lm = applyLongPred(lm, LongVector.fromArray(ColumnOps.LONG_SPECIES, v3, i), o3, lo3, hi3);
        if (!lm.anyTrue()) {
          continue;
        }
      }
      // A pure count with no double predicates only needs the popcount of the long mask, so the
      // mask conversion below is skipped.
      if (doubleCount <= 0 && op == ColumnOps.AGG_COUNT) {
        count += lm.trueCount();
        continue;
      }
      // Long and double masks have different element types, so the surviving lanes pass through
      // booleans. This relies on both species having the same lane count, because double columns
      // are loaded at the same index i.
      for (int k = 0; k < ColumnOps.LONG_LANES; k++) {
        bits[k] = lm.laneIsSet(k);
      }
      VectorMask<Double> dm = VectorMask.fromArray(ColumnOps.DOUBLE_SPECIES, bits, 0);
      if (doubleCount > 0) {
        dm = applyDoublePred(dm, DoubleVector.fromArray(ColumnOps.DOUBLE_SPECIES, v4, i), o4, dlo0, dhi0);
        if (!dm.anyTrue()) {
          continue;
        }
      }
      if (doubleCount > 1) {
        dm = applyDoublePred(dm, DoubleVector.fromArray(ColumnOps.DOUBLE_SPECIES, v5, i), o5, dlo1, dhi1);
        if (!dm.anyTrue()) {
          continue;
        }
      }
      if (doubleCount > 2) {
        dm = applyDoublePred(dm, DoubleVector.fromArray(ColumnOps.DOUBLE_SPECIES, v6, i), o6, dlo2, dhi2);
        if (!dm.anyTrue()) {
          continue;
        }
      }
      if (doubleCount > 3) {
        dm = applyDoublePred(dm, DoubleVector.fromArray(ColumnOps.DOUBLE_SPECIES, v7, i), o7, dlo3, dhi3);
        if (!dm.anyTrue()) {
          continue;
        }
      }
      // The masked add changes only the selected lanes; the other lanes keep their running sums.
      if (op == ColumnOps.AGG_SUM_PRODUCT) {
        final DoubleVector va = DoubleVector.fromArray(ColumnOps.DOUBLE_SPECIES, a, i);
        final DoubleVector vb = DoubleVector.fromArray(ColumnOps.DOUBLE_SPECIES, b, i);
        // With skipNaN set, lanes where either a or b is NaN are dropped from both the sum and the
        // count, so the count reflects only the rows that contributed.
        if (skipNaN) {
          VectorMask<Double> m = dm.andNot(va.test(VectorOperators.IS_NAN))
              .andNot(vb.test(VectorOperators.IS_NAN));
          accVec = accVec.add(va.mul(vb), m);
          count += m.trueCount();
        } else {
          accVec = accVec.add(va.mul(vb), dm);
          count += dm.trueCount();
        }
      } else if (op == ColumnOps.AGG_SUM) {
        final DoubleVector va = DoubleVector.fromArray(ColumnOps.DOUBLE_SPECIES, a, i);
        if (skipNaN) {
          VectorMask<Double> m = dm.andNot(va.test(VectorOperators.IS_NAN));
          accVec = accVec.add(va, m);
          count += m.trueCount();
        } else {
          accVec = accVec.add(va, dm);
          count += dm.trueCount();
        }
      } else if (op == ColumnOps.AGG_MIN) {
        final DoubleVector va = DoubleVector.fromArray(ColumnOps.DOUBLE_SPECIES, a, i);
        DoubleVector identity = DoubleVector.broadcast(ColumnOps.DOUBLE_SPECIES, Double.POSITIVE_INFINITY);
        if (skipNaN) {
          VectorMask<Double> m = dm.andNot(va.test(VectorOperators.IS_NAN));
          // blend puts va into the selected lanes and +infinity into the rest, so unselected lanes
          // cannot lower the minimum.
          accVec = accVec.min(identity.blend(va, m));
          count += m.trueCount();
        } else {
          accVec = accVec.min(identity.blend(va, dm));
          count += dm.trueCount();
        }
      } else if (op == ColumnOps.AGG_MAX) {
        final DoubleVector va = DoubleVector.fromArray(ColumnOps.DOUBLE_SPECIES, a, i);
        DoubleVector identity = DoubleVector.broadcast(ColumnOps.DOUBLE_SPECIES, Double.NEGATIVE_INFINITY);
        if (skipNaN) {
          VectorMask<Double> m = dm.andNot(va.test(VectorOperators.IS_NAN));
          // The mirror of MIN: -infinity in unselected lanes cannot raise the maximum.
          accVec = accVec.max(identity.blend(va, m));
          count += m.trueCount();
        } else {
          accVec = accVec.max(identity.blend(va, dm));
          count += dm.trueCount();
        }
      } else {
        // AGG_COUNT with double predicates, or any other op code, only counts rows here and never
        // reads a or b.
        count += dm.trueCount();
      }
    }
    // For AGG_COUNT and other non-value ops accVec is still all zeros, so the ADD reduction yields
    // 0.
    if (op == ColumnOps.AGG_MIN) {
      acc = accVec.reduceLanes(VectorOperators.MIN);
    } else if (op == ColumnOps.AGG_MAX) {
      acc = accVec.reduceLanes(VectorOperators.MAX);
    } else {
      acc = accVec.reduceLanes(VectorOperators.ADD);
    }
    // The scalar tail continues from the reduced vector result, so both parts add into one acc and
    // one count.
    for (int i = tailStart; i < end; i++) {
      if (!evaluatePredicatesWithValidity(validity, longCount, longOps, longCols, longLo, longHi,
          doubleCount, doubleOps, doubleCols, doubleLo, doubleHi, i)) {
        continue;
      }
      // Counting returns before a or b is read, so those arrays are touched only by the four value
      // aggregates.
      if (op == ColumnOps.AGG_COUNT) {
        count++;
        continue;
      }
      final double va = a[i];
      // va != va is true only for NaN.
      if (skipNaN && va != va) {
        continue;
      }
      switch (op) {
        case ColumnOps.AGG_SUM_PRODUCT: {
          final double vb = b[i];
          // This continue applies to the enclosing for loop, so a row with a NaN b is neither
          // summed nor counted.
          if (skipNaN && vb != vb) {
            continue;
          }
          acc += va * vb;
          count++;
          break;
        }
        case ColumnOps.AGG_SUM:
          acc += va;
          count++;
          break;
        case ColumnOps.AGG_MIN:
          // Unlike the masked vector path, Math.min returns NaN if va is NaN, which can happen
          // when skipNaN is false.
          acc = Math.min(acc, va);
          count++;
          break;
        case ColumnOps.AGG_MAX:
          acc = Math.max(acc, va);
          count++;
          break;
        default:
          break;
      }
    }
    // The int count is stored as a double in slot 1.
    return new double[]{ acc, count };
  }

  /** Null-aware SIMD count over {@code [from, to)}. */
  static double[] fusedSimdCountRange(
      int longCount, int[] longOps, long[][] longCols, long[] longLo, long[] longHi,
      int doubleCount, int[] doubleOps, double[][] doubleCols, double[] doubleLo, double[] doubleHi,
      long[] validity, int from, int to) {
    // Same filtering as fusedSimdUnrolledRange without any aggregate, so no value column is read.
    // It returns {0.0, count} over [from, to), with the same tail split as the aggregate scan.
    int length = to - from;
    int count = 0;
    final int tailStart = from + (length - (length % ColumnOps.LONG_LANES));
    final long[] v0 = longCount > 0 ? longCols[0] : null;
    final long[] v1 = longCount > 1 ? longCols[1] : null;
    final long[] v2 = longCount > 2 ? longCols[2] : null;
    final long[] v3 = longCount > 3 ? longCols[3] : null;
    final double[] v4 = doubleCount > 0 ? doubleCols[0] : null;
    final double[] v5 = doubleCount > 1 ? doubleCols[1] : null;
    final double[] v6 = doubleCount > 2 ? doubleCols[2] : null;
    final double[] v7 = doubleCount > 3 ? doubleCols[3] : null;
    final int o0 = longCount > 0 ? longOps[0] : -1;
    final int o1 = longCount > 1 ? longOps[1] : -1;
    final int o2 = longCount > 2 ? longOps[2] : -1;
    final int o3 = longCount > 3 ? longOps[3] : -1;
    final int o4 = doubleCount > 0 ? doubleOps[0] : -1;
    final int o5 = doubleCount > 1 ? doubleOps[1] : -1;
    final int o6 = doubleCount > 2 ? doubleOps[2] : -1;
    final int o7 = doubleCount > 3 ? doubleOps[3] : -1;
    final LongVector lo0 = longCount > 0 ? LongVector.broadcast(ColumnOps.LONG_SPECIES, longLo[0]) : null;
    final LongVector hi0 = longCount > 0 ? LongVector.broadcast(ColumnOps.LONG_SPECIES, longHi[0]) : null;
    final LongVector lo1 = longCount > 1 ? LongVector.broadcast(ColumnOps.LONG_SPECIES, longLo[1]) : null;
    final LongVector hi1 = longCount > 1 ? LongVector.broadcast(ColumnOps.LONG_SPECIES, longHi[1]) : null;
    final LongVector lo2 = longCount > 2 ? LongVector.broadcast(ColumnOps.LONG_SPECIES, longLo[2]) : null;
    final LongVector hi2 = longCount > 2 ? LongVector.broadcast(ColumnOps.LONG_SPECIES, longHi[2]) : null;
    final LongVector lo3 = longCount > 3 ? LongVector.broadcast(ColumnOps.LONG_SPECIES, longLo[3]) : null;
    final LongVector hi3 = longCount > 3 ? LongVector.broadcast(ColumnOps.LONG_SPECIES, longHi[3]) : null;
    final DoubleVector dlo0 = doubleCount > 0 ? DoubleVector.broadcast(ColumnOps.DOUBLE_SPECIES, doubleLo[0]) : null;
    final DoubleVector dhi0 = doubleCount > 0 ? DoubleVector.broadcast(ColumnOps.DOUBLE_SPECIES, doubleHi[0]) : null;
    final DoubleVector dlo1 = doubleCount > 1 ? DoubleVector.broadcast(ColumnOps.DOUBLE_SPECIES, doubleLo[1]) : null;
    final DoubleVector dhi1 = doubleCount > 1 ? DoubleVector.broadcast(ColumnOps.DOUBLE_SPECIES, doubleHi[1]) : null;
    final DoubleVector dlo2 = doubleCount > 2 ? DoubleVector.broadcast(ColumnOps.DOUBLE_SPECIES, doubleLo[2]) : null;
    final DoubleVector dhi2 = doubleCount > 2 ? DoubleVector.broadcast(ColumnOps.DOUBLE_SPECIES, doubleHi[2]) : null;
    final DoubleVector dlo3 = doubleCount > 3 ? DoubleVector.broadcast(ColumnOps.DOUBLE_SPECIES, doubleLo[3]) : null;
    final DoubleVector dhi3 = doubleCount > 3 ? DoubleVector.broadcast(ColumnOps.DOUBLE_SPECIES, doubleHi[3]) : null;
    final boolean[] bits = new boolean[ColumnOps.DOUBLE_LANES];
    for (int i = from; i < tailStart; i += ColumnOps.LONG_LANES) {
      VectorMask<Long> lm = validityLaneMask(validity, i);
      if (!lm.anyTrue()) {
        continue;
      }
      if (longCount > 0) {
        lm = applyLongPred(lm, LongVector.fromArray(ColumnOps.LONG_SPECIES, v0, i), o0, lo0, hi0);
        if (!lm.anyTrue()) {
          continue;
        }
      }
      if (longCount > 1) {
        lm = applyLongPred(lm, LongVector.fromArray(ColumnOps.LONG_SPECIES, v1, i), o1, lo1, hi1);
        if (!lm.anyTrue()) {
          continue;
        }
      }
      if (longCount > 2) {
        lm = applyLongPred(lm, LongVector.fromArray(ColumnOps.LONG_SPECIES, v2, i), o2, lo2, hi2);
        if (!lm.anyTrue()) {
          continue;
        }
      }
      if (longCount > 3) {
        lm = applyLongPred(lm, LongVector.fromArray(ColumnOps.LONG_SPECIES, v3, i), o3, lo3, hi3);
        if (!lm.anyTrue()) {
          continue;
        }
      }
      // The double mask is built only when double predicates exist; otherwise the long mask
      // already holds the answer.
      if (doubleCount > 0) {
        for (int k = 0; k < ColumnOps.LONG_LANES; k++) {
          bits[k] = lm.laneIsSet(k);
        }
        VectorMask<Double> dm = VectorMask.fromArray(ColumnOps.DOUBLE_SPECIES, bits, 0);
        if (doubleCount > 0) {
          dm = applyDoublePred(dm, DoubleVector.fromArray(ColumnOps.DOUBLE_SPECIES, v4, i), o4, dlo0, dhi0);
          if (!dm.anyTrue()) {
            continue;
          }
        }
        if (doubleCount > 1) {
          dm = applyDoublePred(dm, DoubleVector.fromArray(ColumnOps.DOUBLE_SPECIES, v5, i), o5, dlo1, dhi1);
          if (!dm.anyTrue()) {
            continue;
          }
        }
        if (doubleCount > 2) {
          dm = applyDoublePred(dm, DoubleVector.fromArray(ColumnOps.DOUBLE_SPECIES, v6, i), o6, dlo2, dhi2);
          if (!dm.anyTrue()) {
            continue;
          }
        }
        if (doubleCount > 3) {
          dm = applyDoublePred(dm, DoubleVector.fromArray(ColumnOps.DOUBLE_SPECIES, v7, i), o7, dlo3, dhi3);
          if (!dm.anyTrue()) {
            continue;
          }
        }
        count += dm.trueCount();
      } else {
        // With only long predicates, every surviving lane of the long mask is a matching row.
        count += lm.trueCount();
      }
    }
    // Rows past the last full vector are checked one by one, with validity tested first.
    for (int i = tailStart; i < to; i++) {
      if (evaluatePredicatesWithValidity(validity, longCount, longOps, longCols, longLo, longHi,
          doubleCount, doubleOps, doubleCols, doubleLo, doubleHi, i)) {
        count++;
      }
    }
    return new double[]{ 0.0, count };
  }
}
