/*
 * Stand-in for the maker's completion of a key-signed PDF digital signature: builds the PKCS#7
 * from the client's signature and writes it into the prepared field's /Contents.
 */
package com.almetix.pdf;

import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.util.encoders.Hex;

public class DigitalSignatureByKey {

    private String sigKeepData;

    private X509Certificate[] chain;

    private byte[] extSignature;

    /** The name of the signature field that the stamp prepared. */
    public void setSigKeepData(String sigKeepData) {
        this.sigKeepData = sigKeepData;
    }

    public void setChain(X509Certificate[] chain) {
        this.chain = chain;
    }

    /** The hex bytes in reverse order (CryptoAPI gives a signature least significant byte first). */
    public String reversalContents(String hex) {
        StringBuilder builder = new StringBuilder(hex.length());
        for (int i = hex.length(); i > 1; i -= 2) {
            builder.append(hex, i - 2, i);
        }
        return builder.toString();
    }

    /** The client's RSA signature over the digest of the signed byte range. */
    public void setExtSignature(byte[] extSignature) {
        this.extSignature = extSignature;
    }

    /** Writes a SHA-256 PKCS#7 without signed attributes over the field's blank /Contents. */
    public void rewriteContentsPKCS7(String pdfFile, byte[] password) throws Exception {
        PdfReader reader = new PdfReader(pdfFile, password);
        long[] range;
        try {
            range = reader.getAcroFields().getSignatureDictionary(sigKeepData).getAsArray(PdfName.BYTERANGE).asLongArray();
        } finally {
            reader.close();
        }
        byte[] contents = Hex.encode(pkcs7());
        if (contents.length > range[2] - range[1] - 2) {
            throw new IOException("Not enough space for the signature");
        }
        RandomAccessFile file = new RandomAccessFile(pdfFile, "rw");
        try {
            file.seek(range[1] + 1);
            file.write(contents);
        } finally {
            file.close();
        }
    }

    /** SignedData with the chain and one RSA signer (iText's PdfPKCS7 encoder needs a newer BouncyCastle). */
    private byte[] pkcs7() throws Exception {
        AlgorithmIdentifier sha256 = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE);
        ASN1EncodableVector certs = new ASN1EncodableVector();
        for (X509Certificate cert : chain) {
            certs.add(Certificate.getInstance(cert.getEncoded()));
        }
        SignerInfo signerInfo = new SignerInfo(new SignerIdentifier(new IssuerAndSerialNumber(Certificate.getInstance(chain[0].getEncoded()))),
                sha256, (ASN1Set) null, new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
                new DEROctetString(extSignature), (ASN1Set) null);
        SignedData signedData = new SignedData(new DERSet(sha256), new ContentInfo(CMSObjectIdentifiers.data, null),
                new DERSet(certs), null, new DERSet(signerInfo));
        return new ContentInfo(CMSObjectIdentifiers.signedData, signedData).getEncoded(ASN1Encoding.DER);
    }
}
