package com.almetix.pdfviewer.action;

import com.KGitextpdf.text.Image;
import com.KGitextpdf.text.Rectangle;
import com.KGitextpdf.text.pdf.PdfAnnotation;
import com.KGitextpdf.text.pdf.PdfFormField;
import com.KGitextpdf.text.pdf.PdfName;
import com.KGitextpdf.text.pdf.PdfSignatureAppearance;
import com.KGitextpdf.text.pdf.PdfStamper;
import com.KGitextpdf.text.pdf.PdfStream;
import com.KGitextpdf.text.pdf.security.DigestAlgorithms;
import com.KGitextpdf.text.pdf.security.ExternalBlankSignatureContainer;
import com.KGitextpdf.text.pdf.security.MakeSignature;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.almetix.encrypt.KGBase64;
import com.almetix.pdf.KGPdfHummer;
import com.almetix.pdfviewer.PdfActionInter;
import com.almetix.pdfviewer.PdfFileResource;
import com.almetix.pdfviewer.PdfFileResourceManager;
import com.almetix.pdfviewer.pdf.PdfUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.kg.bouncycastle.util.encoders.Hex;

/**
 * 盖章：stampType为0时加盖电子印章，为1时加盖数字签名
 */
public class StampSealAction implements PdfActionInter {

	@Override
	public void execute(HttpServletRequest request, HttpServletResponse response, String action, JSONObject params) throws IOException {
		JSONObject retObj = null;
		if ("1".equals(params.getString("stampType"))) {
			retObj = stampSignature(request, response, action, params);
		} else {
			retObj = stampSeal(request, response, action, params);
		}
		response.getWriter().write(retObj.toJSONString());
	}

	/**
	 * 加盖电子印章
	 */
	private JSONObject stampSeal(HttpServletRequest request, HttpServletResponse response, String action, JSONObject params) throws IOException {
		throw new UnsupportedOperationException();
	}

	/**
	 * 加盖数字签名：空签名写入预存文件，返回待客户端签名的摘要，由reWriteSigData写入签名
	 */
	private JSONObject stampSignature(HttpServletRequest request, HttpServletResponse response, String action, JSONObject params) throws IOException {
		String keySN = params.getString("keySN");
		String pdfPwd = params.getString("pdfPwd");
		JSONObject seal = params.getJSONArray("seals").getJSONObject(0);
		int page = seal.getIntValue("page");

		PdfFileResource pdfFileResource = PdfFileResourceManager.getPdfFileResource();
		pdfFileResource.init(request, response, action, params.getString("documentId"));
		pdfFileResource.setUserId(keySN);

		String fieldName = UUID.randomUUID().toString();
		final byte[][] hash = new byte[1][];
		KGPdfHummer hummer = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			//先加入带ISP的空签名域（签名时新建的域写出后无法再加入ISP）
			in = pdfFileResource.getPdfFileStream();
			ByteArrayOutputStream withField = new ByteArrayOutputStream();
			hummer = PdfUtils.getPdfHummer(pdfFileResource.getPdfFile(), in, withField, pdfPwd);
			PdfStamper stamper = hummer.getPdfStamper();
			float x = seal.getFloatValue("x");
			float y = hummer.getPdfReader().getPageSizeWithRotation(page).getHeight() - seal.getFloatValue("y");
			PdfFormField sigField = PdfFormField.createSignature(stamper.getWriter());
			sigField.setFieldName(fieldName);
			sigField.setWidget(new Rectangle(x, y - seal.getFloatValue("height"), x + seal.getFloatValue("width"), y), null);
			sigField.setFlags(PdfAnnotation.FLAGS_PRINT);
			String isp = "SignatureApp:pdfviewer;SignatureKeySN:" + keySN + ";SignatureUser:" + seal.getString("userName")
					+ ";SignatureUnit:" + seal.getString("unitName") + ";SignatureSN:" + seal.getString("signSN")
					+ ";SignatureName:" + seal.getString("signName");
			PdfStream ispStream = new PdfStream(new KGBase64().encode(isp.getBytes("GBK")).getBytes());
			sigField.put(new PdfName("ISP"), stamper.getWriter().addToBody(ispStream).getIndirectReference());
			stamper.addAnnotation(sigField, page);
			stamper.close();
			hummer.close();

			//再以空签名容器签名该域，得到待签名摘要
			out = pdfFileResource.getSavePdfFileSteam();
			hummer = PdfUtils.getPdfHummerOfSig(null, new ByteArrayInputStream(withField.toByteArray()), out, pdfPwd);
			PdfSignatureAppearance appearance = hummer.getPdfStamper().getSignatureAppearance();
			appearance.setVisibleSignature(fieldName);
			String imgdata = seal.getString("imgdata");
			appearance.setSignatureGraphic(Image.getInstance(new KGBase64().decode(imgdata.substring(imgdata.indexOf(',') + 1))));
			appearance.setRenderingMode(PdfSignatureAppearance.RenderingMode.GRAPHIC);
			MakeSignature.signExternalContainer(appearance, new ExternalBlankSignatureContainer(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED) {
				@Override
				public byte[] sign(InputStream data) throws GeneralSecurityException {
					try {
						hash[0] = DigestAlgorithms.digest(data, "SHA-256", null);
					} catch (IOException e) {
						throw new GeneralSecurityException(e);
					}
					return super.sign(data);
				}
			}, 8192);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		} finally {
			PdfUtils.close(in);
			PdfUtils.close(out);
			if (hummer != null) {
				hummer.close();
			}
		}

		JSONObject sigObj = new JSONObject();
		sigObj.put("sigKeepData", fieldName);
		sigObj.put("hash", Hex.toHexString(hash[0]));
		JSONArray data = new JSONArray();
		data.add(sigObj);
		JSONObject retObj = new JSONObject();
		retObj.put("status", true);
		retObj.put("data", data);
		return retObj;
	}
}
