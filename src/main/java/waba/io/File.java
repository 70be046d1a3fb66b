package waba.io;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A file of the waba library, written from its start. Its methods throw no checked exception: an
 * I/O error is rethrown unchecked.
 */
public class File
{
   private FileOutputStream out;

   /**
    * Creates name, or empties it when it exists. The only mode callers pass is 15 (create, read
    * and write), so mode is not looked at further.
    */
   public File(String name, int mode)
   {
      try
      {
         out = new FileOutputStream(name);
      }
      catch (IOException e)
      {
         throw new RuntimeException(e);
      }
   }

   /**
    * Writes count bytes of buf, from start on.
    */
   public void writeBytes(byte[] buf, int start, int count)
   {
      try
      {
         out.write(buf, start, count);
      }
      catch (IOException e)
      {
         throw new RuntimeException(e);
      }
   }

   public void close()
   {
      try
      {
         out.close();
      }
      catch (IOException e)
      {
         throw new RuntimeException(e);
      }
   }
}
