package waba.util;

/**
 * A <code>NoSuchElementException</code> is used
 * to indicate that there are no more elements available.
 */
public class NoSuchElementException extends RuntimeException {
    public NoSuchElementException() {
    }
    
    public NoSuchElementException(String s) {
	super(s);
    }
}
