/*
 * Evaluates a LIKE pattern either over raw strings or over dictionary-coded rows, where each
 * distinct dictionary string is matched once and rows are then mapped through their codes.
 */
package stratum.internal;

/**
 * SQL LIKE for the string functions of {@link ColumnOps}: '%' matches any run of characters (none
 * included), '_' exactly one character, and every other character itself. The match is
 * case-sensitive and covers the whole string. Results are 0/1 flags, 1 for a match.
 */
final class ColumnOpsString {
  private ColumnOpsString() {}

  static long[] arrayStringLikeFast(long[] codes, String[] dict, String pattern, int n) {
    // Each dictionary entry is matched once, then every row takes the flag of its code.
    long[] dictMatch = arrayRawStringLikeFast(dict, pattern, dict.length);
    long[] r = new long[n];
    // Each code must index dict, and a code out of range throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < n; i++) r[i] = dictMatch[(int) codes[i]];
    return r;
  }

  static long[] arrayRawStringLikeFast(String[] values, String pattern, int n) {
    long[] r = new long[n];
    int pl = pattern.length();
    for (int i = 0; i < n; i++) {
      String s = values[i];
      // Greedy scan. On a mismatch the last '%' seen takes one more character and the scan resumes
      // just after it; with no '%' to fall back on, the row does not match.
      int si = 0, pi = 0, starP = -1, starS = 0;
      boolean match = true;
      while (si < s.length()) {
        // '%' first matches nothing, and starS records where that try began so that a later
        // mismatch can widen it by one. For example, "%an%" on "mango": 'a' fails against 'm', so
        // '%' takes "m" and "an" then matches.
        if (pi < pl && pattern.charAt(pi) == '%') { starP = pi++; starS = si; }
        else if (pi < pl && (pattern.charAt(pi) == '_' || pattern.charAt(pi) == s.charAt(si))) { si++; pi++; }
        else if (starP >= 0) { pi = starP + 1; si = ++starS; }
        else { match = false; break; }
      }
      // Trailing '%'s match the empty rest of the string.
      while (match && pi < pl && pattern.charAt(pi) == '%') pi++;
      // An empty string skips the loop, so it matches only a pattern made of '%' or an empty
      // pattern; a null entry throws at s.length().
      r[i] = match && pi == pl ? 1 : 0;
    }
    return r;
  }
}
