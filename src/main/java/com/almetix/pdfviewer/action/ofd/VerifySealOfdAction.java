/*
 * Verifies the OFD seal at a given page point and returns its details as JSON. execute opens the
 * document, finds the signature folder at (x, y) and passes it to parseSeal. parseSeal decodes the
 * folder's SignedValue.dat ASN.1 structure into seal fields and extracts the signature and
 * certificate. verifySign then checks the SM2 signature, then the certificate's validity window at
 * signing time via cerValid, then the SM3 digest of every file listed in Signature.xml. A failed
 * check yields effectiveness false, not an exception.
 */
package com.almetix.pdfviewer.action.ofd;

import com.alibaba.fastjson.JSONObject;
import com.kgofd.commons.KGCommonUtils;
import com.kgofd.commons.KGDateUtils;
import com.kgofd.encrypt.KGBase64;
import com.kgofd.encrypt.KGSM3Digest;
import com.kgofd.encrypt.SM2;
import com.kgofd.ofd.KGOfdHummer;
import com.kgofd.ofd.utils.KGOfdUtils;
import com.almetix.pdfviewer.Contants;
import com.almetix.pdfviewer.License;
import com.almetix.pdfviewer.PVHttpUtil;
import com.almetix.pdfviewer.PdfActionInter;
import com.almetix.pdfviewer.PdfFileResource;
import com.almetix.pdfviewer.PdfFileResourceManager;
import com.almetix.pdfviewer.ofd.OfdUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.kg.bouncycastle.asn1.ASN1GeneralizedTime;
import org.kg.bouncycastle.asn1.ASN1InputStream;
import org.kg.bouncycastle.asn1.ASN1Integer;
import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.asn1.ASN1String;
import org.kg.bouncycastle.asn1.ASN1UTCTime;
import org.kg.bouncycastle.asn1.DERBitString;
import org.kg.bouncycastle.asn1.DERInteger;
import org.kg.bouncycastle.asn1.DEROctetString;
import org.kg.bouncycastle.asn1.DERSequence;
import org.kg.bouncycastle.asn1.x509.Certificate;
import org.kg.bouncycastle.asn1.x509.X509CertificateStructure;
import org.kg.bouncycastle.util.encoders.Hex;

public class VerifySealOfdAction implements PdfActionInter {
	@Override
	public void execute(HttpServletRequest request, HttpServletResponse response, String action, JSONObject params)
			throws IOException {
		String documentId = params.getString("documentId");
		int page = params.getIntValue("page");
		float x = params.getFloatValue("x");
		float y = params.getFloatValue("y");
		PdfFileResource pdfFileResource = PdfFileResourceManager.getPdfFileResource();
		// The resource is initialised with this request and document id before getPdfFile is read
		// from it.
		pdfFileResource.init(request, response, action, documentId, "1");

		KGOfdHummer hummer = null;
		JSONObject retObj = new JSONObject();
		try {
			hummer = OfdUtils.getOfdHummer(pdfFileResource.getPdfFile(), params.getString("pdfPwd"));
			ZipFile zipFile = hummer.getZipFile();
			// 获取印章文件夹路径
			Map<String, Object> map = OfdUtils.getOfdSignOfXY(zipFile, page, x, y);
			if (map != null) {
				String signPath = (String) map.get("signPath");
				JSONObject sealObj = parseSeal(signPath, zipFile, params);
				sealObj.put("idx", map.get("idx"));
				retObj.put("status", true);
				retObj.put("seal", sealObj);
			} else {
				retObj.put("status", false);
				retObj.put("message", "印章已被删除，请刷新页面重新加载文档！");
			}
		} catch (Exception e) {
			// Any failure, including an unexpected seal layout, is rethrown unchecked, so no JSON
			// body is written in that case.
			throw new RuntimeException(e.getMessage(), e);
		}
		// companyName is added whether or not a seal was found.
		retObj.put("companyName", License.getCompanyName());
		response.getWriter().write(retObj.toJSONString());
	}

