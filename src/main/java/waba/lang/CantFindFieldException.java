package waba.lang;

/**
 * CantFindFieldException is thrown when
 * the requested field cannot be found
 */

public class CantFindFieldException extends RuntimeException
{
    /**
     * Unchecked, so callers need not declare or catch this exception.
     */
    public CantFindFieldException()
    {
    }
    
    public CantFindFieldException(String message)
    {
        super(message);
    }
}
