package waba.util;

public class SimpleStringUtils
{
   /**
    * @return true when s is null or has no characters
    */
   public static boolean isEmpty(String s)
   {
      return s == null || s.length() == 0;
   }
}
