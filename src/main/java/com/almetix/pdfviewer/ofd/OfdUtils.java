/*
 * Opens OFD packages, finds the signature covering a point on a page by reading each signature's
 * stamp annotation boundary, and converts signature values between 64-byte r||s form and a DER
 * SEQUENCE of two INTEGERs.
 */
package com.almetix.pdfviewer.ofd;

import com.kgofd.commons.KGCommonUtils;
import com.kgofd.ofd.KGOfdHummer;
import com.kgofd.ofd.utils.KGOfdUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.kg.bouncycastle.asn1.ASN1EncodableVector;
import org.kg.bouncycastle.asn1.ASN1Integer;
import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.asn1.DERSequence;

/**
 * OFD文档工具
 */
public class OfdUtils {

	/**
	 * 打开OFD文档，只读
	 */
	public static KGOfdHummer getOfdHummer(String fileName, String pwd) throws ZipException {
		return new KGOfdHummer(fileName);
	}

	/**
	 * 将OFD文档复制到outFile后打开，修改写入outFile
	 */
	public static KGOfdHummer getOfdHummer(String fileName, String pwd, String outFile) throws IOException, ZipException {
		Files.copy(Paths.get(fileName), Paths.get(outFile), StandardCopyOption.REPLACE_EXISTING);
		return new KGOfdHummer(outFile);
	}

	/**
	 * 页面page上x、y（毫米）处的签章：signPath签章目录，idx签章ID，maxIdx最大签章ID；没有时返回null
	 */
	public static Map<String, Object> getOfdSignOfXY(ZipFile zipFile, int page, float x, float y)
			throws IOException, ZipException, DocumentException {
		String signsPath = KGOfdUtils.getSignaturesPath(zipFile);
		if (signsPath == null) {
			return null;
		}
		String pageId = KGOfdUtils.getPageId(zipFile, page);
		Document signs = KGOfdUtils.getDocument(zipFile, signsPath);
		Map<String, Object> map = null;
		int maxIdx = 0;
		// Every signature counts toward maxIdx even when it is on another page; if several
		// boundaries contain the point, the last one listed wins.
		for (Element sign : signs.getRootElement().elements("Signature")) {
			maxIdx = Math.max(maxIdx, Integer.parseInt(sign.attributeValue("ID")));
			String path = KGCommonUtils.converPath(sign.attributeValue("BaseLoc"), signsPath);
			Element annot = (Element) KGOfdUtils.getDocument(zipFile, path)
					.selectSingleNode("/ofd:Signature/ofd:SignedInfo/ofd:StampAnnot");
			if (annot == null || !pageId.equals(annot.attributeValue("PageRef"))) {
				continue;
			}
			// Boundary holds x, y, width, height: with "10 20 40 40" the point 30, 50 matches,
			// since 10 <= 30 <= 50 and 20 <= 50 <= 60, edges included.
			String[] box = annot.attributeValue("Boundary").trim().split("\\s+");
			float bx = Float.parseFloat(box[0]);
			float by = Float.parseFloat(box[1]);
			if (x >= bx && y >= by && x <= bx + Float.parseFloat(box[2]) && y <= by + Float.parseFloat(box[3])) {
				map = new HashMap<String, Object>();
				// Directory part of the signature file path, without the trailing slash.
				map.put("signPath", path.substring(0, path.lastIndexOf('/')));
				map.put("idx", sign.attributeValue("ID"));
			}
		}
		if (map != null) {
			// maxIdx is added only on a match, so null still means no signature at the point.
			map.put("maxIdx", maxIdx);
		}
		return map;
	}

	/**
	 * 64字节r||s签名值转为DER编码，DER编码原样返回
	 */
	public static byte[] sigData64bit2Ans1(byte[] signData) throws IOException {
		if (signData.length != 64) {
			// Any length other than 64 is returned unchanged, on the assumption that it is already
			// DER.
			return signData;
		}
		ASN1EncodableVector v = new ASN1EncodableVector();
		// Signum 1 reads each half as unsigned, so a first byte of 0x80 or more does not make r or
		// s negative.
		v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(signData, 0, 32))));
		v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(signData, 32, 64))));
		return new DERSequence(v).getEncoded();
	}

	/**
	 * DER编码签名值转为64字节r||s
	 */
	public static byte[] sigDataAns1To64bit(byte[] signData) throws IOException {
		ASN1Sequence seq = ASN1Sequence.getInstance(signData);
		byte[] out = new byte[64];
		for (int i = 0; i < 2; i++) {
			byte[] b = ASN1Integer.getInstance(seq.getObjectAt(i)).getValue().toByteArray();
			int len = Math.min(b.length, 32);
			// toByteArray may give 33 bytes with a leading zero sign byte, or fewer than 32. At
			// most the last 32 are right-aligned, so a 33-byte r fills out[0..31] from its bytes 1
			// to 32, and a 31-byte s fills out[33..63], leaving out[32] zero.
			System.arraycopy(b, b.length - len, out, i * 32 + 32 - len, len);
		}
		return out;
	}
}
