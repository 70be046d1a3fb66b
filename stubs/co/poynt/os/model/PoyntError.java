// Stand-in for the Poynt OS SDK: the error a Poynt service reports to a listener (null when none).
package co.poynt.os.model;

public class PoyntError {
}
