package waba.util;

/**
 * Utility to pad to the left or to the right of a String
 */
public class StringPad
{
   /**
    * Pads a string to the left; spaces are used when no pad string is given.
    *
    * @param str string to be padded
    * @param reqLen length needed
    * @param padStr pad string
    * @return padded string
    */
   public static String leftPad(String str, int reqLen, String padStr)
   {
      int len = str.length();

      // One padStr is added per missing character, so a pad string longer than one character gives
      // more than reqLen characters. A str already reqLen or longer comes back unchanged.
      for (; len<reqLen; len++)
         if (padStr == null)
            str = " " + str;
         else
            str = padStr + str;

      return str;
   }

   /**
    * Pads a string to the right; spaces are used when no pad string is given.
    *
    * @param str string to be padded
    * @param reqLen length needed
    * @param padStr pad specified string
    * @return padded string
    */
   public static String rightPad(String str, int reqLen, String padStr)
   {
      int len = str.length();

      // Same counting as leftPad: one padStr is appended per missing character.
      for (; len<reqLen;len++)
         if (padStr == null)
            str += " ";
         else
            str += padStr;

      return str;
   }
}
