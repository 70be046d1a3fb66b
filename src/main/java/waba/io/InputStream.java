package waba.io;

/**
 * A byte source of the waba library; unlike java.io.InputStream it throws no checked exception.
 */
public abstract class InputStream
{
   /**
    * @return the number of bytes that can be read now
    */
   public abstract int available();

   /**
    * Reads up to buf.length bytes into buf.
    * @return the number of bytes read
    */
   public abstract int read(byte[] buf);

   /**
    * Reads until read returns no more bytes.
    * @return every byte read
    */
   public byte[] readAll()
   {
      java.io.ByteArrayOutputStream all = new java.io.ByteArrayOutputStream();
      byte[] chunk = new byte[1024];
      int n;
      while ((n = read(chunk)) > 0)
         all.write(chunk, 0, n);
      return all.toByteArray();
   }
}