	/**
	 * Walks the decoded structure by fixed positions, and the integer at header position 1 picks
	 * between two layouts. A structure that differs makes a cast fail with ClassCastException,
	 * which execute rethrows.
	 */
	private JSONObject parseSeal(String signPath, ZipFile zipFile, JSONObject params)
			throws ZipException, IOException, DocumentException {
		JSONObject sealObj = new JSONObject();
		sealObj.put("signPath", signPath);
		sealObj.put("stampType", "0");

		try {
			FileHeader fileHeader = zipFile.getFileHeader(signPath + "/" + "SignedValue.dat");
			ZipInputStream inputStream = zipFile.getInputStream(fileHeader);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				int len = -1;
				byte[] buff = new byte[1024 * 8];
				// The whole entry is buffered in memory in 8 KB chunks, and the finally block
				// closes the zip stream even if a read fails.
				while ((len = inputStream.read(buff)) != -1) {
					out.write(buff, 0, len);
				}
			} finally {
				if (inputStream != null) {
					inputStream.close();
				}
			}
			ASN1Sequence sequence = DERSequence.getInstance(out.toByteArray());
			// Outer element 0 is the signed content; inside it, position 1 holds the seal and
			// position 2 the signing time.
			ASN1Sequence toSign = (ASN1Sequence) sequence.getObjectAt(0);
			// 一、印章信息
			ASN1Sequence eseal = (ASN1Sequence) toSign.getObjectAt(1);
			// The seal is unwrapped one more level; its element 0 is the header, 1 the seal ID and
			// 2 the property sequence.
			eseal = (ASN1Sequence) eseal.getObjectAt(0);
			ASN1Sequence header = (ASN1Sequence) eseal.getObjectAt(0);
			String sealID = ((ASN1String) eseal.getObjectAt(1)).toString();
			sealObj.put("sealID", sealID);
			DERInteger signType = (DERInteger) header.getObjectAt(1);
			int version = signType.getValue().intValue();
			sealObj.put("signType", version);
			String sealVid = ((ASN1String) header.getObjectAt(2)).getString();
			sealObj.put("sealVid", sealVid);
			// 2、基本信息
			ASN1Sequence property = (ASN1Sequence) eseal.getObjectAt(2);
			BigInteger type = ((ASN1Integer) property.getObjectAt(0)).getValue();
			sealObj.put("type", type.toString());
			String sealName = ((ASN1String) property.getObjectAt(1)).getString();
			sealObj.put("sealName", sealName);
			String date = "";
			// With version 4 the validity dates sit at property positions 5 and 6 as raw
			// GeneralizedTime strings. Otherwise they sit at 4 and 5 as UTCTime, formatted by
			// KGDateUtils.date, so the format of validStart depends on the layout.
			if (version == 4) {
				date = ((ASN1GeneralizedTime) property.getObjectAt(5)).getTimeString();
				sealObj.put("validStart", date);
				date = ((ASN1GeneralizedTime) property.getObjectAt(6)).getTimeString();
				sealObj.put("validEnd", date);
			} else {
				Date date0 = ((ASN1UTCTime) property.getObjectAt(4)).getAdjustedDate();
				String validStart = KGDateUtils.date(date0);
				sealObj.put("validStart", validStart);
				date0 = ((ASN1UTCTime) property.getObjectAt(5)).getAdjustedDate();
				String validEnd = KGDateUtils.date(date0);
				sealObj.put("validEnd", validEnd);
			}
			// 签章值
			byte[] signData = null;
			byte[] certData = null;
			String signDate = "";
			// The DER encoding of the whole signed-content sequence is the message that the SM2
			// check verifies.
			byte[] toSignData = toSign.getEncoded();
			if (version == 4) {
				// The optional remote check sends the entire structure Base64-encoded; any code
				// other than "0" aborts with an exception rather than a false result.
				if (Contants.CHECK_SEAL_STATS) {// 检测印章状态
					PVHttpUtil pvHttpUtil = new PVHttpUtil();
					KGBase64 base64 = new KGBase64();
					Map<String, Object> map = pvHttpUtil.checkSealStats(Contants.URL,
							base64.encode(sequence.getEncoded()));
					if (!"0".equals(map.get("code"))) {
						throw new RuntimeException("验证印章状态有效性失败：" + map.get("message"));
					}
				}
				// In this layout the signature is at outer position 3 and the certificate at outer
				// position 1, and the signature is always converted to 64 bytes.
				signData = ((DERBitString) sequence.getObjectAt(3)).getBytes();
				// 签章时间
				signDate = ((ASN1GeneralizedTime) toSign.getObjectAt(2)).getTimeString();
				certData = ((DEROctetString) sequence.getObjectAt(1)).getOctets();
				signData = OfdUtils.sigDataAns1To64bit(signData);
			} else {
				// In the other layout the signature is at outer position 1 and the certificate at
				// signed-content position 5. The signing time is the bit string's bytes decoded
				// with the platform charset, and the signature is converted only when it is not
				// already 64 bytes.
				signData = ((DERBitString) sequence.getObjectAt(1)).getBytes();
				// 签章时间
				signDate = new String(((DERBitString) toSign.getObjectAt(2)).getBytes());
				if (signData.length != 64) {
					signData = OfdUtils.sigDataAns1To64bit(signData);
				}
				certData = ((DEROctetString) toSign.getObjectAt(5)).getOctets();
			}

			sealObj.put("signDate", signDate);
			// 验签证书
			ASN1Sequence certSeq = ASN1Sequence.getInstance(certData);
			X509CertificateStructure cert = X509CertificateStructure.getInstance(certSeq);
			// 印章用户名
			String userName = cert.getIssuer().toString();
			int idx = userName.indexOf(",");
			if (idx == -1) {
				idx = userName.length();
			}
			userName = userName.substring(userName.indexOf("=") + 1, idx);
			sealObj.put("userName", userName);
			// 验签
			boolean effectiveness = verifySign(signPath, zipFile, toSignData, signData, cert, signDate);
			sealObj.put("effectiveness", effectiveness);
			// 解析证书
			JSONObject cer = parseCert(certData);
			cer.put("sigEffectiveness", effectiveness);
			sealObj.put("cert", cer);
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
		return sealObj;
	}

