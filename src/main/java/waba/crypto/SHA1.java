package waba.crypto;

/**
 * A class of message digest algorithms.
 * <p>SHA1 Hash Algorithm.
 * @see waba.crypto.SHA256
 * @see waba.crypto.HashProvider
 */

public class SHA1 implements HashProvider
{
   private int handle = 0;
   
   /**
    * Updates the digest information adding the given bytes.
    * @param bytes The byte array
    * @param start The position where to start reading bytes
    * @param count The number of bytes to read
    * @see java.lang.System#arraycopy
    */
   @Override
   public native void update(byte[] bytes, int start, int count);
   
   /**
    * Updates the digest information adding the given bytes.
    * @param input The data to use
    */
   @Override
   public void update(byte[] input)
   {
      // Digests the whole array. A null input throws on input.length before the native update
      // runs.
      update(input, 0, input.length);
   }
   
   /**
    * Digest the information created through update() and retrieves
    the hash informaton.
    * @return The hash information (20 bytes)
    */
   
   @Override
   public native byte[] digest();
}
