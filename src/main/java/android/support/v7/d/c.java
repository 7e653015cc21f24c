/*
 * Declares public static final constants: eleven ints holding 0 through 10, and three int arrays
 * of six, three and eleven values.
 */
package android.support.v7.d;

public final class c {
   public static final int i = 5;
   public static final int[] a = new int[]{2130837628, 2130837629, 2130837630, 2130837631, 2130837632, 2130837633};
   public static final int[] c;
   public static final int f = 2;
   public static final int e = 1;
   public static final int l = 8;
   public static final int d;
   public static final int h = 4;
   public static final int g = 3;
   public static final int[] b = new int[]{2130837626, 2130837634, 2130837635};
   public static final int j = 6;
   public static final int m = 9;
   public static final int k = 7;
   public static final int n = 10;

   static {
      // d and c are assigned in the static initializer rather than at declaration; as finals they
      // still get exactly one value during class initialization.
      d = 0;
      c = new int[]{16842948, 16842993, 2130837621, 2130837622, 2130837623, 2130837624, 2130837625, 2130837654, 2130837695, 2130837708, 2130837714};
   }
}
