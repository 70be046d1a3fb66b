/*
 * Computes an MD5 digest through native methods; the one-argument update passes the whole array to
 * the ranged native update.
 */
package waba.crypto;

public class
  MD5
  implements
    HashProvider

{

  // Cookie
  private int handle;


  // Public constructor
  public
    MD5
      ()

  {

    this.handle=0;

  }


  public  void
    update
      ( byte[] buf )

  {

    update(buf,0,buf.length);

  }

  public native void
    update
      ( byte[] buf,
        int offset,
        int len );


  public  native  byte[]
    digest
      ();


}
