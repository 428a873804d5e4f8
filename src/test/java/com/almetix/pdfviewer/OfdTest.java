/*
 * Exercises the viewer's OFD handling end to end. The test builds a small two-page OFD package in
 * memory and stores it as a document, then drives the JSON actions getSeals, stampSeal,
 * reWriteSigData, verifySeal, checkLastone and deleteSeal, as well as the download form. Stamping
 * takes two steps: stampSeal returns an item with toSignData, the test signs that data with the
 * class's SM2 key, and reWriteSigData writes the signature and certificate back. Each test then
 * queries a point inside the seal. The key pair and certificate are shared by all tests, and any
 * test that switches CHECK_SEAL_STATS on switches it off again in a finally block.
 */
package com.almetix.pdfviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.KGitextpdf.text.pdf.PdfReader;
import com.almetix.pdfviewer.ofd.OfdUtils;
import com.kgofd.ofd.utils.KGOfdUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.core.ZipFile;

import org.apache.commons.io.IOUtils;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;

public class OfdTest extends PdfViewerTestSupport {

    /**
     * The namespace declaration is appended to every root element so that the ofd: prefixes in the
     * generated XML resolve.
     */
    private static final String NS = " xmlns:ofd=\"http://www.ofdspec.org/2016\"";

    /**
     * Set once in setUpKeys; every signature in this class is made with its private key.
     */
    private static KeyPair keys;

    /**
     * The subject "张三" is what verifySeal later reports as userName and subjectDN.
     */
    private static X509Certificate cert;

    @BeforeClass
    public static void setUpKeys() throws Exception {
        keys = TestKeys.sm2();
        cert = TestKeys.certificate(keys, "张三");
    }

