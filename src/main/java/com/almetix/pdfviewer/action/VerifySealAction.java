/*
 * Handles a request to verify the seal or signature at a point on a PDF page and writes the result
 * as JSON. execute opens the document with the optional password and finds the annotation at the
 * given page and coordinates. It sends electronic-seal annotations to parseSeal and signature
 * widget fields to parseSig. Both build a JSON object with an effectiveness flag, and both use
 * parseCert, which calls getCN, to summarise an X.509 certificate. The reader and streams are
 * closed before the response is written, so every read from the PDF has to finish inside the try
 * block.
 */
package com.almetix.pdfviewer.action;

import com.KGitextpdf.text.pdf.PRStream;
import com.KGitextpdf.text.pdf.PdfDictionary;
import com.KGitextpdf.text.pdf.PdfIndirectReference;
import com.KGitextpdf.text.pdf.PdfName;
import com.KGitextpdf.text.pdf.PdfReader;
import com.KGitextpdf.text.pdf.security.DigestAlgorithms;
import com.KGitextpdf.text.pdf.security.PdfPKCS7;
import com.alibaba.fastjson.JSONObject;
import com.almetix.commons.KGDateUtils;
import com.almetix.encrypt.KGBase64;
import com.almetix.exception.KGErrorSm2VerifyException;
import com.almetix.pdf.KGElectronicSealName;
import com.almetix.pdf.KGPdfHummer;
import com.almetix.pdf.executes.electronicseal.KGDefaultMessageDigest;
import com.almetix.pdf.executes.electronicseal.KGMessageDigest;
import com.almetix.pdf.executes.signature.VerifySignatureSM2;
import com.almetix.pdf.executes.signature.sm2.SesSignatureStructure;
import com.almetix.pdf.utils.KGPdfUtils;
import com.almetix.pdfviewer.Contants;
import com.almetix.pdfviewer.License;
import com.almetix.pdfviewer.PdfActionInter;
import com.almetix.pdfviewer.PdfFileResource;
import com.almetix.pdfviewer.PdfFileResourceManager;
import com.almetix.pdfviewer.pdf.PdfUtils;
import com.almetix.pdfviewer.pdf.electronicseal.ElectronicSealFactory;
import com.almetix.pdfviewer.pdf.electronicseal.VerifyDigitalSignature;
import com.almetix.pdfviewer.pdf.electronicseal.impl.VerifyDigitalSignatureImpl;
import com.almetix.pdfviewer.pdf.electronicseal.impl.VerifyDigitalSignatureSoftVImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.DocumentException;
import org.kg.bouncycastle.asn1.ASN1InputStream;
import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.asn1.x509.Certificate;
import org.kg.bouncycastle.util.encoders.Hex;

public class VerifySealAction implements PdfActionInter {

