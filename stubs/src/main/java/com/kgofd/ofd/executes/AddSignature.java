/*
 * Stand-in for the maker's adding of a seal signature (GB/T 38540) to an OFD package: the seal file,
 * Signature.xml (References over the package's files, StampAnnot) and SignedValue.dat holding what
 * the signer gives for the SM3 digest of Signature.xml; the signature is listed in Signatures.xml.
 */
package com.kgofd.ofd.executes;

import com.kgofd.commons.KGCommonUtils;
import com.kgofd.encrypt.KGBase64;
import com.kgofd.encrypt.KGSM3Digest;
import com.kgofd.ofd.KGOfdHummer;
import com.kgofd.ofd.signinter.SignatureInterByGB;
import com.kgofd.ofd.utils.KGOfdUtils;

import java.io.ByteArrayInputStream;
import java.util.Collections;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

public class AddSignature implements KGExecute {

    private final SignatureInterByGB signer;

    private final byte[] seal;

    private final int page;

    private final float[] boundary;

    private String signDirPath;

    /** page 1-based; x, y, width, height in mm from the page's top-left corner. */
    public AddSignature(SignatureInterByGB signer, byte[] seal, int page, float x, float y, float width, float height) {
        this.signer = signer;
        this.seal = seal;
        this.page = page;
        this.boundary = new float[] {x, y, width, height};
    }

    /** The signature's folder, such as Doc_0/Signs/Sign_1, once executed. */
    public String getSignDirPath() {
        return signDirPath;
    }

    @Override
    public void execute(KGOfdHummer hummer) throws Exception {
        ZipFile zipFile = hummer.getZipFile();
        String signsPath = KGOfdUtils.getSignaturesPath(zipFile);
        if (signsPath == null) {
            Document ofd = KGOfdUtils.getDocument(zipFile, "OFD.xml");
            Element docBody = (Element) ofd.selectSingleNode("/ofd:OFD/ofd:DocBody");
            String docRoot = KGCommonUtils.converPath(docBody.element("DocRoot").getTextTrim(), "OFD.xml");
            signsPath = docRoot.substring(0, docRoot.lastIndexOf('/') + 1) + "Signs/Signatures.xml";
            docBody.addElement("ofd:Signatures").setText(signsPath);
            KGOfdUtils.write(zipFile, "OFD.xml", ofd.asXML().getBytes("UTF-8"));
        }
        Document signs = zipFile.getFileHeader(signsPath) == null ? DocumentHelper.createDocument(DocumentHelper.createElement(QName.get("Signatures", "ofd", KGOfdUtils.NS)))
                : KGOfdUtils.getDocument(zipFile, signsPath);
        int id = 0;
        for (Element sign : signs.getRootElement().elements("Signature")) {
            id = Math.max(id, Integer.parseInt(sign.attributeValue("ID")));
        }
        id++;
        signDirPath = signsPath.substring(0, signsPath.lastIndexOf('/') + 1) + "Sign_" + id;
        String sealPath = signDirPath + "/Seal.esl";
        KGOfdUtils.write(zipFile, sealPath, seal);

        Element signature = DocumentHelper.createElement(QName.get("Signature", "ofd", KGOfdUtils.NS));
        Element signedInfo = signature.addElement("ofd:SignedInfo");
        signedInfo.addElement("ofd:Provider").addAttribute("ProviderName", "pdfviewer");
        signedInfo.addElement("ofd:SignatureMethod").setText("1.2.156.10197.1.501");
        Element references = signedInfo.addElement("ofd:References").addAttribute("CheckMethod", "1.2.156.10197.1.401");
        String signsDir = signsPath.substring(0, signsPath.lastIndexOf('/') + 1);
        KGBase64 base64 = new KGBase64();
        for (Object header : zipFile.getFileHeaders()) {
            String name = ((FileHeader) header).getFileName();
            if (((FileHeader) header).isDirectory() || (name.startsWith(signsDir) && !name.equals(sealPath))) {
                continue;
            }
            byte[] digest = KGSM3Digest.getSm3Digest(new ByteArrayInputStream(KGOfdUtils.read(zipFile, name)));
            references.addElement("ofd:Reference").addAttribute("FileRef", "/" + name)
                    .addElement("ofd:CheckValue").setText(base64.encode(digest));
        }
        signedInfo.addElement("ofd:StampAnnot").addAttribute("ID", "1")
                .addAttribute("PageRef", KGOfdUtils.getPageId(zipFile, page))
                .addAttribute("Boundary", boundary[0] + " " + boundary[1] + " " + boundary[2] + " " + boundary[3]);
        signedInfo.addElement("ofd:Seal").addElement("ofd:BaseLoc").setText("/" + sealPath);
        signature.addElement("ofd:SignedValue").setText("/" + signDirPath + "/SignedValue.dat");
        byte[] xml = DocumentHelper.createDocument(signature).asXML().getBytes("UTF-8");
        KGOfdUtils.write(zipFile, signDirPath + "/Signature.xml", xml);

        byte[] hash = KGSM3Digest.getSm3Digest(new ByteArrayInputStream(xml));
        byte[] value = signer.sign(hash, Collections.<String, Object>singletonMap("xmlPath", "/" + signDirPath + "/Signature.xml"));
        KGOfdUtils.write(zipFile, signDirPath + "/SignedValue.dat", value);

        signs.getRootElement().addElement("ofd:Signature").addAttribute("ID", String.valueOf(id))
                .addAttribute("BaseLoc", "/" + signDirPath + "/Signature.xml");
        KGOfdUtils.write(zipFile, signsPath, signs.asXML().getBytes("UTF-8"));
    }
}
