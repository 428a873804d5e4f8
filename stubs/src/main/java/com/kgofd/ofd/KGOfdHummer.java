/*
 * Stand-in for the maker's OFD handle: an OFD package opened as a zip file, the executes that
 * change it in place, and the writing of signature values.
 */
package com.kgofd.ofd;

import com.kgofd.encrypt.KGBase64;
import com.kgofd.ofd.executes.KGExecute;
import com.kgofd.ofd.utils.KGOfdUtils;

import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

public class KGOfdHummer {

    private ZipFile zipFile;

    private final List<KGExecute> executes = new ArrayList<KGExecute>();

    public KGOfdHummer() {
    }

    public KGOfdHummer(String fileName) throws ZipException {
        zipFile = new ZipFile(fileName);
    }

    public ZipFile getZipFile() {
        return zipFile;
    }

    public void addExecute(KGExecute execute) {
        executes.add(execute);
    }

    /** Runs the executes in order. */
    public void doExecute() throws Exception {
        for (KGExecute execute : executes) {
            execute.execute(this);
        }
    }

    /** Writes a Base64 signature value into the signature at signDirPath of the file. */
    public void doSignature(String signData, String signDirPath, String ofdFile) throws Exception {
        doSignature(new KGBase64().decode(signData), signDirPath, ofdFile);
    }

    /** Writes an encoded SES_Signature into the signature at signDirPath of the file. */
    public void doSignature(byte[] sesSignature, String signDirPath, String ofdFile) throws Exception {
        ZipFile file = new ZipFile(ofdFile);
        if (file.getFileHeader(signDirPath + "/Signature.xml") == null) {
            throw new ZipException("No signature at " + signDirPath);
        }
        KGOfdUtils.write(file, signDirPath + "/SignedValue.dat", sesSignature);
    }
}
