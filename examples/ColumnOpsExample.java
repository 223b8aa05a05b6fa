/*
 * Builds a 20-row sales table from modular formulas and prints what five ColumnOps kernels return
 * for it: a price range filter, a filtered sum, a filtered per-region sum, a hash join on region
 * and a LIKE over a dictionary-coded product column.
 */
import java.util.Arrays;

import stratum.internal.ColumnOps;

/** A small sales table run through a few ColumnOps kernels. */
public class ColumnOpsExample {
  public static void main(String[] args) {
    int n = 20;
    double[] price = new double[n];
    long[] qty = new long[n];
    long[] region = new long[n];
    long[] product = new long[n];
    for (int i = 0; i < n; i++) {
      // (i * 7) % 23 lies in 0..22, so prices run from 5 to 27; for example, row 1 gets 12 and row
      // 3 gets 26.
      price[i] = 5 + (i * 7) % 23;
      qty[i] = i % 9;
      region[i] = i % 3;
      product[i] = i % 4;
    }
    String[] productDict = {"banana", "apple", "mango", "pear"};

    int[] rows = new int[n];
    // Matching row indices are written into rows from offset 0, and the return value is how many
    // there are, so only the first hits entries are printed.
    int hits = ColumnOps.filterRangeDouble(price, 0, n, 10.0, 20.0, rows, 0);
    System.out.println("rows with 10 <= price < 20: " + Arrays.toString(Arrays.copyOf(rows, hits)));

    // One long predicate (qty >= 5, lo 5) and no double predicates; the result holds the sum at
    // index 0 and the matched row count at index 1.
    double[] sum = ColumnOps.fusedSimdUnrolled(1, new int[]{ColumnOps.PRED_GTE}, new long[][]{qty}, new long[]{5},
        new long[]{0}, 0, new int[0], new double[0][], new double[0], new double[0],
        ColumnOps.AGG_SUM, price, null, n, false);
    System.out.println("sum of price where qty >= 5: " + sum[0] + " over " + (int) sum[1] + " rows");

    // Per region: {sum, count, matched rows}.
    double[] byRegion = ColumnOps.fusedFilterGroupAggregateDense(1, new int[]{ColumnOps.PRED_GTE}, new long[][]{qty},
        new long[]{5}, new long[]{0}, 0, new int[0], new double[0][], new double[0], new double[0],
        1, new long[][]{region}, new long[]{1}, 1, new int[]{ColumnOps.AGG_SUM}, new double[][]{price},
        new double[][]{null}, n, 3, false);
    // Rows pass when qty = i % 9 is 5 to 8, and region i % 3 picks one of 3 dense groups.
    System.out.println("sum of price per region where qty >= 5: " + Arrays.toString(byRegion));

    long[] regionIds = {2, 0};
    // The four parts of the build result go to the probe in the same order.
    Object[] table = ColumnOps.hashJoinBuild(regionIds, regionIds.length);
    Object[] joined = ColumnOps.hashJoinProbeInner((long[]) table[0], (int[]) table[1], (int[]) table[2],
        (Integer) table[3], region, n);
    System.out.println("rows joined to regions 2 and 0: " + joined[2]);

    // The dictionary is matched once: banana and mango contain "an", so rows with product codes 0
    // and 2 (the even rows) get 1.
    long[] like = ColumnOps.arrayStringLike(product, productDict, "%an%", n);
    System.out.println("product LIKE '%an%': " + Arrays.toString(like));
  }
}
