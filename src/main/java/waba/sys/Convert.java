package waba.sys;

/**
 * Text to number conversions of the waba library.
 */
public class Convert
{
   public static int toInt(String s)
   {
      return Integer.parseInt(s);
   }

   public static float toFloat(String s)
   {
      return Float.parseFloat(s);
   }
}
