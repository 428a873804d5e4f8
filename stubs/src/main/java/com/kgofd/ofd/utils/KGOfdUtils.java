/*
 * Stand-in for the maker's OFD helpers: reading and writing the files of a package (GB/T 33190)
 * opened as a zip file.
 */
package com.kgofd.ofd.utils;

import com.kgofd.commons.KGCommonUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class KGOfdUtils {

    public static final String NS = "http://www.ofdspec.org/2016";

    /** The XML file at path; its root declares the prefix ofd that XPaths use. */
    public static Document getDocument(ZipFile zipFile, String path) throws ZipException, DocumentException, IOException {
        return new SAXReader().read(new ByteArrayInputStream(read(zipFile, path)));
    }

    /** The file at path, or null when the package has none. */
    public static byte[] read(ZipFile zipFile, String path) throws ZipException, IOException {
        FileHeader header = zipFile.getFileHeader(path);
        if (header == null) {
            return null;
        }
        InputStream in = zipFile.getInputStream(header);
        try {
            return IOUtils.toByteArray(in);
        } finally {
            in.close();
        }
    }

    /** Puts data at path, in place of the file there. */
    public static void write(ZipFile zipFile, String path, byte[] data) throws ZipException {
        if (zipFile.getFileHeader(path) != null) {
            zipFile.removeFile(path);
        }
        ZipParameters parameters = new ZipParameters();
        parameters.setFileNameInZip(path);
        parameters.setSourceExternalStream(true);
        zipFile.addStream(new ByteArrayInputStream(data), parameters);
    }

    /** The path of the first document's Signatures.xml, or null when it has none. */
    public static String getSignaturesPath(ZipFile zipFile) throws ZipException, DocumentException, IOException {
        Element signs = (Element) getDocument(zipFile, "OFD.xml").selectSingleNode("/ofd:OFD/ofd:DocBody/ofd:Signatures");
        return signs == null ? null : KGCommonUtils.converPath(signs.getTextTrim(), "OFD.xml");
    }

    /** The ID of the page (1-based) in the first document. */
    public static String getPageId(ZipFile zipFile, int page) throws ZipException, DocumentException, IOException {
        Element docRoot = (Element) getDocument(zipFile, "OFD.xml").selectSingleNode("/ofd:OFD/ofd:DocBody/ofd:DocRoot");
        Document document = getDocument(zipFile, KGCommonUtils.converPath(docRoot.getTextTrim(), "OFD.xml"));
        List<?> pages = document.selectNodes("/ofd:Document/ofd:Pages/ofd:Page");
        return ((Element) pages.get(page - 1)).attributeValue("ID");
    }
}
