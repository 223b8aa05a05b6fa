/*
 * Tests ColumnOps string functions on dictionary-encoded columns, where each row's code indexes a
 * dictionary, and on raw string arrays. Predicates and lengths return one value per row. Rewrites
 * apply the function to every dictionary entry, merge equal results, and return new per-row codes
 * with the new dictionary. LIKE matches case-sensitively, with '%' as any run of characters, even
 * an empty one, and '_' as exactly one character.
 */
package stratum.internal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

/** Job 18: string functions on dictionary codes and raw strings, LIKE included. */
class StringFunctionsTest {

  /**
   * "apple" and "Apple" differ only in case, so case rewrites merge them; " cherry " keeps spaces
   * for the length and trim checks.
   */
  static final String[] DICT = {"apple", "Banana", " cherry ", "apricot", "a", "Apple"};
  static final long[] CODES = {0, 1, 2, 3, 0, 4, 5};

  /**
   * r[0] holds the new per-row codes and r[1] the new dictionary.
   */
  static void assertDict(long[] codes, String[] dict, Object[] r) {
    assertArrayEquals(codes, (long[]) r[0]);
    assertArrayEquals(dict, (String[]) r[1]);
  }

  @Test
  void likeOnDictionaryCodesAndRawStrings() {
    // '%' alone; "Banana" fails on case.
    assertArrayEquals(new long[]{1, 0, 0, 1, 1, 1, 0}, ColumnOps.arrayStringLike(CODES, DICT, "a%", 7));
    // '_' matches 'A' as well as 'a', so both spellings of apple match.
    assertArrayEquals(new long[]{1, 0, 0, 0, 1, 0, 1}, ColumnOps.arrayStringLike(CODES, DICT, "_pple", 7));
    // '_' needs one character, so "a" does not match.
    assertArrayEquals(new long[]{1, 0, 0, 1, 1, 0, 0}, ColumnOps.arrayStringLike(CODES, DICT, "a_%", 7));
    // Only "Banana" has "an", then any character, then "n".
    assertArrayEquals(new long[]{0, 1, 0, 0, 0, 0, 0}, ColumnOps.arrayStringLike(CODES, DICT, "%an_n%", 7));
    // "ab" fails because '_' needs a character after 'b'; in "b_" the pattern's '_' matches the
    // underscore itself.
    assertArrayEquals(new long[]{1, 0, 1, 0, 1},
        ColumnOps.arrayRawStringLike(new String[]{"abc", "ab", "xxbq", "", "b_"}, "%b_", 5));
    // '%' alone matches the empty string, and a '%' in the data is an ordinary character.
    assertArrayEquals(new long[]{1, 1}, ColumnOps.arrayRawStringLike(new String[]{"", "x%y"}, "%", 2));
  }

  @Test
  void lengthsAndDictionaryRewrites() {
    // Lengths count every character, spaces included, so " cherry " gives 8.
    assertArrayEquals(new double[]{5, 6, 8, 7, 5, 1, 5}, ColumnOps.arrayStringLength(CODES, DICT, 7));
    assertArrayEquals(new double[]{3, 0}, ColumnOps.arrayRawStringLength(new String[]{"abc", ""}, 2));
    // Entries that become equal share one code, numbered by first appearance.
    assertDict(new long[]{0, 1, 2, 3, 0, 4, 0}, new String[]{"APPLE", "BANANA", " CHERRY ", "APRICOT", "A"},
        ColumnOps.arrayStringUpper(CODES, DICT, 7));
    assertDict(new long[]{0, 1, 2, 3, 0, 4, 0}, new String[]{"apple", "banana", " cherry ", "apricot", "a"},
        ColumnOps.arrayStringLower(CODES, DICT, 7));
    // Start 2 is one-based; "a" has no second character and gives "", while "Apple" gives "ppl"
    // and merges into code 0.
    assertDict(new long[]{0, 1, 2, 3, 0, 4, 0}, new String[]{"ppl", "ana", "che", "pri", ""},
        ColumnOps.arrayStringSubstr(CODES, DICT, 2, 3, 7));
    // A start below 1 clamps to the first character and a negative length takes the rest.
    assertDict(new long[]{0, 1}, DICT, ColumnOps.arrayStringSubstr(new long[]{0, 1}, DICT, -4, -1, 2));
    // No two replaced entries collide, so the codes stay as they were and the dictionary keeps six
    // entries.
    assertDict(CODES, new String[]{"abble", "Banana", " cherry ", "abricot", "a", "Abble"},
        ColumnOps.arrayStringReplace(CODES, DICT, "p", "b", 7));
    // Trim removes the tab as well as the spaces.
    assertDict(new long[]{0, 1}, new String[]{"cherry", "x"}, ColumnOps.arrayStringTrim(new long[]{0, 1},
        new String[]{" cherry ", "x\t"}, 2));
    // Row 2 pairs "a" with the second right entry, also "x", so "ax" repeats and reuses code 0.
    assertDict(new long[]{0, 1, 0}, new String[]{"ax", "bx"},
        ColumnOps.arrayStringConcat(new long[]{0, 1, 0}, new String[]{"a", "b"}, new long[]{0, 0, 1},
            new String[]{"x", "x"}, 3));
    // false appends the scalar to each entry.
    assertDict(new long[]{0, 1, 0}, new String[]{"a!", "b!"},
        ColumnOps.arrayStringConcatScalar(new long[]{0, 1, 0}, new String[]{"a", "b"}, "!", false, 3));
    // true puts the scalar before each entry.
    assertDict(new long[]{0, 1, 0}, new String[]{"!a", "!b"},
        ColumnOps.arrayStringConcatScalar(new long[]{0, 1, 0}, new String[]{"a", "b"}, "!", true, 3));
  }
}