    /** A two-page OFD: A4 portrait, then A4 landscape. */
    private static String ofd(String documentId) throws Exception {
        // Alternating entry name and XML content. Document.xml sets a default area of 210 x 297;
        // page 0 has no area of its own, so it takes the default, while page 1 sets 297 x 210,
        // which the download test checks as landscape.
        String[] files = {"OFD.xml", "<ofd:OFD" + NS + "><ofd:DocBody><ofd:DocRoot>Doc_0/Document.xml</ofd:DocRoot></ofd:DocBody></ofd:OFD>",
                "Doc_0/Document.xml", "<ofd:Document" + NS + "><ofd:CommonData><ofd:PageArea><ofd:PhysicalBox>0 0 210 297</ofd:PhysicalBox>"
                + "</ofd:PageArea></ofd:CommonData><ofd:Pages><ofd:Page ID=\"3\" BaseLoc=\"Pages/Page_0/Content.xml\"/>"
                + "<ofd:Page ID=\"7\" BaseLoc=\"Pages/Page_1/Content.xml\"/></ofd:Pages></ofd:Document>",
                "Doc_0/Pages/Page_0/Content.xml", "<ofd:Page" + NS + "/>",
                "Doc_0/Pages/Page_1/Content.xml", "<ofd:Page" + NS + "><ofd:Area><ofd:PhysicalBox>0 0 297 210</ofd:PhysicalBox></ofd:Area></ofd:Page>"};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Steps by two so that files[i] is the entry name and files[i + 1] its content; an
            // odd-length array would throw ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length; i += 2) {
                zip.putNextEntry(new ZipEntry(files[i]));
                zip.write(files[i + 1].getBytes("UTF-8"));
            }
        }
        // The bytes are taken only after the try block has closed the ZipOutputStream, because
        // closing writes the central directory that makes the archive readable.
        return document(documentId, bytes.toByteArray());
    }

    /**
     * pairs alternate keys and values for body; every OFD request here also carries docType "1" as
     * an extra parameter beside the JSON body.
     */
    private static JSONObject ofdJson(Object... pairs) throws Exception {
        return answer(json(body(pairs), "docType", "1"));
    }

    /** stampSeal of the stamp system's seal esid at (20, 30) mm, 40 x 40 mm: the answer's data item. */
    private static JSONObject stampSeal(String documentId, int page, String esid) throws Exception {
        // getSeals is limited to the one esid and the first listed seal is used; an empty list
        // makes getJSONObject(0) throw instead of returning null.
        JSONObject seal = answer(json(body("action", "getSeals", "documentId", documentId, "sealType", "GB"), "docType", "1", "esids", esid))
                .getJSONArray("seals").getJSONObject(0);
        return stampSeal(documentId, page, seal.getString("sealData"), "GB");
    }

    /**
     * One seal per request, always at (20, 30) with size 40 x 40 and keySN KG0001; status is
     * asserted here so callers only see the first data item, which holds toSignData and
     * signDirPath.
     */
    private static JSONObject stampSeal(String documentId, int page, String sealData, String sealType) throws Exception {
        JSONArray seals = new JSONArray();
        seals.add(body("page", page, "x", 20, "y", 30, "width", 40, "height", 40, "sealData", sealData, "sealType", sealType));
        JSONObject ret = ofdJson("action", "stampSeal", "documentId", documentId, "keySN", "KG0001", "seals", seals);
        assertTrue(ret.getBooleanValue("status"));
        return ret.getJSONArray("data").getJSONObject(0);
    }

    private static byte[] sign(JSONObject item) throws Exception {
        // toSignData is Base64; the decoded bytes are signed as they are. TestKeys.signSm2 returns
        // a DER signature, which stamp passes on unchanged, while the first test converts it to
        // the 64-byte form first; both verify.
        return TestKeys.signSm2(keys.getPrivate(), Base64.getDecoder().decode(item.getString("toSignData")));
    }

    private static void reWrite(String documentId, JSONObject item, X509Certificate cert, byte[] signature) throws Exception {
        // Mutates the caller's item by adding signData, so the same object is what reWriteSigData
        // receives.
        item.put("signData", Base64.getEncoder().encodeToString(signature));
        JSONArray data = new JSONArray();
        data.add(item);
        assertTrue(ofdJson("action", "reWriteSigData", "stampType", "0", "documentId", documentId, "keySN", "KG0001",
                "cert", Base64.getEncoder().encodeToString(cert.getEncoded()), "data", data).getBooleanValue("status"));
    }

    private static void stamp(String documentId, int page, String esid, X509Certificate cert) throws Exception {
        JSONObject item = stampSeal(documentId, page, esid);
        reWrite(documentId, item, cert, sign(item));
    }

    private static JSONObject at(String action, String documentId, int page) throws Exception {
        // The point (40, 50) lies inside the seal placed by stampSeal, which spans 20 to 60 across
        // and 30 to 70 down, so each action finds that seal.
        return ofdJson("action", action, "documentId", documentId, "page", page, "x", 40, "y", 50);
    }

    private static boolean effective(String documentId, int page) throws Exception {
        return at("verifySeal", documentId, page).getJSONObject("seal").getBooleanValue("effectiveness");
    }

    @Test
    public void stampSealAndReWriteSigDataMakeASealThatVerifies() throws Exception {
        String documentId = ofd("stamp.ofd");
        JSONObject item = stampSeal(documentId, 1, "GB-0001");
        // The first signature in a fresh package is expected under Sign_1.
        assertEquals("Doc_0/Signs/Sign_1", item.getString("signDirPath"));
        assertEquals("GB", item.getString("sealType"));
        // Before reWriteSigData supplies a signature, verifySeal must not report success.
        assertFalse(at("verifySeal", documentId, 1).getBooleanValue("status"));

        reWrite(documentId, item, cert, OfdUtils.sigDataAns1To64bit(sign(item)));
        JSONObject ret = at("verifySeal", documentId, 1);
        JSONObject seal = ret.getJSONObject("seal");
        assertTrue(seal.getBooleanValue("effectiveness"));
        assertEquals("示例公章", seal.getString("sealName"));
        assertEquals("张三", seal.getString("userName"));
        assertEquals("1", seal.getString("idx"));
        // Only the length is checked, so the assertion does not depend on the clock.
        assertEquals(15, seal.getString("signDate").length());
        assertEquals("张三", seal.getJSONObject("cert").getString("subjectDN"));
        assertEquals(License.getCompanyName(), ret.getString("companyName"));
        // verifySeal leaves no stream of the package open
        assertEquals(0, Stream.of(new File("/proc/self/fd").listFiles()).filter(fd -> {
            try {
                // Each descriptor is resolved to the file it points at; one that cannot be read,
                // for example because it closed meanwhile, counts as not open.
                return Files.readSymbolicLink(fd.toPath()).endsWith(documentId);
            } catch (IOException e) {
                return false;
            }
        }).count());
    }

    /** The signing time is UTC, so a certificate issued just now holds on a server west of Greenwich. */
    @Test
    public void theSigningTimeIsUtcInAnyTimeZone() throws Exception {
        // The default zone is saved so that the finally block can restore it; otherwise later
        // tests in the same JVM would run with the Los Angeles zone.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
        try {
            String documentId = ofd("zone.ofd");
            // The certificate's validity starts at this instant, so a signing time written in a
            // zone behind UTC would fall before it and the seal would not verify.
            stamp(documentId, 1, "GB-0001", TestKeys.certificate(keys, "张三", new Date(), 1));
            assertTrue(effective(documentId, 1));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** A GM seal's client sends its own GM/T 0031 SES_Signature over the TBS_Sign's eseal, time, dataHash and propertyInfo. */
    @Test
    public void reWriteSigDataWritesAGmClientsSesSignatureThatVerifies() throws Exception {
        String documentId = ofd("gm.ofd");
        // A GM seal is fetched with keySN and password rather than by esid.
        String sealData = answer(json(body("action", "getSeals", "documentId", documentId, "keySN", "KG0001", "password", "123456",
                "sealType", "GM"), "docType", "1")).getJSONArray("seals").getJSONObject(0).getString("sealData");
        JSONObject item = stampSeal(documentId, 1, sealData, "GM");
        // The TBS_Sign from stampSeal is parsed as a sequence, and elements 1 to 4 are reused
        // below.
        ASN1Sequence tbs = ASN1Sequence.getInstance(Base64.getDecoder().decode(item.getString("toSignData")));
        // Element 2 is a GeneralizedTime; its time string is carried over as UTF-8 bytes inside a
        // BIT STRING.
        String time = ASN1GeneralizedTime.getInstance(tbs.getObjectAt(2)).getTimeString();
        // The client's signed structure holds version 3, the eseal, the time, the dataHash and the
        // propertyInfo taken from the TBS_Sign, followed by the certificate's DER and the
        // algorithm identifier.
        DERSequence toSign = new DERSequence(new ASN1Encodable[] {new ASN1Integer(3), tbs.getObjectAt(1),
                new DERBitString(time.getBytes("UTF-8")), tbs.getObjectAt(3), tbs.getObjectAt(4),
                new DEROctetString(cert.getEncoded()), new ASN1ObjectIdentifier("1.2.156.10197.1.501")});
        byte[] signature = TestKeys.signSm2(keys.getPrivate(), toSign.getEncoded());
        // The SES_Signature is the signed structure followed by its signature, sent whole as
        // signData without the 64-byte conversion.
        reWrite(documentId, item, cert, new DERSequence(new ASN1Encodable[] {toSign, new DERBitString(signature)}).getEncoded());

        JSONObject seal = at("verifySeal", documentId, 1).getJSONObject("seal");
        assertTrue(seal.getBooleanValue("effectiveness"));
        // verifySeal reports signType 3, the same number the test puts first in toSign.
        assertEquals(3, seal.getIntValue("signType"));
        assertEquals("张三GM章", seal.getString("sealName"));
    }

    @Test
    public void checkLastoneAndDeleteSealTakeTheLastSignature() throws Exception {
        String documentId = ofd("delete.ofd");
        stamp(documentId, 1, "GB-0001", cert);
        stamp(documentId, 2, "GB-0001", cert);
        // The page-2 seal was stamped last, so only it counts as the last signature.
        assertTrue(at("checkLastone", documentId, 2).getBooleanValue("status"));
        assertFalse(at("checkLastone", documentId, 1).getBooleanValue("status"));

        assertTrue(at("deleteSeal", documentId, 2).getBooleanValue("status"));
        assertFalse(at("verifySeal", documentId, 2).getBooleanValue("status"));
        // After the page-2 seal is deleted, the page-1 seal still verifies and becomes the last
        // one.
        assertTrue(effective(documentId, 1));
        assertTrue(at("checkLastone", documentId, 1).getBooleanValue("status"));
    }

    @Test
    public void verifySealFailsOnAChangedPageAnExpiredCertificateOrAnotherSignature() throws Exception {
        String changed = ofd("changed.ofd");
        stamp(changed, 1, "GB-0001", cert);
        // The page-0 content is overwritten after signing, so the signed data no longer matches.
        KGOfdUtils.write(new ZipFile(new File(DOCS, changed)), "Doc_0/Pages/Page_0/Content.xml", "<ofd:Page/>".getBytes("UTF-8"));
        assertFalse(effective(changed, 1));

        String expired = ofd("expired.ofd");
        // The certificate's validity began ten days ago, and the test expects it to have ended by
        // the time of signing.
        stamp(expired, 1, "GB-0001", TestKeys.certificate(keys, "张三", new Date(System.currentTimeMillis() - 10 * TestKeys.DAY), 1));
        assertFalse(effective(expired, 1));

        String other = ofd("other.ofd");
        // Unrelated bytes are signed instead of toSignData, so the signature cannot match.
        reWrite(other, stampSeal(other, 1, "GB-0001"), cert, TestKeys.signSm2(keys.getPrivate(), "other data".getBytes("UTF-8")));
        assertFalse(effective(other, 1));

        String method = ofd("method.ofd");
        stamp(method, 1, "GB-0001", cert);
        String xml;
        // The fully qualified java.util.zip.ZipFile is used because the imported simple name
        // ZipFile is zip4j's; try-with-resources closes it before the archive is rewritten.
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(new File(DOCS, method))) {
            xml = new String(IOUtils.toByteArray(zip.getInputStream(zip.getEntry("Doc_0/Signs/Sign_1/Signature.xml"))), "UTF-8");
        }
        // Only the CheckMethod attribute is changed, to a different algorithm identifier, so
        // verification must fail on that attribute alone.
        KGOfdUtils.write(new ZipFile(new File(DOCS, method)), "Doc_0/Signs/Sign_1/Signature.xml",
                xml.replace("CheckMethod=\"1.2.156.10197.1.401\"", "CheckMethod=\"2.16.840.1.101.3.4.2.1\"").getBytes("UTF-8"));
        assertFalse(effective(method, 1));
    }

    @Test
    public void downloadAnswersAPdfOfTheOfdsPages() throws Exception {
        // form sends the parameters as a form post and returns the raw response instead of parsed
        // JSON.
        MockHttpServletResponse response = form("action", "download", "documentId", ofd("download.ofd"), "docType", "1");
        assertTrue(response.getContentType().startsWith("application/pdf"));
        PdfReader reader = new PdfReader(response.getContentAsByteArray());
        assertEquals(2, reader.getNumberOfPages());
        // The size is converted from millimetres to points: 210 / 25.4 * 72 is about 595.3 and 297
        // / 25.4 * 72 is about 841.9. Page 2 is 841.9 wide because of its own landscape box.
        assertEquals(595.3f, reader.getPageSize(1).getWidth(), 0.1f);
        assertEquals(841.9f, reader.getPageSize(1).getHeight(), 0.1f);
        assertEquals(841.9f, reader.getPageSize(2).getWidth(), 0.1f);
    }

    /** Contants.CHECK_SEAL_STATS is read once from the settings; tests switch it in place. */
    private static void checkSealStats(boolean on) throws Exception {
        // The field is looked up as public with getField.
        Field field = Contants.class.getField("CHECK_SEAL_STATS");
        Class<?> type = Class.forName("sun.misc.Unsafe");
        Field theUnsafe = type.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Object unsafe = theUnsafe.get(null);
        // putBoolean writes straight into the storage given by staticFieldBase and
        // staticFieldOffset instead of going through Field.set, so the running value changes even
        // though the settings are read only once.
        type.getMethod("putBoolean", Object.class, long.class, boolean.class).invoke(unsafe,
                type.getMethod("staticFieldBase", Field.class).invoke(unsafe, field),
                type.getMethod("staticFieldOffset", Field.class).invoke(unsafe, field), on);
    }

    @Test
    public void checkSealStatsRefusesARevokedSealWithTheServersMessage() throws Exception {
        String documentId = ofd("revoked.ofd");
        stamp(documentId, 1, "GB-0001", cert);
        stamp(documentId, 2, "GB-0003", cert);
        // With the status check off, the seal GB-0003 still verifies.
        assertTrue(effective(documentId, 2));
        checkSealStats(true);
        try {
            // With the check on, the seal GB-0001 still verifies; only GB-0003 is refused.
            assertTrue(effective(documentId, 1));
            at("verifySeal", documentId, 2);
            // fail() throws AssertionError, which the RuntimeException handler below does not
            // catch, so a verifySeal that returns normally fails the test.
            fail();
        } catch (RuntimeException e) {
            assertEquals("验证印章状态有效性失败：印章已作废：GB-0003", e.getMessage());
        } finally {
            // Switched off in finally so that no other test runs with the status check enabled.
            checkSealStats(false);
        }
    }
}
