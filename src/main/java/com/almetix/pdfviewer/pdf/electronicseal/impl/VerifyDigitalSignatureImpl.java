/*
 * Checks a seal's digital signature over newDigest in one of two ways, chosen by
 * Contants.SERVER_SIG_P1. The local way verifies the first CMS signer's signature with the
 * supplied X.509 certificate; the remote way posts a VERIFYSIGNATURE request through
 * PdfUtils.sendPacktToServer and counts an empty error as success. Any exception is rethrown as a
 * RuntimeException, and esType always returns null.
 */
package com.almetix.pdfviewer.pdf.electronicseal.impl;

import com.KGitextpdf.text.pdf.PdfDictionary;
import com.KGitextpdf.text.pdf.PdfName;
import com.KGitextpdf.text.pdf.security.PdfPKCS7;
import com.alibaba.fastjson.JSONObject;
import com.almetix.encrypt.KGBase64;
import com.almetix.encrypt.KGSignature;
import com.almetix.kgcore.IMsgServer;
import com.almetix.pdfviewer.Contants;
import com.almetix.pdfviewer.pdf.PdfUtils;
import com.almetix.pdfviewer.pdf.electronicseal.VerifyDigitalSignature;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Map;

import org.kg.bouncycastle.cms.CMSSignedData;
import org.kg.bouncycastle.cms.SignerInformation;

public class VerifyDigitalSignatureImpl implements VerifyDigitalSignature{

	@Override
	public boolean verify(byte[] cert, byte[] sigData, String newDigest,PdfDictionary annot, Map<String, String> sealMap, JSONObject obj) {
		 try {
			KGBase64 base64 = new KGBase64();
			boolean sigEffectiveness=false;
			if(Contants.SERVER_SIG_P1){	            	 
				PdfPKCS7 pdfPKCS7 = new PdfPKCS7(sigData, new PdfName("KG"), "KGBC");
				// Only the first signer is checked. Its raw signature is verified against the
				// newDigest bytes with the caller's certificate, using the digest algorithm
				// PdfPKCS7 reads from sigData.
				byte extSignature[] = ((SignerInformation) new CMSSignedData(sigData).getSignerInfos().getSigners().iterator().next()).getSignature();
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
	   			X509Certificate oCert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(cert));
	   			sigEffectiveness = KGSignature.verify(oCert, extSignature,newDigest.getBytes(), pdfPKCS7.getDigestAlgorithm());
			}else{
				IMsgServer msgServer = new IMsgServer();
				msgServer.SetMsgByName("OPTION","VERIFYSIGNATURE");
				// The original text is GBK-encoded before Base64, while the signed data and the
				// certificate are Base64-encoded as they are.
				msgServer.SetMsgByName("CERTTEXT", base64.encode(newDigest.getBytes("GBK")));// 签名原文
				msgServer.SetMsgByName("SIGNEDDATA", base64.encode(sigData));// 签名数据BASE64编码
				msgServer.SetMsgByName("CERTCONTEXT", base64.encode(cert));// 签名证书
				PdfUtils.sendPacktToServer(Contants.URL, msgServer);//向服务器发送请求
				
				
				// sendPacktToServer has replaced the request with the server's reply, so getError
				// reads the server's answer.
				String error = msgServer.getError();
				if(error!=null && error.length()>0){
					sigEffectiveness=false;//服务器返回错误时验证不通过
				}else{
					sigEffectiveness=true;
				}
			}
			return sigEffectiveness;
		 } catch (Exception e) {
			throw new RuntimeException(e);
		 }
	}

	@Override
	public String esType(PdfDictionary annot, Map<String, String> sealMap) {
		return null;
	}

}
