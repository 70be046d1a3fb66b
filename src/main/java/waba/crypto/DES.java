/*
 * Byte constants select which operation the native encrypt applies to the data with the given key.
 */
package waba.crypto;

public class
  DES

{

  // Encrypter/Decrypter constants

  public  final  static  byte  DESX1KE  = 2;
  public  final  static  byte  DESX1KD  = 3;

  public  final  static  byte  DESX2KE  = 4;
  public  final  static  byte  DESX2KD  = 5;

  public  final  static  byte  DESX3KE  = 6;
  public  final  static  byte  DESX3KD  = 7;

  public  final  static  byte  DESE     = 8;
  public  final  static  byte  DESD     = 9;

  public  final  static  byte  TDES2KE  = 12;
  public  final  static  byte  TDES2KD  = 13;

  public  final  static  byte  TDES3KE  = 14;
  public  final  static  byte  TDES3KD  = 15;

  /**
   * The type argument takes one of the constants above; values come in adjacent pairs.
   */
  public static native byte[] encrypt(byte type, byte[] key, byte[] data);
}
