package waba.sys;

import android.util.Log;

import java.util.Arrays;

/**
 * Runtime helpers of the waba library, done with the JDK and Android.
 */
public class Vm
{
   /**
    * Copies len elements as System.arraycopy does; src and dst may be the same array and overlap.
    */
   public static void copyArray(Object src, int srcPos, Object dst, int dstPos, int len)
   {
      System.arraycopy(src, srcPos, dst, dstPos, len);
   }

   /**
    * Sets count bytes of array, from start on, to value.
    */
   public static void fillArray(byte[] array, int start, int count, byte value)
   {
      Arrays.fill(array, start, start + count, value);
   }

   public static void debugLog(String s)
   {
      Log.d("Vm", s);
   }
}
