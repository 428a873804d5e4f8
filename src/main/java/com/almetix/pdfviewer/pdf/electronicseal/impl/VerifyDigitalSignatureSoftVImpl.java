/*
 * Verifies a seal signature mainly with SM2, in one of three formats chosen from the Base64 text
 * in sigData and the annotation's ESType entry. These are a CMS signature checked with an X.509
 * certificate; a GB seal whose signed content, certificate and signature value all sit inside the
 * data; or a bare signature checked against newDigest with the caller's certificate. The static
 * helpers turn a certificate into a 64-byte public key and an ASN.1 signature into the 64-byte
 * form that is passed to SM2.Verify.
 */
package com.almetix.pdfviewer.pdf.electronicseal.impl;

import com.KGitextpdf.text.pdf.PdfDictionary;
import com.KGitextpdf.text.pdf.PdfName;
import com.KGitextpdf.text.pdf.security.PdfPKCS7;
import com.alibaba.fastjson.JSONObject;
import com.kgofd.encrypt.SM2;
import com.almetix.encrypt.KGBase64;
import com.almetix.encrypt.KGSignature;
import com.almetix.pdf.executes.customize.DisposeSigndataToClient;
import com.almetix.pdfviewer.Contants;
import com.almetix.pdfviewer.PVHttpUtil;
import com.almetix.pdfviewer.pdf.electronicseal.VerifyDigitalSignature;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Map;

import org.kg.bouncycastle.cms.CMSSignedData;
import org.kg.bouncycastle.cms.SignerInformation;

import org.kg.bouncycastle.asn1.ASN1Integer;
import org.kg.bouncycastle.asn1.ASN1Primitive;
import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.asn1.DERBitString;
import org.kg.bouncycastle.asn1.DEROctetString;
import org.kg.bouncycastle.asn1.DERSequence;
import org.kg.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.kg.bouncycastle.asn1.x509.TBSCertificateStructure;

/**
 * 验证印章有效性
 * 使用内部密码软服验证
 *
 */
public class VerifyDigitalSignatureSoftVImpl implements VerifyDigitalSignature{

	/**
	 * 将ASN.1编码的签名值转换为64字节的签名
	 * @param signData
	 * @return
	 * @throws IOException
	 */
	private static byte[] sigDataAns1To64bit(byte[] signData) throws IOException
	{
		// The input is a DER sequence of two integers; each is written right-aligned into one
		// 32-byte half of the result.
		ASN1Sequence sequense = ASN1Sequence.getInstance(signData);
		ASN1Integer ans1Int0 = (ASN1Integer) sequense.getObjectAt(0);
		ASN1Integer ans1Int1 = (ASN1Integer) sequense.getObjectAt(1);
		
		byte sig1[] = ans1Int0.getValue().toByteArray();
		byte sig2[] = ans1Int1.getValue().toByteArray();

		byte buff[] = new byte[64];
		

		// BigInteger.toByteArray is minimal two's complement, so a value may be shorter than 32
		// bytes, or 33 with a leading zero sign byte. Example: 31 bytes land at offsets 1 to 31
		// with offset 0 left zero; 33 bytes are copied from index 1.
		if (sig1.length < 32)
		{
			int dest = 32 - sig1.length;
			System.arraycopy(sig1, 0, buff, dest, sig1.length);

		} else
		{
			int srcPos = sig1.length == 32 ? 0 : sig1.length - 32;
			System.arraycopy(sig1, srcPos, buff, 0, 32);

		}

		// The same rule places the second integer in bytes 32 to 63.
		if (sig2.length < 32)
		{
			int dest = 64 - sig2.length;
			System.arraycopy(sig2, 0, buff, dest, sig2.length);

		} else
		{
			int srcPos = sig2.length == 32 ? 0 : sig2.length - 32;
			System.arraycopy(sig2, srcPos, buff, 32, 32);
		}

		return buff;
	}

	/**
	 * 从证书对象获取公钥
	 * 
	 * @param tbsCert
	 * @return
	 */
	public static byte[] getPubkey(TBSCertificateStructure tbsCert)
	{

		SubjectPublicKeyInfo subPublicKeyInfo = tbsCert.getSubjectPublicKeyInfo();

		// The first byte of the key bit string is dropped and the next 64 kept; a key shorter than
		// 65 bytes makes arraycopy throw.
		byte pubkey[] = subPublicKeyInfo.getPublicKeyData().getBytes();
		byte pk[] = new byte[64];
		System.arraycopy(pubkey, 1, pk, 0, 64);
		return pk;
	}

