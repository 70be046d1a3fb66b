package waba.io;

/**
 * A byte sink of the waba library; unlike java.io.OutputStream it throws no checked exception.
 */
public abstract class OutputStream
{
   /**
    * Writes count bytes of buf, from start on.
    */
   public abstract void write(byte[] buf, int start, int count);
}
