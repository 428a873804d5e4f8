/*
 * Tells the client whether the seal at a given page position in an OFD document is the most
 * recently applied one, writing a JSON reply. The document resource is initialised from the
 * request before its file path is read. OfdUtils then opens the file with the optional password
 * and looks up the seal found at page, x and y.
 */
package com.almetix.pdfviewer.action.ofd;

import com.alibaba.fastjson.JSONObject;
import com.kgofd.ofd.KGOfdHummer;
import com.almetix.pdfviewer.PdfActionInter;
import com.almetix.pdfviewer.PdfFileResource;
import com.almetix.pdfviewer.PdfFileResourceManager;
import com.almetix.pdfviewer.ofd.OfdUtils;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CheckLastoneOfdAction implements PdfActionInter {

	@Override
	public void execute(HttpServletRequest request, HttpServletResponse response, String action,
			JSONObject params) throws IOException {
		String documentId=params.getString("documentId");
		int page = params.getIntValue("page");
		float x = params.getFloatValue("x");
		float y = params.getFloatValue("y");
		PdfFileResource pdfFileResource=PdfFileResourceManager.getPdfFileResource();
		// init must run before getPdfFile, since the file path is resolved from the document id
		// passed here.
		pdfFileResource.init(request, response, action, documentId,"1");
		JSONObject retObj=new JSONObject();
		KGOfdHummer hummer=null;
		try {
			hummer = OfdUtils.getOfdHummer(pdfFileResource.getPdfFile(),params.getString("pdfPwd"));
			Map<String, Object> map=OfdUtils.getOfdSignOfXY(hummer.getZipFile(), page, x, y);
			// A null lookup means no seal sits at that point any more, so the reply asks the user
			// to reload instead of answering true or false.
			if(map==null) {
				retObj.put("status", false);
				retObj.put("message", "印章已被删除，请刷新页面重新加载文档！");
				response.getWriter().write(retObj.toJSONString());
				return;
			}
			
			int maxIdx=(Integer) map.get("maxIdx");
			// idx comes back as a String and maxIdx as an Integer, so idx is parsed before
			// comparing. For example, idx "3" with maxIdx 3 gives status true, and idx "2" gives
			// false.
			int idx=Integer.valueOf((String) map.get("idx"));
			if(idx==maxIdx) {
				retObj.put("status", true);
			}
			else {
				retObj.put("status", false);
			}
		} catch (Exception e) {
			// Any failure in opening or lookup is rethrown unchecked, so no JSON reply is written
			// in that case.
			throw new RuntimeException(e.getMessage(),e);
		}
		response.getWriter().write(retObj.toJSONString());
	}

}
