package waba.lang;

/**
 * CantFindClassException is thrown when
 * the requested class cannot be found
 */

public class CantFindClassException extends RuntimeException
{
    /**
     * Unchecked, so any method may throw it without a throws clause.
     */
    public CantFindClassException()
    {
    }
    
    public CantFindClassException(String message)
    {
        super(message);
    }
}
