/*
 * Stand-in for the maker's stamping of a PDF electronic seal (format version 10): an annotation
 * showing the seal picture, with the seal's texts, the document hash and its own digest in /Info,
 * and, when given, the certificate and the signature over the document hash.
 */
package com.almetix.pdf.executes.electronicseal;

import com.almetix.commons.KGDateUtils;
import com.almetix.pdf.KGElectronicSealName;
import com.almetix.pdf.KGPdfHummer;
import com.almetix.pdf.executes.KGExecute;
import com.almetix.pdf.utils.KGPdfUtils;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfAnnotation;
import com.itextpdf.text.pdf.PdfAppearance;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfNumber;
import com.itextpdf.text.pdf.PdfObject;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfStream;
import com.itextpdf.text.pdf.PdfString;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.UUID;

public class ElectronicSeal implements KGExecute {

    private final String name = UUID.randomUUID().toString();

    private final PdfDictionary info = new PdfDictionary();

    private final int page;

    private final Rectangle rect;

    private final byte[] image;

    private final String hash;

    private final KGMessageDigest messageDigest;

    private String certSignMsg;

    private String cert;

    /**
     * @param rect the place in PDF space
     * @param hash the document hash, HashPDFDoc10.getHash
     */
    public ElectronicSeal(int page, Rectangle rect, byte[] image, String hash, KGMessageDigest messageDigest) {
        this.page = page;
        this.rect = rect;
        this.image = image;
        this.hash = hash;
        this.messageDigest = messageDigest;
    }

    public void setInfo(String appName, String keySerial, String userName, String compName, String sealSerial, String keyName) {
        String[] texts = {"AppName", appName, "KeySerial", keySerial, "UserName", userName, "CompName", compName,
                "SealSerial", sealSerial, "KeyName", keyName, "CreateTime", KGDateUtils.dateTime(new Date())};
        for (int i = 0; i < texts.length; i += 2) {
            info.put(new PdfName(texts[i]), new PdfString(texts[i + 1] == null ? "" : texts[i + 1], PdfObject.TEXT_UNICODE));
        }
    }

    /** The Base64 signature over the document hash and the certificate (Base64 DER or PEM). */
    public void setSig(String certSignMsg, String cert) {
        this.certSignMsg = certSignMsg;
        this.cert = cert;
    }

    /** The seal's /NM. */
    public String getName() {
        return name;
    }

    @Override
    public void execute(KGPdfHummer hummer) throws Exception {
        PdfReader reader = hummer.getPdfReader();
        PdfStamper stamper = hummer.getPdfStamper();
        PdfWriter writer = stamper.getWriter();

        PdfAnnotation annot = new PdfAnnotation(writer, rect);
        annot.put(PdfName.SUBTYPE, KGElectronicSealName.SEAL);
        annot.put(PdfName.P, reader.getPageOrigRef(page));
        annot.setFlags(PdfAnnotation.FLAGS_PRINT);
        annot.setName(name);
        PdfAppearance appearance = PdfAppearance.createAppearance(writer, rect.getWidth(), rect.getHeight());
        appearance.addImage(Image.getInstance(image), rect.getWidth(), 0, 0, rect.getHeight(), 0, 0);
        annot.setAppearance(PdfAnnotation.APPEARANCE_NORMAL, appearance);

        info.put(KGElectronicSealName.PROVERSION, new PdfNumber(10));
        info.put(new PdfName("strMd5"), new PdfString(hash));
        annot.put(PdfName.INFO, info);
        info.put(KGElectronicSealName.NEWHASH, new PdfString(KGPdfUtils.calc10NewHash(annot, hash, messageDigest)));
        if (cert != null) {
            addSig(writer, annot, certSignMsg, cert);
        }
        writer.addToBody(annot, annot.getIndirectReference());

        PdfDictionary pageDic = reader.getPageN(page);
        PdfArray annots = pageDic.getAsArray(PdfName.ANNOTS);
        if (annots == null) {
            annots = new PdfArray();
            pageDic.put(PdfName.ANNOTS, annots);
        }
        annots.add(annot.getIndirectReference());
        stamper.markUsed(annots);
        stamper.markUsed(pageDic);

        PdfDictionary catalog = reader.getCatalog();
        PdfNumber sealNum = catalog.getAsNumber(KGElectronicSealName.SEALNUM);
        catalog.put(KGElectronicSealName.SEALNUM, new PdfNumber(sealNum == null ? 1 : sealNum.intValue() + 1));
        stamper.markUsed(catalog);
    }

    /** Adds /certContext and /certSignMsg, streams of UTF-16LE text. */
    public static void addSig(PdfWriter writer, PdfDictionary annot, String certSignMsg, String cert) throws IOException {
        annot.put(new PdfName("certContext"), writer.addToBody(new PdfStream(cert.getBytes(StandardCharsets.UTF_16LE))).getIndirectReference());
        annot.put(new PdfName("certSignMsg"), writer.addToBody(new PdfStream(certSignMsg.getBytes(StandardCharsets.UTF_16LE))).getIndirectReference());
    }
}
