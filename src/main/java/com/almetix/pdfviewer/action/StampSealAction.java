package com.almetix.pdfviewer.action;

import com.alibaba.fastjson.JSONObject;
import com.almetix.pdfviewer.PdfActionInter;

import java.io.IOException;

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
		throw new UnsupportedOperationException();
	}

	/**
	 * 加盖数字签名
	 */
	private JSONObject stampSignature(HttpServletRequest request, HttpServletResponse response, String action, JSONObject params) throws IOException {
		throw new UnsupportedOperationException();
	}
}
