/*
 * Stand-in for the maker's digest interface used for seal hashes.
 */
package com.almetix.pdf.executes.electronicseal;

public interface KGMessageDigest {

    byte[] digest(byte[] data);
}
