/*
 * Checks element-wise ColumnOps kernels against hand-computed arrays: double arithmetic, math
 * functions, conversions that dictionary-encode strings or parse them back, null tests with
 * coalescing, and column min, max and null scans. NaN acts as the null of double columns and
 * Long.MIN_VALUE as the null of long columns.
 */
package stratum.internal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Jobs 13, 14, 19, 20 and 21: element-wise arithmetic, math, conversions, nulls, statistics. */
class ArrayFunctionsTest {

  /**
   * Long columns use Long.MIN_VALUE as their null marker, which no real value may then take.
   */
  static final long NULL = Long.MIN_VALUE;
  static final double NAN = Double.NaN;
  static final double INF = Double.POSITIVE_INFINITY;

  @Test
  void elementWiseArithmetic() {
    double[] a = {1.5, -2, 4, 99};
    double[] b = {0.5, 4, 0, 99};
    // Only the first n = 3 entries are read.
    assertArrayEquals(new double[]{0.75, -8, 0}, ColumnOps.arrayMul(a, b, 3));
    assertArrayEquals(new double[]{2, 2, 4}, ColumnOps.arrayAdd(a, b, 3));
    assertArrayEquals(new double[]{1, -6, 4}, ColumnOps.arraySub(a, b, 3));
    // Dividing 4 by 0 in double arithmetic gives positive infinity, not an exception.
    assertArrayEquals(new double[]{3, -0.5, INF}, ColumnOps.arrayDiv(a, b, 3));
    assertArrayEquals(new double[]{3, -4, 8}, ColumnOps.arrayMulScalar(2, a, 3));
    // The scalar comes first and the element is subtracted from it: 10 - 1.5 = 8.5.
    assertArrayEquals(new double[]{8.5, 12, 6}, ColumnOps.arraySubScalar(10, a, 3));
    assertArrayEquals(new double[]{2.5, -1, 5}, ColumnOps.arrayAddScalar(1, a, 3));
    assertArrayEquals(new double[]{7, 7, 7}, ColumnOps.arrayBroadcast(7, 3));
    assertArrayEquals(new double[]{1.5, 2, 4}, ColumnOps.arrayAbs(a, 3));
    double[] dest = {1, 2, 3};
    // Only a mask value of exactly 1 copies from the source: the mask 2 at index 2 leaves dest[2]
    // at 3.
    ColumnOps.arrayBlend(dest, new double[]{9, 8, 7}, new long[]{1, 0, 2}, 3);
    assertArrayEquals(new double[]{9, 2, 3}, dest);
    // The null marker passes through unchanged; subtracting 3 from Long.MIN_VALUE would instead
    // wrap to a large positive value.
    assertArrayEquals(new long[]{7, -8, NULL}, ColumnOps.arraySubLongScalar(new long[]{10, -5, NULL}, 3, 3));
  }

  @Test
  void mathFunctions() {
    // The square root of -1 gives NaN rather than an error.
    assertArrayEquals(new double[]{2, 1.5, NAN}, ColumnOps.arraySqrt(new double[]{4, 2.25, -1}, 3));
    assertArrayEquals(new double[]{0, 1, -INF}, ColumnOps.arrayLog(new double[]{1, Math.E, 0}, 3));
    assertArrayEquals(new double[]{3, -2, 0}, ColumnOps.arrayLog10(new double[]{1000, 0.01, 1}, 3));
    assertArrayEquals(new double[]{1, Math.E, 0}, ColumnOps.arrayExp(new double[]{0, 1, -INF}, 3));
    // Halves round toward positive infinity and NaN stays NaN.
    assertArrayEquals(new double[]{3, -2, NAN, 1}, ColumnOps.arrayRound(new double[]{2.5, -2.5, NAN, 1.4}, 4));
    assertArrayEquals(new double[]{-2, 1, NAN}, ColumnOps.arrayFloor(new double[]{-1.5, 1.5, NAN}, 3));
    assertArrayEquals(new double[]{-1, 2, NAN}, ColumnOps.arrayCeil(new double[]{-1.5, 1.5, NAN}, 3));
    assertArrayEquals(new double[]{-1, 0, 1}, ColumnOps.arraySign(new double[]{-3, 0, 2}, 3));
    // The result keeps the sign of the dividend; a zero divisor gives NaN.
    assertArrayEquals(new double[]{-1, 1, NAN}, ColumnOps.arrayMod(new double[]{-7, 7, 5}, new double[]{3, -3, 0}, 3));
    // -7 mod 3 = -1, which keeps the sign of the dividend as arrayMod does.
    assertArrayEquals(new double[]{-1, 2, 0}, ColumnOps.arrayModScalar(new double[]{-7, 8, 9}, 3, 3));
    assertArrayEquals(new double[]{1024, 3, 1}, ColumnOps.arrayPow(new double[]{2, 9, 5}, new double[]{10, 0.5, 0}, 3));
    // An odd integer exponent keeps the sign of a negative base: (-2)^3 = -8.
    assertArrayEquals(new double[]{8, 27, -8}, ColumnOps.arrayPowScalar(new double[]{2, 3, -2}, 3, 3));
  }

