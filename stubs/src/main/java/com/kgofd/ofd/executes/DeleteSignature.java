/*
 * Stand-in for the maker's removal of an OFD signature: the last one (highest ID) leaves
 * Signatures.xml, and the files of its folder leave the package.
 */
package com.kgofd.ofd.executes;

import com.kgofd.commons.KGCommonUtils;
import com.kgofd.ofd.KGOfdHummer;
import com.kgofd.ofd.utils.KGOfdUtils;

import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.dom4j.Document;
import org.dom4j.Element;

public class DeleteSignature implements KGExecute {

    private boolean deleteLastOneSeal;

    public void setDeleteLastOneSeal(boolean deleteLastOneSeal) {
        this.deleteLastOneSeal = deleteLastOneSeal;
    }

    @Override
    public void execute(KGOfdHummer hummer) throws Exception {
        ZipFile zipFile = hummer.getZipFile();
        String signsPath = KGOfdUtils.getSignaturesPath(zipFile);
        if (!deleteLastOneSeal || signsPath == null) {
            return;
        }
        Document signs = KGOfdUtils.getDocument(zipFile, signsPath);
        Element last = null;
        for (Element sign : signs.getRootElement().elements("Signature")) {
            if (last == null || Integer.parseInt(sign.attributeValue("ID")) > Integer.parseInt(last.attributeValue("ID"))) {
                last = sign;
            }
        }
        if (last == null) {
            return;
        }
        signs.getRootElement().remove(last);
        KGOfdUtils.write(zipFile, signsPath, signs.asXML().getBytes("UTF-8"));
        String path = KGCommonUtils.converPath(last.attributeValue("BaseLoc"), signsPath);
        String dir = path.substring(0, path.lastIndexOf('/') + 1);
        List<String> names = new ArrayList<String>();
        for (Object header : zipFile.getFileHeaders()) {
            names.add(((FileHeader) header).getFileName());
        }
        for (String name : names) {
            if (name.startsWith(dir)) {
                zipFile.removeFile(name);
            }
        }
    }
}
