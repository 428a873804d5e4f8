/*
 * Stand-in for the maker's path helpers of OFD packages.
 */
package com.kgofd.commons;

public class KGCommonUtils {

    public static String converPath(String fileRef, String basePath) {
        throw new UnsupportedOperationException();
    }
}
