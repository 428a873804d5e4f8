/*
 * Turns seals sent by the client as base64 strings into JSON descriptions for the viewer. Each
 * string is decoded, parsed by SealUtil into a Seal, and its name, size, picture and type are
 * copied into a JSON object. The caller's keySN and unitName are attached to each one. Every
 * object is then collected into one reply with status true.
 */
package com.almetix.pdfviewer.action.ofd;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.almetix.encrypt.KGBase64;
import com.almetix.pdfviewer.PdfActionInter;
import com.almetix.pdfviewer.ofd.gm.Seal;
import com.almetix.pdfviewer.ofd.gm.SealUtil;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HandleClientSealOfdAction implements PdfActionInter {

	@Override
	public void execute(HttpServletRequest request, HttpServletResponse response, String action, JSONObject params)
			throws IOException {
		JSONArray seals = new JSONArray();
		JSONArray clientSeals = params.getJSONArray("seals");
		String keySN = params.getString("keySN");
		String unitName = params.getString("unitName");
		KGBase64 base64 = new KGBase64();
		JSONObject sealObj = null;
		String clientSeal = null;
		// One output object is added per input string, in the same order as the seals array.
		for (int i = 0; i < clientSeals.size(); i++) {
			clientSeal = clientSeals.getString(i);

			byte[] seal = base64.decode(clientSeal);
			Seal sealObject = SealUtil.getSeal(seal);
			sealObj = new JSONObject();
			sealObj.put("keySN", keySN);
			sealObj.put("unitName", unitName);
			sealObj.put("signName", sealObject.getSealName());
			// Width and height are scaled by 2.8346457 (equal to 72/25.4); for example, 40 becomes
			// about 113.39.
			sealObj.put("width", sealObject.getWidth() * 2.8346457f);
			sealObj.put("height", sealObject.getHeight() * 2.8346457f);
			String imgType = sealObject.getSealPicType();
			sealObj.put("imgExt", imgType);
			sealObj.put("signSN", "");
			String imgdata = sealObject.getSignData();
			// The picture type forms the data URL's MIME subtype, so a type of "png" gives
			// "data:image/png;base64," followed by the sign data.
			sealObj.put("imgdata", "data:image/" + imgType + ";base64," + imgdata);
			sealObj.put("sealType", sealObject.getSealType());
			// The undecoded base64 string is returned unchanged next to the parsed fields.
			sealObj.put("sealData", clientSeal);
			seals.add(sealObj);
		}
		JSONObject ret = new JSONObject();
		ret.put("status", true);
		ret.put("seals", seals);
		response.getWriter().println(ret.toJSONString());

	}

}