	/**
	 * 验证安全签名
	 */
	public boolean verifySign(String signPath, ZipFile zipFile, byte[] toSignData, byte[] signData,
			X509CertificateStructure certificateStructure, String signDate)
			throws ZipException, DocumentException, IOException {
		// Byte 0 of the key bit string is skipped, and the next 64 bytes are taken as the public
		// key; a key shorter than 65 bytes makes arraycopy throw IndexOutOfBoundsException.
		byte[] puk = certificateStructure.getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
		byte[] pk = new byte[64];
		System.arraycopy(puk, 1, pk, 0, pk.length);
		SM2 sm2 = new SM2(true);
		// 验证签名
		boolean result = sm2.Verify(toSignData, signData, pk);
		if (result == false)
			return false;
		if (cerValid(signDate, certificateStructure) == false)
			return false;
		// 二、检查文件摘要
		Document signatureDocument = KGOfdUtils.getDocument(zipFile, signPath + "/" + "Signature.xml");
		// The entry name of Signature.xml is the base against which relative FileRef values are
		// resolved.
		String signaturePath = zipFile.getFileHeader(signPath + "/" + "Signature.xml").getFileName();
		Element referencesEle = (Element) signatureDocument
				.selectSingleNode("/ofd:Signature/ofd:SignedInfo/ofd:References");
		String checkMethod = referencesEle.attributeValue("CheckMethod");
		List<Node> referenceNodes = signatureDocument
				.selectNodes("/ofd:Signature/ofd:SignedInfo/ofd:References/ofd:Reference");
		FileHeader fileHeader = null;
		byte[] digestData = null;
		ZipInputStream zis = null;
		for (int j = 0; j < referenceNodes.size(); j++) {
			Element referenceEle = (Element) referenceNodes.get(j);
			String fileRef = referenceEle.attributeValue("FileRef");
			// "OFD.xml" is looked up as is, while every other reference is converted relative to
			// the Signature.xml location.
			if (!fileRef.equals("OFD.xml")) {
				fileRef = KGCommonUtils.converPath(fileRef, signaturePath);
			}
			// CheckMethod is read once from References and applies to every Reference; any other
			// value makes the result false, and an empty reference list returns true.
			if (checkMethod.equals("1.2.156.10197.1.401")) {// 国密摘要
				KGBase64 base64 = new KGBase64();
				fileHeader = zipFile.getFileHeader(fileRef);
				zis = zipFile.getInputStream(fileHeader);
                digestData = KGSM3Digest.getSm3Digest(zis);
				zis.close();
				// The entry's SM3 digest is Base64-encoded and compared with the trimmed
				// CheckValue text, and the first mismatch ends the loop with false.
				String code = base64.encode(digestData);
				String checkValue = referenceEle.element("CheckValue").getTextTrim();
				if (!code.equals(checkValue)) {
					return false;
				}
			} else {// 不支持的摘要方法，无法检查文件摘要
				return false;
			}
		}
		return true;
	}

