/*
 * Removes a seal from an OFD document and saves the result back through the document resource. It
 * first checks that a seal still exists at the requested page position. A DeleteSignature step,
 * with its delete-last-one-seal flag set, is then run by KGOfdHummer, which writes its output to a
 * uniquely named temporary file. That file is copied into the resource's save stream and deleted.
 * The outer finally marks the resource as success or fail from the reply's status flag.
 */
package com.almetix.pdfviewer.action.ofd;

import com.alibaba.fastjson.JSONObject;
import com.kgofd.ofd.KGOfdHummer;
import com.kgofd.ofd.executes.DeleteSignature;
import com.almetix.pdfviewer.Contants;
import com.almetix.pdfviewer.PdfActionInter;
import com.almetix.pdfviewer.PdfFileResource;
import com.almetix.pdfviewer.PdfFileResourceManager;
import com.almetix.pdfviewer.ofd.OfdUtils;
import com.almetix.pdfviewer.pdf.PdfUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

/**
 * OFD删除印章
 */
public class DeleteSealOfdAction implements PdfActionInter {

	@Override
	public void execute(HttpServletRequest request, HttpServletResponse response, String action, JSONObject params)
			throws IOException {
		String documentId=params.getString("documentId");
		int page = params.getIntValue("page");
		float x = params.getFloatValue("x");
		float y = params.getFloatValue("y");
		PdfFileResource pdfFileResource=PdfFileResourceManager.getPdfFileResource();
		pdfFileResource.init(request, response, action, documentId,"1");
		JSONObject retObj=new JSONObject();
		KGOfdHummer hummer=null;
		// A random UUID name keeps concurrent requests from sharing a temporary output file; the
		// three-argument getOfdHummer is given this path as the target for doExecute.
		String tmpFile = Contants.USER_TMP+File.separator+UUID.randomUUID().toString();
		try {
			hummer = OfdUtils.getOfdHummer(pdfFileResource.getPdfFile(),params.getString("pdfPwd"),tmpFile);
			Map<String, Object> map=OfdUtils.getOfdSignOfXY(hummer.getZipFile(), page, x, y);
			// The early return still runs the outer finally, and since status is false, fail() is
			// called on the resource.
			if(map==null) {
				retObj.put("status", false);
				retObj.put("message", "印章已被删除，请刷新页面重新加载文档！");
				response.getWriter().write(retObj.toJSONString());
				return;
			}
			
			DeleteSignature deleteSignature=new DeleteSignature();
			deleteSignature.setDeleteLastOneSeal(true);
			hummer.addExecute(deleteSignature);
			hummer.doExecute();
			File file = new File(tmpFile);
			FileInputStream input=null;
			OutputStream out=null;
			try {
				input = new FileInputStream(file);
				out = pdfFileResource.getSavePdfFileSteam();
				IOUtils.copy(input, out);
			} 
			finally {
				if(input!=null)
					PdfUtils.close(input);
				if(out!=null)
					PdfUtils.close(out);
				if(file.exists())
					file.delete();
				
			}
			retObj.put("status", true);
	
		} catch (Exception e) {
			// Status is set to false before rethrowing, so the finally below calls fail(); the
			// temporary file is also deleted here in case the failure came before the inner
			// cleanup.
			retObj.put("status", false);
			File file = new File(tmpFile);
			if(file.exists())
				file.delete();
			throw new RuntimeException(e.getMessage(),e);
		}
		finally {
			// success() is reached only when the copy finished and status was set true; every
			// other path, including exceptions, calls fail().
			if(retObj.getBooleanValue("status"))
				pdfFileResource.success();
			else
				pdfFileResource.fail();
		}
		response.getWriter().write(retObj.toJSONString());
	}

}
