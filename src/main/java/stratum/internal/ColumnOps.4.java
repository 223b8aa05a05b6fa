package stratum.internal;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;

/**
 * Static column kernels. Nulls are NaN in double arrays and Long.MIN_VALUE in long arrays. Each
 * method reads the first n entries and returns a new array.
 */
public final class ColumnOps {

    // ==================== Hash-based distinct count ====================

    private static long countDistinctHash(long[] bits, int n) {
        // cap is a power of two greater than 2n, so the table stays under half full and probing
        // always finds an empty slot. Example: n 100 gives 2n 200, highestOneBit 128, so cap 256.
        int cap = Integer.highestOneBit(Math.max(16, (int) Math.min(n * 2L, Integer.MAX_VALUE - 8)));
        cap <<= 1;
        long[] table = new long[cap]; byte[] occ = new byte[cap]; int count = 0;
        final long PHI = 0x9E3779B97F4A7C15L;
        for (int i = 0; i < n; i++) {
            // Long.MIN_VALUE is the null sentinel and is never counted.
            long b = bits[i]; if (b == Long.MIN_VALUE) continue;
            // Multiplies by the 64-bit golden-ratio constant and keeps the top log2(cap) bits.
            // numberOfTrailingZeros(cap) equals log2(cap) because cap is a power of two.
            int idx = (int) ((b * PHI) >>> (64 - Integer.numberOfTrailingZeros(cap))) & (cap - 1);
            // occ marks used slots separately, so a stored value of 0 is not taken for an empty
            // slot. Linear probing stops at the first equal value.
            while (true) { if (occ[idx] == 0) { table[idx] = b; occ[idx] = 1; count++; break; }
                if (table[idx] == b) break; idx = (idx + 1) & (cap - 1); }
        } return count;
    }
    /**
     * Same as countDistinctHash, but over bits[from, to).
     */
    private static long countDistinctHashRange(long[] bits, int from, int to) {
        int range = to - from;
        int cap = Integer.highestOneBit(Math.max(16, range * 2)); cap <<= 1;
        long[] table = new long[cap]; byte[] occ = new byte[cap]; int count = 0;
        final long PHI = 0x9E3779B97F4A7C15L;
        for (int i = from; i < to; i++) {
            long b = bits[i]; if (b == Long.MIN_VALUE) continue;
            int idx = (int) ((b * PHI) >>> (64 - Integer.numberOfTrailingZeros(cap))) & (cap - 1);
            while (true) { if (occ[idx] == 0) { table[idx] = b; occ[idx] = 1; count++; break; }
                if (table[idx] == b) break; idx = (idx + 1) & (cap - 1); }
        } return count;
    }

    // ==================== NULL handling ====================

    public static double[] longToDouble(long[] src, int n) {
        // Nulls are not mapped here: Long.MIN_VALUE becomes about -9.22e18, not NaN.
        double[] dst = new double[n]; for (int i = 0; i < n; i++) dst[i] = src[i]; return dst;
    }

    public static double[] longToDoubleNullSafe(long[] src, int n) {
        double[] dst = new double[n];
        // Long.MIN_VALUE becomes NaN, so the null survives the switch from long to double.
        for (int i = 0; i < n; i++) dst[i] = src[i] == Long.MIN_VALUE ? Double.NaN : (double) src[i];
        return dst;
    }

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

