package waba.lang;

/**
 * ArithmeticException is thrown when certain arithmetic operations
 * occur.
 */

public class ArithmeticException extends RuntimeException
{
    /**
     * Unchecked, so any method may throw it without a throws clause.
     */
    public ArithmeticException()
    {
    }
    
    public ArithmeticException(String message)
    {
        super(message);
    }
}
