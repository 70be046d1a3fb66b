package waba.crypto;

/**
 * This is an interface to implement
 * if one wants to use PKCS12 capabilities
 * It must return a valid password that will
 * be used to get a PKCS12 container.
 * The password will be used to get the 
 * private key from a PKCS12 container.
 */
public interface PKCS12AskForPassword
{
   public String  getPassword();
}
