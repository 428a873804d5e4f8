/*
 * Tests PDF signature fields created with stampType 1 and certOrigin 1. stampSeal prepares the
 * document and returns a digest for each seal; the client signs that digest, and reWriteSigData
 * embeds the signature and the certificate. The tests cover cancelling a prepared stamp,
 * verification, checkLastone next to an unsigned field, ownership checks in deleteSeal, and a GM
 * container built outside the viewer through MakeSignature.
 */
package com.almetix.pdfviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.KGitextpdf.text.Rectangle;
import com.KGitextpdf.text.pdf.PdfAnnotation;
import com.KGitextpdf.text.pdf.PdfFormField;
import com.KGitextpdf.text.pdf.PdfName;
import com.KGitextpdf.text.pdf.PdfReader;
import com.KGitextpdf.text.pdf.PdfSignatureAppearance;
import com.KGitextpdf.text.pdf.PdfStamper;
import com.KGitextpdf.text.pdf.security.ExternalBlankSignatureContainer;
import com.KGitextpdf.text.pdf.security.MakeSignature;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Signature;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

public class PdfSignatureTest extends PdfViewerTestSupport {

    /** A key stamp of an 80 x 80 seal at x, y. */
    private static JSONArray stamp(String id, int x, int y) throws Exception {
        JSONArray seals = new JSONArray();
        seals.add(body("page", 1, "x", x, "y", y, "width", 80, "height", 80, "signName", "合同专用章",
                "imgdata", "data:image/png;base64,"
                + "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC"));
        JSONObject ret = answer(json(body("action", "stampSeal", "documentId", id, "stampType", "1",
                "certOrigin", "1", "keySN", "KG0001", "seals", seals)));
        // The prepared document must be cached until reWriteSigData completes or cancels it.
        assertNotNull(PdfViewer.getCacheValue(id));
        return ret.getJSONArray("data");
    }

    /** Stamps, signs the digest as the client's key does (bytes reversed) and completes it. */
    private static JSONObject sign(String id, int x, int y) throws Exception {
        // A fresh RSA key pair is made on each call, and its certificate is sent with the
        // signature.
        KeyPair keys = TestKeys.rsa();
        JSONArray data = stamp(id, x, y);
        Signature rsa = Signature.getInstance("NONEwithRSA");
        rsa.initSign(keys.getPrivate());
        JSONObject item = data.getJSONObject(0);
        // NONEwithRSA pads and signs the given bytes without hashing them, so the test supplies
        // the fixed hex prefix itself in front of the returned hex digest.
        rsa.update(Hex.decode("3031300d060960864801650304020105000420" + item.getString("hash")));
        item.put("sigData", Hex.toHexString(Arrays.reverse(rsa.sign())));
        // Here the certificate and sigData travel as hex, unlike the Base64 used by PdfSealTest.
        return answer(json(body("action", "reWriteSigData", "stampType", "1", "documentId", id,
                "cert", Hex.toHexString(TestKeys.certificate(keys, "Signer").getEncoded()), "data", data)));
    }

    private static JSONObject verify(String id, int x, int y) throws Exception {
        return answer(json(body("action", "verifySeal", "documentId", id, "page", 1, "x", x, "y", y))).getJSONObject("seal");
    }

    @Test
    public void stampSignAndVerify() throws Exception {
        String id = document("sig.pdf", pdf(1));
        stamp(id, 100, 100);
        // A reWriteSigData with error set cancels the prepared stamp, which removes the .pre file
        // and the cache entry.
        json(body("action", "reWriteSigData", "documentId", id, "error", true));
        assertFalse(new File(DOCS, id + ".pre").exists());
        assertNull(PdfViewer.getCacheValue(id));

        // sign stamps the seal again before completing it, because the cancelled preparation is
        // gone.
        assertTrue(sign(id, 100, 100).getBooleanValue("status"));
        // The seal covers 100 to 180 in each direction, so (140, 140) is its centre.
        JSONObject seal = verify(id, 140, 140);
        JSONObject cert = seal.getJSONObject("cert");
        assertTrue(cert.getBooleanValue("effectiveness"));
        // No revision follows this signature, so appendContent is false.
        assertFalse(cert.getBooleanValue("appendContent"));
        assertEquals("Signer", cert.getString("subjectDN"));
        assertEquals("KG0001", seal.getString("keySN"));
        assertNotNull(seal.getString("signDateTime"));
    }

