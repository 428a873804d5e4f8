/*
 * Stand-in for the maker's exception: an SM2 signature or the data hash it covers does not hold.
 */
package com.almetix.exception;

public class KGErrorSm2VerifyException extends Exception {

    private static final long serialVersionUID = 1L;

    public KGErrorSm2VerifyException(String message) {
        super(message);
    }
}
