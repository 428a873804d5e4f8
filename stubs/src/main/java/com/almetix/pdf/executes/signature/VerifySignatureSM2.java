/*
 * Stand-in for the maker's check of a /GM.PkiLite PDF signature: /Contents holds a GB/T 38540
 * SES_Signature whose dataHash is the SM3 digest of the signed byte range.
 */
package com.almetix.pdf.executes.signature;

import com.almetix.exception.KGErrorSm2VerifyException;
import com.almetix.pdf.executes.signature.sm2.SesSignatureStructure;
import com.itextpdf.text.io.RASInputStream;
import com.itextpdf.text.io.RandomAccessSourceFactory;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.kgofd.encrypt.KGSM3Digest;
import com.kgofd.encrypt.SM2;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.Certificate;

public class VerifySignatureSM2 {

    private final PdfReader reader;

    private final long[] range;

    private final SesSignatureStructure signatureInfo;

    /** v: the signature dictionary; provider is not used. */
    public VerifySignatureSM2(PdfDictionary v, String provider, PdfReader reader) throws IOException {
        this.reader = reader;
        this.range = v.getAsArray(PdfName.BYTERANGE).asLongArray();
        this.signatureInfo = new SesSignatureStructure(v.getAsString(PdfName.CONTENTS).getOriginalBytes());
    }

    public void verify() throws KGErrorSm2VerifyException, IOException {
        byte[] hash = KGSM3Digest.getSm3Digest(new RASInputStream(new RandomAccessSourceFactory().createRanged(reader.getSafeFile().createSourceView(), range)));
        if (!Arrays.equals(hash, signatureInfo.getDataHash())) {
            throw new KGErrorSm2VerifyException("The document does not match the signed hash");
        }
        ASN1Sequence rs = ASN1Sequence.getInstance(signatureInfo.getSignature());
        byte[] sig = new byte[64];
        to32(((ASN1Integer) rs.getObjectAt(0)).getValue(), sig, 0);
        to32(((ASN1Integer) rs.getObjectAt(1)).getValue(), sig, 32);
        byte[] point = Certificate.getInstance(signatureInfo.getCert()).getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
        if (!new SM2(true).Verify(signatureInfo.getToSign(), sig, Arrays.copyOfRange(point, 1, 65))) {
            throw new KGErrorSm2VerifyException("The SM2 signature does not hold");
        }
    }

    public SesSignatureStructure getSignatureInfo() {
        return signatureInfo;
    }

    private static void to32(BigInteger v, byte[] out, int off) {
        byte[] b = v.toByteArray();
        int len = Math.min(b.length, 32);
        System.arraycopy(b, b.length - len, out, off + 32 - len, len);
    }
}
