/*
 * Replaces the parent's native key generation and signing with the standard Java security classes.
 * generateKeyPair fills the inherited modulus and publicExponent that getCSR encodes, and keeps
 * the private key that sign uses, so it must run before getCSR.
 */
package waba.crypto;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;

public class X509SigningRequestJ extends X509SigningRequest
{

   @Override
   public boolean generateKeyPair(int modulusBits, int period)
   {
      try
      {
         KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
         keyGen.initialize(modulusBits);
         
         KeyPair keypair = keyGen.genKeyPair();
         publicKey = keypair.getPublic();
         privateKey = keypair.getPrivate();
         // toByteArray gives big-endian two's complement bytes, so a 2048-bit modulus with its top
         // bit set comes out as 257 bytes with a leading zero.
         modulus = ((RSAPublicKey)publicKey).getModulus().toByteArray();
         publicExponent = ((RSAPublicKey)publicKey).getPublicExponent().toByteArray();
         return true;
      }
      catch (Exception e)
      {
      }
      // Any exception, such as a modulusBits value the generator rejects, ends here with false.
      return false;
   }
   
   private PublicKey publicKey;
   private PrivateKey privateKey;
   
   @Override
   public byte[] sign(byte[] tobeSigned) throws Exception
   {
      Signature sig = Signature.getInstance("SHA256withRSA");
      // privateKey comes from generateKeyPair or setPrivateKey, so one of them must be called
      // first.
      sig.initSign(privateKey);
      sig.update(tobeSigned);
      return sig.sign();
   }
   
   /**
    * @return the privateKey
    */
   public PrivateKey getPrivateKey()
   {
      return privateKey;
   }

   /**
    * @param privateKey the privateKey to set
    */
   public void setPrivateKey(PrivateKey privateKey)
   {
      this.privateKey = privateKey;
   }
}
