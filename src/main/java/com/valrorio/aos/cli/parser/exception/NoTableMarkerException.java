/*
 * Unchecked exception that carries only a caller-supplied message and no cause.
 */
package com.valrorio.aos.cli.parser.exception;

public class NoTableMarkerException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public NoTableMarkerException(String str) {
        super(str);
    }
}