    /**
     * Reads documentId, page and the x/y point from params; fastjson's getIntValue and
     * getFloatValue return zero when a value is absent. On success the response always carries
     * companyName. status is true whenever an annotation was found at the point, even one that is
     * neither a seal nor a signature field; in that case seal is null.
     */
    @Override
    public void execute(HttpServletRequest request, HttpServletResponse response, String action, JSONObject params) throws IOException {
        String documentId = params.getString("documentId");
        int page = params.getIntValue("page");
        float x = params.getFloatValue("x");
        float y = params.getFloatValue("y");

        PdfFileResource pdfFileResource = PdfFileResourceManager.getPdfFileResource();
        // The resource must be initialised with this request before its file, stream or document
        // name are read.
        pdfFileResource.init(request, response, action, documentId);

        KGPdfHummer hummer = null;
        InputStream in = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        JSONObject retObj = new JSONObject();
        try {
            in = pdfFileResource.getPdfFileStream();
            byteArrayOutputStream = new ByteArrayOutputStream();
            // Opens the PDF through the helper with the optional pdfPwd; the returned object owns
            // the PdfReader used below and is closed in the finally block.
            hummer = PdfUtils.getPdfHummerOfdqzqRead(pdfFileResource.getPdfFile(), in, byteArrayOutputStream, params.getString("pdfPwd"));
            PdfReader pdfReader = hummer.getPdfReader();

            // A null map means no annotation lies at that point, which the message reports as a
            // seal deleted since the page was loaded.
            Map<String, Object> map = PdfUtils.getPdfDictionaryOfXY(pdfReader, page, x, y);
            if (map != null) {
                PdfDictionary annot = (PdfDictionary) map.get("annot");
                PdfName subtype = annot.getAsName(PdfName.SUBTYPE);
                PdfName ft = annot.getAsName(PdfName.FT);

                JSONObject sealObj = null;
                if (KGElectronicSealName.SEAL.equals(subtype)) {//电子印章
                    // A seal widget may have a parent field; when it does, the parent dictionary
                    // replaces the widget and is what parseSeal reads.
                    PdfIndirectReference parentRef = annot.getAsIndirectObject(PdfName.PARENT);
                    if (parentRef != null) {
                        annot = (PdfDictionary) PdfReader.getPdfObject(parentRef);
                    }
                    sealObj = parseSeal(annot, pdfReader, pdfFileResource.getDocumentName(), params);
                } else if (PdfName.WIDGET.equals(subtype) && PdfName.SIG.equals(ft)) {//签名域
                    //PKCS7（包括RSA和SM2）
                    sealObj = parseSig(annot, pdfReader, pdfFileResource.getDocumentName());
                }

                retObj.put("status", true);
                retObj.put("seal", sealObj);
            } else {
                retObj.put("status", false);
                retObj.put("message", "印章已被删除，请刷新页面重新加载文档！");
            }
        } catch (Exception e) {
            // Any failure, including one during verification, is rethrown unchecked, so this
            // method writes no JSON body in that case.
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            PdfUtils.close(in);
            PdfUtils.close(byteArrayOutputStream);
            if (hummer != null) {
                hummer.close();
            }
        }
        // Written only after the finally block has released the reader and streams.
        retObj.put("companyName", License.getCompanyName());
        response.getWriter().write(retObj.toJSONString());
    }

