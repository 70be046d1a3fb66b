package waba.lang;

/**
* IllegalAccessException is thrown when
* a field, method or inner class cannot
* be accessed by reflection because it is private or protected.
*/

public class IllegalAccessException extends RuntimeException
{
    /**
     * Unchecked here because it extends RuntimeException; no throws clause needed.
     */
    public IllegalAccessException()
    {
    }
    
    public IllegalAccessException(String message)
    {
        super(message);
    }
}
