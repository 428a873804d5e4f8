package com.almetix.pdfviewer.action;

import com.KGitextpdf.text.Rectangle;
import com.KGitextpdf.text.pdf.PdfIndirectReference;
import com.KGitextpdf.text.pdf.PdfReader;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.almetix.encrypt.KGBase64;
import com.almetix.kgcore.IMsgServer;
import com.almetix.pdf.KGPdfHummer;
import com.almetix.pdf.executes.electronicseal.ElectronicSeal;
import com.almetix.pdf.executes.electronicseal.KGDefaultMessageDigest;
import com.almetix.pdf.executes.electronicseal.KGMessageDigest;
import com.almetix.pdf.utils.HashPDFDoc10;
import com.almetix.pdfviewer.Contants;
import com.almetix.pdfviewer.PdfActionInter;
import com.almetix.pdfviewer.PdfFileResource;
import com.almetix.pdfviewer.PdfFileResourceManager;
import com.almetix.pdfviewer.pdf.PdfUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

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
		String documentId = params.getString("documentId");
		String certOrigin = params.getString("certOrigin");
		String keySN = params.getString("keySN");
		JSONArray seals = params.getJSONArray("seals");

		PdfFileResource pdfFileResource = PdfFileResourceManager.getPdfFileResource();
		pdfFileResource.init(request, response, action, documentId);
		pdfFileResource.setUserId(keySN);

		KGPdfHummer hummer = null;
		InputStream in = null;
		OutputStream out = null;
		JSONObject retObj = new JSONObject();
		try {
			in = pdfFileResource.getPdfFileStream();
			out = pdfFileResource.getSavePdfFileSteam();
			hummer = PdfUtils.getPdfHummer(pdfFileResource.getPdfFile(), in, out, params.getString("pdfPwd"));
			PdfReader pdfReader = hummer.getPdfReader();
			KGMessageDigest messageDigest = Contants.MESSAGE_DIGEST_CLASS == null ? new KGDefaultMessageDigest()
					: (KGMessageDigest) Contants.MESSAGE_DIGEST_CLASS.newInstance();
			//文档摘要，即签名原文
			String hash = HashPDFDoc10.getHash(pdfReader, messageDigest, false, new LinkedHashMap<Integer, PdfIndirectReference>());

			KGBase64 base64 = new KGBase64();
			IMsgServer msgServer = null;
			if ("0".equals(certOrigin)) {//签章服务器签名
				msgServer = new IMsgServer();
				msgServer.SetMsgByName("OPTION", "SIGNDATA");
				msgServer.SetMsgByName("KEYSN", keySN);
				msgServer.SetMsgByName("CERTTEXT", base64.encode(hash.getBytes("GBK")));
				PdfUtils.sendPacktToServer(Contants.URL, msgServer);
				String error = msgServer.getError();
				if (error != null && error.length() > 0) {
					retObj.put("status", false);
					retObj.put("message", error);
					return retObj;
				}
			}

			JSONArray data = new JSONArray();
			for (int i = 0; i < seals.size(); i++) {
				JSONObject seal = seals.getJSONObject(i);
				int page = seal.getIntValue("page");
				float x = seal.getFloatValue("x");
				float width = seal.getFloatValue("width");
				float height = seal.getFloatValue("height");
				//x、y为印章左上角距页面左上角的位置
				float top = pdfReader.getPageSizeWithRotation(page).getHeight() - seal.getFloatValue("y");
				String imgdata = seal.getString("imgdata");
				ElectronicSeal electronicSeal = new ElectronicSeal(page, new Rectangle(x, top - height, x + width, top),
						base64.decode(imgdata.substring(imgdata.indexOf(',') + 1)), hash, messageDigest);
				electronicSeal.setInfo("pdfviewer", keySN, seal.getString("userName"), seal.getString("unitName"),
						seal.getString("signSN"), seal.getString("signName"));
				if (msgServer != null) {
					electronicSeal.setSig(msgServer.GetMsgByName("SIGNEDDATA"), msgServer.GetMsgByName("CERTCONTEXT"));
				}
				hummer.addExecute(electronicSeal);

				JSONObject sigKeep = new JSONObject();
				sigKeep.put("sigKeepData", electronicSeal.getName());
				sigKeep.put("hash", hash);
				data.add(sigKeep);
			}
			hummer.doExecute();
			retObj.put("status", true);
			if ("1".equals(certOrigin)) {//客户端Key签名，由reWriteSigData写入签名
				retObj.put("data", data);
			}
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		} finally {
			PdfUtils.close(in);
			PdfUtils.close(out);
			if (hummer != null) {
				hummer.close();
			}
			if (!retObj.getBooleanValue("status")) {
				pdfFileResource.fail();
			} else if (!"1".equals(certOrigin)) {
				pdfFileResource.success();
			}
		}
		return retObj;
	}

	/**
	 * 加盖数字签名
	 */
	private JSONObject stampSignature(HttpServletRequest request, HttpServletResponse response, String action, JSONObject params) throws IOException {
		throw new UnsupportedOperationException();
	}
}
