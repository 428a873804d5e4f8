/*
 * Answers whether the signature widget at a point on a page belongs to the most recent signature
 * in the form. It initialises the shared file resource for the document, opens the PDF for reading
 * through PdfUtils, finds the annotation at (x, y) and compares it with the last AcroForm field
 * that holds a signature value. The JSON result goes to the response once the stream and hummer
 * are closed, and any exception is rethrown as a RuntimeException.
 */
package com.almetix.pdfviewer.action;

import com.KGitextpdf.text.pdf.PdfArray;
import com.KGitextpdf.text.pdf.PdfDictionary;
import com.KGitextpdf.text.pdf.PdfName;
import com.KGitextpdf.text.pdf.PdfReader;
import com.alibaba.fastjson.JSONObject;
import com.almetix.pdf.KGPdfHummer;
import com.almetix.pdfviewer.PdfActionInter;
import com.almetix.pdfviewer.PdfFileResource;
import com.almetix.pdfviewer.PdfFileResourceManager;
import com.almetix.pdfviewer.pdf.PdfUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 检测是否是最后一个签名印章
 */
public class CheckLastoneAction implements PdfActionInter {

	@SuppressWarnings("resource")
	@Override
	public void execute(HttpServletRequest request,
			HttpServletResponse response, String action, JSONObject params)
			throws IOException {
		String documentId = params.getString("documentId");
		int page = params.getIntValue("page");
		float x = params.getFloatValue("x");
		float y = params.getFloatValue("y");		
		PdfFileResource pdfFileResource = PdfFileResourceManager
				.getPdfFileResource();
		// The resource is initialised with this request and document before its stream and file
		// name are read in the try block.
		pdfFileResource.init(request, response, action, documentId);

		KGPdfHummer hummer = null;
		InputStream in = null;
		JSONObject retObj = new JSONObject();
		try {
			in = pdfFileResource.getPdfFileStream();
			hummer = PdfUtils.getPdfHummerOfRead(
					pdfFileResource.getPdfFile(), in,params.getString("pdfPwd"));
			PdfReader pdfReader = hummer.getPdfReader();			
			
			Map<String, Object> map = PdfUtils.getPdfDictionaryOfXY(pdfReader, page, x,
					y);
			// A null map means no annotation lies at the point, so the client is told the seal is
			// gone and the method returns early; the finally block still closes the stream and the
			// hummer.
			if (map == null) {
				retObj.put("status", false);
				retObj.put("message", "印章已被删除，请刷新页面重新加载文档！");
				response.getWriter().write(retObj.toJSONString());
				hummer.getPdfStamper().close();
				return;
			}
			PdfDictionary annot = (PdfDictionary) map.get("annot");			
			PdfName subtype = annot.getAsName(PdfName.SUBTYPE);
			PdfName ft = annot.getAsName(PdfName.FT);

			//判断是否是最后一个印章。
			if(PdfName.WIDGET.equals(subtype) && PdfName.SIG.equals(ft)){
				PdfDictionary acroForm = pdfReader.getAcroForm();
				PdfArray fields = acroForm.getAsArray(PdfName.FIELDS);
				// Both stay -1 when no field carries a signature value, and no object number
				// matches -1, so the status then becomes false.
				int lastAnnotRefNumber = -1;
				int lastVIndRef = -1;
				// Walking the fields from the end finds the last signed field first. For example,
				// with fields [sigA with V, text, sigB with V, sigC without V], sigB is picked and
				// the loop breaks.
				for(int i=fields.size()-1;i>=0;i--){
					PdfDictionary annotDic = fields.getAsDict(i);
					if(PdfName.SIG.equals(annotDic.getAsName(PdfName.FT)) && annotDic.getAsDict(PdfName.V) != null){
						lastAnnotRefNumber = annotDic.getIndRef().getNumber();
						lastVIndRef = annotDic.getAsDict(PdfName.V).getIndRef().getNumber();
						break;
					}
				}
				
				// The annotation counts as last if it is that field itself, or if its V is the
				// same signature object, as with a second widget sharing the last signature value.
				if(!(annot.getIndRef().getNumber() == lastAnnotRefNumber || 
						annot.getAsDict(PdfName.V) != null && annot.getAsDict(PdfName.V).getIndRef().getNumber() == lastVIndRef)){
					retObj.put("status", false);
					
				}else{
					retObj.put("status", true);
				}
			}
			
			
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		} finally {
			PdfUtils.close(in);
			if (hummer != null) {
				hummer.close();
			}
		}
		// When the annotation is not a signed widget, no status is set and an empty JSON object is
		// written.
		response.getWriter().write(retObj.toJSONString());
	}
}
