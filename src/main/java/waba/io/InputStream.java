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
}
