// Stand-in for the PAX DAL SDK: a printer device error.
package com.pax.dal.exceptions;

public class PrinterDevException extends Exception {

    public PrinterDevException(String message) {
        super(message);
    }
}
