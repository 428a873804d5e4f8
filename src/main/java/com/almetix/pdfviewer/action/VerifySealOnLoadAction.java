/*
 * Reports whether one annotation's seal or signature verifies, returning only an id and an
 * effectiveness flag. execute scans the page's annotations for the one whose object number plus R
 * equals indRefNumber. It then hands that annotation to parseSeal for electronic seals or to
 * parseSig for signature fields. Unlike the point-based action, no certificate details or document
 * name are returned. The JSON is written inside the try block, before the reader and streams are
 * closed.
 */
package com.almetix.pdfviewer.action;

import com.KGitextpdf.text.pdf.PRIndirectReference;
import com.KGitextpdf.text.pdf.PdfArray;
import com.KGitextpdf.text.pdf.PdfDictionary;
import com.KGitextpdf.text.pdf.PdfIndirectReference;
import com.KGitextpdf.text.pdf.PdfName;
import com.KGitextpdf.text.pdf.PdfReader;
import com.KGitextpdf.text.pdf.security.PdfPKCS7;
import com.alibaba.fastjson.JSONObject;
import com.almetix.exception.KGErrorSm2VerifyException;
import com.almetix.pdf.KGElectronicSealName;
import com.almetix.pdf.KGPdfHummer;
import com.almetix.pdf.executes.electronicseal.KGDefaultMessageDigest;
import com.almetix.pdf.executes.electronicseal.KGMessageDigest;
import com.almetix.pdf.executes.signature.VerifySignatureSM2;
import com.almetix.pdf.utils.KGPdfUtils;
import com.almetix.pdfviewer.Contants;
import com.almetix.pdfviewer.PdfActionInter;
import com.almetix.pdfviewer.PdfFileResource;
import com.almetix.pdfviewer.PdfFileResourceManager;
import com.almetix.pdfviewer.pdf.PdfUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.DocumentException;

public class VerifySealOnLoadAction implements PdfActionInter {

    /**
     * The target annotation is identified by object number rather than coordinates, written as the
     * number followed by R, so object 12 gives "12R". indRefNumber must be present because it is
     * compared directly.
     */
    @Override
    public void execute(HttpServletRequest request, HttpServletResponse response, String action, JSONObject params) throws IOException {
        String documentId = params.getString("documentId");
        int page = params.getIntValue("page");
        String indRefNumber = params.getString("indRefNumber");

        PdfFileResource pdfFileResource = PdfFileResourceManager.getPdfFileResource();
        pdfFileResource.init(request, response, action, documentId);

        KGPdfHummer hummer = null;
        InputStream in = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        JSONObject sealObj = null;
        try {
            in = pdfFileResource.getPdfFileStream();
            byteArrayOutputStream = new ByteArrayOutputStream();
            hummer = PdfUtils.getPdfHummerOfdqzqRead(pdfFileResource.getPdfFile(), in, byteArrayOutputStream, params.getString("pdfPwd"));
            PdfReader pdfReader = hummer.getPdfReader();

            PdfDictionary pageDic = pdfReader.getPageN(page);
            PdfArray annots = pageDic.getAsArray(PdfName.ANNOTS);
            if (annots != null) {
                for (int i = 0; i < annots.size(); i++) {
                    PdfDictionary annot = annots.getAsDict(i);

                    PdfName subtype = annot.getAsName(PdfName.SUBTYPE);
                    PdfName ft = annot.getAsName(PdfName.FT);

                    // An annotation stored directly in the array has no indirect reference and can
                    // never match.
                    PRIndirectReference indRef = annot.getIndRef();
                    if (indRef != null) {
                        String id = indRef.getNumber() + "R";
                        if (indRefNumber.equals(id)) {

                            if (KGElectronicSealName.SEAL.equals(subtype)) {//电子印章
                                PdfIndirectReference parentRef = annot.getAsIndirectObject(PdfName.PARENT);
                                if (parentRef != null) {
                                    // parseSeal takes the id from whichever dictionary it
                                    // receives, so after this swap the id comes from the parent.
                                    annot = (PdfDictionary) PdfReader.getPdfObject(parentRef);
                                }
                                sealObj = parseSeal(annot, pdfReader, pdfFileResource.getDocumentName());
                            } else if (PdfName.WIDGET.equals(subtype) && PdfName.SIG.equals(ft)) {//签名域
                                //PKCS7（包括RSA和SM2）
                                sealObj = parseSig(annot, pdfReader, pdfFileResource.getDocumentName());
                            }

                        }

                    }
                }
            }


            // status false covers both no matching annotation and a match that is neither a seal
            // nor a signature field.
            if (sealObj == null) {
                sealObj = new JSONObject();
                sealObj.put("status", false);
            } else {
                sealObj.put("status", true);
            }
            response.getWriter().write(sealObj.toJSONString());
        } catch (Exception e) {
            // On failure the exception propagates and nothing is written here.
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            PdfUtils.close(in);
            PdfUtils.close(byteArrayOutputStream);
            if (hummer != null) {
                hummer.close();
            }
        }
    }

    /**
     * Checks only the seal digest: the stored strMd5 value against the result of the configured or
     * default KGMessageDigest, reported as effectiveness next to the id.
     */
    private JSONObject parseSeal(PdfDictionary annot, PdfReader pdfReader, String documentName) throws IOException, GeneralSecurityException {
        JSONObject sealObj = new JSONObject();
        String id = annot.getIndRef().getNumber() + "R";
        sealObj.put("id", id);

        Map<String, String> sealMap = KGPdfUtils.parseSeal(annot);
        String hash = sealMap.get("strMd5");

        KGMessageDigest messageDigest = null;
        // The digest is chosen the same way as in the point-based action: a configured class must
        // instantiate, otherwise the request fails.
        if (Contants.MESSAGE_DIGEST_CLASS != null) {
            try {
                messageDigest = (KGMessageDigest) Contants.MESSAGE_DIGEST_CLASS.newInstance();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else {
            messageDigest = new KGDefaultMessageDigest();
        }

        JSONObject jObject = PdfUtils.verifyEletronicSeal(pdfReader, annot, messageDigest, hash);
        sealObj.put("effectiveness", jObject.getBoolean("effectiveness"));
        return sealObj;
    }

    /**
     * Runs the same verification as the point-based parseSig but without descriptive data,
     * certificate summary or coverage check. An unsigned field reports effectiveness false.
     */
    private JSONObject parseSig(PdfDictionary annot, PdfReader pdfReader, String documentName) throws IOException, DocumentException, GeneralSecurityException {
        JSONObject sealObj = new JSONObject();
        String id = annot.getIndRef().getNumber() + "R";
        sealObj.put("id", id);

        PdfDictionary v = annot.getAsDict(PdfName.V);
        if (v == null) {// 未签名的签名域
            sealObj.put("effectiveness", false);
            return sealObj;
        }
        PdfName filterValue = v.getAsName(PdfName.FILTER);
        boolean res = true;
        // For GM.PkiLite only the exception decides the result; any other filter goes through
        // PdfPKCS7, which needs the field name from T.
        if (filterValue.equals(new PdfName("GM.PkiLite"))) {
            VerifySignatureSM2 verifySignatureSM2 = new VerifySignatureSM2(v, null, pdfReader);
            try {
                verifySignatureSM2.verify();
            } catch (KGErrorSm2VerifyException e) {
                res = false;
            }
        } else {
            String name = annot.getAsString(PdfName.T).toUnicodeString();
            PdfPKCS7 pk = pdfReader.getAcroFields().verifySignature(name);
            res = pk.verify();
        }

        sealObj.put("effectiveness", res);
        return sealObj;
    }
}
