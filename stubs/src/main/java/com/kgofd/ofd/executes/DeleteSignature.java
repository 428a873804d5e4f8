/*
 * Stand-in for the maker's removal of an OFD signature.
 */
package com.kgofd.ofd.executes;

public class DeleteSignature {

    public void setDeleteLastOneSeal(boolean deleteLastOneSeal) {
        throw new UnsupportedOperationException();
    }
}
