/*
 * Tests PDF electronic seals stamped with stampType 0 under the certOrigin values 0, -1 and 1.
 * Each test creates a one-page PDF and stamps 60 x 60 pt seals that use a generated PNG image. It
 * then verifies them at a point inside the seal, deletes them, or edits the file and verifies
 * again. sealNum reads the seal count stored in the PDF catalog, and clientSign turns DER SM2
 * signatures into the raw r||s form a client key sends.
 */
package com.almetix.pdfviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.KGitextpdf.text.pdf.PdfDictionary;
import com.KGitextpdf.text.pdf.PdfName;
import com.KGitextpdf.text.pdf.PdfReader;
import com.KGitextpdf.text.pdf.PdfStamper;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.almetix.pdf.KGElectronicSealName;
import com.almetix.pdfviewer.pdf.electronicseal.impl.VerifyDigitalSignatureSoftVImpl;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.KeyPair;
import java.util.Base64;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;
import org.junit.Test;

public class PdfSealTest extends PdfViewerTestSupport {

    /** stampSeal (stampType 0) of one 60 x 60 pt seal whose top-left corner is at x, y on page 1. */
    private static JSONObject stamp(String documentId, String certOrigin, int x, int y) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An empty 8 x 8 ARGB image, encoded as PNG, gives valid imgdata without needing a
        // resource file.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB), "png", png);
        JSONObject seal = body("page", 1, "x", x, "y", y, "width", 60, "height", 60, "signName", "合同专用章", "signSN", "PT-0001",
                "userName", "张三", "unitName", "示例单位", "imgdata", "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray()));
        return answer(json(body("action", "stampSeal", "documentId", documentId, "stampType", "0", "certOrigin", certOrigin,
                "keySN", "KG0001", "seals", new JSONArray().fluentAdd(seal))));
    }

    private static JSONObject verify(String documentId, String certOrigin, int x, int y) throws Exception {
        return answer(json(body("action", "verifySeal", "documentId", documentId, "page", 1, "x", x, "y", y, "certOrigin", certOrigin)));
    }

