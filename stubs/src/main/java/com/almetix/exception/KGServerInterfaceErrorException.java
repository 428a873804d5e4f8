/*
 * Stand-in for the maker's exception: the seal server answered an error; the message is the
 * server's.
 */
package com.almetix.exception;

public class KGServerInterfaceErrorException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KGServerInterfaceErrorException(String message) {
        super(message);
    }
}
