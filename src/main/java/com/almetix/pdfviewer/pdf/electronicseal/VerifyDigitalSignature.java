package com.almetix.pdfviewer.pdf.electronicseal;

import com.KGitextpdf.text.pdf.PdfDictionary;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * 验证电子印章中打包的数字签名
 */
public interface VerifyDigitalSignature {

	/**
	 * 验证签名
	 * @param cert 证书
	 * @param sigData 签名数据
	 * @param newDigest 文档摘要
	 * @param annot 印章注释
	 * @param sealMap 印章信息
	 * @param obj 证书信息
	 * @return 签名是否有效
	 */
	boolean verify(byte[] cert, byte[] sigData, String newDigest, PdfDictionary annot, Map<String, String> sealMap, JSONObject obj);

	String esType(PdfDictionary annot, Map<String, String> sealMap);
}