    /** The client's SM2 signature over data, r||s in Base64 (one that does not open like DER). */
    private static String clientSign(KeyPair keys, byte[] data) throws Exception {
        byte[] sig;
        do {
            ASN1Sequence der = ASN1Sequence.getInstance(TestKeys.signSm2(keys.getPrivate(), data));
            // The DER SEQUENCE from signSm2 holds r and s; each is left-padded to 32 unsigned
            // bytes, and the two are joined into 64 bytes.
            sig = Arrays.concatenate(BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(der.getObjectAt(0)).getValue()),
                    BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(der.getObjectAt(1)).getValue()));
        } while (sig[0] == 0x30);
        return Base64.getEncoder().encodeToString(sig);
    }

    private static int sealNum(String documentId) throws Exception {
        // The stored file is reopened on every call; a catalog without the SEALNUM entry makes
        // getAsNumber return null, and intValue then throws.
        return new PdfReader(new File(DOCS, documentId).getPath()).getCatalog().getAsNumber(KGElectronicSealName.SEALNUM).intValue();
    }

    @Test
    public void serverSignedSealsVerifyUntilAPageIsEdited() throws Exception {
        String documentId = document("sealserver.pdf", pdf(1));
        assertTrue(stamp(documentId, "0", 100, 100).getBooleanValue("status"));
        assertTrue(stamp(documentId, "0", 300, 100).getBooleanValue("status"));
        // Both seals are stamped at y 100 with x 100 and 300, so the points (130, 130) and (330,
        // 130) are their centres.
        assertEquals(2, sealNum(documentId));
        for (int x : new int[] {130, 330}) {
            JSONObject ret = verify(documentId, "0", x, 130);
            assertEquals("示例科技演示专用，请购买正式版！", ret.getString("companyName"));
            JSONObject seal = ret.getJSONObject("seal");
            assertTrue(seal.getBooleanValue("effectiveness"));
            assertEquals("合同专用章", seal.getString("signName"));
            assertTrue(seal.getJSONObject("cert").getBooleanValue("sigEffectiveness"));
            assertNotNull(seal.getJSONObject("cert").getString("subjectDN"));
        }
        PdfReader reader = new PdfReader(new File(DOCS, documentId).getPath());
        // The object number of page 1's first annotation plus "R" is the id format that
        // verifySealOnLoad takes and echoes back.
        String ref = reader.getPageN(1).getAsArray(PdfName.ANNOTS).getAsIndirectObject(0).getNumber() + "R";
        reader.close();
        JSONObject onLoad = answer(json(body("action", "verifySealOnLoad", "documentId", documentId, "page", 1, "indRefNumber", ref)));
        assertEquals(ref, onLoad.getString("id"));
        assertTrue(onLoad.getBooleanValue("effectiveness"));
        // checkLastone answers only for signature fields
        assertNull(answer(json(body("action", "checkLastone", "documentId", documentId, "page", 1, "x", 130, "y", 130))).get("status"));

        ByteArrayOutputStream edited = new ByteArrayOutputStream();
        PdfStamper stamper = new PdfStamper(new PdfReader(new File(DOCS, documentId).getPath()), edited);
        // A PdfStamper that is not in append mode rewrites the whole file and draws on page 1, so
        // both seals stop verifying once the result is stored.
        stamper.getOverContent(1).rectangle(0, 0, 10, 10);
        stamper.close();
        document(documentId, edited.toByteArray());
        JSONObject seal = verify(documentId, "0", 130, 130).getJSONObject("seal");
        assertFalse(seal.getBooleanValue("effectiveness"));
        assertFalse(seal.getJSONObject("cert").getBooleanValue("sigEffectiveness"));
    }

    @Test
    public void deleteSealTakesOnlyTheOwnersSeal() throws Exception {
        String documentId = document("sealdelete.pdf", pdf(1));
        stamp(documentId, "-1", 100, 100);
        stamp(documentId, "-1", 300, 100);
        JSONObject delete = body("action", "deleteSeal", "documentId", documentId, "page", 1, "x", 130, "y", 130, "keySN", "KG0002", "password", "654321");
        // A keySN and password other than the stamper's must be refused.
        assertFalse(answer(json(delete)).getBooleanValue("status"));
        delete.put("keySN", "KG0001");
        delete.put("password", "123456");
        assertTrue(answer(json(delete)).getBooleanValue("status"));
        // Only the seal at 130 is removed; the one at 330 still answers, and the catalog count
        // drops from 2 to 1.
        assertFalse(verify(documentId, "-1", 130, 130).getBooleanValue("status"));
        assertTrue(verify(documentId, "-1", 330, 130).getBooleanValue("status"));
        assertEquals(1, sealNum(documentId));
    }

    @Test
    public void keyStampIsCompletedByReWriteSigData() throws Exception {
        String documentId = document("sealkey.pdf", pdf(1));
        JSONObject ret = stamp(documentId, "1", 100, 100);
        assertTrue(ret.getBooleanValue("status"));
        // With certOrigin 1 the prepared document stays in PdfViewer's cache until reWriteSigData
        // completes it.
        assertNotNull(PdfViewer.getCacheValue(documentId));
        JSONObject sigKeep = ret.getJSONArray("data").getJSONObject(0);
        String hash = sigKeep.getString("hash");

        KeyPair keys = TestKeys.sm2();
        byte[] cert = TestKeys.certificate(keys, "Client").getEncoded();
        // The client signs the UTF-8 bytes of the hash string itself, not the bytes the hex stands
        // for.
        String certSignMsg = clientSign(keys, hash.getBytes("UTF-8"));
        sigKeep.put("certSignMsg", certSignMsg);
        JSONObject reWrite = body("action", "reWriteSigData", "stampType", "0", "documentId", documentId, "keySN", "KG0001",
                "cert", Base64.getEncoder().encodeToString(cert), "data", new JSONArray().fluentAdd(body("sigKeepData", "none", "certSignMsg", certSignMsg)));
        try {
            json(reWrite);
            fail();
        } catch (RuntimeException e) {
            // a failed completion leaves the prepared document for the next one
        }
        // The same request is reused; fluentPut replaces data with the real sigKeep item, which
        // now carries certSignMsg.
        ret = answer(json(reWrite.fluentPut("data", new JSONArray().fluentAdd(sigKeep))));
        assertTrue(ret.getBooleanValue("status"));
        // A successful completion clears the cache entry.
        assertNull(PdfViewer.getCacheValue(documentId));

        JSONObject seal = verify(documentId, "1", 130, 130).getJSONObject("seal");
        assertTrue(seal.getBooleanValue("effectiveness"));
        JSONObject sealCert = seal.getJSONObject("cert");
        assertEquals(hash, sealCert.getString("newHash"));
        assertEquals(certSignMsg, sealCert.getString("sigData"));
        VerifyDigitalSignatureSoftVImpl soft = new VerifyDigitalSignatureSoftVImpl();
        // verify takes the signature as the bytes of its Base64 text, and the hash string; a
        // signature over other data must fail against the same hash.
        assertTrue(soft.verify(cert, certSignMsg.getBytes(), hash, new PdfDictionary(), new HashMap<>(), new JSONObject()));
        assertFalse(soft.verify(cert, clientSign(keys, "other".getBytes()).getBytes(), hash, new PdfDictionary(), new HashMap<>(), new JSONObject()));
    }
}
