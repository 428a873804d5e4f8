/*
 * Writes annotation data into a stored PDF through a KGPdfHummer postil step. The request names
 * the document and carries one annotation payload, given either as plain request parameters or in
 * the JSON params. The result goes back to the browser as a PDF download, or it is saved through
 * the file resource and acknowledged with a JSON status. On any failure the resource is marked
 * failed and the error is rethrown.
 */
package com.almetix.pdfviewer.action;

import com.alibaba.fastjson.JSONObject;
import com.almetix.pdf.KGPdfHummer;
import com.almetix.pdf.executes.postil.PdfPostil;
import com.almetix.pdfviewer.PdfActionInter;
import com.almetix.pdfviewer.PdfFileResource;
import com.almetix.pdfviewer.PdfFileResourceManager;
import com.almetix.pdfviewer.pdf.PdfUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ImportAnnotsAction implements PdfActionInter {

	@Override
	public void execute(HttpServletRequest request, HttpServletResponse response, String action, JSONObject params) throws IOException {

		String documentId = null;// 文件ID
		boolean saveAs = false;// 是否保存到客户端
		String annotsData = null;// 批注数据
		// The mere presence of a saveAs request parameter selects parameter mode. Its value then
		// decides download versus save, and in this mode the JSON params are not read.
		if (request.getParameter("saveAs") != null) {
			documentId = request.getParameter("documentId");
			saveAs = Boolean.parseBoolean(request.getParameter("saveAs"));
			annotsData = request.getParameter("annotsData");
		} else {
			documentId = params.getString("documentId");
			annotsData = params.getString("annotsData");
		}
		PdfFileResource pdfFileResource = PdfFileResourceManager.getPdfFileResource();
		// The resource must be initialised with the document ID before any of its streams or file
		// paths are requested.
		pdfFileResource.init(request, response, action, documentId);
		JSONObject retObj = new JSONObject();
		KGPdfHummer hummer = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			in = pdfFileResource.getPdfFileStream();
			// In download mode, the headers must be set before the output stream is taken. The
			// stored file is not written.
			if (saveAs) {
				response.setContentType("application/pdf");
				response.addHeader("Content-Disposition",String.format("attachment; filename=\"%s\"",documentId));
				out = response.getOutputStream();
			} else {
				out = pdfFileResource.getSavePdfFileSteam();
			}

			// The hummer reads the original stream and writes the annotated PDF to whichever
			// output was chosen above.
			hummer = PdfUtils.getPdfHummer(pdfFileResource.getPdfFile(), in, out, null);
			PdfPostil pdfPostil = new PdfPostil();
			List<String> list = new ArrayList<String>();
			// The whole payload is passed as a single entry, so one request adds one annotation
			// batch.
			list.add(annotsData);
			pdfPostil.setPostilArray(list);
			hummer.addExecute(pdfPostil);
			hummer.doExecute();
		} catch (Throwable e) {
			pdfFileResource.fail();
			retObj.put("status", false);
			throw new RuntimeException(e.getMessage(), e);
		} finally {
			PdfUtils.close(in);
			PdfUtils.close(out);
			if (hummer != null)
				hummer.close();
		}
		// In download mode the body already holds PDF bytes, so neither success() nor a JSON
		// status is sent.
		if (!saveAs) {
			pdfFileResource.success();
			retObj.put("status", true);
			response.getWriter().write(retObj.toJSONString());
		}
	}
}
