package stratum.internal;

import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;

/**
 * Every method reads the first n entries of its inputs and returns a fresh array of length n.
 * Long.MIN_VALUE marks a missing value in long columns.
 */
public final class ColumnOps {

  static final ForkJoinPool POOL =
    new ForkJoinPool(Runtime.getRuntime().availableProcessors());

  /**
   * Volatile so that a change made on one thread is seen by threads that call in later.
   */
  static volatile int PARALLEL_THRESHOLD = 200_000;

  public static double[] arraySqrt(double[] a, int n) {
    double[] r = new double[n];
    for (int i = 0; i < n; i++) r[i] = Math.sqrt(a[i]);
    return r;
  }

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

  public static double[] arrayExp(double[] a, int n) {
    double[] r = new double[n];
    for (int i = 0; i < n; i++) r[i] = Math.exp(a[i]);
    return r;
  }

  public static double[] arrayRound(double[] a, int n) {
    double[] r = new double[n];
    // Math.round rounds halves toward positive infinity (-2.5 gives -2) and turns NaN into 0.
    for (int i = 0; i < n; i++) r[i] = Math.round(a[i]);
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

  public static double[] arraySign(double[] a, int n) {
    double[] r = new double[n];
    for (int i = 0; i < n; i++) r[i] = Math.signum(a[i]);
    return r;
  }

  public static double[] arrayMod(double[] a, double[] b, int n) {
    double[] r = new double[n];
    // Java's % on doubles keeps the sign of the dividend (-7 % 3 gives -1), and a zero divisor
    // gives NaN.
    for (int i = 0; i < n; i++) r[i] = a[i] % b[i];
    return r;
  }

  public static double[] arrayModScalar(double[] a, double b, int n) {
    double[] r = new double[n];
    for (int i = 0; i < n; i++) r[i] = a[i] % b;
    return r;
  }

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
      // The missing-value sentinel becomes NaN instead of being fed into the date arithmetic.
      if (d == Long.MIN_VALUE) { r[i] = Double.NaN; continue; }
      // Shifts the count so that day 0 is 0000-03-01; this puts each leap day at the end of its
      // year.
      long z = d + 719468;
      // Floor division, so negative z still lands in the right 400-year era of 146097 days.
      long era = (z >= 0 ? z : z - 146096) / 146097;
      long doe = z - era * 146097;
      // doe is in 0..146096 and yoe in 0..399; the three subtractions undo leap days so that the
      // divide by 365 is exact.
      long yoe = (doe - doe/1460 + doe/36524 - doe/146096) / 365;
      long y = yoe + era * 400;
      long doy = doe - (365*yoe + yoe/4 - yoe/100);
      // mp counts months from March (0) to February (11); each run of five months from March spans
      // 153 days.
      long mp = (5*doy + 2) / 153;
      long m = mp + (mp < 10 ? 3 : -9);
      // For d = 0: era 4, doe 135080, yoe 369, doy 306, mp 10, m 1, so the year is 1970.
      r[i] = y + (m <= 2 ? 1 : 0);
    }
    return r;
  }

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
      // For d = 0: doy 306 minus (153*10+2)/5 = 306, plus 1, gives day 1.
      r[i] = doy - (153*mp+2)/5 + 1;
    }
    return r;
  }

  public static double[] arrayExtractHour(long[] data, int n) {
    double[] r = new double[n];
    for (int i = 0; i < n; i++) {
      long v = data[i];
      if (v == Long.MIN_VALUE) { r[i] = Double.NaN; continue; }
      // floorMod keeps times before the epoch within one day: -1 gives 86399, which is hour 23.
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

  public static double[] arrayExtractDayOfWeek(long[] data, int n) {
    double[] r = new double[n];
    for (int i = 0; i < n; i++) {
      long v = data[i];
      if (v == Long.MIN_VALUE) { r[i] = Double.NaN; continue; }
      // Monday is 0 and Sunday is 6; day 0 gives 3 (Thursday). v % 7 lies in -6..6, so adding 10
      // keeps the value non-negative.
      r[i] = (v % 7L + 10L) % 7L;
    }
    return r;
  }

  // ISO week number: the week's year is the year of its Thursday; week 1 starts on the Monday
  // of the week holding that year's first Thursday.
  public static double[] arrayExtractWeekOfYear(long[] data, int n) {
    double[] r = new double[n];
    for (int i = 0; i < n; i++) {
      long v = data[i];
      if (v == Long.MIN_VALUE) { r[i] = Double.NaN; continue; }
      long dow = (v % 7L + 10L) % 7L;
      // The Thursday of the Monday-based week holding v, which may fall in the next or the
      // previous calendar year.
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
      // Floor division by 400, as in the era step above.
      long ey = (marchYear >= 0 ? marchYear : marchYear - 399) / 400;
      long yoey = marchYear - ey * 400;
      // Counts days from 0000-03-01 to March 1 of marchYear, adds 306 to reach January 1, and
      // rebases to 1970. For 1970 the sum is 0.
      long daysEpoch = 365*yoey + yoey/4 - yoey/100 + 306 + ey*146097 - 719468;
      long jan1 = daysEpoch;
      long jan1Dow = (jan1 % 7L + 10L) % 7L;
      // Week 1 starts on the Monday on or before January 1 if January 1 falls Monday to Thursday,
      // and otherwise on the Monday after it. For v = 0, that Monday is -3, so the week is 1.
      r[i] = (v - (jan1 + (jan1Dow <= 3 ? -jan1Dow : 7 - jan1Dow))) / 7 + 1;
    }
    return r;
  }

  public static double[] arrayStringLength(long[] codes, String[] dict, int n) {
    double[] dictLen = new double[dict.length];
    for (int i = 0; i < dict.length; i++) dictLen[i] = dict[i].length();
    double[] r = new double[n];
    if (n > PARALLEL_THRESHOLD) {
      // The chunk count is between 2 and the pool size, at about one chunk per 65536 rows. For n =
      // 1,000,000 with 8 threads, 8 chunks of 125000 rows.
      int nCh = Math.max(Math.min(POOL.getParallelism(), n / 65536), 2);
      int chunk = (n + nCh - 1) / nCh;
      Future<?>[] tasks = new Future<?>[nCh];
      for (int t = 0; t < nCh; t++) {
        final int s = t * chunk, e = Math.min(s + chunk, n);
        if (s >= n) break;
        // Chunks cover disjoint index ranges, so tasks never write the same slot of r.
        tasks[t] = POOL.submit(() -> { for (int i = s; i < e; i++) r[i] = dictLen[(int) codes[i]]; });
      }
      // Stops at the first slot left null by the break above. Any task failure is rethrown
      // unchecked.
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
    HashMap<String, Integer> uniq = new HashMap<>();
    String[] unique = new String[newDict.length];
    int uc = 0;
    int[] remap = new int[newDict.length];
    // Distinct source entries can map to one value (for example "a" and "A" under upper case). The
    // new codes follow the order in which each value first appears. The return value is {long[]
    // codes, String[] dict}.
    for (int i = 0; i < newDict.length; i++) {
      Integer ex = uniq.get(newDict[i]);
      if (ex != null) remap[i] = ex;
      else { uniq.put(newDict[i], uc); unique[uc] = newDict[i]; remap[i] = uc++; }
    }
    String[] fd = java.util.Arrays.copyOf(unique, uc);
    long[] rc = new long[n];
    // Every code must be a valid index into the original dictionary.
    for (int i = 0; i < n; i++) rc[i] = remap[(int) codes[i]];
    return new Object[]{rc, fd};
  }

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

  public static Object[] arrayStringSubstr(long[] codes, String[] dict, int start, int len, int n) {
    // start is 1-based and values below 1 clamp to the first character. A negative len takes the
    // rest of the string. For "hello", start 2 and len 3 give "ell".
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

  public static Object[] arrayStringReplace(long[] codes, String[] dict, String pat, String repl, int n) {
    String[] nd = new String[dict.length];
    for (int i = 0; i < dict.length; i++) nd[i] = dict[i].replace(pat, repl);
    return remapDict(codes, nd, n);
  }

  public static Object[] arrayStringTrim(long[] codes, String[] dict, int n) {
    String[] nd = new String[dict.length];
    for (int i = 0; i < dict.length; i++) nd[i] = dict[i].trim();
    return remapDict(codes, nd, n);
  }

  public static Object[] arrayStringConcat(long[] codes1, String[] dict1,
                                             long[] codes2, String[] dict2, int n) {
    HashMap<String, Integer> uniq = new HashMap<>();
    // The dictionary is built per row, because pairs of codes are not bounded by either input
    // dictionary.
    String[] result = new String[n];
    long[] rc = new long[n];
    int uc = 0;
    for (int i = 0; i < n; i++) {
      String val = dict1[(int) codes1[i]] + dict2[(int) codes2[i]];
      Integer ex = uniq.get(val);
      if (ex != null) rc[i] = ex;
      else { uniq.put(val, uc); result[uc] = val; rc[i] = uc++; }
    }
    return new Object[]{rc, java.util.Arrays.copyOf(result, uc)};
  }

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
    return new Object[]{rc, java.util.Arrays.copyOf(dict, uc)};
  }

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
    return new Object[]{rc, java.util.Arrays.copyOf(dict, uc)};
  }

  public static long[] arrayStringToLong(long[] codes, String[] dict, int n) {
    long[] dictVals = new long[dict.length];
    for (int i = 0; i < dict.length; i++) {
      // Surrounding whitespace is ignored. Unparseable entries become the missing-value sentinel.
      try { dictVals[i] = Long.parseLong(dict[i].trim()); }
      catch (NumberFormatException e) { dictVals[i] = Long.MIN_VALUE; }
    }
    long[] r = new long[n];
    for (int i = 0; i < n; i++) r[i] = dictVals[(int) codes[i]];
    return r;
  }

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
    double[] r = new double[n];
    for (int i = 0; i < n; i++) r[i] = (double) data[i];
    return r;
  }

  public static long[] arrayDoubleToLong(double[] data, int n) {
    long[] r = new long[n];
    // NaN maps to the missing-value sentinel. Other values truncate toward zero, and out-of-range
    // values saturate.
    for (int i = 0; i < n; i++) r[i] = Double.isNaN(data[i]) ? Long.MIN_VALUE : (long) data[i];
    return r;
  }

  public static void arrayBlend(double[] dest, double[] src, long[] mask, int n) {
    // Only a mask value of exactly 1 copies; any other value leaves dest unchanged.
    for (int i = 0; i < n; i++) if (mask[i] == 1) dest[i] = src[i];
  }

  public static long countDistinctLong(long[] data, int n) {
    long min=Long.MAX_VALUE, max=Long.MIN_VALUE;
    for (int i=0;i<n;i++) { long v=data[i]; if (v==Long.MIN_VALUE) continue; if (v<min)min=v; if (v>max)max=v; }
    // min > max means every value was missing.
    if (min>max) return 0;
    long range = max-min+1;
    // range > 0 rejects a span that overflowed long. The bitmap is capped at 2^26 bits (8 MiB).
    if (range > 0 && range <= (long)(1 << 26)) return countDistinctBitSet(data, n, min);
    return countDistinctHash(data, n);
  }
  public static long countDistinctLongRange(long[] data, int start, int end) {
    long min=Long.MAX_VALUE, max=Long.MIN_VALUE;
    for (int i=start;i<end;i++) { long v=data[i]; if (v==Long.MIN_VALUE) continue; if (v<min)min=v; if (v>max)max=v; }
    if (min>max) return 0;
    long range = max-min+1;
    if (range > 0 && range <= (long)(1 << 26)) {
      BitSet seen = new BitSet((int)range);
      for (int i=start;i<end;i++) if (data[i]!=Long.MIN_VALUE) seen.set((int)(data[i]-min));
      return seen.cardinality();
    }
    return countDistinctHashRange(data, start, end);
  }
  public static long countDistinctLongMasked(long[] data, long[] mask, int n) {
    long min=Long.MAX_VALUE, max=Long.MIN_VALUE; int cnt=0;
    for (int i=0;i<n;i++) if (mask[i]==1) { long v=data[i]; if (v==Long.MIN_VALUE) continue; if (v<min)min=v; if (v>max)max=v; cnt++; }
    if (cnt==0) return 0;
    long range = max-min+1;
    if (range > 0 && range <= (long)(1 << 26)) {
      BitSet seen = new BitSet((int)range);
      for (int i=0;i<n;i++) if (mask[i]==1&&data[i]!=Long.MIN_VALUE) seen.set((int)(data[i]-min));
      return seen.cardinality();
    }
    // Open-addressing hash set with linear probing and multiplicative hashing
    int cap = Integer.highestOneBit(Math.max(16, cnt * 2)) << 1;
    // cap is the power of two above 2*cnt (cnt 100 gives 256), so the table stays under half full.
    // Keys are stored alongside a used flag because 0 is a valid key.
    long[] keys = new long[cap]; byte[] used = new byte[cap];
    // Shifting right by shift keeps the top log2(cap) bits of the product as the slot.
    long mul = 0x9E3779B97F4A7C15L; int shift = 64 - Integer.numberOfTrailingZeros(cap), count = 0;
    for (int i=0;i<n;i++) {
      if (mask[i]!=1) continue; long v = data[i];
      if (v==Long.MIN_VALUE) continue;
      int h=(int)(v*mul>>>shift) & (cap-1);
      // Terminates because the table always has free slots. The loop stops at a match or at an
      // empty slot.
      while (used[h]!=0) { if (keys[h]==v) break; h=(h+1)&(cap-1); }
      if (used[h]==0) { keys[h]=v; used[h]=1; count++; }
    }
    return count;
  }

  private static long countDistinctBitSet(long[] data, int n, long min) {
    long max=Long.MIN_VALUE;
    // The caller has already checked the span, so only max is needed to size the bitmap.
    for (int i=0;i<n;i++) if (data[i]!=Long.MIN_VALUE&&data[i]>max) max=data[i];
    if (max==Long.MIN_VALUE) return 0;
    BitSet bits = new BitSet((int)(max-min+1));
    for (int i=0;i<n;i++) if (data[i]!=Long.MIN_VALUE) bits.set((int)(data[i]-min));
    return bits.cardinality();
  }

}
