/*
 * Appends an element to a growable array, for object arrays and int arrays alike. Each a() writes
 * at currentSize, first reallocating to growSize when the array is full, and returns the array the
 * caller must keep using from then on.
 */
package android.support.v7.b.a;

import java.lang.reflect.Array;

final class d {
   public static <T> T[] a(T[] array, int currentSize, T element) {
      boolean assertionsDisabled = true;
      if(!assertionsDisabled && currentSize > array.length) {
         throw new AssertionError();
      } else {
         T[] finalArray = array;
         if(currentSize + 1 > array.length) {
            // Array.newInstance uses the runtime component type, so an int[][] argument grows into
            // a new int[][], not an Object[].
            Object[] newArray = (Object[])Array.newInstance(array.getClass().getComponentType(), growSize(currentSize));
            System.arraycopy(array, 0, newArray, 0, currentSize);
            finalArray = (T[])newArray;
         }

         finalArray[currentSize] = element;
         return finalArray;
      }
   }

   public static int[] a(int[] array, int currentSize, int element) {
      boolean assertionsDisabled = true;
      if(!assertionsDisabled && currentSize > array.length) {
         throw new AssertionError();
      } else {
         int[] finalArray = array;
         if(currentSize + 1 > array.length) {
            int[] newArray = new int[growSize(currentSize)];
            System.arraycopy(array, 0, newArray, 0, currentSize);
            finalArray = newArray;
         }

         finalArray[currentSize] = element;
         return finalArray;
      }
   }

   private d() {
   }

   /**
    * Small arrays jump straight to 8 and larger ones double: size 4 grows to 8, size 20 to 40.
    */
   private static int growSize(int currentSize) {
      return currentSize <= 4?8:currentSize * 2;
   }
}
