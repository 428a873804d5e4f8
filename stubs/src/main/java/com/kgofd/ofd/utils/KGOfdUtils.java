/*
 * Stand-in for the maker's OFD helpers.
 */
package com.kgofd.ofd.utils;

import java.io.IOException;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.dom4j.Document;
import org.dom4j.DocumentException;

public class KGOfdUtils {

    public static Document getDocument(ZipFile zipFile, String path) throws ZipException, DocumentException, IOException {
        throw new UnsupportedOperationException();
    }
}