	/**
	 * 从证书的二进制数据中获得证书信息 TBSCertificateStructure
	 * @param cert
	 * @return
	 */
	public static TBSCertificateStructure getTbsCert(byte cert[]) throws IOException
	{
		// The certificate's outer DER sequence holds the to-be-signed part as element 0, which
		// carries the subject public key.
		ASN1Sequence certSeq = (ASN1Sequence) ASN1Primitive.fromByteArray(cert);

		TBSCertificateStructure tbsCert = TBSCertificateStructure.getInstance(certSeq.getObjectAt(0));
		return tbsCert;
	}
	
	@Override
	public boolean verify(byte[] cert, byte[] sigData, String newDigest,PdfDictionary annot, Map<String, String> sealMap, JSONObject obj) {
		
		try {
			boolean sigEffectiveness=false;	
			String sigDataBase64 = new String(sigData);
		    KGBase64 base64 = new KGBase64();
			// sigData is Base64 text, decoded again at each use. A first decoded byte of 48 with
			// no ESType selects the CMS path; a GB ESType goes to the next branch, and everything
			// else to the last.
			if(base64.decode(sigDataBase64)[0] == 48 && annot.getAsString(new PdfName("ESType")) == null){
				PdfPKCS7 pdfPKCS7 = new PdfPKCS7(base64.decode(sigDataBase64), new PdfName("KG"), "KGBC");
				byte extSignature[] = ((SignerInformation) new CMSSignedData(base64.decode(sigDataBase64)).getSignerInfos().getSigners().iterator().next()).getSignature();
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				X509Certificate oCert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(cert));
				// As in VerifyDigitalSignatureImpl, the first signer's signature is checked
				// against the newDigest bytes with the caller's certificate.
				sigEffectiveness = KGSignature.verify(oCert, extSignature,newDigest.getBytes(), pdfPKCS7.getDigestAlgorithm());
			}
			else if(annot.getAsString(new PdfName("ESType")) != null && "GB".equals(annot.getAsString(new PdfName("ESType")).toString())){
				/* 优先验证印章状态 */
				if(Contants.CHECK_SEAL_STATS){//GM印章验证印章状态有效性
					PVHttpUtil pvHttpUtil = new PVHttpUtil();
					Map<String, Object> map = pvHttpUtil.checkSealStats(Contants.URL, sigDataBase64);
					if(!"0".equals(map.get("code"))){
						throw new RuntimeException("验证印章状态有效性失败："+map.get("message"));
					}
				}
				/* 开始验签 */
				ASN1Sequence sequence = DERSequence.getInstance(base64.decode(sigDataBase64));
				ASN1Sequence toSign = (ASN1Sequence)sequence.getObjectAt(0);
				DEROctetString certOct = (DEROctetString)sequence.getObjectAt(1);
				DERBitString signVal = (DERBitString)sequence.getObjectAt(3);
				sigEffectiveness = sm2Verify(toSign.getEncoded(), certOct.getOctets(), sigDataAns1To64bit(signVal.getBytes()));
				
				/* 验证hash结果 */
				if(sigEffectiveness){
					MessageDigest messageDigest = MessageDigest.getInstance("SM3","KGBC");
					messageDigest.update(newDigest.getBytes());
					byte[] newSM3Hash = messageDigest.digest();
					DERBitString sm3hash = (DERBitString)toSign.getObjectAt(3);
					byte[] sm3data = sm3hash.getBytes();
					if(!Arrays.equals(sm3data, newSM3Hash)){//hash不一致则验证不通过
						sigEffectiveness = false;
					}
				}
			}else{
				// The signature is extracted from the text and converted from ASN.1 unless it is
				// already 64 raw bytes, then checked against newDigest's UTF-8 bytes with the
				// caller's certificate.
				byte[] signbyte = DisposeSigndataToClient.dismantleSigndata(sigDataBase64.getBytes());//拆解签名数据
				if(signbyte.length != 64){
					signbyte =  sigDataAns1To64bit(signbyte);
				}
				sigEffectiveness = sm2Verify(newDigest.getBytes("UTF-8"), cert, signbyte);
			}
			return sigEffectiveness;
		} catch (Exception e) {
			throw new RuntimeException(e);
		} 
	}

	/**
	 * Always returns null, as in VerifyDigitalSignatureImpl.
	 */
	@Override
	public String esType(PdfDictionary annot, Map<String, String> sealMap) {
		return null;
	}
	
	/**
	 * 验证电子印章签名值
	 * @param msg msg
	 * @param cert 证书
	 * @param signedData 64字节的签名值
	 * @return 
	 */
	private boolean sm2Verify(byte[] msg,byte[] cert, byte[] signedData) throws IOException{
		// The certificate is parsed on every call; its 64-byte public key, msg and the 64-byte
		// signature go to SM2.Verify, whose result is returned unchanged.
		TBSCertificateStructure tbsCert = getTbsCert(cert);
		byte pk[] = getPubkey(tbsCert);
		SM2 sm2 = new SM2(true);
		return sm2.Verify(msg, signedData, pk);
	}

}
