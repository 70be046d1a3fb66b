/*
 * Defines an unchecked exception that can carry an optional detail message.
 */
package waba.lang;

public class ClassNotFoundException extends RuntimeException
{
    public ClassNotFoundException()
    {
    }
    
    public ClassNotFoundException(String message)
    {
        // The message is stored by RuntimeException and returned by getMessage.
        super(message);
    }
}
