package waba.lang;

/**
 * ClassCastException is thrown when a cast is made to a class that
 * is not a parent class of the instance being cast
 */

public class ClassCastException extends RuntimeException
{
    /**
     * Unchecked, so callers need not declare or catch this exception.
     */
    public ClassCastException()
    {
    }
    
    public ClassCastException(String message)
    {
        super(message);
    }
}
