package com.almetix.pdfviewer;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * One handler per action name. jsonObj is null unless the request body was sent as
 * application/json.
 */
public interface PdfActionInter {
	/**
	 * 执行方法
	 * @param request
	 * @param response
	 * @param action
	 * @param jsonObj
	 * @throws IOException
	 */
	void execute(HttpServletRequest request, HttpServletResponse response, String action, JSONObject jsonObj) throws IOException; 
}
