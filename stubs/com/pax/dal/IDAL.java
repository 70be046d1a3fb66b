// Stand-in for the PAX DAL SDK (an interface there, a class here): the terminal's devices.
package com.pax.dal;

public class IDAL {
    private final IPrinter printer = new IPrinter();

    public IPrinter getPrinter() {
        return printer;
    }
}
