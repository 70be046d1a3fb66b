// Stand-in for the Gertec GEDI SDK: a GEDI call failed.
package br.com.gertec.gedi.exceptions;

public class GediException extends Exception {

    public GediException(String message) {
        super(message);
    }
}
