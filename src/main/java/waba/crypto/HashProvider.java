/*
 * Contract for incremental hashing: feed bytes with update, then read the result with digest.
 */
package waba.crypto;

public interface
   HashProvider
  {

    public  abstract  void    update(byte[] buf);
	public  abstract  void    update(byte[] buf,int offset,int len);
    public  abstract  byte[]  digest();

  }
