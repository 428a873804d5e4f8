/*
 * Reads a license file, decodes it with a Base64 decoder using a custom table, parses the
 * resulting XML and caches the licensed company name in static state. getCompanyName calls
 * license(), which re-reads only on first use or when the file's modification time differs from
 * the one stored at the last read. The path is either set through setLicenseFilePath or resolved
 * once from the classpath resource and remembered. lastModified holds the timestamp recorded at
 * the last read.
 */
package com.almetix.pdfviewer;

import com.almetix.encrypt.KGBase64;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Node;

/**
 * 读取授权文件
 *
 */
public class License {
    //授权类
    private static License license = new License();

    /**
     * Table handed to the KGBase64 decoder in getLicenseFromLic; the license text must be encoded
     * with this same table.
     */
    private static final String BASE64TABLE = "=ABCDEFGHIJKLabcdefghijklmnopqrstuvwxyzMNOPQRSTUVWXYZ0123456789+/";

    //授权文件名称，需要将文件copy到classes根目录下
    private static final String LIC = "/iSignature_Cloud_API.lic";

    /**
     * Set by setLicenseFilePath or by the first classpath lookup, then reused by isReplaced for
     * timestamp checks.
     */
    private static String filePath = null;

    /**
     * -1 means nothing has been read yet, which forces the first license() call to load.
     */
    private static long lastModified = -1L;

    private static String companyName;

    public static String getCompanyName() {
        license();
        return companyName;
    }

    public static void license() {
        if (license.isReplaced()) {
            readLic(license.getLicenseFromLic());
        }
    }

    /**
     * True on the first call; afterwards true only when a known path exists and its modification
     * time differs from the stored one, so a deleted file or a stream-only license keeps the
     * cached name.
     */
    private boolean isReplaced() {
        if (lastModified == -1L) {
            return true;
        }
        if (filePath != null) {
            File file = new File(filePath);
            if (file.exists()) {
                long newLastModified = file.lastModified();
                if (newLastModified != lastModified) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Null content, or a document without /almetix/iCloudRead, gives the demo company name.
     */
    private static void readLic(String content) {
        if (content == null) {
            companyName = "示例科技演示专用，请购买正式版！";
            return;
        }

        try {
            Document document = DocumentHelper.parseText(content);
            Node iCloudRead = document.selectSingleNode("/almetix/iCloudRead");
            if (iCloudRead == null) {
                companyName = "示例科技演示专用，请购买正式版！";
            } else {
                // With iCloudRead present, the name is the text of the item whose name attribute
                // is company.
                companyName = document.selectSingleNode("/almetix/iSignature_PDF_API/item[@name='company']").getText();
            }
        } catch (DocumentException e) {
            // Text that is not well-formed XML becomes an unchecked exception with companyName
            // unchanged; lastModified is already updated, so the same file is not retried.
            throw new RuntimeException(e);
        }
    }

    /**
     * Read license from iSignature_Cloud_API.lic
     *
     * @return the license content
     */
    private String getLicenseFromLic() {
        InputStream in = null;
        try {
            File file = null;
            if (filePath != null) {
                file = new File(filePath);
            } else {
                URL url = License.class.getResource(LIC);
                if (url != null) {
                    // The URL path is percent-decoded so spaces or non-ASCII folder names map to a
                    // real path, kept in filePath for later checks.
                    filePath = URLDecoder.decode(url.getPath(), "UTF-8");
                    file = new File(filePath);
                }
            }
            if (file != null && file.exists()) {
                lastModified = file.lastModified();
                in = new FileInputStream(file);
            } else {
                // With no readable file, the resource is streamed from the classpath and the
                // current time is recorded instead of a file timestamp.
                lastModified = System.currentTimeMillis();
                in = License.class.getResourceAsStream(LIC);
            }
            if (in == null) {
                throw new IllegalArgumentException("请按要求放置授权文件" + LIC);
            }
            in = new BufferedInputStream(in);
            byte[] buff = new byte[in.available()];
            in.read(buff);

            KGBase64 base64 = new KGBase64();
            base64.setBase64Table(BASE64TABLE);
            // The file text is decoded with the custom table and the bytes read as UTF-8, giving
            // the XML that readLic parses.
            String license = new String(base64.decode(new String(buff)), "UTF-8");
            return license;
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            close(in);
        }
    }

    public static void setLicenseFilePath(String licenseFilePath) {
        // Later timestamp checks use this path, so a file whose modification time differs from the
        // stored one is read on the next license() call.
        filePath = licenseFilePath;
    }

    private static void close(Closeable able) {
        try {
            if (able != null) {
                able.close();
            }
        } catch (IOException e) {
            // ignore
        }
    }
}
