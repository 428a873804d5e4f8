package com.almetix.pdfviewer.action;

import com.alibaba.fastjson.JSONObject;
import com.almetix.pdfviewer.PdfActionInter;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ImageToTransparenceAction implements PdfActionInter {

	@Override
	public void execute(HttpServletRequest request, HttpServletResponse response, String action, JSONObject params) throws IOException {
		throw new UnsupportedOperationException();
	}
}
