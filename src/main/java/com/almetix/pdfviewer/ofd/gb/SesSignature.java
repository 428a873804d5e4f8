package com.almetix.pdfviewer.ofd.gb;

import java.io.IOException;

import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.asn1.DERSequence;

/**
 * GB/T 38540 签章数据
 */
public class SesSignature {

	public static DERSequence getToSignData(byte[] eseal, String timeInfo, byte[] dataHash, String propertyInfo) throws IOException {
		throw new UnsupportedOperationException();
	}

	public static DERSequence getSesSignature(ASN1Sequence toSign, byte[] cert, byte[] signature) throws IOException {
		throw new UnsupportedOperationException();
	}
}