	/**
	 * 解析证书
	 */
	private JSONObject parseCert(byte[] data) throws IOException {
		JSONObject object = new JSONObject();
		ASN1InputStream asn1In = new ASN1InputStream(data);
		ASN1Sequence seq = (ASN1Sequence) asn1In.readObject();
		asn1In.close();
		Certificate certificate = Certificate.getInstance(seq);
		object.put("version", certificate.getVersionNumber());
		// Hex of the two's-complement bytes, so a serial with its top bit set gains a leading zero
		// byte: 128 gives bytes 00 80 and the string "0080".
		byte[] serialNumber = Hex.encode(certificate.getSerialNumber().getValue().toByteArray());
		object.put("serialNumber", new String(serialNumber));
		// 可辨别名
		String subjectDN = getCN(certificate.getSubject().toString());
		String issuerDN = getCN(certificate.getIssuer().toString());
		object.put("subjectDN", subjectDN);
		object.put("issuerDN", issuerDN);
		// The signature algorithm is stored as its dotted OID string.
		object.put("sigAlg", certificate.getSignatureAlgorithm().getAlgorithm().getId());
		object.put("notBefore", KGDateUtils.dateTime(certificate.getStartDate().getDate()));
		object.put("notAfter", KGDateUtils.dateTime(certificate.getEndDate().getDate()));
		return object;
	}

	/**
	 * Searches an upper-cased copy so "cn=" also matches, but cuts from the original dn to keep
	 * its case. The value ends at the first ',' after CN=, or else at the first '+', or else at
	 * the end. When no CN= exists, index is -1 and the cut starts at position 2.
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

	/**
	 * 证书有效性验证
	 */
	public boolean cerValid(String signDateStr, X509CertificateStructure certificateStructure) {
		// Dates are compared as digit runs. A sign time of 13 characters or fewer gives 12 digits,
		// matched against the certificate time string from position 2 to 14. A longer one gives 14
		// digits, matched from position 0 to 14. Non-digits inside the cut throw
		// NumberFormatException.
		long signDate = Long.parseLong(signDateStr.substring(0, 12));
		long startDate = Long.parseLong(certificateStructure.getStartDate().getTime().substring(2, 14));
		long endDate = Long.parseLong(certificateStructure.getEndDate().getTime().substring(2, 14));
		if (signDateStr.length() > 13) {
			signDate = Long.parseLong(signDateStr.substring(0, 14));
			startDate = Long.parseLong(certificateStructure.getStartDate().getTime().substring(0, 14));
			endDate = Long.parseLong(certificateStructure.getEndDate().getTime().substring(0, 14));
		}
		// Both bounds are inclusive, so signing exactly at notBefore or notAfter passes.
		if (startDate <= signDate && endDate >= signDate) {
			return true;
		} else {
			return false;
		}
	}
}
