/*
 * Copies the stored OFD file to a uniquely named temporary file and adds one signature per entry
 * in seals there. The result is then copied into the resource's pre-save stream, and the reply
 * lists, for each seal, its signature directory, the Base64 data to be signed and its seal type.
 * The stored document is not replaced, and the temporary file is removed whether or not the work
 * succeeds.
 */
package com.almetix.pdfviewer.action.ofd;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.kgofd.ofd.KGOfdHummer;
import com.kgofd.ofd.executes.AddSignature;
import com.almetix.encrypt.KGBase64;
import com.almetix.pdfviewer.Contants;
import com.almetix.pdfviewer.PdfActionInter;
import com.almetix.pdfviewer.PdfFileResource;
import com.almetix.pdfviewer.PdfFileResourceManager;
import com.almetix.pdfviewer.ofd.OfdUtils;
import com.almetix.pdfviewer.pdf.PdfUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * OFD盖章：写入签章，返回待签名数据，由客户端签名后调用reWriteSigData完成
 */
public class StampSealOfdAction implements PdfActionInter {

	@Override
	public void execute(HttpServletRequest request, HttpServletResponse response, String action, JSONObject params) throws IOException {
		PdfFileResource pdfFileResource = PdfFileResourceManager.getPdfFileResource();
		pdfFileResource.init(request, response, action, params.getString("documentId"), "1");
		pdfFileResource.setUserId(params.getString("keySN"));
		JSONArray seals = params.getJSONArray("seals");
		KGBase64 base64 = new KGBase64();
		// Both arrays use the same index as seals, so after doExecute each signature's data is
		// reported in request order.
		OfdDigitalSignature[] signs = new OfdDigitalSignature[seals.size()];
		AddSignature[] adds = new AddSignature[seals.size()];
		File tmpFile = new File(Contants.USER_TMP, UUID.randomUUID().toString());
		JSONArray data = new JSONArray();
		try {
			KGOfdHummer hummer = OfdUtils.getOfdHummer(pdfFileResource.getPdfFile(), params.getString("pdfPwd"), tmpFile.getPath());
			for (int i = 0; i < seals.size(); i++) {
				JSONObject seal = seals.getJSONObject(i);
				// sealData is decoded once and given both to the signature object and to
				// AddSignature.
				byte[] sealData = base64.decode(seal.getString("sealData"));
				signs[i] = new OfdDigitalSignature(sealData);
				adds[i] = new AddSignature(signs[i], sealData, seal.getIntValue("page"), seal.getFloatValue("x"),
						seal.getFloatValue("y"), seal.getFloatValue("width"), seal.getFloatValue("height"));
				hummer.addExecute(adds[i]);
			}
			hummer.doExecute();
			for (int i = 0; i < seals.size(); i++) {
				JSONObject obj = new JSONObject();
				obj.put("signDirPath", adds[i].getSignDirPath());
				obj.put("toSignData", base64.encode(signs[i].getToSignData()));
				obj.put("sealType", seals.getJSONObject(i).getString("sealType"));
				data.add(obj);
			}
			OutputStream out = pdfFileResource.getSavePdfFileSteam();
			try {
				// The temporary file is copied only after doExecute has written it; the stream is
				// closed even if the copy fails.
				Files.copy(tmpFile.toPath(), out);
			} finally {
				PdfUtils.close(out);
			}
		} catch (Exception e) {
			// No JSON is written on failure; the exception keeps the original message.
			throw new RuntimeException(e.getMessage(), e);
		} finally {
			tmpFile.delete();
		}
		JSONObject retObj = new JSONObject();
		retObj.put("status", true);
		retObj.put("data", data);
		response.getWriter().write(retObj.toJSONString());
	}
}
