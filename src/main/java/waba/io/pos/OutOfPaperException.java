package waba.io.pos;

/**
 * Thrown when the POS printer has run out of paper.
 */
public class OutOfPaperException extends Exception
{
}
