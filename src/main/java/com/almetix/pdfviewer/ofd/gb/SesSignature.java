/*
 * Builds the two DER sequences of a signature: the to-be-signed structure, and the final structure
 * that wraps it with the signer certificate, an algorithm identifier and the signature value. The
 * fields are positional, so their order in each vector must not change.
 */
package com.almetix.pdfviewer.ofd.gb;

import java.io.IOException;

import org.kg.bouncycastle.asn1.ASN1EncodableVector;
import org.kg.bouncycastle.asn1.ASN1Integer;
import org.kg.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.kg.bouncycastle.asn1.ASN1Primitive;
import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.asn1.DERBitString;
import org.kg.bouncycastle.asn1.DERGeneralizedTime;
import org.kg.bouncycastle.asn1.DERIA5String;
import org.kg.bouncycastle.asn1.DEROctetString;
import org.kg.bouncycastle.asn1.DERSequence;

/**
 * GB/T 38540 签章数据
 */
public class SesSignature {

	/**
	 * 待签名数据TBS_Sign
	 */
	public static DERSequence getToSignData(byte[] eseal, String timeInfo, byte[] dataHash, String propertyInfo) throws IOException {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new ASN1Integer(4));
		// eseal must already be DER-encoded; it is parsed and embedded as a structure, and bytes
		// that cannot be parsed make fromByteArray throw IOException.
		v.add(ASN1Primitive.fromByteArray(eseal));
		v.add(new DERGeneralizedTime(timeInfo));
		v.add(new DERBitString(dataHash));
		v.add(new DERIA5String(propertyInfo));
		return new DERSequence(v);
	}

	/**
	 * 签章数据SES_Signature，签名算法SM2
	 */
	public static DERSequence getSesSignature(ASN1Sequence toSign, byte[] cert, byte[] signature) throws IOException {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(toSign);
		v.add(new DEROctetString(cert));
		v.add(new ASN1ObjectIdentifier("1.2.156.10197.1.501"));
		v.add(new DERBitString(signature));
		return new DERSequence(v);
	}
}
