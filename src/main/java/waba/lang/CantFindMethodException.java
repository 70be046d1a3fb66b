package waba.lang;

/**
 * CantFindMethodException is thrown when
 * the requested method cannot be found
 */

public class CantFindMethodException extends RuntimeException
{
    /**
     * Unchecked, so any method may throw it without a throws clause.
     */
    public CantFindMethodException()
    {
    }
    
    public CantFindMethodException(String message)
    {
        super(message);
    }
}
