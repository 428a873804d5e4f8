/*
 * Stand-in for the maker's path helpers of OFD packages.
 */
package com.kgofd.commons;

import java.util.ArrayDeque;
import java.util.Deque;

public class KGCommonUtils {

    /**
     * The package path of fileRef: absolute refs start at the package root, others at the folder
     * of basePath (a file path in the package).
     */
    public static String converPath(String fileRef, String basePath) {
        Deque<String> parts = new ArrayDeque<String>();
        String path = fileRef;
        if (!fileRef.startsWith("/")) {
            path = basePath.substring(0, basePath.lastIndexOf('/') + 1) + fileRef;
        }
        for (String part : path.split("/")) {
            if ("..".equals(part)) {
                parts.pollLast();
            } else if (part.length() > 0 && !".".equals(part)) {
                parts.add(part);
            }
        }
        return String.join("/", parts);
    }
}
