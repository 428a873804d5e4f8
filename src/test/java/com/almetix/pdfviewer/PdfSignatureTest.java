package com.almetix.pdfviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.KGitextpdf.text.Rectangle;
import com.KGitextpdf.text.pdf.PdfDictionary;
import com.KGitextpdf.text.pdf.PdfName;
import com.KGitextpdf.text.pdf.PdfReader;
import com.KGitextpdf.text.pdf.PdfSignatureAppearance;
import com.KGitextpdf.text.pdf.PdfStamper;
import com.KGitextpdf.text.pdf.security.ExternalSignatureContainer;
import com.KGitextpdf.text.pdf.security.MakeSignature;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.almetix.commons.KGDateUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

public class PdfSignatureTest extends PdfViewerTestSupport {

    private static final String PNG = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC";

    /** stampSeal stampType 1 at x, y; the lock stays until reWriteSigData. */
    private static JSONArray stamp(String documentId, int x, int y) throws Exception {
        JSONArray seals = new JSONArray();
        seals.add(body("page", 1, "x", x, "y", y, "width", 80, "height", 80, "imgdata", PNG, "signName", "合同专用章",
                "signSN", "PT-0001", "userName", "张三", "unitName", "示例单位"));
        JSONObject ret = answer(json(body("action", "stampSeal", "documentId", documentId, "stampType", "1",
                "certOrigin", "1", "keySN", "KG0001", "seals", seals)));
        assertNotNull(PdfViewer.getCacheValue(documentId));
        return ret.getJSONArray("data");
    }

    /** Stamps, signs the digest as the client's key does (bytes reversed) and completes the signature. */
    private static JSONObject sign(String documentId, int x, int y) throws Exception {
        KeyPair keys = TestKeys.rsa();
        JSONArray data = stamp(documentId, x, y);
        Signature rsa = Signature.getInstance("NONEwithRSA");
        rsa.initSign(keys.getPrivate());
        rsa.update(Hex.decode("3031300d060960864801650304020105000420" + data.getJSONObject(0).getString("hash")));
        byte[] sig = rsa.sign();
        for (int i = 0; i < sig.length / 2; i++) {
            byte b = sig[i];
            sig[i] = sig[sig.length - 1 - i];
            sig[sig.length - 1 - i] = b;
        }
        data.getJSONObject(0).put("sigData", Hex.toHexString(sig));
        String cert = Hex.toHexString(TestKeys.certificate(keys, "Signer").getEncoded());
        return answer(json(body("action", "reWriteSigData", "stampType", "1", "documentId", documentId,
                "keySN", "KG0001", "cert", cert, "data", data)));
    }

    private static JSONObject verify(String documentId, int x, int y) throws Exception {
        return answer(json(body("action", "verifySeal", "documentId", documentId, "page", 1, "x", x, "y", y)));
    }

    @Test
    public void stampSignAndVerify() throws Exception {
        String documentId = document("sig.pdf", pdf(1));
        assertTrue(sign(documentId, 100, 100).getBooleanValue("status"));
        assertNull(PdfViewer.getCacheValue(documentId));
        JSONObject seal = verify(documentId, 140, 140).getJSONObject("seal");
        JSONObject cert = seal.getJSONObject("cert");
        assertTrue(cert.getBooleanValue("effectiveness"));
        assertFalse(cert.getBooleanValue("appendContent"));
        assertEquals("Signer", cert.getString("subjectDN"));
        assertEquals("SHA256withRSA", cert.getString("sigAlg"));
        assertEquals("KG0001", seal.getString("keySN"));
        assertEquals("合同专用章", seal.getString("signName"));
        assertNotNull(seal.getString("signDateTime"));
    }

    @Test
    public void checkLastoneAfterASecondSignature() throws Exception {
        String documentId = document("sig2.pdf", pdf(1));
        sign(documentId, 100, 100);
        sign(documentId, 300, 100);
        JSONObject body = body("action", "checkLastone", "documentId", documentId, "page", 1, "x", 340, "y", 140);
        assertTrue(answer(json(body)).getBooleanValue("status"));
        body.put("x", 140);
        assertFalse(answer(json(body)).getBooleanValue("status"));
        JSONObject first = verify(documentId, 140, 140).getJSONObject("seal").getJSONObject("cert");
        assertTrue(first.getBooleanValue("effectiveness"));
        assertTrue(first.getBooleanValue("appendContent"));
    }

    @Test
    public void reWriteSigDataWithErrorDropsThePreparedFile() throws Exception {
        String documentId = document("sigerr.pdf", pdf(1));
        stamp(documentId, 100, 100);
        assertTrue(new File(DOCS, documentId + ".pre").exists());
        assertTrue(answer(json(body("action", "reWriteSigData", "stampType", "1", "documentId", documentId,
                "error", true))).getBooleanValue("status"));
        assertFalse(new File(DOCS, documentId + ".pre").exists());
        assertNull(PdfViewer.getCacheValue(documentId));
        assertNull(verify(documentId, 140, 140).getJSONObject("seal"));
    }

    @Test
    public void gmSignatureHoldsUntilTheRangeChanges() throws Exception {
        KeyPair keys = TestKeys.sm2();
        X509Certificate cert = TestKeys.certificate(keys, "SM2 Signer");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PdfStamper stamper = PdfStamper.createSignature(new PdfReader(pdf(1)), out, '\0');
        PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
        appearance.setVisibleSignature(new Rectangle(100, 600, 200, 700), 1, "gm");
        appearance.setLayer2Text("");
        MakeSignature.signExternalContainer(appearance, new ExternalSignatureContainer() {
            public byte[] sign(InputStream data) throws GeneralSecurityException {
                try {
                    byte[] hash = MessageDigest.getInstance("SM3", "BC").digest(IOUtils.toByteArray(data));
                    DERSequence tbs = new DERSequence(new ASN1Encodable[] {new ASN1Integer(4), new DERSequence(),
                        new DERGeneralizedTime("20250101080000Z"), new DERBitString(hash), new DERIA5String("gm")});
                    return new DERSequence(new ASN1Encodable[] {tbs, new DEROctetString(cert.getEncoded()),
                        new ASN1ObjectIdentifier("1.2.156.10197.1.501"),
                        new DERBitString(TestKeys.signSm2(keys.getPrivate(), tbs.getEncoded()))}).getEncoded();
                } catch (Exception e) {
                    throw new GeneralSecurityException(e);
                }
            }

            public void modifySigningDictionary(PdfDictionary signDic) {
                signDic.put(PdfName.FILTER, new PdfName("GM.PkiLite"));
            }
        }, 8192);
        String documentId = document("gm.pdf", out.toByteArray());
        JSONObject seal = verify(documentId, 150, 842 - 650).getJSONObject("seal");
        assertTrue(seal.getJSONObject("cert").getBooleanValue("effectiveness"));
        assertEquals("SM2 Signer", seal.getJSONObject("cert").getString("subjectDN"));
        assertEquals(KGDateUtils.dateTime(KGDateUtils.parseZ2Date("20250101080000Z")), seal.getString("signDateTime"));

        RandomAccessFile file = new RandomAccessFile(new File(DOCS, documentId), "rw");
        file.seek(10);
        int b = file.read();
        file.seek(10);
        file.write(b ^ 1);
        file.close();
        assertFalse(verify(documentId, 150, 842 - 650).getJSONObject("seal").getJSONObject("cert").getBooleanValue("effectiveness"));
    }
}
