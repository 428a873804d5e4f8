/*
 * Stand-in for the maker's reading of a GB/T 38540 SES_Signature in a /GM.PkiLite signature.
 */
package com.almetix.pdf.executes.signature.sm2;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;

public class SesSignatureStructure {

    private final byte[] toSign;

    private final String timeInfo;

    private final byte[] dataHash;

    private final byte[] cert;

    private final byte[] signature;

    /** SES_Signature {TBS_Sign {version, eseal, timeInfo, dataHash, propertyInfo}, cert, signatureAlgID, signature}. */
    public SesSignatureStructure(byte[] der) throws IOException {
        ASN1InputStream in = new ASN1InputStream(der);
        ASN1Sequence sesSignature = (ASN1Sequence) in.readObject();
        in.close();
        ASN1Sequence tbsSign = (ASN1Sequence) sesSignature.getObjectAt(0);
        toSign = tbsSign.getEncoded(ASN1Encoding.DER);
        timeInfo = ((ASN1GeneralizedTime) tbsSign.getObjectAt(2)).getTimeString();
        dataHash = ((DERBitString) tbsSign.getObjectAt(3)).getBytes();
        cert = ((ASN1OctetString) sesSignature.getObjectAt(1)).getOctets();
        signature = ((DERBitString) sesSignature.getObjectAt(3)).getBytes();
    }

    /** The DER of TBS_Sign, which the signature covers. */
    public byte[] getToSign() {
        return toSign;
    }

    public byte[] getDataHash() {
        return dataHash;
    }

    public byte[] getCert() {
        return cert;
    }

    /** The SM2 signature, DER SEQUENCE {r, s}. */
    public byte[] getSignature() {
        return signature;
    }

    /** yyyyMMddHHmmssZ */
    public String getTimeInfo() {
        return timeInfo;
    }
}
