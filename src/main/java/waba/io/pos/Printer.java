package waba.io.pos;

/**
 * The POS printer of the waba library. Android has no such device, so each line goes to standard
 * output and paper never runs out.
 */
public class Printer
{
   public static void printLn(String line) throws OutOfPaperException
   {
      System.out.println(line);
   }
}