    /**
     * Builds the description of an electronic seal. The fields come from the decoded seal
     * dictionary, and the effectiveness flag comes from checking the document digest against the
     * stored strMd5 value. When the seal has both certContext and certSignMsg streams and
     * certOrigin is not -1, it also adds a cert object: the certificate summary plus a signature
     * result whose form depends on certOrigin.
     */
    private JSONObject parseSeal(PdfDictionary annot, PdfReader pdfReader, String documentName, JSONObject params) throws IOException, GeneralSecurityException {
        final String certOrigin = params.getString("certOrigin");

        JSONObject sealObj = new JSONObject();
        // stampType 0 marks an electronic seal; parseSig uses 1 for signature fields.
        sealObj.put("stampType", "0");
        Map<String, String> sealMap = KGPdfUtils.parseSeal(annot);
        sealObj.put("appName", sealMap.get("AppName"));
        sealObj.put("keySN", sealMap.get("KeySerial"));
        String userName = sealMap.get("UserName");
        // A missing user name is sent as an empty string rather than null.
        if (userName == null) {
            userName = "";
        }
        sealObj.put("userName", userName);
        sealObj.put("unitName", sealMap.get("CompName"));
        sealObj.put("signSN", sealMap.get("SealSerial"));
        sealObj.put("signName", sealMap.get("KeyName"));
        sealObj.put("createTime", sealMap.get("CreateTime"));
        sealObj.put("documentName", documentName);
        String hash = sealMap.get("strMd5");

        KGMessageDigest messageDigest = null;
        // A configured digest class is created through its no-argument constructor; if that fails,
        // the request fails instead of falling back to the default digest.
        if (Contants.MESSAGE_DIGEST_CLASS != null) {
            try {
                messageDigest = (KGMessageDigest) Contants.MESSAGE_DIGEST_CLASS.newInstance();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else {
            messageDigest = new KGDefaultMessageDigest();
        }

        // new_hash in the returned object is used again below as the digest input for the
        // signature check.
        JSONObject jObject = PdfUtils.verifyEletronicSeal(pdfReader, annot, messageDigest, hash);
        sealObj.put("effectiveness", jObject.getBoolean("effectiveness"));

        //印章是否打包
        PdfIndirectReference certRef = annot.getAsIndirectObject(new PdfName("certContext"));
        PdfIndirectReference signDataRef = annot.getAsIndirectObject(new PdfName("certSignMsg"));
        // Certificate handling needs both streams; certOrigin -1 skips it, so the response then
        // has no cert entry.
        if (certRef != null && signDataRef != null && !"-1".equals(certOrigin)) {
            //取证书
            PRStream certStream = (PRStream) pdfReader.getPdfObject(certRef.getNumber());
            byte[] certData = PdfReader.getStreamBytesRaw(certStream);
            // Streams may be stored raw or Flate-compressed; only FlateDecode is undone here.
            if (PdfName.FLATEDECODE.equals(certStream.get(PdfName.FILTER))) {
                certData = PdfReader.FlateDecode(certData);
            }
            // The certificate text is stored as UTF-16LE. Line breaks are removed so the Base64
            // body is one run. When the PEM begin marker is present, the body is taken from the
            // begin marker's length up to the end marker.
            String cert = new String(certData, "UTF-16LE");
            cert = cert.replaceAll("\r\n", "");
            cert = cert.replaceAll("\n", "");
            if (cert.indexOf("-----BEGIN CERTIFICATE-----") != -1) {
                int bidx = "-----BEGIN CERTIFICATE-----".length();
                int eidx = cert.indexOf("-----END CERTIFICATE-----");
                cert = cert.substring(bidx, eidx);
            }
            KGBase64 base64 = new KGBase64();
            byte[] certb = base64.decode(cert);
            //证书
            JSONObject object = parseCert(certb);

            //取签名信息
            PRStream signDataStream = (PRStream) pdfReader.getPdfObject(signDataRef.getNumber());
            byte[] signData = PdfReader.getStreamBytesRaw(signDataStream);
            if (PdfName.FLATEDECODE.equals(signDataStream.get(PdfName.FILTER))) {
                signData = PdfReader.FlateDecode(signData);
            }
            // The signature text is also UTF-16LE; each branch below decides whether to
            // Base64-decode it.
            String sigData = new String(signData, "UTF-16LE");

            //验证
            String new_hash = jObject.getString("new_hash");
            // With SOFTVERIFY set, certOrigin is ignored and the soft verifier receives the
            // signature text's bytes in the platform default charset, without Base64 decoding.
            if (Contants.SOFTVERIFY) {
                boolean sigEffectiveness = false;
                VerifyDigitalSignatureSoftVImpl verifyDigitalSignatureSoftVImpl = new VerifyDigitalSignatureSoftVImpl();
                sigEffectiveness = verifyDigitalSignatureSoftVImpl.verify(certb, sigData.getBytes(), new_hash, annot, sealMap, object);
                object.put("sigEffectiveness", sigEffectiveness);
            } else {
                // Otherwise 0 uses the built-in verifier and 2 uses the verifier from the factory,
                // both on Base64-decoded bytes. 1 runs no check and returns newHash and sigData in
                // place of a sigEffectiveness flag. Any other value leaves sigEffectiveness unset.
                if ("0".equals(certOrigin)) {
                    boolean sigEffectiveness = false;
                    byte[] sigBytes = base64.decode(sigData);
                    VerifyDigitalSignatureImpl verifyDigitalSignatureDefault = new VerifyDigitalSignatureImpl();
                    sigEffectiveness = verifyDigitalSignatureDefault.verify(certb, sigBytes, new_hash, annot, sealMap, object);
                    object.put("sigEffectiveness", sigEffectiveness);
                } else if ("1".equals(certOrigin)) {
                    object.put("newHash", new_hash);
                    object.put("sigData", sigData);
                } else if ("2".equals(certOrigin)) {
                    boolean sigEffectiveness = false;
                    byte[] sigBytes = base64.decode(sigData);
                    VerifyDigitalSignature verifyDigitalSignature = ElectronicSealFactory.getVerifyDigitalSignature();
                    sigEffectiveness = verifyDigitalSignature.verify(certb, sigBytes, new_hash, annot, sealMap, object);
                    object.put("sigEffectiveness", sigEffectiveness);
                }
            }

            sealObj.put("cert", object);
        }

        return sealObj;
    }

    /**
     * Describes a signature field. Descriptive data comes from a KGPROPERTY stream if present,
     * otherwise from an ISP stream, otherwise the object starts empty. The signature in V is then
     * verified: filter GM.PkiLite by VerifySignatureSM2, any other filter through iText's PKCS7
     * verification by field name.
     */
    private JSONObject parseSig(PdfDictionary annot, PdfReader pdfReader, String documentName) throws IOException, DocumentException, GeneralSecurityException {
        JSONObject sealObj = null;
        PRStream kgProperty = (PRStream) annot.getAsStream(new PdfName("KGPROPERTY"));
        if (kgProperty != null) {//控件
            sealObj = PdfUtils.parseKgProperty(kgProperty);
            sealObj.put("documentName", documentName);
        } else {//SDK
            PRStream isp = (PRStream) annot.getAsStream(new PdfName("ISP"));
            if (isp != null) {
                sealObj = PdfUtils.parseISP(isp);
                sealObj.put("documentName", documentName);
            }
        }

        // With neither stream present, an empty object is still returned so stampType and cert can
        // be added.
        if (sealObj == null) {
            sealObj = new JSONObject();
        }
        sealObj.put("stampType", "1");
        // The field name is used for the PKCS7 lookup and the coverage check. A field without V is
        // not signed, and its signature is not effective.
        String name = annot.getAsString(PdfName.T).toUnicodeString();
        PdfDictionary v = annot.getAsDict(PdfName.V);
        if (v == null) {// 未签名的签名域
            JSONObject certobj = new JSONObject();
            certobj.put("effectiveness", false);
            sealObj.put("cert", certobj);
            return sealObj;
        }
        PdfName filterValue = v.getAsName(PdfName.FILTER);
        boolean res = true;


        JSONObject certobj = null;
        String signDateTime = null;
        if (filterValue.equals(new PdfName("GM.PkiLite"))) {
            VerifySignatureSM2 verifySignatureSM2 = new VerifySignatureSM2(v, null, pdfReader);
            try {
                // A KGErrorSm2VerifyException only marks the signature invalid; the certificate
                // and time are still read from the parsed structure, so the response lists them
                // anyway.
                verifySignatureSM2.verify();
            } catch (KGErrorSm2VerifyException e) {
                res = false;
            }
            SesSignatureStructure signatureInfo = verifySignatureSM2.getSignatureInfo();

            //简单解析证书
            certobj = parseCert(signatureInfo.getCert());

            String timeInfo = signatureInfo.getTimeInfo();
            Date date = null;
            try {
                // The SM2 time is parsed with parseZ2Date and formatted with dateTime, so both
                // branches report signDateTime the same way; a parse failure fails the request.
                date = KGDateUtils.parseZ2Date(timeInfo);
            } catch (ParseException e) {
                throw new RuntimeException("时间转换异常！");
            }
            signDateTime = KGDateUtils.dateTime(date);
        } else {
            PdfPKCS7 pk = pdfReader.getAcroFields().verifySignature(name);
            // res is the result of PdfPKCS7.verify; the certificate summary and the signing date
            // come from the same object.
            res = pk.verify();

            //简单解析证书
            certobj = parseCert(pk.getSigningCertificate().getEncoded());
            signDateTime = KGDateUtils.dateTime(pk.getSignDate().getTime());
        }

        certobj.put("effectiveness", res);
        // Coverage is reported only for valid signatures. appendContent true means the signature
        // does not cover the whole file, so content was added after signing.
        if (res) {
            if (pdfReader.getAcroFields().signatureCoversWholeDocument(name)) {
                certobj.put("appendContent", false);
            } else {
                certobj.put("appendContent", true);
            }
        }

        sealObj.put("cert", certobj);
        sealObj.put("signDateTime", signDateTime);
        return sealObj;
    }

    /**
     * Summarises a DER-encoded X.509 certificate as JSON: version, serial number, the CN of
     * subject and issuer, an algorithm label and the validity dates. The serial is the lowercase
     * hex of its two's-complement bytes, so serial 255 gives bytes 00 FF and "00ff". Throws for
     * public-key algorithms other than the two recognised below.
     */
    private JSONObject parseCert(byte[] encoded) throws IOException {
        JSONObject object = new JSONObject();
        ASN1InputStream aIn = new ASN1InputStream(encoded);
        ASN1Sequence seq = (ASN1Sequence) aIn.readObject();
        aIn.close();
        Certificate certificate = Certificate.getInstance(seq);
        object.put("version", certificate.getVersionNumber());

        // 序列号
        byte[] serialNumber = Hex.encode(certificate.getSerialNumber().getValue().toByteArray());
        object.put("serialNumber", new String(serialNumber));

        // 使用者、颁发者
        String subjectDN = getCN(certificate.getSubject().toString());
        String issuerDN = getCN(certificate.getIssuer().toString());
        object.put("subjectDN", subjectDN);
        object.put("issuerDN", issuerDN);

        //签名算法
        String algorithm = certificate.getSignatureAlgorithm().getAlgorithm().toString();
        // getDigest returns the OID unchanged when it has no name for it, which is how the check
        // below detects that case. An RSA certificate whose signature OID maps to SHA256 yields
        // SHA256withRSA.
        String algName = DigestAlgorithms.getDigest(algorithm);// 未识别的摘要算法按SM3处理
        if (algName.equals(algorithm)) {
            algName = "SM3";
        }
        algorithm = certificate.getSubjectPublicKeyInfo().getAlgorithm().getAlgorithm().toString();
        String sigName = null;
        // The public-key OID decides the second half of the label: the RSA encryption OID gives
        // RSA, and the EC public key OID is labelled SM2 for any EC key.
        if ("1.2.840.113549.1.1.1".equals(algorithm)) {
            sigName = "RSA";
        } else if ("1.2.840.10045.2.1".equals(algorithm)) {
            sigName = "SM2";
        } else {
            throw new RuntimeException("目前不支持签名算法oid：" + algorithm);
        }
        object.put("sigAlg", algName + "with" + sigName);

        // 有效期
        object.put("notBefore", KGDateUtils.dateTime(certificate.getStartDate().getDate()));
        object.put("notAfter", KGDateUtils.dateTime(certificate.getEndDate().getDate()));
        return object;
    }

    /**
     * Returns the text after the first CN=, matched case-insensitively but cut from the original
     * string so the value keeps its case. The value runs to the next comma, or to the next plus
     * sign if no comma follows, or else to the end. For example, "cn=Test Unit,O=Org" gives "Test
     * Unit" and "CN=A+SERIALNUMBER=1" gives "A".
     */
    private String getCN(String dn) {
        String upper = dn.toUpperCase();
        int index = upper.indexOf("CN=");
        int spIndex = upper.indexOf(",", index);
        if (spIndex == -1) {
            spIndex = upper.indexOf("+", index);
        }
        if (spIndex != -1) {
            return dn.substring(index + 3, spIndex);
        } else {
            return dn.substring(index + 3);
        }
    }
}
