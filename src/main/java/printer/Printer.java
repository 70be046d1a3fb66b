/*
 * Empty class whose only constructor takes no arguments and does nothing.
 */
package printer;

public class Printer {
    public Printer() {}
}