  @Test
  void conversions() {
    // The result is {codes, dictionary}, with codes given in order of first appearance, so the
    // repeated 5 reuses code 0.
    Object[] ls = ColumnOps.arrayLongToString(new long[]{5, -3, 5, 12}, 4);
    assertArrayEquals(new long[]{0, 1, 0, 2}, (long[]) ls[0]);
    assertArrayEquals(new String[]{"5", "-3", "12"}, (String[]) ls[1]);
    Object[] ds = ColumnOps.arrayDoubleToString(new double[]{1.5, 2, 1.5}, 3);
    assertArrayEquals(new long[]{0, 1, 0}, (long[]) ds[0]);
    // Whole doubles are written with a fraction, so 2 becomes "2.0".
    assertArrayEquals(new String[]{"1.5", "2.0"}, (String[]) ds[1]);
    long[] codes = {0, 1, 2, 0};
    // Unparseable entries become the null marker; whitespace around a number is ignored.
    assertArrayEquals(new long[]{42, NULL, -7, 42}, ColumnOps.arrayStringToLong(codes, new String[]{" 42 ", "x", "-7"}, 4));
    assertArrayEquals(new double[]{1.5, NAN, -2000, 1.5},
        ColumnOps.arrayStringToDouble(codes, new String[]{"1.5", "abc", " -2e3"}, 4));
    assertArrayEquals(new double[]{3, NAN}, ColumnOps.arrayLongToDouble(new long[]{3, NULL}, 2));
    // Conversion truncates toward zero (2.9 gives 2 and -2.9 gives -2), NaN becomes the null
    // marker, and 1e300 saturates at Long.MAX_VALUE.
    assertArrayEquals(new long[]{2, -2, NULL, Long.MAX_VALUE},
        ColumnOps.arrayDoubleToLong(new double[]{2.9, -2.9, NAN, 1e300}, 4));
    // longToDouble converts the marker like any value, to about -9.22e18, while the null-safe form
    // below maps it to NaN.
    assertArrayEquals(new double[]{3, -9.223372036854776E18}, ColumnOps.longToDouble(new long[]{3, NULL}, 2));
    assertArrayEquals(new double[]{3, NAN}, ColumnOps.longToDoubleNullSafe(new long[]{3, NULL}, 2));
  }

  @Test
  void nullFunctions() {
    double[] d = {1, NAN, 3};
    long[] l = {1, NULL, 3};
    assertArrayEquals(new long[]{0, 1, 0}, ColumnOps.arrayIsNull(d, 3));
    assertArrayEquals(new long[]{0, 1, 0}, ColumnOps.arrayIsNullLong(l, 3));
    assertArrayEquals(new long[]{1, 0, 1}, ColumnOps.arrayIsNotNull(d, 3));
    assertArrayEquals(new long[]{1, 0, 1}, ColumnOps.arrayIsNotNullLong(l, 3));
    // The first non-NaN of the two is taken, and a row that is NaN in both stays NaN.
    assertArrayEquals(new double[]{5, 2, NAN}, ColumnOps.arrayCoalesce(new double[]{NAN, 2, NAN}, new double[]{5, 6, NAN}, 3));
    assertArrayEquals(new double[]{1, 9, 3}, ColumnOps.arrayCoalesceScalar(d, 9, 3));
    assertArrayEquals(new long[]{1, 8, 3}, ColumnOps.arrayCoalesceLong(l, new long[]{7, 8, 9}, 3));
    assertArrayEquals(new long[]{1, -1, 3}, ColumnOps.arrayCoalesceLongScalar(l, -1, 3));
    // Values equal to the scalar 1 become NaN, and others are kept.
    assertArrayEquals(new double[]{NAN, 2, NAN}, ColumnOps.arrayNullif(new double[]{1, 2, 1}, 1, 3));
  }

  @Test
  void columnStatistics() {
    long[] v = {3, -7, 12, 5, NULL};
    assertEquals(12, ColumnOps.arrayMaxLong(v, 5));
    // With n = 4 the null at index 4 is outside the range, so the true minimum -7 is found.
    assertEquals(-7, ColumnOps.arrayMinLong(v, 4));
    // A null is compared like any value, and an empty input gives the seed.
    assertEquals(NULL, ColumnOps.arrayMinLong(v, 5));
    assertEquals(NULL, ColumnOps.arrayMaxLong(v, 0));
    assertTrue(ColumnOps.arrayHasNaN(new double[]{1, 2, NAN}, 3));
    // With n = 2 the NaN at index 2 is not scanned.
    assertFalse(ColumnOps.arrayHasNaN(new double[]{1, 2, NAN}, 2));
    assertTrue(ColumnOps.arrayHasLongNull(v, 5));
    assertFalse(ColumnOps.arrayHasLongNull(v, 4));
  }
}
