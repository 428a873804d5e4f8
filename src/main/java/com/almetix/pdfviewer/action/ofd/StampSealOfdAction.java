package com.almetix.pdfviewer.action.ofd;

import com.alibaba.fastjson.JSONObject;
import com.almetix.pdfviewer.PdfActionInter;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StampSealOfdAction implements PdfActionInter {

	@Override
	public void execute(HttpServletRequest request, HttpServletResponse response, String action, JSONObject params) throws IOException {
		throw new UnsupportedOperationException();
	}
}
