// Stand-in for the Poynt OS SDK: the printer state a failed receipt job is reported with.
package co.poynt.os.model;

public class PrinterStatus {
}
