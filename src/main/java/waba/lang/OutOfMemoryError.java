package waba.lang;

/**
 * OutOfMemoryError is thrown when there is not enough memory
 * to satisfy an allocation request.
 */

public class OutOfMemoryError extends RuntimeException
{
    public OutOfMemoryError()
    {
    }
    
    public OutOfMemoryError(String message)
    {
        super(message);
    }
}
