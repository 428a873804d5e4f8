/*
 * Stand-in for the maker's completion of a key-signed electronic seal: adds the certificate and
 * the client's signature to the seal that the stamp prepared.
 */
package com.almetix.pdf;

import com.almetix.pdf.executes.KGExecute;
import com.almetix.pdf.executes.electronicseal.ElectronicSeal;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfString;

public class ElectronicSignatureByKey {

    private String keepData;

    private String certSignMsg;

    private String cert;

    /** The seal's /NM, as the stamp answered it in sigKeepData. */
    public void setKeepData(String keepData) {
        this.keepData = keepData;
    }

    public void setSig(String certSignMsg, String cert) {
        this.certSignMsg = certSignMsg;
        this.cert = cert;
    }

    public KGExecute getRewriteSig() {
        return hummer -> {
            PdfReader reader = hummer.getPdfReader();
            PdfStamper stamper = hummer.getPdfStamper();
            for (int page = 1; page <= reader.getNumberOfPages(); page++) {
                PdfArray annots = reader.getPageN(page).getAsArray(PdfName.ANNOTS);
                for (int i = 0; annots != null && i < annots.size(); i++) {
                    PdfDictionary annot = annots.getAsDict(i);
                    PdfString name = annot.getAsString(PdfName.NM);
                    if (KGElectronicSealName.SEAL.equals(annot.getAsName(PdfName.SUBTYPE)) && name != null && keepData.equals(name.toString())) {
                        ElectronicSeal.addSig(stamper.getWriter(), annot, certSignMsg, cert);
                        stamper.markUsed(annot);
                        return;
                    }
                }
            }
            throw new IllegalArgumentException("no seal " + keepData);
        };
    }
}
