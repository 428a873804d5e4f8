/*
 * Signing callback for the GB signature flow, holding the electronic seal bytes given at
 * construction. For each call, sign builds the SES to-sign structure from the seal, the current
 * UTC time and the supplied digest. It returns that structure's DER encoding and keeps a copy for
 * getToSignData.
 */
package com.almetix.pdfviewer.action.ofd;

import com.kgofd.ofd.signinter.SignatureInterByGB;
import com.almetix.pdfviewer.ofd.gb.SesSignature;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.kg.bouncycastle.asn1.DERSequence;

public class OfdDigitalSignature extends SignatureInterByGB {

	private byte[] eseal;

	/**
	 * Overwritten by each sign call; it stays null until sign has run once.
	 */
	private byte[] toSignData;

	public OfdDigitalSignature(byte[] eseal) {
		this.eseal = eseal;
	}

	@Override
	public byte[] sign(byte[] HashdigestValue,Map<String, Object> map) {
		// The time is formatted in UTC as fourteen digits (year through second), and "Z" is
		// appended, as in 20XXMMDDhhmmssZ.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		String date = simpleDateFormat.format(new Date());
		try {
			// The map's xmlPath entry is passed through as the property info for the to-sign
			// structure.
			String propertyInfo = (String)map.get("xmlPath");
			DERSequence toSign = SesSignature.getToSignData(eseal, date + "Z", HashdigestValue,propertyInfo);
			toSignData = toSign.getEncoded();
			return toSignData;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	public byte[] getToSignData() {
		return toSignData;
	}

}
