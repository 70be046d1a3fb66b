package waba.lang;

/**
 * IllegalMonitorStateException is thrown when
 * the current thread is not the owner of the object's monitor
 */

public class IllegalMonitorStateException extends RuntimeException
{
    /**
     * Unchecked, so any method may throw it without a throws clause.
     */
    public IllegalMonitorStateException()
    {
    }
    
    public IllegalMonitorStateException(String message)
    {
        super(message);
    }
}
