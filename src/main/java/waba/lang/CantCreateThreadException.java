package waba.lang;

/**
 * CantCreateThreadException is thrown when a thread cannot be spawned
 */

public class CantCreateThreadException extends RuntimeException
{
    /**
     * Unchecked, so callers need not declare or catch this exception.
     */
    public CantCreateThreadException()
    {
    }
    
    public CantCreateThreadException(String message)
    {
        super(message);
    }
}
