/*
 * Reads a seal's name, picture type, picture bytes and size from fixed positions in its ASN.1
 * structure, labelling it GB when the header version is 4 and GM otherwise.
 */
package com.almetix.pdfviewer.ofd.gm;

import java.io.IOException;
import java.util.Base64;

import org.kg.bouncycastle.asn1.ASN1Integer;
import org.kg.bouncycastle.asn1.ASN1OctetString;
import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.asn1.ASN1String;

/**
 * 解析电子印章
 */
public class SealUtil {

	/**
	 * 解析电子印章（GB/T 38540 版本4，GM/T 0031 版本1至3）：SESeal的印章信息含头、编号、属性、图片
	 */
	public static Seal getSeal(byte[] seal) throws IOException {
		// The positions are fixed: header at 0, property at 2, picture at 3, and inside picture
		// type, data, width, height at 0 to 3; other shapes fail with a cast or index error.
		ASN1Sequence sealInfo = (ASN1Sequence) ASN1Sequence.getInstance(seal).getObjectAt(0);
		ASN1Sequence header = (ASN1Sequence) sealInfo.getObjectAt(0);
		int version = ASN1Integer.getInstance(header.getObjectAt(1)).getValue().intValue();
		ASN1Sequence property = (ASN1Sequence) sealInfo.getObjectAt(2);
		ASN1Sequence picture = (ASN1Sequence) sealInfo.getObjectAt(3);
		return new Seal(((ASN1String) property.getObjectAt(1)).getString(),
				ASN1Integer.getInstance(picture.getObjectAt(2)).getValue().floatValue(),
				ASN1Integer.getInstance(picture.getObjectAt(3)).getValue().floatValue(),
				((ASN1String) picture.getObjectAt(0)).getString(),
				Base64.getEncoder().encodeToString(ASN1OctetString.getInstance(picture.getObjectAt(1)).getOctets()),
				version == 4 ? "GB" : "GM");
	}
}