    @Test
    public void checkLastoneAndDeleteSeal() throws Exception {
        String id = document("sig2.pdf", pdf(1));
        sign(id, 100, 100);
        sign(id, 300, 100);
        // an unsigned signature field after them is not effective and not the last signature
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stamper is opened in append mode, with '\0' and true, so that the byte ranges of
        // both earlier signatures stay intact.
        PdfStamper stamper = new PdfStamper(new PdfReader(new File(DOCS, id).getPath()), out, '\0', true);
        PdfFormField empty = PdfFormField.createSignature(stamper.getWriter());
        empty.setFieldName("empty");
        empty.setWidget(new Rectangle(400, 600, 500, 700), PdfAnnotation.HIGHLIGHT_INVERT);
        stamper.addAnnotation(empty, 1);
        stamper.close();
        document(id, out.toByteArray());
        assertFalse(verify(id, 450, 192).getJSONObject("cert").getBooleanValue("effectiveness"));
        String ref = empty.getIndirectReference().getNumber() + "R";
        JSONObject onLoad = answer(json(body("action", "verifySealOnLoad", "documentId", id, "page", 1, "indRefNumber", ref)));
        assertEquals(ref, onLoad.getString("id"));
        assertFalse(onLoad.getBooleanValue("effectiveness"));
        JSONObject last = body("action", "checkLastone", "documentId", id, "page", 1, "x", 340, "y", 140);
        // The seal at 340 is the last signed one, while the empty field and the first seal at 140
        // are not.
        assertTrue(answer(json(last)).getBooleanValue("status"));
        assertFalse(answer(json(last.fluentPut("x", 450).fluentPut("y", 192))).getBooleanValue("status"));
        last.fluentPut("y", 140);
        assertFalse(answer(json(last.fluentPut("x", 140))).getBooleanValue("status"));
        JSONObject first = verify(id, 140, 140).getJSONObject("cert");
        assertTrue(first.getBooleanValue("effectiveness"));
        // Later revisions were appended after the first signature, so appendContent is now true
        // while the signature still holds.
        assertTrue(first.getBooleanValue("appendContent"));

        JSONObject delete = body("action", "deleteSeal", "documentId", id, "page", 1, "x", 340, "y", 140,
                "keySN", "KG0002", "password", "654321");
        assertEquals("当前用户不是KG0001，没有删除权限！", answer(json(delete)).getString("message"));
        assertTrue(answer(json(delete.fluentPut("keySN", "KG0001").fluentPut("password", "123456"))).getBooleanValue("status"));
        // Once deleted, the seal is gone and verify answers null for that point.
        assertNull(verify(id, 340, 140));
    }

    @Test
    public void gmSignatureHoldsUntilItsRangeChanges() throws Exception {
        KeyPair keys = TestKeys.sm2();
        byte[] cert = TestKeys.certificate(keys, "SM2").getEncoded();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PdfSignatureAppearance appearance = PdfStamper.createSignature(new PdfReader(pdf(1)), out, '\0').getSignatureAppearance();
        appearance.setVisibleSignature(new Rectangle(100, 600, 200, 700), 1, "gm");
        // The filter GM.PkiLite and the detached subfilter go into the signature dictionary, and
        // the overridden sign builds the whole container from the signed byte ranges.
        MakeSignature.signExternalContainer(appearance, new ExternalBlankSignatureContainer(new PdfName("GM.PkiLite"), PdfName.ADBE_PKCS7_DETACHED) {
            public byte[] sign(InputStream data) throws GeneralSecurityException {
                try {
                    // The SM3 digest, computed with the BC provider, covers every byte the
                    // signature protects.
                    byte[] hash = MessageDigest.getInstance("SM3", "BC").digest(IOUtils.toByteArray(data));
                    // The TBS holds version 4, an empty sequence, a fixed signing time, the digest
                    // as a BIT STRING and the name "gm"; only its DER is signed.
                    DERSequence tbs = new DERSequence(new ASN1Encodable[] {new ASN1Integer(4), new DERSequence(),
                        new DERGeneralizedTime("20250101080000Z"), new DERBitString(hash), new DERIA5String("gm")});
                    return new DERSequence(new ASN1Encodable[] {tbs, new DEROctetString(cert),
                        new ASN1ObjectIdentifier("1.2.156.10197.1.501"),
                        new DERBitString(TestKeys.signSm2(keys.getPrivate(), tbs.getEncoded()))}).getEncoded();
                } catch (Exception e) {
                    throw new GeneralSecurityException(e);
                }
            }
        }, 8192);
        byte[] pdf = out.toByteArray();
        String id = document("gm.pdf", pdf);
        assertTrue(verify(id, 150, 192).getJSONObject("cert").getBooleanValue("effectiveness"));
        // Byte 10 lies in the file header, inside the first signed byte range, so flipping one of
        // its bits breaks the digest without touching the signature.
        pdf[10] ^= 1;
        document(id, pdf);
        assertFalse(verify(id, 150, 192).getJSONObject("cert").getBooleanValue("effectiveness"));
    }
}