    public static double[] arrayCoalesce(double[] value, double[] defVal, int n) {
        double[] out = new double[n];
        // If the default is itself NaN, the row stays null.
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

    public static double[] arrayNullif(double[] value, double target, int n) {
        double[] out = new double[n];
        // A NaN target never matches, since NaN == NaN is false.
        for (int i = 0; i < n; i++) out[i] = value[i] == target ? Double.NaN : value[i];
        return out;
    }

    // ==================== Date functions ====================

    /** Convert days since 1970-01-01 to [year, month, day]. */
    private static void civilFromDays(long days, long[] out) {
        // Shifts the epoch from 1970-01-01 to 0000-03-01, so each year runs March to February and
        // the leap day falls last. Example: days 0 gives z 719468, era 4, doe 135080, yoe 369, doy
        // 306 and mp 10, which is 1970-01-01.
        long z = days + 719468;
        // Floor division for negative z. 146097 is the day count of a 400-year cycle.
        long era = (z >= 0 ? z : z - 146096) / 146097;
        long doe = z - era * 146097;
        long yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365;
        long y = yoe + era * 400;
        long doy = doe - (365 * yoe + yoe / 4 - yoe / 100);
        long mp = (5 * doy + 2) / 153;
        long d = doy - (153 * mp + 2) / 5 + 1;
        // mp counts from March, so mp 10 and 11 are January and February of the next year; the
        // year is bumped below for them.
        long m = mp + (mp < 10 ? 3 : -9);
        out[0] = y + ((m <= 2) ? 1 : 0);
        out[1] = m;
        out[2] = d;
    }

    /** Convert [year, month, day] to days since 1970-01-01. */
    private static long civilToDays(long y, long m, long d) {
        // Inverse of civilFromDays. January and February count toward the previous March-based
        // year. Example: (1970, 1, 1) returns 0.
        y -= m <= 2 ? 1 : 0;
        long era = (y >= 0 ? y : y - 399) / 400;
        long yoe = y - era * 400;
        long doy = (153 * (m + (m > 2 ? -3 : 9)) + 2) / 5 + d - 1;
        long doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
        return era * 146097 + doe - 719468;
    }

    public static long[] arrayDateTruncYear(long[] epochSeconds, int n) {
        long[] out = new long[n];
        long[] ymd = new long[3];
        final long SENTINEL = Long.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            long s = epochSeconds[i];
            if (s == SENTINEL) { out[i] = SENTINEL; continue; }
            // floorDiv is used rather than /, so seconds before 1970 fall to the earlier day: -1
            // gives day -1, not 0.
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

    public static long[] arrayDateTruncWeek(long[] epochSeconds, int n) {
        long[] out = new long[n];
        final long SENTINEL = Long.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            long s = epochSeconds[i];
            if (s == SENTINEL) { out[i] = SENTINEL; continue; }
            long days = Math.floorDiv(s, 86400L);
            // Java % keeps the sign, so days % 7 lies in -6..6. Adding 10 makes it non-negative
            // and maps day 0, a Thursday, to 3, so Monday is 0. Example: days 0 gives 3, so the
            // week starts at day -3.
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
            // Maps months 1..12 to the first month of the quarter: 1, 4, 7 or 10. Example: August
            // (8) gives 7.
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
            // floorMod makes negative years round down: -5 gives -10.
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
            // Centuries start at years ending in 01. Example: 2000 gives 1901, and 2001 gives
            // 2001. This holds for positive years.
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
            // Same rule as for centuries: 2000 gives 1001, and 2001 gives 2001.
            long mill = ((ymd[0] - 1) / 1000) * 1000 + 1;
            out[i] = civilToDays(mill, 1, 1) * 86400L;
        }
        return out;
    }

    /**
     * The input is days since 1970, not seconds as in the truncation methods.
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

    public static long[] arrayDateAddDays(long[] epochSeconds, long days, int n) {
        long[] out = new long[n];
        // Days are fixed 86400-second steps, and the offset is computed once for all rows.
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

    public static long[] arrayDateAddMonths(long[] epochSeconds, int months, int n) {
        long[] out = new long[n];
        long[] ymd = new long[3];
        final long SENTINEL = Long.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            long s = epochSeconds[i];
            if (s == SENTINEL) { out[i] = SENTINEL; continue; }
            long days = Math.floorDiv(s, 86400L);
            // Seconds into the day, 0..86399, added back after the date moves.
            long timeRem = s - days * 86400L;
            civilFromDays(days, ymd);
            // Counts months as one running number, so floorDiv and floorMod handle negative
            // offsets across years. Example: March 2023 minus 3 gives 24275, which is December
            // 2022.
            long totalMonths = ymd[0] * 12 + (ymd[1] - 1) + months;
            long y = Math.floorDiv(totalMonths, 12);
            long m = Math.floorMod(totalMonths, 12) + 1;
            long day = ymd[2];
            // Clamp day to valid range for target month
            long maxDay = switch ((int) m) {
                // Gregorian leap rule. The zero tests also hold for negative years.
                case 2 -> (y % 4 == 0 && (y % 100 != 0 || y % 400 == 0)) ? 29 : 28;
                case 4, 6, 9, 11 -> 30;
                default -> 31;
            };
            // A day past the end of the target month is clamped to the month end. January 31 plus
            // one month gives February 28, or 29 in a leap year.
            day = Math.min(day, maxDay);
            long newDays = civilToDays(y, m, day);
            out[i] = newDays * 86400L + timeRem;
        }
        return out;
    }

    public static double[] arrayDateDiffDays(long[] epochSecondsA, long[] epochSecondsB, int n) {
        double[] out = new double[n];
        final long SENTINEL = Long.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            long a = epochSecondsA[i], b = epochSecondsB[i];
            // The difference is taken in seconds and then divided, so the result can be
            // fractional: 129600 seconds gives 1.5 days. A null on either side gives NaN.
            out[i] = (a == SENTINEL || b == SENTINEL) ? Double.NaN : (double) (a - b) / 86400.0;
        }
        return out;
    }

    public static double[] arrayDateDiffSeconds(long[] epochSecondsA, long[] epochSecondsB, int n) {
        double[] out = new double[n];
        final long SENTINEL = Long.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            long a = epochSecondsA[i], b = epochSecondsB[i];
            out[i] = (a == SENTINEL || b == SENTINEL) ? Double.NaN : (double) (a - b);
        }
        return out;
    }

    // ==================== Parallel execution infrastructure ====================

    static final ForkJoinPool POOL =
            new ForkJoinPool(Runtime.getRuntime().availableProcessors());

    static final int MORSEL_SIZE = 65536;

    private static final int DEFAULT_PARALLEL_THRESHOLD = 200_000;
    /**
     * volatile, so a value set through setParallelThreshold is seen by threads that read it later.
     */
    static volatile int PARALLEL_THRESHOLD = DEFAULT_PARALLEL_THRESHOLD;

    // Half of the L3 cache size, read at class-load time.
    static final long L3_BUDGET = detectL3Budget();

    /**
     * One above Long.MIN_VALUE, so it differs from the null sentinel.
     */
    static final long JOIN_EMPTY = Long.MIN_VALUE + 1;

    private static long detectL3Budget() {
        try {
            var p = new File("/sys/devices/system/cpu/cpu0/cache/index3/size");
            if (p.exists()) {
                String s = new String(Files.readAllBytes(p.toPath())).trim();
                // The sysfs value may end in K or M. Example: "32768K" gives 32768 * 1024 / 2 =
                // 16,777,216.
                long mul = 1; if (s.endsWith("K")) { mul = 1024; s = s.substring(0, s.length()-1); }
                else if (s.endsWith("M")) { mul = 1024*1024; s = s.substring(0, s.length()-1); }
                // The budget is at least 8,000,000 bytes. A missing file or an unparsable value
                // falls back to 16,000,000.
                return Math.max(Long.parseLong(s)*mul/2, 8_000_000);
            }
        } catch (Exception ignored) {} return 16_000_000;
    }

    /** Cost-model effective threads: cap by L3 budget. */
    static int effectiveGroupByThreads(long perThreadEstimate) {
        // Counts how many per-thread estimates fit in the budget; an estimate of 0 or less counts
        // as 1. Example: a 16,000,000 budget with estimate 4,000,000 gives 4, while 6,000,000
        // gives 2, so the result is 1. The result is not capped by the pool size.
        int maxFit = (int)(L3_BUDGET / Math.max(1, perThreadEstimate));
        return maxFit < 3 ? 1 : maxFit; // serial if fewer than 3 fit
    }

    /** Set the threshold above which queries use parallel scan. Default 200K rows. */
    public static void setParallelThreshold(int threshold) {
        PARALLEL_THRESHOLD = threshold;
    }

    /** Get current parallel threshold. */
    public static int getParallelThreshold() { return PARALLEL_THRESHOLD; }

    /** Get the thread pool parallelism. */
    public static int getPoolSize() { return POOL.getParallelism(); }

    /** Effective thread count for scan-bound queries: the full pool up to 12 threads, else half of it (at least 4). */
    static int effectiveScanThreads() {
        int p = POOL.getParallelism();
        return p <= 12 ? p : Math.max(4, p / 2);
    }

    /** Parallel fused SIMD — splits rows across cores, falls back to serial for small inputs. */
    public static double[] fusedSimdParallel(int aggMode, int[] filterCols, long[][] filterLower, long[] filterUpper,
            long[] filterEquality, int numFilters, int[] valueFilterCols, double[][] valueCols, double[] constantAddends,
            double[] nullIfValues, int combineOp, double[] nullProxyCols, double[] extraArrays,
            int n, boolean expr2Simd) {
        // Below the threshold, the serial kernel runs on the calling thread.
        if (n < PARALLEL_THRESHOLD) {
            return fusedSimdUnrolled(aggMode, filterCols, filterLower, filterUpper, filterEquality,
                    numFilters, valueFilterCols, valueCols, constantAddends, nullIfValues,
                    combineOp, nullProxyCols, extraArrays, n, expr2Simd);
        }
        int nt = effectiveScanThreads();
        // Ceiling division. With a lowered threshold, trailing chunks can start past n: n 10 with
        // 8 threads gives chunkSize 2, so threads 5..7 get no task.
        int chunkSize = (n + nt - 1) / nt;
        Future<double[]>[] futures = new Future[nt];

        for (int t = 0; t < nt; t++) {
            final int start = t * chunkSize;
            final int end = Math.min(start + chunkSize, n);
            if (start >= n) { futures[t] = null; continue; }

            futures[t] = POOL.submit(() -> {
                // Starts from the identity of the combine: +infinity for min (3), -infinity for
                // max (4), and 0 otherwise. Only ops 0, 1, 3 and 4 fold values; any other op
                // leaves slot 0 at 0.
                double localSum = combineOp == 3 ? Double.POSITIVE_INFINITY : combineOp == 4 ? Double.NEGATIVE_INFINITY : 0.0;
                long localCount = 0;
                // Each task walks its chunk in MORSEL_SIZE pieces. result[0] is the value of a
                // piece and result[1] is its count.
                for (int s = start; s < end; s += MORSEL_SIZE) {
                    int e = Math.min(s + MORSEL_SIZE, end);
                    double[] result = fusedSimdUnrolledRange(aggMode, filterCols, filterLower, filterUpper, filterEquality,
                            numFilters, valueFilterCols, valueCols, constantAddends, nullIfValues,
                            combineOp, nullProxyCols, extraArrays, s, e, expr2Simd);
                    localCount += (long) result[1];
                    switch (combineOp) {
                        case 0: case 1: localSum += result[0]; break;
                        case 3: localSum = Math.min(localSum, result[0]); break;
                        case 4: localSum = Math.max(localSum, result[0]); break;
                    }
                }
                return new double[]{localSum, localCount};
            });
        }

        double totalSum = combineOp == 3 ? Double.POSITIVE_INFINITY : combineOp == 4 ? Double.NEGATIVE_INFINITY : 0.0;
        long totalCount = 0;
        try {
            // Joins in submission order. The first failure is rethrown wrapped, and later results
            // are not read.
            for (var f : futures) {
                if (f == null) continue;
                var r = f.get();
                totalCount += (long) r[1];
                switch (combineOp) {
                    case 0: case 1: totalSum += r[0]; break;
                    case 3: totalSum = Math.min(totalSum, r[0]); break;
                    case 4: totalSum = Math.max(totalSum, r[0]); break;
                }
            }
        } catch (Exception e) { throw new RuntimeException("Parallel execution failed", e); }
        return new double[]{totalSum, (double) totalCount};
    }

    /** Parallel fused count — splits rows across cores using count-only SIMD range. */
    public static double[] fusedSimdCountParallel(int filterMode, int[] filterCols, long[][] filterLower, long[] filterUpper,
            long[] filterEquality, int numFilters, int[] valueFilterCols, double[][] valueCols, double[] constantAddends,
            double[] truncValues, int n) {
        if (n < PARALLEL_THRESHOLD) {
            return fusedSimdCount(filterMode, filterCols, filterLower, filterUpper,
                    filterEquality, numFilters, valueFilterCols, valueCols, constantAddends, truncValues, n);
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
                    double[] r = fusedSimdCountRange(filterMode, filterCols, filterLower, filterUpper,
                            filterEquality, numFilters, valueFilterCols, valueCols, constantAddends, truncValues, s, e);
                    localCount += (long) r[1];
                }
                // Slot 0 is always 0; this keeps the {value, count} shape of fusedSimdParallel.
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
        return new double[]{0, (double) totalCount};
    }

}
