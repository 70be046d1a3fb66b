/*
 * Checked exception with no members of its own; callers must declare or catch it.
 */
package waba.io;

public class UnsupportedEncodingException extends Exception
{
}
