package waba.lang;

/**
 * InstantiationException is thrown when a class
 * cannot be instantiated because it is either an interface or an abstract class
 */

public class InstantiationException extends Exception
{
    /**
     * Checked: extends Exception, so callers must catch or declare it.
     */
    public InstantiationException()
    {
    }
    
    public InstantiationException(String message)
    {
        super(message);
    }
}
